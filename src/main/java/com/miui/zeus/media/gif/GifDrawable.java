/*
 * Plays an animated GIF from a file path as an Android Drawable. The constructor builds a
 * GifState, which gets a decoder for the path and posts a ParseTask to the worker handler. That
 * task clears stale cache folders, decodes the file if needed, copies the frame count and delays,
 * and starts showFrame(0) when they agree. Each showFrame loads one frame bitmap, makes it
 * current, posts an invalidate to the main thread and schedules the next frame after that frame's
 * delay. Drawing calls use the current frame, and waitUntilReady lets a background thread block on
 * the shared lock until the first frame appears.
 */
package com.miui.zeus.media.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.CollectionUtils;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.MainThreadHelper;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.common.BitmapUtils;
import com.miui.zeus.utils.common.ThreadChecker;
import com.miui.zeus.utils.io.FileHelper;
import com.miui.zeus.utils.io.StreamUtils;
import com.miui.zeus.utils.task.SafeRunnable;

import java.io.File;
import java.io.FileInputStream;

public class GifDrawable extends Drawable {
    /**
     * Timeout waitUntilReady uses when it is given zero or a negative value: two seconds.
     */
    private static final long DEFAULT_WAIT_MS = (TimeUtils.SECOND_MS * 2);
    private static final String TAG = "GifDrawable";
    private String gifPath;
    /**
     * Monitor shared by showFrame, which calls notifyAll after the first frame, and
     * waitUntilReady, which waits on it.
     */
    private Object lock = new Object();
    /**
     * Read by the scheduled next-frame task each time it decides whether to go on; setEnabled
     * changes it at any time.
     */
    boolean enabled;
    /**
     * Created in the constructor and returned as the constant state, so every use of this drawable
     * sees the same frames.
     */
    GifState state;

    /**
     * frameCount and frameDelays are copied from the decoder by ParseTask. previousFrame stays
     * alive for one more step so that its bitmap can be recycled when the frame after it arrives.
     */
    protected class GifState extends ConstantState {
        int frameCount;
        private int[] frameDelays;
        private GifDecoder decoder;
        private Drawable currentFrame;
        private Drawable previousFrame;

        private class ParseTask extends SafeRunnable {
            public ParseTask() {
                // The message passed to SafeRunnable names the GIF path so that a failed parse can
                // be traced to its file.
                super(GifDrawable.TAG, "Parse the gif file[" + GifDrawable.this.gifPath + "] failed.");
            }

            // Deletes cached frame folders older than seven days.
            private void cleanOldCache() {
                File[] files = new File(GifDecoder.CACHE_DIR).listFiles();
                if (!CollectionUtils.isEmpty(files)) {
                    for (int i = 0; i < files.length; i++) {
                        File folder = files[i];
                        long modifyTime = folder.lastModified();
                        Logger.debug(GifDrawable.TAG, "modifyTime = " + modifyTime);
                        if (folder != null && folder.isDirectory() && TimeUtils.isExpired(modifyTime, TimeUtils.DAY_MS * 7)) {
                            FileHelper.delete(folder);
                        }
                    }
                }
            }

