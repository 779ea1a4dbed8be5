/*
 * Tests the quick-settings tile's click path and BinderService's store and gesture command under
 * Robolectric. Tile clicks are judged by the broadcasts sent after the click, counted from a size
 * taken before it. The store test reaches the service's binder through a forwarding Binder, so the
 * read crosses the parcel path as a call from another process would. The gesture test takes the
 * service intent that sendGesture starts and runs it through a built BinderService. Before each
 * test the data folder is emptied and the tile and gesture stores are reset, so nothing from an
 * earlier test shows.
 */
package com.landetro.xedge.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.landetro.xedge.ui.ActivityMain;

import app.Action;
import app.RemoteStore;
import app.TileStore;
import app.drawable.MotionSnapshot;
import app.util.ActionBundle;
import app.util.AppConstants;
import app.util.FileUtils;
import app.util.Payload;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The quick-settings tiles and BinderService, the app's service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Robolectric's application, used both as context and for its shadow's record of broadcasts
     * and starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyDataFolder() {
        FileUtils.deleteAll(new File(AppConstants.DATA_ROOT).listFiles());
        TileStore.recycle();
        Action.GestureInjectAction.resetStore();
    }

    /** Clicks tile 3 as the system binds it; gives the broadcasts the click sent. */
    private List<Intent> clickTile(Action action) {
        // The test relies on Tile3 reading store slot 2, which is where the action is put after
        // listening starts.
        SuperTileService tile = Robolectric.buildService(SuperTileService.Tile3.class).create().get();
        tile.onStartListening();
        if (action != null) TileStore.getInstance().setTile(2, new Action.EditableAction(action));
        // Counting first lets the sublist below return only this click's broadcasts.
        int before = shadowOf(app).getBroadcastIntents().size();
        tile.onClick();
        tile.onTileRemoved(); // leaves the store; Robolectric cannot destroy a TileService
        // Recycling drops the held store, so the next test or read loads it again.
        TileStore.recycle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // A view into the shadow's list, from the first broadcast sent by the click onward.
        return sent.subList(before, sent.size());
    }

    @Test
    public void tileWithAnActionRunsItOnClick() {
        List<Intent> sent = clickTile(new Action.PackageAction("org.example.mail"));

        assertEquals(1, sent.size());
        // The action broadcast is aimed at the "android" package, where the module runs in the
        // system server.
        assertEquals(Action.PERFORM_ACTION, sent.get(0).getAction());
        assertEquals("android", sent.get(0).getPackage());
        // The tile stored an EditableAction wrapper, so the action is unwrapped before its package
        // is read.
        Action action = Action.unwrap(ActionBundle.readFromIntent(sent.get(0)));
        assertEquals("org.example.mail", ((Action.PackageAction) action).packageName);
    }

    @Test
    public void emptyTileOpensTheSettings() {
        // An empty tile sends nothing, and starts ActivityMain with extra "clicked" set to 7
        // instead.
        assertTrue(clickTile(null).isEmpty());

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("clicked", 0));
    }

    @Test
    public void fileInTheRemoteStoreIsReadBackThroughRemoteStore() {
        // Writing through asInterface on the service's own binder stores the value with a direct
        // in-process call.
        IBinder binder = Robolectric.buildService(BinderService.class).create().get().onBind(new Intent());
        String path = AppConstants.FILES_DIR + "panel_1";
        byte[] bytes = "panel".getBytes();
        RemoteStore.RemoteStoreStub.asInterface(binder).putValue(path, new Payload(path, 0L, bytes));

        // The module reads it in the system server (uid 1000), another process: through the proxy.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        };
        // The service side sees the call as coming from uid 1000, the system server's uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The connection's bindService to BinderService is answered with the forwarding binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BinderService.class), remote);
        RemoteStore.RemoteStoreConnection connection = new RemoteStore.RemoteStoreConnection(app);
        List<Payload> read = new ArrayList<>();
        // fetch only runs once the connection is made. Idling the main looper delivers that
        // callback.
        connection.runWhenConnected(() -> read.add((Payload) connection.fetch(path)));
        shadowOf(Looper.getMainLooper()).idle();

        // read.get(0) throws if the callback never ran, so an unconnected store fails here.
        assertArrayEquals(bytes, read.get(0).readBytes());
    }

    @Test
    public void gestureSentToTheServiceIsSavedAmongTheRecords() {
        long down = SystemClock.uptimeMillis();
        ArrayList<MotionSnapshot> records = new ArrayList<>();
        records.add(new MotionSnapshot(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 20, 0), down));
        // The up snapshot is 50 ms after the down, the offset expected on the saved gesture.
        records.add(new MotionSnapshot(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 90, 20, 0), down));
        // sendGesture starts BinderService with a command, and only running that command saves the
        // gesture.
        BinderService.sendGesture(app, true, records);

        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(BinderService.class.getName(), command.getComponent().getClassName());
        // startCommand is given flags 0 and start id 1.
        Robolectric.buildService(BinderService.class, command).create().startCommand(0, 1);

        List<Action.GestureInjectAction> saved = Action.GestureInjectAction.getAll();
        assertEquals(1, saved.size());
        // true was passed to sendGesture, and the saved gesture must report it as alternate. Its
        // offset of 50 is the up time minus the down time.
        assertTrue(saved.get(0).isAlternate());
        assertEquals(50, saved.get(0).getTimeOffset());
    }
}
