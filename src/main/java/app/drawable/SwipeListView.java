/*
 * Shows a list of single-line rows that the user can drag sideways. Releasing a dragged row either
 * returns it, leaves it open over an action button, or dismisses it. Subclasses supply the row
 * count, labels and icon flags, and receive taps, dismissals and action selections. One
 * SwipeAdapter acts as the adapter, the click listener and the list's touch listener: it tells
 * vertical scrolling apart from horizontal drags, moves the touched row's content and settles it
 * on release. Each row creates its action buttons lazily the first time it is swiped, and those
 * buttons detect their own taps with TapListener.
 */
package app.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import app.util.DebugLog;

public abstract class SwipeListView extends ListView {
    protected abstract int getItemCount(Context c);
    protected abstract boolean hasItemIcon(int position);
    protected abstract CharSequence getItemLabel(int position);

    protected abstract void onItemTapped(int position);
    protected abstract void onItemDismissed(int position);
    protected abstract void onLeftActionSelected(int position);
    protected abstract void onRightActionSelected(int position);

    /**
     * Closes any open row before the refresh, so that a recycled row view is not left shifted over
     * its actions.
     */
    public void resetItems(){
        this.adapter.closeItem();
        this.adapter.notifyDataSetChanged();
    }

    private final Drawable leftIcon;
    private final Drawable rightIcon;
    private final Drawable centerIcon;

    private final SwipeAdapter adapter;

    /**
     * The width and height of each row and of each action button; the label and icon sizes below
     * are derived from it.
     */
    private final int actionWidth;
    private final int labelSize;

    private final int backgroundColor;
    private final int labelColor;
    private final int itemColor;

    private final FrameLayout.LayoutParams contentParams;
    private final FrameLayout.LayoutParams labelParams;
    private final FrameLayout.LayoutParams leftParams;
    private final FrameLayout.LayoutParams rightParams;
    private final FrameLayout.LayoutParams iconParams;