            /**
             * Runs on the worker thread and does the steps in order: clean the cache, decode once,
             * read the frame data, then start the animation.
             */
            protected void execute() throws Exception {
                cleanOldCache();
                FileInputStream fileInputStream = null;
                try {
                    // Decoding is skipped when the decoder from forPath is already ready, and the
                    // frame data is read from it directly.
                    if (!GifState.this.decoder.isReady()) {
                        // An empty path or a missing file returns without frames, so currentFrame
                        // stays null and any waitUntilReady call waits until its timeout.
                        if (TextUtils.isEmpty(GifDrawable.this.gifPath)) {
                            return;
                        }
                        File gifFile = new File(GifDrawable.this.gifPath);
                        if (gifFile.exists()) {
                            fileInputStream = new FileInputStream(gifFile);
                        } else {
                            return;
                        }
                        // Decoding holds the decoder's monitor so that other code locking the same
                        // decoder does not work on it partway through.
                        synchronized (GifState.this.decoder) {
                            GifState.this.decoder.decode(fileInputStream);
                        }
                    }
                    GifState.this.frameCount = GifState.this.decoder.getFrameCount();
                    GifState.this.frameDelays = GifState.this.decoder.getFrameDelays();
                    // showFrame indexes frameDelays by frame index, so the animation starts only
                    // when there is one delay for each frame.
                    if (GifState.this.isAnimationReady()) {
                        GifState.this.showFrame(0);
                    }
                    // When the decoder was already ready the stream is still null here;
                    // closeQuietly is given it either way.
                    StreamUtils.closeQuietly(fileInputStream);
                } catch (Exception e) {
                    Logger.error(GifDrawable.TAG, "Parse the gif file[" + GifDrawable.this.gifPath + "] by GifDecoder failed.", e);
                    StreamUtils.closeQuietly(fileInputStream);
                } catch (Throwable th) {
                    StreamUtils.closeQuietly(fileInputStream);
                    throw th;
                }
            }
        }

        private GifState() {
            // The parse is posted rather than run here, so the constructor returns before decoding
            // and the first frame arrives later.
            this.decoder = GifDecoder.forPath(GifDrawable.this.gifPath);
            GlobalHolder.getWorkerHandler().post(new ParseTask());
        }

        /**
         * Returns this same instance rather than a copy, so every holder of the constant state
         * shares one animation.
         */
        public Drawable newDrawable() {
            return GifDrawable.this;
        }

        public int getChangingConfigurations() {
            return 0;
        }

        /**
         * A null rectangle is treated as empty; the result is true when it differs from this
         * drawable's bounds.
         */
        private boolean isBoundsChanged(Rect newBounds) {
            if (newBounds == null) {
                newBounds = new Rect();
            }
            return !newBounds.equals(GifDrawable.this.getBounds());
        }

        /**
         * Must run off the main thread because it loads a bitmap from a file. If the bitmap is
         * null or recycled, nothing changes and no next frame is scheduled, so the animation stops
         * there.
         */
        final void showFrame(int frameIndex) {
            ThreadChecker.checkNotMainThread();
            Bitmap frameBmp = BitmapUtils.getBitmap(this.decoder.getFrameFile(frameIndex).getAbsolutePath());
            if (frameBmp != null && !frameBmp.isRecycled()) {
                // Recycles the bitmap from two steps back; the frame that was current until now is
                // kept as previousFrame.
                if (this.previousFrame instanceof BitmapDrawable && ((BitmapDrawable) this.previousFrame).getBitmap() != null && !((BitmapDrawable) this.previousFrame).getBitmap().isRecycled()) {
                    ((BitmapDrawable) this.previousFrame).getBitmap().recycle();
                }
                this.previousFrame = this.currentFrame;
                this.currentFrame = new BitmapDrawable(GlobalHolder.getApplicationContext().getResources(), frameBmp);
                // The new frame starts at its own pixel size; draw later stretches it to this
                // drawable's bounds.
                this.currentFrame.setBounds(0, 0, this.currentFrame.getIntrinsicWidth(), this.currentFrame.getIntrinsicHeight());
                // The first bitmap shown releases any thread blocked in waitUntilReady, once it is
                // the current frame. Later frames skip the notify because previousFrame is set.
                if (this.previousFrame == null) {
                    synchronized (GifDrawable.this.lock) {
                        GifDrawable.this.lock.notifyAll();
                    }
                }
                GifDrawable.this.invalidateSelf();
                // The next step is posted on the worker handler with the current frame's delay in
                // milliseconds; for example, a delay of 100 shows the next frame about 100 ms
                // later.
                GlobalHolder.getWorkerHandler().postDelayed(new SafeRunnable(GifDrawable.TAG, "Calculate the next frame") {
                    protected void execute() {
                        // Wraps to 0 after the last frame. For example, with 5 frames, frame 4
                        // gives (4 + 1) % 5 = 0.
                        int next = (frameIndex + 1) % GifState.this.frameCount;
                        if (!GifDrawable.this.isVisible() || GifDrawable.this.enabled || next == 1 || next == 2) {
                            GifState.this.showFrame(next);
                        }
                    }
                }, this.frameDelays[frameIndex]);
            }
        }

