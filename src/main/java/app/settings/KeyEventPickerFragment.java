/*
 * Lists key codes from 1 upward by their symbolic names. Tapping a code opens KeyComboDialog for
 * it, and the dialog's answer is forwarded unchanged to the caller before the fragment closes.
 */
package app.settings;

import android.os.Bundle;
import android.view.KeyEvent;

import com.landetro.xedge.R;

import app.base.ItemListFragment;
import app.dialog.KeyComboDialog;

public class KeyEventPickerFragment extends ActionPickerBase implements ItemListFragment.NamedItems {
    private static final int keyCodeCount;

    static {
        int maxKey = KeyEvent.getMaxKeyCode();
        // Scanning starts at 220 and runs to at least 320, or further if the platform reports a
        // higher maximum.
        int minKey = 220;
        maxKey = Math.max(maxKey, 320);
        char code = (char) ('0' + 9);
        int index = minKey;
        // stop at the first key code that has no symbolic name
        for (; index <= maxKey; ++index) {
            if (KeyEvent.keyCodeToString(index).charAt(0) <= code) break;
        }
        // Rows cover codes 1 up to the last named code: if 289 were the first unnamed code, the
        // count would be 288. If every scanned code is named, the count equals maxKey.
        keyCodeCount = index - 1;
    }

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.select_key_event);
    }

    @Override
    protected int getItemCount() {
        return keyCodeCount;
    }

    @Override
    protected void onDialogResult(Bundle result, int requestCode) {
        sendResult(result); // forward the result to the caller
        closeFragment();
    }

    @Override
    protected HeaderItem createItemView(int position) {
        // Positions are zero-based, so position 0 is key code 1.
        int keyCode = position + 1;
        return new HeaderItem(KeyEvent.keyCodeToString(keyCode),
                getTextRes(R.string.code) + Integer.toString(keyCode));
    }

    @Override
    public String[] getItemNames() {
        String[] labels = new String[keyCodeCount];
        for (int i = 0; i < keyCodeCount; ++i) {
            labels[i] = KeyEvent.keyCodeToString(i + 1);
            if (labels[i].startsWith("KEYCODE_"))
                labels[i] = labels[i].substring(8);
        }
        return labels;
    }

    @Override
    protected void onItemClick(int position) {
        KeyComboDialog dialog = new KeyComboDialog();
        dialog.setKey(position + 1, 0, 0);
        showDialog(dialog, 1);
    }
}
