/*
 * Builds a settings screen as a list of rows keyed by the ID_ constants. getItemCount loads the
 * shared ConfigController and the label arrays and returns the row count. createItemView builds
 * each row from its stored value. onItemClick opens the matching dialog or child screen, passing
 * the row id as the request code, and onResultReceived writes the chosen value back and refreshes
 * that row's subtext. Check rows skip the dialog step and store their flag straight from a change
 * listener. Several rows are enabled from a flag another row toggles, and the click and result
 * paths repeat the same flag test.
 */
package app.settings;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.landetro.xedge.ApplicationMain;
import com.landetro.xedge.R;

import app.Action.BroadcastAction;
import app.ConfigController;
import app.EdgeSettings;
import app.IntPrefs;
import app.base.BaseActivity;
import app.base.BitmaskChoiceDialog;
import app.base.ChoiceDialog;
import app.base.ColorPickerDialog;
import app.base.ItemListFragment;
import app.base.SeekBarDialog;
import app.dialog.SizeDialog;

import java.util.Locale;

public class PreferencesFragment extends ItemListFragment {

	/**
	 * Labels for toast levels 0 to 2, indexed by toastLevelIndex; filled in getItemCount before
	 * any row is built.
	 */
	private CharSequence[] toastLevelNames;
	/**
	 * Labels for the four visual effect choices. Bit 0 of the index mirrors extended flag 6 and
	 * bit 1 mirrors flag 7, as visualEffectIndex builds it.
	 */
	private CharSequence[] visualEffectNames;
	/**
	 * One label per entry of VibrateLabels.VIBRATE_LABELS, so its length is the bound
	 * vibrateEffectIndex checks against.
	 */
	private CharSequence[] vibrateEffectNames;
	/**
	 * One label per bit of the notify-action mask in setting 7; bit i selects entry i.
	 */
	private CharSequence[] notifyEventNames;

	/**
	 * Shared configuration store fetched in getItemCount. Every read and write on this screen goes
	 * through it, so it has to be set before any row is built, clicked or given a result.
	 */
	private ConfigController settings;

	/**
	 * Maps 0 to a default. Bundle.getInt returns 0 for a missing key, so a color result that is
	 * absent, or exactly 0x00000000, is stored as the default; for example, valueOrDefault(0,
	 * 0xFF2299CC) gives 0xFF2299CC and any nonzero value passes through.
	 */
	private static int valueOrDefault(int value, int defaultValue) {
		return (value == 0)? defaultValue : value;
	}

	/**
	 * Reads setting 34, with 0 when unset, and maps any index at or beyond VIBRATE_LABELS.length
	 * to 1. The result is therefore a valid index into vibrateEffectNames. The strength row and
	 * its dialog are active only when this returns 1.
	 */
	private int vibrateEffectIndex() {
		int index = settings.getValueOr(34, 0);
		return (index >= EdgeSettings.VibrateLabels.VIBRATE_LABELS.length)? 1 : index;
	}

	/**
	 * Eight uppercase hex digits including alpha: 0xFF2299CC gives "#FF2299CC". Locale.ENGLISH
	 * keeps the digits ASCII whatever the device locale is.
	 */
	public static String formatArgb(int value) {
		return String.format(Locale.ENGLISH, "#%08X", value);
	}

	/**
	 * Drops the alpha byte before printing six digits: 0xFF2299CC gives "#2299CC". It is used for
	 * the rows whose color picker is opened with 0 rather than 255 as its second argument.
	 */
	public static String formatRgb(int value) {
		return String.format(Locale.ENGLISH, "#%06X", value & 0x00FFFFFF);
	}

	/**
	 * Shows a length in both units with two decimals: 0.12 gives "0.12 inch, 3.05 mm." because
	 * 0.12 × 25.4 = 3.048.
	 */
	private CharSequence formatInches(float inch) {
		return String.format(Locale.ENGLISH, "%.2f inch, %.2f mm.", inch, inch * 25.4f);
	}

	/**
	 * Reads a float setting by key with a fallback and formats it. The edge height row passes the
	 * current width as its fallback, so an unset height shows the width.
	 */
	private CharSequence formatInchSetting(int id, float defaultValue) {
		return formatInches(settings.getFloatValue(id, defaultValue));
	}

