/*
 * Keeps a pinned-first clipboard history for the system process. A hook on the clipboard service,
 * or a primary-clip listener when hooking fails, passes each new clip to handleClip, which posts
 * it to the handler thread where addText inserts it into clips. Changes are written by saveHistory
 * as a count, a pinned count and the strings, debounced through scheduleSave, and readHistoryFile
 * reads the same layout back. showPanel builds the bottom list panel and holds a batch open while
 * it is attached, so clips arriving meanwhile wait in pendingClips until endBatch merges them.
 * attach must run before any handler-based call; showPanel runs it lazily.
 */
package com.landetro.xedge.xposed;

import app.EdgeSettings;
import app.drawable.FocusImageView;
import app.drawable.LayoutMetrics;
import app.drawable.ScaledOverlayDrawable;
import app.drawable.SelectionToolbar;
import app.drawable.SwipeListView;
import app.drawable.TintHelper;
import app.drawable.ViewUtils;
import app.util.AppConstants;
import app.util.DebugLog;
import app.util.FileDataBuffer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.robv.android.xposed.XC_MethodHook;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Clipboard history: monitoring, persistence and the bottom panel UI.
 */
class ClipboardHistory extends ClassHelper {

    /**
     * Fallback file in the cache directory, used when the data folder cannot be created or
     * entered.
     */
    private static final String backupPath = XposedHelper.cacheDir + AppConstants.fileTag + "_clipboard";
    private static final String historyPath = XposedHelper.xedgeDataDir + (AppConstants.proBuild ? "clipboard_pro" : "clipboard");

    private final PhoneWindowManagerHook bridge;
    private final AppTaskManager appTasks;
    private final EdgeSettings settings;

    /**
     * Newest first; entries at indexes below pinnedCount are pinned and stay ahead of all unpinned
     * entries.
     */
    private final List<String> clips = new ArrayList<>(16);
    /**
     * Clips received while a batch is open, each inserted at index 0; flushPending merges them
     * through addClip.
     */
    private final List<String> pendingClips = new ArrayList<>();
    private final Runnable saveTask = this::saveHistory;
    private int pinnedCount = 0;
    /**
     * Set whenever clips or pinnedCount change; saveHistory clears it before writing, so a failed
     * write is not retried until the next change.
     */
    private boolean dirty = false;
    /**
     * Nesting depth of open batches, between 0 and 2; while above 0, addText queues instead of
     * changing clips.
     */
    private int batchDepth = 0;
    /**
     * Target of saveHistory; loadHistory switches it to backupPath when the data folder is
     * unusable.
     */
    private String activePath = historyPath;

    private ClipboardManager.OnPrimaryClipChangedListener clipListener = null;
    /**
     * Last item seen by handleClip, used to skip a repeated notification for the same clip.
     */
    private ClipData.Item lastClip = null;
    private Handler handler;
    private Context context;
    private final Runnable clearTask = ClipboardHistory.this::clearHistory;
    private SelectionToolbar popup = null;
    /**
     * True when the service hook was installed; the listener fallback and the access hook depend
     * on it being false.
     */
    private boolean hooked;

