/*
 * Shows a help page with five rows: a how-to row, a text block of seven help strings, and three
 * rows that open web pages. Tapping the how-to row sends the help strings as guide items, reports
 * a true result and closes the fragment. The text row does nothing when tapped. Link rows build a
 * view intent and start it, logging any failure instead of throwing.
 */
package app.settings;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.landetro.xedge.R;

import app.base.ItemListFragment;
import app.util.DebugLog;

public class HelpFragment extends ItemListFragment {
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Each page opens in its own new task, and the opened activity is not kept in history once
        // the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(intent);
        } catch (Throwable t) { DebugLog.logThrowable(t); }
    }

    private void loadHelpItems() {
        // Each guide item pairs two numbers with one help string, in the same order as the text
        // row shows them.
        setGuideItems(new HelpItem[]{
                new HelpItem(0, 0, getTextRes(R.string.help_item_0).toString()),
                new HelpItem(0, 5, getTextRes(R.string.help_item_1).toString()),
                new HelpItem(0, 1, getTextRes(R.string.help_item_2).toString()),
                new HelpItem(1, 5, getTextRes(R.string.help_item_3).toString()),
                new HelpItem(1, 1, getTextRes(R.string.help_item_4).toString()),
                new HelpItem(4, 3, getTextRes(R.string.help_item_5).toString()),
                new HelpItem(3, 1, getTextRes(R.string.help_item_6).toString())
        });
        // Reports completion to the caller before onItemClick closes the fragment.
        sendBooleanResult("result", true);
    }

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.help_and_support);
    }

    @Override
    protected int getItemCount() {
        return 5;
    }

    @Override
    protected View createItemView(int position) {
        switch (position) {
            case 0:
                return new IconItemView(getTintedDrawable(R.drawable.ic_help), getTextRes(R.string.help_how_to_set), null);
            case 1:
                // Blank lines separate the seven help strings.
                return createTextView(
                        getTextRes(R.string.help_item_0) + "\n\n"
                                + getTextRes(R.string.help_item_1) + "\n\n"
                                + getTextRes(R.string.help_item_2) + "\n\n"
                                + getTextRes(R.string.help_item_3) + "\n\n"
                                + getTextRes(R.string.help_item_4) + "\n\n"
                                + getTextRes(R.string.help_item_5) + "\n\n"
                                + getTextRes(R.string.help_item_6));
            case 2:
                return new IconItemView(getTintedDrawable(R.drawable.ic_support), getTextRes(R.string.visit_xda_thread), null);
            case 3:
                return new IconItemView(getTintedDrawable(R.drawable.ic_tutorial_online), getTextRes(R.string.tutorial_online), null);
            case 4:
                return new IconItemView(getTintedDrawable(R.drawable.ic_translate), getTextRes(R.string.add_translation_or_fix), null);
            default:
                return null;
        }
    }

    @Override
    protected void onItemClick(int position) {
        String url;
        switch (position) {
            case 0:
                loadHelpItems();
                closeFragment();
                return;
            case 2:
                url = "https://support-forum.example/thread";
                break;
            case 3:
                url = "https://tutorial.example/main";
                break;
            case 4:
                url = "https://translations.example/project";
                break;
            // Row 1, the text block, and any unknown position do nothing.
            default:
                return;
        }
        openUrl(url);
    }
}
