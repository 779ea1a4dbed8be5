/*
 * Hosts a stack of fragments in a single full-screen container and routes back, home, key and
 * new-intent events to the fragment found for that container. The activity resolves its theme and
 * a shared ViewStyle of sizes, layout params and colours before creating its window, then adds the
 * root fragment tagged "0". Each ElemFragment opens children or dialogs tagged with
 * AppUtils.increment of its own tag and finds its parent through AppUtils.decrement, which is how
 * results, up-button state and action-bar cleanup reach the right fragment. A static context, a
 * reusable toast and a static map of per-fragment objects are shared by every instance. An
 * optional window-manager overlay shows a message and reports continue or cancel to the top
 * fragment.
 */
package app.base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.IntPrefs;
import app.drawable.FocusImageView;
import app.drawable.LayoutMetrics;
import app.drawable.TintHelper;
import app.drawable.ViewUtils;
import app.util.DebugLog;
import app.util.SafeHandler;
import app.util.AppUtils;

import com.landetro.xedge.ApplicationMain;
import com.landetro.xedge.R;

import java.util.List;

/**
 * Subclasses supply the root fragment; all other fragment traffic goes through the container whose
 * id is held in containerId.
 */
public abstract class BaseActivity extends Activity {
    /**
     * Generated once per process and shared by every instance, so fragments restored after
     * recreation are found again under the same container id.
     */
    private static final int containerId = View.generateViewId();
    /**
     * Set on the first onCreate and read by the static toast and resource helpers, so these
     * require an activity to have been created first.
     */
    private static Context appContext = null;
    private static Resources appResources = null;
    /**
     * Kept between calls so showToast can reuse or cancel the toast still on screen.
     */
    private static Toast toast = null;
    /**
     * Process-wide map from a fragment's stored id to an object that cannot go into a Bundle; an
     * entry stays until setStoredObject(null) removes it.
     */
    private static final SparseArray<Object> fragmentObjects = new SparseArray<>();

    /**
     * Zero means no theme resolved yet; the framework may call setTheme before onCreate, in which
     * case onCreate keeps the value already resolved.
     */
    private int theme = 0;
    private Bundle savedState = null;
    private FrameLayout rootLayout = null;
    /**
     * Uptime in milliseconds of the last child or dialog opened, read and rewritten by
     * ElemFragment.passesClickDebounce.
     */
    private long lastActionTime = 0;
    /**
     * Built in onCreate and handed to each fragment, which otherwise fetches it lazily through
     * resolveMetrics.
     */
    private ViewStyle metrics = null;
    private FrameLayout overlayView = null;
    private TextView overlayText = null;
    /**
     * Stays false until the overlay has been shown for its delay, so a click or key press arriving
     * earlier is ignored by hideOverlay.
     */
    private boolean focusPending = false;

    /**
     * Maps the integer preference with key 1 to a theme: 1 dark, 2 light gray, 3 black, 4 follows
     * the system night mode, and any other value, including 0, gives the default theme.
     */
    private int resolveThemeId() {
        switch (IntPrefs.getInstance().get(1)) {
        case 1:
            return R.style.AppThemeDark;
        case 2:
            return R.style.AppThemeLightGray;
        case 3:
            return R.style.AppThemeBlack;
        case 4:
            return isNightMode() ? R.style.AppThemeDark : R.style.AppTheme;
        default:
            return R.style.AppTheme;
        }
    }

    /**
     * Returning null makes onCreate finish the activity instead of adding a fragment.
     */
    protected abstract ElemFragment createRootFragment();

    /**
     * The requested resource id is not used; the theme always comes from the preference, and is
     * stored so onCreate can derive whether the window is dark.
     */
    public void setTheme(int resId) {
        super.setTheme(theme = resolveThemeId());
    }

    /**
     * From Android Q on, the theme-based guess is returned directly; on older versions the decor
     * view's background is inspected, and any failure there falls back to the guess.
     */
    private boolean isDarkWindow(boolean toDark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return toDark;
        }

