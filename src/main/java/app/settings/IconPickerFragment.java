/*
 * Lists tiles and, on a tap, returns that tile's package name to the caller under "result" and
 * closes.
 */
package app.settings;

import android.os.Bundle;

import com.landetro.xedge.R;

public class IconPickerFragment extends AbstractTileListFragment {
    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.select_icon);
    }

    @Override
    protected void onItemClick(int position) {
        Bundle result = new Bundle(1);
        result.putString("result", items.get(position).getPackageName());
        sendResult(result);
        closeFragment();
    }
}
