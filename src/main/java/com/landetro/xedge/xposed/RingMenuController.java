/*
 * Shows a fan-shaped ring overlay at the touch point, with up to six sectors in one or two rows,
 * each bound to one of the side's long-press action slots. Every gesture callback posts its work
 * to the handler, so showing, hovering, launching and dismissing all run in posting order on that
 * handler's thread. onGestureStart builds a fresh RingMenuView, onMove updates the highlighted
 * sector, onRelease performs the action under the finger and then dismisses, and onCancel only
 * dismisses. The three Paint objects belong to the controller, and each new view's constructor
 * overwrites their colour and widths. The overlay is shown and hidden through OverlayManager under
 * id 6.
 */
package com.landetro.xedge.xposed;

import app.Action;
import app.EdgeSettings;
import app.drawable.BadgeDrawable;
import app.drawable.TintHelper;
import app.drawable.ViewUtils;
import app.util.DebugLog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Property;
import android.view.View;

/**
 * RingMenuController - 光环菜单控制器
 * <p>
 * 通过 PanelManager 管理 RingMenuView 的显示与隐藏。
 * RingMenuView 在内层定义，每次显示创建新实例，隐藏时丢弃。
 * <p>
 * 入场动画通过 ObjectAnimator 实现。
 */
class RingMenuController implements TouchGestureHandler.GestureSender {

    /**
     * The view field is written only from work posted here; hideIfShowing is the one place that
     * reads it directly from the calling thread.
     */
    private final Handler handler;
    private final EdgeSettings prefs;
    private final EventDispatcher dispatcher;
    private final Context context;  // 用于创建 View
    /**
     * Comes from XposedHelper.getAppContext and is passed only to Action.getIcon when icons are
     * loaded.
     */
    private final Context appContext;  // 用于加载图标
    private final Paint strokePaint;  // 环形描边画笔
    private final Paint highlightPaint;  // 选中扇区画笔
    /**
     * With DST_OUT, lines drawn with this paint erase the pixels already drawn under them, cutting
     * gaps through the arcs rather than painting a colour.
     */
    private final Paint gapPaint;  // 用于绘制分割线间隙的画笔（DST_OUT 挖空）
    private RingMenuView view = null;  // 当前显示的 RingMenuView，非 null 表示正在显示

    /**
     * 隐藏光环菜单
     */
    private final Runnable dismissTask = this::dismiss;

    /**
     * animateProgress 属性，供入场动画使用
     */
    private static final Property<RingMenuView, Float> ANIMATE_PROGRESS =
            new Property<RingMenuView, Float>(Float.class, "setAnimateProgress") {
                // ObjectAnimator calls set with interpolated values from 0 to 1.
                // setAnimateProgress stores each value and invalidates, so every animation frame
                // redraws the view.
                @Override
                public Float get(RingMenuView object) { return object.animateProgress; }

                @Override
                public void set(RingMenuView object, Float value) { object.setAnimateProgress(value); }
            };

    /**
     * 光环菜单 View 组件
     */
    private class RingMenuView extends View {
        private final int side;  // 0=左 1=右 2=上 3=下
        private final float centerX, centerY, startAngle;
        private final int sectorCount;
        private final Drawable[] icons, icons2;
        private boolean dismissed = false;  // markDismissed() 设为 true 后不再启动动作
        private final int iconHalf, iconHalf2;  // 第一排/第二排图标半边长
        private final int[] iconPositions;  // 图标位置缓存：[i*2]=x, [i*2+1]=y
        private final int[] iconPositions2;  // 第二排扇区图标位置缓存
        private final RectF firstRowRect, secondRowRect;  // 第一排/第二排圆弧矩形
        private final int innerRadius, midRadius, outerRadius;  // 第一排内边/第一排外边(第二排内边)/最外边
        private final float sectorAngle;  // 每个扇区的角度
        private final Point tmpPoint = new Point();  // 复用的 polarPoint 返回对象，避免每次调用创建新对象
        private int selectedIndex = -1;  // -1 = 无选中扇区；低 16 位 = 扇区索引，高 16 位非 0 表示第二排
        /**
         * 进度 0→1：控制入场旋转展开的进度
         */
        float animateProgress = 1.0f;

