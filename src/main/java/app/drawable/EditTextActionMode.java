/*
 * Provides an ActionMode for an EditText that keeps its own menu and hands every menu decision to
 * the given callback. invalidate clears the ItemMenu and lets callback.onPrepareActionMode refill
 * it. hide hides the popup given through setPopup and posts a delayed runnable on the EditText
 * that refills the menu and shows the popup again. Title, subtitle and custom view calls are
 * ignored, and finish only tells the callback that the mode is destroyed.
 */
package app.drawable;

import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import app.util.DebugLog;

class EditTextActionMode extends ActionMode {

	private final EditText editText;
	private final ItemMenu menu;
	private final ActionMode.Callback callback;
	/**
	 * Stays null until setPopup is called; until then hide and the show runnable change no popup.
	 */
	private ActionPopup popup = null;
	
	EditTextActionMode(EditText view, ActionMode.Callback callback) {
		this.callback = callback;
		editText = view;
		menu = new ItemMenu(view.getContext());
	}
	
	ActionMode.Callback getCallback() {
		return callback;
	}
	
	void setPopup(ActionPopup popup) {
		this.popup = popup;
	}

	@Override
	public void finish() {
		try {
			callback.onDestroyActionMode(this);
		} catch (Throwable th) {
			DebugLog.logThrowable(th);
		}
	}

	@Override
	public View getCustomView() {
		return null;
	}

	@Override
	public Menu getMenu() {
		return menu;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return new MenuInflater(editText.getContext());
	}

	@Override
	public CharSequence getSubtitle() {
		return null;
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	/**
	 * Refills the menu before unhiding, so the popup shows items prepared for the current state,
	 * not those from before the hide.
	 */
	private final Runnable showRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (popup != null) {
					invalidate();
					popup.setHidden(false);
				}
			} catch (Throwable th) {
				DebugLog.logThrowable(th);
			}
		}
	};
	
	@Override
	public void hide(long duration) {
		try {
			// A default request becomes the platform hide duration on API 23 and later, and 2000
			// ms on older versions.
			if (duration == ActionMode.DEFAULT_HIDE_DURATION) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					duration = ViewConfiguration.getDefaultActionModeHideDuration();
				} else {
					duration = 2000L;
				}
			}
			final long max = 3000L; // hide duration is capped at 3 seconds
			if (duration > max) {
				duration = max;
			}
			// Dropping any pending show first means repeated hide calls restart the timer rather
			// than stacking shows.
			editText.removeCallbacks(showRunnable);
			// Zero or negative durations show the popup at once without hiding it.
			if (duration <= 0L) {
				showRunnable.run();
			} else {
				if (popup != null) {
					popup.setHidden(true);
				}
				editText.postDelayed(showRunnable, duration);
			}
		} catch (Throwable th) {
			DebugLog.logThrowable(th);
		}
	}

	@Override
	public void invalidate() {
		// Clearing first is needed because add never merges duplicates, so preparing twice would
		// list each item twice.
		menu.clear();
		callback.onPrepareActionMode(this, menu);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing window focus ends the mode; gaining it does nothing.
		if (hasFocus == false) {
			finish();
		}
	}

	@Override
	public void setCustomView(View view) {

	}

	@Override
	public void setSubtitle(int resId) {

	}

	@Override
	public void setSubtitle(CharSequence subtitle) {

	}

	@Override
	public void setTitle(int resId) {

	}

	@Override
	public void setTitle(CharSequence title) {

	}
}
