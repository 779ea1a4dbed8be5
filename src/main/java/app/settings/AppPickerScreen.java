/*
 * Lets the user pick an app from a tile list. A tap returns that item's package name under
 * "result" and closes the screen. The title comes from the "title" argument, or from a string
 * resource when it is absent.
 */
package app.settings;

import android.os.Bundle;

import com.landetro.xedge.R;

public class AppPickerScreen extends AbstractTileListFragment {
    @Override
    protected void onShown() {
        super.onShown();
        final CharSequence title = getArgs().getCharSequence("title");
        if (title != null) {
            setTitleText(title);
        } else {
            setTitleRes(R.string.select_app);
        }
    }

    public AppPickerScreen setTitle(CharSequence title) {
        getArgs().putCharSequence("title", title);
        return this;
    }

    @Override
    protected void onItemClick(int position) {
        final Bundle result = new Bundle(1);
        result.putString("result", items.get(position).getPackageName());
        sendResult(result);
        closeFragment();
    }
}