        public RingMenuView(int side, float centerX, float centerY, Drawable[] icons, Drawable[] icons2, int sectorCount, int color) {
            super(context);
            this.side = side;
            this.centerX = centerX;
            this.centerY = centerY;
            this.icons = icons;
            this.icons2 = icons2;
            this.sectorCount = sectorCount;
            // The sectors always share a fixed 160-degree arc; for example, 4 sectors get 40
            // degrees each. showRing never passes fewer than 1 sector, so this never divides by
            // zero.
            sectorAngle = 160f / sectorCount;  // 每个扇区的角度

            // 根据方向设置起始角度
            switch (side) {
                // Angles follow Canvas.drawArc: clockwise from the positive x axis, with y
                // pointing down. Each 160-degree span therefore opens away from its edge. Left
                // covers -80 to 80 around 0 (rightward), top covers 10 to 170 (downward), right
                // covers 100 to 260, and bottom covers 190 to 350.
                case 1:  // 右边缘，从100度开始
                    startAngle = 100f;
                    break;
                case 2:  // 上边缘，从10度开始
                    startAngle = 10f;
                    break;
                case 3:  // 下边缘，从190度开始
                    startAngle = 190f;
                    break;
                default:  // 左边缘，从-80度开始
                    startAngle = -80f;
            }

            float inch = ViewUtils.getContextXdpi(context);  // 1英寸 = 多少像素
            // Pref 26 is a percentage of one inch. Example: with the default 100 and an xdpi of
            // 400, ringSize is 400 px, rowWidth is 160, iconHalf is 37, icon_gap is 8, midRadius
            // is 372, innerRadius is 212, firstRowRadius is 292, and with two rows outerRadius is
            // 532 and secondRowRadius is 452.
            float ringSize = prefs.getValueOr(26, 100) * inch / 100;
            int rowWidth = (int) (0.4f * ringSize + 0.5f);  // 环宽（40%总尺寸）
            iconHalf = iconHalf2 = (int) (rowWidth * 0.23f + 0.5f);  // 图标半尺寸
            int icon_gap = (int) (0.02f * ringSize + 0.5f);  // 图标间隙（2%总尺寸）
            midRadius = (int) (0.93f * ringSize + 0.5f);  // 第一排外边
            innerRadius = midRadius - rowWidth;  // 第一排内边：第一排外边 - 环宽
            int firstRowRadius = midRadius - rowWidth / 2;  // 第一排圆弧半径
            outerRadius = icons2 == null ? midRadius : midRadius + rowWidth;  // 最外边：单排=第一排外边，双排=第一排外边+环宽
            int secondRowRadius = outerRadius - rowWidth / 2;  // 第二排圆弧半径

            // These Paints are shared by every RingMenuView, so each new view replaces the colour
            // and widths set by the one before.
            strokePaint.setColor(color);
            // The stroke is centred on the row radius. Narrowing it by icon_gap leaves half a gap
            // at each band edge, and so a full gap between the two rows.
            strokePaint.setStrokeWidth(rowWidth - icon_gap);  // 描边宽度
            highlightPaint.setColor(dimColor(color));  // 被选中扇区描边：与主色调有明暗差别
            highlightPaint.setStrokeWidth(rowWidth - icon_gap);  // 描边宽度
            gapPaint.setStrokeWidth(icon_gap);  // 分割线宽度

            firstRowRect = new RectF(  // firstRowRect→第一排，secondRowRect→第二排
                    centerX - firstRowRadius, centerY - firstRowRadius,
                    centerX + firstRowRadius, centerY + firstRowRadius);
            secondRowRect = new RectF(
                    centerX - secondRowRadius, centerY - secondRowRadius,
                    centerX + secondRowRadius, centerY + secondRowRadius);

            // 预计算所有位置
            float startAngle = this.startAngle + sectorAngle / 2;  // 图标位于扇区中间
            // Second-row positions are filled even in single-row mode; drawRing only reads them
            // when icons2 is non-null.
            iconPositions = new int[sectorCount * 2];
            iconPositions2 = new int[sectorCount * 2];
            for (int j = 0; j < sectorCount; j++) {
                float angle = startAngle + j * sectorAngle;
                // 第一排
                Point pos = polarPoint(angle, firstRowRadius);
                iconPositions[j * 2] = pos.x;
                iconPositions[j * 2 + 1] = pos.y;
                // 第二排
                pos = polarPoint(angle, secondRowRadius);
                iconPositions2[j * 2] = pos.x;
                iconPositions2[j * 2 + 1] = pos.y;
            }

            // 右边/上边缘图标反向
            if (isMirrored())
                for (int j = 0, m = sectorCount / 2; j < m; j++) {
                    // Reversing only the first sectorCount entries in place puts slot 0 at the far
                    // end of the arc on mirrored edges. launchSelected undoes this with
                    // sectorCount - 1 - index. Example: with 5 sectors, j runs 0 and 1, swapping 0
                    // with 4 and 1 with 3, and sector 2 stays put.
                    int k = sectorCount - 1 - j;
                    Drawable icon = icons[j];
                    icons[j] = icons[k];
                    icons[k] = icon;
                    if (icons2 != null) {
                        icon = icons2[j];
                        icons2[j] = icons2[k];
                        icons2[k] = icon;
                    }
                }

            // Keeps the screen awake while this view is attached.
            setKeepScreenOn(true);
            // Runs from the constructor, so the view starts at progress 0 before it is ever shown.
            startEntryAnimation();
        }

