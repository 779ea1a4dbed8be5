/*
 * Collects the motion events of one gesture, from its down event until finish, and hands the
 * snapshots to the binder service unless the gesture is cancelled. Starting a recording reads the
 * multi-touch setting and the trail option from the host. While the trail is on, each snapshot is
 * also drawn on a touch trail overlay. finish notifies the host before it stops the trail and
 * sends the gesture.
 */
package com.landetro.xedge.xposed;

import android.view.MotionEvent;

import com.landetro.xedge.service.BinderService;

import app.drawable.MotionSnapshot;
import app.util.DebugLog;

import java.util.ArrayList;

class GestureRecorder {
    private final PhoneWindowManagerHook host;
    private final TouchTrailOverlay trail;

    private boolean recording = false;
    private boolean trailing = false;
    private boolean multiTouchFlag = false;
    /**
     * Reused across gestures and cleared after every finish.
     */
    private final ArrayList<MotionSnapshot> records = new ArrayList<>(256);
    private long downTime;

    GestureRecorder(PhoneWindowManagerHook host) {
        this.host = host;
        trail = new TouchTrailOverlay(host.getContext(), host.getHandler(), true);
    }

    void finish(boolean cancelGesture) {
        // Calls made while idle, including repeated finish calls, are ignored.
        if (!recording) return;
        recording = false;
        host.onRecordingFinished();

        if (trailing) {
            trailing = false;
            trail.stopTrail();
        }

        if (!cancelGesture) {
            try {
                // A send failure is only logged; the records are cleared either way.
                BinderService.sendGesture(host.getContext(), multiTouchFlag, records);
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }
        records.clear();
    }

    void record(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        if (!recording) {
            if (action == MotionEvent.ACTION_DOWN) {
                recording = true;
                downTime = motionEvent.getDownTime();
                multiTouchFlag = host.getScreenInfo().isMultiTouchEnabled();
                // option 6 enables the touch trail
                trailing = host.getSettings().isExtendedFlagSet(6);
                if (trailing) trail.startTrail();
            } else {
                // A non-down event arriving while idle is logged and dropped, so a recording never
                // starts mid-gesture.
                DebugLog.logThrowable(new IllegalStateException("Recording MotionEvent while not downed!"));
                return;
            }
        }

        // Each snapshot carries the down time taken from the gesture's first event.
        MotionSnapshot s = new MotionSnapshot(motionEvent, downTime);
        records.add(s);
        if (trailing) trail.addPoint(s);
    }
}
