/*
 * A named list of Actions that reads and writes itself as the Uri.encode'd name, the entry count,
 * and then each action in turn.
 */
package app;

import android.net.Uri;

import app.util.AppUtils;
import app.util.DataStream;

public class Profile
{
	public final String name;
	public final Action[] entries;
	
	private static final Action[] EMPTY =  new Action[0];
	

	public Profile(DataStream in)
	{
		int len;
		
		this.name = Uri.decode(in.readString());
		len = in.readInt();
		
		// A count of zero or less yields the shared empty array.
		if(len > 0)
		{
			this.entries =  new Action[len];
			
			for(int i = 0; i < len; i++)
				this.entries[i] = in.readAction();
		}
		else
		{ this.entries = EMPTY; }
	}
	
	
	public Profile(String name, Action[] entries)
	{
		// A null name becomes a timestamp string and null entries become the empty array, so write
		// always has a name and an array.
		this.name = (name != null)? name : AppUtils.getTimestampString();
		this.entries = (entries != null)? entries : EMPTY;
	}
	
	
	public void write(DataStream out)
	{
		Action[] entries;
		
		out.writeString(Uri.encode(this.name)).writeInt(this.entries.length);
		entries = this.entries;
		
		for(Action a : entries)
			a.writeTo(out);
	}
}
