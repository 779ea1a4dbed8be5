/*
 * Lists the floating widgets recorded in WidgetStore, followed by one trailing row for adding
 * another. getItemCount rebuilds the shared state (widget manager, store and id list) and prunes
 * ids whose widget is gone, so every other method depends on it having run first. Tapping a widget
 * applies it as a FloatingWidgetAction, and tapping the last row opens a widget picker. A long
 * press on a widget offers select, perform, delete and delete-all. Results of the picker, the
 * long-press menu and the clear-all confirmation all come back through onDialogResult, told apart
 * by request codes 1, 2 and 3.
 */
package app.settings;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.Action;
import app.WidgetStore;
import app.base.ChoiceDialog;
import app.base.ConfirmDialog;
import app.base.MessageDialog;
import app.util.DebugLog;
import com.landetro.xedge.R;

import java.util.ArrayList;

public class FloatingWidgetSettings extends ActionPickerBase {
    private AppWidgetManager widgetManager;
    private ArrayList<Integer> widgetIds;
    private WidgetStore widgetStore;

    /**
     * Help icon handler; request code 0 has no case in onDialogResult, so closing the message
     * triggers nothing further.
     */
    private void showWidgetHint(View v) {
        showDialog(new MessageDialog().setTitleAndMessage(getTextRes(R.string.action_floating_widget),
                       getTextRes(R.string.widget_hint)), 0);
    }

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.select_floating_widget);
        setActionIcon(R.drawable.ic_action_bar_help, this::showWidgetHint);
    }

    @Override
    protected int getItemCount() {
        Context ctx = getAppContext();
        widgetManager = AppWidgetManager.getInstance(ctx);
        widgetStore   = WidgetStore.getInstance();
        widgetIds = widgetStore.getIds();
        // drop ids whose widget no longer exists
        for (int i = widgetIds.size() - 1; i >= 0; --i) {
            Integer id = widgetIds.get(i);
            AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(id);
            if (info == null) {
                try {
                    // remove(i) takes an int, so it removes by position and returns the Integer id
                    // that is then dropped from the store; walking backward keeps the indices
                    // still to visit unchanged.
                    widgetStore.remove(widgetIds.remove(i));
                } catch (Throwable e) {
                    reportError(e);
                }
            }
        }
        // The extra row is the add item: with two stored widgets, positions 0 and 1 are widgets
        // and position 2 is the add row.
        return widgetIds.size() + 1;
    }

    @Override
    protected void onDialogResult(Bundle data, int code) {
        int id, which, pos;
        switch (code) {
            case 1:
                // Code 1 matches the request code given to showChildFragment for the widget picker
                // in onItemClick.
                id = data.getInt("result", AppWidgetManager.INVALID_APPWIDGET_ID);
                if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(id);
                    // Ids the manager no longer knows and ids already listed are ignored, so the
                    // same widget is never listed twice.
                    if (info != null && !widgetIds.contains(id)) {
                        try {
                            widgetStore.put(id, info, getAppContext());
                            widgetIds.add(id);
                            // The new id is appended, so its row lands just before the add row,
                            // which moves down by one.
                            notifyItemInserted(widgetIds.size() - 1);
                        } catch (Throwable e) {
                            reportError(e);
                        }
                    }
                }
                break;

            case 2:
                // which indexes the choices built in onItemLongClick: 0 select, 1 perform, 2
                // delete, 3 delete all.
                which = data.getInt("result", -1);
                pos = getSelectedPosition();
                // The action is built from the selected row before which is checked, so it exists
                // for every choice even though only 0 and 1 use it.
                Action.FloatingWidgetAction action = new Action.FloatingWidgetAction(widgetIds.get(getSelectedPosition()).intValue());
                switch (which) {
                    case 0: applyAction(action); break;
                    case 1: Action.send(getAppContext(), action); break;
                    case 2: {
                        try {
                            id = widgetIds.get(pos);
                            // Releases the id from the host with id 1, then drops it from the
                            // store and the list; pos is an int, so remove(pos) removes by
                            // position.
                            new AppWidgetHost(getAppContext(), 1).deleteAppWidgetId(id);
                            widgetStore.remove(id);
                            widgetIds.remove(pos);
                            notifyItemRemoved(pos);
                        } catch (Throwable e) {
                            reportError(e);
                        }
                        break;
                    }
                    case 3:
                        // Clearing everything waits for confirmation, which returns under request
                        // code 3.
                        showDialog(new ConfirmDialog().setMessage(getTextRes(R.string.check_clear_all)), 3);
                        break;
                }
                break;

            case 3:
                try {
                    AppWidgetHost appWidgetHost = new AppWidgetHost(getAppContext(), 1);
                    // deleteHost frees every widget id allocated for host 1, so the store and list
                    // are emptied to match and refreshItems rebuilds the rows.
                    appWidgetHost.deleteHost();
                    widgetStore.clear();
                    widgetIds.clear();
                    refreshItems();
                } catch (Throwable e) {
                    reportError(e);
                }
                break;
        }
    }

    @Override
    protected View createItemView(int pos) {
        // Positions past the last widget id map to the add row.
        if (pos < widgetIds.size()) {
            int id = widgetIds.get(pos);
            try {
                return createWidgetView(widgetManager.getAppWidgetInfo(id));
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
                // A failing info lookup is logged and the row is still built, with null info, so
                // one bad widget does not break the list.
                return createWidgetView(null);
            }
        }
        return createAddItemView();
    }

    @Override
    protected void onItemClick(int pos) {
        if (pos < widgetIds.size()) {
            applyAction(new Action.FloatingWidgetAction(widgetIds.get(pos)));
        } else {
            showChildFragment(new WidgetPickerFragment().withSubtitle(getSubtitle()), 1);
        }
    }

    @Override
    protected boolean onItemLongClick(int pos) {
        if (pos < widgetIds.size()) {
            ChoiceDialog cd = new ChoiceDialog();
            cd.setItems(new CharSequence[] { getTextRes(R.string.select),
                                             getTextRes(R.string.perform),
                                             getTextRes(R.string.delete),
                                             getTextRes(R.string.delete_all)});
            showDialog(cd, 2);
            return true;
        }
        // The add row gets no menu and falls back to the base behaviour.
        return super.onItemLongClick(pos);
    }
}