        /**
         * True only once decoding is done and there is a non-empty delay array whose length equals
         * frameCount.
         */
        private boolean isAnimationReady() {
            return this.decoder.isReady() && this.frameDelays != null && this.frameDelays.length > 0 && this.frameCount == this.frameDelays.length;
        }
    }

    /**
     * Parsing starts inside new GifState(), before enabled is assigned.
     */
    public GifDrawable(String gifPath, boolean enabled) {
        this.gifPath = gifPath;
        this.state = new GifState();
        this.enabled = enabled;
    }

    public GifDrawable(String gifPath) {
        // Animation is enabled by default.
        this(gifPath, true);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Nothing is drawn until the first frame exists; the frame's bounds are reset only when they
     * differ from this drawable's bounds.
     */
    public void draw(Canvas canvas) {
        if (this.state.currentFrame != null) {
            Rect rect = this.state.currentFrame.getBounds();
            Logger.debug(TAG, "the currentDrawable bound is " + rect);
            if (this.state.isBoundsChanged(rect)) {
                Logger.debug(TAG, "the gifdrawable bound is " + getBounds());
                this.state.currentFrame.setBounds(getBounds());
            }
            this.state.currentFrame.draw(canvas);
        }
    }

    public int getIntrinsicWidth() {
        // Returns -1, meaning no intrinsic size, until the first frame is loaded.
        return this.state.currentFrame == null ? -1 : this.state.currentFrame.getIntrinsicWidth();
    }

    public int getIntrinsicHeight() {
        return this.state.currentFrame == null ? -1 : this.state.currentFrame.getIntrinsicHeight();
    }

    /**
     * Applies only to the frame that is current at the time of the call; frames made later by
     * showFrame are new BitmapDrawables.
     */
    public void setAlpha(int alpha) {
        if (this.state.currentFrame != null) {
            this.state.currentFrame.setAlpha(alpha);
        }
    }

    public void setColorFilter(ColorFilter cf) {
        if (this.state.currentFrame != null) {
            this.state.currentFrame.setColorFilter(cf);
        }
    }

    public ConstantState getConstantState() {
        return this.state;
    }

    public int getOpacity() {
        // Reported as transparent before any frame is loaded.
        return this.state.currentFrame == null ? PixelFormat.TRANSPARENT : this.state.currentFrame.getOpacity();
    }

    /**
     * showFrame calls this from the worker thread, so the real invalidation is posted to the main
     * thread.
     */
    public void invalidateSelf() {
        MainThreadHelper.post(new Runnable() {
            public void run() {
                GifDrawable.super.invalidateSelf();
            }
        });
    }

    // Blocks the caller until the first frame is shown or the timeout passes; skipped on the worker thread.
    public void waitUntilReady(long waitTimeout) {
        // The main thread is rejected. On the worker thread the wait is skipped, because blocking
        // there would stop that thread from ever showing the first frame.
        ThreadChecker.checkNotMainThread();
        if (Looper.myLooper() != GlobalHolder.getWorkerHandler().getLooper()) {
            synchronized (this.lock) {
                try {
                    // Waits only while no frame exists; wait returns on notifyAll or on timeout.
                    // For example, a timeout of 0 becomes 2000 ms.
                    if (this.state.currentFrame == null) {
                        if (waitTimeout <= 0) {
                            waitTimeout = DEFAULT_WAIT_MS;
                        }
                        this.lock.wait(waitTimeout);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Checking the gif is ready failed.", e);
                }
            }
        }
    }
}
