/*
 * Keeps six int settings in a FileStore behind one process-wide instance, loading them on first
 * use and rewriting all six whenever set changes one of them.
 */
package app;

import app.util.AppConstants;
import app.util.FileStore;

public class IntPrefs implements AppConstants
{
	private final FileStore prefs = new FileStore(INT_PREFS_NAME);
	/**
	 * Keys given to get and set index this array directly, so only 0 to 5 are valid.
	 */
	private final int[] values = new int[6];

	private static IntPrefs instance = null;


	private IntPrefs() { this.load(); }

	public static IntPrefs getInstance()
	{
		synchronized(IntPrefs.class)
		{
			if(instance == null) instance = new IntPrefs();

			return instance;
		}
	}

	public static void reset()
	{
		synchronized(IntPrefs.class) { instance = null; }
	}

	private void save()
	{
		final FileStore prefs = this.prefs;
		final int[] values = this.values;

		prefs.allocate();

		for(int i=0; i<6; i++) prefs.writeInt(values[i]);

		prefs.flush();
	}


	public int get(int key) { return this.values[key]; }


	public void load()
	{
		final FileStore prefs = this.prefs;
		final int[] values = this.values;

		if(prefs.load()) for(int i=0; i<6; i++) values[i] = prefs.readInt();

		prefs.clear();
	}


	public void set(int key, int value)
	{
		// Writes only on a real change, so setting the same value again costs no file write.
		if(this.values[key] != value)
		{
			this.values[key] = value;
			this.save();
		}
	}
}
