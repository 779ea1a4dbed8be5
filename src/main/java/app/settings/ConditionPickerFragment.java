/*
 * Lets the user pick one condition from the array returned by Condition.getAllTypes and hands it
 * back through setResult. onItemClick either returns the clicked template directly or opens a
 * dialog or a nested copy of this fragment under a request code, and onResultReceived switches on
 * that code to build the final condition. Multi-step choices keep their progress in the args
 * bundle: "first" holds the first operand of AND/OR, "hour" and "minute" hold a period's start,
 * and "ssids" holds the scanned network names. The wifiScanner field holds a listener only until
 * its first list arrives or the fragment is destroyed.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.Condition;
import app.ListReceiver;
import app.base.BitmaskChoiceDialog;
import app.base.ChoiceDialog;
import app.base.ItemListFragment;
import app.base.TextInputDialog;
import app.base.TimeDialog;
import app.dialog.BatteryLevelDialog;
import app.dialog.VariableExpressionDialog;
import app.util.DateUtil;
import com.landetro.xedge.ApplicationMain;
import com.landetro.xedge.R;

/**
 * Lists every condition type. Simple types return at once, while compound and parameterised ones
 * open a nested picker or dialog. The request code decides how onResultReceived builds the final
 * condition.
 */
public class ConditionPickerFragment extends ItemListFragment implements ItemListFragment.NamedItems {
    /**
     * Static and shared by every instance; a list row's index is also its index here, so
     * getItemCount, getItemNames, createItemView and onItemClick must all keep this order.
     */
    private static final Condition[] CONDITION_TYPES = Condition.getAllTypes();

    /**
     * Non-null only while a Wi-Fi scan result is awaited; onListChanged and onDestroy each
     * unregister it and clear it.
     */
    private ListReceiver wifiScanner = null;

// private method
    private void setResult(Condition result) {
        // The key "result" is the same one onResultReceived reads from nested pickers, which is
        // what lets an AND, OR or NOT picker receive the operands chosen in its children.
        sendParcelableResult("result", result);
    }

    private void showSecondCondition(Condition first, final int requestCode) {
        // The first operand is parked in args because the second pick arrives in a later
        // onResultReceived call, with codes 3 and 5.
        getArgs().putParcelable("first", first);

        // With no view, nothing is posted and no second picker appears; posting defers the child
        // until the current onResultReceived call has returned, which itself returns without
        // closing this fragment.
        View target = getView();
        if (target != null) {
            target.post(new Runnable() {
                @Override
                public void run() {
                    showChildFragment(new ConditionPickerFragment(), requestCode);

                    showToastRes(R.string.select_second_condition);
                }
            });
        }
    }

// override
    @Override
    protected void onShown() {
        super.onShown();

        setTitleRes(R.string.select_condition);
    }

    @Override
    protected int getItemCount() {
        return CONDITION_TYPES.length;
    }

