/*
 * Holds the application's C2D_MESSAGE permission name as one string constant that other code can
 * refer to.
 */
package com.calvolia.RunningCircles;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.calvolia.RunningCircles.permission.C2D_MESSAGE";
	}
		
	public Manifest() {	
	}
}
