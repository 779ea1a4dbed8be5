/*
 * Lists named sound effects. Tapping a row sends a broadcast with code 18 and the row index. The
 * row's select button, or Select in the long-press menu, returns that index under "result" and
 * closes the screen.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;

import com.landetro.xedge.R;

import app.Action;
import app.base.ChoiceDialog;
import app.base.ItemListFragment;

public class SoundEffectScreen extends ItemListFragment {
    /**
     * A row's index is the value sent and returned, so the order of these names fixes which index
     * each label stands for.
     */
    static final String[] effectNames = new String[]{
        "FX_KEY_CLICK",
        "FX_FOCUS_NAVIGATION_UP",
        "FX_FOCUS_NAVIGATION_DOWN",
        "FX_FOCUS_NAVIGATION_LEFT",
        "FX_FOCUS_NAVIGATION_RIGHT",
        "FX_KEYPRESS_STANDARD",
        "FX_KEYPRESS_SPACEBAR",
        "FX_KEYPRESS_DELETE",
        "FX_KEYPRESS_RETURN"
    };

    private void onEffectSelected(int effectId, View action) {
        sendIntResult("result", effectId);
        closeFragment();
    }

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.effect_sound);
    }

    @Override
    protected int getItemCount() {
        return effectNames.length;
    }

    @Override
    protected void onResultReceived(Bundle result, int requestId) {
        if (result != null) {
            // Select is the only entry, so choice 0 returns the selected row's index.
            if (result.getInt("result", -1) == 0) {
                sendIntResult("result", getSelectedPosition());
                closeFragment();
            }
        }
    }

    @Override
    protected View createItemView(int position) {
        final IconItemView view = new IconItemView(effectNames[position], null, getTintedDrawable(R.drawable.ic_select));
        // The button returns its own row position and does not rely on the selected position.
        view.actionButton.setOnClickListener(action -> onEffectSelected(position, action));
        return view;
    }

    @Override
    protected void onItemClick(int position) {
        Action.BroadcastAction.sendCodeFlags(getAppContext(), 18, position);
    }

    @Override
    protected boolean onItemLongClick(int position) {
        final CharSequence[] choices = {getText(R.string.select)};
        // addDialog is used without a request code, so onResultReceived treats whatever code arrives the
        // same way.
        addDialog(new ChoiceDialog().setItems(choices));
        return true;
    }
}
