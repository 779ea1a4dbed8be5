/*
 * Shortcut-creation screen: hosts an action picker with flag 3 and empty slide animations. The
 * picker's result comes back through finishWithResult as a shortcut install intent.
 */
package com.landetro.xedge.ui;

import app.Action;
import app.base.BaseActivity;
import app.settings.ActionPickerFragment;
import app.util.ShortcutHelper;
import app.util.DebugLog;

import android.os.Bundle;
import android.view.View;

public class ActivityShortcut extends BaseActivity {

    @Override
    protected BaseActivity.ElemFragment createRootFragment() {
        return new ShortcutFragment().setFlag(3);
    }

    /**
     * Cancels when the bundle is null or holds no "result" parcelable. Otherwise it returns
     * RESULT_OK with the intent from ShortcutHelper.createInstallIntent. It finishes in every
     * case.
     */
    public void finishWithResult(Bundle result) {
        if(result == null) {
            DebugLog.info("Result == null");
            setResult(RESULT_CANCELED);
        } else {
            Action action = result.getParcelable("result");
            if(action != null) {
                setResult(RESULT_OK,
                        ShortcutHelper.createInstallIntent(this, action));
            } else {
                DebugLog.info("Result action: null!");
                setResult(RESULT_CANCELED);
            }
        }

        finish();
    }

    public static class ShortcutFragment extends ActionPickerFragment {

        @Override
        protected void slideIn(final View view) {
            //do nothing
        }

        @Override
        protected void slideOut() {
            //do nothing
        }

        /**
         * Casts the host to ActivityShortcut, so this fragment works only inside that activity.
         */
        @Override
        protected void sendResult(final Bundle result) {
            ((ActivityShortcut)getActivity()).finishWithResult(result);
        }

    }
}
