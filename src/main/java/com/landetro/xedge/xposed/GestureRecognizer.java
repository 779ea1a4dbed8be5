/*
 * Turns a stream of touch samples into one of five actions taken from a GestureSetAction: the
 * entry at index 0 for no clear direction, or one of four swipe directions. Samples go into a
 * 128-entry ring buffer. matchGesture compares the current point with earlier samples, newest
 * first, using the configured mode as the expected direction and timing limits to decide when the
 * gesture has settled. With trail enabled, onMove can finish the gesture early. A Runnable posted
 * on the dispatcher's Handler also fires the index-0 action once the finger has stayed still for a
 * full timeout. The finished flag stops any further dispatch after an action or a cancel.
 */
package com.landetro.xedge.xposed;

import android.os.Handler;

import app.Action;

class GestureRecognizer implements Runnable, TouchGestureHandler.GestureSender {
    private final EventDispatcher callback;
    private final boolean useTrail;
    private final Handler handler;

    private final Action[] actions;
    protected final int mode;
    protected final long timeout;
    protected final long expiryTime;
    protected final float threshold;
    protected final float maxDistance;

    /**
     * Ring buffer of samples. head is the next write slot, so head - 1 is the newest entry, and
     * count is the number of valid entries, capped at 128.
     */
    protected final float[] xs = new float[128];
    protected final float[] ys = new float[128];
    protected final long[] times = new long[128];
    protected int head = 0;
    protected int count = 0;
    /**
     * Start time of the period in which the finger has stayed near its current point, as computed
     * by matchGesture. It is read by run on the handler thread.
     */
    private volatile long lastEventTime = 0;
    private volatile boolean finished = false;
    /**
     * The lastEventTime value the pending timer was scheduled from. run compares the two to decide
     * whether to reschedule or fire.
     */
    private long lastPostTime = 0;

    /**
     * mode arrives as a code from 1 to 4 and is stored as the matching direction code from
     * classifyDirection. expiryTime is timeout plus 200 ms. Thresholds are compared with squared
     * distances, so 6.25 = 2.5² means maxDistance is 2.5 times the threshold's length: threshold
     * 400 (20 px) gives 2500 (50 px).
     */
    GestureRecognizer(Action.GestureSetAction action, EventDispatcher callback, int mode, long timeout, float threshold, boolean trail) {
        this.actions = action.actions;
        this.callback = callback;
        this.handler = callback.getHandler();
        this.mode = mapActionCode(mode);
        this.timeout = timeout;
        this.expiryTime = timeout + 200;
        this.threshold = threshold;
        this.maxDistance = 6.25f * threshold;
        this.useTrail = trail;
    }

    /**
     * Wraps head to 0 before writing once it reaches 128, then advances it. As a result head stays
     * between 1 and 128 after any write, so head - 1 always indexes the newest sample. Once count
     * reaches 128, the oldest samples are overwritten.
     */
    private void addSample(float x, float y, long time) {
        if (head >= 128) head = 0;
        if (count < 128) count++;
        xs[head] = x;
        ys[head] = y;
        times[head] = time;
        head++;
    }

