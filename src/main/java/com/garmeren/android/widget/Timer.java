/*
 * Runs a repeating task on its own background thread. After an optional delay it sleeps interval
 * milliseconds per round and calls the task's repeat with the new count until that count reaches
 * repeatMax, then calls timeover. Instances come only from Builder, because the constructor is
 * private. The runing and pausing flags are shared between the caller's thread and the worker:
 * pause lets rounds pass without counting, and cancel ends the loop and skips timeover.
 */
package com.garmeren.android.widget;

public class Timer {
    private int delay = 0;
    private long interval = 0;
    private int repeatMax = 0;
    private int repeatCount = 0;
    private TimerTask mTask;

    private boolean runing = false;
    private boolean pausing = false;

    private Timer() {
    }

    private Thread mThread;

    public void start() {
        runing = true;
        pausing = false;
        // The worker thread is created only once; later calls just reset the flags that the
        // running loop reads.
        if (mThread == null) {
            mThread = new Thread(new TimerRunnable());
            mThread.start();
        }
    }

    public void resume() {
        pausing = false;
    }

    public void pause() {
        pausing = true;
    }

    public void cancel() {
        runing = false;
    }

    private final class TimerRunnable implements Runnable {
        @Override
        public void run() {
            if (delay > 0)
                sleep(delay);

            // Counting starts from the builder's repeatCount, so with repeatMax 5 and repeatCount
            // 2 the task sees repeat(3), repeat(4) and repeat(5).
            while (runing && repeatCount < repeatMax) {
                sleep(interval);
                // A paused round still sleeps a full interval but adds no count, so each paused
                // interval lengthens the whole run.
                if (pausing)
                    continue;
                mTask.repeat(++repeatCount);
            }

            // timeover runs only when the loop ended by reaching repeatMax, not when cancel
            // cleared runing.
            if (runing && mTask != null)
                mTask.timeover();
        }

        private void sleep(long t) {
            try {
                Thread.sleep(t);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    public static class Builder {
        private int delay = 0;
        private long interval = 0;
        private int repeatMax = 0;
        private int repeatCount = 0;
        private TimerTask ttask;

        public Builder setDelay(int d) {
            delay = d;
            return this;
        }

        public Builder setInterval(long i) {
            interval = i;
            return this;
        }

        public Builder setRepeatMax(int rm) {
            repeatMax = rm;
            return this;
        }

        public Builder setRepeatCount(int rc) {
            repeatCount = rc;
            return this;
        }

        public Builder setTask(TimerTask task) {
            ttask = task;
            return this;
        }

        public Timer build() {
            Timer timer = new Timer();
            timer.delay = delay;
            timer.interval = interval;
            timer.repeatCount = repeatCount;
            timer.repeatMax = repeatMax;
            timer.mTask = ttask;
            return timer;
        }
    }

    public interface TimerTask {
        void repeat(int count);

        void timeover();
    }
}
