/*
 * Lists the icons of the default action set with their labels. When one is tapped, it returns that
 * icon's drawable resource entry name under "result" to the caller and closes.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedge.R;

import app.Action;
import app.base.ItemListFragment;

public class IconSelectFragment extends ItemListFragment implements ItemListFragment.NamedItems {
    private Action[] icons;

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.select_icon);
    }

    @Override
    protected int getItemCount() {
        // Rebuilt on every count from Action.createSet(0). getItemNames, createItemView and
        // onItemClick all read this array.
        icons = Action.createSet(0);
        return icons.length;
    }

    @Override
    public String[] getItemNames() {
        Context context = getActivity();
        int length = icons.length;
        String[] names = new String[length];
        for (int i = 0; i < length; i++)
            names[i] = icons[i].getLabelText(context).toString();
        return names;
    }

    @Override
    protected View createItemView(int index) {
        Action action = icons[index];
        Context context = getActivity();
        IconItemView item = new IconItemView(getActionIcon(action), action.getLabelText(context), null);
        return item;
    }

    @Override
    protected void onItemClick(int index) {
        String name = getResourcesRef().getResourceName(icons[index].iconRes);
        // Keeps only the entry part of the full resource name; for example, "pkg:drawable/ic_a"
        // becomes "ic_a".
        if (name.indexOf('/') != -1)
            name = name.substring(name.indexOf('/') + 1);
        Bundle result = new Bundle(1);
        result.putString("result", name);
        sendResult(result);
        closeFragment();
    }
}
