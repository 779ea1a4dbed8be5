/*
 * Clip list whose touch handling is gated by a guard: events are swallowed while the guard reports
 * them handled, and any throwable from normal handling goes to the guard with the event treated as
 * consumed.
 */
package com.landetro.xedge.xposed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

/** Clip list whose touch handling is guarded by a {@link MiuiFlingFix}. */
class GuardedClipPanel extends ClipboardHistory.ClipPanel {
    final ClipboardHistory history;
    final MiuiFlingFix guard;
    GuardedClipPanel(ClipboardHistory history, Context context, Drawable editIcon, Drawable stickyIcon,
                     Drawable stickySmallIcon, int itemHeight, int themeColor, MiuiFlingFix guard) {
        // ClipPanel is an inner class, so its constructor must be called through the owning
        // ClipboardHistory instance.
        history.super(context, editIcon, stickyIcon, stickySmallIcon, itemHeight, themeColor);
        this.history = history;
        this.guard = guard;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (guard.isHandled()) return true;
        try { return super.onTouchEvent(event); }
        catch (Throwable t) { guard.handleFlingError(t); return true; }
    }
}