        /**
         * 根据坐标获取角度
         */
        private float angleOf(float x, float y) {
            x -= centerX;
            y -= centerY;
            // atan2 gives -180 to 180 degrees. Adding 360 and taking % 90 keeps only the angle
            // within its quadrant, and the sign tests below add back that quadrant's base, giving
            // a result in [0, 360). Example: dx = -1, dy = -1 gives -135, then 225 % 90 = 45, and
            // the x <= 0, y <= 0 branch returns 225.
            float angle = ((float) (Math.atan2(y, x) * 180 / Math.PI) + 360) % 90;
            if (x > 0)
                return y > 0 ? angle : angle + 270;
            return y > 0 ? angle + 90 : angle + 180;
        }

        /**
         * 绘制光环主体：描边、扇区高亮、分割线、图标
         */
        private void drawRing(Canvas canvas) {
            // Example: 65538 decodes to layer 1 (second row), sector 2.
            int selectedLayer = selectedIndex >>> 16;  // 高 16 位 = 层索引
            int selectedItem = selectedIndex & 0xffff;  // 低 16 位 = 扇区索引
            float angle = startAngle;

            // While animating, the ring is drawn as plain arcs with no highlight, turned back by
            // up to 160 degrees. At progress 0.25 the offset is 120 degrees, and it shrinks to 0
            // as progress reaches 1.
            if (animateProgress < 1) {  // 入场动画进行中：整体旋转展开
                float animateAngle = 160f - animateProgress * 160f;
                // Pairs with the restore after the icons are drawn, since both sit under the same
                // animateProgress < 1 test.
                canvas.save();
                if (isMirrored())
                    canvas.rotate(animateAngle, centerX, centerY);
                else
                    canvas.rotate(-animateAngle, centerX, centerY);  // 左边/下边缘反向旋转
                canvas.drawArc(firstRowRect, angle, 160f, false, strokePaint);  // 第一排
                if (icons2 != null)  // 双排时绘制第二排
                    canvas.drawArc(secondRowRect, angle, 160f, false, strokePaint);
            } else if (selectedIndex < 0) {  // 无选中扇区
                canvas.drawArc(firstRowRect, angle, 160f, false, strokePaint);  // 第一排
                if (icons2 != null)  // 双排时绘制第二排
                    canvas.drawArc(secondRowRect, angle, 160f, false, strokePaint);
            } else if (icons2 == null)  // 单排时逐个绘制每个扇区
                for (int j = 0; j < sectorCount; j++)
                    canvas.drawArc(firstRowRect, angle + sectorAngle * j, sectorAngle, false, selectedItem == j ? highlightPaint : strokePaint);  // 被选中扇区使用高亮画笔
            else {  // 双排：未选中的一排整体绘制，选中的一排逐个扇区绘制
                // Only the row holding the selection is split into per-sector arcs; the other row
                // is drawn as one full 160-degree arc.
                RectF rect1 = selectedLayer == 0 ? secondRowRect : firstRowRect;
                RectF rect2 = selectedLayer == 0 ? firstRowRect : secondRowRect;
                canvas.drawArc(rect1, angle, 160f, false, strokePaint);
                for (int i = 0; i < sectorCount; i++)
                    canvas.drawArc(rect2, angle + sectorAngle * i, sectorAngle, false, selectedItem == i ? highlightPaint : strokePaint);
            }

            // sectorCount + 1 lines include both ends of the span and run from innerRadius to
            // outerRadius, cutting through both rows at once. Icons are drawn after these lines,
            // so the erasing paint never removes them.
            for (int i = 0; i <= sectorCount; i++) {  // 绘制扇区分隔线
                Point pos = polarPoint(sectorAngle * i + angle, innerRadius);
                // The coordinates are copied here because the next polarPoint call overwrites the
                // same tmpPoint.
                int x = pos.x, y = pos.y;
                pos = polarPoint(sectorAngle * i + angle, outerRadius);
                canvas.drawLine(x, y, pos.x, pos.y, gapPaint);
            }

            // 绘制图标
            for (int i = 0; i < sectorCount; i++) {
                if (icons[i] != null) {  // null 表示该扇区无图标，跳过
                    int idx = i * 2;
                    int x = iconPositions[idx++];  // 拿到x位置
                    int y = iconPositions[idx];  // 拿到y位置
                    icons[i].setBounds(x - iconHalf, y - iconHalf, x + iconHalf, y + iconHalf);
                    icons[i].draw(canvas);
                }
                if (icons2 != null && icons2[i] != null) {  // null 表示该扇区无图标，跳过
                    int idx = i * 2;
                    int x = iconPositions2[idx++];  // 拿到x位置
                    int y = iconPositions2[idx];  // 拿到y位置
                    icons2[i].setBounds(x - iconHalf2, y - iconHalf2, x + iconHalf2, y + iconHalf2);
                    icons2[i].draw(canvas);
                }
            }
            if (animateProgress < 1)
                canvas.restore();
        }

