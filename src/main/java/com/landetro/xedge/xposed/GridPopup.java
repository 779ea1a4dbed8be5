/*
 * Shows a grid of icons, with optional labels, as a popup overlay under tag 18, filled from a
 * GridItemSource. showAt hides any earlier grid and recomputes cell sizes from the scale setting.
 * It then builds a GridAdapter that fetches icons and labels lazily, wraps a GridView in a rounded
 * container, and picks size, gravity and entry animation from the position code before handing the
 * container to OverlayManager. A tap calls onItemSelected and then dismisses. An accepted long
 * click leaves the grid open until the finger lifts, when the container's ACTION_UP calls
 * resetSelection, which dismisses and then calls onDismiss. popupId holds the caller's id while
 * the grid is up, so isShowing(id) can tell whose grid is visible.
 */
package com.landetro.xedge.xposed;

import app.EdgeSettings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.drawable.LayoutMetrics;
import app.drawable.ViewUtils;
import app.util.DebugLog;

/**
 * Size and color fields belong to the outer instance and are rewritten on every showAt, so cells
 * built for the current grid read the values of that show.
 */
class GridPopup {

    /**
     * The adapter calls getCount, getIcon, getLabel, isLongClickable, onItemSelected and onDismiss
     * inside catch-and-log blocks; showAt calls hasLabels unguarded, so a throw there escapes
     * showAt.
     */
    interface GridItemSource {
        boolean hasLabels();
        boolean isLongClickable(int position);
        int getCount();
        Drawable getIcon(int position);
        CharSequence getLabel(int position);
        void onItemSelected(int position, View itemView) throws PackageManager.NameNotFoundException;
        void onDismiss();
    }

    /**
     * Relies on the outer layout params, so computeSizes must run before the first cell is
     * created; with labels the icon sits at the top and the label at the bottom, otherwise the
     * icon is centered.
     */
    private class GridCell extends FrameLayout {
        final ImageView icon;
        final TextView label;

        GridCell(Context context, boolean hasLabels) {
            super(context);
            if (hasLabels) {
                icon = new ImageView(context);
                addView(icon, topParams);
                TextView text = new TextView(context);
                label = text;
                // The label's pixel text size equals spacing, and its horizontal padding is a
                // quarter of spacing on each side.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, spacing);
                text.setTextColor(textColor);
                text.setPadding(spacing / 4, 0, spacing / 4, 0);
                text.setSingleLine(true);
                text.setEllipsize(TextUtils.TruncateAt.END);
                addView(text, bottomParams);
            } else {
                icon = new ImageView(context);
                addView(icon, iconParams);
                label = null;
            }
        }
    }

    /**
     * Serves as adapter and as both item listeners; the item count is fixed when it is
     * constructed, and the two arrays cache what the source returned.
     */
    private class GridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        private final GridItemSource source;
        private final Drawable[] drawables;
        private final CharSequence[] labels;
        /**
         * Set only when a long click is accepted; the next ACTION_UP seen by the container clears
         * it through resetSelection.
         */
        private boolean pendingLongClick = false;

        GridAdapter(GridItemSource source, boolean hasLabels) {
            this.source = source;
            int count = 0;
            // A failing getCount leaves count at 0, which gives empty arrays and an empty grid
            // instead of an error.
            try {
                count = source.getCount();
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
            }
            drawables = new Drawable[count];
            // A null labels array is also the no-labels flag that getView and the layout code in
            // showAt test.
            labels = hasLabels ? new CharSequence[count] : null;
        }

        /**
         * Runs on every ACTION_UP but acts only after an accepted long click; the grid is hidden
         * before the source's onDismiss runs.
         */
        void resetSelection() {
            if (pendingLongClick) {
                pendingLongClick = false;
                try {
                    dismiss();
                    source.onDismiss();
                } catch (Throwable e) {
                    DebugLog.logThrowable(e);
                }
            }
        }

