/*
 * Shows a floating text-action bar next to the cursor of an EditText, filled from the menu of an
 * EditTextActionMode. The outer class works out colors and sizes once, then keeps a single current
 * PopupBar in panel. Switching between the horizontal main bar and the vertical overflow list
 * detaches the old bar and builds a new one. Each bar adds itself to the parent FrameLayout and
 * registers an on-draw listener on the editor, so its position is recomputed on every frame; item
 * clicks go to the action mode's callback. The horizontal build stores how many items it showed in
 * visibleItemCount, and the vertical build starts from that index, so the overflow content depends
 * on the last horizontal build.
 */
package app.drawable;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landetro.xedge.R;

import app.util.AppUtils;
import app.util.DebugLog;

class ActionPopup {
    /**
     * Bar and text colors are fixed at construction from the background color passed in, so they
     * never follow later theme changes.
     */
    private final int barColor;
    private final int textColor;
    private final int textSize;
    private final int padding;
    private final int itemSize;
    private final LinearLayout.LayoutParams itemParams;
    private final LinearLayout.LayoutParams fullParams;
    private final LinearLayout.LayoutParams moreParams;
    private final int statusBarHeight;
    private final FrameLayout parent;
    private final EditText editor;
    private final EditTextActionMode menuHost; // 菜单持有者
    private final Context context;
    private final Rect anchorRect = new Rect();
    private final int[] windowLocation = new int[2];
    /**
     * Cap on how many menu items the horizontal bar shows before the rest move behind the more
     * button.
     */
    private final int maxInline;
    private PopupBar panel;
    /**
     * Index of the first overflow item; it starts at 4 and is overwritten by every horizontal
     * build.
     */
    private int visibleItemCount = 4;
    private boolean hidden = false;

