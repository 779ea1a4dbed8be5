/*
 * Quick Settings tile services. Twelve empty subclasses share this logic and differ only by class
 * name, which is the key for the action that TileStore assigns to each tile. onCreate looks up
 * that action and, in the first live instance, creates a shared FeatureFlags. onStartListening
 * registers with the store, paints the tile and subscribes to flag changes, and onClick either
 * opens the main screen or sends the action. Every change to the system tile goes through
 * applyTileState, which calls updateTile only when something actually changed.
 */
package com.landetro.xedge.service;

import app.Action;
import app.Action.EditableAction;
import app.EdgeSettings;
import app.FeatureFlags;
import app.TileStore;
import app.drawable.ViewUtils;
import app.util.AppConstants;
import app.util.DebugLog;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.landetro.xedge.R;
import com.landetro.xedge.ui.ActivityMain;

@SuppressWarnings("unused")
public abstract class SuperTileService extends TileService {
    public static final class Tile1 extends SuperTileService {}
    public static final class Tile2 extends SuperTileService {}
    public static final class Tile3 extends SuperTileService {}
    public static final class Tile4 extends SuperTileService {}
    public static final class Tile5 extends SuperTileService {}
    public static final class Tile6 extends SuperTileService {}
    public static final class Tile7 extends SuperTileService {}
    public static final class Tile8 extends SuperTileService {}
    public static final class Tile9 extends SuperTileService {}
    public static final class Tile10 extends SuperTileService {}
    public static final class Tile11 extends SuperTileService {}
    public static final class Tile12 extends SuperTileService {}

    /**
     * Fully qualified names of the twelve subclasses, in order from Tile1 to Tile12.
     */
    public static String[] tileClassNames = {
            Tile1.class.getName(),
            Tile2.class.getName(),
            Tile3.class.getName(),
            Tile4.class.getName(),
            Tile5.class.getName(),
            Tile6.class.getName(),
            Tile7.class.getName(),
            Tile8.class.getName(),
            Tile9.class.getName(),
            Tile10.class.getName(),
            Tile11.class.getName(),
            Tile12.class.getName()
    };

    /**
     * Counts instances that are created and not yet destroyed, across all subclasses. It controls
     * when featureFlags is created and released.
     */
    private static int activeCount = 0;

    /**
     * Null before the first onCreate, after the last onDestroy, or if construction threw. While it
     * is null, isTileActive falls back to EdgeSettings or to true.
     */
    private static FeatureFlags featureFlags = null;

    /**
     * Evaluated in each instance, so it holds the concrete nested class name, for example one
     * ending in SuperTileService$Tile3.
     */
    private final String tileClassName = getClass().getName();
    private TileStore.LiveTileStore tileRegistry;
    private EditableAction tileItem;
    /**
     * Becomes true at the first onStartListening and false only in onDestroy or onTileRemoved.
     * onStopListening leaves it set, so the store registration lasts across listening sessions.
     */
    private boolean listening;

    public SuperTileService() {
        this.listening = false;
    }

    /**
     * Action ids 0 and 1 without a custom icon get the launcher icon. Any other id, or a custom
     * icon, is rendered to a bitmap by ViewUtils.
     */
    private Icon createIcon(EditableAction item) {
        if (item.hasCustomIcon() || (item.inner.actionId != 0
                && item.inner.actionId != 1))
            return Icon.createWithBitmap(ViewUtils.iconToBitmap(item, this));

        return Icon.createWithResource(AppConstants.PACKAGE_NAME, R.drawable.ic_launcher);
    }

    /**
     * Uses the same id test as createIcon. For ids 0 and 1 without a label, it reads this service
     * component's manifest label and matches both direct-boot states so the lookup doesn't depend
     * on them. If the lookup fails, it falls back to the action's own label.
     */
    private CharSequence createLabel(EditableAction item) {
        if (item.hasLabel() || (item.inner.actionId != 0
                && item.inner.actionId != 1))
            return item.getLabel(this);

        PackageManager packageManager = getPackageManager();
        try {
            ComponentName componentName = new ComponentName(AppConstants.PACKAGE_NAME,
                    this.getClass().getName());
            return packageManager.getServiceInfo(componentName,
                    PackageManager.MATCH_DIRECT_BOOT_AWARE | PackageManager.MATCH_DIRECT_BOOT_UNAWARE)
                    .loadLabel(packageManager);
        } catch (Throwable throwable) {
            DebugLog.logThrowable(throwable);
            return item.getLabel(this);
        }
    }

    /**
     * Ids 0 and 1 are always inactive. Ids 34 and 35 ask featureFlags, or without it EdgeSettings
     * flags 1 and 0. The other listed ids ask featureFlags or default to active, and all remaining
     * ids are active. Example: id 35 with featureFlags null returns EdgeSettings.isFlagSet(this,
     * 0).
     */
    private boolean isTileActive() {
        boolean active;
        Action action = Action.unwrap(tileItem);
        switch (action.actionId) {
            case 0:
            case 1:
                active = false;
                break;
            case 34:
                if (featureFlags == null)
                    active = EdgeSettings.isFlagSet(this, 1);
                else active = featureFlags.isEnabled(action.actionId, true);
                break;
            case 35:
                if (featureFlags == null)
                    active = EdgeSettings.isFlagSet(this, 0);
                else active = featureFlags.isEnabled(action.actionId, true);
                break;
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 73:
            case 97:
                if (featureFlags == null) active = true;
                else active = featureFlags.isEnabled(action.actionId, true);
                break;
            default:
                active = true;
                break;
        }
        return active;
    }

