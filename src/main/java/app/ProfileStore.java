/*
 * Stores Profiles in an ItemStore, handing each record to Profile's stream constructor and to its
 * write method.
 */
package app;

import app.util.DataStream;

public class ProfileStore extends ItemStore<Profile>
{
	public ProfileStore(String broadcastAction, String prefsName)
	{ super(broadcastAction, prefsName); }
	
	
	@Override
	protected Profile readItem(DataStream in)
	{ return new Profile(in); }
	
	
	@Override
	protected void writeItem(DataStream out, Profile item)
	{ item.write(out); }
}