    ActionPopup(FrameLayout parent, EditText editor, EditTextActionMode menuHost, int backgroundColor) {
        this.context = parent.getContext();
        this.parent = parent;
        this.editor = editor;
        this.menuHost = menuHost;

        // Dark backgrounds get a bar adjusted by +32 with white text, light ones a bar adjusted by
        // -32 with black text; textColor later also picks the icon tint.
        if (ViewUtils.isDarkColor(backgroundColor)) {
            this.barColor = ViewUtils.adjustBrightness(backgroundColor, 32);
            this.textColor = 0xffffffff;
        } else {
            this.barColor = ViewUtils.adjustBrightness(backgroundColor, -32);
            this.textColor = 0xff000000;
        }

        LayoutMetrics metrics = LayoutMetrics.createNarrow(context);
        this.textSize = metrics.averageSize;
        this.padding = metrics.totalPadding;
        // One square cell per row; for example a textSize of 30 and padding of 12 give 54 px, used
        // as item height and as both sides of the icon buttons.
        this.itemSize = this.padding * 2 + this.textSize;
        this.itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, this.itemSize);
        this.fullParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.itemSize);
        this.moreParams = new LinearLayout.LayoutParams(this.itemSize, this.itemSize);
        this.statusBarHeight = ViewUtils.getStatusBarHeightOrEstimate();
        // Measures the parent width in text-size units: 1080 / 40 = 27 gives 4 inline items, and
        // 1080 / 30 = 36 gives 5; a parent not yet laid out (width 0) also gives 4.
        this.maxInline = (parent.getWidth() / this.textSize < 33) ? 4 : 5;
        // The first bar is the horizontal main bar; edge -1 means no right-edge anchoring.
        this.panel = new PopupBar(true, 0, -1);
    }

    void dismiss() {
        this.panel.detach();
    }

    /**
     * While hidden, reposition returns early, so the bar keeps its last margins until it is shown
     * again.
     */
    void setHidden(boolean hidden) {
        this.hidden = hidden;
        this.panel.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Passing false does nothing; only a rebuild re-reads the menu.
     */
    void refresh(boolean rebuild) {
        if (rebuild) {
            this.panel.rebuild();
        }
    }

    class PopupBar extends LinearLayout {
        private final FrameLayout.LayoutParams layoutParams;
        private final int edgeOffset;
        private ViewTreeObserver.OnDrawListener drawListener;

        /**
         * The top margin of -5000 keeps the bar off screen until a real position exists; at this
         * point the bar has width 0, so reposition only hides it, and the first draw callback
         * after layout places it.
         */
        PopupBar(boolean showMainMenu, int left, int edge) {
            super(context);
            this.edgeOffset = edge;
            this.layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.LEFT | Gravity.TOP);
            this.layoutParams.leftMargin = left;
            this.layoutParams.topMargin = -5000;

            this.setOrientation(showMainMenu ? HORIZONTAL : VERTICAL);
            ViewUtils.setRoundedBackground(this, barColor, (float) textSize / 2f);
            this.rebuild();
            this.reposition();
            parent.addView(this, this.layoutParams);

            // The listener is kept in a field so detach can remove this exact instance from the
            // editor's observer.
            this.drawListener = this::updatePosition;
            editor.getViewTreeObserver().addOnDrawListener(this.drawListener);
            // Tapping the background of the vertical list, outside any item, returns to the main
            // bar.
            this.setOnClickListener(this::onOpenClick);
        }

        /**
         * Callback failures are logged instead of thrown, so a failing action cannot break the
         * click handling.
         */
        private void onMenuItemClick(MenuItem item, View view) {
            try {
                menuHost.getCallback().onActionItemClicked(menuHost, item);
            } catch (Throwable tr) {
                DebugLog.logThrowable(tr);
            }
        }

        private void updatePosition() {
            try {
                // Before API 23 the action mode is invalidated on every draw, before the position
                // is refreshed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    menuHost.invalidate();
                }
                this.refreshPosition();
            } catch (Throwable tr) {
                DebugLog.logThrowable(tr);
            }
        }

        private void onOpenClick(View v) {
            if (getOrientation() == VERTICAL) {
                this.switchTo(true, -1);
            }
        }

        private void onMoreClick(View v) {
            // The edge is 0 when the button's left is less than half the bar's left, otherwise the
            // bar's right; a positive edge makes the vertical list right-align to that x, and 0
            // keeps the inherited left margin.
            this.switchTo(false, (v.getLeft() < this.getLeft() / 2 ? 0 : this.getRight()));
        }

        private void onBackClick(View v) {
            this.switchTo(true, -1);
        }

        private void switchTo(boolean horizontal, int edge) {
            this.detach();
            // Reassigning the outer panel makes dismiss, setHidden and refresh act on the new bar
            // from now on.
            panel = new PopupBar(horizontal, this.layoutParams.leftMargin, edge);
        }

        private View createIconButton(int iconId, View.OnClickListener listener) {
            Context context = this.getContext();

            ImageView icon = new ImageView(context);
            Drawable iconDrawable = context.getResources().getDrawable(iconId);
            // Dark text gets black-tinted icons, light text keeps the drawable's own colors.
            if (ViewUtils.isDarkColor(textColor)) {
                TintHelper.getInstance().tintBlack(iconDrawable);
            } else {
                TintHelper.getInstance().clearTint(iconDrawable);
            }
            icon.setImageDrawable(iconDrawable);

            FrameLayout frame = new FrameLayout(context);
            // The icon takes half a cell and sits centered in a full-cell frame that carries the
            // ripple and the click.
            frame.addView(icon, new FrameLayout.LayoutParams(
                    itemSize / 2, itemSize / 2, Gravity.CENTER));
            frame.setBackground(ViewUtils.createRippleDrawable());
            frame.setOnClickListener(listener);
            return frame;
        }

        private View createMenuItemView(MenuItem item) {
            TextView button = new TextView(getContext());
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            button.setTextColor(textColor);
            button.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            button.setText(item.getTitle());
            button.setGravity(Gravity.CENTER_VERTICAL);
            button.setPadding(padding, 0, padding, 0);
            button.setBackground(ViewUtils.createRippleDrawable());
            button.setLayoutParams(itemParams);
            button.setOnClickListener((v) -> onMenuItemClick(item, v));
            return button;
        }

        void detach() {
            try {
                // The listener is removed before the view, so updatePosition is not called again
                // for a detached bar.
                editor.getViewTreeObserver().removeOnDrawListener(drawListener);
                drawListener = null;
                parent.removeView(this);
            } catch (Throwable tr) {
                DebugLog.logThrowable(tr);
            }
        }

        void refreshPosition() {
            try {
                // Layout params are set again only when a margin changed, so a still cursor
                // triggers no new layout pass.
                if (this.reposition()) {
                    this.setLayoutParams(this.layoutParams);
                }
            } catch (Throwable tr) {
                DebugLog.logThrowable(tr);
            }
        }

        /**
         * Returns true when the top or left margin changed; it returns false while hidden, while
         * the bar is unmeasured, or while the cursor is scrolled out of the text area, and the
         * last two also make the bar invisible.
         */
        private boolean reposition() {
            if (ActionPopup.this.hidden) {
                return false;
            }

            int originalTop = this.layoutParams.topMargin;
            int originalLeft = this.layoutParams.leftMargin;
            int barHeight = this.getHeight();
            int barWidth = this.getWidth();
            Rect cursorRect = anchorRect;
            int[] windowOffset = windowLocation;

            editor.getFocusedRect(cursorRect);
            editor.getLocationInWindow(windowOffset);

            // The focused rect is in scrolled content coordinates; subtracting scrollY gives its
            // position inside the editor's visible area.
            int cursorTop = cursorRect.top - editor.getScrollY();
            int cursorBottom = cursorRect.bottom - editor.getScrollY();

            if (barWidth <= 0 || cursorTop > editor.getHeight() - editor.getCompoundPaddingBottom() || cursorBottom < editor.getCompoundPaddingTop()) {
                this.setVisibility(View.INVISIBLE);
                return false;
            }

            if (!ActionPopup.this.hidden) {
                this.setVisibility(View.VISIBLE);
            }

            boolean isHorizontal = this.getOrientation() == HORIZONTAL;

            if (cursorTop < 0) {
                cursorTop = 0;
            }
            if (cursorRect.left < 0) {
                cursorRect.left = 0;
            }

            int margin = padding / 2;
            int windowY = windowOffset[1];
            int bottomLimit = windowY + editor.getHeight();

            // The horizontal bar is centered over the cursor and passed to AppUtils.clamp with
            // bounds padding and parent width minus bar width minus padding; for example, a cursor
            // center of 500, a bar width of 400 and a window x of 0 give 300.
            if (isHorizontal) {
                this.layoutParams.leftMargin = AppUtils.clamp(
                        windowOffset[0] + cursorRect.centerX() - barWidth / 2,
                        padding,
                        parent.getWidth() - barWidth - padding
                );
            } else if (edgeOffset > 0) {
                this.layoutParams.leftMargin = edgeOffset - barWidth;
            }

            // If the bar does not overlap the cursor's horizontal span (widened by padding), it
            // may sit level with the line, one cell above the cursor top, and is kept inside the
            // status bar and the editor bottom.
            if (this.layoutParams.leftMargin > windowOffset[0] + cursorRect.right + padding ||
                    this.layoutParams.leftMargin + barWidth < windowOffset[0] + cursorRect.left - padding) {
                int topPos = cursorTop + windowOffset[1] - itemSize - margin;
                if (topPos + barHeight > bottomLimit - margin) {
                    topPos = bottomLimit - barHeight - margin;
                } else if (topPos < statusBarHeight) {
                    topPos = statusBarHeight + margin;
                }
                this.layoutParams.topMargin = topPos;
            } else {
                // Otherwise it goes above the cursor; with cursorTop 100, window y 200, bar height
                // 54 and margin 6 that is 240. If that is under the status bar it moves below the
                // cursor, and if that overflows the editor bottom it is pinned just under the
                // status bar.
                int topPos = cursorTop + windowOffset[1] - barHeight - margin;
                if (topPos < statusBarHeight) {
                    topPos = windowOffset[1] + cursorBottom + padding;
                    if (topPos + barHeight > bottomLimit - margin) {
                        topPos = statusBarHeight + margin;
                    }
                }
                this.layoutParams.topMargin = topPos;
            }

            return originalTop != this.layoutParams.topMargin ||
                    originalLeft != this.layoutParams.leftMargin;
        }

        void rebuild() {
            try {
                // Clears all children first, so each rebuild redraws the whole menu; errors are
                // logged and can leave the bar empty.
                this.removeAllViews();
                if (this.getOrientation() == VERTICAL) {
                    this.buildVertical();
                } else {
                    this.buildHorizontal();
                }
            } catch (Throwable tr) {
                DebugLog.logThrowable(tr);
            }
        }

        private void buildVertical() {
            View maxView = null;
            Menu menu = menuHost.getMenu();
            int count = menu.size();
            int maxWidth = itemSize;
            // Stretching is needed only when there are at least two overflow items.
            boolean needExpand = count - visibleItemCount > 1;
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // Each overflow item is measured unconstrained, and the widest one keeps its wrap
            // width so it sets the column width.
            for (int i = visibleItemCount; i < count; ++i) {
                MenuItem item = menu.getItem(i);
                View view = createMenuItemView(item);
                if (needExpand) {
                    view.measure(spec, spec);
                    int width = view.getMeasuredWidth();
                    if (width > maxWidth) {
                        maxWidth = width;
                        maxView = view;
                    }
                }
                this.addView(view, itemParams);
            }
            if (needExpand) {
                // This runs before the back button is added, so only item views are stretched; if
                // no item is wider than itemSize, maxView stays null and every item gets
                // MATCH_PARENT.
                for (int i = this.getChildCount() - 1; i >= 0; --i) {
                    View view = this.getChildAt(i);
                    if (view != maxView) {
                        view.setLayoutParams(fullParams);
                    }
                }
            }
            this.addView(createIconButton(R.drawable.ic_edit_back, this::onBackClick), moreParams);
        }

        private void buildHorizontal() {
            int endIndex;
            Menu menu = menuHost.getMenu();
            int count = menu.size();
            // Stops at the first item whose id reaches the threshold constant; from that item on,
            // items appear only in the overflow list.
            for (endIndex = 0; endIndex < count; ++endIndex) {
                MenuItem item = menu.getItem(endIndex);
                if (item.getItemId() >= 0x10000101) {
                    break;
                }
            }

            // For example, 7 items with the threshold reached at index 6 and maxInline 4 give 4
            // inline items, visibleItemCount 4, and overflow items 4 to 6.
            endIndex = Math.min(endIndex, maxInline);
            for (int i = 0; i < endIndex; ++i) {
                MenuItem item = menu.getItem(i);
                this.addView(createMenuItemView(item), itemParams);
            }

            visibleItemCount = endIndex;
            // The more button is added only when some items are not shown inline.
            if (count > endIndex) {
                this.addView(createIconButton(R.drawable.ic_painter_more, this::onMoreClick), moreParams);
            }
        }
    }
}
