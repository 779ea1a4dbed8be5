/*
 * Keeps an ordered id-to-item map in a FileStore and, when given an action, tells other processes
 * about each change by broadcast. Every edit updates the map and rewrites the whole store with
 * persist. Adds and changes then broadcast command 1 with the id and the item; deletes broadcast
 * command 2 with the id. handleBroadcast applies those commands to the receiving map. Subclasses
 * supply readItem and writeItem, which must mirror each other because both the file and the
 * broadcasts use them.
 */
package app;

import android.content.Context;
import android.content.Intent;

import app.util.ActionBundle;
import app.util.AppUtils;
import app.util.DataStream;
import app.util.FileStore;
import app.util.ListMultimap;

import java.util.ArrayList;

public abstract class ItemStore<T> extends BroadcastHub
{
	private ListMultimap<Integer,T> items;
	private final FileStore store;
	/**
	 * False when the action is null; edits are then saved but never broadcast.
	 */
	private final boolean broadcastEnabled;
	
	
	ItemStore(String action, String storeName)
	{
		super(action);
		this.broadcastEnabled = (action != null);
		this.store = new FileStore(storeName);
		this.load();
	}

	
	public int add(Context context, T item)
	{
		int id;
		final ListMultimap<Integer,T> list = this.items;
		
		// pick an id that is not in use yet
		do
		{
			// Ids are the current time in seconds; while that second is taken, the loop calls
			// again until the clock reaches a free value.
			id = AppUtils.nowSeconds();
		}
		while(list.containsKey(id));
		
		list.put(id, item);
		this.persist();
		this.broadcastChange(context, id, item);
		
		return id;
	}
	
	
	public int insertAt(Context context, int pos, T item)
	{
		final int id;
		final ListMultimap<Integer,T> list;
		{
			int t;
			list = this.items;
			
			do
			{
				t = AppUtils.nowSeconds();
			}
			while(list.containsKey(t));
			
			id = t;
			list.put(id, item);
		}
		
		// The new item is moved one swap at a time from wherever put placed it to pos, so pos must
		// be a valid index in the grown map.
		final int k = list.indexOfKey(id);
		
		if(k < pos)
		{
			for(int m = k; m < pos; m++)
				list.moveDown(m);
		}
		else if(k > pos)
		{
			for(int m = k; m > pos; m--)
				list.moveUp(m);
		}
		
		this.persist();
		this.broadcastChange(context, id, item);
		
		return id;
	}
	
	
	public T get(int id) { return this.items.get(id); }
	
	
	public ArrayList<Integer> ids() { return this.items.keyList(); }
	
	
	public void moveDownById(int id)
	{
		final int pos = this.items.indexOfKey(id);
		
		if(pos < 0) return;
		
		this.items.moveDown(pos);
		this.persist();
	}
	
	
	public void moveDownAt(int pos)
	{
		this.items.moveDown(pos);
		this.persist();
	}
	
	
	public void moveUpById(int id)
	{
		final int pos = this.items.indexOfKey(id);
		
		if(pos < 0) return;
		
		this.items.moveUp(pos);
		this.persist();
	}
	
	
	public void moveUpAt(int pos)
	{
		this.items.moveUp(pos);
		this.persist();
	}
	
	
	public void load()
	{
		final ListMultimap<Integer,T> items = new ListMultimap<Integer,T>();
		
		// Each record is an int id followed by readItem's data; a store that does not load gives
		// an empty map.
		if(this.store.load())
			do { items.put(this.store.readInt(), this.readItem(store)); }
			while(this.store.hasMore());
		
		this.store.clear();
		this.items = items;
	}
	
	
	public void deleteById(Context context, int id)
	{
		// An unknown id gives index -1, which deleteAt ignores.
		this.deleteAt(context, this.items.indexOfKey(id));
	}
	
	
	public void deleteAt(Context context, int pos)
	{
		int id;
		
		if(pos < 0) return;
		
		// The id is read before removal because the delete broadcast needs it.
		id = this.items.keyAt(pos);
		
		this.items.removeAt(pos);
		this.persist();
		
		if(this.broadcastEnabled)
		{
			final Intent intent = new Intent();
			
			new ActionBundle(intent).start()
				.writeInt(2).writeInt(id)
				.save();
			
			this.broadcast(context, intent);
		}
	}
	
	
	@Override
	protected void handleBroadcast(Intent intent)
	{
		final ActionBundle data = new ActionBundle(intent);
		int cmd;
		
		if(data.load())
		{
			// Received changes update only the in-memory map, since the sender has already called
			// persist; unknown command values are ignored.
			cmd = data.readInt();
			
			// 1: item added or changed, 2: item deleted
			if(cmd == 1) this.items.put(data.readInt(), this.readItem(data));
			else if(cmd == 2) this.items.remove(data.readInt());
		}
		
		data.release();
	}
	
	
	private void persist()
	{
		final FileStore store = this.store;
		final ListMultimap<Integer,T> list = this.items;
		final int len;
		
		// The whole store is rewritten on every edit, with each record made of the id, the item
		// and endRecord, in the order load reads them.
		store.allocate();
		len = list.size();
		
		for(int i = 0; i < len; i++)
		{
			store.writeInt(list.keyAt(i));
			this.writeItem(store, list.valueAt(i));
			store.endRecord();
		}
		
		store.flush();
	}
	
	
	public void putAt(Context context, int id, T item)
	{
		// Stores the item under the caller's id instead of generating one.
		this.items.put(id, item);
		this.persist();
		this.broadcastChange(context, id, item);
	}
	
	
	public void setAt(Context context, int pos, T item)
	{
		this.items.setValueAt(pos, item);
		this.persist();
		// The key is taken from pos so that the broadcast carries the id of the replaced item.
		this.broadcastChange(context, this.items.keyAt(pos), item);
	}
	
	
	public int size() { return this.items.size(); }
	
	
	public T getAt(int pos) { return this.items.valueAt(pos); }
	
	
	protected abstract T readItem(DataStream in);
	
	
	protected abstract void writeItem(DataStream out, T item);
	
	
	private void broadcastChange(Context context, int id, T item)
	{
		if(this.broadcastEnabled)
		{
			final Intent intent = new Intent();
			final ActionBundle out = new ActionBundle(intent).start();
			
			out.writeInt(1).writeInt(id);
			this.writeItem(out, item);
			out.save();
			
			this.broadcast(context, intent);
		}
	}
}
