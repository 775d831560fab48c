/*
 * Parses the manifest relative to the working directory. It checks that the first permission
 * element and the first uses-permission element both name the package's C2D_MESSAGE permission,
 * with the element name as the failure message.
 */
package com.calvolia.RunningCircles;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class ManifestTest {
    @Test
    public void manifestDeclaresAndUsesTheCloudMessagingPermission() throws Exception {
        Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/AndroidManifest.xml"));
        for (String element : new String[] {"permission", "uses-permission"}) {
            assertEquals(element, Manifest.permission.C2D_MESSAGE,
                    ((org.w3c.dom.Element) manifest.getElementsByTagName(element).item(0)).getAttribute("android:name"));
        }
    }
}
