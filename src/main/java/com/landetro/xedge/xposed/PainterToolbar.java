/*
 * Shows a drawing overlay: a full-size DrawingView with a floating bottom toolbar of undo, redo,
 * shape, color, capture-menu and hide buttons. Subclasses supply onCapture, onClose and
 * setGesturePaused, which are reached through the capture menu. The chosen tool and color are kept
 * as toolIndex and colorIndex and passed to the canvas together through setStyle on each change.
 * Each popup is built on the first click of its button, added to this FrameLayout above the
 * toolbar, and afterwards only toggled; opening one popup hides the other two. A touch on the
 * canvas hides the toolbar, and a second finger in the same gesture shows it again.
 */
package com.landetro.xedge.xposed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.landetro.xedge.R;

import app.drawable.DrawingView;
import app.drawable.LayoutMetrics;
import app.drawable.TintHelper;
import app.drawable.ViewUtils;
import app.util.DebugLog;

abstract class PainterToolbar extends FrameLayout implements OverlayManager.Dismissible {
    /**
     * Called from Toolbar.run with 1 for a full screenshot or 2 for a selected region, half a
     * second after the toolbar was hidden.
     */
    abstract protected void onCapture(int captureMode);
    abstract protected void onClose();
    /**
     * Receives the pause state from before the toggle in the capture menu; see CapturePopup.
     */
    abstract protected void setGesturePaused(boolean paused);

    /**
     * Parallel tables indexed by toolIndex, six entries each: stroke width, fill flag and icon per
     * tool. The fill flag is true only at index 3 and 5, the filled rectangle and filled arrow.
     */
    private static final int[] STROKE_SIZES  = new int[] { 2, 3, 4, 4, 5, 5 };
    private static final boolean[] FILLED_FLAGS = new boolean[] { false, false, false, true, false, true };
    private static final int[] TOOL_ICONS = new int[] {
            R.drawable.ic_painter_gesture,
            R.drawable.ic_painter_line,
            R.drawable.ic_painter_rect,
            R.drawable.ic_painter_rect_fill,
            R.drawable.ic_painter_arrow,
            R.drawable.ic_painter_arrow_fill
    };

    private final Resources resources;
    private final DrawingView canvasView;
    private final Toolbar toolbar;
    private final TintHelper tinter = TintHelper.getInstance();
    /**
     * Palette given to DrawingView; setStyle receives an index into it, not a color value, and a
     * zero entry is shown with the eraser icon.
     */
    private final int[] colors;
    private final int accentColor;
    private final int iconTint;

    private final FrameLayout.LayoutParams centerParams;
    private final LinearLayout.LayoutParams iconParams;
    private final FrameLayout.LayoutParams strokeMenuParams;
    private final FrameLayout.LayoutParams colorMenuParams;
    private final FrameLayout.LayoutParams moreMenuParams;

    /**
     * Both start at the first entry, matching the style the constructor sets on the canvas.
     */
    private int toolIndex = 0;
    private int colorIndex = 0;

