/*
 * Lists installed packages as icon rows for subclasses to act on. The package list is shared state
 * that can arrive three ways: as a stored object picked up in createEmptyView or restoreState, or
 * through a lazy catalog load in getItemCount. onSaveInstanceState stores it once, so a recreated
 * fragment can reuse it instead of loading again.
 */
package app.settings;

import android.os.Bundle;

import app.base.ItemListFragment;
import app.util.AppCatalog;
import app.util.PackageUtils.PackageEntry;

import java.util.List;

public abstract class AbstractTileListFragment extends ItemListFragment implements ItemListFragment.NamedItems
{
    protected List<PackageEntry> items;

    @Override
    protected int getItemCount() {
        // The list is loaded here only if no stored list arrived first; getPackages is called with
        // false.
        if (items == null)
            items = AppCatalog.getInstance(getActivity()).getPackages(false);
        return items.size();
    }

    @Override
    protected HeaderItem createItemView(int index) {
        PackageEntry entry = items.get(index);
        HeaderItem item = new IconItemView(entry.getDrawable(), entry.getLabel(), entry.getPackageName());
        if (!entry.isEnabled())
            item.setEnabled(false);

        return item;
    }

    @Override
    public final String[] getItemNames() {
        return AppCatalog.getLabels(items);
    }

    @Override
    protected void restoreState(Object data) {
        items = (List<PackageEntry>)data;
    }

    @Override
    protected EmptyState createEmptyView() {
        items = getStoredList(PackageEntry.class);
        // The result is null when a stored list was found; otherwise it is a loading placeholder.
        return items != null ? null : new EmptyState.Loading();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is stored only when nothing is stored yet, so repeated saves do not replace the
        // object.
        if ((items != null) && (getStoredObject() == null))
            setStoredObject(items);
        super.onSaveInstanceState(outState);
    }

}
