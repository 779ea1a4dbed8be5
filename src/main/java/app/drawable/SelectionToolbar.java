/*
 * Shows a full-screen overlay window holding a text editor and a done button, with its own
 * selection menu in place of the platform one. show builds the view tree and adds this view to the
 * WindowManager; selection requests from the editor reach startSelectionMode, which wraps the
 * callback, creates an EditTextActionMode and an ActionPopup, and routes item clicks to
 * onMenuItemSelected. The menu offers cut, copy, paste, select all, share, web search and up to
 * four text-processing apps. hide removes the window and may keep the text in a static field for
 * the next show. ActionListener decides whether done closes the editor and launches intents.
 */
package app.drawable;

import app.Action;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.view.textclassifier.TextClassifier;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.landetro.xedge.R;

import app.util.AppConstants;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.UserHelper;

import java.util.ArrayList;
import java.util.List;

public class SelectionToolbar extends FrameLayout {
    /**
     * Used as the view's context from API R onward; windows added through its window service pass
     * through OverlayWindowManager.fixType.
     */
    private final static class WindowContextWrapper extends ContextWrapper {
        public WindowContextWrapper(Context base) { super(base); }

        @Override
        public Context getApplicationContext() {
            Context c = super.getApplicationContext();
            // Falls back to the base context when the wrapped one returns no application context.
            return c == null ? getBaseContext() : c;
        }

        @Override
        public Object getSystemService(String name) {
            if (Context.WINDOW_SERVICE.equals(name)) {
                // A new wrapper is made on each lookup; it holds only the delegate, so separate
                // instances behave alike.
                return new OverlayWindowManager((WindowManager) super.getSystemService(name));
            }
            return super.getSystemService(name);
        }
    }

    /**
     * Forwards each overridden call to the delegate, rewriting sub-panel LayoutParams on add and
     * update.
     */
    private final static class OverlayWindowManager implements WindowManager {
        private final WindowManager delegate;

        OverlayWindowManager(WindowManager delegate) {
            this.delegate = delegate;
        }

        // Turns sub panels into phone-type windows laid out in screen
        private static boolean fixType(final ViewGroup.LayoutParams params) {
            if (params instanceof WindowManager.LayoutParams) {
                final WindowManager.LayoutParams p = (WindowManager.LayoutParams) params;
                // Other window types and plain ViewGroup params pass through unchanged.
                if (p.type != WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL) {
                    return true;
                }

                // Changes the caller's params object in place, so the caller sees the new type
                // afterwards.
                p.type = WindowManager.LayoutParams.TYPE_PHONE;
                p.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            }
            return true;
        }

        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            if (fixType(params)) delegate.addView(view, params);
        }

        @Override
        public Display getDefaultDisplay() { return delegate.getDefaultDisplay(); }

        @Override
        public void removeView(View view) { delegate.removeView(view); }

        @Override
        public void removeViewImmediate(View view) { delegate.removeViewImmediate(view); }

