/*
 * Shows apps as tiles with one switch each, where the switch state is whether HiddenApps hides
 * that package. Flipping a switch hides or unhides the package at once. The delete icon asks for
 * confirmation with request code 1, then unhides every package and unchecks each row.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.landetro.xedge.R;

import app.HiddenApps;
import app.base.ConfirmDialog;
import app.util.PackageUtils.PackageEntry;

public class HiddenAppsFragment extends AbstractTileListFragment {
    private HiddenApps hiddenAppsManager;

    /**
     * Failures from the manager are reported instead of thrown, and the switch keeps its flipped
     * state.
     */
    private void setAppHidden(String packName, CompoundButton buttonView, boolean isChecked) {
        try {
            if (isChecked)
                hiddenAppsManager.hide(buttonView.getContext(), packName);
            else
                hiddenAppsManager.unhide(buttonView.getContext(), packName);
        } catch (Throwable t) {
            reportError(t);
        }
    }

    private void onClearAllClicked(View view) {
        // The null check covers a tap that comes before getItemCount has fetched the manager.
        if ((hiddenAppsManager == null) || hiddenAppsManager.isEmpty()) return;

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setMessage(getTextRes(R.string.check_clear_all));
        showDialog(dialog, 1);
    }

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.hidden_apps);
        setActionIcon(R.drawable.ic_delete, this::onClearAllClicked);
    }

    @Override
    protected int getItemCount() {
        // Fetched here because createItemView and the clear-all handler read it.
        hiddenAppsManager = HiddenApps.getInstance();
        return super.getItemCount();
    }

    @Override
    protected HeaderItem createItemView(int position) {
        PackageEntry appDesc = items.get(position);
        String packName = appDesc.getPackageName();
        SwitchItem item = new SwitchItem(appDesc.getDrawable(), appDesc.getLabel(), packName, hiddenAppsManager.isHidden(packName));
        item.setOnCheckedChangeListener((v, isChecked) -> setAppHidden(packName, v, isChecked));
        if (!appDesc.isEnabled()) item.setEnabled(false);
        return item;
    }

    @Override
    protected void onResultReceived(Bundle result, int requestCode) {
        // No result bundle means the dialog gave no answer.
        if (result == null) return;
        if ((requestCode == 1) && result.getBoolean("result", false)) {
            try {
                hiddenAppsManager.unhideAll(getAppContext());
                int count = getCurrentItemCount();
                // Unchecks each row so the switches match the emptied hidden list.
                for (int i = 0; i < count; ++i) ((SwitchItem)getItemView(i)).setChecked(false);
            } catch (Throwable t) { reportError(t); }
        }
    }

    @Override
    protected void onItemClick(int position) {
        ((SwitchItem) getItemView(position)).toggle();
    }
}