    public PainterToolbar(Context context, Resources resources, int[] userColors, int accentColor, boolean hideToolbarOnInit) {
        super(context);

        this.resources = resources;
        this.accentColor = accentColor;
        // Black icon tint on a light accent; on a dark accent the tint value is zero.
        this.iconTint = (ViewUtils.isDarkColor(accentColor) ? 0x00000000 : 0xFF000000);
        // A null or empty palette is replaced by one color, so colorIndex 0 always points at an
        // entry.
        if (userColors == null || userColors.length == 0) userColors = new int[] { 0xFFFFA000 };
        this.colors = userColors;

        LayoutMetrics layoutMetrics = LayoutMetrics.createWide(context);

        // Toolbar buttons are 70% of the base size and their icons 70% of the part size; a base
        // size of 100 px gives 70 px square buttons.
        iconParams = new LinearLayout.LayoutParams((int)(layoutMetrics.baseSize * 0.7f), (int)(layoutMetrics.baseSize * 0.7f));
        centerParams = new FrameLayout.LayoutParams((int)(layoutMetrics.partSize * 0.7f), (int)(layoutMetrics.partSize * 0.7f), Gravity.CENTER);

        // Added before the toolbar, so the toolbar and popups are drawn above the canvas.
        canvasView = new DrawingView(context, colors);
        canvasView.setStyle(STROKE_SIZES[0], 0, FILLED_FLAGS[0]);
        canvasView.setOnTouchListener(new OnTouchListener() {
            // Highest pointer count seen in the current gesture; reset on each ACTION_DOWN.
            int maxPointers = 0;

            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        maxPointers = 0;
                        // toolbar is assigned further down in this constructor; the listener reads
                        // it only when a touch arrives, after construction.
                        toolbar.hide();
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Once two pointers were counted, later pointer-downs in this gesture do
                        // nothing, so the toolbar is refreshed and shown at most once per gesture.
                        if (maxPointers >= 2) return false;
                        int pointers = e.getPointerCount();
                        if (pointers > maxPointers) maxPointers = pointers;
                        // a second finger brings the toolbar back
                        if (maxPointers == 2) {
                            toolbar.updateUndoRedo();
                            toolbar.setVisibility(VISIBLE);
                        }
                        break;
                }
                // Returning false lets the view's own touch handling draw the stroke.
                return false;
            }
        });
        addView(canvasView);

        toolbar = new Toolbar(context);
        FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        toolbarParams.bottomMargin = layoutMetrics.totalPadding;
        addView(toolbar, toolbarParams);
        // The toolbar is still created and added, only left invisible until a two-finger touch.
        if (hideToolbarOnInit) toolbar.hide();

        // Each popup sits one button height above the toolbar and is shifted from the centre
        // toward its button: the shape menu half a button left, the color menu half a button
        // right, the capture menu one and a half buttons right.
        strokeMenuParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        strokeMenuParams.bottomMargin = toolbarParams.bottomMargin + layoutMetrics.baseSize;
        strokeMenuParams.rightMargin = layoutMetrics.baseSize / 2;
        colorMenuParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        colorMenuParams.bottomMargin = toolbarParams.bottomMargin + layoutMetrics.baseSize;
        colorMenuParams.leftMargin = layoutMetrics.baseSize / 2;
        moreMenuParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        moreMenuParams.bottomMargin = toolbarParams.bottomMargin + layoutMetrics.baseSize;
        moreMenuParams.leftMargin = layoutMetrics.baseSize + layoutMetrics.baseSize / 2;
    }

    /**
     * Loads the drawable from the Resources given to the constructor and tints it before returning
     * it.
     */
    Drawable getTintedDrawable(int resId, int color) {
        Drawable icon = resources.getDrawable(resId);
        tinter.tint(icon, color);
        return icon;
    }

    Drawable getGrayDrawable(int resId) {
        return getTintedDrawable(resId, Color.GRAY);
    }

    Drawable getIconDrawable(int resId) {
        return getTintedDrawable(resId, iconTint);
    }

    void applyBackground(View view) {
        // Corner radius is 10% of a toolbar button's height.
        ViewUtils.setRoundedBackground(view, accentColor, iconParams.height * 0.1f);
    }

    /**
     * Square button with a centered icon and a ripple background that handles its own clicks
     * through the subclass's onClick.
     */
    private abstract class ToolButton extends FrameLayout implements OnClickListener {
        public final ImageView icon;

        public ToolButton(Context context, Drawable image) {
            super(context);

            this.icon = new ImageView(context);
            this.icon.setImageDrawable(image);
            addView(this.icon, centerParams);

            setBackground(ViewUtils.createRippleDrawable());

            setOnClickListener(this);
        }
    }

    /**
     * Scrollable vertical column with one button per icon; a click reports that icon's position to
     * onItemSelected, and any exception is logged instead of thrown.
     */
    private abstract class OptionPopup extends ScrollView {
        public OptionPopup(Context context, final Drawable[] icons) {
            super(context);
            LinearLayout panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < icons.length; ++i) {
                // The loop index is copied to a final local so each anonymous button keeps its own
                // position.
                final int position = i;
                ToolButton button = new ToolButton(context, icons[i]) {
                    @Override
                    public void onClick(View v) {
                        try {
                            onItemSelected((ToolButton)v, position);
                        }
                        catch (Throwable e) { DebugLog.logThrowable(e); }
                    }
                };
                panel.addView(button, iconParams);
            }
            addView(panel);
            applyBackground(this);
        }

        protected abstract void onItemSelected(ToolButton item, int position);

        /**
         * INVISIBLE rather than GONE keeps the popup attached, so a later toggle shows it again
         * without rebuilding.
         */
        public void toggleVisibility() {
            setVisibility(getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * The more button: opens the menu of capture, gesture and close actions and holds the gesture
     * pause state that CapturePopup flips.
     */
    private class CaptureButton extends ToolButton {
        final Toolbar toolbar;
        final PainterToolbar painter;
        /**
         * Starts false; the first toggle calls setGesturePaused(false), sets this to true and
         * shows the pause icon.
         */
        boolean gesturesResumed = false;
        /**
         * Menu entries in order; below Android N the selected-region entry is left out, so
         * positions differ by API level and CapturePopup switches on the icon id instead of the
         * position.
         */
        final int[] moreMenuIcons = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new int[] {
            R.drawable.ic_screenshot,
            R.drawable.ic_screenshot_selected_region,
            R.drawable.ic_painter_continue_gesture,
            R.drawable.ic_painter_close
        } : new int[] {
            R.drawable.ic_screenshot,
            R.drawable.ic_painter_continue_gesture,
            R.drawable.ic_painter_close
        });

        CaptureButton(final Toolbar toolbar, Context context, Drawable icon, PainterToolbar painter) {
            super(context, icon);
            this.toolbar = toolbar;
            this.painter = painter;
        }

        @Override
        public void onClick(View v) {
            try {
                // Only one popup is open at a time.
                if (toolbar.shapePopup != null) toolbar.shapePopup.setVisibility(INVISIBLE);
                if (toolbar.colorPopup != null) toolbar.colorPopup.setVisibility(INVISIBLE);

                if (toolbar.morePopup == null) {
                    final int count = moreMenuIcons.length;
                    final Drawable[] icons = new Drawable[count];
                    TintHelper tinter = TintHelper.getInstance();
                    for (int i = 0; i < count; ++i) {
                        Drawable icon = getIconDrawable(moreMenuIcons[i]);
                        tinter.tint(icon, iconTint);
                        icons[i] = icon;
                    }

                    // Created visible on the first click; later clicks only toggle it.
                    toolbar.morePopup = new CapturePopup(this, v.getContext(), icons);
                    getOwner().addView(toolbar.morePopup, moreMenuParams);
                }
                else {
                    toolbar.morePopup.toggleVisibility();
                }
            }
            catch (Throwable e) { DebugLog.logThrowable(e); }
        }
    }

    private class CapturePopup extends OptionPopup {
        final CaptureButton button;

        CapturePopup(final CaptureButton button, Context context, Drawable[] icons) {
            super(context, icons);
            this.button = button;
        }

        @Override
        protected void onItemSelected(ToolButton item, int position) {
            try {
                // The menu hides first, so it is not on screen when an action runs.
                setVisibility(INVISIBLE);

                switch (this.button.moreMenuIcons[position]) {
                    case R.drawable.ic_screenshot:
                        this.button.toolbar.hide();
                        // Drops a capture still pending, so several taps within the delay end in a
                        // single capture; the post runs after hide(), so the toolbar is already
                        // invisible when Toolbar.run calls onCapture.
                        removeCallbacks(this.button.toolbar);
                        // Toolbar.run reads this value: 1 for a full capture, 2 for a selected
                        // region.
                        this.button.toolbar.pendingAction = 1;
                        postDelayed(this.button.toolbar, 500);
                        break;
                    case R.drawable.ic_screenshot_selected_region:
                        this.button.toolbar.hide();
                        removeCallbacks(this.button.toolbar);
                        this.button.toolbar.pendingAction = 2;
                        postDelayed(this.button.toolbar, 500);
                        break;
                    case R.drawable.ic_painter_continue_gesture:
                        // Passes the state from before the toggle, then flips it; the icon shows
                        // pause while gestures are resumed.
                        this.button.painter.setGesturePaused(this.button.gesturesResumed);
                        boolean resumed = (!this.button.gesturesResumed);
                        this.button.gesturesResumed = resumed;
                        Drawable drawable = getOwner().getIconDrawable(resumed ? R.drawable.ic_painter_pause_gesture : R.drawable.ic_painter_continue_gesture);
                        item.icon.setImageDrawable(drawable);
                        break;
                    case R.drawable.ic_painter_close:
                        // Left to the subclass; nothing here hides or removes the overlay.
                        this.button.painter.onClose();
                        break;
                }
            }
            catch (Throwable e) { DebugLog.logThrowable(e); }
        }
    }

    /**
     * Lets inner and anonymous classes, where a plain this means the inner object, reach the
     * enclosing PainterToolbar.
     */
    private PainterToolbar getOwner() {
        return PainterToolbar.this;
    }

    /**
     * Horizontal bar of six buttons; also the Runnable posted for a delayed capture, with
     * pendingAction as the request it carries.
     */
    private class Toolbar extends LinearLayout implements Runnable {
        /**
         * Null until first opened; each button's handler hides the other popups before opening its
         * own.
         */
        OptionPopup shapePopup = null;
        OptionPopup colorPopup = null;
        OptionPopup morePopup = null;

        private final ToolButton undoButton;
        private final ToolButton redoButton;
        private final ToolButton shapeButton;
        private final ToolButton colorButton;
        private final ToolButton captureButton;

        /**
         * False to match the gray icons the undo and redo buttons start with, so updateUndoRedo
         * retints only on a change.
         */
        private boolean undoEnabled = false;
        private boolean redoEnabled = false;

        int pendingAction = 0;

        public Toolbar(Context context) {
            super(context);

            setOrientation(LinearLayout.HORIZONTAL);

            Drawable icon = getGrayDrawable(R.drawable.ic_painter_undo);
            this.undoButton = new ToolButton(context, icon) {
                @Override
                public void onClick(View v) {
                    try {
                        // After undo or redo the icon states are refreshed from the canvas.
                        canvasView.undo();
                        hidePopups();
                        updateUndoRedo();
                    }
                    catch (Throwable e) { DebugLog.logThrowable(e); }
                }
            };
            addView(this.undoButton, iconParams);

            icon = getGrayDrawable(R.drawable.ic_painter_redo);
            this.redoButton = new ToolButton(context, icon) {
                @Override
                public void onClick(View v) {
                    try {
                        canvasView.redo();
                        hidePopups();
                        updateUndoRedo();
                    }
                    catch (Throwable e) { DebugLog.logThrowable(e); }
                }
            };
            addView(this.redoButton, iconParams);

            // The shape button shows the current tool's icon; it is replaced on each selection.
            icon = getIconDrawable(TOOL_ICONS[toolIndex]);
            this.shapeButton = new ToolButton(context, icon) {
                @Override
                public void onClick(View v) {
                    try {
                        if (colorPopup != null) colorPopup.setVisibility(INVISIBLE);
                        if (morePopup != null) morePopup.setVisibility(INVISIBLE);

                        if (shapePopup == null) {
                            // STROKE_SIZES, FILLED_FLAGS and TOOL_ICONS all have six entries, so
                            // this count covers each table.
                            final int count = STROKE_SIZES.length;
                            final Drawable[] icons = new Drawable[count];
                            for (int i = 0; i < count; ++i) {
                                Drawable icon = getIconDrawable(TOOL_ICONS[i]);
                                icons[i] = icon;
                            }

                            shapePopup = new OptionPopup(v.getContext(), icons) {
                                @Override
                                protected void onItemSelected(ToolButton item, int position) {
                                    toolIndex = position;
                                    shapeButton.icon.setImageDrawable(icons[toolIndex]);
                                    this.setVisibility(INVISIBLE);
                                    // The style is built from both indexes, so changing the tool
                                    // keeps the current color.
                                    canvasView.setStyle(STROKE_SIZES[toolIndex], colorIndex, FILLED_FLAGS[toolIndex]);
                                }
                            };
                            getOwner().addView(shapePopup, strokeMenuParams);
                        }
                        else {
                            shapePopup.toggleVisibility();
                        }
                    }
                    catch (Throwable e) { DebugLog.logThrowable(e); }
                }
            };
            addView(this.shapeButton, iconParams);

            // A zero color at colorIndex shows the eraser icon instead of a color square.
            Drawable drawable = colorDrawable(colors[colorIndex]);
            this.colorButton = new ToolButton(context, drawable) {
                @Override
                public void onClick(View v) {
                    try {
                        if (shapePopup != null) shapePopup.setVisibility(INVISIBLE);
                        if (morePopup != null) morePopup.setVisibility(INVISIBLE);

                        if (colorPopup == null) {
                            final int count = colors.length;
                            final Drawable[] icons = new Drawable[count];
                            for (int i = 0; i < count; ++i) {
                                Drawable icon = colorDrawable(getOwner().colors[i]);
                                icons[i] = icon;
                            }

                            colorPopup = new OptionPopup(v.getContext(), icons) {
                                @Override
                                protected void onItemSelected(ToolButton item, int position) {
                                    colorIndex = position;
                                    colorButton.icon.setImageDrawable(colorDrawable(colors[position]));
                                    this.setVisibility(INVISIBLE);
                                    // Changing the color keeps the current tool's width and fill
                                    // flag.
                                    canvasView.setStyle(STROKE_SIZES[toolIndex], colorIndex, FILLED_FLAGS[toolIndex]);
                                }
                            };
                            getOwner().addView(colorPopup, colorMenuParams);
                        }
                        else {
                            colorPopup.toggleVisibility();
                        }
                    }
                    catch (Throwable e) { DebugLog.logThrowable(e); }
                }
            };
            addView(this.colorButton, iconParams);

            icon = getIconDrawable(R.drawable.ic_painter_more);
            // Passes this Toolbar directly because the outer toolbar field is not assigned until
            // this constructor returns.
            captureButton = new CaptureButton(this, context, icon, getOwner());
            addView(captureButton, iconParams);

            icon = getIconDrawable(R.drawable.ic_painter_hide);
            ToolButton hideButton = new ToolButton(context, icon) {
                @Override
                public void onClick(View v) {
                    try {
                        hide();
                    }
                    catch (Throwable e) { DebugLog.logThrowable(e); }
                }
            };
            addView(hideButton, iconParams);

            // Same rounded accent background as the popups.
            applyBackground(this);
        }

        private void hidePopups() {
            if (shapePopup != null) shapePopup.setVisibility(INVISIBLE);
            if (colorPopup != null) colorPopup.setVisibility(INVISIBLE);
            if (morePopup != null) morePopup.setVisibility(INVISIBLE);
        }

        // a zero color stands for the eraser
        private Drawable colorDrawable(int colorValue) {
            // Any non-zero ARGB value becomes a plain color square.
            if (colorValue != 0) {
                return new ColorDrawable(colorValue);
            }
            else {
                return getIconDrawable(R.drawable.ic_painter_eraser);
            }
        }

        /**
         * Popups are hidden with the bar, so none stays on screen without it.
         */
        public void hide() {
            hidePopups();
            setVisibility(INVISIBLE);
        }

        /**
         * Asks the canvas for undo and redo state and retints an icon only when it differs from
         * the cached flag; after the first stroke canUndo turns true and the undo icon changes
         * from gray to iconTint.
         */
        public void updateUndoRedo() {
            TintHelper tinter = TintHelper.getInstance();
            boolean enabled = canvasView.canUndo();
            if (enabled != undoEnabled) {
                undoEnabled = enabled;
                if (enabled) tinter.tint(this.undoButton.icon.getDrawable(), iconTint);
                else tinter.tintGray(this.undoButton.icon.getDrawable());
            }
            enabled = canvasView.canRedo();
            if (enabled != redoEnabled) {
                redoEnabled = enabled;
                if (enabled) tinter.tint(this.redoButton.icon.getDrawable(), iconTint);
                else tinter.tintGray(this.redoButton.icon.getDrawable());
            }
        }

        @Override
        public void run() {
            // The request is read and cleared first, so a run with no new request does nothing;
            // values other than 1 and 2 are ignored.
            int action = this.pendingAction;
            this.pendingAction = 0;
            if (action == 1) {
                try {
                    onCapture(1);
                }
                catch (Throwable e) {
                    DebugLog.logThrowable(e);
                }
            }
            else if (action == 2) {
                try {
                    onCapture(2);
                }
                catch (Throwable e) {
                    DebugLog.logThrowable(e);
                }
            }
        }
    } // end of class Toolbar
}
