/*
 * Tests the GIF drawable with real decoding: frame timing and stretching, the disabled mode,
 * compositing, bad input, waiting for readiness, cache cleaning and shared frames. Each test
 * copies its fixture to a new temp path, so it gets its own decoder and cache folder. settle
 * drives time on both the main looper and the worker.
 */
package com.miui.zeus.media.gif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifDrawableTest {
    @Before
    public void setUp() {
        // Set before each test because GifDecoder's CACHE_DIR reads this context when that class
        // loads.
        GlobalHolder.setApplicationContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void showsEachFrameForItsDelayStretchedAndWraps() throws Exception {
        // three.gif is 8 by 6, with red, green and blue frames of 100, 200 and 300 ms. At 16 by 12
        // it is drawn twice as large.
        GifDrawable drawable = drawable(fixture("three.gif"), true, 16, 12);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.RED}, delays = {100, 200, 300};
        assertEquals(8, drawable.getIntrinsicWidth());
        assertEquals(6, drawable.getIntrinsicHeight());
        for (int i = 0; i < delays.length; i++) {
            // One millisecond short of each delay the frame is unchanged, and the last millisecond
            // switches it. Pixel (15, 11) shows the stretch reaches the corner, and after blue
            // comes red again.
            settle(delays[i] - 1);
            assertEquals(colors[i], colorAt(drawable, 0, 0));
            settle(1);
            assertEquals(colors[i + 1], colorAt(drawable, 15, 11));
        }
        // The constant state hands back this very drawable, not a copy.
        assertSame(drawable, drawable.getConstantState().newDrawable());
    }

    @Test
    public void visibleDisabledDrawableStopsAtFrameTwo() throws Exception {
        // With false passed, the drawable still shows blue, the last frame, after a full 600 ms
        // cycle instead of wrapping to red.
        GifDrawable drawable = drawable(fixture("three.gif"), false, 8, 6);
        settle(100);
        settle(200);
        settle(300);
        assertEquals(Color.BLUE, colorAt(drawable, 0, 0));
    }

    @Test
    public void offsetInterlacedFrameKeepsTransparentPixelsAndIsClearedByDisposal() throws Exception {
        GifDrawable drawable = drawable(fixture("offset.gif"), true, 8, 12);
        settle(100);
        // After 100 ms blue shows at (3, 3) with red kept around it, and after another 100 ms
        // disposal has cleared (3, 3) to transparent.
        assertEquals(Color.BLUE, colorAt(drawable, 3, 3));
        assertEquals(Color.RED, colorAt(drawable, 3, 6));
        assertEquals(Color.RED, colorAt(drawable, 1, 1));
        settle(100);
        assertEquals(Color.TRANSPARENT, colorAt(drawable, 3, 3));
        assertEquals(Color.GREEN, colorAt(drawable, 0, 0));
        assertEquals(Color.RED, colorAt(drawable, 7, 11));
    }

    @Test
    public void missingOrNonGifFileDrawsNothing() throws Exception {
        File text = File.createTempFile("not-a", ".gif");
        Files.write(text.toPath(), "hello".getBytes());
        // A missing path and a five-byte text file, too short for a GIF header, must both give
        // width -1 and draw nothing.
        for (String path : new String[] {text.getPath() + ".missing", text.getPath()}) {
            GifDrawable drawable = drawable(path, true, 4, 4);
            assertEquals(-1, drawable.getIntrinsicWidth());
            assertEquals(Color.TRANSPARENT, colorAt(drawable, 1, 1));
        }
    }

    @Test
    public void waitUntilReadyReturnsOnceTheFirstFrameIsShownAndRefusesTheMainThread() throws Exception {
        GifDrawable drawable = new GifDrawable(fixture("three.gif"));
        int[] width = new int[1];
        Thread waiter = new Thread(() -> {
            drawable.waitUntilReady(60 * TimeUtils.SECOND_MS);
            width[0] = drawable.getIntrinsicWidth();
        });
        waiter.start();
        // The join is bounded at 10 s. If the waiter is still blocked then, width stays 0 and the
        // assertion fails.
        waiter.join(10 * TimeUtils.SECOND_MS);
        assertEquals(8, width[0]);
        // On the main thread the call throws at once, whatever the timeout.
        assertThrows(IllegalStateException.class, () -> drawable.waitUntilReady(1));
    }

    @Test
    public void cleaningDeletesOnlyFoldersOlderThanSevenDays() throws Exception {
        File old = new File(GifDecoder.CACHE_DIR, "old"), recent = new File(GifDecoder.CACHE_DIR, "recent"), file = new File(GifDecoder.CACHE_DIR, "file");
        // old holds a file, so it can only go once emptied. file is a plain file, used to show
        // that only folders are removed.
        assertTrue(new File(old, "0").mkdirs() && recent.mkdirs() && file.createNewFile());
        long now = System.currentTimeMillis();
        // Eight days is past the seven-day limit and six is within it.
        assertTrue(old.setLastModified(now - 8 * TimeUtils.DAY_MS) && file.setLastModified(now - 8 * TimeUtils.DAY_MS) && recent.setLastModified(now - 6 * TimeUtils.DAY_MS));
        drawable(fixture("three.gif"), true, 1, 1);
        assertFalse(old.exists());
        assertTrue(recent.exists() && file.exists());
    }

    @Test
    public void secondDrawableOnThePathShowsTheFramesAlreadyDecoded() throws Exception {
        String path = fixture("three.gif");
        drawable(path, true, 1, 1);
        // With the GIF gone, the second drawable can only show frames that the shared decoder
        // already wrote.
        assertTrue(new File(path).delete());
        assertEquals(Color.RED, colorAt(drawable(path, true, 8, 6), 0, 0));
    }

    private static GifDrawable drawable(String path, boolean enabled, int width, int height) throws InterruptedException {
        GifDrawable drawable = new GifDrawable(path, enabled);
        drawable.setBounds(0, 0, width, height);
        // settle(0) lets the worker finish the decode and runs what it posts back before the
        // drawable is returned.
        settle(0);
        return drawable;
    }

    // Each test decodes its own copy, so that no decoder is shared between tests.
    public static String fixture(String name) throws Exception {
        File file = File.createTempFile(name, ".gif");
        Files.copy(GifDrawableTest.class.getResourceAsStream("/" + name), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return file.getPath();
    }

    // Moves the clock on, waits until the worker has done all that is due, then runs the main thread's work.
    public static void settle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        CountDownLatch done = new CountDownLatch(1);
        // The worker runs posts in order, so this latch counts down only after everything posted
        // before it is done.
        GlobalHolder.getWorkerHandler().post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int colorAt(GifDrawable drawable, int x, int y) {
        // The bitmap is the size of the bounds, so x and y are in drawn, possibly stretched,
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getBounds().width(), drawable.getBounds().height(), Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
