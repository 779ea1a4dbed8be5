/*
 * Edits a conditional action made of one condition plus a "then" and an "else" action, all kept in
 * the args bundle under "if", "then" and "else". createItemView builds three rows from that
 * bundle, and a click on a row opens a condition or action picker whose request code equals the
 * row index. onActionResult stores each reply under its key and refreshes the matching row in
 * place. The OK icon runs saveCondition, which checks the bundle and returns an
 * Action.ConditionalAction, and setCondition fills the bundle beforehand when an existing action
 * is edited.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.Action;
import app.Condition;
import app.base.ItemListFragment;
import com.landetro.xedge.R;

public class ConditionalFragment extends ActionEditorBase {
    private void saveCondition() {
        Bundle arguments = getArgs();
        // Any of the three may be null when its row was never set.
        Condition condition = arguments.getParcelable("if");
        Action ifTrue = arguments.getParcelable("then");
        Action ifFalse = arguments.getParcelable("else");

        // a condition and at least one of the two actions are required
        if ((condition == null) || (condition.conditionId == 0 )
                || ((  (ifTrue == null) ||  (ifTrue.actionId == 0))
                && ((ifFalse == null) || (ifFalse.actionId == 0)))) {
            // A conditionId or actionId of 0 counts as unset: a set condition with both actions
            // null or 0 shows this toast and nothing is sent.
            showToastRes(R.string.condition_invalid);
        } else {
            // When only one action is set, the other is passed on exactly as stored, possibly
            // null.
            sendParcelableResult("result", new Action.ConditionalAction(condition, ifTrue, ifFalse));
            // An invalid setup keeps the editor open after the message, so it can be completed.
            closeFragment();
        }
    }

// override
    @Override
    protected void onShown() {
        super.onShown();

        setTitleRes(R.string.conditional);

        setActionIcon(R.drawable.ic_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCondition();
            }
        });
    }

    @Override
    protected int getItemCount() {
        // Fixed at three rows: 0 is the condition, 1 "then", 2 "else", matching createItemView and
        // onItemClick.
        return 3;
    }

    @Override
    protected void onActionResult(Bundle data, int requestCode) {
        if (requestCode == 0) { // if
            Condition condition = data.getParcelable("result");
            if (condition == null) {
                // A null reply is stored as an InvalidCondition, so "if" is never left null after
                // a pick.
                condition = new Condition.InvalidCondition();
            }
            getArgs().putParcelable("if", condition);

            // The cast relies on createItemView building row 0 as a HeaderItem.
            ItemListFragment.HeaderItem header = (ItemListFragment.HeaderItem) getItemView(0);
            header.setSubText(condition.describe(getActivity()));
        } else if ((requestCode == 1) || (requestCode == 2)) { // then, else
            Action action = data.getParcelable("result");
            if (action == null) {
                // A null action result falls back to Action.getDefault(). When the item is only
                // built from the bundle, the fallback is getNoneAction() instead.
                action = Action.getDefault();
            }
            Bundle arguments = getArgs();
            int idxItem;
            if (requestCode == 1) {
                arguments.putParcelable("then", action);
                idxItem = 1;
            } else {
                arguments.putParcelable("else", action);
                idxItem = 2;
            }

            // The cast relies on rows 1 and 2 being built as IconItemView.
            ItemListFragment.IconItemView item = (ItemListFragment.IconItemView) getItemView(idxItem);
            item.setSubText(action.getLabel(item.getContext()));
            item.setImageDrawable(getActionIcon(action));
        }
    }

// public method
    public ConditionalFragment setCondition(Condition condition, Action ifTrue, Action ifFalse) {
        Bundle args = getArgs();
        args.putParcelable("if", condition);
        args.putParcelable("then", ifTrue);
        args.putParcelable("else", ifFalse);
        return this;
    }

    @Override
    protected View createItemView(int idx) {
        Context ctx = getActivity();
        Bundle args = getArgs();

        View view;

        switch (idx) {
            case 0: {
                    Condition condition = args.getParcelable("if");
                    if (condition == null) {
                        condition = new Condition.InvalidCondition();
                    }
                    view = new ItemListFragment.HeaderItem(getTextRes(R.string.conditional_if), condition.describe(ctx));
                }
                break;
            case 1: {
                    Action action = args.getParcelable("then");
                    if (action == null) {
                        action = Action.getNoneAction();
                    }
                    view = new ItemListFragment.IconItemView(getTextRes(R.string.conditional_then), action.getLabel(ctx), getActionIcon(action));
                }
                break;
            // Covers row 2 and any other index.
            default: {
                    Action action = args.getParcelable("else");
                    if (action == null) {
                        action = Action.getNoneAction();
                    }
                    view = new ItemListFragment.IconItemView(getTextRes(R.string.conditional_else), action.getLabel(ctx), getActionIcon(action));
                }
                break;
        }

        return view;
    }

    @Override
    protected void onItemClick(int idx) {
        int requestCode;
        ItemListFragment actionPicker;
        switch (idx) {
            case 0: {
                    ConditionPickerFragment picker = new ConditionPickerFragment();
                    showChildFragment(picker, 0);
                }
                // Returns here because the condition picker is already shown under code 0 and
                // needs no action picker.
                return;
            case 1:
                requestCode = 1;
                // Rows 1 and 2 get the same flag and first label and differ only in the second
                // label and request code.
                actionPicker = new ActionPickerFragment().setFlagWithTwoParts(5, getTextRes(R.string.conditional), getTextRes(R.string.conditional_then));
                break;
            case 2:
                requestCode = 2;
                actionPicker = new ActionPickerFragment().setFlagWithTwoParts(5, getTextRes(R.string.conditional), getTextRes(R.string.conditional_else));
                break;
            default:
                return;
        }
        showChildFragment(actionPicker, requestCode);
    }

    @Override
    protected boolean onItemLongClick(int idx) {
        switch (idx) {
            case 1:
            case 2: {
                    String argName;
                    if (idx == 1) {
                        argName = "then";
                    } else {
                        argName = "else";
                    }

                    Bundle args = getArgs();
                    Action action = args.getParcelable(argName);
                    if (action == null) {
                        action = Action.getNoneAction();
                    }
                    // Row 0 has no long-press menu; rows 1 and 2 open showActionMenu with the row
                    // index.
                    showActionMenu(action, idx, 5);
                }
                break;
        }
        // Returns true for every row, so a long press on row 0 is also consumed.
        return true;
    }
}
