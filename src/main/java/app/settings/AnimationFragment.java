/*
 * Replays a recorded gesture as an animation in a full-screen view. setData stores the
 * GestureInjectAction in the fragment arguments, and onCreateView reads it back. AnimatedView
 * loads the snapshots and draws them one at a time, timing each next step from the difference
 * between snapshot durations. A touch down skips ahead and draws all remaining snapshots at once.
 */
package app.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.Action.GestureInjectAction;
import app.base.ImmersiveFragment;
import app.drawable.DrawingView;
import app.drawable.MotionSnapshot;
import app.drawable.ViewUtils;

import java.util.List;

public class AnimationFragment extends ImmersiveFragment {
    public AnimationFragment setData(GestureInjectAction recorder) {
        Bundle args = getArgs();
        args.putParcelable("data", recorder);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = container.getContext();
        GestureInjectAction recorder = getArgs().getParcelable("data");
        // Without recorded data a blank view is shown.
        return (recorder != null) ? new AnimatedView(container.getContext(), recorder) : new View(context);
    }


    private static class AnimatedView extends DrawingView implements Runnable {
        private final int itemCount;
        private final List<MotionSnapshot> items;
        private int nextIndex = 0;
        private final float rotationAngle;
        private final float rotationCenter;

        public AnimatedView(Context context, GestureInjectAction recorder) {
            super(context, 0xFF0097A7);
            setStyle(0, 0, false);

            items = recorder.loadGestures();
            // A null gesture list counts as empty, so run draws nothing.
            itemCount = (items == null) ? 0 : items.size();

            boolean recorded = recorder.isAlternate();
            boolean current = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            Point screenSize = ViewUtils.getScreenSize(context, new Point());
            // When the recording's orientation flag differs from whether the screen is landscape
            // now, drawing is turned 90 degrees, or -90 if the screen is landscape now; matching
            // orientations leave it unrotated.
            rotationAngle = (recorded == current) ? 0 : (current ? -90 : 90);
            // The pivot is (c, c), with c half the screen height in landscape and half the width
            // otherwise.
            rotationCenter = (recorded == current) ? 0 : ((float)(current ? screenSize.y : screenSize.x) / 2 );
            // The first snapshot appears one second after creation.
            postDelayed(this, 1000);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (rotationAngle == 0) {
                super.onDraw(canvas);
            } else {
                canvas.save();
                canvas.rotate(rotationAngle, rotationCenter, rotationCenter);
                super.onDraw(canvas);
                canvas.restore();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean eaten = true;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Cancels the pending timed step before drawing the rest, so the timer does
                    // not keep adding snapshots afterwards.
                    removeCallbacks(this);
                    for (int i = nextIndex; i < itemCount; ++i) showSnapshot(items.get(i));
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_MOVE:
                default:
                    eaten = true;
            }
            return eaten;
        }

        @Override
        public void run() {
            if (nextIndex < itemCount) {
                MotionSnapshot item = items.get(nextIndex);
                showSnapshot(item);

                ++nextIndex;
                MotionSnapshot nextItem = (nextIndex < itemCount) ? items.get(nextIndex) : null;
                // Durations act as time stamps: snapshots at 0, 120 and 300 give delays of 120 and
                // then 180. Nothing is posted after the last snapshot.
                if (nextItem != null) postDelayed(this, nextItem.duration - item.duration);
                invalidate();
            }
        }
    }
}