        /**
         * 如果图标是 BadgeDrawable，启用其缓存
         */
        private void enableBadgeCaches() {
            // Called when the entry animation starts, so badge icons can cache their rendering
            // across the animation frames. Null slots fail the instanceof test and are skipped.
            if (icons != null)
                for (Drawable icon : icons)
                    if (icon instanceof BadgeDrawable)
                        ((BadgeDrawable) icon).enableCache();
            if (icons2 != null)
                for (Drawable icon : icons2)
                    if (icon instanceof BadgeDrawable)
                        ((BadgeDrawable) icon).enableCache();
        }

        /**
         * 计算圆上的点位置，返回复用的 Point 对象（tmpPoint）
         */
        private Point polarPoint(float angle, int radius) {
            // 0.017453292 converts degrees to radians. Adding 0.5 before the int cast rounds
            // non-negative coordinates to the nearest pixel.
            tmpPoint.x = (int) (centerX + radius * Math.cos(angle * 0.017453292f) + 0.5);
            tmpPoint.y = (int) (centerY + radius * Math.sin(angle * 0.017453292f) + 0.5);
            return tmpPoint;
        }

        /**
         * 颜色变暗/变亮，基于 rgb 总和自动判断方向
         * <p>
         * rgb 总和 < 384 时变亮，否则变暗。
         * 每通道 +/-48，clamp 到 [0, 255]，保留 alpha。
         */
        private int dimColor(int color) {
            int alpha = Color.alpha(color);
            int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
            // Example: (200, 200, 200) sums to 600 and darkens to (152, 152, 152). (20, 30, 250)
            // sums to 300 and brightens to (68, 78, 255), with blue clamped.
            if (red + green + blue >= 384) {
                red -= 48;
                if (red < 0) red = 0;
                green -= 48;
                if (green < 0) green = 0;
                blue -= 48;
                if (blue < 0) blue = 0;
            } else {
                red += 48;
                if (red > 255) red = 255;
                green += 48;
                if (green > 255) green = 255;
                blue += 48;
                if (blue > 255) blue = 255;
            }
            return Color.argb(alpha, red, green, blue);
        }

        /**
         * 入场动画：ObjectAnimator 驱动 ANIMATE_PROGRESS 0→1，100ms
         */
        private void startEntryAnimation() {
            // Progress is set to 0 before the animator runs, so even the first draw takes the
            // rotated, highlight-free path.
            animateProgress = 0f;
            enableBadgeCaches();
            ObjectAnimator anim = ObjectAnimator.ofFloat(this, ANIMATE_PROGRESS, 0f, 1f);
            anim.setDuration(100);
            anim.start();
        }

        /**
         * 标记 RingMenuView 已销毁，之后不再启动动作
         */
        public void markDismissed() { dismissed = true; }