    ClipboardHistory(ClassLoader classLoader, PhoneWindowManagerHook bridge, AppTaskManager appTasks, EdgeSettings settings) {
        // The clipboard service class name depends on the API level, 21 and up using the clipboard
        // subpackage.
        super(Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP
                ? "com.android.server.clipboard.ClipboardService"
                : "com.android.server.ClipboardService",
                classLoader);
        this.bridge = bridge;
        this.appTasks = appTasks;
        this.settings = settings;
        try {
            XC_MethodHook clipHook = new XC_MethodHook() {
                // Index of the ClipData argument, found on the first call and then reused; it
                // stays -1 while neither of the first two arguments is a ClipData.
                private int dataIndex = -1;

                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        if (dataIndex < 0) {
                            if (param.args[0] instanceof ClipData)
                                dataIndex = 0;
                            else if (param.args[1] instanceof ClipData)
                                dataIndex = 1;
                            else
                                return;
                        }
                        // Runs inside the service call, so handleClip only reads the item and
                        // posts the rest to the handler.
                        handleClip((ClipData) param.args[dataIndex]);

                    } catch (Throwable t) {
                        DebugLog.logThrowable(t);
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
                // Android 13 (API 33)
                hookMethod("setPrimaryClipInternalNoClassifyLocked", clipHook);

            } else if (Build.VERSION.SDK_INT >= VERSION_CODES.S) {
                // Android 12 (API 31, 32)
                hookMethodByName("setPrimaryClipInternalLocked", clipHook);

            } else if (Build.VERSION.SDK_INT >= VERSION_CODES.P) {
                // Android 9 (API 28 ~ 30)
                hookMethodByName("setPrimaryClipInternal", clipHook);

            } else if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                // Android 5 (API 21 ~ 27)
                hookMethod("setPrimaryClipInternal", clipHook);

            } else {
                // Android 4.4 and lower (API 20 and lower)
                hookMethod("setPrimaryClip", clipHook);
            }
            // Reached only if the version-specific hook call did not throw.
            hooked = true;

        } catch (Throwable t) {
            XposedHelper.logError(t);
            hooked = false;
        }

