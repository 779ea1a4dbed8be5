/*
 * Configures edge gestures as a two-level list. Each top row is one edge, mapped through
 * SIDE_ORDER, with a switch that enables it. Expanding a row shows one detail row per gesture with
 * the action bound to it. Picking a detail row opens the action picker, and its result (request 2)
 * is written to the settings for the current side and slot and shown on that row. A long press on
 * a top row offers enable or disable (request 1) and sets the row's switch to match.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.landetro.xedge.R;

import app.Action;
import app.ConfigController;
import app.EdgeSettings;
import app.base.ChoiceDialog;
import app.base.ItemListFragment;

public class GesturesFragment extends ActionEditorBase implements EdgeSettings.EdgeSlots, ActionPickerFragment.IconEditable
{
    private ConfigController settings;
    /**
     * Built in getItemCount; its length also fixes how many detail rows each group expands to.
     */
    private CharSequence[] gestureNames = null;

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.gestures);
    }

    @Override
    protected int getItemCount() {
        gestureNames = new CharSequence[] {
                getTextRes(R.string.gesture_tap), getTextRes(R.string.gesture_double_tap), getTextRes(R.string.gesture_long_press), // 0 ~ 2
                getTextRes(R.string.gesture_swipe_left), getTextRes(R.string.gesture_swipe_right), // 3 ~ 4
                getTextRes(R.string.gesture_swipe_up), getTextRes(R.string.gesture_swipe_down) // 5 ~ 6
        };
        settings = getAppInstance().getSettings();
        // There is one top row per SIDE_ORDER entry; ICONS, LABELS and ORDER_B are indexed by the
        // same row.
        return SIDE_ORDER.length;
    }

    @Override
    protected void onActionResult(Bundle data, int requestCode) {
        switch (requestCode) {
            case 1: // Enable or disable.
                int index = data.getInt("result");
                // Result 0 checks the switch and 1 unchecks it; larger values leave it alone.
                if (index <= 1)
                    ((CheckItem)getItemView(getSelectedPosition())).setChecked(index == 0);
                break;
            case 2: // set action.
                Context context = getActivity();
                Action action = data.getParcelable("result");
                if (action != null) {
                    index = getSelectedSlot();
                    // The side comes from the expanded top row and the slot from the clicked
                    // detail row.
                    settings.setActionAt(context, 0, SIDE_ORDER[getCurrentIndex()], index, action);
                    IconItemView item = (IconItemView)getItemViewAt(index);
                    item.setSubText(action.getLabel(context));
                    item.setImageDrawable(getActionIcon(action));
                }
                break;
        }
    }

    @Override
    protected HeaderItem createItemView(int index) {
        CheckItem gestureItem;
        int side = SIDE_ORDER[index];

        // Sides 0 to 3 get a low-priority subtitle; the other sides have none.
        if ((side == 0) || (side == 1) ||
                (side == 2) || (side == 3)) {
            gestureItem = new SwitchItem(getTintedDrawable(ICONS[index]), getTextRes(LABELS[index]),
                    getTextRes(R.string.low_priority), settings.isExtendedFlagSet(ORDER_B[index]));
        } else
            gestureItem = new SwitchItem(getTintedDrawable(ICONS[index]), getTextRes(LABELS[index]), null, settings.isExtendedFlagSet(ORDER_B[index]));

        gestureItem.setOnCheckedChangeListener((button, checked) -> onGestureToggled(index, button, checked));
        return gestureItem;
    }

    @Override
    protected HeaderItem createDetailItemView(int index) {
        int side = SIDE_ORDER[getCurrentIndex()];
        Context context = getActivity();
        Action action = settings.getKeyAction(side, index);
        IconItemView item = new IconItemView(gestureNames[index], action.getLabel(context), getActionIcon(action));
        // Slots matching the side's category show the default action and are disabled and
        // untouchable; onDetailItemClick ignores them.
        if (EdgeSettings.matchesCategory(side, index)) {
            action = Action.getDefault();
            item = new IconItemView(gestureNames[index], action.getLabel(context), getActionIcon(action));
            item.setOnTouchListener(ItemListFragment.NO_TOUCH);
            item.setEnabled(false);
        }
        return item;
    }

    @Override
    protected boolean isItemExpandable(int index) { return true; }

    @Override
    protected void onItemClick(int index) {
        toggleGroup(index, gestureNames.length);
    }

    @Override
    protected boolean onItemLongClick(int index) {
        // The pre-checked choice mirrors the current flag: enable (0) when the flag is set,
        // disable (1) otherwise.
        showDialog(new ChoiceDialog().setItemsChecked(new CharSequence[]{getTextRes(R.string.enable), getTextRes(R.string.disable)}, !settings.isExtendedFlagSet(ORDER_B[index]) ? 1 : 0), 1);
        return true;
    }

    @Override
    protected void onDetailItemClick(int index) {
        int row = getCurrentIndex();
        // getCurrentIndex is a row index; SIDE_ORDER maps it to the side.
        if (EdgeSettings.matchesCategory(SIDE_ORDER[row], index))
            return;

        ActionPickerFragment picker = new ActionPickerFragment();
        // Slot 0, the tap gesture, opens the picker in mode 1 and every other gesture in mode 2;
        // onSubItemLongClick uses the same split.
        int mode = (index != 0) ? 2 : 1;
        showChildFragment(picker.setFlagWithTwoParts(mode, getTextRes(LABELS[row]), gestureNames[index]), 2);
    }

    @Override
    protected boolean onSubItemLongClick(int index) {
        showActionMenu(settings.getKeyAction(SIDE_ORDER[getCurrentIndex()], index), 2, index != 0 ? 2 : 1);
        // The next subtitle is the edge label, a slash, then the gesture name.
        setNextSubTitle(getTextRes(LABELS[getCurrentIndex()]) + "/" + gestureNames[index]);
        return true;
    }

    private void onGestureToggled(int index, CompoundButton button, boolean checked) {
        Context context = button.getContext();
        settings.setFlag(context, ORDER_B[index], checked);
        // Only enabling sends a broadcast, with code 8 and the row's side; disabling only saves
        // the flag.
        if (checked)
            Action.BroadcastAction.sendCodeFlags(context, 8, SIDE_ORDER[index]);
    }
}
