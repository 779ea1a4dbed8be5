/*
 * Draws a touch trail in an overlay window. Every view operation is posted to the given handler,
 * so start, point and stop calls from any thread run in order on that handler's thread. The
 * pass-through flag selects the colour and overlay layer used.
 */
package com.landetro.xedge.xposed;

import android.content.Context;
import android.os.Handler;

import app.drawable.DrawingView;
import app.drawable.MotionSnapshot;

class TouchTrailOverlay {
    private final Context context;
    private final Handler handler;
    private DrawingView trailView = null;
    private final int trailColor, trailLayer;

    TouchTrailOverlay(Context context, Handler handler, boolean inputPassThrough) {
        this.context = context;
        this.handler = handler;

        trailColor = inputPassThrough ? 0xff0097a7 : 0xffffa000;
        trailLayer = inputPassThrough ? 3 : 4;
    }

    private void drawPoint(MotionSnapshot ev) {
        // Points that arrive before the trail is created or after it is removed are dropped.
        if (trailView != null) trailView.showSnapshot(ev);
    }

    private void removeTrail() {
        OverlayManager.getInstance().hide(trailLayer);
        trailView = null;
    }

    private void createTrail() {
        // A second start while a trail exists keeps the existing view.
        if (trailView == null) {
            trailView = new DrawingView(context, trailColor);
            trailView.setStyle(1, 0, false);
            OverlayManager.getInstance().show(trailView, trailLayer);
        }
    }

    public void addPoint(MotionSnapshot motionEvent) {
        handler.post(() -> drawPoint(motionEvent));
    }

    public void stopTrail() {
        handler.post(this::removeTrail);
    }

    public void startTrail() {
        handler.post(this::createTrail);
    }
}