    @Override
    protected void onResultReceived(Bundle data, int requestCode) {
        // A null reply returns before closeFragment, so the list stays open for another choice.
        if (data == null) { return; }

        // Codes: 1 forwards a finished result, 2 to 6 are nested pickers, 7 and 8 the start and
        // end time, 9 to 11 bitmask dialogs, 12 and 13 Wi-Fi, 14 the app picker, 15 orientation.
        Condition result;
        switch (requestCode) {
            // The default case handles codes from nested ConditionPickerFragments: 2 and 4 are
            // first operands, 3 and 5 second operands, and 6 is for NOT. Other unknown codes fall
            // through to closeFragment().
            default:
                result = data.getParcelable("result");
                // A null operand skips the inner switch and closes; codes 2 and 4 return instead,
                // keeping this fragment open until the second operand arrives.
                if (result != null) {
                    switch (requestCode) {
                        case 2:
                            showSecondCondition(result, 3);
                            return;
                        case 3:
                            // Example: picking A under code 2 stores A as "first" and opens a
                            // child under code 3; picking B there yields AndCondition(A, B).
                            result = new Condition.AndCondition((Condition) getArgs().getParcelable("first"), result);
                            setResult(result);
                            break;
                        case 4:
                            showSecondCondition(result, 5);
                            return;
                        case 5:
                            result = new Condition.OrCondition((Condition) getArgs().getParcelable("first"), result);
                            setResult(result);
                            break;
                        case 6:
                            result = new Condition.NotCondition(result);
                            setResult(result);
                            break;
                    }
                }
                break;
            case 9:
                // A missing value gives a mask of 0, which is still turned into a condition and
                // returned.
                result = new Condition.DaysOfWeekCondition(data.getInt("result", 0));
                setResult(result);
                break;
            case 10:
                result = new Condition.DaysOfMonthCondition(data.getInt("result", 0));
                setResult(result);
                break;
            case 11:
                result = new Condition.MonthsCondition(data.getInt("result", 0));
                setResult(result);
                break;
            // Both BatteryLevelDialog and VariableExpressionDialog reply under code 1, and their
            // bundle is passed on unchanged, so the parent reads the condition from its "result"
            // key.
            case 1:
                sendResult(data);
                break;
            case 13:
                // Code 13 comes from the free-text dialog, shown only when the scan found no
                // networks.
                CharSequence wifiSsid = data.getCharSequence("result");
                if (wifiSsid != null) {
                    result = new Condition.WifiSsidCondition(wifiSsid.toString());
                    setResult(result);
                }
                break;
            case 12: {
                    // The chosen index is mapped back to the name list stored before the dialog
                    // opened; the -1 default or an index outside that list closes without a
                    // result.
                    String[] ssids = getArgs().getStringArray("ssids");
                    if (ssids != null) {
                        int idx = data.getInt("result", -1);
                        if ((idx >= 0) && (idx < ssids.length)) {
                            result = new Condition.WifiSsidCondition(ssids[idx]);
                            setResult(result);
                        }
                    }
                }
                break;
            case 14:
                String packageName = data.getString("result");
                if (packageName != null) {
                    result =new Condition.AppFocusedCondition(packageName);
                    setResult(result);
                }
                break;
            case 15: {
                    int index = data.getInt("result", -1);
                    // Index 0 is portrait and 1 landscape, matching the item order in onItemClick,
                    // so true means landscape; any other index closes without a result.
                    if ((index == 0) || (index == 1)) {
                        result = new Condition.OrientationCondition(index == 1);
                        setResult(result);
                    }
                }
                break;
            case 7: {
                    // An hour of -1 means no time came back, which breaks out and closes.
                    int hour = data.getInt("hour", -1);
                    int minute = data.getInt("minute", 0);

                    if (hour != -1) {
                        Bundle state = getArgs();
                        state.putInt("hour", hour);
                        state.putInt("minute", minute);

                        // The suggested end lies twelve hours after the start, wrapping past
                        // midnight: a start of 14:30 gives 26, minus 24, so 2:30.
                        hour = (hour + 12);
                        if (hour >= 24) { hour -= 24; }
                        TimeDialog dialog = new TimeDialog().setTimeArgs(getTextRes(R.string.time_to), hour, minute);
                        // Returning keeps the picker open until the end time arrives under code 8.
                        showDialog(dialog, 8);
                        return;
                    }
                }
                break;
            case 8: {
                    int to_hour = data.getInt("hour", -1);
                    int to_minute = data.getInt("minute", 0);

                    if (to_hour != -1) {
                        Bundle state = getArgs();
                        int from_hour = state.getInt("hour", 0);
                        int from_minute = state.getInt("minute", 0);

                        // A period that starts and ends at the same minute is rejected and the
                        // picker stays open; a range crossing midnight, such as 22:00 to 06:00, is
                        // passed on unchanged.
                        if ((from_hour == to_hour) && (from_minute == to_minute)) {
                            showToastRes(R.string.condition_invalid);
                            return;
                        }
                        result = new Condition.TimePeriodCondition(from_hour, from_minute, to_hour, to_minute);
                        setResult(result);
                    }
                }
                break;
        }

        // Reached by every break, including unknown codes and replies that produced no condition.
        closeFragment();
    }

// implement NamedItems
    @Override
    public String[] getItemNames() {
        // Labels come back in the same order as CONDITION_TYPES, so a label's index matches its
        // row.
        Context ctx = getActivity();
        String[] labels = new String[CONDITION_TYPES.length];
        for (int i = 0; i < labels.length; ++i) {
            labels[i] = CONDITION_TYPES[i].getLabel(ctx).toString();
        }
        return labels;
    }

