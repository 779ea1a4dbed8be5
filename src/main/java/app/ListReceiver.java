/*
 * Requests a list by broadcast and hands it once to the subclass through onListChanged. When the
 * module is active, the constructor registers a receiver for the WIFI_LIST_ACTION broadcast and
 * sends request code 9. The first reply unregisters that receiver and passes the reply's "list"
 * string array along. When the module is inactive, onListChanged(null) runs at once, inside this
 * constructor and so before any subclass field initialisers have run.
 */
package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import app.util.DebugLog;

import com.landetro.xedge.ApplicationMain;

public abstract class ListReceiver {
    private Context context;
    private BroadcastReceiver receiver = null;

    public ListReceiver(Context context) {
        this.context = context;
        if (ApplicationMain.isModuleActivated()) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Unregistering before the callback makes delivery one-shot. A throwable from
                    // the subclass is logged instead of escaping onReceive.
                    unregister();
                    try {
                        onListChanged(intent.getStringArrayExtra("list"));
                    } catch (Throwable e) {
                        DebugLog.logThrowable(e);
                    }
                }
            };
            context.registerReceiver(receiver, new IntentFilter(Action.BroadcastAction.WIFI_LIST_ACTION));
            Action.BroadcastAction.sendCode(context, 9);
        } else {
            onListChanged(null);
        }
    }

    protected abstract void onListChanged(String[] list);

    /**
     * After the first call the receiver is null, so later calls do nothing. Dropping the context
     * releases the reference it held.
     */
    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
            context = null;
        }
    }
}