        @Override
        public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
            if (fixType(params)) delegate.updateViewLayout(view, params);
        }

        @Override
        public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
            delegate.requestAppKeyboardShortcuts(receiver, deviceId);
        }

        @Override
        public android.graphics.Region getCurrentImeTouchRegion() { return delegate.getCurrentImeTouchRegion(); }
    }

    private final int backgroundColor;
    private final ActionListener listener;
    private final DismissListener dismissListener;

    /**
     * Bit set of the groups the last updateMenu added: 1 and 2 cut and copy, 4 paste, 8 select
     * all, 0x10 and 0x20 share and search, 0x40 process text.
     */
    private int lastMenuFlags = 0;

    /**
     * True between a successful show and the next hide; keeps hide from removing the window twice.
     */
    private boolean showing = false;
    private FrameLayout container = null;
    private FrameLayout.LayoutParams containerParams = null;
    private EditText editText = null;
    private EditTextActionMode actionMode = null;
    private ActionPopup popup = null;
    /**
     * Twice the LayoutMetrics padding, set by show and reused for margins in setMaxHeight and
     * onApplyWindowInsets.
     */
    private int padding = 0;
    /**
     * Filled when a selection mode is created and cleared when it ends; process-text menu ids
     * index into it.
     */
    private List<ResolveInfo> processTextItems = null;

    /**
     * Static, so text kept by hide(true) survives into the next show on any instance. show
     * clears it after reading it.
     */
    private static CharSequence lastText = null;

    public SelectionToolbar(final Context context, final int backgroundColor,
                            final ActionListener listener, final DismissListener dismissListener) {
        // From API R the context is wrapped so windows opened from this view get their types
        // rewritten; older releases use the plain context.
        super(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R ? new WindowContextWrapper(context) : context);
        this.backgroundColor = backgroundColor;
        this.listener = listener;
        this.dismissListener = dismissListener;
    }

    private ActionMode.Callback wrapCallback(final ActionMode.Callback callback) {
        return new CallbackWrapper(callback);
    }

    private CharSequence getShareText() {
        CharSequence text = AppUtils.getSystemString("share");
        return text == null ? getContext().getText(R.string.share) : text;
    }

    /**
     * Handles back and outside touches in steps: a running selection mode is finished first;
     * otherwise it hides the soft keyboard, and only if no keyboard was hidden does it close the
     * overlay, so one back press can drop the keyboard and the next closes.
     */
    private void hideEditor() {
        try {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            } else {
                InputMethodManager imm = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm == null || !imm.hideSoftInputFromWindow(getWindowToken(), 0)) hide(false);
            }
        } catch (Throwable th) {
            DebugLog.logThrowable(th);
        }
    }

    private boolean hasClipboardText() {
        ClipboardManager cm = (ClipboardManager)
                getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm != null && cm.hasPrimaryClip();
    }

    /**
     * Finishes any previous mode, wraps the callback so clicks reach onMenuItemSelected, and
     * creates an ActionPopup only if onCreateActionMode agrees. Returns null for a null callback
     * or on any exception, so no mode starts.
     */
    private ActionMode startSelectionMode(final ActionMode.Callback callback) {
        if (callback == null) return null;
        try {
            // Finishing the old mode runs CallbackWrapper.onDestroyActionMode, which dismisses its
            // popup and clears processTextItems before the new mode loads them again.
            if (actionMode != null) actionMode.finish();

            final ActionMode.Callback wrapped = wrapCallback(callback);

            EditTextActionMode mode = new EditTextActionMode(editText, wrapped);
            if (wrapped.onCreateActionMode(mode, mode.getMenu())) {
                popup = new ActionPopup(
                        this, editText, mode, backgroundColor);
                mode.setPopup(popup);
                actionMode = mode;
            } else
                actionMode = null;
            return actionMode;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Collects up to four text-processing activities, keeping from other packages only exported
     * ones whose required permission this process holds; entries from this app's own package skip
     * both checks. An empty query leaves processTextItems as it was.
     */
    private void loadProcessTextActivities() {
        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), 0);
        if (activities.size() > 0) {
            processTextItems = new ArrayList<>(4);
            for (ResolveInfo info : activities) {
                if (!AppConstants.PACKAGE_NAME.equals(info.activityInfo.packageName)) {
                    if (!info.activityInfo.exported) continue;;
                    String permission = info.activityInfo.permission;
                    if (permission != null) {
                        if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                            continue;
                    }
                }
                processTextItems.add(info);
                if (processTextItems.size() >= 4) break;
            }
        }
    }

    /**
     * Requires an explicit http or https scheme before the pattern check, so a bare host name is
     * searched rather than opened.
     */
    private static boolean isUrl(String str) {
        return ((str.startsWith("http://") || str.startsWith("https://")) &&
                Patterns.WEB_URL.matcher(str).matches());
    }

    /**
     * The done button closes the overlay only when the listener accepts the text; false leaves the
     * editor open, and an exception is logged and then closes it.
     */
    private void onEditorDone(View view) {
        if (listener == null) hide(false);
        else {
            try {
                if (listener.acceptText(editText.getText())) hide(false);
            } catch (Throwable th) {
                DebugLog.logThrowable(th);
                hide(false);
            }
        }
    }

    /**
     * Ids 268435715 to 268435718 select processTextItems entries 0 to 3; any other unhandled id,
     * such as cut, copy, paste and select all, goes to EditText.onTextContextMenuItem. An
     * exception is shown as a message and reported as not handled.
     */
    private boolean onMenuItemSelected(int id) {
        try {
            switch (id) {
                case 268435713:
                    shareText();
                    break;
                case 268435714:
                    webSearch();
                    break;
                default:
                    if (id >= 268435715 && id < 268435719)
                        processTextWith(processTextItems.get(id - 268435715));
                    else return editText.onTextContextMenuItem(id);
                    break;
            }
            return true;
        } catch (Throwable th) {
            showMessage(th.toString());
        }
        return false;
    }

    /**
     * Adds the items that fit the current selection and clipboard, and returns whether the set of
     * groups differs from the last call; onPrepareActionMode passes that to ActionPopup.refresh.
     */
    private boolean updateMenu(final Menu menu) {
        if (editText == null) return false;

        final int selStart = editText.getSelectionStart();
        final int selEnd = editText.getSelectionEnd();
        final int length = editText.length();
        final boolean hasSelection = editText.hasSelection();
        Resources res = Resources.getSystem();
        int flags = 0;

        if (hasSelection) {
            menu.add(0, android.R.id.cut, 1, res.getText(android.R.string.cut));
            menu.add(0, android.R.id.copy, 2, res.getText(android.R.string.copy));
            flags |= 3;
        }

        if (hasClipboardText()) {
            menu.add(0, android.R.id.paste, 4, res.getText(android.R.string.paste));
            flags |= 4;
        }

        // Select all is offered unless the whole text is already selected, and never for empty
        // text. Example: length 10 with selection 0..10 omits it, 2..10 shows it.
        if (length > 0 && (selStart != 0 || selEnd != length)) {
            menu.add(0, android.R.id.selectAll, 8, res.getText(android.R.string.selectAll));
            flags |= 8;
        }

        if (hasSelection) {
            menu.add(0, 268435713, 16, getShareText());
            menu.add(0, 268435714, 32, res.getText(android.R.string.search_go));
            flags |= 0x30;

            if (processTextItems != null && processTextItems.size() > 0) {
                PackageManager pm = getContext().getPackageManager();
                // Caps at four so ids stay within the range onMenuItemSelected maps back to
                // processTextItems.
                final int count = Math.min(processTextItems.size(), 4);
                for (int i = 0; i < count; ++i) {
                    try {
                        menu.add(0, 268435715 + i, 64,
                                processTextItems.get(i).loadLabel(pm));
                        flags |= 0x40;
                    } catch (Throwable th) {
                        DebugLog.logThrowable(th);
                    }
                }
            }
        }

        // Only group flags are compared, so a different process-text label with the same groups
        // counts as unchanged.
        if (lastMenuFlags == flags) return false;
        lastMenuFlags = flags;
        return true;
    }

    private void launchIntent(Intent intent) {
        // NEW_TASK is needed because the launch starts from a non-activity context; afterwards the
        // overlay hides and keeps the text for the next show.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (listener != null) listener.launchIntent(intent);
        else getContext().startActivity(intent);
        hide(true);
    }

    private void processTextWith(ResolveInfo info) {
        // The selection is trimmed of surrounding whitespace, and READONLY marks that no
        // replacement text is expected back.
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, getSelectedText().trim())
                .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
                .setClassName(info.activityInfo.packageName, info.activityInfo.name);
        launchIntent(intent);
    }

    private void webSearch() {
        String str = getSelectedText().trim();

        if (isUrl(str))
            launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(str)));
        else
            launchIntent(new Intent(Intent.ACTION_WEB_SEARCH)
                    .putExtra(SearchManager.QUERY, str));
    }

    private void shareText() {
        // Shares the selection untrimmed, unlike search and process text, through a chooser with
        // no title.
        launchIntent(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getSelectedText())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null));
    }

    /**
     * Shows a toast directly only when the main user id is 0, otherwise sends a ToastAction
     * through Action.send; failures are ignored.
     */
    private void showMessage(String message) {
        try {
            if (UserHelper.getMainUserId() == 0) Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            else Action.send(getContext(), new Action.ToastAction(message));
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a non-cancelled BACK release is taken; every other event, including the BACK press,
        // goes to normal dispatch.
        if (event.isCanceled() || event.getKeyCode() != KeyEvent.KEYCODE_BACK ||
                event.getAction() != KeyEvent.ACTION_UP) return super.dispatchKeyEvent(event);

        hideEditor();
        return true;
    }

    /**
     * Needs show to have set editText. The selection ends are ordered and clamped at zero, so a
     * reversed selection 7..3 gives substring(3, 7) and no selection (-1, -1) gives an empty
     * string.
     */
    public String getSelectedText() {
        String text = editText.getText().toString();
        int st = editText.getSelectionStart();
        int en = editText.getSelectionEnd();
        final int min = 0;
        final int selStart = Math.max(min, Math.min(st, en));
        final int selEnd = Math.max(min, Math.max(st, en));
        return text.substring(selStart, selEnd);
    }

    public void setMaxHeight(int height) {
        // Only acts while showing and below API R; from R, onApplyWindowInsets sizes the container
        // instead.
        if (showing && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            if (height <= 0) {
                containerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // Heights are raised to at least a quarter of the screen height, then padding is
                // added: on a 2000 px screen a request of 300 becomes 500 + padding.
                int max = ViewUtils.getScreenSize(getContext(), new Point()).y / 4;
                if (height < max) height = max;
                containerParams.height = height + padding;
            }
            container.setLayoutParams(containerParams);
        }
    }

    public boolean setEditorText(CharSequence text) {
        return ViewUtils.replaceSelection(editText, text);
    }

    public void hide(boolean keepText) {
        if (!showing) return;
        try {
            // The kept text is read and cleared by the next show on any instance.
            if (keepText) lastText = editText.getText();
            // All steps share one try, so an exception skips the later ones, such as removing the
            // window or the dismiss callback.
            editText.clearFocus();
            Context context = getContext();
            InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(this);
            if (dismissListener != null) dismissListener.onDismiss();
        } catch (Throwable th) {
            DebugLog.logThrowable(th);
        }
        // Reset even after a failure, so the next show does not try to hide again.
        showing = false;
    }

    @Override
    public WindowInsets onApplyWindowInsets(final WindowInsets insets) {
        // Insets the container by system bars and keyboard. Top and bottom subtract padding,
        // already present as the editor's margin, and are clamped at zero; the insets are then
        // consumed. Before show builds the container this throws, and default handling runs after
        // logging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Insets systemInsets = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                containerParams.leftMargin = systemInsets.left;
                containerParams.rightMargin = systemInsets.right;
                containerParams.topMargin = Math.max(systemInsets.top - padding, 0);
                containerParams.bottomMargin = Math.max(systemInsets.bottom - padding, 0);
                container.setLayoutParams(containerParams);
                return WindowInsets.CONSUMED;
            } catch (Throwable th) {
                DebugLog.logThrowable(th);
            }
        }
        return super.onApplyWindowInsets(insets);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout exceptions are swallowed so a failure inside the overlay does not reach the
        // caller.
        try {
            super.onLayout(changed, left, top, right, bottom);
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The editor panel consumes its own touches, so events reaching here fall outside it; a
        // press there acts like back.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) hideEditor();
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Forwards focus changes to the active selection mode.
        if (actionMode != null) actionMode.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Both overloads send child action-mode requests to startSelectionMode, ignoring the requested
     * type.
     */
    @Override
    public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback) {
        return startSelectionMode(callback);
    }

    @Override
    public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback, int type) {
        return startSelectionMode(callback);
    }

    /**
     * Builds a fresh view tree each call and adds this view as a full-screen TYPE_PHONE window.
     * editText is set before addView, and showing becomes true only if addView succeeds.
     */
    public void show(CharSequence text, CharSequence hint, Drawable editButton) {
        if (showing) {
            DebugLog.info("showing");
            hide(false);
        }

        // Null or empty text reuses the text kept by the last hide(true); lastText is cleared
        // either way, so it is used at most once.
        if (text == null || text.length() == 0)
            text = lastText != null && lastText.length() > 0 ? lastText : "";
        lastText = null;

        try {
            Context context = getContext();
            int textColor = ViewUtils.isDarkColor(backgroundColor) ? Color.WHITE : Color.BLACK;
            LayoutMetrics lm = LayoutMetrics.createNarrow(context);
            int part = lm.partSize;
            int size = lm.averageSize;
            padding = (lm.padding * 2);

            FrameLayout main = new FrameLayout(context) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    super.onTouchEvent(event);
                    return true;
                }
            };
            main.setBackgroundColor(backgroundColor);

            EditText editor = new EditText(context) {
                @Override
                public TextClassifier getTextClassifier() {
                    // Uses the no-op classifier from API O, so no text classification runs for
                    // this editor.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        return TextClassifier.NO_OP;
                    return super.getTextClassifier();
                }

                @Override
                public ActionMode startActionMode(final ActionMode.Callback callback) {
                    // Both overloads send the editor's action modes to startSelectionMode instead
                    // of the platform toolbar.
                    return startSelectionMode(callback);
                }

                @Override
                public ActionMode startActionMode(final ActionMode.Callback callback, final int type) {
                    return startSelectionMode(callback);
                }
            };
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) editor.setForceDarkAllowed(false);

            editor.setBackground(new UnderlineDrawable(editor, size / 8));
            editor.setTextColor(textColor);
            editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            editor.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editor.setText(text);
            editor.setHint(hint);
            editor.setSelection(text.length());

            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            flp.setMarginStart(padding);
            // The end margin leaves room for the done button, which is part pixels wide and sits
            // at the end.
            flp.setMarginEnd(padding + part);
            flp.topMargin = flp.bottomMargin = padding;
            main.addView(editor, flp);

            ImageView img = new FocusImageView(context);
            ScaledOverlayDrawable iconDrawable = new ScaledOverlayDrawable(editButton, null, 0.75f);
            // Tints the icon with the editor's highlight color forced fully opaque.
            TintHelper.getInstance().tint(iconDrawable, 0xFF000000 | editor.getHighlightColor());
            img.setImageDrawable(iconDrawable);
            img.setBackground(ViewUtils.createRippleDrawable());
            img.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEditorDone(v);
                }
            });
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(part, part, Gravity.CENTER_VERTICAL | Gravity.END);
            imgParams.setMarginEnd(padding);
            main.addView(img, imgParams);

            // Removes the previous container so repeated show calls do not stack panels.
            if (container != null) removeView(container);
            container = new FrameLayout(context);
            container.setPadding(0, ViewUtils.getStatusBarHeightOrEstimate() - flp.topMargin, 0, 0);
            // The panel sits at the bottom of the full-height container.
            container.addView(main, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            containerParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP);
            containerParams.bottomMargin = padding;
            addView(container, containerParams);

            // Below API R the window is also fullscreen; from R the system bars are handled
            // through onApplyWindowInsets.
            int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R ? WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN : WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            WindowManager.LayoutParams wp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE, flags, PixelFormat.RGBA_8888);
            // The window is not resized for the keyboard; from R the keyboard inset comes through
            // onApplyWindowInsets, and earlier releases rely on setMaxHeight.
            wp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                wp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            ViewUtils.setWindowTitle(wp, "Editor");

            editText = editor;
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(this, wp);
            showing = true;
        } catch (Throwable th) {
            DebugLog.logThrowable(th);
        }
    }

    /**
     * Every item click goes to onMenuItemSelected rather than the original callback, and the menu
     * the original builds is replaced.
     */
    private final class CallbackWrapper implements ActionMode.Callback {
        private final ActionMode.Callback callback;

        CallbackWrapper(ActionMode.Callback callback) {
            this.callback = callback;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return onMenuItemSelected(item.getItemId());
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The original callback still runs first, then its items are discarded.
            callback.onCreateActionMode(mode, menu);
            menu.clear();

            // Process-text targets are queried on each mode creation, before updateMenu reads
            // them.
            loadProcessTextActivities();
            updateMenu(menu);

            // Always accepts, so startSelectionMode builds the popup unless an exception occurs.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            callback.onDestroyActionMode(mode);
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
            actionMode = null;
            // Clearing these lets the next mode start clean.
            processTextItems = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Tells the popup whether the item groups changed since the last build.
            if (popup != null) popup.refresh(updateMenu(menu));
            return true;
        }
    }

    /**
     * launchIntent receives share, search and process-text intents; acceptText decides whether the
     * done button closes the editor.
     */
    public interface ActionListener {
        void launchIntent(Intent intent);
        boolean acceptText(CharSequence text);
    }

    public interface DismissListener {
        void onDismiss();
    }
}
