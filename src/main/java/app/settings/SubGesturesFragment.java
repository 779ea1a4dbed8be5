/*
 * Edits a set of sub-gesture actions, one row per entry in GESTURE_LABELS, and returns them as a
 * GestureSetAction under "result". The working array actions comes from the "actions" argument or
 * from a copy of the defaults; picker results replace its entries and set the "changed" flag. The
 * OK icon returns the set at once, while leaving with changes asks first through a ConfirmDialog.
 * Request code 1 marks action picker results and 2 marks the confirm dialog.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedge.R;

import app.Action;
import app.base.ConfirmDialog;
import app.base.ItemListFragment;

public class SubGesturesFragment extends ActionEditorBase implements ActionPickerFragment.IconEditable {
    private CharSequence[] labels;
    private Action[] actions;

    @Override
    protected void onShown() {
        super.onShown();

        setTitleRes(R.string.action_sub_gestures);
        setActionIcon(R.drawable.ic_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actions != null) {
                    sendParcelableResult("result", new Action.GestureSetAction(actions));
                }
                closeFragment();
            }
        });
    }

    @Override
    protected int getItemCount() {
        Action[] gestures = getArgActions();
        if (gestures == null) {
            // Cloned so that replacing entries leaves the shared defaults alone; the clone is put
            // into the args so later passes reuse it.
            gestures = Action.GestureSetAction.DEFAULT_ACTIONS.clone();
            getArgs().putParcelableArray("actions", gestures);
        }
        actions = gestures;

        // The row count comes from the labels, so the actions array needs at least that many
        // entries.
        int count = Action.GestureSetAction.GESTURE_LABELS.length;
        labels = new CharSequence[count];

        for (int i = 0; i < count; ++i) {
            labels[i] = getTextRes(Action.GestureSetAction.GESTURE_LABELS[i]);
        }

        return count;
    }

    @Override
    protected void onActionResult(Bundle data, int request) {
        switch (request) {
            case 1:
                Context context = getActivity();
                Action action = data.getParcelable("result");
                if (action != null) {
                    // Replaces the entry at the selected row and refreshes that row's subtitle and
                    // icon in place rather than rebuilding the list.
                    int editIndex = getSelectedPosition();
                    actions[editIndex] = action;
                    getArgs().putBoolean("changed", true);

                    ItemListFragment.IconItemView itemView = (ItemListFragment.IconItemView) getItemView(editIndex);
                    itemView.setSubText(action.getLabel(context));
                    itemView.setImageDrawable(getActionIcon(action));
                }
                break;

            case 2:
                // ConfirmDialog sends true only for its positive button; the fragment closes
                // either way, so cancelling drops the edits.
                if (data.getBoolean("result", false)) {
                    sendParcelableResult("result", new Action.GestureSetAction(actions));
                }
                closeFragment();
                break;
        }
    }

    public SubGesturesFragment withActions(Action[] actions) {
        // Copies the array so that picker edits do not write into the caller's array; null is
        // stored as it is, and getItemCount then falls back to the defaults.
        if (actions != null) {
            Action[] copy = new Action[actions.length];
            System.arraycopy(actions, 0, copy, 0, actions.length);
            actions = copy;
        }
        getArgs().putParcelableArray("actions", actions);

        return this;
    }

    @Override
    protected View createItemView(int position) {
        Action action = actions[position];
        Context context = getActivity();

        return new ItemListFragment.IconItemView(labels[position], action.getLabel(context), getActionIcon(action));
    }

    @Override
    protected void onItemClick(int position) {
        showChildFragment(new ActionPickerFragment().setFlagWithTwoParts(6, getActivity().getTitle(), labels[position]), 1);
    }

    @Override
    protected boolean onItemLongClick(int position) {
        Action action = actions[position];

        showActionMenu(action, 1, 1);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Storing the working array in the args lets getItemCount restore unsaved edits after
        // recreation.
        getArgs().putParcelableArray("actions", actions);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onBack() {
        // Asks only when a picker result has changed something; otherwise Back works as usual.
        if (getArgs().getBoolean("changed", false)) {
            showDialog(new ConfirmDialog().setMessage(getTextRes(R.string.check_save_message)), 2);
        } else
            super.onBack();
    }
}
