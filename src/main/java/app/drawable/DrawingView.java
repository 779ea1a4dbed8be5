/*
 * A touch drawing view that turns pointer input into strokes using one of six interchangeable
 * tools chosen by setStyle. Live touches from onTouchEvent and replayed MotionSnapshot records
 * from showSnapshot are each wrapped in a PointerInput adapter and sent through dispatch. dispatch
 * calls the current tool's callbacks according to the action and requests a redraw. On ACTION_UP
 * the tool's finished path is committed. With a palette it is appended to an undoable list
 * together with its paint. With a single color it is merged into one path drawn with the currently
 * selected paint. onDraw paints the committed strokes first, then the tool's in-progress preview.
 * Until setStyle has been called there is no tool, so touches are accepted but nothing is drawn.
 */
package app.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.util.DebugLog;

import java.util.ArrayList;

public class DrawingView extends View {

    /**
     * Exposes the pointer queries that dispatch and the tools need, so that live events and
     * recorded snapshots run through the same code. The two implementations pick activeX/activeY
     * differently: the live one uses pointer index 0 and the snapshot one uses the pointer at the
     * action index. They give the same pointer whenever the action index is 0.
     */
    private interface PointerInput {
        int action();
        int actionIndex();
        int pointerCount();

        float activeX();
        float activeY();

        int pointerId(int index);
        float pointerX(int index);
        float pointerY(int index);
    }

    /**
     * Decodes the raw action int stored in a snapshot the way MotionEvent does. snapshot must be
     * set before any method is called.
     */
    private static class SnapshotInput implements PointerInput {
        public MotionSnapshot snapshot = null;