        /**
         * The right (1) and top (2) edges are mirrored: their icons are reversed at construction,
         * the entry rotation turns the other way, and launchSelected maps sector indices back.
         */
        public boolean isMirrored() { return side == 1 || side == 2; }

        /**
         * 启动所选动作
         */
        public void launchSelected() {
            if (dismissed || selectedIndex < 0) return;  // 已销毁或无选中扇区
            // A release during the 100 ms entry animation performs nothing.
            if (animateProgress < 1) return;  // 动画未完成
            int innerIdx = selectedIndex & 0xffff;  // 扇区索引
            int ringIdx = selectedIndex >>> 16;        // 0=第一排, 非 0=第二排
            // 镜像修正：构造时图标已反向，这里映射回原始槽位
            if (isMirrored()) {
                // Example: with 4 sectors on the right edge, selected sector 0 maps to slot 3,
                // whose icon was swapped into position 0.
                innerIdx = (sectorCount - 1) - innerIdx;
            }
            // This matches showRing, which read the second row from slots i + 6.
            int slotIdx = ringIdx != 0 ? innerIdx + 6 : innerIdx; // 第一排 0-5, 第二排 6-11
            Action action = prefs.getLongPressAction(side, slotIdx);
            // A sector without an icon, one whose slot showRing skipped for id 0 or 1, can still
            // be selected but performs nothing.
            if (action.actionId == 0 || action.actionId == 1) return;  // 类型 0/1 不执行
            dispatcher.performAction(action);
        }

        void setAnimateProgress(float value) {
            animateProgress = value;
            // Redraws on every animator step.
            invalidate();
        }

        /**
         * 根据触摸坐标更新选中扇区索引
         * <p>
         * 返回 true 表示当前选中扇区被更新
         */
        public boolean updateSelection(float x, float y) {
            float dx = x - centerX;
            float dy = y - centerY;
            // r is the squared distance, so it is compared with squared radii and no square root
            // is needed.
            float r = dx * dx + dy * dy;
            if (r >= innerRadius * innerRadius && r <= outerRadius * outerRadius) {
                float angle = angleOf(x, y);

                // Left-edge sectors span -80 to 80, but angleOf returns 0 to 360. Shifting 270 and
                // above down by 360 makes, for example, 300 into -60, which falls in sector 0 (-80
                // to -40) when there are 4 sectors. The other edges' spans need no wrap.
                if (side == 0 && angle >= 270) angle -= 360;  // 左边缘修正：转换角度范围
                for (int i = 0; i < sectorCount; i++) {
                    float angle1 = startAngle + sectorAngle * i;
                    // The comparisons are strict, so a point exactly on a sector boundary matches
                    // no sector and falls through to clearing the selection.
                    if (angle > angle1 && angle < angle1 + sectorAngle) {
                        if (r > midRadius * midRadius) {
                            // In single-row mode outerRadius equals midRadius, so the band check
                            // above never lets this fire.
                            i += 65536;  // 高16位表示在第二排
                        }
                        // Returns true only when the selection actually changes, so callers redraw
                        // only then.
                        if (selectedIndex != i) {
                            selectedIndex = i;
                            return true;
                        } else
                            return false;
                    }
                }
            }
            // A point outside the band or the 160-degree span clears any selection.
            if (selectedIndex != -1) {
                selectedIndex = -1;
                return true;
            }
            return false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A drawing failure is logged instead of propagating out of onDraw.
            try { drawRing(canvas); } catch (Throwable t) { DebugLog.logThrowable(t); }
        }
    }

