/*
 * Mirrors on/off feature flags as one int of bits, kept in step across processes by a
 * STATE_CHANGED broadcast. setFlag updates the bits and sends them unless they equal the last
 * value sent. A received broadcast replaces the bits and calls the listener registered for each
 * changed bit. Callers' flag numbers are mapped to single bits by flagToBit, and listeners are
 * stored per tile name in a table indexed through TileStore.
 */
package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.util.AppConstants;

import static app.util.DebugLog.logThrowable;

/**
 * Keep bit flags shared through broadcasts and notify changes via listeners.
 * API:
 *
 * Create instance:
 *     public FeatureFlags.BitListener listener = new FeatureFlags.BitListener() {...};
 *     FeatureFlags features = new FeatureFlags(context);
 *
 * Register or unregister broadcast receiver:
 *     features.register();
 *     features.unregister();
 *
 * Use:
 *     boolean value = features.isEnabled(flag, defaultValue);
 *
 * Be notified of changes of a flag (called in UI thread):
 *     features.addListener(key, flag, listener);
 *
 * Remove the listener added previously:
 *     features.removeListener(key);
 *
 * Change a flag and broadcast the new state:
 *     features.setFlag(flag, state);
 *
 * Broadcast the current flags again:
 *     features.reset();
 */
@SuppressWarnings({ "MagicNumber", "PublicInnerClass" })
public class FeatureFlags
{
	public interface BitListener { void onChanged(boolean state); }


	private static final String ACTION_STATE = AppConstants.ACTION_PREFIX + "STATE_CHANGED";

	final private Context context;

	// bits is the current state and sentBits the last state broadcast or received; broadcastBits
	// sends only when the two differ.
	private int bits = 0;
	private int sentBits = 0;

	final private ListenerTable listeners = new ListenerTable();


	public FeatureFlags(Context context) { this.context = context; }


	public static boolean isSupported(final int flag) { return (flagToBit(flag) > 0); }


	//region Private methods
	private void broadcastBits()
	{
		if(this.sentBits == this.bits) return;

		final Intent intent = new Intent(ACTION_STATE).putExtra("bits", this.bits);

		try
		{
			// The same intent goes first to the system UI package and then to this app's package.
			// sentBits is updated only after both sends succeed, so after a failure the next call
			// tries again.
			intent.setPackage("com.android.systemui");
			this.context.sendBroadcast(intent);
			intent.setPackage(AppConstants.PACKAGE_NAME);
			this.context.sendBroadcast(intent);
			this.sentBits = this.bits;
		}
		catch(Throwable e) { logThrowable(e); }
	}


	// Each supported flag number owns one bit from 0x1 to 0x100; any other number returns -1,
	// which callers treat as unsupported.
	private static int flagToBit(final int flag)
	{
		switch(flag)
		{
			case 29: return 0x00000001;
			case 73: return 0x00000002;
			case 30: return 0x00000004;
			case 32: return 0x00000008;
			case 33: return 0x00000010;
			case 31: return 0x00000020;
			case 97: return 0x00000040;
			case 34: return 0x00000080;
			case 35: return 0x00000100;
		}

		return -1;
	}
	//endregion


	private static class ListenerTable
	{
		/**
		 * Slots are indexed by TileStore.indexOf(name), one for each entry of TileStore.tileIds;
		 * ids holds the bit each slot watches, not the caller's flag number.
		 */
		private BitListener[] listeners = null;
		private int[] ids = null;
		/**
		 * Number of filled slots, which lets notifyFlag and the receiver skip all work when no
		 * listener is set.
		 */
		private int count = 0;


		void put(final String name, final int flag, final BitListener listener)
		{
			final int pos = TileStore.indexOf(name);

			if(pos < 0) return;

			if(this.listeners == null)
			{
				this.listeners = new BitListener[TileStore.tileIds.length];
				this.ids = new int[this.listeners.length];
			}

			// Replacing an existing listener first undoes its count, so the increment below leaves
			// count unchanged.
			if(this.listeners[pos] != null) this.count--;

			this.listeners[pos] = listener;
			this.ids[pos] = flag;

			this.count++;
		}


