/*
 * Ties the painter toolbar to the system hook. Construction builds the toolbar from stored
 * settings and pauses the gestures at once. A capture becomes a screenshot action, closing hides
 * the overlay by its tag, and detaching brings the gestures back.
 */
package com.landetro.xedge.xposed;

import app.Action;
import app.FeatureFlags;

/**
 * The screen painter of the pen action (39), in the pen colours the app stores, on the drawers'
 * colour (value 2); the toolbar starts hidden when the extended flag 37 is set. The module's touch gestures
 * pause while it shows, until its button lets them continue; a capture is the screenshot action
 * (95) of that mode, taken with the drawing on screen.
 */
class ScreenPainter extends PainterToolbar {
    /** Its overlay tag: on top of the popup window, and the first that Back hides. */
    static final int TAG = 273;

    private final PhoneWindowManagerHook hub;
    private final FeatureFlags features;

    ScreenPainter(PhoneWindowManagerHook hub, FeatureFlags features) {
        // Resources come from the app context derived from the hub's context, while the toolbar
        // itself is built on the hub's context.
        super(hub.getContext(), XposedHelper.getAppContext(hub.getContext()).getResources(), hub.getSettings().getPenColors(),
                hub.getSettings().getValueOr(2, -16764873), hub.getSettings().isExtendedFlagSet(37));
        this.hub = hub;
        this.features = features;
        // Pausing in the constructor keeps gestures off for as long as the painter exists, until
        // something unpauses them.
        setGesturePaused(true);
    }

    @Override
    protected void onCapture(int captureMode) {
        hub.performAction(new Action.ScreenshotAction(captureMode));
    }

    @Override
    protected void onClose() {
        OverlayManager.getInstance().hide(TAG);
    }

    /** Flag 34 is the gestures' switch that the input filter reads; unpaused it is the stored one. */
    @Override
    protected void setGesturePaused(boolean paused) {
        // Pausing always clears the flag. Unpausing sets it only if settings flag 1 is on, so
        // gestures the user had switched off stay off.
        features.setFlag(34, !paused && hub.getSettings().isFlagOn(1));
    }

    @Override
    public void onDetached() {
        // Unpausing here rather than in onClose brings the gestures back however the painter is
        // detached, not only through its close button.
        setGesturePaused(false);
    }
}