    public SwipeListView(Context c, Drawable lIcon, Drawable rIcon, Drawable cIcon, int actionWidth, int color){
        super(c);
        this.leftIcon = lIcon;
        this.rightIcon = rIcon;
        this.centerIcon = cIcon;
        this.actionWidth = actionWidth;
        // Example: an actionWidth of 200 gives a 60px label, a 55px corner icon and a 45px text
        // margin, with 22px icon margins.
        this.labelSize = (int) (actionWidth * 0.3f);
        final int iconSize = (int) (actionWidth * 0.275f);
        final int textMargin = (int) (actionWidth * 0.225f);

        this.labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
        this.contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, actionWidth);
        this.leftParams = new FrameLayout.LayoutParams(actionWidth, actionWidth, Gravity.START);
        this.rightParams = new FrameLayout.LayoutParams(actionWidth, actionWidth, Gravity.END);
        this.iconParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.END | Gravity.TOP);

        this.labelParams.rightMargin = labelParams.leftMargin = textMargin;
        this.iconParams.leftMargin = this.iconParams.topMargin = this.iconParams.rightMargin = (textMargin / 2);

        // The alpha is forced to opaque, so only the RGB bits of color are used.
        this.backgroundColor = 0xFF000000 | color;
        final int bgR = Color.red(this.backgroundColor);
        final int bgG = Color.green(this.backgroundColor);
        final int bgB = Color.blue(this.backgroundColor);

        int channelOffset;

        TintHelper tintHelper = TintHelper.getInstance();

        // The label color and the icon tints are picked to contrast with the background. The tint
        // calls act on the drawable objects passed in, not on copies.
        if (ViewUtils.isDarkColor(this.backgroundColor)) {
            this.labelColor = Color.WHITE;
            channelOffset = 6;
            tintHelper.clearTint(this.leftIcon);
            tintHelper.clearTint(this.rightIcon);
            tintHelper.clearTint(this.centerIcon);
        } else {
            this.labelColor = Color.BLACK;
            channelOffset = -6;
            tintHelper.tintBlack(this.leftIcon);
            tintHelper.tintBlack(this.rightIcon);
            tintHelper.tintBlack(this.centerIcon);
        }

        // The row color is the background with each channel shifted by +6 on dark backgrounds or
        // by -6 on light ones, so rows stand apart slightly from the list behind them.
        this.itemColor = ViewUtils.addToChannels(0xFF, bgR, bgG, bgB, channelOffset);

        this.adapter = new SwipeAdapter(c);
        this.setAdapter(this.adapter);
        this.setOnItemClickListener(this.adapter);
        this.setOnTouchListener(this.adapter);
        this.setDividerHeight(0);
        this.setBackgroundColor(this.backgroundColor);
        // A transparent selector leaves the press feedback to each row's ripple foreground.
        this.setSelector(new ColorDrawable(0));
    }

    public final int getItemColor() {
        return this.itemColor;
    }
    
    @Override
    public final boolean hasWindowFocus() {
        return true;
    }

    /**
     * Calls onTap when a finger goes down and up within a small radius without a second pointer or
     * a cancel. It consumes every event it receives.
     */
    private static abstract class TapListener implements View.OnTouchListener {
        private final float touchSlop;
        private boolean tracking;
        private float downX;
        private float downY;

        TapListener(Context c) {
            final float xdpi = ViewUtils.getContextXdpi(c);
            this.downX = this.downY = 0;
            this.tracking = true;
            // The slop is a squared distance compared against distanceSquared, so no square root
            // is needed. Example: an xdpi of 320 gives (0.15*320)^2 = 2304, about a 48px radius.
            this.touchSlop = xdpi * xdpi * 0.15f * 0.15f;
        }

        abstract void onTap();

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            switch (ev.getActionMasked()){
            case MotionEvent.ACTION_MOVE:
                if (this.tracking){
                    if (distanceSquared(this.downX, this.downY, ev.getX(), ev.getY()) > this.touchSlop){
                        this.tracking = false;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                this.tracking = false;
                break;
            case MotionEvent.ACTION_DOWN:
                this.downX = ev.getX();
                this.downY = ev.getY();
                this.tracking = true;
                break;
            case MotionEvent.ACTION_UP:
                if (this.tracking){
                    if (distanceSquared(this.downX, this.downY, ev.getX(), ev.getY()) < this.touchSlop){
                        try {
                            this.onTap();
                        } catch (Throwable t) {
                            DebugLog.logThrowable(t);
                        }
                    }
                }
                break;
            }
            return true;
        }
    }

    /**
     * A row view: a colored content layer holding the label and an optional corner icon, drawn
     * above an action layer that is added behind it only when the row is first swiped.
     */
    private class ItemView extends FrameLayout {
        private final FrameLayout content;
        private final TextView label;
        private FrameLayout actions;
        private ImageView icon;

        /**
         * Read when an action button is tapped, so a recycled row reports the position it is bound
         * to at that moment.
         */
        private int position;

        public ItemView(Context c) {
            super(c);
            this.actions = null;
            this.icon = null;

            this.label = new TextView(c);
            this.label.setGravity(Gravity.CENTER_VERTICAL);
            this.label.setSingleLine();
            this.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize);
            this.label.setEllipsize(TextUtils.TruncateAt.END);
            this.label.setTextColor(labelColor);

            this.content = new FrameLayout(c);
            this.content.addView(this.label, labelParams);
            this.content.setForeground(ViewUtils.createRippleDrawable());
            this.content.setBackgroundColor(itemColor);
            this.addView(this.content, contentParams);
        }

        public void reset() {
            this.setPressed(false);
            if (this.actions != null) {
                this.actions.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Shifts the content layer horizontally by dx and keeps its width equal to the list's
         * width, uncovering the action layer beneath.
         */
        public void setOffset(int dx) {
            this.content.setLeft(dx);
            this.content.setRight(dx + SwipeListView.this.getWidth());
        }

        /**
         * The corner icon is created once per row view and then only shown or hidden as the row is
         * rebound.
         */
        public void bind(CharSequence labelText, int pos, boolean showIcon) {
            this.position = pos;
            this.label.setText(labelText);

            if (showIcon) {
                if (this.icon == null) {
                    Context c = this.getContext();
                    this.icon = new ImageView(c);
                    this.icon.setImageDrawable(centerIcon);
                    this.content.addView(this.icon, iconParams);
                }
                this.icon.setVisibility(View.VISIBLE);
            } else if (this.icon != null) {
                this.icon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * With neither action icon present, no action layer is ever built. The row is still marked
         * as pressed.
         */
        public void showActions() {
            this.setPressed(true);
            if (this.actions == null) {
                if (leftIcon == null && rightIcon == null){ return; }

                Context c = getContext();
                this.actions = new FrameLayout(c);

                if (leftIcon != null) {
                    ImageView leftImg = new ImageView(c);
                    leftImg.setImageDrawable(new ScaledOverlayDrawable(leftIcon, null, 0.5f));
                    leftImg.setOnTouchListener(new TapListener(c) {
                        @Override
                        void onTap() {
                            onLeftActionSelected(position);
                            adapter.closeItem();
                        }});

                    this.actions.addView(leftImg, leftParams);
                }

                if (rightIcon != null) {
                    ImageView rightImg = new ImageView(c);
                    rightImg.setImageDrawable(new ScaledOverlayDrawable(rightIcon, null, 0.5f));
                    rightImg.setOnTouchListener(new TapListener(c) {
                        @Override
                        void onTap() {
                            onRightActionSelected(position);
                            adapter.closeItem();
                        }});

                    this.actions.addView(rightImg, rightParams);
                }

                // Index 0 puts the action layer below the content layer, so it only shows where
                // the content has been moved aside.
                this.addView(this.actions, 0, contentParams);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    this.actions.setBackgroundColor(backgroundColor);
                }
            } else {
                this.actions.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Squared Euclidean distance, compared directly with squared thresholds.
     */
    private static float distanceSquared(float x1, float y1, float x2, float y2){
        final float dx = x2 - x1;
        final float dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    /**
     * Tracks a single gesture at a time. At most one row is active, meaning swiped or open; offset
     * holds that row's resting shift, which is 0, +actionWidth or -actionWidth.
     */
    private class SwipeAdapter extends BaseAdapter implements OnItemClickListener, View.OnTouchListener {
        private final Context context;
        /**
         * Horizontal or vertical movement beyond 0.15 times the context's xdpi decides between a
         * swipe and a scroll.
         */
        private final float swipeThreshold;
        /**
         * A release counts as a fling only above twice the system's scaled minimum fling velocity.
         */
        private final int minFlingVelocity;

        private ItemView activeItem;

        private float downX;
        private float downY;

        private boolean swiping;
        private boolean swipeEnabled;

        private long lastMoveTime;
        private float lastX;
        /**
         * Holds recent horizontal velocities in pixels per second in a three-slot ring;
         * Integer.MAX_VALUE marks an empty slot.
         */
        private final int[] velocities;
        private int velocityIndex;

        private final Rect hitRect;
        private int offset;

        SwipeAdapter(Context c) {
            this.downX = this.downY = 0;
            this.swiping = false;
            this.swipeEnabled = true;

            this.velocities = new int[3];
            this.lastMoveTime = 0;
            this.lastX = 0;
            this.velocityIndex = 0;

            this.hitRect = new Rect();
            this.offset = 0;

            this.context = c;
            this.minFlingVelocity = ViewConfiguration.get(c).getScaledMinimumFlingVelocity() * 2;
            this.swipeThreshold = 0.15f * ViewUtils.getContextXdpi(c);
        }

        /**
         * Used on cancel: returns the active row to its resting offset, and releases the row if
         * that offset is closed.
         */
        private void settleItem(){
            if (this.activeItem != null) {
                this.activeItem.setOffset(this.offset);
                if (this.offset == 0) {
                    this.activeItem.reset();
                    this.activeItem = null;
                }
            }
        }

        private void closeItem() {
            this.offset = 0;
            if (this.activeItem != null) {
                this.activeItem.setOffset(0);
                this.activeItem.reset();
                this.activeItem = null;
            }
        }

        private void moveItem(int dx) {
            if (this.activeItem != null) {
                this.activeItem.setOffset(this.offset + dx);
            }
        }

        private void dismissItem(int pos) {
            onItemDismissed(pos);
            this.notifyDataSetChanged();
        }

        /**
         * Child views are searched from last to first until one's hit rect contains the down
         * point. If another row is open it is closed first, which resets offset to 0. If the same
         * row is already open its offset is kept, so the drag continues from the open position.
         * When no row is hit, nothing becomes active.
         */
        private void beginSwipe(int downX, int downY, int dx) {
            // Find view.
            ItemView hit = null;
            Rect r = this.hitRect;
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View v = getChildAt(i);
                v.getHitRect(r);
                if (r.contains(downX, downY)) {
                    hit = (ItemView) v;
                    break;
                }
            }
            if (this.activeItem != null) {
                if (this.activeItem != hit) {
                    this.closeItem();
                }
            } else {
                this.offset = 0;
            }
            if (hit != null) {
                hit.showActions();
                hit.setOffset(this.offset + dx);
                this.activeItem = hit;
            }
        }

        private void endSwipe(int dx, int velocity) {
            if (this.activeItem == null) {
                return;
            }

            // Example with actionWidth 200 and a 1080px list: the row returns when |travel| < 150.
            // It is dismissed beyond 540 unless flung back toward closed. Between those values it
            // snaps open to ±200.
            int travel = (dx + this.offset);
            int dismissThreshold = actionWidth * 3 / 4;
            int dismissRange = getWidth() / 2;

            if (travel < dismissThreshold && travel > -dismissThreshold) {
                // Not far enough.
                this.activeItem.setOffset(0);
                this.activeItem.reset();
                this.activeItem = null;
                this.offset = 0;
            } else if (velocity > this.minFlingVelocity && travel < 0) {
                // Flung back toward the closed position.
                this.activeItem.reset();
                this.activeItem.setOffset(0);
                this.activeItem = null;
                this.offset = 0;
            } else if (velocity < -this.minFlingVelocity && travel > 0) {
                // Flung back toward the closed position.
                this.activeItem.reset();
                this.activeItem.setOffset(0);
                this.activeItem = null;
                this.offset = 0;
            } else if (travel > dismissRange || travel < -dismissRange) {
                ItemView item = this.activeItem;
                this.activeItem = null;
                // Very far. Dismiss the item.
                item.setOffset(0);
                item.reset();
                this.dismissItem(item.position);
                this.offset = 0;
            } else {
                // Snap open to the action on the side the item was swiped toward.
                if (travel > 0) {
                    // A right drag opens the left action only if that icon exists; otherwise the
                    // offset of 0 below closes the row.
                    this.offset = leftIcon != null ? actionWidth : 0;
                } else if (rightIcon != null){
                    this.offset = -actionWidth;
                } else {
                    this.offset = 0;
                }
                this.activeItem.setOffset(this.offset);
                if (this.offset == 0) {
                    this.activeItem.reset();
                    this.activeItem = null;
                }
            }
        }

        @Override
        public int getCount() {
            // Each call asks the subclass for the current count, so dismissItem's refresh picks up
            // a removed item.
            return getItemCount(this.context);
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
            // Recycled views are always ItemViews, since this adapter creates no other type. A
            // failure while binding is logged, and the row is returned with whatever was already
            // bound.
            ItemView row = (convertView != null) ? (ItemView) convertView : new ItemView(this.context);
            try {
                row.bind(getItemLabel(position), position, hasItemIcon(position));
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
            return row;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Tapping the open row only closes it. Tapping any other row reports the tap and
                // also closes any open row.
                if (view != this.activeItem) {
                    onItemTapped(position);
                }
                this.closeItem();
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            try {
                switch (ev.getActionMasked()) {
                // Pointer down and up events are measured like moves, against the first finger's
                // down point.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (!this.swipeEnabled) {
                        break;
                    }
                    float x = ev.getX();
                    float y = ev.getY();
                    float deltaX = x - this.downX;
                    float deltaY = y - this.downY;
                    if (!this.swiping) {
                        // Vertical movement is checked first: once it passes the threshold,
                        // swiping is off for the rest of the gesture and the list scrolls
                        // normally.
                        if (deltaY > this.swipeThreshold || deltaY < -this.swipeThreshold) {
                            this.swipeEnabled = false;
                            this.closeItem();
                        } else if (deltaX > this.swipeThreshold || deltaX < -this.swipeThreshold) {
                            this.swiping = true;
                            this.lastMoveTime = ev.getEventTime();
                            this.lastX = x;
                            this.velocityIndex = 0;
                            this.velocities[0] = 0;
                            this.beginSwipe((int) this.downX, (int) this.downY, (int) deltaX);
                            // Returning true consumes the event, so the list does not also act on
                            // the horizontal drag.
                            return true;
                        }
                    } else {
                        // Already swiping; record the velocity in a small ring buffer.
                        if (++this.velocityIndex >= this.velocities.length) {
                            this.velocityIndex = 0;
                        }
                        // Velocity in pixels per second since the previous sample. Example: 12px
                        // over 8ms gives 1500.
                        this.velocities[this.velocityIndex] = (int) ((x - this.lastX) * 1000.0f / (ev.getEventTime() - this.lastMoveTime));
                        this.lastMoveTime = ev.getEventTime();
                        this.lastX = x;
                        this.moveItem((int) deltaX);
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    // A new gesture clears the state of the last one and marks every velocity slot
                    // empty.
                    this.downX = ev.getX();
                    this.downY = ev.getY();
                    this.swiping = false;
                    this.swipeEnabled = true;
                    this.velocityIndex = 0;
                    for (int i = this.velocities.length - 1; i >= 0; i--) {
                        this.velocities[i] = Integer.MAX_VALUE;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (this.swipeEnabled){
                        if (this.swiping){
                            // A cancelled swipe neither dismisses nor opens a row; the row goes
                            // back to where it rested before the drag.
                            this.settleItem();
                            this.swipeEnabled = false;
                            this.swiping = false;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The press highlight is removed on every release, even when no swipe ran.
                    if (this.activeItem != null) this.activeItem.setPressed(false);
                    if (this.swipeEnabled) {
                        if (this.swiping) {
                            deltaX = ev.getX() - this.downX;
                            int velocity = 0;
                            // Empty slots are skipped. Each later slot is averaged with the
                            // running value, in array order rather than time order, and a zero
                            // result is replaced by the next sample. Example: slots [0, 1200, 800]
                            // give 0, then 1200, then (800+1200)/2 = 1000.
                            for (int dx : this.velocities){
                                if (dx == Integer.MAX_VALUE) continue;
                                if (velocity == 0) { velocity = dx; }
                                else velocity = (dx + velocity) / 2;
                            }
                            this.endSwipe((int) deltaX, velocity);
                            return true;
                        }
                    }
                    break;
                }
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
            // Unconsumed events fall through to the ListView for scrolling and item clicks.
            return false;
        }
    }
}
