/*
 * Switches the hosting window between full screen and normal as the fragment's custom view comes
 * and goes. restoreActionBar hides the action bar and enters full screen, and clearCustomView
 * shows the bar and leaves full screen; each runs the superclass step first. setImmersive applies
 * the change through every mechanism the running API level offers. onViewCreated also sets the
 * older system-UI flags on the fragment's own view.
 */
package app.base;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Hides the action bar and goes full screen while this fragment's custom view is shown, and
 * restores both when the custom view is cleared.
 */
public class ImmersiveFragment extends BaseActivity.ElemFragment {
    private void enterImmersive() {
        setImmersive(true);
    }

    private void exitImmersive() {
        setImmersive(false);
    }

    /**
     * Both paths run so one call covers all levels: the window flag and cutout mode always, the
     * insets controller only from API 30. A null activity or window makes this a no-op.
     */
    private void setImmersive(boolean fullScreen) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams par = window.getAttributes();
        // Only the FLAG_FULLSCREEN bit is set or cleared; all other window flags pass through
        // unchanged.
        par.flags = fullScreen ? par.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN :
                par.flags & (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Short-edges mode lets the full-screen content extend into a display cutout; the default
        // mode is restored on exit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            par.layoutInDisplayCutoutMode = fullScreen ?
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES :
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        }
        // The modified attributes take effect only once they are written back to the window.
        window.setAttributes(par);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController =
                    window.getDecorView().getWindowInsetsController();
            // A null controller leaves the window flag and cutout mode as the only effect on API
            // 30 and above.
            if (insetsController != null) {
                if (fullScreen) {
                    // systemBars covers the status and navigation bars together, so one call
                    // matches the pair of legacy flags set in onViewCreated.
                    insetsController.hide(WindowInsets.Type.systemBars());
                } else {
                    insetsController.show(WindowInsets.Type.systemBars());
                }
            }
        }
    }

    @Override
    protected void restoreActionBar() {
        // The superclass runs first, so hiding the bar and entering full screen come after
        // whatever it restores.
        super.restoreActionBar();
        // getActivity() is dereferenced without a null check here, unlike in setImmersive.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        enterImmersive();
    }

    @Override
    protected void clearCustomView() {
        super.clearCustomView();
        // Mirrors restoreActionBar: superclass first, then the bar is shown if the activity has
        // one, then the window leaves full screen.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        exitImmersive();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // These legacy flags are set once per created view, independently of the enter/exit calls
        // made from the action-bar hooks.
        if (view != null) {
            view.setSystemUiVisibility(
                    // ステータスバーを非表示にする
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                            // ナビゲーションバーを非表示にする
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            // レイアウトをフルスクリーンにする
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            // 一時的にステータスバーを表示させた時に
                            // 自動で再び隠してくれる
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