    /**
     * minThresh and maxDist are squared lengths. A squared distance below minThresh gives 0
     * (still), below maxDist gives -1 (moved, but not far enough), and otherwise ±2 when the move
     * is mainly horizontal or ±3 when mainly vertical, negative when dx or dy is negative. Example
     * with 400 and 2500: (0,0) to (30,10) has lenSq 1000, which gives -1; (0,0) to (60,10) has
     * lenSq 3700 with dx dominant, which gives 2.
     */
    private static int classifyDirection(float x1, float y1, float x2, float y2, float minThresh, float maxDist) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float lenSq = dx * dx + dy * dy;
        if (lenSq < minThresh)
            return 0;
        if (lenSq < maxDist)
            return -1;
        if (dx * dx > dy * dy)
            return dx < 0 ? -2 : 2;
        return dy < 0 ? -3 : 3;
    }

    private int matchGesture(float x, float y, long time) {
        int m = mode;
        float threshold = this.threshold;
        float maxDist = this.maxDistance;

        // The latest step uses 1% of threshold and no far limit, so even a small move gets a
        // direction. A step along the expected direction shortens the timeout by 50 ms, and a step
        // against it lengthens the timeout by 200 ms.
        int lastDirection = classifyDirection(xs[head - 1], ys[head - 1], x, y, threshold * 0.01f, 0.0f);
        long timeout = this.timeout;
        if (lastDirection != 0) {
            if (lastDirection == m)
                timeout -= 50;
            else if (lastDirection == -m)
                timeout += 200;
        }

        int candidateDirection = 0;
        boolean timedOut = false;
        boolean isDirect = true;
        long accumulatedTime = time;

        // Walks back from the newest sample. In mode 0 the first sample that is far enough away
        // decides the direction directly.
        for (int offset = 0; offset < count; offset++) {
            int idx = head - 1 - offset;
            if (idx < 0) idx += 128;

            int dir = classifyDirection(xs[idx], ys[idx], x, y, threshold, maxDist);

            if (m == 0) {
                if (dir != 0 && dir != -1)
                    return dir;
                continue;
            }

            // For a sample still near the current point: if it is older than expiryTime, the
            // search stops and returns candidateDirection, which is 0. If it is older than
            // timeout, the gesture is marked as timed out. While no intermediate-distance sample
            // has been passed, accumulatedTime moves back to this sample's time.
            if (dir == 0) {
                if (time - times[idx] > expiryTime) {
                    lastEventTime = accumulatedTime;
                    return candidateDirection;
                }
                if (time - times[idx] > timeout)
                    timedOut = true;
                if (isDirect)
                    accumulatedTime = times[idx];
                continue;
            }

            // An intermediate-distance sample breaks the direct run, so later near samples no
            // longer move accumulatedTime back.
            if (dir == -1) {
                if (time - times[idx] > expiryTime) {
                    lastEventTime = accumulatedTime;
                    return candidateDirection;
                }
                isDirect = false;
                continue;
            }

            // At the first sample far enough away: the expected direction gives 0 if a timeout was
            // seen, and otherwise -1, meaning undecided. Any other direction is returned as it is.
            lastEventTime = accumulatedTime;
            if (dir == m)
                return timedOut ? candidateDirection : -1;
            return dir;
        }

        // No sample in the buffer decided the gesture, so the result is -1, undecided.
        lastEventTime = accumulatedTime;
        return -1;
    }

    private void dispatchNow(int direction) {
        performAction(direction);
    }

    /**
     * Runs at most one action per recognizer through the finished flag. It maps direction codes to
     * an index into actions and an argument for callback.performAction: -2 gives 1/1, 2 gives 2/0,
     * -3 gives 3/3, 3 gives 4/2, and 0, -1 or anything else gives 0/-1.
     */
    private void performAction(int direction) {
        if (finished) return;
        finished = true;

        // direction codes as returned by classifyDirection
        int actionIndex, activationArg;
        switch (direction) {
            case -3:
                actionIndex = 3;
                activationArg = 3;
                break;
            case -2:
                actionIndex = 1;
                activationArg = 1;
                break;
            case 2:
                actionIndex = 2;
                activationArg = 0;
                break;
            case 3:
                actionIndex = 4;
                activationArg = 2;
                break;
            default:
                actionIndex = 0;
                activationArg = -1;
                break;
        }
        callback.performAction(actions[actionIndex], activationArg, null);
    }

    /**
     * In trail mode the pending timer is removed and the action is posted so it runs on the
     * handler's thread. Otherwise it runs on the caller's thread.
     */
    private void dispatch(int direction) {
        if (useTrail) {
            handler.removeCallbacks(this);
            handler.post(() -> dispatchNow(direction));
        } else {
            performAction(direction);
        }
    }

    /**
     * Maps 1 to -2, 2 to 2, 3 to -3 and 4 to 3. Any other code becomes 0, meaning no expected
     * direction.
     */
    private int mapActionCode(int code) {
        switch (code) {
            case 1: return -2;
            case 2: return 2;
            case 3: return -3;
            case 4: return 3;
            default: return 0;
        }
    }

    /**
     * An undecided result (-1) at release falls back to mode, so a release with no opposite move
     * and no timeout runs the expected direction's action.
     */
    @Override
    public void onRelease(float x, float y, long time) {
        if (finished) return;

        int action = matchGesture(x, y, time);
        if (action == -1)
            action = mode;
        dispatch(action);
    }

    @Override
    public void onCancel() {
        finished = true;
    }

    /**
     * Only trail mode decides during movement. The point is matched before it is stored, so it is
     * never compared with itself.
     */
    @Override
    public void onMove(float x, float y, long time) {
        if (finished) return;

        if (useTrail) {
            int result = matchGesture(x, y, time);
            if (result != -1) {
                dispatch(result);
                return;
            }
        }
        addSample(x, y, time);
    }

    /**
     * Seeds the buffer and both timestamps with the start time. With trail on and an expected
     * direction set, it schedules run at start time plus timeout.
     */
    @Override
    public void onGestureStart(int type, float x, float y, long time) {
        addSample(x, y, time);
        lastPostTime = time;
        lastEventTime = time;
        if (useTrail && (mode != 0))
            handler.postAtTime(this, time + timeout);
    }

    /**
     * If lastEventTime moved since scheduling, run is rescheduled from the new value; otherwise
     * direction 0 runs. Example with timeout 500 and a start at 1000: at 1500, lastEventTime is
     * 1300, so run is reposted for 1800. If it is still 1300 at 1800, action 0 fires.
     */
    @Override
    public void run() {
        if (finished) return;

        long t = lastEventTime;
        if (t != lastPostTime) {
            lastPostTime = t;
            handler.postAtTime(this, t + timeout);
        } else {
            performAction(0);
        }
    }
}
