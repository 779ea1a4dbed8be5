/*
 * Edits the shared AlarmList. Each alarm is an expandable row with a check box, and its three
 * detail rows set the time, the days (weekdays, or months and days of month) and the action stored
 * in ringtone. Dialogs and the action picker report back through onActionResult, keyed by request
 * code. It writes the answer into the alarm at the selected row and refreshes the affected rows.
 * Most results set the "changed" flag at the end. saveChanges broadcasts the whole list only while
 * that flag is set, either from the save icon or from the confirm prompt shown on back.
 */
package app.settings;

import app.Action;
import app.Alarm;
import app.Alarm.AlarmList;
import app.Alarm.DateAlarm;
import app.Alarm.WeekAlarm;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.landetro.xedge.R;

import app.base.BitmaskChoiceDialog;
import app.base.ChoiceDialog;
import app.base.ConfirmDialog;
import app.base.TextInputDialog;
import app.base.TimeDialog;
import app.util.DateUtil;

public class ScheduleEditorScreen
        extends ActionEditorBase
        implements ActionPickerFragment.IconEditable {

    /**
     * Set once from AlarmList.getInstance in getItemCount. Edits change the alarm objects
     * directly, and saveChanges only broadcasts them.
     */
    private AlarmList schedules;

    /**
     * Runs from the row's check box listener, including when the long-press menu calls setChecked.
     * The flag is set only when the state really changes.
     */
    private void onEnabledChanged(Alarm alarm, CompoundButton btnEnabled, boolean enabled) {
        if (alarm.enabled != enabled) {
            alarm.enabled = enabled;
            getArgs().putBoolean("changed", true);
        }
    }

    private void onSaveClick(View view) {
        saveChanges();
    }

    private void saveChanges() {
        // Nothing is broadcast when no change is pending.
        if (getArgs().getBoolean("changed", false)) {
            try {
                schedules.broadcastAll(getAppContext());
            } catch (Throwable err) {
                reportError(err);
            }
            // Cleared even if broadcastAll threw, after the error is reported.
            getArgs().putBoolean("changed", false);
        }
    }

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.schedule);
        setActionIcon(R.drawable.ic_save, view -> onSaveClick(view));
    }

    @Override
    protected int getItemCount() {
        if (schedules == null) {
            schedules = AlarmList.getInstance();
        }
        return schedules.size() + 1;
    }

    @Override
    protected void onActionResult(Bundle result, int requestId) {
        // Row position of the alarm that every request except 9 and 10 updates.
        final int index = getSelectedPosition();
        Alarm schedule;
        DateAlarm dateAlarm;
        HeaderItem itemView;
        CharSequence text;

        switch (requestId) {
            // Choice 0 adds a WeekAlarm and choice 1 a DateAlarm at the end, matching the label
            // order built in onItemClick. Any other value returns without setting the flag.
            case 9:
                final int choice = result.getInt("result", -1);
                if (choice == 0) {
                    schedules.add(new WeekAlarm());
                    notifyItemInserted(schedules.size() - 1);
                } else if (choice == 1) {
                    schedules.add(new DateAlarm());
                    notifyItemInserted(schedules.size() - 1);
                } else {
                    return;
                }
                break;
            case 6:
                // Result of the action picker. The action goes into the alarm, into detail row 2
                // and into the alarm row's subtext.
                final Action action = result.getParcelable("result");
                if (action == null) return;
                schedules.get(index).ringtone = action;

                final IconItemView headerView = (IconItemView) getItemViewAt(2);
                final Context ctx = headerView.getContext();
                headerView.setText(action.getLabel(ctx));
                headerView.setImageDrawable(getActionIcon(action));

                final HeaderItem iv = (HeaderItem) getItemView(index);
                iv.setSubText(action.getLabel(ctx));
                break;
            case 7:
                final int item = result.getInt("result");
                final int[] items = getArgs().getIntArray("dialog_items");
                if (items == null) return;

                // items holds the resource ids stored by onItemLongClick, so the chosen index maps
                // back to the same labels the dialog showed.
                switch (items[item]) {
                    case R.string.move_up:
                        // A move at either end returns early, so the changed flag stays as it was.
                        if (0 < index) {
                            schedules.moveUp(index);
                            notifyItemMoved(index, index - 1);
                        } else {
                            return;
                        }
                        break;
                    case R.string.move_down:
                        if (index + 1 < schedules.size()) {
                            schedules.moveDown(index);
                            notifyItemMoved(index, index + 1);
                        } else {
                            return;
                        }
                        break;
                    case R.string.delete:
                        schedules.removeAt(index);
                        notifyItemRemoved(index);
                        break;
                    case R.string.rename:
                        schedule = schedules.get(index);
                        showDialog(new TextInputDialog().configureDefaults(getText(R.string.enter_name), null, schedule.label), 8);
                        // Returns before the flag is set; the flag is set when the new name
                        // arrives as request 8.
                        return;
                    case R.string.enable:
                        // Enable and disable only flip the check box. Its listener from
                        // createItemView then updates the alarm and the flag, so this path
                        // returns.
                        final CheckItem cv = (CheckItem) getItemView(index);
                        cv.setChecked(true);
                        return;
                    case R.string.disable:
                        final CheckItem cvd = (CheckItem) getItemView(index);
                        cvd.setChecked(false);
                        return;
                }
                break;
            case 8:
                schedule = schedules.get(index);
                final CharSequence title = result.getCharSequence("result");
                // An empty name is stored as null.
                schedule.label = title == null || title.length() == 0 ? null : title.toString();
                itemView = (HeaderItem) getItemView(index);
                text = schedule.displayText();
                itemView.setText(text);
                break;
            case 3:
                // Only chooses which mask to edit and sets no flag. Option 0 opens the month mask
                // as request 4, option 1 the day-of-month mask as request 5.
                final int option = result.getInt("result", -1);
                dateAlarm = (DateAlarm) schedules.get(index);
                if (option == 0) {
                    final BitmaskChoiceDialog dlg = new BitmaskChoiceDialog()
                            .setChoices(DateUtil.getMonthNames(), dateAlarm.monthMask);
                    showDialog(dlg, 4);
                } else if (option == 1) {
                    final BitmaskChoiceDialog dlg = new BitmaskChoiceDialog()
                            .setChoices(DateUtil.getMonthDayLabels(getActivity()), dateAlarm.dayMask);
                    showDialog(dlg, 5);
                }
                return;
            case 5:
                dateAlarm = (DateAlarm) schedules.get(index);
                // A missing result keeps the old mask, here and in request 4.
                dateAlarm.dayMask = result.getInt("result", dateAlarm.dayMask);
                ((HeaderItem) getItemViewAt(1)).setSubText(DateUtil.formatDays(getActivity(), dateAlarm.dayMask));
                break;
            case 4:
                dateAlarm = (DateAlarm) schedules.get(index);
                dateAlarm.monthMask = result.getInt("result", dateAlarm.monthMask);
                itemView = (HeaderItem) getItemViewAt(1);
                text = DateUtil.formatMonths(dateAlarm.monthMask);
                itemView.setText(text);
                break;
            case 2:
                final WeekAlarm wAlarm = (WeekAlarm) schedules.get(index);
                // A missing result sets the weekday mask to 0.
                wAlarm.weekMask = result.getInt("result", 0);
                itemView = (HeaderItem) getItemViewAt(1);
                text = DateUtil.formatWeekdays(wAlarm.weekMask);
                itemView.setText(text);
                break;
            case 1:
                schedule = schedules.get(index);
                // Hour and minute each fall back to the stored value when absent. Both the time
                // detail row and the alarm row's text are refreshed.
                schedule.hour = result.getInt("hour", schedule.hour);
                schedule.minute = result.getInt("minute", schedule.minute);
                itemView = (HeaderItem) getItemViewAt(0);
                itemView.setText(schedule.formatTime());
                itemView = (HeaderItem) getItemView(index);
                text = schedule.displayText();
                itemView.setText(text);
                break;
            case 10:
                // The screen closes whether or not saving was confirmed, and returns before the
                // flag is set.
                final Boolean confirmed = result.getBoolean("result", false);
                if (confirmed) {
                    saveChanges();
                }
                closeFragment();
                return;
            default:
                break;
        }
        getArgs().putBoolean("changed", true);
    }

    @Override
    protected boolean isItemExpandable(int position) {
        // Only alarm rows expand; the add row does not.
        return position < schedules.size();
    }

    @Override
    protected View createItemView(int position) {
        if (position < schedules.size()) {
            final Alarm alarm = schedules.get(position);
            final Context ctx = getActivity();
            // The check box starts from alarm.enabled. The listener captures this alarm object
            // itself rather than a position.
            final CheckItem view = new CheckItem(alarm.displayText(), alarm.ringtone.getLabel(ctx), alarm.enabled);
            view.setOnCheckedChangeListener((btnEnabled, enabled) -> onEnabledChanged(alarm, btnEnabled, enabled));
            return view;
        }
        return createAddItemView();
    }

    @Override
    protected View createDetailItemView(int position) {
        // Detail rows belong to the alarm at getCurrentIndex. The position argument is the detail
        // row index, 0 to 2.
        final Alarm schedule = schedules.get(getCurrentIndex());

        // Row 0 shows the time, row 1 the days and row 2 the action. These indexes match
        // getItemViewAt in onActionResult and the cases in onDetailItemClick.
        switch (position) {
            case 0:
                return new HeaderItem(schedule.formatTime());
            case 1:
                if (schedule instanceof WeekAlarm) {
                    return new HeaderItem(DateUtil.formatWeekdays(((WeekAlarm) schedule).weekMask));
                } else if (schedule instanceof DateAlarm) {
                    final DateAlarm dateAlarm = (DateAlarm) schedule;
                    return new HeaderItem(DateUtil.formatMonths(dateAlarm.monthMask), DateUtil.formatDays(getActivity(), dateAlarm.dayMask));
                }
                // other schedule types show the action row
            case 2:
                final Action action = schedule.ringtone;
                return new IconItemView(action.getLabel(getActivity()), null, getActionIcon(action));
        }
        // Any other index gets an empty header.
        return new HeaderItem(null);
    }

    @Override
    protected void onItemClick(int position) {
        if (position < schedules.size()) {
            // Expands the alarm with its three detail rows.
            toggleGroup(position, 3);
        } else {
            // The add row first asks which alarm type to create, with labels in the order request
            // 9 expects.
            showDialog(new ChoiceDialog().setItems(new CharSequence[]{
                    getText(R.string.as_week),
                    getText(R.string.as_date)
            }), 9);
        }
    }

    @Override
    protected boolean onItemLongClick(int position) {
        if (position < schedules.size()) {
            final Alarm alarm = schedules.get(position);
            // The first entry depends on the current state. The ids are kept in the args so
            // request 7 can map the chosen index back.
            final int[] items = new int[]{
                    alarm.enabled ? R.string.disable : R.string.enable,
                    R.string.rename,
                    R.string.move_up,
                    R.string.move_down,
                    R.string.delete
            };
            getArgs().putIntArray("dialog_items", items);
            final CharSequence[] choices = new CharSequence[items.length];
            for (int i = 0; i < items.length; i++) {
                choices[i] = getText(items[i]);
            }
            showDialog(new ChoiceDialog().setItems(choices), 7);
            return true;
        }
        return super.onItemLongClick(position);
    }

    @Override
    protected void onDetailItemClick(int position) {
        final Alarm schedule = schedules.get(getCurrentIndex());
        switch (position) {
            case 0:
                showDialog(new TimeDialog().setTimeArgs(null, schedule.hour, schedule.minute), 1);
                break;
            case 1:
                if (schedule instanceof WeekAlarm) {
                    showDialog(new BitmaskChoiceDialog().setChoices(DateUtil.getWeekdayNames(), ((WeekAlarm) schedule).weekMask), 2);
                } else if (schedule instanceof DateAlarm) {
                    // Date alarms first ask whether to edit the months or the days, as request 3.
                    showDialog(new ChoiceDialog().setItems(new CharSequence[]{getText(R.string.modify_months), getText(R.string.modify_days_of_month)}), 3);
                }
                break;
            case 2:
                // The picker's choice returns through request 6.
                showChildFragment(new ActionPickerFragment().setFlagWithTwoParts(6, getText(R.string.schedule), schedules.get(getCurrentIndex()).displayText()), 6);
                break;
        }
    }

    @Override
    protected boolean onSubItemLongClick(int position) {
        // Only the action row has a menu, yet true is returned for every detail row.
        if (2 == position) {
            showActionMenu(schedules.get(getCurrentIndex()).ringtone, 6, 6);
        }
        return true;
    }

    @Override
    protected void onBack() {
        // Pending changes prompt before leaving, and the answer comes back as request 10.
        if (getArgs().getBoolean("changed", false)) {
            showDialog(new ConfirmDialog().setMessage(getText(R.string.check_save_message)), 10);
        } else {
            super.onBack();
        }
    }
}
