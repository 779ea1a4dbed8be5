/*
 * Lists recorded gestures with a trailing add row and lets the user view, select, reorder, rename
 * or delete them through a choice dialog. A click on a record opens the dialog (request 1), and
 * the chosen position is mapped through actionIds to the operation. View opens a child fragment
 * (request 4) and rename opens a text dialog (request 3). The add row starts gesture input
 * (request 2), and its result is appended. Each change is applied to the stored records before the
 * local list and adapter, inside a deferring session opened in getItemCount and closed in
 * cleanupActionBar.
 */
package app.settings;

import android.os.Bundle;

import com.landetro.xedge.R;

import app.Action.GestureInjectAction;
import app.base.ChoiceDialog;
import app.base.ItemListFragment;
import app.base.TextInputDialog;

import java.util.List;

public class GestureRecordsFragment extends ItemListFragment
{
    /**
     * Local copy of the stored records, kept in the same order as the rows, so a row position
     * indexes both.
     */
    private List<GestureInjectAction> records;
    /**
     * Menu operations in the order the choice dialog shows them; labels holds their texts at the
     * same positions.
     */
    private int[] actionIds;
    private CharSequence[] labels;

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.gesture_records);
    }

    @Override
    protected int getItemCount() {
        // Records are reloaded and an edit session begins each time the item count is asked for;
        // cleanupActionBar ends that session.
        records = GestureInjectAction.getAll();
        GestureInjectAction.beginDeferring();
        Bundle args = getArgs();
        boolean selectable = args.getBoolean("selectable", false);
        // Select mode offers only select and view; otherwise five editing operations are offered.
        // For example, dialog position 1 maps to view in select mode but to move up in edit mode.
        actionIds = selectable ?
                new int[]{ R.string.select, R.string.view } :
                new int[]{ R.string.view, R.string.move_up, R.string.move_down, R.string.rename, R.string.delete };
        labels = new CharSequence[actionIds.length];

        for (int i = 0; i < actionIds.length; i++) {
            labels[i] = getTextRes(actionIds[i]);
        }

        // The extra row past the records is the add row, which is why createItemView and
        // onItemClick test index < size.
        return records.size() + 1;
    }

    @Override
    protected HeaderItem createItemView(int index) {
        if (index < records.size()) {
            GestureInjectAction record = records.get(index);
            HeaderItem item = new HeaderItem(record.getDisplayName(),
                    getTextRes(record.isAlternate() ? R.string.orientation_landscape:R.string.orientation_portrait) + ", " + record.getTimeOffset() + "ms");
            return item;
        } else
            return createAddItemView();
    }

    @Override
    protected void onItemClick(int index) {
        if (index < records.size())
            showDialog(new ChoiceDialog().setItems(labels), 1);
        else
            showChildFragment(new GestureInputFragment(), 2);
    }

    public GestureRecordsFragment setSelectable(boolean flag) {
        Bundle args = getArgs();
        args.putBoolean("selectable", flag);
        return this;
    }

    @Override
    protected void cleanupActionBar() {
        super.cleanupActionBar();
        GestureInjectAction.endDeferring(getActivity());
    }

    @Override
    protected void onResultReceived(Bundle data, int requestCode) {
        if (data == null)
            return;
        switch (requestCode) {
            case 1: {
                // The selected position is the record row the dialog was opened for.
                int index = getSelectedPosition();
                int actionId = actionIds[data.getInt("result", -2)];
                switch (actionId) {
                    case R.string.view: {
                        AnimationFragment fragment = new AnimationFragment();
                        fragment.setData(records.get(index));
                        showChildFragment(fragment, 4);
                        break;
                    }
                    case R.string.select:
                        sendParcelableResult("result", records.get(index));
                        closeFragment();
                        break;
                    case R.string.rename: {
                        TextInputDialog dlg = new TextInputDialog();
                        dlg.configureDefaults(getTextRes(R.string.enter_name), null, records.get(index).getDisplayName());
                        showDialog(dlg, 3);
                        break;
                    }
                    case R.string.delete: {
                        try {
                            // The record is deleted from the store first; the list and adapter
                            // change only if that succeeds.
                            GestureInjectAction.deleteRecord(records.get(index));
                            records.remove(index);
                            notifyItemRemoved(index);
                        } catch (Throwable t) {
                            reportError(t);
                        }
                        break;
                    }
                    case R.string.move_up:
                        if (index > 0)
                            try {
                                GestureInjectAction.moveUp(records.get(index));
                                // Swaps with the previous record: with index 2, the record removed
                                // from position 2 is reinserted at 1.
                                records.add(index - 1, records.remove(index));
                                notifyItemMoved(index, index - 1);
                            } catch (Throwable t) {
                                reportError(t);
                            }
                        break;
                    case R.string.move_down:
                        // The bottom record is at size-1 and cannot move down; the add row after
                        // it is not a record.
                        if (index < records.size() - 1)
                            try {
                                GestureInjectAction.moveDown(records.get(index));
                                records.add(index + 1, records.remove(index));
                                notifyItemMoved(index, index + 1);
                            } catch (Throwable t) {
                                reportError(t);
                            }
                        break;
                }
                break;
            }
            case 2: {
                GestureInjectAction gesture = data.getParcelable("result");
                if (gesture != null) {
                    // Appended after the last record, so it lands just before the add row, at
                    // size-1 once added.
                    records.add(gesture);
                    notifyItemInserted(records.size() - 1);
                }
                break;
            }
            case 3: {
                CharSequence name = data.getCharSequence("result");
                if (name != null) {
                    int index = getSelectedPosition();
                    try {
                        // The stored record is renamed first, then the existing row's text is
                        // updated in place without rebuilding it.
                        records.get(index).setDisplayName(name.toString());
                        ((HeaderItem)getItemView(index)).setText(name);
                    } catch (Throwable t) {
                        reportError(t);
                    }
                }
                break;
            }
        }
    }
}