        @Override
        public int getCount() {
            // The count comes from the cached array length, so later changes in the source's count
            // are not reflected.
            return drawables.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final boolean hasLabels = labels != null;

            // Icons and labels are loaded lazily on first display
            if (drawables[position] == null) {
                try {
                    drawables[position] = source.getIcon(position);
                    if (hasLabels) {
                        labels[position] = source.getLabel(position);
                    }
                } catch (Throwable e) {
                    DebugLog.logThrowable(e);
                }
            }

            final GridCell cell;
            if (convertView == null) {
                // Recycled views are cast straight to GridCell, since this adapter only ever
                // returns GridCell views.
                cell = new GridCell(parent.getContext(), labels != null);
                // Both params are full width with a height of itemWidth, because itemHeight always
                // equals itemWidth.
                cell.setLayoutParams(hasLabels ? rowParams : itemParams);
            } else {
                cell = (GridCell) convertView;
            }

            cell.icon.setImageDrawable(drawables[position]);
            if (hasLabels) {
                cell.label.setText(labels[position]);
            }

            return cell;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                source.onItemSelected(position, view);
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
            }
            dismiss();
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (source.isLongClickable(position)) {
                    pendingLongClick = true;
                    return true;
                }
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
            }
            dismiss();
            return false;

        }
    }

    /**
     * -1 means no caller currently owns the shown grid.
     */
    private int popupId = -1;
    private final EdgeSettings prefs;
    private final Context context;
    /**
     * Pixel sizes written by computeSizes before each show.
     */
    private int itemWidth, spacing, itemHeight;
    /**
     * Replaced on each show: white on a dark background, black on a light one.
     */
    private int textColor = 0xFFFFFFFF;
    private AbsListView.LayoutParams itemParams, rowParams;
    private FrameLayout.LayoutParams iconParams;
    private FrameLayout.LayoutParams topParams, bottomParams;

    GridPopup(PhoneWindowManagerHook hook) {
        prefs = hook.getSettings();
        context = hook.getContext();
    }

    /**
     * The scale setting is a percentage, 100 by default. Example: scale 150 with baseSize 100,
     * shortSize 30 and partSize 60 gives itemWidth 150, spacing 45 and iconSize 90, each rounded
     * by adding 0.5 before truncating.
     */
    private void computeSizes() {
        LayoutMetrics metrics = LayoutMetrics.createWide(context);
        float scale = prefs.getValueOr(28, 100) / 100f;
        itemWidth = (int) (scale * metrics.baseSize + 0.5f);
        spacing = (int) (scale * metrics.shortSize + 0.5f);
        // Cells are always square.
        itemHeight = itemWidth;
        int iconSize = (int) (scale * metrics.partSize + 0.5f);
        itemParams = new AbsListView.LayoutParams(-1, itemWidth);

            iconParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER);

            // 30% of the height left after the icon and the label text. Example: (150 - 90 - 45) *
            // 0.3 = 4.5, stored as 4. The value is negative when the icon plus spacing exceed
            // itemWidth.
            int pad = (int) ((itemWidth - iconSize - spacing) * 0.3f);
            rowParams = new AbsListView.LayoutParams(-1, itemHeight);
            topParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            topParams.topMargin = pad;
            bottomParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            bottomParams.bottomMargin = pad;
    }

    /**
     * Integer division by itemWidth. Example: width 1080 and itemWidth 150 give 7 columns. A width
     * smaller than one cell, such as 0 before layout, keeps the current column count.
     */
    private void fitColumns(GridView view) {
        int num = view.getWidth() / itemWidth;
        if (num > 0) {
            view.setNumColumns(num);
        }
    }

    /**
     * Hides tag 18 no matter which caller's id opened it.
     */
    void dismiss() {
        OverlayManager.getInstance().hide(18);
        popupId = -1;

    }

    /**
     * False when another id owns the grid or when the overlay was hidden by other means, such as a
     * tap outside it.
     */
    boolean isShowing(int id) {
        return id == popupId && OverlayManager.getInstance().isShowing(18);
    }

    /**
     * position selects the layout: 1 is a bottom-centered block, 2 a bottom sheet, 3 a left
     * column, 4 a right column, and any other value a centered wrap-content box.
     */
    void showAt(GridItemSource source, int position, int preferredColumns, int id) {
        OverlayManager overlay = OverlayManager.getInstance();
        // The old grid is hidden and sizes are recomputed before any cell or layout value of the
        // new grid is made.
        overlay.hide(18);
        computeSizes();

        final GridAdapter adapter;
        // Position 2 reads its background color from a separate setting; each setting falls back
        // to the same fixed default.
        int color = prefs.getValueOr(position == 2 ? 33 : 2, -16764873);
        textColor = (ViewUtils.isDarkColor(color) ? 0xFFFFFFFF : 0xFF000000);
        {
            boolean hasLabels = source.hasLabels();
            adapter = new GridAdapter(source, hasLabels);
        }
        FrameLayout overlayContainer;
        {
            // ACTION_UP is handed to resetSelection before normal dispatch, so a pending long
            // click closes the grid when the finger lifts. Generic motion events go to the first
            // child, which is the grid.
            FrameLayout container = new FrameLayout(context) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        adapter.resetSelection();
                    }
                    return super.dispatchTouchEvent(event);
                }

                @Override
                public boolean onGenericMotionEvent(MotionEvent event) {
                    View child = getChildAt(0);
                    return child != null ? child.onGenericMotionEvent(event) : super.onGenericMotionEvent(event);
                }
            };
            overlayContainer = container;
        }

        GridView grid;
        {
            // The fling helper and the grid are paired under tag 18: once the helper reports an
            // event as handled, the grid swallows touches.
            MiuiFlingFix miuiFix = new MiuiFlingFix(context, 18);
            GridView gridView = new GridView(context) {
                @Override
                public boolean hasWindowFocus() {
                    return true;
                }

                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    if (miuiFix.isHandled()) {
                        // 直接吞掉所有触摸事件
                        return true;
                    }
                    // An exception from GridView's touch handling goes to the fling helper, and
                    // popupId is cleared, so isShowing returns false for the old id.
                    try {
                        return super.onTouchEvent(ev);
                    } catch (Throwable e) {
                        miuiFix.handleFlingError(e);
                        popupId = -1;
                        return true;
                    }
                }
            };
            miuiFix.fixFlingRunnable(gridView);
            gridView.setSelector(ViewUtils.createRippleDrawable());
            grid = gridView;
        }

        Point screen = ViewUtils.getScreenSize(context, new Point());
        {
            // With no preferred count, as many columns as fit the screen width. Example: 1080 /
            // 150 = 7.
            if (preferredColumns <= 0) {
                preferredColumns = screen.x / itemWidth;
            }
            grid.setNumColumns(preferredColumns);
        }
        // Set before the adapter is attached, so isShowing(id) can be true once the overlay holds
        // the grid.
        this.popupId = id;
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(adapter);
        grid.setOnItemLongClickListener(adapter);

        {
            // Corner radius is full spacing for position 1, half for the side columns 3 and 4, and
            // 0 for the bottom sheet and the default.
            float radius = position == 1 ? spacing : position == 3 || position == 4 ? spacing * 0.5f : 0;
            ViewUtils.setRoundedBackground(overlayContainer, color, radius);
        }

        overlayContainer.addView(grid, new FrameLayout.LayoutParams(-1, -1));

        TranslateAnimation translate = null;
        // The default is a 200 ms fade with no slide, which positions 1 and the fallback keep.
        long duration = 200L;

        FrameLayout.LayoutParams params;
        switch (position) {
            case 1: {
                // Width is exactly preferredColumns cells. The bottom margin centers the grid's
                // height inside a square the size of the screen's shorter side. Example: short
                // side 1080 and 3 rows of 150 give (1080 - 450) / 2 = 315.
                params = new FrameLayout.LayoutParams(preferredColumns * itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                int width = screen.x >= screen.y ? screen.y : screen.x;
                // Ceiling division; an empty source still reserves one row.
                int rows = (adapter.drawables.length + preferredColumns - 1) / preferredColumns;
                rows = rows == 0 ? 1 : rows;
                params.bottomMargin = (width - (adapter.labels != null ? itemHeight : itemWidth) * rows) / 2;
                break;
            }
            case 2: {
                int items;
                // Rows are capped at 2 in landscape or 3 in portrait, and the items variable is
                // reused to hold that cap. Example: 10 items in 4 columns make 3 rows; a landscape
                // screen cuts them to 2.
                items = adapter.drawables.length;
                {
                    int rows = (items + preferredColumns - 1) / preferredColumns;
                    items = screen.x >= screen.y ? 2 : 3;
                    if (rows > items) {
                        rows = items;
                    } else if (rows == 0) {
                        rows = 1;
                    }
                    int height = (adapter.labels != null ? itemHeight : itemWidth) * rows + 2;
                    params = new FrameLayout.LayoutParams(-1, height, Gravity.BOTTOM);
                    // Slides up from half its height while it fades in.
                    translate = new TranslateAnimation(0, 0, height / 2.0f, 0);
                    // 66 ms per row; 3 rows take 198 ms.
                    duration = rows * 66L;
                    // Runs after layout, so the columns are recounted from the real width and
                    // replace preferredColumns.
                    grid.post(() -> fitColumns(grid));
                }

                break;
            }
            case 3: {
                // A single cell-wide column whose height stacks every item, capped at the screen
                // height minus the status-bar height. An empty source gets the height of one cell.
                int height = adapter.labels != null ? (itemHeight * adapter.drawables.length) : (itemWidth * adapter.drawables.length);
                int padding = ViewUtils.getStatusBarHeight();
                if (height == 0) {
                    height = adapter.labels != null ? itemHeight : itemWidth;
                } else {
                    height = Math.min(height, screen.y - padding);
                }
                params = new FrameLayout.LayoutParams(itemWidth, height, Gravity.LEFT | Gravity.BOTTOM);
                params.leftMargin = padding;
                // Starts left of its final place by half of the margin plus the width, and slides
                // in.
                translate = new TranslateAnimation((-padding - itemWidth) / 2.0f, 0, 0, 0);
                duration = 82L;
                break;
            }
            case 4: {
                // Mirror of position 3 on the right edge, sliding in from the right.
                int height = adapter.labels != null ? (itemHeight * adapter.drawables.length) : (itemWidth * adapter.drawables.length);
                int padding = ViewUtils.getStatusBarHeight();
                if (height == 0) {
                    height = adapter.labels != null ? itemHeight : itemWidth;
                } else {
                    height = Math.min(height, screen.y - padding);
                }
                params = new FrameLayout.LayoutParams(itemWidth, height, Gravity.RIGHT | Gravity.BOTTOM);
                params.rightMargin = padding;
                translate = new TranslateAnimation((padding + itemWidth) / 2.0f, 0, 0, 0);
                duration = 82L;
                break;
            }
            default:
                // Wraps its content and is centered on the screen.
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                break;
        }

        // Tag 18 has a low byte of at least 16, so OverlayManager places the container in its
        // popup window, which first clears any other popup child.
        overlay.showView(overlayContainer, 18, params);

        // The shared interpolator drives the fade together with the optional slide.
        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(new AlphaAnimation(0, 1));
        if (translate != null) {
            animation.addAnimation(translate);
        }
        ViewUtils.startWindowAnimation(overlayContainer, animation, duration);

    }

    /**
     * Bottom-sheet layout with the column count worked out from the width.
     */
    void showPopup(GridItemSource source, int id) {
        showAt(source, 2, 0, id);
    }
}