        @Override public int action()
        {
            return snapshot.action & MotionEvent.ACTION_MASK;
        }
        @Override public int actionIndex()
        {
            // The pointer index sits in the bits above the action code. For example, 0x0105 masks
            // to ACTION_POINTER_DOWN (5) and shifts to index 1.
            return (snapshot.action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        @Override public int pointerCount()
        {
            // Indexes passed to the per-pointer methods must be below this length.
            return snapshot.pointers.length;
        }

        @Override public float activeX()
        {
            return snapshot.pointers[actionIndex()].x;
        }
        @Override public float activeY()
        {
            return snapshot.pointers[actionIndex()].y;
        }

        @Override public int pointerId(int index)
        {
            return snapshot.pointers[index].id;
        }
        @Override public float pointerX(int index)
        {
            return snapshot.pointers[index].x;
        }
        @Override public float pointerY(int index)
        {
            return snapshot.pointers[index].y;
        }
    }

    /**
     * Thin wrapper over a live event. onTouchEvent sets the event before each dispatch, and the
     * reference is kept afterwards.
     */
    private static class MotionEventInput implements PointerInput {
        public MotionEvent event = null;

        @Override public int action()
        {
            return event.getActionMasked();
        }
        @Override public int actionIndex()
        {
            return event.getActionIndex();
        }
        @Override public int pointerCount()
        {
            return event.getPointerCount();
        }

        @Override public float activeX()
        {
            return event.getX();
        }
        @Override public float activeY()
        {
            return event.getY();
        }

        @Override public int pointerId(int index)
        {
            return event.getPointerId(index);
        }
        @Override public float pointerX(int index)
        {
            return event.getX(index);
        }
        @Override public float pointerY(int index)
        {
            return event.getY(index);
        }
    }

    /**
     * The contract between dispatch and the tools. onPointerDown starts a stroke and update
     * extends it. finish returns the path to commit, or null to commit nothing. draw paints the
     * uncommitted preview.
     */
    private interface StrokeTool {
        void onPointerDown(PointerInput input); // ACTION_DOWN
        void onSecondaryPointerUp(PointerInput input); // ACTION_POINTER_UP
        void update(PointerInput input); // ACTION_MOVE and before ACTION_UP
        /**
         * A null result makes dispatch disable drawing until the next ACTION_DOWN.
         */
        Path finish(PointerInput input); // ACTION_UP

        void draw(Canvas canvas);

        /**
         * Returning false makes dispatch stop drawing until the next ACTION_DOWN. Returning true
         * lets the gesture continue.
         */
        boolean onSecondaryPointerDown(PointerInput input); // ACTION_POINTER_DOWN
    }

    /**
     * Draws one path per pointer, indexed directly by pointer id, so every id must lie in 0..9.
     * Paths come from a preallocated pool and are reset whenever they are released.
     */
    private static class MultiTouchTool implements StrokeTool {
        private final static int PATH_COUNT = 10; // one path per pointer id
        private final static float DOT_LEN = 0.1f;

        private final Paint paint;
        /**
         * When true, strokes are only previewed and then thrown away. finish returns null and
         * mergedPath is never created.
         */
        private final boolean singleStroke;

        private boolean active = false;
        private final Path[] pathPool = new Path[PATH_COUNT]; // Preallocated, one per pointer id
        /**
         * Each slot is either null or the pooled path with the same id. Non-null means that
         * pointer's stroke is in progress.
         */
        private final Path[] activePaths = new Path[PATH_COUNT];
        private final Path mergedPath; // The same (merged) instance each time finish() is called

        MultiTouchTool(Paint paint, boolean singleStroke) {
            this.paint = paint;
            this.singleStroke = singleStroke;
            mergedPath = singleStroke ? null : new Path();
            for (int i = 0; i < PATH_COUNT; i++)
                pathPool[i] = new Path();
        }

        /**
         * Extends every pointer's path to its current position. A path is started on the spot for
         * an id that has none yet.
         */
        @Override public void update(PointerInput input)
        {
            active = true;

            int count = input.pointerCount();
            for (int i = 0; i < count; i++) {
                int pointerId = input.pointerId(i);
                if (activePaths[pointerId] != null)
                    activePaths[pointerId].lineTo(input.pointerX(i), input.pointerY(i));
                else
                    startPath(pointerId, input.pointerX(i), input.pointerY(i));
            }
        }

        /**
         * update runs first so the final position is part of the stroke.
         */
        @Override public Path finish(PointerInput input)
        {
            update(input);
            active = false;

            if (singleStroke) {
                for (int i=0; i < PATH_COUNT; ++i) {
                    if (activePaths[i] != null) {
                        activePaths[i].reset();
                        activePaths[i] = null;
                    }
                }
                return null;
            }
            // The same instance is returned each time, so the caller must copy or consume it
            // before the next finish. addPath copies the segments, so resetting the pooled paths
            // afterwards leaves mergedPath intact.
            mergedPath.reset();
            for (int i=0; i < PATH_COUNT; ++i) {
                if (activePaths[i] != null) {
                    mergedPath.addPath(activePaths[i]);
                    activePaths[i].reset();
                    activePaths[i] = null;
                }
            }
            return mergedPath;
        }

        @Override public void draw(Canvas canvas)
        {
            if (!active)
                return;

            for (int i=0; i < PATH_COUNT; ++i) {
                if (activePaths[i] != null)
                    canvas.drawPath(activePaths[i], paint);
            }
        }

        /**
         * Every pointer is brought to its latest position first. In multi-stroke mode the lifted
         * pointer's path stays until finish so it gets merged. If the same id goes down again
         * later, it starts a new subpath there.
         */
        @Override public void onSecondaryPointerUp(PointerInput input) {
            update(input);
            if (singleStroke) {
                // Discard the path of the pointer going up
                int upId = input.pointerId(input.actionIndex());
                if (activePaths[upId] != null) {
                    activePaths[upId].reset();
                    activePaths[upId] = null;
                }
            }
        }

        /**
         * A new gesture drops all paths left over from the previous one. It then starts the path
         * under id 0 at the active position.
         */
        @Override public void onPointerDown(PointerInput input) {
            active = true;
            for (int i=0; i < PATH_COUNT; ++i) {
                if (activePaths[i] != null) {
                    activePaths[i].reset();
                    activePaths[i] = null;
                }
            }
            startPath(0, input.activeX(), input.activeY());
        }

        /**
         * Handles a further finger going down. A pointer with no path starts one. The pointer
         * going down whose id already has a path begins a new subpath with a dot; in single-stroke
         * mode the old path is cleared first. Every other pointer draws on to its current spot.
         */
        @Override public boolean onSecondaryPointerDown(PointerInput input) { // ACTION_POINTER_DOWN
            active = true;

            int actionIndex = input.actionIndex();
            int pointerCount = input.pointerCount();
            for (int i = 0; i < pointerCount; i++) {
                int pointerId = input.pointerId(i);
                float x = input.pointerX(i);
                float y = input.pointerY(i);
                if (activePaths[pointerId] == null)
                    startPath(pointerId, x, y);
                else if (i == actionIndex)
                {
                    if (singleStroke)
                        activePaths[pointerId].reset();
                    activePaths[pointerId].moveTo(x, y);
                    activePaths[pointerId].lineTo(x, y + DOT_LEN);
                }
                else
                    activePaths[pointerId].lineTo(x, y);
            }

            return true;
        }

        /**
         * The pooled path is expected to be empty here, because each release site resets it before
         * nulling the slot.
         */
        private void startPath(int pointerId, float x, float y)
        {
            activePaths[pointerId] = pathPool[pointerId];
            activePaths[pointerId].moveTo(x, y);

            // A short segment so that a single tap still draws a dot
            activePaths[pointerId].lineTo(x, y + DOT_LEN);
        }
    }

    /**
     * Draws a single-pointer stroke into a new Path each gesture, so the returned path is never
     * reused. The preview appears only after the first move, yet a tap is still committed as a
     * dot, because finish calls update.
     */
    private static class FreehandTool implements StrokeTool {
        private final Paint paint;

        private Path path = null;
        private boolean active = false;

        FreehandTool(Paint paint)
        {
            this.paint = paint;
        }

        @Override public void update(PointerInput input)
        {
            // path is null between finish and the next ACTION_DOWN. Moves arriving in that window
            // are ignored.
            if (path != null) {
                path.lineTo(input.activeX(), input.activeY());
                active = true;
            }
        }

        @Override public Path finish(PointerInput input)
        {
            update(input);
            active = false;
            Path tmp = path;
            path = null;
            return tmp;
        }

        @Override public void draw(Canvas canvas)
        {
            if (active && path != null)
                canvas.drawPath(path, paint);
        }

        @Override public void onSecondaryPointerUp(PointerInput input) {
            // Ignore
        }

        @Override public void onPointerDown(PointerInput input) {
            active = false;
            path = new Path();
            float x = input.activeX(), y = input.activeY();
            path.moveTo(x, y);
            path.lineTo(x, y + MultiTouchTool.DOT_LEN);
        }

        /**
         * After this, dispatch skips finish on ACTION_UP. The unfinished path is simply replaced
         * on the next onPointerDown.
         */
        @Override public boolean onSecondaryPointerDown(PointerInput input) { // ACTION_POINTER_DOWN
            // Disable drawing, at least until next ACTION_DOWN
            return false;
        }
    }

    /**
     * Draws a straight line from the down position to the latest position. The preview stays off
     * until the first move.
     */
    private static class LineTool implements StrokeTool {
        private final Paint paint;

        private float startX = -1;
        private float startY = 0;
        private float endX = 0;
        private float endY = 0;
        private boolean active = false;

        LineTool(Paint paint)
        {
            this.paint = paint;
        }

        @Override public void onSecondaryPointerUp(PointerInput input) {
            // Ignore
        }

        @Override public void onPointerDown(PointerInput input) {
            active = false;
            startX = input.activeX();
            startY = input.activeY();
        }

        @Override public boolean onSecondaryPointerDown(PointerInput input) {// ACTION_POINTER_DOWN
            // Disable drawing, at least until next ACTION_DOWN
            return false;
        }

        @Override public void update(PointerInput input)
        {
            active = true;
            endX = input.activeX();
            endY = input.activeY();
        }

        /**
         * Each commit gets a new Path from start to end. A tap without movement gives a
         * zero-length line.
         */
        @Override public Path finish(PointerInput input)
        {
            update(input);
            active = false;
            Path path = new Path();
            path.moveTo(startX, startY);
            path.lineTo(endX, endY);
            return path;
        }

        @Override public void draw(Canvas canvas)
        {
            if (active)
                canvas.drawLine(startX, startY, endX, endY, paint);
        }
    }

    /**
     * Draws an axis-aligned rectangle spanning the down position and the latest position. It is
     * rounded once both sides are long enough.
     */
    private static class RectTool implements StrokeTool {
        private final Paint paint;

        private float startX = -1;
        private float startY = 0;
        private float endX = 0;
        private float endY = 0;
        private boolean active = false;

        private final float cornerRadius;
        private final RectF rect = new RectF();

        RectTool(Context context, Paint paint)
        {
            this.paint = paint;
            // The radius scales with the value from ViewUtils.getContextXdpi. For a value of 400
            // it is 4 px.
            cornerRadius = 0.01f * ViewUtils.getContextXdpi(context);
        }

        // Rounded only when both sides are longer than two corner radii
        private boolean isRounded()
        {
            // With cornerRadius 4, both the width and the height must exceed 8. A 20 by 6 drag
            // therefore gives a plain rectangle.
            return (endX - startX > cornerRadius * 2 || startX - endX > cornerRadius * 2) && (endY - startY > cornerRadius * 2 || startY - endY > cornerRadius * 2);
        }

        @Override public void onSecondaryPointerUp(PointerInput input) {
            // Ignore
        }

        /**
         * Setting the end to the start keeps isRounded false until the finger moves.
         */
        @Override public void onPointerDown(PointerInput input) {
            active = false;
            startX = input.activeX();
            startY = input.activeY();
            endX = startX;
            endY = startY;
        }

        @Override public boolean onSecondaryPointerDown(PointerInput input) { // ACTION_POINTER_DOWN
            // Disable drawing, at least until next ACTION_DOWN
            return false;
        }

        /**
         * rect is normalised so that left <= right and top <= bottom whatever the drag direction.
         * For example, start (50,80) and end (10,100) give left 10, right 50, top 80, bottom 100.
         */
        @Override public void update(PointerInput input) {// ACTION_MOVE
            active = true;
            endX = input.activeX();
            endY = input.activeY();
            if (startX < endX) {
                rect.left = startX;
                rect.right = endX;
            } else {
                rect.left = endX;
                rect.right = startX;
            }
            if (startY < endY) {
                rect.top = startY;
                rect.bottom = endY;
            } else {
                rect.top = endY;
                rect.bottom = startY;
            }
        }

        /**
         * update runs first so rect matches the final position. Each call returns a new Path.
         */
        @Override public Path finish(PointerInput input)// ACTION_UP
        {
            update(input);
            active = false;
            Path tmp = new Path();
            if (isRounded())
                tmp.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
            else
                tmp.addRect(rect, Path.Direction.CW);
            return tmp;
        }

        @Override public void draw(Canvas canvas)
        {
            if (!active)
                return;
            if (isRounded())
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            else
                canvas.drawRect(rect, paint);
        }
    }

    /**
     * Draws a filled arrow outline from the down position to the latest position. It is hidden
     * while shorter than the head length.
     */
    private static class ArrowTool implements StrokeTool {
        // Outline points as x, y pairs, starting at the tip
        private final float[] coords = new float[14];

        private final PointF tmpPoint = new PointF(); // recycled
        private final Paint paint;

        private float startX = -1;
        private float startY = 0;
        private float endX = 0;
        private float endY = 0;
        private Path arrowPath = null;
        private boolean visible = false;

        // Pixel constants:
        private final float halfShaftWidth;
        private final float halfHeadWidth;
        private final float minLength;

        /**
         * For a dpi value of 160: the half shaft is 4.8 px, the half head is 12 px and minLength
         * is 12.8 px.
         */
        ArrowTool(Context context, Paint paint)
        {
            this.paint = paint;
            float dpi = ViewUtils.getContextXdpi(context);
            halfShaftWidth = 0.03f * dpi; // half the shaft width
            halfHeadWidth = 0.075f * dpi; // half the head width
            minLength = 0.08f * dpi; // head length, also the minimum arrow length
        }

        /**
         * Rebuilds the seven-point outline around the current start and end. The points go tip,
         * wing, neck, tail, tail, neck, wing, and close back to the tip. angle1 and angle2 are
         * perpendicular to the shaft, and each pair of side points is projected from a centre
         * point along them. Squared lengths are compared to avoid a square root. With minLength
         * 12.8, a 10 px drag gives 100 < 163.84, so the arrow is hidden.
         */
        private void buildArrow()
        {
            if (distanceSquared(startX, startY, endX, endY) < (minLength * minLength)) {
                visible = false;
                return;
            } else
                visible = true;

            float arrowHead_angle;
            float angle1, angle2;

            arrowHead_angle = angleBetween(startX, startY, endX, endY);
            angle1 = arrowHead_angle + (float) (Math.PI / 2);
            angle2 = arrowHead_angle - (float) (Math.PI / 2);

            // Shaft corners at the start:
            PointF tmp = projectPoint(startX, startY, angle1, halfShaftWidth, tmpPoint);
            coords[6] = tmp.x;
            coords[7] = tmp.y;
            projectPoint(startX, startY, angle2, halfShaftWidth, tmp);
            coords[8] = tmp.x;
            coords[9] = tmp.y;

            // Neck of the head, minLength back from the tip:
            projectPoint(endX, endY, (float) (arrowHead_angle + Math.PI), minLength, tmp);

            // Point of head between two wings:
            float topX = tmp.x, topY = tmp.y;

            // Shaft corners at the neck:
            projectPoint(topX, topY, angle1, halfShaftWidth, tmp);
            coords[4] = tmp.x;
            coords[5] = tmp.y;

            projectPoint(topX, topY, angle2, halfShaftWidth, tmp);
            coords[10] = tmp.x;
            coords[11] = tmp.y;

            // Head corners:
            projectPoint(topX, topY, angle1, halfHeadWidth, tmp);
            coords[2] = tmp.x;
            coords[3] = tmp.y;
            projectPoint(topX, topY, angle2, halfHeadWidth, tmp);
            coords[12] = tmp.x;
            coords[13] = tmp.y;

            // The same Path is reused across moves. finish nulls it so that a committed path is
            // not rewritten by the next stroke.
            if (arrowPath == null)
                arrowPath = new Path();
            else
                arrowPath.reset();

            arrowPath.moveTo(coords[0], coords[1]);
            // The loop covers points 1 to 6; close() adds the edge back to the tip.
            for (int i = 1; i < coords.length / 2; i++)
                arrowPath.lineTo(coords[i * 2], coords[i * 2 + 1]);
            arrowPath.close();
        }

        @Override public void onSecondaryPointerUp(PointerInput input) {
            // Ignore
        }

        @Override public void onPointerDown(PointerInput input) {// ACTION_DOWN
            startX = input.activeX();
            startY = input.activeY();

            // Dragging moves endX, endY
            endX = startX;
            endY = startY;
        }

        @Override public boolean onSecondaryPointerDown(PointerInput input) { // ACTION_POINTER_DOWN
            // Disable drawing, at least until next ACTION_DOWN
            return false;
        }

        @Override public void update(PointerInput input)
        {
            // The tip must be stored before buildArrow, which reads coords[0] and coords[1] for
            // moveTo.
            coords[0] = endX = input.activeX();
            coords[1] = endY = input.activeY();
            buildArrow();
        }

        /**
         * Returns null when the arrow is too short, so nothing is committed and dispatch disables
         * drawing until the next ACTION_DOWN.
         */
        @Override public Path finish(PointerInput input)
        {
            update(input);
            Path tmp = null;
            if (visible) tmp = arrowPath;
            arrowPath = null;
            return tmp;
        }

        @Override public void draw(Canvas canvas)
        {
            // visible is not reset on ACTION_DOWN and arrowPath is null from finish until the next
            // update, so both checks are needed.
            if (visible && arrowPath != null)
                canvas.drawPath(arrowPath, paint);
        }
    }

    /**
     * A committed stroke, stored with a reference to the cached paint that was selected when it
     * was committed.
     */
    private static class ColoredPath {
        final Path path;
        final Paint paint;

        ColoredPath(Path path, Paint paint)
        {
            this.path = path;
            this.paint = paint;
        }
    }

    /**
     * Used only without history. Every commit is merged into it.
     */
    private Path currentPath = null; // all strokes merged, used when no history is kept
    /**
     * Created on the first commit in history mode. Entries at or beyond strokeCount are undone
     * strokes kept for redo.
     */
    private ArrayList<ColoredPath> strokes = null;
    private int strokeCount = 0; // stroke count so far (0 <= strokeCount <= strokes.size())
    private final int[] colors;
    /**
     * Holds two slots per color: index i for the normal style and i + colors.length for the
     * mirrored one. setStyle fills them on demand.
     */
    private final Paint[] paints;

    private final boolean keepHistory;
    private final MotionEventInput pointerInput = new MotionEventInput();
    private final SnapshotInput snapshotInput = new SnapshotInput();

    private int styleIndex = 0; // selected color index
    private boolean mirrored = false;
    private StrokeTool tool = null;

    public DrawingView(Context context, int color) {
        // A single color means no history: strokes are merged and cannot be undone.
        this(context, new int[]{ color }, false);
    }
    public DrawingView(Context context, int[] colorPalette) {
        this(context, colorPalette, true);
    }
    private DrawingView(Context context, int[] colorPalette, boolean history) {
        super(context);
        colors = colorPalette;
        keepHistory = history;
        // Every paint slot starts null until setStyle selects it.
        paints = new Paint[colors.length * 2];
    }

    /**
     * Set on each ACTION_DOWN. It is cleared when a tool refuses a second pointer, when finish
     * returns null, or on any unhandled action. While false, move, pointer and up events are
     * ignored and onDraw skips the preview.
     */
    private boolean drawingEnabled = true;

    /**
     * Routes one event by its masked action to the current tool and requests a redraw. This path
     * is shared by live touches and snapshot replays, so both commit strokes the same way.
     */
    private void dispatch(PointerInput input) {
        switch (input.action()) {
        case MotionEvent.ACTION_DOWN: {
            drawingEnabled = true;
            if (tool != null)
                tool.onPointerDown(input);
            break;
        }
        case MotionEvent.ACTION_UP: {
            if (drawingEnabled && tool != null) {
                Path tmp = tool.finish(input);
                if (tmp != null) {
                    if (keepHistory) {
                        if (strokes == null)
                            strokes = new ArrayList<>();
                        // With 4 colors, a mirrored selection of color 1 uses slot 5.
                        int selectedIndex = mirrored ? styleIndex + colors.length : styleIndex;
                        int strokeCount = strokes.size();
                        // If 2 of 5 strokes were undone (strokeCount 3, size 5), a new stroke
                        // removes entries 4 and 3 first, so redo is no longer possible. Removal
                        // runs from the end so the remaining indexes stay valid.
                        if (strokeCount > this.strokeCount) {
                            // Trim history (for redo)
                            for (int i = strokeCount - 1; i >= this.strokeCount; --i)
                                strokes.remove(i);
                        }
                        // The path is copied because a tool may hand back an instance it reuses.
                        // The paint slot is filled, because a tool exists only after setStyle has
                        // filled the selected slot.
                        strokes.add(new ColoredPath(new Path(tmp), paints[selectedIndex]));
                        this.strokeCount += 1;
                    } else {
                        if (currentPath == null)
                            currentPath = new Path();
                        currentPath.addPath(tmp);
                    }
                } else
                    drawingEnabled = false; // Disable until next ACTION_DOWN event
                invalidate();
                break;
            } else if (drawingEnabled)
                invalidate();
        }
        // Without a tool, an enabled ACTION_UP only triggers a redraw.
        break;
        case MotionEvent.ACTION_MOVE: {
            if (drawingEnabled) {
                if (tool != null)
                    tool.update(input);
                invalidate();
            }
            break;
        }
        case MotionEvent.ACTION_POINTER_DOWN: {
            if (drawingEnabled) {
                // The tool's answer decides whether drawing goes on for the rest of the gesture.
                if (tool != null)
                    drawingEnabled = tool.onSecondaryPointerDown(input);
                invalidate();
            }
            break;
        }
        case MotionEvent.ACTION_POINTER_UP: {
            if (drawingEnabled) {
                if (tool != null)
                    tool.onSecondaryPointerUp(input);
                invalidate();
            }
            break;
        }
        // Any other action, such as ACTION_CANCEL, ends the stroke without committing it.
        default:
            if (drawingEnabled) {
                drawingEnabled = false; // Disable drawing until next ACTION_DOWN
                invalidate();
            }
            break;
        }
    }

    private static float angleBetween(float startX, float startY, float endX, float endY)
    {
        // Gives radians in [-π, π], with 0 pointing along +x and y growing downwards. From (0,0)
        // to (0,10) the result is π/2.
        return (float) Math.atan2(endY - startY, endX - startX);
    }

    private static float distanceSquared(float startX, float startY, float endX, float endY)
    {
        return ((endX - startX) * (endX - startX)) + ((endY - startY) * (endY - startY));
    }

    /**
     * Writes into dst and returns it, so callers can reuse one PointF. For example, source
     * (10,10), angle 0 and hypotenuse 5 give (15,10).
     */
    private static PointF projectPoint(float sourceX, float sourceY, float angle, float hypotenuse, PointF dst)
    {
        dst.x = (float) (sourceX + Math.cos(angle) * hypotenuse);
        dst.y = (float) (sourceY + Math.sin(angle) * hypotenuse);
        return dst;
    }

    /**
     * Replays a recorded event through the same logic as a live touch, including committing
     * strokes.
     */
    public void showSnapshot(MotionSnapshot snapshot) {
        snapshotInput.snapshot = snapshot;
        dispatch(snapshotInput);
    }

    /**
     * Without history, this and canUndo always return false.
     */
    public boolean canRedo() {
        return keepHistory && strokes != null && strokeCount < strokes.size();
    }

    public boolean canUndo() {
        return keepHistory && strokes != null && strokeCount > 0;
    }

    /**
     * Moves strokeCount up by one but never past the list size. It redraws only when the count
     * actually changed.
     */
    public void redo() {
        if (keepHistory && strokes != null) {
            int count = strokeCount + 1;
            int size = strokes.size();
            if (count > size)
                count = size;
            if (count != strokeCount) {
                strokeCount = count;
                invalidate();
            }
        }
    }

    /**
     * An out-of-range color index is logged and nothing else changes. An unknown stroke style
     * still updates the color selection and its paint but keeps the previous tool.
     */
    public void setStyle(int strokeStyle, int colorIndex, boolean mirror) {
        if (colorIndex >= colors.length) {
            DebugLog.logThrowable(new Throwable("Index out of range: " + colorIndex + ", size: " + colors.length));
            return;
        }

        Context context = getContext();
        boolean selectionChanged = true;
        styleIndex = colorIndex;
        mirrored = mirror;
        int selectedIndex = mirror ? colorIndex + colors.length : colorIndex;
        Paint selectedPaint = paints[selectedIndex];
        if (selectedPaint == null) {
            selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The stroke width scales with the same dpi value as the tools' sizes.
            selectedPaint.setStrokeWidth(0.015f * ViewUtils.getContextXdpi(context));
            selectedPaint.setStrokeJoin(Paint.Join.ROUND);
            selectedPaint.setStrokeCap(Paint.Cap.ROUND);
            selectedPaint.setStyle(mirror ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            // A transparent palette entry becomes an eraser. DST_OUT removes the existing pixels
            // under the stroke instead of painting color.
            if (colors[colorIndex] != Color.TRANSPARENT)
                selectedPaint.setColor(colors[colorIndex]);
            else
                selectedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paints[selectedIndex] = selectedPaint;
        } // else: reuse the cached paint
        // Cached paints are shared, so the style is reset on every call. The freehand and
        // multi-touch cases then force STROKE, while the line, rectangle and arrow tools stay
        // filled when mirrored.
        selectedPaint.setStyle(mirror ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);

        StrokeTool chosen;
        switch (strokeStyle) {
        case 2:
            selectedPaint.setStyle(Paint.Style.STROKE);
            chosen = new FreehandTool(selectedPaint);
            break;
        case 1:
            selectedPaint.setStyle(Paint.Style.STROKE);
            chosen = new MultiTouchTool(selectedPaint, true); // single stroke
            break;
        case 0:
            selectedPaint.setStyle(Paint.Style.STROKE);
            chosen = new MultiTouchTool(selectedPaint, false); // unlimited strokes
            break;
        case 3:
            chosen = new LineTool(selectedPaint);
            break;
        case 4:
            chosen = new RectTool(context, selectedPaint);
            break;
        case 5:
            chosen = new ArrowTool(context, selectedPaint);
            break;
        default:
            selectionChanged = false;
            chosen = null; // prevent 'uninitialized warning'
            DebugLog.info("Unknown style: " + strokeStyle);
        }
        if (selectionChanged)
            tool = chosen;
    }

    /**
     * Moves strokeCount down by one but never below 0. It redraws only on change.
     */
    public void undo() {
        if (keepHistory && strokes != null) {
            int count = strokeCount - 1;
            if (count < 0)
                count = 0;
            if (count != strokeCount) {
                strokeCount = count;
                invalidate();
            }
        }
    }

    @Override protected void onDraw(Canvas canvas)
    {
        if (keepHistory) {
            // Only the first strokeCount entries are visible; later ones wait for redo.
            if (strokes != null)
                for (int i = 0; i < strokeCount; ++i) {
                    ColoredPath drawn = strokes.get(i);
                    canvas.drawPath(drawn.path, drawn.paint);
                }
        } else if (currentPath != null) {
            // All strokes in the currently selected paint
            int selectedIndex = mirrored ? styleIndex + colors.length : styleIndex;
            // Changing the selection later restyles every merged stroke. The slot is always
            // filled, because setStyle fills whatever slot it selects.
            canvas.drawPath(currentPath, paints[selectedIndex]);
        }
        // The preview is drawn above the committed strokes.
        if (drawingEnabled && tool != null)
            tool.draw(canvas);
    }

    /**
     * Returning true claims the whole gesture, so the view keeps receiving the moves and the final
     * up.
     */
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        pointerInput.event = event;
        dispatch(pointerInput);
        return true;
    }
}