    RingMenuController(EdgeSettings prefs, EventDispatcher dispatcher, Context context, Handler handler) {
        this.prefs = prefs;
        this.dispatcher = dispatcher;
        this.handler = handler;
        this.context = context;

        // 初始化共享 Paint（所有 RingMenuView 复用）
        this.appContext = XposedHelper.getAppContext(context);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Copies the anti-alias flag and STROKE style; each RingMenuView then gives it its own
        // colour.
        highlightPaint = new Paint(strokePaint);  // highlightPaint 基于 strokePaint 实例化一个新的Paint对象
        gapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gapPaint.setStyle(Paint.Style.STROKE);
        gapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * 隐藏当前显示的 View
     */
    private void dismiss() {
        // The field is cleared first, so later updateHover or finishTouch calls find no view.
        // markDismissed stops launchSelected on the dropped instance. With no view shown, this
        // does nothing.
        RingMenuView ringMenuView = view;
        view = null;
        if (ringMenuView != null) {
            ringMenuView.markDismissed();
            OverlayManager.getInstance().hide(6);
        }
    }

    /**
     * Invalidates only when updateSelection reports a change.
     */
    private void updateHover(float x, float y) {
        RingMenuView ringMenuView = view;
        if (ringMenuView != null && ringMenuView.updateSelection(x, y))
            ringMenuView.invalidate();
    }

    /**
     * 显示 RingMenuView，绑定长按动作的图标
     */
    private void showRing(int side, float x, float y) {
        // Pref 4 is the ring colour and pref 30 the icon tint; a stored -1 tint is treated as
        // transparent.
        int color = prefs.getValueOr(4, -14509620);
        int foreground = prefs.getValueOr(30, 0);
        if (foreground == -1) foreground = Color.TRANSPARENT;
        Drawable[] icons = new Drawable[6];
        Drawable[] icons2 = new Drawable[6];
        TintHelper tintHelper = TintHelper.getInstance();
        // 预加载图标
        int count = -1, count2 = -1;  // 每排最后一个有动作扇区的索引，-1 表示该排无动作
        // Reads twelve slots per side: slot i for the first row and slot i + 6 for the second.
        // Slots with id 0 or 1 stay null and show as empty sectors.
        for (int i = 0; i < 6; i++) {
            // 第一排：槽位 0-5
            Action action = prefs.getLongPressAction(side, i);
            int actionId = action.actionId;
            if (actionId != 0 && actionId != 1) {
                Drawable icon = action.getIcon(appContext);
                tintHelper.tint(icon, foreground);
                icons[i] = icon;
                count = i;
            }
            // 第二排：槽位 6-11
            action = prefs.getLongPressAction(side, i + 6);
            actionId = action.actionId;
            if (actionId != 0 && actionId != 1) {
                Drawable icon = action.getIcon(appContext);
                tintHelper.tint(icon, foreground);
                icons2[i] = icon;
                count2 = i;
            }
        }

        // Both rows use the larger count. Example: first-row actions at slots 0 and 2 with none in
        // the second row give 3 single-row sectors, sector 1 empty. With only slot 10 set as well,
        // count2 becomes 5 and both rows get 5 sectors. With no actions at all, one empty sector
        // is shown.
        if (count2 < 0) {  // 第二排无动作
            icons2 = null;  // 第二排图标设为null，使用单排
            count = count + 1;  // 索引转为数量
        } else {
            count = count + 1;  // 索引转为数量
            count2 = count2 + 1;  // 同理
        }
        count = Math.max(count, count2);  // count取较大值
        if (count < 1) count = 1;  // 至少一个扇区

        // 每次显示创建新 View 实例
        view = new RingMenuView(side, x, y, icons, icons2, count, color);
        // Id 6 is the same id that dismiss hides.
        OverlayManager.getInstance().show(view, 6);
    }

    /**
     * 启动所选动作并销毁 RingMenuView
     */
    private void finishTouch(float x, float y) {
        // The selection is first updated with the release point, so the action matches where the
        // finger lifted even if the last move was elsewhere.
        RingMenuView ringMenuView = view;
        if (ringMenuView != null) {
            ringMenuView.updateSelection(x, y);
            ringMenuView.launchSelected();
        }
        dismiss();
    }

    // ============ GestureSender 接口实现（异步转发到控制线程） ============

    @Override
    public void onRelease(float x, float y, long timeStamp) {
        // Timestamps are not used; only the coordinates are captured for the posted call.
        handler.post(() -> finishTouch(x, y));
    }

    @Override
    public void onCancel() {
        // Posts the prebuilt dismissTask instead of allocating a new Runnable.
        handler.post(dismissTask);
    }

    @Override
    public void onMove(float x, float y, long timeStamp) {
        handler.post(() -> updateHover(x, y));
    }

    @Override
    public void onGestureStart(int side, float x, float y, long timeStamp) {
        // The ring is built on the handler thread, after any work already posted, including an
        // earlier cancel or release.
        handler.post(() -> showRing(side, x, y));
    }

    /**
     * 如果 View 正在显示则隐藏
     */
    void hideIfShowing() {
        // The check reads view from the calling thread, but the hide itself runs later on the
        // handler thread.
        if (view != null) onCancel();
    }
}