        // Without the clip hook (API 29+), allow the system package to read the clipboard
        if (!hooked && Build.VERSION.SDK_INT >= VERSION_CODES.Q) {
            try {
                // On API 29 and up the fallback listener reads the clipboard as the system
                // package, so access checks for the package "android" (second argument) are forced
                // to succeed.
                hookAllMethods("clipboardAccessAllowed", new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        if ("android".equals(param.args[1]))
                            param.setResult(Boolean.TRUE);
                    }
                });

            } catch (Throwable t) {
                XposedHelper.logError(t);
            }
        }
    }

    // ==================== Shared clipboard helpers ====================

    /** Maximum characters stored per clipboard entry. */
    private static final int MAX_CLIP_LENGTH = 65536;

    /**
     * Inserts a clip into {@link #clips} honoring the pinned region:
     * a new string is added just past the pinned items; an existing unpinned
     * one is moved to the front of the unpinned region; and the list is capped
     * at the configured history limit (dropping the oldest).
     */
    private void addClip(final String s) {
        // Example with limit 3, pinnedCount 1 and clips [A, B, C]: adding D gives [A, D, B, C],
        // size 4 exceeds 3, so C is dropped, leaving [A, D, B]. An existing entry at exactly
        // pinnedCount is already first among unpinned and is left alone, as is any pinned entry.
        int i = clips.indexOf(s);
        if (i < 0) {
            clips.add(pinnedCount, s);
            final int size = clips.size();
            if (size > settings.getClipHistorySize())
                clips.remove(size - 1);

        } else if (i > pinnedCount) {
            clips.remove(i);
            clips.add(pinnedCount, s);
        }
    }

    /**
     * Ends a batch. When the outermost batch ends, pending clips are merged
     * into {@link #clips} and a save is scheduled if anything changed.
     */
    private void endBatch() {
        // The outermost end merges the queue and schedules the save; the panel's onDetached and
        // the editor's dismiss callback are the usual callers.
        if (--batchDepth <= 0) {
            batchDepth = 0; // guard against unbalanced end calls
            flushPending();
            if (dirty)
                scheduleSave();
        }
    }

    // ==================== Shared popup helpers ====================

    /** Begins a batch; nesting depth is capped at 2. */
    private void beginBatch() {
        // With the cap, the panel batch and an editor batch can overlap, but depth never exceeds
        // 2.
        if (++batchDepth > 2)
            batchDepth = 2;
    }

    /** Clear popup reference and forward to panel-provided onDismiss callback, if any. */
    private void onPopupClosed(SelectionToolbar.DismissListener onDismiss) {
        // Clearing the reference first lets the callback open a new popup without it being
        // overwritten.
        popup = null;
        if (onDismiss != null) onDismiss.onDismiss();
    }

    /**
     * Runs from clearTask after trimToLimit found a zero limit; flushNow then sees dirty set and,
     * with the limit at zero, deletes the saved file.
     */
    private void clearHistory() {
        pinnedCount = 0;
        clips.clear();
        unregisterClipListener();
        flushNow();
    }

    private void onClipText(CharSequence clipText) {
        addText(clipText.toString());
    }

    private void onSystemClipChanged() {
        try {
            // Listener path: reads the current primary clip and goes through the same
            // deduplication as the hook.
            final ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                handleClip(cm.getPrimaryClip());
            }

        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    private static void ignoreClick(View v) {}

    private void onAddClick(View v) {
        // Overlay id 20 is the clip panel; it is hidden before the editor opens for a new entry.
        OverlayManager.getInstance().hide(20);
        showEditor("", null, new SelectionToolbar.ActionListener() {
            @Override public boolean acceptText(CharSequence text) { addText(text); return true; }
            @Override public void launchIntent(Intent intent) { bridge.launchIntent(intent); }
        }, null);
    }

    /**
     * Three cases: nothing pinned clears everything and closes the panel after 100 ms; everything
     * pinned only dismisses the confirmation; otherwise only the unpinned tail is dropped and the
     * list redrawn.
     */
    private void onClearAllClick(FrameLayout panel, FrameLayout overlay, ClipPanel listView, View v) {
        if (pinnedCount == 0) {
            clips.clear();
            OverlayManager.getInstance().hideDelayed(20, 100L);

        } else if (pinnedCount == clips.size()) {
            panel.removeView(overlay);

        } else {
            if (clips.size() > pinnedCount)
                clips.subList(pinnedCount, clips.size()).clear();
            panel.removeView(overlay);
            listView.resetItems();
        }
        // No save is scheduled here; endBatch schedules it when the panel detaches.
        dirty = true; // mark dirty, then save later
    }

    // ==================== Clip panel builder ====================

    private void showClearAllOverlay(int confirmBg, FrameLayout panel, Resources res, ClipPanel listView, int thirdHeight, View v) {
        // Covers the whole container; tapping anywhere outside the button removes it, cancelling
        // the clear.
        FrameLayout overlay = new FrameLayout(context);
        overlay.setBackgroundColor(confirmBg);
        overlay.setOnClickListener(panel::removeView);

        ImageView clearAllBtn = new ImageView(context);
        clearAllBtn.setImageDrawable(new ScaledOverlayDrawable(res.getDrawable(com.landetro.xedge.R.drawable.ic_clips_clear_all), null, 0.7f));
        // A radius of half the button size makes the ripple a circle.
        clearAllBtn.setBackground(ViewUtils.createRoundedRipple(listView.getItemColor(), thirdHeight * 0.5f));
        clearAllBtn.setOnClickListener(clearAllView -> onClearAllClick(panel, overlay, listView, clearAllView));

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(thirdHeight, thirdHeight, Gravity.CENTER);
        overlay.addView(clearAllBtn, p);

        panel.addView(overlay, -1, -1);
    }

    // ==================== History persistence ====================

    private void loadHistory() {
        // With history disabled nothing is loaded and activePath keeps its default.
        if (historyLimit() <= 0) return;

        final File checkFile = new File(historyPath);
        // A present main file wins; any backup left from an earlier fallback is stale and deleted.
        if (checkFile.exists()) {
            readHistoryFile(checkFile);

            // cleanup backup if backup exists
            File backupFile = new File(backupPath);
            if (backupFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                backupFile.delete();
            }

        } else {
            // ensure the folder exists, else fall back to the backup path
            File folder = checkFile.getParentFile();
            // A folder that exists but cannot be entered also fails mkdir, so it too selects
            // backupPath.
            activePath = (!folder.exists() || !folder.canExecute()) && !folder.mkdir()
                    ? backupPath : historyPath;

            // read backup if backup exists
            File backupFile = new File(backupPath);
            if (backupFile.exists())
                readHistoryFile(backupFile);
        }
    }

    private void readHistoryFile(File file) {
        try {
            FileDataBuffer dataBuffer = new FileDataBuffer(file, true);
            if (dataBuffer.load()) {
                // Same layout saveHistory writes: entry count, pinned count, then that many
                // strings; null or empty strings are skipped.
                int count = dataBuffer.readInt();
                pinnedCount = dataBuffer.readInt();
                for (int i = 0; i < count; ++i) {
                    String clip = dataBuffer.readString();
                    if (clip != null && clip.length() > 0)
                        clips.add(clip);
                }
            }
            dataBuffer.clear();

        } catch (Throwable t) { DebugLog.logThrowable(t); }
    }

    /**
     * Resolves effective history capacity from settings.
     * Returns 0 (off) when extended flag 31 is set.
     */
    private int historyLimit() {
        // Flag 31 turns the history off regardless of the configured size.
        if (settings.isExtendedFlagSet(31)) return 0;
        // The size comes from settings.getClipHistorySize(), which addClip also uses as its cap.
        return settings.getClipHistorySize();
    }

    /**
     * Drains the pending-clip queue into {@link #clips} and marks the
     * history dirty. Caller is responsible for the save call.
     */
    private void flushPending() {
        // Queued clips are merged one by one through addClip, so duplicates and the size cap are
        // handled as for direct adds.
        if (pendingClips.size() > 0) {
            for (String clip : pendingClips) {
                addClip(clip);
            }
            dirty = true;
            pendingClips.clear();
        }
    }

    private void scheduleSave() {
        dirty = true;
        // Debounce: each call restarts a 50 second delay, so a burst of clips produces one write.
        handler.removeCallbacks(saveTask);
        handler.postDelayed(saveTask, 50000);
    }

    private void handleClip(ClipData clipData) {
        if (clipData != null && clipData.getItemCount() > 0) {
            ClipData.Item clip = clipData.getItemAt(0);
            // Fields are compared by reference, so only the same item objects delivered twice are
            // skipped; text links are compared only on API 31 and up.
            if (lastClip != null && lastClip.getText() == clip.getText()
                    && lastClip.getHtmlText() == clip.getHtmlText()
                    && lastClip.getIntent() == clip.getIntent()
                    && lastClip.getUri() == clip.getUri()
                    && (Build.VERSION.SDK_INT < VERSION_CODES.S
                    || lastClip.getTextLinks() == clip.getTextLinks()))
                return;
            lastClip = clip;
            // Non-text items such as URIs or intents are reduced to text here; if that yields
            // nothing, lastClip is reset.
            final CharSequence clipText = clip.coerceToText(context);
            if (clipText != null && clipText.length() > 0) {
                // List changes happen on the handler thread, away from the service call that
                // delivered the clip.
                handler.post(() -> onClipText(clipText));
                return;
            }
        }
        lastClip = null;
    }

    private void unregisterClipListener() {
        if (clipListener == null) return;
        ((ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE))
                .removePrimaryClipChangedListener(clipListener);
        clipListener = null;
    }

    private boolean saveHistory() {
        // Pending clips are merged first so they are included in the write.
        flushPending();
        if (!dirty) return false;
        dirty = false;

        // An empty or disabled history deletes the file instead of writing zero entries.
        if (historyLimit() > 0 && clips.size() > 0) {
            try {
                FileDataBuffer dataBuffer = new FileDataBuffer(activePath, true);
                dataBuffer.allocate();
                dataBuffer.writeInt(clips.size()).writeInt(pinnedCount);
                for (String clip : clips) dataBuffer.writeString(clip);
                dataBuffer.save();
                return true;

            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }

        } else {
            //noinspection ResultOfMethodCallIgnored
            new File(activePath).delete();
        }

        return false;
    }

    private void registerClipListener() {
        // The listener is needed only when the service hook failed and the history is enabled.
        if (hooked || clipListener != null || historyLimit() <= 0) return;
        clipListener = this::onSystemClipChanged;
        final ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.addPrimaryClipChangedListener(clipListener);
    }

    /**
     * 添加文本到剪切板历史记录
     * @param clipText 剪切板文本
     */
    void addText(CharSequence clipText) {
        if (historyLimit() <= 0) return;

        // if the text is too long, only keep the first part
        if (clipText.length() > MAX_CLIP_LENGTH)
            clipText = clipText.subSequence(0, MAX_CLIP_LENGTH);
        String s = clipText.toString();

        if (batchDepth > 0) {
            // While a batch is open the list is left untouched so the visible panel items do not
            // shift.
            pendingClips.add(0, s);

        } else {
            addClip(s);
            scheduleSave();
        }
    }

    /** Propagate a new max-height budget to the active popup (if any). */
    void updatePopup(int maxHeight) {
        if (popup != null) popup.setMaxHeight(maxHeight);
    }

    /** Hide and discard any active popup. */
    void closePopup() {
        if (popup != null) {
            popup.hide(true);
            popup = null;
        }
    }

    /**
     * Opens the clipboard-editor popup with a Done action.
     *
     * @param initialText  seeded text; empty for a fresh entry
     * @param injectLabel  secondary text, may be null
     * @param actions      receives the edited text on Done and launched intents
     * @param onDismiss    invoked when the popup closes, may be null
     */
    void showEditor(CharSequence initialText, CharSequence injectLabel,
                    SelectionToolbar.ActionListener actions,
                    SelectionToolbar.DismissListener onDismiss) {
        // An existing popup is hidden before the reference is replaced by the new one.
        if (popup != null) popup.hide(false);
        popup = new SelectionToolbar(
                new LaunchContext(context, appTasks),
                settings.getValueOr(25, -16764873),
                actions,
                () -> onPopupClosed(onDismiss));
        popup.show(initialText, injectLabel,
                XposedHelper.getAppContext(context).getResources().getDrawable(com.landetro.xedge.R.drawable.ic_edit_done));
        // Below API 30 the popup height is bounded by the window top taken from the bridge.
        if (Build.VERSION.SDK_INT < VERSION_CODES.R) { // API 30
            popup.setMaxHeight(bridge.getWindowTop());
        }
    }

    /**
     * Forwards a clip to the active editor popup (if any). Returns false if
     * no editor is open or the editor did not accept the text.
     */
    boolean offerToEditor(CharSequence text) {
        return popup != null && popup.setEditorText(text);
    }

    /** @return true if a SelectionToolbar editor popup is currently visible */
    boolean isEditorShowing() {
        return popup != null;
    }

    // ==================== Lifecycle ====================

    /** Sets context and handler, loads the saved history and registers the clip listener. */
    void attach(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        try {
            loadHistory();
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        // Falls back to a clipboard change listener when the service hook failed.
        registerClipListener();
    }

    /**
     * Cancels the debounced save and saves the history immediately.
     * @return true if something was actually written
     */
    boolean flushNow() {
        // Cancelling the delayed save keeps the same data from being written twice.
        if (handler != null) handler.removeCallbacks(saveTask);
        return saveHistory();
    }

    // ==================== Panel display ====================

    void showPanel() {
        // The panel is never shown with the screen off; calling showPanel while it is showing
        // closes it.
        if (!bridge.isScreenOn()) return;
        if (context == null) attach(bridge.getContext(), bridge.getHandler());

        OverlayManager pm = OverlayManager.getInstance();
        if (pm.isShowing(20)) {
            pm.hide(20);
            return;
        }

        LayoutMetrics m = LayoutMetrics.createNarrow(context);
        // Example: a base size of 100 gives buttons of 85 and icons of 63 (63.75 truncated).
        int buttonHeight = (int) (m.baseSize * 0.85f);
        int iconSize = (int) (buttonHeight * 0.75f);

        int themeColor = settings.getValueOr(25, -16764873);
        // Forces full alpha so the dark-color test and the brightness shift act on an opaque
        // color.
        themeColor |= 0xFF000000;
        boolean darkTheme = ViewUtils.isDarkColor(themeColor);
        // The background is shifted 16 brighter on a dark theme and 16 darker on a light one.
        int bgColor = ViewUtils.adjustBrightness(themeColor, darkTheme ? 16 : -16);

        final Resources res = XposedHelper.getAppContext(context).getResources();
        Drawable addIcon = res.getDrawable(com.landetro.xedge.R.drawable.ic_clips_add);
        Drawable clearAllIcon = res.getDrawable(com.landetro.xedge.R.drawable.ic_clips_clear_all);
        TintHelper tintHelper = TintHelper.getInstance();
        if (!darkTheme) {
            tintHelper.tintBlack(addIcon);
            tintHelper.tintBlack(clearAllIcon);
        } else {
            tintHelper.clearTint(addIcon);
            tintHelper.clearTint(clearAllIcon);
        }

        FrameLayout panel = new FrameLayout(context);
        // Consumes taps on the header so they do not reach views beneath it.
        panel.setOnClickListener(ClipboardHistory::ignoreClick);
        panel.setBackgroundColor(bgColor);

        ImageView addBtn = new FocusImageView(context);
        addBtn.setImageDrawable(addIcon);
        addBtn.setOnClickListener(this::onAddClick);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.START);
        p.leftMargin = p.rightMargin = m.totalPadding;
        panel.addView(addBtn, p);

        ImageView clearAllBtn = new FocusImageView(context);
        clearAllBtn.setImageDrawable(clearAllIcon);
        p = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.END);
        p.leftMargin = p.rightMargin = m.totalPadding;
        panel.addView(clearAllBtn, p);

        FrameLayout container = new OverlayManager.BaseOverlayView(context) {
            @Override
            public void onDetached() {
                // Closing the panel ends the batch opened below, merging queued clips and
                // scheduling a save.
                endBatch();
            }
        };
        container.addView(panel, -1, -2);

        MiuiFlingFix miuiFlingFix = new MiuiFlingFix(context, 20);
        ClipPanel listView = new GuardedClipPanel(this, context,
                res.getDrawable(com.landetro.xedge.R.drawable.ic_clips_edit),
                res.getDrawable(com.landetro.xedge.R.drawable.ic_clips_sticky),
                res.getDrawable(com.landetro.xedge.R.drawable.ic_clips_sticky_small),
                buttonHeight, themeColor, miuiFlingFix);
        miuiFlingFix.fixFlingRunnable(listView);
        container.setBackgroundColor(listView.getItemColor());
        p = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        p.topMargin = iconSize;
        p.bottomMargin = m.totalPadding;
        container.addView(listView, p);

        clearAllBtn.setOnClickListener(v -> showClearAllOverlay(bgColor, container, res, listView, buttonHeight, v));

        // At most five rows set the height. Example: 8 clips, buttons 85, icons 63, padding 10
        // give 63 + 425 + 10 = 498.
        int itemCount = listView.getItemCount(context);
        if (itemCount > 5) itemCount = 5;
        int containerHeight = iconSize + buttonHeight * itemCount + m.totalPadding;
        pm.showView(container, 20, new FrameLayout.LayoutParams(-1, containerHeight, Gravity.BOTTOM));

        // Opened after the panel is shown and closed by onDetached, so clips arriving meanwhile
        // are queued.
        beginBatch();

        // Slides up from half the height while fading in; with five rows the duration is 6 × 66 ×
        // 0.85 × 0.75, about 252 ms.
        AnimationSet as = new AnimationSet(true);
        as.addAnimation(new TranslateAnimation(0, 0, containerHeight / 2f, 0));
        as.addAnimation(new AlphaAnimation(0, 1));
        // duration scales with the number of visible items
        ViewUtils.startWindowAnimation(container, as, (long) ((itemCount + 1) * 66L * 0.85f * 0.75f));
    }

    /**
     * Reapplies the clipboard history limit from settings. A zero limit
     * clears the history after a delay; a smaller limit trims immediately;
     * otherwise the clipboard listener is registered if needed.
     */
    void trimToLimit() {
        // dirty is set first so the delayed clearHistory rewrites or deletes the file.
        dirty = true;
        final int limit = historyLimit();
        if (limit <= 0)
            handler.postDelayed(clearTask, 10000);

        else {
            handler.removeCallbacks(clearTask);
            final int size = clips.size();
            if (limit < size) {
                // Example: limit 5, 8 clips, 6 pinned keeps the first 5 and lowers pinnedCount to
                // 5.
                clips.subList(limit, size).clear();
                if (pinnedCount > limit) pinnedCount = limit;
                scheduleSave();
            }
            // register listener if not already (e.g. capacity grew from 0)
            registerClipListener();
        }
    }

    // ==================== Inner classes ====================

    /** List view showing the clipboard history; pinned items come first. */
    class ClipPanel extends SwipeListView {
        ClipPanel(Context context, Drawable editIcon, Drawable stickyIcon, Drawable stickySmallIcon, int itemHeight, int themeColor) {
            super(context, editIcon, stickyIcon, stickySmallIcon, itemHeight, themeColor);
        }

        private void pasteText(String text) { bridge.injectText(text, false); }

        private static void endOuterBatch(ClipboardHistory self) { self.endBatch(); }

        @Override
        protected int getItemCount(Context context) { return historyLimit() <= 0 ? 0 : clips.size(); }

        @Override
        protected CharSequence getItemLabel(int index) { return clips.get(index); }

        @Override
        protected boolean hasItemIcon(int index) { return index < pinnedCount; }

        @Override
        protected void onItemTapped(int index) {
            final String clipText = clips.get(index);
            if (clipText != null && clipText.length() > 0)
                handler.postDelayed(() -> pasteText(clipText), 200);
            OverlayManager.getInstance().hide(20);
        }

        @Override
        protected void onItemDismissed(int index) {
            // Swiping a pinned row unpins it: it moves to the last pinned slot, which becomes the
            // first unpinned one. Example: [A, B, C, D] with 3 pinned, dismissing A gives [B, C,
            // A, D] with 2 pinned.
            if (index < pinnedCount)
                clips.add(--pinnedCount, clips.remove(index));

            else {
                clips.remove(index);
                // Deleting the last unpinned entry with nothing pinned left closes the panel.
                if (clips.size() <= 0) OverlayManager.getInstance().hide(20);
            }
            dirty = true; // mark dirty, then save later
        }

        @Override
        protected void onLeftActionSelected(int index) {
            OverlayManager.getInstance().hide(20);
            final String oldText = (String) getItemLabel(index);
            // A second batch stays open while the editor is shown and ends in its dismiss
            // callback, or right away if opening it throws.
            beginBatch();
            try {
                showEditor(oldText, null, new SelectionToolbar.ActionListener() {
                    @Override public void launchIntent(Intent intent) { bridge.launchIntent(intent); }
                    @Override public boolean acceptText(CharSequence text) {
                        if (text != null && text.length() > 0) {
                            String newText = text.toString();
                            if (newText.equals(oldText)) return true;
                            // newText differs from oldText here, so a match is never at index.
                            // Example: [X, Y, Z] editing Z to X finds X first and removes Z;
                            // editing X to Z removes the later Z and puts Z at 0.
                            int i = clips.indexOf(newText);
                            if (i >= 0) {
                                if (i < index) {
                                    clips.remove(index); // delete the old text
                                } else { // i >= index
                                    clips.remove(i); // delete the new text
                                    clips.set(index, newText); // replace the old text
                                }
                            } else {
                                clips.set(index, newText); // replace the old text
                            }
                            scheduleSave();
                        }
                        return true;
                    }
                }, () -> endOuterBatch(ClipboardHistory.this));
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
                endBatch();
            }
        }

        @Override
        protected void onRightActionSelected(int index) {
            // Index 0 is pinned in place when nothing is pinned; if it already is, nothing
            // changes.
            if (index == 0) {
                if (pinnedCount > 0) return;
                pinnedCount = 1;
            } else { // index > 0
                // Any other row moves to the front and counts as pinned. Example: [A, B, C] with 1
                // pinned, pinning C gives [C, A, B] with 2 pinned.
                clips.add(0, clips.remove(index));
                if (index >= pinnedCount) ++pinnedCount;
            }
            dirty = true; // mark dirty, then save later
            resetItems();
        }
    }
}
