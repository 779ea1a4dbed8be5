/*
 * Polls a condition on a Handler, with each run posting the next, and fires execute once at the
 * end. count lives across schedule calls, and only reset clears it.
 */
package app.util;

import android.os.Handler;

/**
 * Runs shouldContinue on the handler every intervalMs until it returns false or it has run
 * maxRuns times; then execute runs once. schedule starts the first run one interval from now.
 */
public abstract class RepeatingTask {
    private final Handler handler;
    private final int maxRuns;
    private final long intervalMs;
    private int count = 0;

    private final Runnable runner = new Runnable() {
        @Override
        public void run() {
            count++;
            // shouldContinue is checked first, so it is called even on the last run. With maxRuns
            // 3, runs 1 and 2 repost and run 3 calls execute.
            if (shouldContinue(count) && count < maxRuns) {
                handler.postDelayed(this, intervalMs);
            } else {
                execute();
            }
        }
    };

    public RepeatingTask(Handler handler, int maxRuns, long intervalMs) {
        this.handler = handler;
        this.maxRuns = maxRuns;
        this.intervalMs = intervalMs;
    }

    /**
     * count is the number of this run, starting at 1. True means run again after the interval.
     */
    protected abstract boolean shouldContinue(int count);

    /**
     * Runs once at the end, whether shouldContinue returned false or the runs ran out.
     */
    protected abstract void execute();

    public void schedule() {
        handler.postDelayed(runner, intervalMs);
    }

    /**
     * Drops the pending run; execute does not run.
     */
    public void cancel() {
        // Only this task's runner is removed from the handler.
        handler.removeCallbacks(runner);
    }

    /**
     * Starts over from the first run.
     */
    public void reset() {
        // Cancels first so an earlier pending run cannot overlap the new sequence.
        cancel();
        count = 0;
        schedule();
    }
}