        try {
            return ViewUtils.isDarkDrawable(getWindow().getDecorView().getBackground());
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
            return toDark;
        }
    }

    /**
     * True only when the night bits of the current configuration's uiMode equal UI_MODE_NIGHT_YES;
     * an undefined night mode counts as not night.
     */
    private boolean isNightMode() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private void onOverlayClick(View ignored) {
        hideOverlay();
    }

    /**
     * Runs delay + 100 ms after showOverlay; from then on a click, DPAD_CENTER or ENTER counts as
     * continue.
     */
    private void requestOverlayFocus() {
        focusPending = true;

        if (overlayText != null) {
            overlayText.requestFocus();
        }
    }

    /**
     * Does nothing until the pending flag is set, then tells a ConfigHolder fragment to continue
     * and clears the flag, so one overlay yields at most one continue; the overlay window itself
     * stays attached until removeOverlay.
     */
    private void hideOverlay() {
        if (!focusPending) {
            return;
        }

        // The container id lookup yields the fragment currently hosted in the single container.
        Fragment fragment = getFragmentManager().findFragmentById(containerId);

        if (fragment instanceof ConfigHolder) {
            ((ConfigHolder) fragment).onOverlayContinue();
        }

        focusPending = false;
    }

    /**
     * Reuses the id stored under "BaseActivity_view_id" when present, otherwise assigns a fresh
     * generated id; a null view or bundle leaves the view untouched.
     */
    private static void restoreViewId(View view, Bundle state) {
        if (view != null && state != null) {
            int id = state.getInt("BaseActivity_view_id", View.NO_ID);
            view.setId((id == View.NO_ID) ? View.generateViewId() : id);
        }
    }

    /**
     * Below Android N the visible toast's text is replaced in place; on N and later the old toast
     * is cancelled and a new one made, so rapid messages replace each other rather than queueing.
     */
    private static void showToast(CharSequence text) {
        if (toast != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                toast.setText(text);
            } else {
                toast.cancel();
                toast = Toast.makeText(appContext, text, Toast.LENGTH_SHORT);
            }
        } else {
            toast = Toast.makeText(appContext, text, Toast.LENGTH_SHORT);
        }

        toast.show();
    }

    /**
     * Sizes, layout params and text colours computed once per activity and shared with every
     * fragment through resolveMetrics.
     */
    static class ViewStyle {
        final LayoutMetrics primary, secondary, tertiary;
        final int padding, totalPadding, textSize, largePadding, iconSize, margin;
        final LinearLayout.LayoutParams iconParams, fillParams, smallParams, wrapParams;
        final AbsListView.LayoutParams listItemParams;
        int contrastColor, textColor;

        /**
         * The dark flag only picks the colours: white contrast with light-gray text when dark,
         * black with dark-gray otherwise.
         */
        ViewStyle(Context context, boolean isDark) {
            primary = LayoutMetrics.createNarrow(context);
            secondary = LayoutMetrics.createWide(context);
            tertiary = LayoutMetrics.createStandard(context);

            // List sizes come from the standard metrics unless the preference with key 4 equals 2,
            // which selects the narrow metrics.
            LayoutMetrics metricsForList = (IntPrefs.getInstance().get(4) != 2) ? tertiary : primary;

            padding = metricsForList.padding;
            totalPadding = metricsForList.totalPadding;
            // For example, a totalPadding of 40 gives a largePadding of 60.
            largePadding = (int) (totalPadding * 1.5f);
            textSize = metricsForList.longSize;
            iconSize = metricsForList.averageSize;
            margin = metricsForList.shortSize;

            // Square icon cell of partSize on each side, with padding on both sides so icons never
            // touch the text next to them.
            iconParams = new LinearLayout.LayoutParams(metricsForList.partSize, metricsForList.partSize);
            iconParams.gravity = Gravity.CENTER_VERTICAL;
            iconParams.rightMargin = padding;
            iconParams.leftMargin = padding;

            fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            fillParams.gravity = Gravity.CENTER_VERTICAL;
            fillParams.rightMargin = padding;
            fillParams.leftMargin = padding;

            // Rows with wrap params and list items are all baseSize tall, so mixed rows line up.
            wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, metricsForList.baseSize);
            wrapParams.gravity = Gravity.CENTER_VERTICAL;

            // Half the row height on each side; a baseSize of 96 gives a 48 by 48 view.
            smallParams = new LinearLayout.LayoutParams(metricsForList.baseSize / 2, metricsForList.baseSize / 2);
            smallParams.gravity = Gravity.CENTER_VERTICAL;

            listItemParams = new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, metricsForList.baseSize);

            if (isDark) {
                contrastColor = Color.WHITE;
                textColor = Color.LTGRAY;
            } else {
                contrastColor = Color.BLACK;
                textColor = Color.DKGRAY;
            }
        }
    } // end of ViewStyle

    /**
     * Creates the overlay window on first use and reuses it afterwards, replacing only its text.
     * The text is followed by two line breaks and the click-to-continue string, and a null text
     * becomes empty first.
     */
    public void showOverlay(String text, long delay) {
        if (overlayView == null) {
            // Key handling on the overlay: DPAD_CENTER behaves like a click, BACK removes the
            // overlay and tells a ConfigHolder fragment to cancel, and other keys pass to normal
            // dispatch.
            overlayView = new FrameLayout(this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        hideOverlay();
                        return true;
                    case KeyEvent.KEYCODE_BACK:
                        removeOverlay();

                        Fragment fragment = getFragmentManager().findFragmentById(containerId);

                        if (fragment instanceof ConfigHolder) {
                            ((ConfigHolder) fragment).onOverlayCancel();
                        }

                        return true;
                    }

                    return super.dispatchKeyEvent(event);
                }
            };
            // Keeps the screen on while the message is shown and lets the overlay take key focus
            // so its key handler sees the events.
            overlayView.setKeepScreenOn(true);
            overlayView.setFocusable(true);
            overlayText = new TextView(this);
            overlayText.setTextColor(Color.WHITE);
            overlayText.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

            LayoutMetrics metrics = getPrimaryMetrics();
            overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.longSize);
            overlayText.setPadding(metrics.padding, metrics.padding, metrics.padding, metrics.padding);
            overlayText.setOnClickListener(this::onOverlayClick);
            overlayView.addView(overlayText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            // Added as an application panel with a translucent pixel format, so it sits over this
            // activity's window and the bottom-aligned text leaves the rest see-through.
            WindowManager wm = getWindowManager();
            WindowManager.LayoutParams param = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT
            );

            wm.addView(overlayView, param);
        }

        if (text == null) {
            text = "";
        }

        text += "\n\n" + getText(R.string.click_to_continue);

        overlayText.setText(text);

        // Resetting the flag before scheduling means a click during the delay does nothing; with a
        // delay of 400 focus and the pending flag arrive after 500 ms.
        focusPending = false;
        overlayText.postDelayed(this::requestOverlayFocus, delay + 100);
    }

    /**
     * Safe to call repeatedly; only the first call after showOverlay removes the window, and
     * nulling the fields makes the next showOverlay build a fresh overlay.
     */
    public void removeOverlay() {
        if (overlayView != null) {
            getWindowManager().removeView(overlayView);
            overlayView = null;
            overlayText = null;
        }
    }

    /**
     * Valid only after onCreate has built the ViewStyle.
     */
    protected final LayoutMetrics getPrimaryMetrics() {
        return metrics.primary;
    }

    /**
     * Order matters here: the theme must be set and the ViewStyle built before super.onCreate and
     * setContentView, since the window and fragments read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application context is captured once for the whole process; later activities keep
        // the first value.
        if (appContext == null) {
            appContext = getApplicationContext();
            appResources = appContext.getResources();
        }

        // Only resolved here if setTheme was not already called by the framework.
        if (theme == 0) {
            super.setTheme(theme = resolveThemeId());
        }

        // Dark and black themes count as dark; below Android Q the decor background has the final
        // say.
        boolean isDark = isDarkWindow(theme == R.style.AppThemeDark || theme == R.style.AppThemeBlack ||
                (theme == R.style.AppThemeAuto && isNightMode()));
        metrics = new ViewStyle(this, isDark);

        // The activity-level bundle is restored only once, so a bundle already created through
        // getStateBundle is not overwritten.
        if (savedState == null && savedInstanceState != null) {
            savedState = savedInstanceState.getBundle("BaseActivity_bundle");
        }

        super.onCreate(savedInstanceState);

        rootLayout = new FrameLayout(this);
        rootLayout.setId(containerId);
        setContentView(rootLayout);
        // After a recreation the fragment manager has already restored the fragments into the
        // container, so adding the root again would stack a duplicate.
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentById(containerId) != null) {
            return;
        }

        ElemFragment rootFragment = createRootFragment();
        // The root is tagged "0"; every tag check against "0" elsewhere identifies it.
        if (rootFragment != null) {
            rootFragment.metrics = metrics;
            fm.beginTransaction().add(containerId, rootFragment, "0").commit();
        } else {
            finish();
        }
    }

    /**
     * Removing the overlay here keeps the panel window from outliving the activity's window.
     */
    protected void onDestroy() {
        super.onDestroy();
        removeOverlay();
    }

    /**
     * Lazily created, and written into the saved state only once it exists.
     */
    public Bundle getStateBundle() {
        if (savedState == null) {
            savedState = new Bundle();
        }

        return savedState;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (savedState != null) {
            outState.putBundle("BaseActivity_bundle", savedState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Before Lollipop the action bar background is set to the primary colour by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(containerId);

        // New intents reach only the root fragment; while a child occupies the container they are
        // dropped.
        if (fragment instanceof ElemFragment && "0".equals(fragment.getTag())) {
            ((ElemFragment) fragment).onIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(containerId);

        // An ElemFragment handles back itself, usually by closing; a dialog fragment is dismissed;
        // anything else is logged and given the default back behaviour.
        if (fragment instanceof ElemFragment) {
            ((ElemFragment) fragment).onBack();
        } else if (fragment instanceof ElemDialogFragment) {
            ((ElemDialogFragment) fragment).closeDialog();
        } else {
            if (fragment == null) {
                DebugLog.logThrowable(new RuntimeException("Null pointer of fragment."));
            } else {
                DebugLog.logThrowable(new RuntimeException("Invalid fragment type: " + fragment.getClass().getName()));
            }
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the home (up) item is handled here; it closes the current fragment unless that is
        // the root, and the event is consumed either way.
        if (itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(containerId);

        if (fragment instanceof ElemFragment && !"0".equals(fragment.getTag())) {
            ((ElemFragment) fragment).onBack();
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(containerId);

        // The fragment gets the first chance; the activity's default handling runs only when the
        // fragment returns false.
        return ((fragment instanceof ElemFragment && ((ElemFragment) fragment).handleKeyDown(keyCode, event)) ||
                super.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(containerId);

        // Fragment handling comes first, then an open overlay treats DPAD_CENTER and ENTER as
        // continue, which reaches the fragment only after the overlay delay has passed.
        if (fragment instanceof ElemFragment && ((ElemFragment) fragment).handleKeyUp(keyCode, event)) {
            return true;
        }

        if (overlayView != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            hideOverlay();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Base for screens in the container; tracks its own saved state, action-bar view and the stack
     * links given by its tag.
     */
    public static class ElemFragment extends Fragment {
        /**
         * Arguments and results for this fragment, saved under "ElemFragment_bundle" and restored
         * only if not already set.
         */
        private Bundle fragmentState = null;
        /**
         * True when the fragment was recreated from or has just written saved state; onStart
         * clears it, and while set the slide-in and action-bar cleanup are skipped.
         */
        private boolean wasSaved = false;
        /**
         * Set by closeFragment so a fragment on its way out neither installs an action icon nor
         * re-shows its action bar when unhidden.
         */
        private boolean closing = false;
        /**
         * Handed over by the opener or, when null, fetched from the activity by resolveMetrics.
         */
        private ViewStyle metrics;
        /**
         * The custom view this fragment placed in the action bar; key navigation and cleanup work
         * only while it is set.
         */
        private View actionBarView = null;

        /**
         * Never returns null; the bundle is created on first use and then saved with the fragment.
         */
        protected final Bundle getArgs() {
            if (fragmentState == null) {
                fragmentState = new Bundle();
            }

            return fragmentState;
        }

        /**
         * On recreation the up button is re-enabled for the fragment tagged "1", and a fragment
         * saved as hidden is hidden again so only the top of the stack shows.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                if (fragmentState == null) {
                    fragmentState = savedInstanceState.getBundle("ElemFragment_bundle");
                }

                // Restoration resets the action bar's up button for the first child level only,
                // mirroring cleanupActionBar and restoreFragment.
                ActionBar actionBar = getActivity().getActionBar();
                //noinspection ConstantConditions
                if (actionBar != null && "1".equals(getTag())) {
                    actionBar.setDisplayHomeAsUpEnabled(true); // reset the button
                }

                if (savedInstanceState.getBoolean("ElemFragment_hidden", false)) {
                    getFragmentManager().beginTransaction().hide(this).commit();
                }

                // Marks the restore so onStart skips restoreFragment and its slide-in animation.
                wasSaved = true;
            } else {
                wasSaved = false;
            }
        }

        /**
         * The hidden flag is written only when hidden and removed otherwise, so a reused bundle
         * never carries a stale flag.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            if (fragmentState != null) {
                outState.putBundle("ElemFragment_bundle", fragmentState);
            }

            // Before Android P state is saved before onStop, so this flag lets onStop tell a
            // configuration change from a real close and skip cleanup.
            wasSaved = true;

            if (isHidden()) {
                outState.putBoolean("ElemFragment_hidden", true);
            } else {
                outState.remove("ElemFragment_hidden");
            }
        }

        /**
         * Subclasses return true to consume a key-down; the default never consumes.
         */
        protected boolean handleKeyDown(int keyCode, KeyEvent event) {
            return false;
        }

        /**
         * Moves focus between the action-bar view and the content for D-pad users: DOWN with focus
         * inside the action-bar view moves focus into the content, and MENU with focus outside it
         * pulls focus into it. Cancelled events and fragments without an action-bar view are left
         * alone.
         */
        protected boolean handleKeyUp(int keyCode, KeyEvent event) {
            if (actionBarView != null) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_MENU) {
                    if (!event.isCanceled()) {
                        if (hasFocusWithin()) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                BaseActivity activity = getBaseActivityRef();
                                if (activity != null) {
                                    activity.rootLayout.requestFocus(View.FOCUS_DOWN);
                                    return true;
                                }
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                            return requestFocusInChildren();
                        }
                    }
                }

            }


            return false;
        }

        /**
         * Tries a normal upward focus request first; if that fails and the view is not already
         * focusable in touch mode, the flag is set just for one more attempt and then cleared
         * again.
         */
        private boolean requestFocusForced(View view) {
            if (view.requestFocus(View.FOCUS_UP)) {
                return true;
            }

            // Already focusable in touch mode means the flag cannot help, so the failed request
            // stands.
            if (view.isFocusableInTouchMode()) {
                return false;
            }

            view.setFocusableInTouchMode(true);
            boolean result = view.requestFocus(View.FOCUS_UP);
            view.setFocusableInTouchMode(false);
            return result;
        }

        /**
         * Focuses the action-bar view if it is focusable, otherwise its last focusable direct
         * child; returns false when nothing is set, it is already focused, or no direct child can
         * take focus.
         */
        private boolean requestFocusInChildren() {
            // return true if the focus was moved into the action bar view or one of its children
            if (actionBarView == null || actionBarView.isFocused()) {
                return false;
            }

            if (actionBarView.isFocusable()) {
                return requestFocusForced(actionBarView);
            }

            if (actionBarView instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) actionBarView;

                // Children are scanned from last to first, so the last focusable child wins;
                // grandchildren are not searched.
                for (int i = group.getChildCount() - 1; i >= 0; --i) {
                    View child = group.getChildAt(i);

                    if (child.isFocusable()) {
                        return requestFocusForced(child);
                    }
                }
            }

            return false;
        }

        /**
         * Compares the time since the previous accepted or rejected action with 500 ms, using the
         * activity's shared stamp. The stamp is updated on every call, so repeated taps keep being
         * rejected: with a previous stamp of 1000 a call at 1400 is rejected and moves the stamp
         * to 1400, and a gap of exactly 500 is also rejected.
         */
        private boolean passesClickDebounce() {
            // ignore actions within 500 ms of the previous one
            BaseActivity activity = getBaseActivityRef();
            long lastActionTime = activity.lastActionTime;
            activity.lastActionTime = SystemClock.uptimeMillis();
            return (activity.lastActionTime - lastActionTime) > 500;
        }

        /**
         * Checks only the action-bar view and its direct children, the same levels
         * requestFocusInChildren can focus.
         */
        private boolean hasFocusWithin() {
            if (actionBarView != null && actionBarView.isFocused()) {
                return true;
            }

            if (actionBarView instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) actionBarView;

                for (int i = group.getChildCount() - 1; i >= 0; --i) {
                    View child = group.getChildAt(i);

                    if (child.isFocused()) {
                        return true;
                    }
                }

            }

            return false;
        }

        /**
         * Override to react to intents delivered to the activity while this fragment is the root.
         */
        protected void onIntent(Intent intent) {
            // empty method
        }

        /**
         * The root never animates; other fragments slide right by their own width.
         */
        protected void slideOut() {
            if ("0".equals(getTag())) {
                return;
            }

            View view = getView();
            if (view != null) {
                ViewUtils.startTransitionAnimation(view, new TranslateAnimation(0, view.getWidth(), 0, 0));
            }
        }

        /**
         * Slides the view in from the right edge, starting one window width away; skipped for the
         * root and for a null view.
         */
        protected void slideIn(View view) {
            if (view != null && !"0".equals(getTag())) {
                float width = getActivity().getWindow().getDecorView().getWidth();
                ViewUtils.startTransitionAnimation(view, new TranslateAnimation(width, 0, 0, 0));
            }
        }

        /**
         * Default back behaviour is to close; subclasses may override to confirm or intercept
         * first.
         */
        protected void onBack() {
            closeFragment();
        }

        /**
         * Undoes what this fragment put into the shared action bar and releases its stored object;
         * runs at onStop before Android P and at onDestroy on P and later, and never right after
         * state was saved.
         */
        protected void cleanupActionBar() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                slideOut();
            }

            clearCustomView();
            ActionBar actionBar = getActivity().getActionBar();

            // Only the first child level turns the up button off, since the root below it shows
            // none.
            if (actionBar != null && "1".equals(getTag())) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }

            setStoredObject(null);
        }

        /**
         * Runs each time the fragment becomes visible, so the subtitle from its arguments replaces
         * whatever the previous fragment left; a missing subtitle clears it.
         */
        protected void restoreActionBar() {
            // restore the subtitle and clear the custom view
            CharSequence title = getSubtitle();
            setSubtitleText(title);
            setActionView(null);
        }

        /**
         * Runs on a fresh start only: enables up for the first child level, slides the view in,
         * and removes the parent's action-bar view so it does not stay on top of this screen.
         */
        protected void restoreFragment() {
            // restore the up button if needed
            ActionBar actionBar = getActivity().getActionBar();

            if (actionBar != null && "1".equals(getTag())) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            slideIn(getView());

            // clear the previous fragment's custom view
            ElemFragment prevFragment = getParentElemFragment();
            if (prevFragment != null) {
                prevFragment.clearCustomView();
            }
        }

        /**
         * Removes the action-bar custom view only if it is still this fragment's own, so a view
         * installed by a newer fragment survives; the reference is dropped either way.
         */
        protected void clearCustomView() {
            if (actionBarView != null) {
                try {
                    ActionBar actionBar = getActivity().getActionBar();
                    //noinspection ConstantConditions
                    if (actionBar != null && actionBar.getCustomView() == actionBarView) {
                        actionBar.setCustomView(null);
                    }
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                }

                actionBarView = null;
            }
        }

        /**
         * Override to handle results from a child or dialog; the code is the one stored when it
         * was opened, -1 for addChild and addDialog.
         */
        protected void onResultReceived(Bundle result, int code) {
            DebugLog.info("Unhandled result.");
        }

        /**
         * The root closes by finishing the activity; others remove themselves and show their
         * parent in one transaction. Any failure is shown as a toast and logged.
         */
        protected final void closeFragment() {
            closing = true;

            try {
                if ("0".equals(getTag())) {
                    getActivity().finish();
                } else {
                    getFragmentManager().beginTransaction().remove(this).show(getParentElemFragment()).commit();
                }

                // The soft keyboard is hidden through the action-bar view's window token, since an
                // input field there may still hold focus.
                if (actionBarView != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(actionBarView.getWindowToken(), 0);
                    }
                }

            } catch (Throwable t) {
                reportError(t);
            }
        }

        /**
         * Opens a dialog with request code -1.
         */
        protected final void addDialog(ElemDialogFragment fragment) {
            showDialog(fragment, -1);
        }

        /**
         * Within 500 ms of the previous action the dialog is not opened. The request code goes
         * into this fragment's arguments, so a later showDialog or showChildFragment overwrites
         * the code that pending results will report.
         */
        protected final void showDialog(ElemDialogFragment fragment, int requestCode) {
            if (metrics != null) {
                fragment.metrics = metrics;
            }

            try {
                if (passesClickDebounce()) {
                    getArgs().putInt("ElemFragment_request_code", requestCode);
                    FragmentManager fm = getFragmentManager();
                    if (fm == null) {
                        return;
                    }
                    // Added by tag only, with no container, so the dialog does not replace this
                    // fragment; its tag links it back to this one as parent.
                    fm.beginTransaction().add(fragment, AppUtils.increment(getTag())).commit();
                }
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }

        /**
         * Opens a child fragment with request code -1.
         */
        protected final void addChild(ElemFragment child) {
            showChildFragment(child, -1);
        }

        /**
         * Debounced and recorded like showDialog; the opener's metrics are passed on so the child
         * does not need to look them up.
         */
        protected final void showChildFragment(ElemFragment child, int requestCode) {
            if (metrics != null) {
                child.metrics = metrics;
            }

            try {
                if (passesClickDebounce()) {
                    getArgs().putInt("ElemFragment_request_code", requestCode);
                    FragmentManager fm = getFragmentManager();
                    if (fm == null) {
                        return;
                    }
                    // The child goes into the shared container with the next tag and this fragment
                    // is hidden in the same transaction, so only one screen is visible.
                    fm.beginTransaction().add(containerId, child, AppUtils.increment(getTag())).hide(this).commit();
                }
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }

        /**
         * Null clears only the action bar's custom view and leaves the stored reference; a view is
         * placed at the end, vertically centred, with the primary padding on its right.
         */
        protected final void setActionView(View view) {
            ActionBar actionBar = getActivity().getActionBar();

            if (actionBar != null) {
                if (view == null) { // don't clear all, only the custom view is cleaned
                    actionBar.setCustomView(null);
                } else {
                    LayoutMetrics metrics = getPrimaryMetrics();
                    ActionBar.LayoutParams layoutParams;
                    layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL);
                    layoutParams.rightMargin = metrics.padding;
                    actionBar.setCustomView(view, layoutParams);
                    actionBarView = view;
                }

                // Custom display stays enabled in both cases, so a later view shows without
                // another call.
                actionBar.setDisplayShowCustomEnabled(true);
            }
        }

        /**
         * Ignored while closing so a fragment being removed cannot put its icon over its parent's
         * action bar.
         */
        protected void setActionIcon(int iconRes, View.OnClickListener listener) {
            if (closing) {
                return;
            }

            // Falls back to the application context when the fragment is no longer attached.
            Context context = getActivity();
            setActionView(createActionIcon((context == null) ? appContext : context, iconRes, listener));
        }

        protected void onShown() {
            // empty method
        }

        /**
         * Null removes this fragment's entry from the shared map; otherwise the object is stored
         * under an id kept in the arguments, so it can be found again after recreation while the
         * process lives.
         */
        protected final void setStoredObject(Object customObject) {
            if (customObject == null) { // remove the previous one if exist
                if (fragmentState != null) {
                    int id = fragmentState.getInt("BaseActivity_fragment_id", 0);
                    if (id != 0) {
                        fragmentObjects.remove(id);
                    }
                }
            } else {
                Bundle args = getArgs();
                int id = args.getInt("BaseActivity_fragment_id", 0);

                if (id == 0) {
                    // The id is the fragment's hash code on first use and then stays fixed in the
                    // arguments, even for a new instance after recreation.
                    id = hashCode();
                    args.putInt("BaseActivity_fragment_id", id);
                }

                // An existing entry with the same id is replaced.
                fragmentObjects.append(id, customObject);
            }
        }

        /**
         * Returns null when no id has been stored or the entry was removed.
         */
        protected final Object getStoredObject() {
            if (fragmentState != null) {
                int id = fragmentState.getInt("BaseActivity_fragment_id", 0);

                if (id != 0) {
                    return fragmentObjects.get(id);
                }
            }

            return null;
        }

        /**
         * Only the first element is checked against the type, and an empty list yields null just
         * like a missing or non-list object.
         */
        protected final <E> List<E> getStoredList(Class<E> type) {
            Object temp = getStoredObject();
            if (temp instanceof List) {
                List<?> list = (List<?>) temp;
                return (list.size() > 0 && type.isInstance(list.get(0))) ? (List<E>) list : null;
            } else {
                return null;
            }
        }

        /**
         * The parent is the fragment whose tag is the decremented tag of this one; null when none
         * exists, it is not an ElemFragment, or the lookup fails.
         */
        protected final ElemFragment getParentElemFragment() {
            try {
                Fragment fragment = getFragmentManager().findFragmentByTag(AppUtils.decrement(getTag()));
                return (fragment instanceof ElemFragment) ? (ElemFragment) fragment : null;
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }

            return null;
        }

        /**
         * Looks up the fragment opened from this one by its incremented tag; null on failure.
         */
        protected final Fragment findChildFragment() {
            try {
                return getFragmentManager().findFragmentByTag(AppUtils.increment(getTag()));
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }

            return null;
        }

        /**
         * Results go to the parent only; with no parent they are dropped.
         */
        protected void sendResult(Bundle result) {
            ElemFragment parent = getParentElemFragment();

            if (parent != null) {
                parent.postResult(result);
            }
        }

        /**
         * Wraps a single int in a one-entry bundle so the parent reads it by key.
         */
        protected void sendIntResult(String key, int value) {
            Bundle args = new Bundle(1);
            args.putInt(key, value);
            sendResult(args);
        }

        protected void sendParcelableResult(String key, Parcelable parcelable) {
            Bundle args = new Bundle(1);
            args.putParcelable(key, parcelable);
            sendResult(args);
        }

        protected void sendBooleanResult(String key, boolean value) {
            Bundle args = new Bundle(1);
            args.putBoolean(key, value);
            sendResult(args);
        }

        /**
         * Gives the view the id stored in this fragment's arguments, or a new generated id.
         */
        protected final void applyViewId(View view) {
            restoreViewId(view, getArgs());
        }

        /**
         * Delivered later on the main thread, through this fragment's view when it has one and the
         * main handler otherwise, so the sender can finish closing first.
         */
        private void postResult(Bundle result) {
            // the result is delivered asynchronously

            View v = getView();
            // The request code is read when the task runs, so it is the one current at delivery.
            Runnable task = () -> dispatchResult(result);

            // The view posts the task on the UI thread.
            if (v != null) { // use the view of this fragment
                v.post(task);
            } else { // otherwise use a handler
                SafeHandler.getMainHandler().post(task);
            }
        }

        private void dispatchResult(Bundle result) {
            onResultReceived(result, getArgs().getInt("ElemFragment_request_code"));
        }

        /**
         * A fresh start restores the fragment, a visible fragment refreshes the action bar and
         * runs onShown, and the saved flag is cleared so a later stop counts as a real close.
         */
        @Override
        public void onStart() {
            super.onStart();

            if (!wasSaved) {
                restoreFragment();
            }

            if (!isHidden()) {
                restoreActionBar();
                onShown();
            }

            wasSaved = false;
        }

        /**
         * Unhiding, as when a child closes and this parent is shown again, refreshes the action
         * bar unless this fragment is itself closing.
         */
        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);

            if (!hidden && !closing) {
                restoreActionBar();
                onShown();
            }
        }

        /**
         * Before Android P a stop not preceded by saving state is treated as the end of this
         * screen.
         */
        @Override
        public void onStop() {
            super.onStop();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && !wasSaved) {
                cleanupActionBar();
            }
        }

        /**
         * From Android P on state is saved after onStop, so cleanup waits until destroy, and only
         * when no save happened.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !wasSaved) {
                cleanupActionBar();
            }
        }

        /**
         * Null when no subtitle was set.
         */
        protected final CharSequence getSubtitle() {
            return getArgs().getCharSequence("ElemFragment_subtitle");
        }

        /**
         * Returns this so the subtitle can be chained while the fragment is being built.
         */
        public final ElemFragment withSubtitle(CharSequence text) {
            getArgs().putCharSequence("ElemFragment_subtitle", text);
            return this;
        }

        /**
         * Reads from the application resources, so it works while the fragment is detached but
         * needs the activity's first onCreate.
         */
        protected final CharSequence getTextRes(int textRes) {
            return appResources.getText(textRes);
        }

        /**
         * The action bar may be absent, in which case nothing is set.
         */
        protected final void setSubtitleText(CharSequence text) {
            ActionBar actionBar = getActivity().getActionBar();
            //noinspection ConstantConditions
            if (actionBar != null) {
                actionBar.setSubtitle(text);
            }
        }

        /**
         * A focusable, clickable frame with a ripple background around a centred icon three
         * quarters of partSize wide; a partSize of 64 gives a 48-pixel icon, and a padding of 16
         * gives 8 pixels of margin on each side.
         */
        View createActionIcon(Context context, int iconRes, View.OnClickListener listener) {
            FrameLayout view = new FrameLayout(context);
            view.setFocusable(true);
            view.setOnClickListener(listener);
            view.setBackground(ViewUtils.createRippleDrawable());
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            int size = (int) (getPrimaryMetrics().partSize * 0.75f);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
            iconParams.leftMargin = iconParams.rightMargin = getPrimaryMetrics().padding / 2;
            view.addView(icon, iconParams);
            return view;
        }

        protected final void setTitleRes(int textRes) {
            setTitleText(getTextRes(textRes));
        }

        protected final void setTitleText(CharSequence text) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setTitle(text);
            }
        }

        /**
         * Uses the shared toast, so a new message replaces the one on screen.
         */
        public final void showToastRes(int textRes) {
            BaseActivity.showToast(getTextRes(textRes));
        }

        public final void showToast(CharSequence text) {
            BaseActivity.showToast(text);
        }

        /**
         * The message is shown when present, otherwise the throwable's string form, and the
         * throwable is logged in both cases.
         */
        public final void reportError(Throwable e) {
            String message = e.getMessage();
            showToast((message == null) ? e.toString() : message);
            DebugLog.logThrowable(e);
        }

        /**
         * Loaded from the application resources with the primary tint applied through TintHelper.
         */
        protected final Drawable getTintedDrawable(int resId) {
            Drawable drawable = appResources.getDrawable(resId);
            TintHelper.getInstance().applyPrimaryTint(drawable, appResources);
            return drawable;
        }

        /**
         * Loaded the same way with any tint removed.
         */
        protected final Drawable getDrawableNoTint(int resId) {
            Drawable drawable = appResources.getDrawable(resId);
            TintHelper.getInstance().clearTint(drawable);
            return drawable;
        }

        protected final Resources getResourcesRef() {
            return appResources;
        }

        protected final Context getAppContext() {
            return appContext;
        }

        protected ApplicationMain getAppInstance() {
            return (ApplicationMain) getActivity().getApplication();
        }

        /**
         * Null when the fragment is detached.
         */
        protected final BaseActivity getBaseActivityRef() {
            return (BaseActivity) getActivity();
        }

        /**
         * Lazily takes the activity's ViewStyle when none was passed in; needs an attached
         * BaseActivity on that first call.
         */
        final ViewStyle resolveMetrics() {
            if (metrics == null) {
                BaseActivity activity = getBaseActivityRef();
                metrics = activity.metrics;
            }

            return metrics;
        }

        protected final LayoutMetrics getSecondaryMetrics() {
            return resolveMetrics().secondary;
        }

        protected final LayoutMetrics getPrimaryMetrics() {
            return resolveMetrics().primary;
        }
    }

    /**
     * Dialog base that shares the activity's metrics, keeps its own state bundle and sends results
     * to the fragment tagged just before it.
     */
    public static class ElemDialogFragment extends DialogFragment {
        /**
         * Passed in by ElemFragment.showDialog or taken from the activity on first use.
         */
        private ViewStyle metrics;
        /**
         * Shared listener for dialog buttons that need no action beyond closing the dialog.
         */
        protected static final DialogInterface.OnClickListener noopClickListener = ElemDialogFragment::ignoreClick;
        /**
         * Saved under "ElemDialogFragment_bundle" and restored only if not already set.
         */
        private Bundle fragmentState;

        /**
         * Never returns null; created on first use.
         */
        protected Bundle getFragmentState() {
            if (fragmentState == null) {
                fragmentState = new Bundle();
            }

            return fragmentState;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (savedInstanceState != null && fragmentState == null) {
                fragmentState = savedInstanceState.getBundle("ElemDialogFragment_bundle");
            }
        }

        /**
         * The bundle is written before the superclass saves its own state.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            if (fragmentState != null) {
                outState.putBundle("ElemDialogFragment_bundle", fragmentState);
            }

            super.onSaveInstanceState(outState);
        }

        private static void ignoreClick(DialogInterface dialog, int which) {
            // empty method
        }

        /**
         * Also used by the activity's back handling when this dialog is found in the container.
         */
        protected void closeDialog() {
            dismiss();
        }

        public void setTitleRes(int textRes) {
            setTitleText(getTextRes(textRes));
        }

        public void setTitleText(CharSequence text) {
            BaseActivity.showToast(text);
        }

        protected final CharSequence getTextRes(int textRes) {
            return appResources.getText(textRes);
        }

        /**
         * Wraps a single int in a one-entry bundle for the parent.
         */
        protected void sendIntResult(String key, int value) {
            Bundle args = new Bundle(1);
            args.putInt(key, value);
            sendResultToParent(args);
        }

        protected void sendParcelableResult(String key, Parcelable parcelable) {
            Bundle args = new Bundle(1);
            args.putParcelable(key, parcelable);
            sendResultToParent(args);
        }

        /**
         * The parent receives the result asynchronously through postResult; with no parent the
         * result is dropped.
         */
        protected void sendResultToParent(Bundle result) {
            ElemFragment parent = getParentElemFragment();

            if (parent != null) {
                parent.postResult(result);
            }
        }

        /**
         * Same id reuse as ElemFragment.applyViewId, using the dialog's own state bundle.
         */
        protected final void applyViewId(View view) {
            restoreViewId(view, getFragmentState());
        }

        protected final Drawable getTintedDrawable(int resId) {
            Drawable drawable = appResources.getDrawable(resId);
            TintHelper.getInstance().applyPrimaryTint(drawable, appResources);
            return drawable;
        }

        /**
         * The primary metrics, resolved lazily.
         */
        protected final LayoutMetrics getMetrics() {
            return resolveMetrics().primary;
        }

        /**
         * Uses the application context when the dialog is detached.
         */
        protected FocusImageView createIconView(Drawable drawable) {
            Activity activity = getActivity();
            Context context = (activity == null) ? appContext : activity;
            FocusImageView imageView = new FocusImageView(context);
            imageView.setImageDrawable(drawable);
            return imageView;
        }

        protected Context getAppContext() {
            return appContext;
        }

        protected ApplicationMain getAppInstance() {
            return (ApplicationMain) getActivity().getApplication();
        }

        protected BaseActivity getBaseActivity() {
            return (BaseActivity) getActivity();
        }

        /**
         * The parent is the fragment whose tag is the decremented tag of this dialog; unlike the
         * ElemFragment version, lookup failures are not caught here.
         */
        protected ElemFragment getParentElemFragment() {
            Fragment fragment = getFragmentManager().findFragmentByTag(AppUtils.decrement(getTag()));
            return (fragment instanceof ElemFragment) ? (ElemFragment) fragment : null;
        }

        /**
         * Lazily takes the activity's ViewStyle; needs an attached BaseActivity on the first call.
         */
        final ViewStyle resolveMetrics() {
            if (metrics == null) {
                BaseActivity activity = getBaseActivity();
                metrics = activity.metrics;
            }

            return metrics;
        }
    } // end of ElemDialogFragment
}
