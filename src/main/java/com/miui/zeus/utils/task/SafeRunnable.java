package com.miui.zeus.utils.task;

import com.miui.zeus.logger.Logger;

// A Runnable that logs whatever its work throws instead of ending the thread.
public abstract class SafeRunnable implements Runnable {
    private final String tag;
    private final String errorMessage;

    public SafeRunnable(String tag, String errorMessage) {
        this.tag = tag;
        this.errorMessage = errorMessage;
    }

    /**
     * May throw anything; run logs it.
     */
    protected abstract void execute() throws Exception;

    public void run() {
        try {
            execute();
        } catch (Throwable e) {
            Logger.error(this.tag, this.errorMessage, e);
        }
    }
}
