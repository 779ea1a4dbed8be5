/*
 * Shows every activity from AppCatalog as an icon row and applies the tapped one as the action
 * through ActionPickerBase. The list loads lazily on the first count and is kept across recreation
 * through the stored-object mechanism. A loading placeholder shows until the list exists.
 */
package app.settings;

import android.os.Bundle;

import com.landetro.xedge.R;

import app.base.ItemListFragment;
import app.util.AppCatalog;
import app.util.PackageUtils;

import java.util.List;

public class AppSelectFragment extends ActionPickerBase implements ItemListFragment.NamedItems {
    private List<PackageUtils.ResolvedEntry> apps;

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.select_app);
    }

    @Override
    protected int getItemCount() {
        // Loaded only once, and a list already restored by createEmptyView or restoreState is
        // reused. Every other method here reads apps after this first count.
        if (apps == null) {
            apps = AppCatalog.getInstance(getAppContext()).getAllActivities();
        }
        return apps.size();
    }

    @Override
    protected void onDialogResult(Bundle result, int reqCode) {}

    @Override
    protected HeaderItem createItemView(int index) {
        PackageUtils.ResolvedEntry app = apps.get(index);
        HeaderItem item = new IconItemView(app.getDrawable(), app.getLabel(), null);
        // Disabled entries stay in the list but their row is disabled.
        if (!app.isEnabled()) item.setEnabled(false);
        return item;
    }

    @Override
    public String[] getItemNames() {
        // Labels come from the same list, so names line up with row indexes.
        return AppCatalog.getLabels(apps);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void restoreState(Object state) {
        apps = (List<PackageUtils.ResolvedEntry>) state;
    }

    @Override
    protected void onItemClick(int index) {
        applyAction(apps.get(index).toListItem());
    }

    @Override
    protected boolean onItemLongClick(int index) {
        // Only indexes inside the list open the action menu; any other index goes to the base
        // class.
        if (index < apps.size()) {
            showActionMenu(apps.get(index).toListItem());
            return true;
        }
        return super.onItemLongClick(index);
    }

    @Override
    protected EmptyState createEmptyView() {
        apps = getStoredList(PackageUtils.ResolvedEntry.class);
        // When a stored list was found, no empty view is needed; otherwise the loading state
        // shows.
        return apps != null ? null : new EmptyState.Loading();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the list so a recreated fragment can skip reloading it.
        setStoredObject(apps);
    }
}