	/**
	 * Joins with ", " the labels whose bits are set in setting 7, testing bits 0 up to
	 * ACTION_LABELS.length − 1; mask 0b101 gives label 0 then label 2. A zero mask shows the never
	 * string, and bits above the label count are skipped.
	 */
	private CharSequence notifyActionsSummary() {
		int actionMask = settings.getValue(7);
		if (actionMask == 0) return getText(R.string.never);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < EdgeSettings.ActionLabels.ACTION_LABELS.length; i++) {
			if ((actionMask & (1 << i)) != 0) {
				if (sb.length() != 0) sb.append(", ");
				sb.append(notifyEventNames[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Labels for icon style values 0 and 1; every other value falls to the default icon string, so
	 * an out-of-range stored value still shows text.
	 */
	private CharSequence iconStyleName(int index) {
		int strId;
		switch (index) {
			case 0: strId = R.string.colorful_circle_icon; break;
			case 1: strId = R.string.circle_icon; break;
			default: strId = R.string.default_icon;
		}
		return getText(strId);
	}

	/**
	 * Returns a string resource id rather than text for setting 14. Values 1 and 2 force the bar
	 * off or on, and anything else reads as system default. The ChoiceDialog in onItemClick lists
	 * its items in this same order.
	 */
	private int navBarStateName() {
		switch (settings.getValue(14)) {
			case 1: return R.string.force_no_nav_bar;
			case 2: return R.string.force_has_nav_bar;
			default: return R.string.system_default;
		}
	}

	/**
	 * Theme labels for indices 1 to 4. Index 0 and any other value show the light theme, which
	 * matches the clamp to 0 in onItemClick.
	 */
	private CharSequence themeName(int index) {
		int strId;
		switch (index) {
			case 1: strId = R.string.dark_theme; break;
			case 2: strId = R.string.light_gray_theme; break;
			case 3: strId = R.string.black_theme; break;
			case 4: strId = R.string.auto_dark_mode; break;
			default: strId = R.string.light_theme;
		}
		return getText(strId);
	}

	/**
	 * Flag 25 takes priority: with 25 set the level is 2 whatever 24 holds, 24 alone gives 1, and
	 * neither gives 0.
	 */
	private int toastLevelIndex() {
		if (settings.isExtendedFlagSet(25)) {
			return 2;
		} else if (settings.isExtendedFlagSet(24)) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Writes both flags so toastLevelIndex reads the same level back. Level 2 sets both, 1 sets
	 * only flag 24, and 0 or any other value clears both.
	 */
	private void applyToastLevel(int level) {
		Context context = getContext();
		switch (level) {
			case 2:
				settings.setFlag(context, 24, true);
				settings.setFlag(context, 25, true);
				break;
			case 1:
				settings.setFlag(context, 24, true);
				settings.setFlag(context, 25, false);
				break;
			default:
				settings.setFlag(context, 24, false);
				settings.setFlag(context, 25, false);
		}
	}

	/**
	 * Packs flags 6 and 7 into an index from 0 to 3, with flag 6 adding 1 and flag 7 adding 2.
	 * This is the inverse of the switch in onResultReceived for ID_VISUAL_EFFECT.
	 */
	private int visualEffectIndex() {
		if (settings.isExtendedFlagSet(6)) {
			return settings.isExtendedFlagSet(7)? 3 : 1;
		} else {
			return settings.isExtendedFlagSet(7)? 2 : 0;
		}
	}

	/**
	 * Each listener target of this kind writes the box state straight to one extended flag, with
	 * no dialog or result step in between.
	 */
	private void setDisableOnSoftKeyboard(Context context, CompoundButton v, boolean b) {
		settings.setFlag(context, 8, b);
	}

	private void setDisableOnKeyguard(Context context, CompoundButton v, boolean b) {
		settings.setFlag(context, 33, b);
	}

	private void setShowTextOnShortcutPanel(Context context, CompoundButton v, boolean b) {
		settings.setFlag(context, 10, b);
	}

	private void setShowTextOnSideBar(Context context, CompoundButton v, boolean b) {
		settings.setFlag(context, 26, b);
	}

	private void setShowTextOnOtherDrawers(Context context, CompoundButton v, boolean b) {
		settings.setFlag(context, 11, b);
	}

	/**
	 * The box is shown checked when flag 34 is clear, so the stored flag is the inverse of the
	 * check state.
	 */
	private void setDisableAutoBrightness(Context context, CompoundButton v, boolean b) {
		settings.setFlag(context, 34, !b);
	}

	private void setAutoFreezeOnlyAppDied(Context context, CompoundButton v, boolean b) {
		settings.setFlag(context, 29, b);
	}

	private void setAllowPerformByBroadcast(Context context, CompoundButton v, boolean b) {
		settings.setFlag(context, 32, b);
	}

	/**
	 * The box is checked when flag 27 is clear, so the state is inverted before storing. The
	 * minimum-distance row is enabled only while flag 27 is set, and a toast names the new mode.
	 */
	private void setSwipeTriggersAfterFingerUp(CompoundButton b, boolean checked) {
		checked = !checked;
		settings.setFlag(b.getContext(), 27, checked);
		((ItemListFragment.HeaderItem)getItemView(ID_SWIPE_UP_TRIGGER_MINIMUM)).setEnabled(checked);
		showToastRes(checked? R.string.gestures_triggers_when_swiping_on_hint : R.string.gestures_triggers_when_swiping_off_hint);
	}

	private void setSubGestureOnSwipe(CompoundButton b, boolean checked) {
		settings.setFlag(b.getContext(), 40, checked);
	}

	/**
	 * Flag 31 is stored inverted, so a set flag means clip data is not saved. The history size row
	 * follows the box, and code 15 is broadcast, as it is after a history size change in
	 * onResultReceived.
	 */
	private void setSaveClipData(Context context, CompoundButton b, boolean checked) {
		settings.setFlag(context, 31, !checked);
		getItemView(ID_CLIP_HISTORY_SIZE).setEnabled(checked);
		BroadcastAction.sendCode(b.getContext(), 15);
	}

	/**
	 * The circle background color row is enabled only while flag 42 is set, and onItemClick makes
	 * the same test before opening its picker.
	 */
	private void setCircleIconOnPanels(Context context, CompoundButton b, boolean checked) {
		settings.setFlag(context, 42, checked);
		((ItemListFragment.IconItemView)getItemView(ID_PANEL_CIRCLE_BACKGROUND_COLOR)).setEnabled(checked);
	}

	private void setPenToolbarAutomatic(Context context, CompoundButton b, boolean checked) {
		settings.setFlag(context, 37, checked);
	}

	/**
	 * The sound settings row follows flag 4, and onItemClick opens SoundEffectScreen only while it
	 * is set.
	 */
	private void setSoundEffect(Context context, CompoundButton b, boolean checked) {
		settings.setFlag(context, 4, checked);
		getItemView(ID_SOUND_EFFECT_SETTINGS).setEnabled(checked);
	}

	private void setEffectOnlyScreenOn(Context context, CompoundButton b, boolean checked) {
		settings.setFlag(context, 9, checked);
	}

	/**
	 * Besides storing flag 35, broadcasts flag code 19 with the same state.
	 */
	private void setWindowsNotFocusable(Context context, CompoundButton b, boolean checked) {
		settings.setFlag(context, 35, checked);
		BroadcastAction.sendFlag(context, 19, checked);
	}

	/**
	 * Timeout in seconds; 0 shows the two-finger string in place of a number.
	 */
	private CharSequence formatFloatingTimeout(int timeout) {
		if (timeout == 0) {
			return "0: "+getText(R.string.by_two_finger);
		} else {
			return timeout + " s";
		}
	}

	/**
	 * A stored 0 is shown as 300 ms, the same fallback that getValueOr(29, 300) applies when
	 * reading.
	 */
	private CharSequence formatHoldTimeout(int timeout) {
		if (timeout == 0) timeout = 300;
		return timeout + " ms";
	}

	/**
	 * Shared by the four tap and press timeouts, where 0 means the system value. A 0 shows the
	 * system default text, and anything else shows milliseconds.
	 */
	private CharSequence formatTapTimeout(int timeout) {
		if (timeout == 0) {
			return "0: "+getText(R.string.system_default);
		} else {
			return timeout + " ms";
		}
	}

	@Override
	protected void onShown() {
		super.onShown();
		setTitleRes(R.string.preferences);
	}

	@Override
	protected int getItemCount() {
		// Besides sizing the list, this loads the settings and label arrays. createItemView,
		// onItemClick and onResultReceived all read these fields.
		settings = getAppInstance().getSettings();
		toastLevelNames = new CharSequence[] {
				getText(R.string.important),
				getText(R.string.general),
				getText(R.string.verbose)
		};
		visualEffectNames = new CharSequence[] {
				getText(R.string.never),
				getText(R.string.gesture_recording),
				getText(R.string.gesture_injecting),
				getText(R.string.both)
		};
		// Vibrate and notify labels are sized from the EdgeSettings tables, so the bounds used in
		// vibrateEffectIndex and notifyActionsSummary match these arrays.
		vibrateEffectNames = new CharSequence[EdgeSettings.VibrateLabels.VIBRATE_LABELS.length];
		for (int i = 0; i < vibrateEffectNames.length; i++) {
			vibrateEffectNames[i] = getText(EdgeSettings.VibrateLabels.VIBRATE_LABELS[i]);
		}
		notifyEventNames = new CharSequence[EdgeSettings.ActionLabels.ACTION_LABELS.length];
		for (int i = 0; i < notifyEventNames.length; i++) {
			notifyEventNames[i] = getText(EdgeSettings.ActionLabels.ACTION_LABELS[i]);
		}
		// One row per id, from 0 to ID_MAX_ID − 1.
		return ID_MAX_ID;
	}

	/**
	 * Row ids. Each is the argument createItemView and onItemClick receive, and also the request
	 * code passed to showDialog or showChildFragment, so onResultReceived switches on the same
	 * constants. ID_MAX_ID must stay one above the largest id.
	 */
	private static final int ID_THEME = 0;
	private static final int ID_ICON_STYLE = 1;
	private static final int ID_EDGE_WIDTH = 2;
	private static final int ID_EDGE_HEIGHT = 3;
	private static final int ID_SWIPE_UP_TRIGGER = 4;
	private static final int ID_SWIPE_UP_TRIGGER_MINIMUM = 5;
	private static final int ID_GESTURE_DISABLE_ON_IME = 6;
	private static final int ID_GESTURE_DISABLE_ON_KEYGUARD = 7;
	private static final int ID_GESTURE_DOUBLE_TAP_TIMEOUT = 8;
	private static final int ID_GESTURE_LONG_PRESS_TIMEOUT = 9;
	private static final int ID_KEY_DOUBLE_TAP_TIMEOUT = 10;
	private static final int ID_KEY_LONG_PRESS_TIMEOUT = 11;
	private static final int ID_SUB_GESTURE_ON_SWIPE = 12;
	private static final int ID_GESTURE_HOLD_TIMEOUT = 13;
	private static final int ID_FLOATING_WIDGET_EXPIRE = 14;
	private static final int ID_SCROLL_SPEED = 15;
	private static final int ID_SAVE_CLIP_DATA = 16;
	private static final int ID_CLIP_HISTORY_SIZE = 17;
	private static final int ID_START_GAME_MODE = 18;
	private static final int ID_GESTURE_POINTER_MODES = 19;
	private static final int ID_GESTURE_POINTER_SCALE = 20;
	private static final int ID_GESTURE_POINTER_COLOR = 21;
	private static final int ID_PIE_SCALE = 22;
	private static final int ID_PIE_COLOR = 23;
	private static final int ID_PIE_ICON_COLOR = 24;
	private static final int ID_PANEL_SCALE = 25;
	private static final int ID_PANEL_COLOR = 26;
	private static final int ID_PANEL_ICON_COLOR = 27;
	private static final int ID_SHOW_CIRCLE_ICON_ON_PANELS = 28;
	private static final int ID_PANEL_CIRCLE_BACKGROUND_COLOR = 29;
	private static final int ID_DRAWER_COLOR = 30;
	private static final int ID_FILTER_COLOR = 31;
	private static final int ID_ADJUST_COLOR = 32;
	private static final int ID_CLIPBOARD_COLOR = 33;
	private static final int ID_START_PEN_COLOR = 34;
	private static final int ID_DO_NOT_SHOW_PEN_TOOLBAR_AUTOMATICALLY = 35;
	private static final int ID_SOUND_EFFECT_ENABLE = 36;
	private static final int ID_SOUND_EFFECT_SETTINGS = 37;
	private static final int ID_VIBRATE_EFFECT = 38;
	private static final int ID_VIBRATE_EFFECT_STRENGTH = 39;
	private static final int ID_EFFECT_ONLY_SCREEN_ON = 40;
	private static final int ID_VISUAL_EFFECT = 41;
	private static final int ID_NOTIFY_ON_ACTION_OCCURRED = 42;
	private static final int ID_TOAST_SHOW = 43;
	private static final int ID_WINDOWS_NOT_FOCUSABLE = 44;
	private static final int ID_DRAWER_SHOW_TEXT_ON_SHORTCUT_PANEL = 45;
	private static final int ID_DRAWER_SHOW_TEXT_ON_SIDE_BAR = 46;
	private static final int ID_DRAWER_SHOW_TEXT_ON_OTHER_DRAWER = 47;
	private static final int ID_DISABLE_AUTO_BRIGHTNESS_ON_ADJUST = 48;
	private static final int ID_AUTO_FREEZE_ONLY_SHOW_APP_DIED = 49;
	private static final int ID_ALLOWS_PERFORM_BY_BROADCAST = 50;
	private static final int ID_FORCE_NAV_BAR = 51;
	private static final int ID_MAX_ID = 52;

	@Override
	protected ItemListFragment.HeaderItem createItemView(int id) {
		// viewContext is captured by the check listeners below, so each listener writes its flag
		// with the activity that built the row.
		Context viewContext = getActivity();
		ItemListFragment.HeaderItem item = null;
		int intValue;

		// Every id below ID_MAX_ID has a case here; any other id leaves item null.
		switch (id) {
			case ID_THEME:
				// Theme and icon style are read from IntPrefs keys 1 and 4 rather than from
				// settings.
				intValue = IntPrefs.getInstance().get(1);
				item = new ItemListFragment.HeaderItem(
						getText(R.string.theme),
						themeName(intValue));
				break;
			case ID_ICON_STYLE:
				intValue = IntPrefs.getInstance().get(4);
				item = new ItemListFragment.HeaderItem(
						getText(R.string.icon_style_in_app),
						iconStyleName(intValue));
				break;
			case ID_FORCE_NAV_BAR:
				item = new ItemListFragment.HeaderItem(R.string.force_nav_bar_state, navBarStateName());
				break;
			case ID_EDGE_WIDTH:
				item = new ItemListFragment.HeaderItem(getText(R.string.edge_width), formatInchSetting(36, 0.12f));
				break;
			case ID_EDGE_HEIGHT:
				// Height falls back to the stored width, which itself falls back to 0.12 inch.
				item = new ItemListFragment.HeaderItem(getText(R.string.edge_height), formatInchSetting(37, settings.getFloatValue(36, 0.12f)));
				break;
			case ID_SWIPE_UP_TRIGGER:
				// Checked when flag 27 is clear; setSwipeTriggersAfterFingerUp inverts it again
				// before storing.
				boolean checked = !settings.isExtendedFlagSet(27);
				ItemListFragment.CheckItem check = new ItemListFragment.CheckItem(getText(R.string.swipe_triggers_after_finger_upped), null, checked);
				check.setOnCheckedChangeListener((v, b) -> {
					setSwipeTriggersAfterFingerUp(v, b);
				});
				item = check;
				break;
			case ID_SWIPE_UP_TRIGGER_MINIMUM:
				item = new ItemListFragment.HeaderItem(getText(R.string.distance_to_trigger_swipe), formatInchSetting(38, 0.3f));
				// Enabled only while flag 27 is set, the same test onItemClick makes before
				// opening its SizeDialog.
				item.setEnabled(settings.isExtendedFlagSet(27));
				break;
			case ID_GESTURE_DISABLE_ON_IME:
				check = new ItemListFragment.CheckItem(getText(R.string.disable_gesture_on_soft_keyboard), null, settings.isExtendedFlagSet(8));
				check.setOnCheckedChangeListener((v, b) -> {
					setDisableOnSoftKeyboard(viewContext, v, b);
				});
				item = check;
				break;
			case ID_GESTURE_DISABLE_ON_KEYGUARD:
				check = new ItemListFragment.CheckItem(getText(R.string.disable_gesture_on_keyguard), null, settings.isExtendedFlagSet(33));
				check.setOnCheckedChangeListener((v, b) -> {
					setDisableOnKeyguard(viewContext, v, b);
				});
				item = check;
				break;
			case ID_GESTURE_DOUBLE_TAP_TIMEOUT:
				// Timeout settings 10 to 13 hold milliseconds, with 0 meaning the system value.
				item = new ItemListFragment.HeaderItem(getText(R.string.gesture_double_tap_timeout), formatTapTimeout(settings.getValue(10)));
				break;
			case ID_GESTURE_LONG_PRESS_TIMEOUT:
				item = new ItemListFragment.HeaderItem(getText(R.string.gesture_long_press_timeout), formatTapTimeout(settings.getValue(11)));
				break;
			case ID_KEY_DOUBLE_TAP_TIMEOUT:
				item = new ItemListFragment.HeaderItem(getText(R.string.key_double_click_timeout), formatTapTimeout(settings.getValue(12)));
				break;
			case ID_KEY_LONG_PRESS_TIMEOUT:
				item = new ItemListFragment.HeaderItem(getText(R.string.key_long_click_timeout), formatTapTimeout(settings.getValue(13)));
				break;
			case ID_SUB_GESTURE_ON_SWIPE:
				check = new ItemListFragment.CheckItem(getText(R.string.sub_gesture_triggers_when_swiping), null, settings.isExtendedFlagSet(40));
				check.setOnCheckedChangeListener((v, b) -> {
					setSubGestureOnSwipe(v, b);
				});
				item = check;
				break;
			case ID_GESTURE_HOLD_TIMEOUT:
				intValue = settings.getValueOr(29, 300);
				item = new ItemListFragment.HeaderItem(getText(R.string.gesture_hold_timeout), formatHoldTimeout(intValue));
				break;
			case ID_FLOATING_WIDGET_EXPIRE:
				intValue = settings.getValue(27);
				item = new ItemListFragment.HeaderItem(getText(R.string.floating_widget_timeout), formatFloatingTimeout(intValue));
				break;
			case ID_SCROLL_SPEED:
				intValue = settings.getValueOr(17, 100);
				item = new ItemListFragment.HeaderItem(getText(R.string.scroll_speed), Integer.toString(intValue));
				break;
			case ID_SAVE_CLIP_DATA:
				// Checked when flag 31 is clear. The history size row uses the same test for its
				// enabled state.
				check = new ItemListFragment.CheckItem(getText(R.string.save_clip_data), null, !settings.isExtendedFlagSet(31));
				check.setOnCheckedChangeListener((v, b) -> {
					setSaveClipData(viewContext, v, b);
				});
				item = check;
				break;
			case ID_CLIP_HISTORY_SIZE:
				item = new ItemListFragment.HeaderItem(getText(R.string.clip_history_size), Integer.toString(settings.getClipHistorySize()));
				item.setEnabled(!settings.isExtendedFlagSet(31));
				break;
			case ID_START_GAME_MODE:
				item = new ItemListFragment.HeaderItem(getText(R.string.action_game_mode));
				break;
			case ID_GESTURE_POINTER_MODES:
				item = new ItemListFragment.HeaderItem(getText(R.string.gesture_pointer_modes));
				break;
			case ID_GESTURE_POINTER_SCALE:
				intValue = settings.getValueOr(15, 250);
				// Scales are kept as percentages; the pointer scale is 250 when unset.
				item = new ItemListFragment.HeaderItem(getText(R.string.gesture_pointer_scale), (intValue)+"%");
				break;
			case ID_GESTURE_POINTER_COLOR:
				// Color rows show a hex string beside a ColorDrawable of the same value. Each
				// default here matches the one used for the same key in onItemClick and
				// onResultReceived.
				intValue = settings.getValueOr(16, 0xFF2299CC);
				item = new ItemListFragment.IconItemView(getText(R.string.gesture_pointer_color), formatArgb(intValue), new ColorDrawable(intValue));
				break;
			case ID_PIE_SCALE:
				intValue = settings.getValueOr(26, 100);
				item = new ItemListFragment.HeaderItem(getText(R.string.pie_scale), intValue+"%");
				break;
			case ID_PIE_COLOR:
				intValue = settings.getValueOr(4, 0xFF2299CC);
				item = new ItemListFragment.IconItemView(getText(R.string.pie_color), formatArgb(intValue), new ColorDrawable(intValue));
				break;
			case ID_PIE_ICON_COLOR:
				intValue = settings.getValueOr(30, 0xFFFFFFFF);
				item = new ItemListFragment.IconItemView(getText(R.string.pie_icon_color), formatRgb(intValue), new ColorDrawable(intValue));
				break;
			case ID_PANEL_SCALE:
				intValue = settings.getValueOr(28, 100);
				item = new ItemListFragment.HeaderItem(getText(R.string.panel_scale), intValue+"%");
				break;
			case ID_PANEL_COLOR:
				intValue = settings.getValueOr(2, 0xFF003037);
				item = new ItemListFragment.IconItemView(getText(R.string.panel_color), formatArgb(intValue), new ColorDrawable(intValue));
				break;
			case ID_PANEL_ICON_COLOR:
				intValue = settings.getValueOr(31, 0xFFFFFFFF);
				item = new ItemListFragment.IconItemView(getText(R.string.panel_icon_color), formatRgb(intValue), new ColorDrawable(intValue));
				break;
			case ID_SHOW_CIRCLE_ICON_ON_PANELS:
				check = new ItemListFragment.CheckItem(getText(R.string.circle_icon_on_panels), null, settings.isExtendedFlagSet(42));
				check.setOnCheckedChangeListener((v, b) -> {
					setCircleIconOnPanels(viewContext, v, b);
				});
				item = check;
				break;
			case ID_PANEL_CIRCLE_BACKGROUND_COLOR:
				intValue = settings.getValueOr(32, 0xFF167C80);
				item = new ItemListFragment.IconItemView(getText(R.string.panel_circle_background_color), formatRgb(intValue), new ColorDrawable(intValue));
				item.setEnabled(settings.isExtendedFlagSet(42));
				break;
			case ID_DRAWER_COLOR:
				intValue = settings.getValueOr(33, 0xFF003037);
				item = new ItemListFragment.IconItemView(getText(R.string.drawer_color), formatArgb(intValue), new ColorDrawable(intValue));
				break;
			case ID_FILTER_COLOR:
				// The filter color has its own getter rather than a keyed setting, and its result
				// is written through activateModule.
				intValue = settings.getBackgroundColor();
				item = new ItemListFragment.IconItemView(getText(R.string.screen_filter_color), formatArgb(intValue), new ColorDrawable(intValue));
				break;
			case ID_ADJUST_COLOR:
				intValue = settings.getValueOr(22, 0x7F007FA7);
				item = new ItemListFragment.IconItemView(getText(R.string.slide_adjust_color), formatArgb(intValue), new ColorDrawable(intValue));
				break;
			case ID_CLIPBOARD_COLOR:
				intValue = settings.getValueOr(25, 0xFF003037);
				item = new ItemListFragment.IconItemView(getText(R.string.clipboard_color), formatRgb(intValue), new ColorDrawable(intValue));
				break;
			case ID_START_PEN_COLOR:
				item = new ItemListFragment.HeaderItem(getText(R.string.pen_colors));
				break;
			case ID_DO_NOT_SHOW_PEN_TOOLBAR_AUTOMATICALLY:
				check = new ItemListFragment.CheckItem(getText(R.string.do_not_show_pen_toolbar_automatically), getText(R.string.do_not_show_pen_toolbar_automatically_hint), settings.isExtendedFlagSet(37));
				check.setOnCheckedChangeListener((v, b) -> {
					setPenToolbarAutomatic(viewContext, v, b);
				});
				item = check;
				break;
			case ID_SOUND_EFFECT_ENABLE:
				check = new ItemListFragment.CheckItem(getText(R.string.sound_effect), null, settings.isExtendedFlagSet(4));
				check.setOnCheckedChangeListener((v, b) -> {
					setSoundEffect(viewContext, v, b);
				});
				item = check;
				break;
			case ID_SOUND_EFFECT_SETTINGS:
				intValue = settings.getValueOr(23, 0);
				// Setting 23 indexes SoundEffectScreen.effectNames directly, with 0 when unset.
				item = new ItemListFragment.HeaderItem(getText(R.string.effect_sound), SoundEffectScreen.effectNames[intValue]);
				item.setEnabled(settings.isExtendedFlagSet(4));
				break;
			case ID_VIBRATE_EFFECT:
				intValue = vibrateEffectIndex();
				item = new ItemListFragment.HeaderItem(getText(R.string.vibrate_effect), vibrateEffectNames[intValue]);
				break;
			case ID_VIBRATE_EFFECT_STRENGTH:
				intValue = settings.getValueOr(6, 50);
				item = new ItemListFragment.HeaderItem(getText(R.string.vibrate_strength), Integer.toString(intValue));
				// Strength is editable only for vibrate effect index 1; onItemClick and
				// onResultReceived test the same index.
				item.setEnabled(vibrateEffectIndex() == 1);
				break;
			case ID_EFFECT_ONLY_SCREEN_ON:
				check = new ItemListFragment.CheckItem(getText(R.string.effect_only_screen_on), null, settings.isExtendedFlagSet(9));
				check.setOnCheckedChangeListener((v, b) -> {
					setEffectOnlyScreenOn(viewContext, v, b);
				});
				item = check;
				break;
			case ID_VISUAL_EFFECT:
				intValue = visualEffectIndex();
				item = new ItemListFragment.HeaderItem(getText(R.string.visual_effect), visualEffectNames[intValue]);
				break;
			case ID_NOTIFY_ON_ACTION_OCCURRED:
				item = new ItemListFragment.HeaderItem(getText(R.string.notify_for_actions), notifyActionsSummary());
				break;
			case ID_TOAST_SHOW:
				item = new ItemListFragment.HeaderItem(getText(R.string.toast_level), toastLevelNames[toastLevelIndex()]);
				break;
			case ID_WINDOWS_NOT_FOCUSABLE:
				check = new ItemListFragment.CheckItem(getText(R.string.windows_not_focusable), getText(R.string.windows_not_focusable_hint), settings.isExtendedFlagSet(35));
				check.setOnCheckedChangeListener((v, b) -> {
					setWindowsNotFocusable(viewContext, v, b);
				});
				item = check;
				break;
			case ID_DRAWER_SHOW_TEXT_ON_SHORTCUT_PANEL:
				check = new ItemListFragment.CheckItem(getText(R.string.show_text_on_shortcut_panel), null, settings.isExtendedFlagSet(10));
				check.setOnCheckedChangeListener((v, b) -> {
					setShowTextOnShortcutPanel(viewContext, v, b);
				});
				item = check;
				break;
			case ID_DRAWER_SHOW_TEXT_ON_SIDE_BAR:
				check = new ItemListFragment.CheckItem(getText(R.string.show_text_on_side_bar), null, settings.isExtendedFlagSet(26));
				check.setOnCheckedChangeListener((v, b) -> {
					setShowTextOnSideBar(viewContext, v, b);
				});
				item = check;
				break;
			case ID_DRAWER_SHOW_TEXT_ON_OTHER_DRAWER:
				check = new ItemListFragment.CheckItem(getText(R.string.show_text_on_other_drawers), null, settings.isExtendedFlagSet(11));
				check.setOnCheckedChangeListener((v, b) -> {
					setShowTextOnOtherDrawers(viewContext, v, b);
				});
				item = check;
				break;
			case ID_DISABLE_AUTO_BRIGHTNESS_ON_ADJUST:
				check = new ItemListFragment.CheckItem(getText(R.string.disable_auto_brightness_when_brightness_adjusted), null, !settings.isExtendedFlagSet(34));
				check.setOnCheckedChangeListener((v, b) -> {
					setDisableAutoBrightness(viewContext, v, b);
				});
				item = check;
				break;
			case ID_AUTO_FREEZE_ONLY_SHOW_APP_DIED:
				check = new ItemListFragment.CheckItem(getText(R.string.auto_freeze_only_app_died), null, settings.isExtendedFlagSet(29));
				check.setOnCheckedChangeListener((v, b) -> {
					setAutoFreezeOnlyAppDied(viewContext, v, b);
				});
				item = check;
				break;
			case ID_ALLOWS_PERFORM_BY_BROADCAST:
				check = new ItemListFragment.CheckItem(getText(R.string.allows_perform_by_broadcast), null, settings.isExtendedFlagSet(32));
				check.setOnCheckedChangeListener((v, b) -> {
					setAllowPerformByBroadcast(viewContext, v, b);
				});
				item = check;
				break;
		}
		return item;
	}

	@Override
	protected void onItemClick(int id) {
		// Cases that set dialog break to the shared showDialog call at the end. Cases that open
		// something themselves, or do nothing, return early. requestCode equals id, so the result
		// comes back under the same constant.
		BaseActivity.ElemDialogFragment dialog = null;
		int intValue;
		int requestCode = id;
		switch (id) {
			case ID_THEME:
				intValue = IntPrefs.getInstance().get(1);
				// Values outside 1 to 4 select index 0, matching themeName's fallback, so the
				// checked entry is one of the five listed.
				if ((intValue < 1) || (intValue > 4)) intValue = 0;
				dialog = new ChoiceDialog().setItemsChecked(new CharSequence[]{
								themeName(0),
								themeName(1),
								themeName(2),
								themeName(3),
								themeName(4)},
						intValue);
				break;
			case ID_ICON_STYLE:
				intValue = IntPrefs.getInstance().get(4);
				// Icon styles 0 to 2 are offered; any other stored value checks entry 0.
				if ((intValue < 0) || (intValue > 2)) intValue = 0;
				dialog = new ChoiceDialog().setItemsChecked(new CharSequence[]{
						iconStyleName(0),
						iconStyleName(1),
						iconStyleName(2)
				}, intValue);
				break;
			case ID_EDGE_WIDTH:
				// The SizeDialog gets the current inches; its answer comes back to
				// onResultReceived as the float "result_inch".
				dialog = new SizeDialog().setSizeArguments(getText(R.string.edge_width), settings.getFloatValue(36, 0.12f), 0.8f);
				break;
			case ID_EDGE_HEIGHT:
				dialog = new SizeDialog().setSizeArguments(getText(R.string.edge_height), settings.getFloatValue(37, settings.getFloatValue(36, 0.12f)), 0.8f);
				break;
			// A click on a check item toggles its check box, and no dialog opens.
			case ID_SWIPE_UP_TRIGGER:
			case ID_GESTURE_DISABLE_ON_IME:
			case ID_GESTURE_DISABLE_ON_KEYGUARD:
			case ID_SUB_GESTURE_ON_SWIPE:
			case ID_DISABLE_AUTO_BRIGHTNESS_ON_ADJUST:
			case ID_AUTO_FREEZE_ONLY_SHOW_APP_DIED:
			case ID_ALLOWS_PERFORM_BY_BROADCAST:
			case ID_WINDOWS_NOT_FOCUSABLE:
			case ID_SAVE_CLIP_DATA:
			case ID_SHOW_CIRCLE_ICON_ON_PANELS:
			case ID_DO_NOT_SHOW_PEN_TOOLBAR_AUTOMATICALLY:
			case ID_SOUND_EFFECT_ENABLE:
			case ID_EFFECT_ONLY_SCREEN_ON:
			case ID_DRAWER_SHOW_TEXT_ON_SHORTCUT_PANEL:
			case ID_DRAWER_SHOW_TEXT_ON_SIDE_BAR:
			case ID_DRAWER_SHOW_TEXT_ON_OTHER_DRAWER:
				((ItemListFragment.CheckItem)getItemView(id)).toggle();
				return;
			case ID_SWIPE_UP_TRIGGER_MINIMUM:
				// This flag test mirrors the row's enabled state; with flag 27 clear the click
				// does nothing.
				if (settings.isExtendedFlagSet(27)) {
					dialog = new SizeDialog().setSizeArguments(getText(R.string.distance_to_trigger_swipe), settings.getFloatValue(38, 0.3f), 1);
					break;
				}
				return;
			case ID_GESTURE_DOUBLE_TAP_TIMEOUT:
				// A stored 0 means the system timeout, so the seek bar starts from the system
				// value. For example, a 300 ms timeout starts at position 300 / 50 = 6, and
				// onResultReceived multiplies the chosen position by 50.
				intValue = settings.getValue(10);
				if (intValue == 0) intValue = ViewConfiguration.getDoubleTapTimeout();
				dialog = new SeekBarDialog().setArgs(getText(R.string.gesture_double_tap_timeout), null, 0, intValue/50, 12, 50);
				break;
			case ID_GESTURE_LONG_PRESS_TIMEOUT:
				intValue = settings.getValue(11);
				if (intValue == 0) intValue = ViewConfiguration.getLongPressTimeout();
				dialog = new SeekBarDialog().setArgs(getText(R.string.gesture_long_press_timeout), null, 0, intValue/50, 20, 50);
				break;
			case ID_KEY_DOUBLE_TAP_TIMEOUT:
				intValue = settings.getValue(12);
				if (intValue == 0) intValue = ViewConfiguration.getDoubleTapTimeout();
				dialog = new SeekBarDialog().setArgs(getText(R.string.key_double_click_timeout), null, 0, intValue/50, 12, 50);
				break;
			case ID_KEY_LONG_PRESS_TIMEOUT:
				intValue = settings.getValue(13);
				if (intValue == 0) intValue = ViewConfiguration.getLongPressTimeout();
				dialog = new SeekBarDialog().setArgs(getText(R.string.key_long_click_timeout), null, 0, intValue/50, 20, 50);
				break;
			case ID_GESTURE_HOLD_TIMEOUT:
				intValue = settings.getValueOr(29, 300);
				// Hold timeout starts at 2 steps (100 ms) and goes up to 20 steps (1000 ms);
				// onResultReceived multiplies the position by 50.
				dialog = new SeekBarDialog().setArgs(getText(R.string.gesture_hold_timeout), null, 2, intValue/50, 20, 50);
				break;
			case ID_FLOATING_WIDGET_EXPIRE:
				intValue = settings.getValue(27);
				// Seconds are used unscaled, from 0 to 60. This case calls showDialog itself and
				// returns.
				showDialog(new SeekBarDialog().setRangeWithMin(getText(R.string.floating_widget_timeout), null, 0, intValue, 60), id);
				return;
			case ID_SCROLL_SPEED:
				intValue = settings.getValueOr(17, 100);
				// Scroll speed moves in steps of 10: the default 100 starts at position 10, and
				// onResultReceived multiplies the position by 10.
				dialog = new SeekBarDialog().setArgs(getText(R.string.scroll_speed), null, 1, intValue/10, 40, 10);
				break;
			case ID_CLIP_HISTORY_SIZE:
				// Same test as the row's enabled state: no dialog opens while flag 31 is set.
				if (settings.isExtendedFlagSet(31)) return;
				dialog = new SeekBarDialog().setRangeWithMin(getText(R.string.clip_history_size), null, 0, settings.getClipHistorySize(), 100);
				break;
			case ID_START_GAME_MODE:
				showChildFragment(new GameModeFragment(), requestCode);
				return;
			case ID_GESTURE_POINTER_MODES:
				showChildFragment(new GesturePointerSettings(), requestCode);
				return;
			case ID_GESTURE_POINTER_SCALE:
				intValue = settings.getValueOr(15, 250);
				// Pointer scale moves in steps of 10 percent: 250 starts at position 25, and the
				// result is multiplied by 10.
				dialog = new SeekBarDialog().setArgs(getText(R.string.gesture_pointer_scale), null, 20, intValue/10, 50, 10);
				break;
			case ID_GESTURE_POINTER_COLOR:
				intValue = settings.getValueOr(16, 0xFF2299CC);
				// Rows shown with formatArgb open the picker with 255, and rows shown with
				// formatRgb open it with 0; the filter color uses 208.
				dialog = new ColorPickerDialog().setColorWithAlpha(intValue, 255);
				break;
			case ID_PIE_SCALE:
				intValue = settings.getValueOr(26, 100);
				// Pie and panel scales move in steps of 5 percent: 100 starts at position 20.
				dialog = new SeekBarDialog().setArgs(getText(R.string.pie_scale), null, 15, intValue/5, 40, 5);
				break;
			case ID_PIE_COLOR:
				intValue = settings.getValueOr(4, 0xFF2299CC);
				dialog = new ColorPickerDialog().setColorWithAlpha(intValue, 255);
				break;
			case ID_PIE_ICON_COLOR:
				intValue = settings.getValueOr(30, 0xFFFFFFFF);
				dialog = new ColorPickerDialog().setColorWithAlpha(intValue, 0);
				break;
			case ID_PANEL_SCALE:
				intValue = settings.getValueOr(28, 100);
				dialog = new SeekBarDialog().setArgs(getText(R.string.panel_scale), null, 15, intValue/5, 40, 5);
				break;
			case ID_PANEL_COLOR:
				intValue = settings.getValueOr(2, 0xFF003037);
				dialog = new ColorPickerDialog().setColorWithAlpha(intValue, 255);
				break;
			case ID_PANEL_ICON_COLOR:
				intValue = settings.getValueOr(31, 0xFFFFFFFF);
				dialog = new ColorPickerDialog().setColorWithAlpha(intValue, 0);
				break;
			case ID_PANEL_CIRCLE_BACKGROUND_COLOR:
				// Same flag 42 test as the row's enabled state; with the flag clear the click does
				// nothing.
				if (settings.isExtendedFlagSet(42)) {
					intValue = settings.getValueOr(32, 0xFF167C80);
					showDialog(new ColorPickerDialog().setColorWithAlpha(intValue, 0), requestCode);
				}
				return;
			case ID_DRAWER_COLOR:
				intValue = settings.getValueOr(33, 0xFF003037);
				dialog = new ColorPickerDialog().setColorWithAlpha(intValue, 255);
				break;
			case ID_FILTER_COLOR:
				// When the module is not activated and an opacity level is set, only a toast is
				// shown and no picker opens.
				if (!ApplicationMain.isModuleActivated() && (settings.getOpacityLevel() != 0)) {
					showToastRes(R.string.module_not_activated);
					return;
				}
				intValue = settings.getBackgroundColor();
				showDialog(new ColorPickerDialog().setColorWithAlpha(intValue, 208), requestCode);
				return;
			case ID_ADJUST_COLOR:
				intValue = settings.getValueOr(22, 0x7F007FA7);
				dialog = new ColorPickerDialog().setColorWithAlpha(intValue, 255);
				break;
			case ID_CLIPBOARD_COLOR:
				intValue = settings.getValueOr(25, 0xFF003037);
				dialog = new ColorPickerDialog().setColorWithAlpha(intValue, 0);
				break;
			case ID_START_PEN_COLOR:
				showChildFragment(new PenColorsScreen(), requestCode);
				return;
			case ID_SOUND_EFFECT_SETTINGS:
				// Opens the sound screen only while flag 4 is set, matching the row's enabled
				// state.
				if (settings.isExtendedFlagSet(4)) {
					showChildFragment(new SoundEffectScreen(), requestCode);
				}
				return;
			case ID_VIBRATE_EFFECT:
				int currentEffectIndex = vibrateEffectIndex();
				dialog = new ChoiceDialog().setItemsChecked(vibrateEffectNames, currentEffectIndex);
				break;
			case ID_VIBRATE_EFFECT_STRENGTH:
				// Only vibrate effect index 1 opens the strength dialog, with a range up to 100
				// and a start of 50 when unset.
				if (vibrateEffectIndex() == 1) {
					intValue = settings.getValueOr(6, 50);
					dialog = new SeekBarDialog().setRange(getText(R.string.vibrate_strength), null, intValue, 100);
					break;
				}
				return;
			case ID_VISUAL_EFFECT:
				int effectType = visualEffectIndex();
				dialog = new ChoiceDialog().setItemsChecked(visualEffectNames, effectType);
				break;
			case ID_NOTIFY_ON_ACTION_OCCURRED:
				// The dialog receives the whole mask from setting 7, and its result is the new
				// mask.
				dialog = new BitmaskChoiceDialog().setChoices(notifyEventNames, settings.getValue(7));
				break;
			case ID_TOAST_SHOW:
				dialog = new ChoiceDialog().setItemsChecked(toastLevelNames, toastLevelIndex());
				break;
			case ID_FORCE_NAV_BAR:
				// Entries are listed in the order navBarStateName maps them: 0 is system default,
				// 1 is no bar, 2 is a forced bar.
				intValue = settings.getValue(14);
				dialog = new ChoiceDialog().setItemsChecked(new CharSequence[] {
						getText(R.string.system_default),
						getText(R.string.force_no_nav_bar),
						getText(R.string.force_has_nav_bar)
				}, intValue);
				break;
			default:
				return;
		}
		// dialog is set on every path that reaches here, because each case that breaks has
		// assigned it.
		showDialog(dialog, requestCode);
	}

	@Override
	@SuppressWarnings("ConstantConditions")
	protected void onResultReceived(Bundle result, int requestCode) {
		// A null result is ignored. Most cases read "result" with -1 as the default, so a missing
		// value leaves the setting untouched.
		if (result == null) return;
		switch (requestCode) {
			case ID_NOTIFY_ON_ACTION_OCCURRED:
				// Any mask of 0 or more is stored, with 0 meaning no events, and the summary is
				// rebuilt from it.
				int newValue = result.getInt("result", -1);
				if (newValue >= 0) {
					settings.setIntValue(getContext(), 7, newValue);
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(notifyActionsSummary());
				}
				return;
			case ID_FORCE_NAV_BAR:
				// Only a changed value is stored; then code 28 is broadcast and the subtext
				// refreshed.
				int oldValue = settings.getValue(14);
				newValue = result.getInt("result", oldValue);
				if (oldValue != newValue) {
					settings.setIntValue(getContext(), 14, newValue);
					BroadcastAction.sendCode(getContext(), 28);
					((ItemListFragment.HeaderItem)getItemView(ID_FORCE_NAV_BAR)).setSubText(navBarStateName());
				}
				return;
			case ID_VIBRATE_EFFECT:
				newValue = result.getInt("result", -1);
				if (newValue >= 0) {
					// After storing, the index is re-read through vibrateEffectIndex, so an
					// out-of-range value shows as index 1. The strength row is enabled for index 1
					// only.
					settings.setIntValue(getContext(), 34, newValue);
					int index = vibrateEffectIndex();
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(vibrateEffectNames[index]);
					getItemView(ID_VIBRATE_EFFECT_STRENGTH).setEnabled(index == 1);
				}
				return;
			case ID_GESTURE_POINTER_COLOR:
				// Color results use valueOrDefault, so a 0 or missing result stores the row's
				// default color.
				newValue = valueOrDefault(result.getInt("result"), 0xFF2299CC);
				settings.setIntValue(getContext(), 16, newValue);
				((ItemListFragment.IconItemView)getItemView(requestCode)).setSubText(formatArgb(newValue));
				((ItemListFragment.IconItemView)getItemView(requestCode)).setImageDrawable(new ColorDrawable(newValue));
				return;
			case ID_PANEL_CIRCLE_BACKGROUND_COLOR:
				newValue = valueOrDefault(result.getInt("result"), 0xFF167C80);
				settings.setIntValue(getContext(), 32, newValue);
				((ItemListFragment.IconItemView)getItemView(requestCode)).setSubText(formatRgb(newValue));
				((ItemListFragment.IconItemView)getItemView(requestCode)).setImageDrawable(new ColorDrawable(newValue));
				return;
			case ID_PIE_SCALE:
				newValue = result.getInt("result", -1);
				if (newValue != -1) {
					// Turns the seek position back into a percentage: position 20 stores 100.
					newValue *= 5;
					settings.setIntValue(getContext(), 26, newValue);
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(newValue+"%");
				}
				return;
			case ID_PIE_COLOR:
				newValue = valueOrDefault(result.getInt("result"), 0xFF2299CC);
				settings.setIntValue(getContext(), 4, newValue);
				((ItemListFragment.IconItemView)getItemView(requestCode)).setSubText(formatArgb(newValue));
				((ItemListFragment.IconItemView)getItemView(requestCode)).setImageDrawable(new ColorDrawable(newValue));
				return;
			case ID_PIE_ICON_COLOR:
				newValue = valueOrDefault(result.getInt("result"), 0xFFFFFFFF);
				settings.setIntValue(getContext(), 30, newValue);
				((ItemListFragment.IconItemView)getItemView(requestCode)).setSubText(formatRgb(newValue));
				((ItemListFragment.IconItemView)getItemView(requestCode)).setImageDrawable(new ColorDrawable(newValue));
				return;
			case ID_PANEL_SCALE:
				newValue = result.getInt("result", -1);
				if (newValue != -1) {
					newValue *= 5;
					settings.setIntValue(getContext(), 28, newValue);
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(newValue+"%");
				}
				return;
			case ID_PANEL_COLOR:
				newValue = valueOrDefault(result.getInt("result"), 0xFF003037);
				settings.setIntValue(getContext(), 2, newValue);
				((ItemListFragment.IconItemView)getItemView(requestCode)).setSubText(formatArgb(newValue));
				((ItemListFragment.IconItemView)getItemView(requestCode)).setImageDrawable(new ColorDrawable(newValue));
				return;
			case ID_PANEL_ICON_COLOR:
				newValue = valueOrDefault(result.getInt("result"), 0xFFFFFFFF);
				settings.setIntValue(getContext(), 31, newValue);
				((ItemListFragment.IconItemView)getItemView(requestCode)).setSubText(formatRgb(newValue));
				((ItemListFragment.IconItemView)getItemView(requestCode)).setImageDrawable(new ColorDrawable(newValue));
				return;
			case ID_DRAWER_COLOR:
				// The drawer color falls back to the current value rather than a fixed default,
				// and nothing is written when it is unchanged.
				oldValue = settings.getValueOr(33, 0xFF003037);
				newValue = valueOrDefault(result.getInt("result"), oldValue);
				if (oldValue != newValue) {
					settings.setIntValue(getContext(), 33, newValue);
					((ItemListFragment.IconItemView)getItemView(requestCode)).setSubText(formatArgb(newValue));
					((ItemListFragment.IconItemView)getItemView(requestCode)).setImageDrawable(new ColorDrawable(newValue));
				}
				return;
			case ID_SCROLL_SPEED:
				newValue = result.getInt("result", -1);
				// Only positive positions are stored, so position 0 is ignored; position 12 stores
				// 120.
				if (newValue > 0) {
					newValue *= 10;
					settings.setIntValue(getContext(), 17, newValue);
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(Integer.toString(newValue));
				}
				return;
			case ID_VIBRATE_EFFECT_STRENGTH:
				newValue = result.getInt("result", -1);
				if (newValue != -1) {
					settings.setIntValue(getContext(), 6, newValue);
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(Integer.toString(settings.getValueOr(6, 50)));
					if (vibrateEffectIndex() == 1) {
						BroadcastAction.sendCode(getContext(), 10);
					}
				}
				return;
			case ID_FILTER_COLOR:
				// The filter color goes to activateModule rather than setIntValue, with 0x55222200
				// used in place of 0.
				newValue = valueOrDefault(result.getInt("result"), 0x55222200);
				settings.activateModule(getContext(), newValue);
				((ItemListFragment.IconItemView)getItemView(requestCode)).setSubText(formatArgb(newValue));
				((ItemListFragment.IconItemView)getItemView(requestCode)).setImageDrawable(new ColorDrawable(newValue));
				return;
			case ID_ADJUST_COLOR:
				newValue = valueOrDefault(result.getInt("result"), 0x7F007FA7);
				settings.setIntValue(getContext(), 22, newValue);
				((ItemListFragment.IconItemView)getItemView(requestCode)).setSubText(formatArgb(newValue));
				((ItemListFragment.IconItemView)getItemView(requestCode)).setImageDrawable(new ColorDrawable(newValue));
				return;
			case ID_CLIPBOARD_COLOR:
				newValue = valueOrDefault(result.getInt("result"), 0xFF003037);
				settings.setIntValue(getContext(), 25, newValue);
				((ItemListFragment.IconItemView)getItemView(requestCode)).setSubText(formatRgb(newValue));
				((ItemListFragment.IconItemView)getItemView(requestCode)).setImageDrawable(new ColorDrawable(newValue));
				return;
			case ID_GESTURE_DOUBLE_TAP_TIMEOUT:
				newValue = result.getInt("result", -1);
				if (newValue != -1) {
					// Position times 50 gives milliseconds: position 6 stores 300. Position 0
					// stores 0, which formatTapTimeout shows as the system default.
					newValue *= 50;
					settings.setIntValue(getContext(), 10, newValue);
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(formatTapTimeout(newValue));
				}
				return;
			case ID_GESTURE_LONG_PRESS_TIMEOUT:
				newValue = result.getInt("result", -1);
				if (newValue != -1) {
					newValue *= 50;
					settings.setIntValue(getContext(), 11, newValue);
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(formatTapTimeout(newValue));
				}
				return;
			case ID_GESTURE_HOLD_TIMEOUT:
				newValue = result.getInt("result", -1);
				if (newValue != -1) {
					// Position 6 stores 300 ms; position 0 stores 0, which formatHoldTimeout
					// displays as 300 ms.
					newValue *= 50;
					settings.setIntValue(getContext(), 29, newValue);
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(formatHoldTimeout(newValue));
				}
				return;
			case ID_FLOATING_WIDGET_EXPIRE:
				newValue = result.getInt("result", -1);
				if (newValue != -1) {
					// Seconds are stored as chosen, with no scaling.
					settings.setIntValue(getContext(), 27, newValue);
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(formatFloatingTimeout(newValue));
				}
				return;
			case ID_KEY_DOUBLE_TAP_TIMEOUT:
				newValue = result.getInt("result", -1);
				if (newValue != -1) {
					newValue *= 50;
					settings.setIntValue(getContext(), 12, newValue);
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(formatTapTimeout(newValue));
				}
				return;
			case ID_KEY_LONG_PRESS_TIMEOUT:
				newValue = result.getInt("result", -1);
				if (newValue != -1) {
					newValue *= 50;
					settings.setIntValue(getContext(), 13, newValue);
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(formatTapTimeout(newValue));
				}
				return;
			case ID_EDGE_WIDTH:
				// The raw float is stored even at 0 or below, but the shown width falls back to
				// 0.12 inch. The height row is refreshed too, because an unset height reads the
				// width. Code 8 with flags -1 is broadcast after either size change.
				float floatValue = result.getFloat("result_inch", settings.getFloatValue(36, 0.12f));
				settings.setFloatValue(getContext(), 36, floatValue);
				if (floatValue <= 0) floatValue = 0.12f;
				((ItemListFragment.HeaderItem)getItemView(ID_EDGE_WIDTH)).setSubText(formatInches(floatValue));
				floatValue = settings.getFloatValue(37, floatValue);
				((ItemListFragment.HeaderItem)getItemView(ID_EDGE_HEIGHT)).setSubText(formatInches(floatValue));
				BroadcastAction.sendCodeFlags(getContext(), 8, -1);
				return;
			case ID_EDGE_HEIGHT:
				floatValue = result.getFloat("result_inch", settings.getFloatValue(37, 0.12f));
				settings.setFloatValue(getContext(), 37, floatValue);
				// A height of 0 or below displays the stored width instead.
				if (floatValue <= 0) floatValue = settings.getFloatValue(36, 0.12f);
				((ItemListFragment.HeaderItem)getItemView(ID_EDGE_HEIGHT)).setSubText(formatInches(floatValue));
				BroadcastAction.sendCodeFlags(getContext(), 8, -1);
				return;
			case ID_SWIPE_UP_TRIGGER_MINIMUM:
				floatValue = result.getFloat("result_inch", settings.getFloatValue(38, 0));
				settings.setFloatValue(getContext(), 38, floatValue);
				// A value of 0 or below displays as 0.3 inch, the default that createItemView and
				// onItemClick use.
				if (floatValue <= 0) floatValue = 0.3f;
				((ItemListFragment.HeaderItem)getItemView(ID_SWIPE_UP_TRIGGER_MINIMUM)).setSubText(formatInches(floatValue));
				return;
			// Clip history size is stored through setClipHistorySize and read back with getClipHistorySize,
			// so the shown value is what was stored.
			case ID_CLIP_HISTORY_SIZE:
				newValue = result.getInt("result", -1);
				// Any size of 0 or more is accepted; code 15 is broadcast as in setSaveClipData.
				if (newValue >= 0) {
					settings.setClipHistorySize(getContext(), newValue);
					BroadcastAction.sendCode(getContext(), 15);
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(Integer.toString(settings.getClipHistorySize()));
				}
				return;
			case ID_TOAST_SHOW:
				newValue = result.getInt("result", -1);
				if (newValue >= 0) {
					// The level is stored as two flags, and the label is read back through
					// toastLevelIndex, so a level outside 0 to 2 shows as 0.
					applyToastLevel(newValue);
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(toastLevelNames[toastLevelIndex()]);
				}
				return;
			case ID_THEME:
			case ID_ICON_STYLE:
				// preference key 1 holds the theme, 4 the icon style; a change recreates the activity
				int prefKey = (requestCode == ID_THEME)? 1 : 4;
				IntPrefs prefs = IntPrefs.getInstance();
				oldValue = prefs.get(prefKey);
				newValue = result.getInt("result", oldValue);
				if (oldValue != newValue) {
					// Writing the preference and recreating the activity share one try block, so a
					// failure in either is passed to reportError instead of being thrown.
					try {
						prefs.set(prefKey, newValue);
						getActivity().recreate();
					} catch (Throwable e) {
						reportError(e);
					}
				}
				return;
			case ID_GESTURE_POINTER_SCALE:
				newValue = result.getInt("result", -1);
				if (newValue != -1) {
					// Position times 10 gives the percentage: position 25 stores 250.
					newValue *= 10;
					settings.setIntValue(getContext(), 15, newValue);
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(newValue+"%");
				}
				return;
			case ID_SOUND_EFFECT_SETTINGS:
				oldValue = settings.getValueOr(23, 0);
				newValue = result.getInt("result", oldValue);
				// Only a changed sound is stored, and its label is looked up in
				// SoundEffectScreen.effectNames.
				if (oldValue != newValue) {
					settings.setIntValue(getContext(), 23, newValue);
					((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(SoundEffectScreen.effectNames[newValue]);
				}
				return;
			case ID_VISUAL_EFFECT:
				// getInt without a default gives 0 for a missing key. Values 0 to 3 map to the two
				// flags, with bit 0 going to flag 6 and bit 1 to flag 7; any other value returns
				// without writing.
				newValue = result.getInt("result");
				boolean recordingEffect;
				boolean injectingEffect;
				switch (newValue) {
					case 0:
						recordingEffect = false;
						injectingEffect = false;
						break;
					case 1:
						recordingEffect = true;
						injectingEffect = false;
						break;
					case 2:
						recordingEffect = false;
						injectingEffect = true;
						break;
					case 3:
						recordingEffect = true;
						injectingEffect = true;
						break;
					default:
						return;
				}
				settings.setFlag(getContext(), 6, recordingEffect);
				settings.setFlag(getContext(), 7, injectingEffect);
				((ItemListFragment.HeaderItem)getItemView(requestCode)).setSubText(visualEffectNames[newValue]);
				return;
		}
	}
}
