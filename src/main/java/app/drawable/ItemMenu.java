/*
 * Implements a minimal Menu that keeps its items in a list sorted by their order value, for
 * callbacks that fill an action menu. Only the four-argument add methods store items. findItem,
 * getItem, removeItem, size and hasVisibleItems all read that one list, and clear empties it.
 * Submenus, groups, shortcuts and intent options are not supported and return null, zero, false or
 * nothing. MenuItemImpl keeps only an id, an order and a settable title, and accepts its other
 * setters without effect.
 */
package app.drawable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

class ItemMenu implements Menu {

	private final Context context;
	
	/**
	 * Returned by the title-only add methods; it is never put in items, so those calls leave the
	 * menu unchanged.
	 */
	private final MenuItemImpl placeholderItem = new MenuItemImpl(0, 0, "");
	private final ArrayList<MenuItemImpl> items = new ArrayList<MenuItemImpl>(4);
	
	ItemMenu(Context context) {
		this.context = context;
	}
	
	@Override
	public MenuItem add(int titleId) {
		return placeholderItem;
	}

	@Override
	public MenuItem add(CharSequence title) {
		return placeholderItem;
	}

	/**
	 * Resolves the string resource through the menu's context, then stores the item like the
	 * CharSequence overload.
	 */
	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleId) {
		return add(groupId, itemId, order, context.getText(titleId));
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		final MenuItemImpl item = new MenuItemImpl(itemId, order, title);
		
		// NOTE: The following code adds the items using menu order "ordered by order".
		final int itemCount = items.size();
		// Scans from the end for the last item whose order is at most the new one and inserts
		// after it. With orders [0, 2, 2, 5], adding order 2 skips 5, stops at the second 2 and
		// inserts at index 3, so equal orders keep the order they were added in. If the list is
		// empty or every order is larger, the item goes to index 0.
		for (int i = itemCount - 1; i >= 0; --i) {
			if (items.get(i).order <= order) {
				items.add(i+1, item);
				return item;
			}
		}
		items.add(0, item);
		return item;
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
		return 0;
	}

	@Override
	public SubMenu addSubMenu(int titleId) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(CharSequence title) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleId) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		return null;
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public void close() {

	}

	@Override
	public MenuItem findItem(int id) {
		// Item ids are not kept unique, so this returns the earliest matching item in list order,
		// or null.
		for (MenuItemImpl item : items) {
			if (item.itemId == id) {
				return item;
			}
		}
		return null;
	}

	@Override
	public MenuItem getItem(int index) {
		// An index at or past the end gives null instead of an exception.
		return (
				index < items.size()
				? items.get(index)
				: null
				);
	}

	@Override
	public boolean hasVisibleItems() {
		// Counts any stored item, even though the items report isVisible as false.
		return (items.size() > 0);
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	@Override
	public void removeGroup(int group) {
		
	}
	
	@Override
	public void removeItem(int id) {
		// Searches from the end, so with duplicate ids only the last matching item is removed.
		for (int i = items.size() - 1; i >= 0; --i) {
			if (items.get(i).itemId == id) {
				items.remove(i);
				return;
			}
		}
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
		
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
		
	}
	
	@Override
	public void setGroupVisible(int group, boolean visible) {
		
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
		
	}
	
	@Override
	public int size() {
		return items.size();
	}

	
	/**
	 * Non-static so that setTitle(int) can resolve resources through the enclosing menu's context.
	 */
	private final class MenuItemImpl implements MenuItem {

		private final int itemId;
		private final int order;
		
		private CharSequence title;
		
		MenuItemImpl(int itemId, int order, CharSequence title) {
			this.itemId = itemId;
			this.order = order;
			this.title = title;
		}
		
		@Override
		public boolean collapseActionView() {
			return false;
		}

		@Override
		public boolean expandActionView() {
			return false;
		}

		@Override
		public ActionProvider getActionProvider() {
			return null;
		}

		@Override
		public View getActionView() {
			return null;
		}

		@Override
		public char getAlphabeticShortcut() {
			return 0;
		}

		/**
		 * The group id given to add is not stored, so every item reports group 0.
		 */
		@Override
		public int getGroupId() {
			return 0;
		}

		@Override
		public Drawable getIcon() {
			return null;
		}

		@Override
		public Intent getIntent() {
			return null;
		}

		@Override
		public int getItemId() {
			return itemId;
		}

		@Override
		public ContextMenu.ContextMenuInfo getMenuInfo() {
			return null;
		}

		@Override
		public char getNumericShortcut() {
			return 0;
		}

		@Override
		public int getOrder() {
			return order;
		}

		@Override
		public SubMenu getSubMenu() {
			return null;
		}

		@Override
		public CharSequence getTitle() {
			return title;
		}

		@Override
		public CharSequence getTitleCondensed() {
			return null;
		}

		@Override
		public boolean hasSubMenu() {
			return false;
		}

		@Override
		public boolean isActionViewExpanded() {
			return false;
		}

		@Override
		public boolean isCheckable() {
			return false;
		}

		@Override
		public boolean isChecked() {
			return false;
		}

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public boolean isVisible() {
			return false;
		}

		@Override
		public MenuItem setActionProvider(ActionProvider actionProvider) {
			return this;
		}

		@Override
		public MenuItem setActionView(int resId) {
			return this;
		}

		@Override
		public MenuItem setActionView(View view) {
			return this;
		}

		@Override
		public MenuItem setAlphabeticShortcut(char alphaChar) {
			return this;
		}

		@Override
		public MenuItem setCheckable(boolean checkable) {
			return this;
		}

		@Override
		public MenuItem setChecked(boolean checked) {
			return this;
		}

		@Override
		public MenuItem setEnabled(boolean enabled) {
			return this;
		}

		@Override
		public MenuItem setIcon(int iconRes) {
			return this;
		}

		@Override
		public MenuItem setIcon(Drawable icon) {
			return this;
		}

		@Override
		public MenuItem setIntent(Intent intent) {
			return this;
		}

		@Override
		public MenuItem setNumericShortcut(char numericChar) {
			return this;
		}

		@Override
		public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
			return this;
		}

		@Override
		public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
			return this;
		}

		@Override
		public MenuItem setShortcut(char numericChar, char alphaChar) {
			return this;
		}

		@Override
		public void setShowAsAction(int actionEnum) {
			
		}

		@Override
		public MenuItem setShowAsActionFlags(int actionEnum) {
			return this;
		}

		/**
		 * The resource text is looked up at once and stored; later resource changes are not
		 * reflected.
		 */
		@Override
		public MenuItem setTitle(int title) {
			this.title = context.getText(title);
			return this;
		}

		@Override
		public MenuItem setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		@Override
		public MenuItem setTitleCondensed(CharSequence title) {
			return this;
		}

		@Override
		public MenuItem setVisible(boolean visible) {
			return this;
		}
	}
}
