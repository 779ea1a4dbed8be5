/*
 * Edits the order and on/off state of four gesture pointer modes, stored as one int under setting
 * 20. Each byte of that int holds one mode: bits 0 to 2 give the mode number used for the label,
 * and bit 3 (value 8) marks it enabled, with byte 0 shown first. getItemCount loads and validates
 * the packed value into pointerModes. Rows are toggled or moved through a choice dialog, and every
 * change is packed again by savePointerModes.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import app.ConfigController;
import app.EdgeSettings;
import app.base.ChoiceDialog;
import app.base.ItemListFragment;
import com.landetro.xedge.R;

import java.util.ArrayList;

public class GesturePointerSettings extends ItemListFragment implements EdgeSettings.ModeLabels {
    private ConfigController settings;
    /**
     * Four entries in row order, each a byte value such as 9 for mode 1 enabled.
     */
    private ArrayList<Integer> pointerModes;

    private CharSequence pointerModeLabel(int mode) {
        // mode is the mode number 1..4, used directly as an index into MODE_LABELS.
        return getTextRes(MODE_LABELS[mode]);
    }

    private void savePointerModes() {
        int v, modes = 0;
        // Entry i goes into byte i, so [9, 10, 11, 12] packs to 0x0c0b0a09.
        for (int i = 0; i < 4; ++i) {
            v = pointerModes.get(i) << (i * 8);
            modes |= v;
        }
        settings.setIntValue(getAppContext(), 20, modes);
    }

    @Override
    protected int getItemCount() {
        // Runs on every count, so the list is reloaded from the stored value each time.
        setTitleRes(R.string.gesture_pointer_modes);
        settings = getAppInstance().getSettings();
        pointerModes = new ArrayList<>(4);
        int modes = 0, v, mode;
        if (settings != null) {
            modes = settings.getValue(20);
        }
        if (modes != 0) {
            // each byte must hold a distinct mode 1..4, otherwise reset to the default order
            for (int i = 0; i <= 24; i += 8) {
                // Validation looks only at the mode number bits, so the enable bit does not affect
                // the check.
                v = (modes >>> i) & 7;
                if (v < 1 || v > 4 || pointerModes.contains(v)) {
                    // The default holds modes 1, 2, 3 and 4 in bytes 0 to 3, each with bit 8 set,
                    // so all start enabled.
                    settings.setIntValue(getAppContext(), 20, 0x0c0b0a09);
                    modes = 0x0c0b0a09;
                    break;
                }
                pointerModes.add(v);
            }
            // The loop above only validates; the list is emptied and refilled below using the low
            // four bits.
            pointerModes.clear();
        } else {
            // A stored 0 counts as unset, so the default is used without being written.
            modes = 0x0c0b0a09;
        }
        for (int i = 0; i <= 24; i += 8) {
            // Masking with 0x0f keeps both the mode number and the enable bit of each byte.
            mode = (modes >>> i) & 0x0f;
            pointerModes.add(mode);
        }
        return 4;
    }

    @Override
    protected void onResultReceived(Bundle data, int requestCode) {
        if (data == null) return;
        switch (requestCode) {
            case 1: // result dialog
                int result = data.getInt("result", -1);
                int index = getSelectedPosition();
                switch (result) {
                    case 0: { // enable/disable
                        CheckItem item = (CheckItem)getItemView(index);
                        // Toggling the checkbox fires its listener, which updates pointerModes and
                        // saves.
                        item.setChecked(! item.isChecked());
                        break;
                    }

                    case 1: { // move up
                        // The first row cannot move up, so the list stays unchanged.
                        if (index <= 0) return;
                        // Removing and reinserting one place earlier swaps the row with its upper
                        // neighbour.
                        pointerModes.add(index - 1, pointerModes.remove(index));
                        notifyItemMoved(index, index - 1);
                        savePointerModes();
                        break;
                    }

                    case 2: { // move down
                        // Index 3 is the last of the four rows.
                        if (index >= 3) return;
                        pointerModes.add(index + 1, pointerModes.remove(index));
                        notifyItemMoved(index, index + 1);
                        savePointerModes();
                        break;
                    }
                }
                break;
        }
    }

    @Override
    protected View createItemView(int index) {
        final int mode = pointerModes.get(index);
        // act is the mode number and state is the enable bit.
        int act = (mode & 7), state = mode & 8;
        CheckItem item = new CheckItem(pointerModeLabel(act), null, state != 0);
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The entry is looked up by mode number at click time rather than by this row's
                // index, because moves may have shifted it since the view was built.
                for (int i = 0; i < 4; ++i) {
                    final int m = pointerModes.get(i), m2 = m & 7;
                    if (m2 == act) {
                        int m3 = 0;
                        if (isChecked) m3 = m | 8;
                        else           m3 = m & 0xf7;
                        pointerModes.set(i, m3);
                        savePointerModes();
                        break;
                    }
                }
            }
        });
        return item;
    }

    @Override
    protected void onItemClick(int index) {
        // The first dialog entry offers the opposite of the current enable state.
        boolean disp = (pointerModes.get(index) & 8) != 0;
        CharSequence[] items = {
            getTextRes(disp ? R.string.disable : R.string.enable),
            getTextRes(R.string.move_up),
            getTextRes(R.string.move_down)
        };
        showDialog(new ChoiceDialog().setItems(items), 1);
    }
}