		void notifyFlag(final int flag, final boolean state)
		{
			if(this.count <= 0) return;

			// Several names may watch the same bit, and each of them is called.
			for(int i=0; i<this.ids.length; i++) if(this.ids[i] == flag)
				if(this.listeners[i] != null) this.listeners[i].onChanged(state);
		}


		void remove(final String name)
		{
			final BitListener[] listeners;
			BitListener listener;

			if(this.listeners == null) return;

			final int pos = TileStore.indexOf(name);

			if(pos < 0) return;

			listeners = this.listeners;
			listener = listeners[pos];

			listeners[pos] = null;

			// Decrements only when the slot held a listener, so removing an unknown or empty name
			// changes nothing.
			if(listener != null) this.count--;
		}
	}


	//region Public methods
	public void register()
	{
		final BroadcastReceiver receiver;

		this.receiver = receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				int newBits, changedBits;

				if(!ACTION_STATE.equals(intent.getAction())) return;

				// A missing extra reads as -1 and is ignored, as is a value equal to the current
				// bits.
				newBits = intent.getIntExtra("bits", -1);

				if((newBits < 0) || (FeatureFlags.this.bits == newBits)) return;

				changedBits = newBits ^ FeatureFlags.this.bits;
				FeatureFlags.this.bits = newBits;
				// Setting sentBits to the received value stops broadcastBits from sending it
				// straight back.
				FeatureFlags.this.sentBits = newBits;

				if(FeatureFlags.this.listeners.count > 0) try
				{
					// Walks bits 0 to 30, notifying once per changed bit with that bit's new
					// state, and stops as soon as none remain. Old 0x5 and new 0x3 give changes
					// 0x6, so listeners of 0x2 get true and listeners of 0x4 get false.
					for(int flag = 1, i = 0; i < 31; i++, flag <<= 1)
					{
						if((changedBits & flag) != 0)
						{
							changedBits ^= flag;
							FeatureFlags.this.listeners.notifyFlag(flag, (newBits & flag) != 0);
						}

						if(changedBits == 0) return;
					}
				}
				catch(Throwable e) { logThrowable(e); }
			}
		};

		try
		{
			this.context.registerReceiver(receiver, new IntentFilter(ACTION_STATE));
			// Sends code 21 through Action.BroadcastAction once the receiver is in place;
			// unregister sends the same code before removing it.
			Action.BroadcastAction.sendCode(this.context, 21);
		}
		catch(Throwable e) { logThrowable(e); }
	}


	public void unregister()
	{
		if(this.receiver != null) try
		{
			Action.BroadcastAction.sendCode(this.context, 21);
			this.context.unregisterReceiver(this.receiver);
			this.receiver = null;
		}
		catch(Throwable ignore) { }
	}


	@SuppressWarnings("BooleanParameter")
	public boolean isEnabled(final int flag, final boolean defaultValue)
	{
		final int bit = flagToBit(flag);

		// Unsupported flags give the caller's default instead of a bit test.
		if(bit <= 0) return defaultValue;

		return ((bit & this.bits) != 0);
	}


	/**
	 * The listeners are called in UI thread.
	 */
	public void addListener(final String key, final int flag, final BitListener listener)
	{
		final int bit = flagToBit(flag);

		if(bit <= 0) return;

		this.listeners.put(key, bit, listener);
	}


	@SuppressWarnings("BooleanParameter")
	public void setFlag(int flag, boolean state)
	{
		flag = flagToBit(flag);

		if(flag <= 0) return;

		// The local bits change before the broadcast, so isEnabled reflects the new state even if
		// sending fails.
		this.bits = (state)? (this.bits | flag) : (this.bits & ~(flag));
		this.broadcastBits();
	}


	public void removeListener(String key)
	{ this.listeners.remove(key); }


	public void reset()
	{
		// Forgets what was sent so that the current bits go out again; when the bits are 0 they
		// still equal sentBits and nothing is sent.
		this.sentBits = 0;
		this.broadcastBits();
	}
	//endregion


	private BroadcastReceiver receiver = null;
}
