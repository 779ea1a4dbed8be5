/*
 * Lists two expandable sections of check boxes, one for edges to ignore and one for keys to
 * intercept, each box bound to a flag in the app's ConfigController. Checking a box writes its
 * flag through setBitValue at once; there is no separate save step.
 */
package app.settings;

import android.view.View;
import android.widget.CompoundButton;

import com.landetro.xedge.R;

import app.ConfigController;
import app.EdgeSettings;
import app.base.ItemListFragment;

public class GameModeFragment extends ItemListFragment implements EdgeSettings.EdgeConstants {
    private ConfigController settings;

    @Override
    protected void onShown() {
        super.onShown();

        setTitleRes(R.string.action_game_mode);
    }

    @Override
    protected int getItemCount() {
        // getItemCount also fetches the settings object that createDetailItemView reads, so it has
        // to run before any detail row is built.
        settings = getAppInstance().getSettings();
        return 2;
    }

    @Override
    protected boolean isItemExpandable(int position) {
        return true;
    }

    @Override
    protected View createItemView(int position) {
        return new HeaderItem(getTextRes(position == 0 ? R.string.ignore_edges : R.string.intercept_keys));
    }

    @Override
    protected View createDetailItemView(int position) {
        int labelRes;
        int flag;

        // The expanded section picks which label and flag tables are read.
        int tabIndex = getCurrentIndex();
        // Section 0 pairs EDGE_LABELS with flags from KEY_CODES, and section 1 pairs KEY_LABELS
        // with KEY_INDEXES; both are indexed by the detail row's position.
        if (tabIndex == 0) {
            labelRes = EdgeSettings.EdgeConstants.EDGE_LABELS[position];
            flag = KEY_CODES[position];
        } else {
            labelRes = EdgeSettings.EdgeConstants.KEY_LABELS[position];
            flag = KEY_INDEXES[position];
        }
        CheckItem item = new CheckItem(getTextRes(labelRes), null, settings.isFlagSet(flag));

        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                settings.setBitValue(checkBox.getContext(), flag, checked);
            }
        });

        return item;
    }

    @Override
    protected void onItemClick(int sectionIndex) {
        int labelCount;
        if (sectionIndex == 0)
            labelCount = EdgeSettings.EdgeConstants.EDGE_LABELS.length;
        else
            labelCount = EdgeSettings.EdgeConstants.KEY_LABELS.length;

        // Expands or collapses the clicked section with as many detail rows as its label table has
        // entries.
        toggleGroup(sectionIndex, labelCount);
    }

    @Override
    protected void onDetailItemClick(int position) {
        ((CheckItem) getItemViewAt(position)).toggle();
    }
}
