package app.settings;

import android.os.Bundle;
import android.view.View;

import app.Action;
import app.base.ItemListFragment;

import com.landetro.xedge.R;

/**
 * Lists saved icon files; choosing one returns its file name as "result".
 */
public class IconPickerPanel extends ItemListFragment {
    private Action.IconFiles iconSource;

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.select_icon);
    }

    @Override
    protected int getItemCount() {
        iconSource = new Action.IconFiles();
        return iconSource.size();
    }

    @Override
    protected View createItemView(int item) {
        // Only the file name is shown; no icon is loaded for the row.
        return new IconItemView(iconSource.getName(item), null, null);
    }

    @Override
    protected void onItemClick(int item) {
        Bundle args = new Bundle(1);
        args.putString("result", iconSource.getName(item));
        sendResult(args);
        closeFragment();
    }
}