    @Override
    protected View createItemView(int idx) {
        return new HeaderItem(CONDITION_TYPES[idx].getLabel(getActivity()));
    }

    @Override
    protected void onItemClick(int idx) {
        // The switch is on conditionId, not on the row index, so reordering getAllTypes does not
        // change which branch a type takes.
        int conditionId = CONDITION_TYPES[idx].conditionId;
        if (conditionId == 1) { // first condition needed
            ConditionPickerFragment picker = new ConditionPickerFragment();
            showChildFragment(picker, 2);
            showToastRes(R.string.select_first_condition);
        } else if (conditionId == 2) { // first condition needed
            ConditionPickerFragment picker = new ConditionPickerFragment();
            showChildFragment(picker, 4);
            showToastRes(R.string.select_first_condition);
        } else if (conditionId == 3) { // one condition needed
            ConditionPickerFragment picker = new ConditionPickerFragment();
            // NOT needs only one operand, so no prompt toast is shown and code 6 finishes it in a
            // single step.
            showChildFragment(picker, 6);
        } else if (conditionId == 37) {
            BatteryLevelDialog dialog = new BatteryLevelDialog();
            showDialog(dialog, 1);
        } else if (conditionId == 27) {
            DateUtil date = new DateUtil();
            // The start time is preset to the current hour and minute.
            TimeDialog dialog = new TimeDialog().setTimeArgs(getTextRes(R.string.time_from), date.getHour(), date.getMinute());
            showDialog(dialog, 7);
        } else if (conditionId == 28) {
            BitmaskChoiceDialog dialog = new BitmaskChoiceDialog().setChoices(DateUtil.getWeekdayNames(), 0);
            showDialog(dialog, 9);
        } else if (conditionId == 29) {
            BitmaskChoiceDialog dialog = new BitmaskChoiceDialog().setChoices(DateUtil.getMonthDayLabels(getActivity()), 0);
            showDialog(dialog, 10);
        } else if (conditionId == 30) {
            BitmaskChoiceDialog dialog = new BitmaskChoiceDialog().setChoices(DateUtil.getMonthNames(), 0);
            showDialog(dialog, 11);
        } else if (conditionId == 38) {
            // Without an active module only a toast is shown and the list stays open.
            if (ApplicationMain.isModuleActivated()) {
                wifiScanner = new ListReceiver(getActivity()) {
                    @Override
                    protected void onListChanged(String[] list) {
                        // Unregistering on the first list ensures a single click opens at most one
                        // dialog.
                        wifiScanner.unregister();
                        wifiScanner = null;

                        if ((list == null) || (list.length == 0)) {
                            TextInputDialog input = new TextInputDialog().configure(getTextRes(R.string.wifi_ssid), null, null, 3, 32);
                            showDialog(input, 13);
                        } else {
                            // The list is kept in args because the choice dialog replies with an
                            // index only.
                            getArgs().putStringArray("ssids", list);
                            ChoiceDialog dialog = new ChoiceDialog().setItems(list);
                            showDialog(dialog, 12);
                        }
                    }
                };
            } else {
                showToastRes(R.string.module_not_activated);
                return;
            }
        } else if (conditionId == 32) {
            showChildFragment(new AppPickerScreen().setTitle(getTextRes(R.string.select_focused_app)), 14);
        } else if (conditionId == 33) {
            ChoiceDialog dialog = new ChoiceDialog().setItems(new CharSequence[]{getTextRes(R.string.orientation_portrait), getTextRes(R.string.orientation_landscape)});
            showDialog(dialog, 15);
        } else if (conditionId == 26) {
                VariableExpressionDialog dialog = new VariableExpressionDialog();
                showDialog(dialog, 1);
        } else {
            // Every other type needs no input, so its template is returned as the result.
            setResult(CONDITION_TYPES[idx]);

            closeFragment();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Covers leaving the screen before any scan list arrived.
        if (wifiScanner != null) {
            wifiScanner.unregister();
            wifiScanner = null;
        }
    }
}
