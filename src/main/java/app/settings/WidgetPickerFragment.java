/*
 * Lets the user pick an app widget: packages are groups, and each group's child rows are that
 * package's widget providers. Tapping a provider reuses a stored widget id when the provider has
 * no configure activity. Otherwise it allocates a new id and binds it directly or through the
 * system bind screen, then runs the provider's configure activity if there is one. Activity
 * results arrive in onActivityResult, with request code 1 for binding and 2 for configuring, and
 * the finished id is sent as an int result before the fragment closes.
 */
package app.settings;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedge.R;

import app.WidgetStore;
import app.base.ItemListFragment;
import app.util.AppCatalog;
import app.util.DebugLog;
import app.util.ListMultimap;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class WidgetPickerFragment extends ItemListFragment {
    private AppWidgetHost appWidgetHost;
    private AppWidgetManager appWidgetManager;
    /**
     * Keys are package names, and each value is that package's providers; both are read by
     * position with keyAt and valueAt.
     */
    private ListMultimap<String, ArrayList<AppWidgetProviderInfo>> widgetProviders;

    private void bindWidget(AppWidgetProviderInfo providerInfo) {
        // Only providers without a configure step may reuse an existing id; a provider with a
        // configure step always gets a fresh id.
        if (providerInfo.configure == null) {
            int id = WidgetStore.getInstance().findIdFor(providerInfo.provider.flattenToShortString());
            if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                addWidgetToResult(id, providerInfo);
                return;
            }
        }

        int newId = appWidgetHost.allocateAppWidgetId();
        try {
            // Returns false when the app may not bind on its own, and the system bind screen is
            // shown instead.
            boolean allow = appWidgetManager.bindAppWidgetIdIfAllowed(newId, providerInfo.provider);
            if (allow) {
                configureWidget(newId, providerInfo);
            } else {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, newId)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, providerInfo.provider);
                // Request code 1; onActivityResult continues with configuration, or frees the id
                // if binding is refused.
                startActivityForResult(intent, 1);
            }
        } catch (Throwable t) {
            reportError(t);
            // Frees the id just allocated, so a failed bind doesn't leave it reserved.
            appWidgetHost.deleteAppWidgetId(newId);
        }
    }

    private void configureWidget(int appWidgetId, final AppWidgetProviderInfo providerInfo) {
        if (providerInfo == null) return;
        ComponentName configure = providerInfo.configure;
        if (configure != null) {
            startConfigure(appWidgetId, configure);
        } else {
            addWidgetToResult(appWidgetId, providerInfo);
        }
    }

    private void startConfigure(int appWidgetId, ComponentName componentName) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.setComponent(componentName);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Request code 2; onActivityResult sends the id once configuration succeeds.
        startActivityForResult(intent, 2);
    }

    /**
     * Cached after the first lookup and shared by every instance.
     */
    private static Field providerInfoField = null;
    /**
     * Finds the application of a group's package from its first provider. It uses the public
     * getActivityInfo on Android 12 and later and a reflected hidden field from Lollipop on, with
     * the app catalog lookup by package name as the last resort. Returns null when every route
     * fails.
     */
    private ApplicationInfo getWidgetApplicationInfo(int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return widgetProviders.valueAt(position).get(0).getActivityInfo().applicationInfo;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (providerInfoField == null) {
                    providerInfoField = AppWidgetProviderInfo.class.getDeclaredField("providerInfo");
                    providerInfoField.setAccessible(true);
                }
                AppWidgetProviderInfo info = widgetProviders.valueAt(position).get(0);
                ActivityInfo activity = (ActivityInfo) providerInfoField.get(info);
                return activity.applicationInfo;
            } catch (Throwable t) {
                // A reflection failure is logged, and the catalog lookup below is tried next.
                DebugLog.info(t.toString());
            }
        }
        try {
            return AppCatalog.getInstance(getAppContext()).getApplicationInfo(widgetProviders.keyAt(position));
        } catch (Throwable t) {
            DebugLog.info(t.toString());
        }
        return null;
    }

    private void addWidgetToResult(int appWidgetId, AppWidgetProviderInfo providerInfo) {
        // A null provider info sends no result, but the fragment still closes.
        if (providerInfo != null)
            sendIntResult("result",  appWidgetId);
        closeFragment();
    }

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.widgets);
    }

    @Override
    protected int getItemCount() {
        Context context = getAppContext();
        appWidgetManager = AppWidgetManager.getInstance(context);
        // A fresh manager and host are created on every call, and bindWidget and onActivityResult
        // use them.
        appWidgetHost = new AppWidgetHost(context, 1);
        if (widgetProviders == null) widgetProviders = AppCatalog.getInstance(context).getWidgetProviders();
        return widgetProviders.size();
    }

    @Override
    protected boolean isItemExpandable(int position) {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void restoreState(Object data) {
        widgetProviders = (ListMultimap<String, ArrayList<AppWidgetProviderInfo>>) data;
    }

    @Override
    protected View createItemView(int position) {
        PackageManager pm = getAppContext().getPackageManager();

        String packName = widgetProviders.keyAt(position);
        AppCatalog appCatalog = AppCatalog.getInstance(getAppContext());
        CharSequence label = null;
        Drawable icon = null;
        try {
            icon = appCatalog.getApplicationIcon(packName);
            label = appCatalog.getApplicationLabel(packName);
        } catch (Throwable t) { DebugLog.logThrowable(t); }
        // When the catalog gives no label, the provider's application info is tried next. Failing
        // that, a generic widget icon is shown with the package name as the label.
        if (label == null) {
            ApplicationInfo appInfo = getWidgetApplicationInfo(position);
            if (appInfo != null) {
                icon = appInfo.loadIcon(pm);
                label = appInfo.loadLabel(pm);
            } else {
                icon = getDrawableNoTint(R.drawable.ic_floating_widget);
                label = widgetProviders.keyAt(position);
            }
        }
        return new IconItemView(icon, label, null);
    }

    @Override
    protected View createDetailItemView(int position) {
        ArrayList<AppWidgetProviderInfo> providers = widgetProviders.valueAt(getCurrentIndex());
        return createWidgetView(providers.get(position));
    }

    @Override
    protected void onItemClick(int position) {
        toggleGroup(position, widgetProviders.valueAt(position).size());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected ItemListFragment.EmptyState createEmptyView() {
        Object obj = getStoredObject();
        if (obj instanceof ListMultimap) widgetProviders = (ListMultimap<String, ArrayList<AppWidgetProviderInfo>>) obj;
        // Null means a stored map was found, so no loading view is needed.
        return (widgetProviders != null) ? null : new EmptyState.Loading();
    }

    @Override
    protected void onDetailItemClick(int position) {
        ArrayList<AppWidgetProviderInfo> list= widgetProviders.valueAt(getCurrentIndex());
        bindWidget(list.get(position));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without result data there is no widget id to act on, so nothing happens.
        if (data == null) return;
        try {
            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // An id missing from the result leaves the step unfinished.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;

            switch (requestCode) {
                case 1:
                    if (resultCode == Activity.RESULT_OK) {
                        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
                        configureWidget(appWidgetId, info);
                    } else {
                        // A refused bind frees the allocated id.
                        appWidgetHost.deleteAppWidgetId(appWidgetId);
                    }
                    break;
                case 2:
                    if (resultCode == Activity.RESULT_OK) {
                        // The activity returns only the id, so the provider info is read again
                        // from the manager.
                        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
                        addWidgetToResult(appWidgetId, info);
                    }
                    break;
            }
        } catch (Throwable t) { reportError(t); }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the loaded map for createEmptyView after recreation.
        setStoredObject(widgetProviders);
    }
}
