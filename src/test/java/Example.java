/*
 * Drives every listener callback with sample payloads and prints each message read back from the
 * engine's log tag. It also shows a GIF in an image view and saves what the view draws during each
 * frame as a PNG under target.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.ixsafen.RewardedVideoListener;
import com.miui.zeus.media.gif.GifDecoder;
import com.miui.zeus.media.gif.GifDrawable;
import com.miui.zeus.media.gif.GifDrawableTest;
import com.miui.zeus.utils.GlobalHolder;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

// The start: plays the ad SDK on a rewarded-video listener, and the app and an ad view around a GifDrawable.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    @Test
    public void rewardedVideo() {
        RewardedVideoListener listener = new RewardedVideoListener();
        IMInterstitial ad = new IMInterstitial();
        listener.onInterstitialLoaded(ad);
        listener.onShowInterstitialScreen(ad);
        listener.onInterstitialInteraction(ad, Map.of("button", "learn more"));
        // The keys mix a number and text. RewardedVideoListenerTest expects a number key to reach
        // the engine as its text.
        listener.onIncentCompleted(ad, Map.<Object, Object>of("coins", 50, 1, "gold"));
        listener.onDismissInterstitialScreen(ad);
        listener.onLeaveApplication(ad);
        listener.onInterstitialFailed(ad, IMErrorCode.NO_FILL);
        ShadowLog.getLogsForTag(UnityPlayer.TAG).forEach(item -> System.out.println("engine got " + item.msg));
    }

    @Test
    public void gif() throws Exception {
        // A GIF can be given with -Dgif=path; otherwise a fresh copy of the three-frame fixture is
        // used.
        String path = System.getProperty("gif") != null ? System.getProperty("gif") : GifDrawableTest.fixture("three.gif");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must come before the drawable is created, because the decoder's cache folder is worked
        // out from this context when its class loads.
        GlobalHolder.setApplicationContext(activity);
        GifDrawable drawable = new GifDrawable(path);
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageDrawable(drawable);
        activity.setContentView(view, new ViewGroup.LayoutParams(240, 240));
        // The wait needs its own thread because waitUntilReady refuses the main thread. Joining
        // holds the test until the first frame is ready or 5000 ms pass.
        Thread waiter = new Thread(() -> drawable.waitUntilReady(5000));
        waiter.start();
        waiter.join();
        // Runs whatever the decode posted back to the main thread before the size is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(path + ": intrinsic size " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight());
        int[] delays = GifDecoder.forPath(path).getFrameDelays();
        for (int i = 0; delays != null && i < delays.length; i++) {
            // Each capture is 240 by 240, the view's size, with the frame stretched by FIT_XY.
            Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file = new File("target", "example-frame-" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + file + ", frame " + i + " of " + delays.length + ", shown for " + delays[i] + " ms");
            // Advancing the clock by this frame's delay moves the drawable on before the next
            // capture.
            GifDrawableTest.settle(delays[i]);
        }
    }
}
