/*
 * Edits per-key gesture settings: one checkable row per configured key id, plus a trailing add
 * row. Each key row expands into three press-type rows, and each of those holds an Action. Key ids
 * are reloaded from the ConfigController on every count, and every change is written through store
 * right away. Dialog results come back to onActionResult by code: 0 is an action chosen for a
 * slot, 1 is a captured key, and 2 is the enable/disable/delete choice.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.landetro.xedge.R;

import app.Action;
import app.ConfigController;
import app.base.ChoiceDialog;
import app.dialog.KeyCaptureDialog;
import app.util.AppUtils;

import java.util.ArrayList;

public class KeysFragment extends ActionEditorBase implements ActionPickerFragment.IconEditable {
    private ConfigController store;
    private ArrayList<Integer> keyIds = null;

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.keys);
    }

    @Override
    protected int getItemCount() {
        store = getAppInstance().getSettings();
        keyIds = store.getGestureIds();
        // The extra row is the add item, which always sits at index keyIds.size().
        return keyIds.size() + 1;
    }

    @Override
    protected void onActionResult(Bundle result, int reqCode) {
        Context context = getAppContext();
        switch (reqCode) {
            case 0:
                Action action = result.getParcelable("result");
                if (action != null) {
                    // The key comes from the expanded group and the slot from the selected detail
                    // row. That row is updated in place rather than rebuilt.
                    int keyId = keyIds.get(getCurrentIndex());
                    int idx = getSelectedSlot();
                    store.setActionAt(context, 1, keyId, idx, action);
                    IconItemView item = (IconItemView) getItemViewAt(idx);
                    item.setSubText(action.getLabel(context));
                    item.setImageDrawable(getActionIcon(action));
                }
                break;
            case 1:
                int newKeyId = result.getInt("result", -1);
                // A cancelled capture and an already listed key are ignored. A new key is reset
                // and inserted just before the add row; with three keys it lands at row 3, and the
                // add row moves to 4.
                if (newKeyId != -1 && !keyIds.contains(newKeyId)) {
                    store.resetKey(context, newKeyId);
                    keyIds.add(newKeyId);
                    notifyItemInserted(keyIds.size() - 1);
                    scrollToItem(keyIds.size() - 1);
                }
                break;
            case 2: {
                int idx = result.getInt("result");
                // Choices 0 and 1 only set the checkbox; its change listener then stores the
                // value.
                if (idx <= 1) {
                    CheckItem item = (CheckItem) getItemView(getSelectedPosition());
                    item.setChecked(idx == 0);
                }
                else if (idx == 2) {
                    idx = getSelectedPosition();
                    // Deleting resets all of the key's stored settings before its row is dropped.
                    int keyCode = keyIds.get(idx);
                    store.resetAll(context, keyCode);
                    keyIds.remove(idx);
                    notifyItemRemoved(idx);
                }
            }
        }
    }

    @Override
    protected HeaderItem createItemView(int index) {
        Context context = getActivity();
        if (index == keyIds.size())
            return createAddItemView();

        int code = keyIds.get(index);
        // The checkbox starts from store.hasGesture, and the listener writes each change back with
        // setBooleanValue.
        CheckItem item = new CheckItem(AppUtils.getKeyName(context, code), null,
                store.hasGesture(code));
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Context context = buttonView.getContext();
                store.setBooleanValue(context, code, isChecked);
            }
        });
        return item;
    }

    @Override
    protected HeaderItem createDetailItemView(int index) {
        Context context = getActivity();
        int keyId = keyIds.get(getCurrentIndex());
        Action action = store.getGestureAction(keyId, index);

        return new IconItemView(AppUtils.getPressLabel(context, index), action.getLabel(context),
                getActionIcon(action));
    }

    @Override
    protected boolean isItemExpandable(int index) {
        return index != keyIds.size();
    }

    @Override
    protected void onItemClick(int index) {
        if (index != keyIds.size()) {
            // Key rows expand into three detail rows; the add row opens key capture, which answers
            // with code 1.
            toggleGroup(index, 3);
        }
        else
            showDialog(new KeyCaptureDialog(), 1);
    }

    @Override
    protected boolean onItemLongClick(int index) {
        if (index != keyIds.size()) {
            showDialog(new ChoiceDialog().setItemsChecked(
                    new CharSequence[]{getTextRes(R.string.enable), getTextRes(R.string.disable), getTextRes(R.string.delete)},
                    !store.hasGesture(keyIds.get(index)) ? 1 : 0), 2);
            return true;
        }
        return super.onItemLongClick(index);
    }

    @Override
    protected void onDetailItemClick(int index) {
        Context context = getActivity();
        String name = AppUtils.getKeyName(context, keyIds.get(getCurrentIndex()));
        // The picked action comes back with code 0 and is handled in onActionResult.
        showChildFragment(new ActionPickerFragment().setFlagWithTwoParts(
                1, name, AppUtils.getPressLabel(context, index)), 0);
    }

    @Override
    protected boolean onSubItemLongClick(int index) {
        int code = keyIds.get(getCurrentIndex());
        Action action = store.getGestureAction(code, index);
        showActionMenu(action, 0, 1);
        return true;
    }
}
