/*
 * Base for shared objects that publish their changes as broadcasts under one action string and
 * apply the broadcasts they receive through handleBroadcast.
 */
package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import app.util.AppConstants;

import static app.util.DebugLog.logThrowable;

public abstract class BroadcastHub implements AppConstants
{
	private final String action;
	private BroadcastReceiver receiver = null;


	BroadcastHub(String action) { this.action = action; }
	
	
	protected abstract void handleBroadcast(Intent intent);
	
	
	protected void broadcast(Context context, Intent intent)
	{
		// Every outgoing intent gets this hub's action and is limited to the package named
		// "android".
		intent.setAction(this.action).setPackage("android");
		context.sendBroadcast(intent);
	}
	
	
	public void register(Context context, Handler handler)
	{
		try
		{
			context.registerReceiver(receiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Errors thrown while applying a broadcast are logged, so the receiver keeps
					// working; delivery runs on the given Handler's thread.
					try { handleBroadcast(intent); }
					catch(Throwable e) { logThrowable(e); }
				}
			}, new IntentFilter(this.action), null, handler);
		}
		catch(Throwable e) { logThrowable(e); }
	}
}
