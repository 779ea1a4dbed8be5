/*
 * Shows log text, passed in the fragment arguments under "logs", in a scrollable and selectable
 * view. A toolbar action copies the text to the clipboard. setLogs must be called before the
 * fragment is shown, because onCreateView and copyLogs both read the text only from the arguments.
 */
package app.settings;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landetro.xedge.R;

import app.base.BaseActivity;

public class LogFragment extends BaseActivity.ElemFragment {
    private void copyLogs(View view) {
        CharSequence logs = getArgs().getCharSequence("logs", "");
        // Empty logs are not copied, and no toast is shown.
        if (logs.length() > 0) {
            ClipboardManager clipboard = (ClipboardManager)
                    getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setText(logs);
                showToastRes(R.string.text_copied);
            }
        }
    }

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.logs);
        setActionIcon(R.drawable.ic_content_copy, view -> copyLogs(view));
    }

    public LogFragment setLogs(CharSequence text) {
        getArgs().putCharSequence("logs", text);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the app context when there is no container.
        Context context = container != null ? container.getContext() : getAppContext();
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        // The horizontal scroller inside the vertical one lets long lines scroll sideways.
        HorizontalScrollView hScrollView = new HorizontalScrollView(context);
        scrollView.addView(hScrollView);
        TextView textView = new TextView(context);
        applyViewId(textView);
        // Missing logs show as empty text.
        textView.setText(getArgs().getCharSequence("logs", ""));
        textView.setTextIsSelectable(true);
        hScrollView.addView(textView);
        return scrollView;
    }
}
