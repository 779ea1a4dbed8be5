/*
 * Edits per-package triggers in AppTriggerStore. Each package is a group, and its child rows are
 * the event types, each showing the action stored for that package and event. Tapping a child
 * opens ActionPickerFragment with request code 1, and onActionResult stores the picked action and
 * updates the group highlight and the child row. The delete icon asks for confirmation with
 * request code 2 and then clears the stored triggers. getItemCount loads the package list, or
 * stored state supplies it, and it is saved for recreation.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedge.R;

import app.Action;
import app.AppTriggerStore;
import app.base.ConfirmDialog;
import app.base.ItemListFragment;
import app.util.AppCatalog;
import app.util.PackageUtils.PackageEntry;

import java.util.List;

public class AppStatePickerFragment extends ActionEditorBase implements ActionPickerFragment.IconEditable, ItemListFragment.NamedItems {
    private AppTriggerStore appStateStore;
    /**
     * Row labels and event types share indexes: child row i shows labelResIds[i] and edits
     * eventTypes[i].
     */
    private static final int[] labelResIds = AppTriggerStore.eventLabels;
    private static final int[] eventTypes = AppTriggerStore.eventTypes;
    private List<PackageEntry> packages;

    private void onClearAllClicked(View v) {
        // With nothing to clear, no confirmation is shown.
        if (appStateStore.isEmpty()) return;

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setMessage(getTextRes(R.string.check_clear_all));
        showDialog(dialog, 2);
    }

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.app_state);
        setActionIcon(R.drawable.ic_delete,  this::onClearAllClicked);
    }

    @Override
    protected int getItemCount() {
        // createItemView and createDetailItemView read the store, so it is fetched alongside the
        // package list.
        appStateStore = AppTriggerStore.getInstance();
        if (packages == null) packages = AppCatalog.getInstance(getAppContext()).getPackages(false);
        return packages.size();
    }

    @Override
    protected void onActionResult(Bundle result, int requestCode) {
        Action action;
        Context context;
        switch (requestCode) {
            case 1:
                action = result.getParcelable("result");
                if (action == null) break;
                int groupPosition = getCurrentIndex();
                // The slot is the child row that opened the picker, so the stored event matches
                // the tapped row.
                int childPosition = getSelectedSlot();
                try {
                    String name = packages.get(groupPosition).getPackageName();
                    // The child row index picks the event type; eventTypes and labelResIds must
                    // line up index for index.
                    int eventType = eventTypes[childPosition];
                    appStateStore.putTrigger(getAppContext(), name, eventType, action);

                    IconItemView itemView = (IconItemView) getItemView(groupPosition);
                    // The group stays highlighted while the package has a trigger for any event.
                    boolean hasValue = appStateStore.hasTrigger(name);
                    itemView.setHighLight(hasValue);

                    itemView = (IconItemView) getItemViewAt(childPosition);
                    itemView.setImageDrawable(getActionIcon(action));
                    itemView.setSubText(action.getLabel(itemView.getContext()));
                } catch (Throwable t) { reportError(t); }
                break;

            case 2:
                boolean yes = result.getBoolean("result", false);
                // A cancelled or missing answer reads as false and clears nothing.
                if (!yes) break;

                try {
                    context = getAppContext();
                    appStateStore.clearTriggers(context);
                    groupPosition = getCurrentIndex();
                    int count = labelResIds.length;
                    for (int i = 0; i < count; ++i) {
                        IconItemView itemView = (IconItemView) getItemViewAt(i);
                        // Child rows that have no view are skipped.
                        if (itemView == null) continue;

                        // Reads the trigger again after clearing, so the row shows what the store
                        // now holds for that event.
                        action = appStateStore.getTrigger(packages.get(groupPosition).getPackageName(), eventTypes[i]);
                        itemView.setSubText(action.getLabel(context));
                        itemView.setImageDrawable(getActionIcon(action));
                    }
                    refreshItems();
                    showToastRes(R.string.saved);
                } catch (Throwable t) { reportError(t); }
                break;

        }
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
        packages = (List<PackageEntry>)data;
    }

    @Override
    protected View createItemView(int position) {
        PackageEntry entry = packages.get(position);
        String packName = entry.getPackageName();
        HeaderItem itemView = new IconItemView(entry.getMutableDrawable(), entry.getLabel(), packName);
        if (!entry.isEnabled()) itemView.setEnabled(false);
        // Highlighted when the package has any stored trigger.
        itemView.setHighLight(appStateStore.hasTrigger(packName));
        return itemView;
    }

    @Override
    protected View createDetailItemView(int position) {
        String packageName = packages.get(getCurrentIndex()).getPackageName();
        int eventType = eventTypes[position];
        Action action = appStateStore.getTrigger(packageName, eventType);
        // The child row shows the event label, the stored action's label and its icon.
        return new IconItemView(getTextRes(labelResIds[position]), action.getLabel(getActivity()), getActionIcon(action));
    }

    @Override
    protected void onItemClick(int position) {
        toggleGroup(position, eventTypes.length);
    }

    @Override
    protected ItemListFragment.EmptyState createEmptyView() {
        packages = getStoredList(PackageEntry.class);
        return (packages != null) ? null : new EmptyState.Loading();
    }

    @Override
    protected void onDetailItemClick(int position) {
        ActionPickerFragment fragment = new ActionPickerFragment();
        // Flag 6 goes with three title parts: app state, package name and event label. The
        // picker's answer arrives in onActionResult as request code 1.
        fragment.setFlagWithThreeParts(6,
                getTextRes(R.string.app_state), packages.get(getCurrentIndex()).getPackageName(), getTextRes(labelResIds[position]));
        showChildFragment(fragment, 1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setStoredObject(packages);
    }

    @Override
    protected boolean onSubItemLongClick(int position) {
        int appPosition = getCurrentIndex();
        String fullName = packages.get(appPosition).getPackageName();
        Action action = appStateStore.getTrigger(fullName, eventTypes[position]);
        // Shows the current trigger, with request code 1 and flag 6 the same as onDetailItemClick.
        showActionMenu(action, 1, 6);
        return true;
    }
}
