package app.settings;

import android.os.Bundle;
import android.view.View;

import app.Action;
import app.base.ItemListFragment;

import com.landetro.xedge.R;

/**
 * Lists saved icon files; choosing one returns its path as "result".
 */
public class IconPickerPanel extends ItemListFragment {
    private Action.IconFiles iconSource;

    @Override
    protected void initTitle() {
        super.initTitle();
        setTitleRes(R.string.select_icon);
    }

    @Override
    protected int setupCount() {
        iconSource = new Action.IconFiles();
        return iconSource.getCount();
    }

    @Override
    protected View createItemView(int item) {
        // The path is shown as subtext; no icon is loaded for the row.
        return new IconItemView(iconSource.getName(item), iconSource.getPath(item), null);
    }

    @Override
    protected void onItemClick(int item) {
        Bundle args = new Bundle(1);
        args.putString("result", iconSource.getPath(item));
        setResult(args);
        finishPanel();
    }
}
