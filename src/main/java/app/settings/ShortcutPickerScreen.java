/*
 * Lists the apps that offer shortcut creation; tapping one starts its ACTION_CREATE_SHORTCUT
 * activity. A RESULT_OK reply is parsed into an Action, returned under "result", and the screen
 * closes. The list is kept across recreation through setStoredObject in onSaveInstanceState and
 * read back in createEmptyView. A loading state shows while no list is held.
 */
package app.settings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.landetro.xedge.R;

import java.util.List;

import app.Action;
import app.base.ItemListFragment;
import app.util.AppCatalog;
import app.util.PackageUtils.ResolvedEntry;
import app.util.DebugLog;
import app.util.ShortcutHelper;

public class ShortcutPickerScreen extends ItemListFragment {
    private List<ResolvedEntry> shortcuts;

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.select_shortcut);
    }

    @Override
    protected int getItemCount() {
        // The catalog is queried only when no list is held, such as one restored through
        // restoreState or createEmptyView.
        if (shortcuts == null) {
            final AppCatalog catalog = AppCatalog.getInstance(getAppContext());
            shortcuts = catalog.getShortcutActivities();
        }
        return shortcuts.size();
    }

    @Override
    protected HeaderItem createItemView(int position) {
        final ResolvedEntry shortcut = shortcuts.get(position);
        return new IconItemView(shortcut.getDrawable(), shortcut.getLabel(), null);
    }

    @Override
    protected void restoreState(Object items) {
        // Unchecked cast: whatever object was stored must be a list of ResolvedEntry.
        shortcuts = (List<ResolvedEntry>) items;
    }

    @Override
    protected void onItemClick(int position) {
        final ResolvedEntry shortcut = shortcuts.get(position);
        final Intent createShortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        createShortcutIntent.setComponent(new ComponentName(shortcut.getPackageName(), shortcut.getName()));
        // onActivityResult does not check this request code; it looks only at the result code.
        startActivityForResult(createShortcutIntent, 0);
    }

    @Override
    protected EmptyState createEmptyView() {
        shortcuts = getStoredList(ResolvedEntry.class);
        // With a stored list no empty view is needed. Otherwise a loading state shows until
        // getItemCount fills the list.
        return shortcuts != null ? null : new EmptyState.Loading();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                // getSelectedPosition still refers to the tapped row, so it identifies the app whose
                // shortcut came back.
                final String caller = shortcuts.get(getSelectedPosition()).getPackageName();
                final Action action = ShortcutHelper.parseShortcutResult(data, getActivity(), caller);
                if (action != null) {
                    // A null action leaves the screen open.
                    sendParcelableResult("result", action);
                    closeFragment();
                }
            } catch (Throwable err) {
                // Parsing failures are only logged, and the screen stays open.
                DebugLog.logThrowable(err);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setStoredObject(shortcuts);
    }
}
