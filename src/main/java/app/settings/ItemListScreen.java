/*
 * Base screen that lists profiles from a ProfileStore and edits them through dialogs and child
 * screens matched by request code. getItemCount reloads the store and ids and rebuilds the action
 * arrays. A row tap opens a choice dialog: 65535 for the short-press list, 65536 for the
 * long-press menu. onResultReceived maps the answer back through the same arrays to an action.
 * Store changes are applied first, then mirrored into itemIds and the adapter, so both keep the
 * same order. In selectable mode the add row and the move/delete list are dropped, and a tap
 * returns the chosen item.
 */
package app.settings;

import android.os.Bundle;

import com.landetro.xedge.R;
import com.landetro.xedge.ui.ActivityPerformAction;

import app.Action;
import app.Profile;
import app.ProfileStore;
import app.base.BaseActivity.ElemDialogFragment;
import app.base.ChoiceDialog;
import app.base.ItemListFragment;
import app.base.TextInputDialog;
import app.dialog.ActionInfoDialog;

import java.util.ArrayList;

public abstract class ItemListScreen extends ItemListFragment {
    /**
     * Held from the last getItemCount call; createItemView and onResultReceived read it, so a
     * count must have been taken before any row or result is handled.
     */
    private ProfileStore store;
    /**
     * Profile ids in display order: row N shows itemIds.get(N). When not selectable, the row right
     * after the last id is the add row.
     */
    private ArrayList<Integer> itemIds;

    /**
     * Null in selectable mode, where the short-press list is never shown.
     */
    private int[] listActions = null;
    private int[] menuActions = null;
    private CharSequence[] listLabels = null;
    private CharSequence[] menuLabels = null;

    /**
     * Called from getItemCount each time the count is taken.
     */
    protected abstract ProfileStore getStore();

    /**
     * A null return makes onResultReceived ignore the child editor's result.
     */
    protected abstract Action[] readItems(Bundle args);
    /**
     * Looked up by profile id, not by row position.
     */
    protected abstract Action getItem(int itemId);

    protected void showScreen(ItemListFragment screen) {
        // Request 65539 makes the result land in onResultReceived as a new profile added to the store.
        showChildFragment(screen, 65539);
    }
    /**
     * editable is true for the Edit path, which passes a copy of the entries, and false for View,
     * which passes the profile's own array.
     */
    protected abstract ItemListFragment createEditor(CharSequence title, Action[] entries, boolean editable);
    /**
     * Invoked when the trailing add row is tapped.
     */
    protected abstract void onAddItem();

    @Override
    protected int getItemCount() {
        // The store, the id list and the labels are rebuilt on every count so they follow the
        // current "selectable" flag. onResultReceived indexes listActions and menuActions with the
        // dialog's choice, so the labels must stay in the same order as these arrays.
        store = getStore();
        itemIds = store.ids();

        final boolean selectable = getArgs().getBoolean("selectable", false);

        listActions = selectable ? null : new int[]{R.string.move_up, R.string.move_down, R.string.delete};

        menuActions = new int[]{ selectable ? R.string.view : R.string.edit_action, android.R.string.copy, R.string.perform, R.string.rename, R.string.action_info };

        if (listActions != null) {
            listLabels = new CharSequence[listActions.length];
            for (int i = 0; i < listActions.length; i++) {
                listLabels[i] = getText(listActions[i]);
            }
        }

        menuLabels = new CharSequence[menuActions.length];
        for (int i = 0; i < menuActions.length; i++) {
            menuLabels[i] = getText(menuActions[i]);
        }

        // Example: three profiles give 3 rows when selectable and 4 otherwise, the fourth being
        // the add row.
        return selectable ? itemIds.size() : itemIds.size() + 1;
    }

    @Override
    protected HeaderItem createItemView(int position) {
        HeaderItem view;
        // Positions past the last id fall through to the add row.
        if (position < itemIds.size()) {
            final int profileId = itemIds.get(position);
            // The icon comes from the action returned by getItem; the label comes from the stored
            // profile's name.
            view = new IconItemView(getActionIcon(getItem(profileId)), store.get(profileId).name, null);
        } else {
            view = createAddItemView();
        }
        return view;
    }

    public ItemListScreen setSelectable(boolean selectable) {
        getArgs().putBoolean("selectable", selectable);
        return this;
    }

