/*
 * Records a touch gesture on a full-screen drawing view and sends it to the parent as a
 * GestureInjectAction. Each touch event becomes a MotionSnapshot timed from the first event's down
 * time and is drawn as it arrives. A key release ends recording: back cancels, and any other key
 * saves. If a finger is still down, the key only sets pendingFinish, and the touch handler saves
 * when the stroke ends. The touching flag tracks an open stroke, so a second down without an up
 * cancels the whole recording.
 */
package app.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.landetro.xedge.R;

import app.base.ImmersiveFragment;
import app.Action;
import app.drawable.DrawingView;
import app.drawable.MotionSnapshot;

import java.util.ArrayList;

public class GestureInputFragment extends ImmersiveFragment {
    /**
     * Set to null once saved, or when back is pressed during a stroke, which stops further
     * snapshots from being stored or sent.
     */
    private ArrayList<MotionSnapshot> gestures = new ArrayList<>(256);
    private boolean pendingFinish = false;
    private boolean touching = false;

    /**
     * A null or empty list sends nothing and only closes. The landscape flag reflects the
     * orientation at the moment of saving. A failure building the action is reported, and the
     * screen still closes.
     */
    private void saveGestures() {
        if (this.gestures != null && !this.gestures.isEmpty()) {
            try {
                this.sendParcelableResult("result", new Action.GestureInjectAction(this.getAppContext(), this.gestures, getResourcesRef().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
            } catch (Throwable t) {
                reportError(t);
            }
            this.gestures = null;
        }
        closeFragment();
    }

    private void cancelGestures() {
        this.touching = false;
        closeFragment();
    }

    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // handled on key up
        return true;
    }

    @Override
    protected boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (!this.touching) {
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                this.saveGestures();
            } else {
                this.cancelGestures();
            }
        } else {
            // A stroke is still open, so finishing waits for the touch handler. Back also drops
            // the list, so that deferred save sends nothing.
            this.pendingFinish = true;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.gestures = null;
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = container != null ? container.getContext() : this.getAppContext();
        final int margin = this.getPrimaryMetrics().padding;

        final FrameLayout parent = new FrameLayout(context);

        final TextView tv = new TextView(context);
        tv.setText(R.string.get_gesture_hint);
        FrameLayout.LayoutParams hint = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        hint.rightMargin = margin;
        hint.leftMargin = margin;
        parent.addView(tv, hint);

        DrawingView gestureInput = new DrawingView(context, 0xff0097a7) {
            // -1 until the first event arrives; after that it holds that event's down time, the
            // zero point for every snapshot.
            long time = -1;
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                int buttonState = event.getButtonState();
                // A pressed button other than the primary one, such as a secondary mouse button,
                // cancels recording.
                if (buttonState != MotionEvent.BUTTON_PRIMARY && buttonState != 0) {
                    cancelGestures();
                    return true;
                }

                if (this.time == -1) {
                    this.time = event.getDownTime();
                    parent.removeView(tv);
                }

                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // A down while a stroke is still open means the previous stroke never ended,
                    // so recording is cancelled.
                    if (GestureInputFragment.this.touching) {
                        cancelGestures();
                        return true;
                    }
                    GestureInputFragment.this.touching = true;
                    if (GestureInputFragment.this.pendingFinish) {
                        saveGestures();
                        return true;
                    }
                }

                MotionSnapshot snapshot = new MotionSnapshot(event, this.time);
                if (GestureInputFragment.this.gestures != null) {
                    GestureInputFragment.this.gestures.add(snapshot);
                    this.showSnapshot(snapshot);
                }

                // Lifting the finger closes the stroke. If a key asked to finish in the meantime,
                // the recording is saved now.
                if (action == MotionEvent.ACTION_UP) {
                    GestureInputFragment.this.touching = false;
                    if (GestureInputFragment.this.pendingFinish) {
                        saveGestures();
                        return true;
                    }
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    cancelGestures();
                    return true;
                }

                this.invalidate();

                return true;
            }
        };
        gestureInput.setStyle(0, 0, false);

        parent.addView(gestureInput, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return parent;
    }
}
