/*
 * Lists the app's tile services; each row is a switch showing the service label, the bound action
 * and whether the component is enabled. A click opens an action editor for the tile (request 1),
 * and its result replaces the stored tile and the row's text and icon. A long press opens a
 * four-choice menu (request 2) to edit, add, remove or toggle the tile. Enabling and disabling
 * change the component's enabled setting through the package manager, and add or remove is
 * announced by broadcasts with codes 22 and 23.
 */
package app.settings;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.landetro.xedge.R;

import app.Action;
import app.TileStore;
import app.base.ChoiceDialog;
import app.base.ItemListFragment;
import app.util.AppConstants;
import app.util.DebugLog;

public class TilesFragment extends ItemListFragment
{
    /**
     * Set in getItemCount; rows use the same indexes as the store's tiles and ids.
     */
    private TileStore.LiveTileStore tiles;

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.tiles);
    }

    @Override
    protected int getItemCount() {
        tiles = TileStore.getInstance();
        return tiles.size();
    }

    @Override
    protected View createItemView(int index) {
        Action.EditableAction action = tiles.getTileAt(index);
        String serviceId = tiles.getTileId(index);
        CheckItem tileItem = new SwitchItem(getServiceLabel(serviceId), action.getLabel(getActivity()),
                getActionIcon(action), isTileEnabled(serviceId));
        // The service id is captured for each row, so the listener acts on that row's tile.
        tileItem.setOnCheckedChangeListener((button, checked) -> onTileToggled(serviceId, button, checked));
        return tileItem;
    }

    @Override
    protected void onItemClick(int index) {
        ActionEditorPanel editor = new ActionEditorPanel();
        showChildFragment(editor.withAction(tiles.getTileAt(index), 6), 1);
    }

    @Override
    protected boolean onItemLongClick(int index) {
        // The fourth menu choice reads disable or enable from the switch's current state.
        CheckItem toggle = (SwitchItem)getItemView(index);

        CharSequence[] items = { getTextRes(R.string.edit_tile), getTextRes(R.string.add_tile), getTextRes(R.string.remove_tile),
                getTextRes(toggle.isChecked() ? R.string.disable_tile : R.string.enable_tile) };

        showDialog(new ChoiceDialog().setItems(items), 2);
        return true;
    }

    @Override
    protected void onResultReceived(Bundle data, int requestCode) {
        switch (requestCode) {
            case 1: {
                Action action = data.getParcelable("result");
                if (action != null)
                    try {
                        int index = getSelectedPosition();
                        // Results that are not editable are wrapped in an EditableAction, since
                        // setTile takes that type.
                        tiles.setTile(index,
                                action instanceof Action.EditableAction ?
                                        (Action.EditableAction)action :
                                        new Action.EditableAction(action));
                        SwitchItem toggle = (SwitchItem)getItemView(index);
                        toggle.setSubText(action.getLabel(getActivity()));
                        toggle.setImageDrawable(getActionIcon(action));
                    } catch (Throwable t) {
                        reportError(t);
                    }
                break;
            }
            case 2: {
                int index = data.getInt("result", -1);
                if (index < 0)
                    break;
                int position = getSelectedPosition();
                switch (index) {
                    case 0: // Edit tile
                        onItemClick(position);
                        break;
                    case 1: // Add tile
                        ((SwitchItem)getItemView(position)).setChecked(true);
                        notifyTileAdded(tiles.getTileId(position));
                        break;
                    case 2: // Remove tile
                        // Removing only broadcasts; the switch and the component state are left as
                        // they are.
                        notifyTileRemoved(tiles.getTileId(position));
                        break;
                    case 3: // Enable / Disable tile
                        ((SwitchItem)getItemView(position)).toggle();
                        break;
                }
                break;
            }
        }
    }

    private void onTileToggled(String serviceId, CompoundButton btn, boolean checked) {
        setTileEnabled(serviceId, checked);
    }

    private boolean isTileEnabled(String serviceId) {
        try {
            int enabled = getActivity().getPackageManager().getComponentEnabledSetting(
                    new ComponentName(AppConstants.PACKAGE_NAME, serviceId));
            // DEFAULT counts as enabled, so a component never explicitly set reads as on; any
            // other state reads as off.
            return (enabled == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) ||
                    (enabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        // If the lookup throws, the tile is shown as enabled.
        return true;
    }

    private void setTileEnabled(String serviceId, boolean enabled) {
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        try {
            // Disabling unregisters the tile and broadcasts its removal before the component is
            // disabled; enabling only changes the component state.
            if (!enabled) {
                tiles.unregisterById(serviceId);
                notifyTileRemoved(serviceId);
            }
            // DONT_KILL_APP keeps the app's process running after the component setting changes.
            getActivity().getPackageManager().setComponentEnabledSetting(
                    new ComponentName(AppConstants.PACKAGE_NAME, serviceId),
                    state,
                    PackageManager.DONT_KILL_APP);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    private void notifyTileRemoved(String className) {
        Action.BroadcastAction.sendText(getActivity(), 23, className);
    }

    private void notifyTileAdded(String className) {
        Action.BroadcastAction.sendText(getActivity(), 22, className);
    }

    private CharSequence getServiceLabel(String serviceId) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            // MATCH_DISABLED_COMPONENTS lets disabled tiles still resolve a label; if the lookup
            // fails, the service id itself is shown.
            return pm.getServiceInfo(new ComponentName(AppConstants.PACKAGE_NAME, serviceId),
                    PackageManager.MATCH_DISABLED_COMPONENTS).loadLabel(pm);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        return serviceId;
    }
}