    /**
     * The listener passed to FeatureFlags. Null label and icon make it change only the state, and
     * errors are logged instead of propagating.
     */
    private void updateStateOnly(boolean active) {
        try {
            applyTileState(active, null, null);
        } catch (Throwable throwable) {
            DebugLog.logThrowable(throwable);
        }
    }

    /**
     * Registers this instance with the store, re-reads the assigned action, then repaints state,
     * label and icon.
     */
    private void attachTile() {
        tileRegistry.register(this);
        tileItem = tileRegistry.getTileFor(tileClassName);
        refreshTile();
    }

    private void detachTile() {
        tileRegistry.unregister(this);
    }

    private void refreshTile() {
        applyTileState(isTileActive(), createLabel(tileItem), createIcon(tileItem));
    }

    /**
     * Like refreshTile but without the icon, so no bitmap is rendered.
     */
    private void refreshState() {
        applyTileState(isTileActive(), createLabel(tileItem), null);
    }

    /**
     * Re-reads the assigned action and repaints everything, including the icon.
     */
    public final void reloadTile() {
        tileItem = tileRegistry.getTileFor(tileClassName);
        refreshTile();
    }

    /**
     * Returns when getQsTile gives no tile. It sets the state only when it differs and the label
     * only when it is non-null and unequal. Any icon passed in is always applied. updateTile runs
     * only if one of these changed.
     */
    protected void applyTileState(boolean active, CharSequence label, Icon icon) {
        Tile tile = getQsTile();
        if(tile == null)
            return;

        boolean update = false;
        boolean oldActive = tile.getState() == Tile.STATE_ACTIVE;
        if(active != oldActive) {
            if(active) {
                tile.setState(Tile.STATE_ACTIVE);
            } else {
                tile.setState(Tile.STATE_INACTIVE);
            }
            update = true;
        }
        if(label != null && !label.equals(tile.getLabel())) {
            tile.setLabel(label);
            update = true;
        }
        if(icon != null) {
            tile.setIcon(icon);
            update = true;
        }
        if(update) {
            tile.updateTile();
        }
    }

    @Override
    public void onClick() {
        try {
            int actionId = tileItem.inner.actionId;
            // Ids 0 and 1 open ActivityMain and collapse the shade. Every other id repaints state
            // and label, then dispatches through Action.send.
            if (actionId == 0 || actionId == 1) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(AppConstants.PACKAGE_NAME, ActivityMain.class.getName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // ActivityMain passes any non-negative "clicked" value on to
                // SettingsFragment.withClickedItem.
                intent.putExtra("clicked", 7);
                try {
                    startActivityAndCollapse(intent);
                } catch (Throwable throwable) {
                    DebugLog.logThrowable(throwable);
                }
            } else {
                refreshState();
                Action.send(this, tileItem);
            }
        } catch (Throwable throwable) {
            DebugLog.logThrowable(throwable);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            tileRegistry = TileStore.getInstance();
            tileItem = tileRegistry.getTileFor(tileClassName);
            // Post-increment, so only the instance that sees 0 creates and registers the shared
            // flags.
            if(activeCount++ == 0) {
                featureFlags = new FeatureFlags(getApplicationContext());
                featureFlags.register();
            }
        } catch (Throwable throwable) {
            DebugLog.logThrowable(throwable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Detaches here in case the tile was never removed while listening.
            if(listening) {
                listening = false;
                detachTile();
            }
            // Pairs with the increment in onCreate; the last instance to be destroyed releases the
            // shared flags.
            if(--activeCount == 0 && featureFlags != null) {
                featureFlags.unregister();
                featureFlags = null;
            }
        } catch (Throwable throwable) {
            DebugLog.logThrowable(throwable);
        }
    }

    @Override
    public void onStartListening() {
        try {
            if(!listening) {
                listening = true;
                attachTile();
            } else refreshState();
            Action action = Action.unwrap(tileItem);
            // The listener is keyed by tileClassName, and onStopListening removes it by the same
            // key.
            if(featureFlags != null && FeatureFlags.isSupported(action.actionId))
                featureFlags.addListener(tileClassName, action.actionId, this::updateStateOnly);
        } catch (Throwable throwable) {
            DebugLog.logThrowable(throwable);
        }
    }

    @Override
    public void onStopListening() {
        // Drops only the flag listener. The store registration stays until onDestroy or
        // onTileRemoved.
        if(featureFlags != null)
            try {
                featureFlags.removeListener(tileClassName);
            } catch (Throwable throwable) {
                DebugLog.logThrowable(throwable);
            }
    }

    @Override
    public void onTileRemoved() {
        // Clearing listening first keeps onDestroy from detaching a second time.
        if(listening) {
            listening = false;
            try {
                detachTile();
            } catch (Throwable throwable) {
                DebugLog.logThrowable(throwable);
            }
        }
    }
}
