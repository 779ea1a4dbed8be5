/*
 * Records one touch event as a compact, serialisable value. It keeps the raw action, the time
 * offset from the gesture's down time, and each pointer's id and integer coordinates. Snapshots
 * are built from a live MotionEvent or read back from a DataStream, which holds what save wrote in
 * the same field order. Parcels are handled by wrapping them in a ParcelStream. toMotionEvent
 * rebuilds a finger touchscreen event, so a recorded gesture can be replayed against a new time
 * base.
 */
package app.drawable;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;

import app.util.DataStream;
import app.util.ParcelStream;

public class MotionSnapshot implements Parcelable {
    public static final Parcelable.Creator<MotionSnapshot> CREATOR = new Parcelable.Creator<MotionSnapshot>() {
        @Override public MotionSnapshot createFromParcel(Parcel parcel)
        {
            ParcelStream p = new ParcelStream(parcel);
            p.isReadable();
            MotionSnapshot s = new MotionSnapshot(p);
            p.release();
            return s;
        }
        @Override public MotionSnapshot[] newArray(int size)
        {
            return new MotionSnapshot[size];
        }
    };

    // Event time relative to the down time
    public final int duration;
    /**
     * The raw action, pointer index bits included, so both the action and its pointer can be
     * decoded later.
     */
    public final int action;
    public final Pointer[] pointers;

    public static class Pointer {
        public int id;
        /**
         * Coordinates are truncated towards zero when stored, so 12.7 becomes 12 and sub-pixel
         * precision is lost.
         */
        public int x;
        public int y;

        public Pointer(int id, float x, float y) {
            this.id = id;
            this.x = (int) x;
            this.y = (int) y;
        }
    }

    // MotionEvent constructor
    public MotionSnapshot(MotionEvent event, long downTime) {
        // Event times are in milliseconds, so the int offset holds any realistic gesture length.
        duration = (int) (event.getEventTime() - downTime);
        action = event.getAction();
        int count = event.getPointerCount();
        pointers = new Pointer[count];
        for (int i=0; i < count; ++i)
            pointers[i] = new Pointer(event.getPointerId(i), event.getX(i), event.getY(i));
    }

    // Reads a snapshot from a data stream
    public MotionSnapshot(DataStream s) {
        // Reads in exactly the order save writes: duration, action, count, then id, x and y for
        // each pointer.
        duration = s.readInt();
        action = s.readInt();
        int count = s.readInt();
        pointers = new Pointer[count];
        for (int i=0; i < count; ++i)
            pointers[i] = new Pointer(s.readInt(), s.readInt(), s.readInt());
    }

    /**
     * Shared scratch buffers with ten entries. A snapshot with more than ten pointers cannot be
     * converted.
     */
    private final static MotionEvent.PointerProperties[] pointerProperties = {
        new MotionEvent.PointerProperties(),
        new MotionEvent.PointerProperties(),
        new MotionEvent.PointerProperties(),
        new MotionEvent.PointerProperties(),
        new MotionEvent.PointerProperties(),
        new MotionEvent.PointerProperties(),
        new MotionEvent.PointerProperties(),
        new MotionEvent.PointerProperties(),
        new MotionEvent.PointerProperties(),
        new MotionEvent.PointerProperties(),
    };
    private final static MotionEvent.PointerCoords[] pointerCoords = {
        new MotionEvent.PointerCoords(),
        new MotionEvent.PointerCoords(),
        new MotionEvent.PointerCoords(),
        new MotionEvent.PointerCoords(),
        new MotionEvent.PointerCoords(),
        new MotionEvent.PointerCoords(),
        new MotionEvent.PointerCoords(),
        new MotionEvent.PointerCoords(),
        new MotionEvent.PointerCoords(),
        new MotionEvent.PointerCoords(),
    };

    // Reuses the shared pointer buffers above, so it is not thread-safe
    public android.view.MotionEvent toMotionEvent(long eventTime, long downTime) {
        // Each pointer is reported as a finger with its stored id and coordinates.
        for (int i = 0; i < pointers.length; i++) {
            pointerProperties[i].id = pointers[i].id;
            pointerProperties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pointerCoords[i].x = pointers[i].x;
            pointerCoords[i].y = pointers[i].y;
        }
        // Pass the replay's down time as both arguments to keep the original spacing: duration 120
        // places the event at downTime + 120. The caller owns the obtained event.
        return android.view.MotionEvent.obtain(downTime, eventTime + duration, action, pointers.length, pointerProperties, pointerCoords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Writes ints in the order the DataStream constructor reads them.
     */
    public void save(DataStream s) {
        s.writeInt(duration);
        s.writeInt(action);
        s.writeInt(pointers.length);
        for (Pointer p : pointers)
            s.writeInt(p.id).writeInt(p.x).writeInt(p.y);
    }

    // Parcelable
    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel parcel, int flags)
    {
        ParcelStream p = new ParcelStream(parcel).asWriter();
        save(p);
        p.close();
    }
}