    @Override
    protected void onResultReceived(Bundle result, int requestId) {
        // Null results are dropped before the request code is examined.
        if (null == result) return;

        switch (requestId) {
            case 65535:
            case 65536: {
                // The dialog result carries only the chosen index, so the row comes from
                // getSelectedPosition, the row tapped before the dialog opened.
                final int position = getSelectedPosition();
                final int choice = result.getInt("result", -1);
                if (choice != -1) {
                    // Example: with the short-press list Move up, Move down, Delete, choice 2 maps
                    // to R.string.delete. The same choice after a long press maps to
                    // R.string.perform.
                    final int action = requestId == 65535 ? listActions[choice] : menuActions[choice];

                    // 65540 has no case below, so dialogs shown with it bring nothing back here.
                    // Rename switches to 65537 so the new name returns to this method.
                    int dialogRequest = 65540;
                    ElemDialogFragment dialog = null;

                    switch (action) {
                        case R.string.edit_action: {
                            final Profile profile = store.get(itemIds.get(position));
                            final Action[] profileActions = profile.entries;
                            final int length = profileActions.length;
                            // The editor gets its own array, so reordering or replacing entries
                            // there leaves the stored profile's array as it is until the 65538
                            // result replaces the profile.
                            final Action[] entries = new Action[length];
                            System.arraycopy(profileActions, 0, entries, 0, length);
                            final ItemListFragment screen = createEditor(profile.name, entries, true);
                            showChildFragment(screen, 65538);
                            break;
                        }
                        case R.string.view: {
                            final Profile profile = store.get(itemIds.get(position));
                            // View hands over the stored array and uses the unhandled request
                            // code, so nothing comes back to change the profile.
                            final ItemListFragment screen = createEditor(profile.name, profile.entries, false);
                            showChildFragment(screen, dialogRequest);
                            break;
                        }
                        case android.R.string.copy:
                            // Copy only stores the action in the activity's state bundle under
                            // "clipboard"; the list does not change.
                            getBaseActivityRef().getStateBundle().putParcelable("clipboard", getItem(itemIds.get(position)));
                            break;
                        case R.string.perform:
                            ActivityPerformAction.performAction(getAppContext(), getItem(itemIds.get(position)));
                            break;
                        case R.string.action_info:
                            dialog = new ActionInfoDialog().setAction(getItem(itemIds.get(position)));
                            break;
                        case R.string.rename: {
                            final TextInputDialog input = new TextInputDialog();
                            dialog = input;
                            // The current name is the dialog's initial text.
                            input.configure(getText(R.string.enter_name), null,
                                    store.get(itemIds.get(position)).name, 3, 64);
                            dialogRequest = 65537;
                            break;
                        }
                        case R.string.move_up:
                            // The top row cannot move up. The store changes first, and the local
                            // list and adapter follow only if that did not throw.
                            if (position > 0) {
                                try {
                                    store.moveUpById(itemIds.get(position));
                                    // Example: ids [5, 8, 2] with position 2 moved up become [5,
                                    // 2, 8].
                                    itemIds.add(position - 1, itemIds.remove(position));
                                    notifyItemMoved(position, position - 1);
                                } catch (Throwable err) {
                                    reportError(err);
                                }
                            }
                            break;
                        case R.string.move_down:
                            // The last profile row cannot move down, so the add row is never a
                            // target.
                            if (position < itemIds.size() - 1) {
                                try {
                                    store.moveDownById(itemIds.get(position));
                                    itemIds.add(position + 1, itemIds.remove(position));
                                    notifyItemMoved(position, position + 1);
                                } catch (Throwable err) {
                                    reportError(err);
                                }
                            }
                            break;
                        case R.string.delete:
                            try {
                                // The store deletes first; if it throws, the id stays in itemIds
                                // and the row stays visible.
                                store.deleteById(getActivity(), itemIds.get(position));
                                itemIds.remove(position);
                                notifyItemRemoved(position);
                            } catch (Throwable err) {
                                reportError(err);
                            }
                            break;
                    }
                    if (dialog != null) showDialog(dialog, dialogRequest);
                }
                break;
            }
            case 65539:
                final Action[] entries = readItems(result);
                if (entries != null) {
                    try {
                        // The new profile gets a null name, and the id the store returns is
                        // appended to itemIds.
                        final int profileId = store.add(getActivity(), new Profile(null, entries));
                        itemIds.add(profileId);
                        // Uses the selected row as the insert point. After a tap on the add row at
                        // position 3, the new profile takes index 3, the slot that row held.
                        notifyItemInserted(getSelectedPosition());
                    } catch (Throwable err) {
                        reportError(err);
                    }
                }
                break;
            case 65538:
                final Action[] replEntries = readItems(result);
                if (replEntries != null) {
                    final int position = getSelectedPosition();
                    final int profileId = itemIds.get(position);
                    try {
                        // Keeps the stored name and swaps in the edited entries under the same id.
                        store.putAt(getActivity(), profileId, new Profile(store.get(profileId).name, replEntries));
                        notifyItemChanged(position);
                    } catch (Throwable err) {
                        reportError(err);
                    }
                }
                break;
            case 65537: {
                final CharSequence title = result.getCharSequence("result");
                if (null != title) {
                    final int position = getSelectedPosition();
                    final int profileId = itemIds.get(position);
                    try {
                        // Keeps the entries and stores the new name. The existing row view gets
                        // the new text in place instead of being rebuilt.
                        store.putAt(getActivity(), profileId, new Profile(title.toString(), store.get(profileId).entries));
                        final HeaderItem itemView = (HeaderItem) getItemView(position);
                        itemView.setText(title);
                    } catch (Throwable err) {
                        reportError(err);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onItemClick(int position) {
        // Positions past the id list are the add row, which exists only when not selectable.
        if (position < itemIds.size()) {
            if (getArgs().getBoolean("selectable", false)) {
                // In selectable mode a tap returns the item's action under "result" and closes the
                // screen.
                sendParcelableResult("result", getItem(itemIds.get(position)));
                closeFragment();
            } else {
                showDialog(new ChoiceDialog().setItems(listLabels), 65535);
            }
        } else {
            onAddItem();
        }
    }

    @Override
    protected boolean onItemLongClick(int position) {
        if (position < itemIds.size()) {
            // The long-press menu is offered in both modes; in selectable mode its first entry is
            // View instead of Edit.
            showDialog(new ChoiceDialog().setItems(menuLabels), 65536);
            return true;
        }
        // The add row gets the base class behaviour.
        return super.onItemLongClick(position);
    }
}
