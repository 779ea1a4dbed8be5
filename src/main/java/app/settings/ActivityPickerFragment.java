/*
 * Shows installed packages that have activities as expandable groups, and each child row is an
 * activity that becomes an Action when tapped or long-pressed. getItemCount loads the package list
 * lazily, and createEmptyView or restoreState can supply it from stored state instead.
 * onSaveInstanceState stores it again, so the same list survives recreation without reloading.
 * Child rows and their actions are always looked up through getCurrentIndex, the expanded package
 * group.
 */
package app.settings;

import android.os.Bundle;

import com.landetro.xedge.R;

import app.Action;
import app.IntPrefs;
import app.base.ItemListFragment;
import app.drawable.BadgeDrawable;
import app.util.AppCatalog;
import app.util.PackageUtils.ActivityEntry;
import app.util.PackageUtils.PackageEntry;

import java.util.List;

public class ActivityPickerFragment extends ActionPickerBase implements ItemListFragment.NamedItems {
    /**
     * Null until loaded or restored; createEmptyView shows a loading state while it stays null.
     */
    private List<PackageEntry> packages = null;

    /**
     * Converts the activity at a child position of the expanded group into the Action it stands
     * for.
     */
    private Action getActivityAt(int position) {
        ActivityEntry act = packages.get(getCurrentIndex()).getActivities()[position];
        return act.toListItem();
    }

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.select_activity);
    }

    @Override
    protected int getItemCount() {
        if (packages == null) packages = AppCatalog.getInstance(getAppContext()).getPackagesWithActivities();
        return packages.size();
    }

    @Override
    protected void onDialogResult(Bundle result, int requestCode) {
        // Only request code 1 is handled, and only the values 0 and 1 are stored; a missing key
        // reads as 0, so it is stored too.
        if (requestCode == 1) {
            int resultValue = result.getInt("result", 0);
            if ((resultValue == 0) || (resultValue == 1)) {
                try {
                    IntPrefs.getInstance().set(3, resultValue);
                    // Rebuilds the rows so they reflect the new preference value.
                    refreshItems();
                } catch (Throwable t) {
                    reportError(t);
                }
            }
        }
    }

    @Override
    protected HeaderItem createItemView(int position) {
        PackageEntry act = packages.get(position);
        HeaderItem iv = new IconItemView(act.getDrawable(), act.getLabel(), act.getPackageName());
        if (!act.isEnabled()) iv.setEnabled(false);
        return iv;
    }

    @Override
    protected HeaderItem createDetailItemView(int position) {
        ActivityEntry act = packages.get(getCurrentIndex()).getActivities()[position];
        BadgeDrawable icon = act.getDrawable();

        HeaderItem tv = new IconItemView(icon, act.getLabel(), act.getShortName());
        if (!act.isActivityEnabled()) tv.setEnabled(false);
        return tv;
    }

    @Override
    protected boolean isItemExpandable(int position) {
        return true;
    }

    @Override
    public String[] getItemNames() {
        return AppCatalog.getLabels(packages);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void restoreState(Object data) {
        packages = (List<PackageEntry>) data;
    }

    @Override
    protected void onItemClick(int position) {
        PackageEntry info = packages.get(position);
        toggleGroup(position, info.getActivities().length);
    }

    @Override
    protected ItemListFragment.EmptyState createEmptyView() {
        packages = getStoredList(PackageEntry.class);
        // Null means a stored list was found, so no loading view is needed.
        return (packages != null) ? null : new EmptyState.Loading();
    }

    @Override
    protected void onSectionExpanded(int groupPosition, int childCount) {
        // only when the group still has that many activities
        if ((groupPosition >= 0) && (groupPosition < packages.size())) {
            if (packages.get(groupPosition).getActivities().length == childCount) {
                super.onSectionExpanded(groupPosition, childCount);
            }
        }
    }

    @Override
    protected void onDetailItemClick(int position) {
        Action item = getActivityAt(position);
        applyAction(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the loaded list so createEmptyView can pick it up after recreation instead of
        // loading it again.
        setStoredObject(packages);
    }

    @Override
    protected boolean onSubItemLongClick(int position) {
        Action item = getActivityAt(position);
        showActionMenu(item);
        return true;
    }
}
