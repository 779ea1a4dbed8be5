/*
 * Captures a single hardware key press and stores its code for the parent. onResume registers a
 * broadcast receiver and sends code 4; the first broadcast it gets is shown as the key name and
 * number, and then listening stops. onPause also stops listening, so a receiver never outlives the
 * visible dialog. The captured code waits in the fragment state under "result" until OK forwards
 * that whole bundle. Listening happens only while the module is activated; otherwise the dialog
 * just shows a notice.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.TextView;

import com.landetro.xedge.ApplicationMain;
import com.landetro.xedge.R;

import app.Action;
import app.base.BaseActivity;
import app.drawable.LayoutMetrics;
import app.util.ActionBundle;
import app.util.AppUtils;

/**
 * KeyCapture dialog
 */
public class KeyCaptureDialog extends BaseActivity.ElemDialogFragment {
    /**
     * Non-null only between registration in onResume and the first broadcast or onPause, whichever
     * comes first.
     */
    private BroadcastReceiver receiver = null;
    private TextView resultView = null;

    /**
     * Code 5 is broadcast on every call, even when the receiver was already removed, for example
     * in onPause after a key was captured.
     */
    private void stopKeyListening() {
        Action.BroadcastAction.sendCode(getAppContext(), 5);
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        resultView = new TextView(activity);
        resultView.setText(ApplicationMain.isModuleActivated() ? R.string.click_a_key_to_add :R.string.module_not_activated);
        LayoutMetrics metrics = getMetrics();
        resultView.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.longSize);
        int padding = metrics.padding;
        resultView.setPadding(padding, padding, padding, padding);

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.add_key)
                .setView(resultView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the fragment state as it stands, so the parent gets whatever key
                        // code the receiver stored, if any.
                        sendResultToParent(getFragmentState());
                    }
                })
                .setNegativeButton(android.R.string.cancel, noopClickListener)
                .create();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the check in onResume so that only a dialog that registered a receiver
        // unregisters one.
        if (ApplicationMain.isModuleActivated()) {
            stopKeyListening();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ApplicationMain.isModuleActivated()) {
            // Handles exactly one broadcast: whatever it contains, listening stops at the end of
            // onReceive.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final ActionBundle bundle = new ActionBundle(intent);
                    if (bundle.load()) {
                        int keyCode = bundle.readInt();
                        // Codes of zero or below are not shown, but they still end the listening
                        // session below.
                        if (keyCode > 0) {
                            String text = AppUtils.getKeyName(getActivity(), keyCode) + "\n"
                                + getTextRes(R.string.code) + keyCode;
                            if (keyCode == KeyEvent.KEYCODE_POWER) { // Warning: should never intercept Power key
                                text += "\n" + getTextRes(R.string.never_intercept_power_key);
                                resultView.setTextColor(Color.RED);
                            } else {
                                // The Power key is shown but never stored, so OK cannot return it;
                                // any key stored earlier stays in place.
                                getFragmentState().putInt("result", keyCode);
                            }
                            resultView.setText(text);
                        }
                    }
                    // Released whether or not load succeeded, and before stopKeyListening
                    // unregisters this receiver.
                    bundle.release();
                    stopKeyListening();
                }
            };
            getActivity().registerReceiver(receiver, new IntentFilter(Action.BroadcastAction.KEYCODE_ACTION));
            // Sent only after registration, so the broadcast it triggers cannot arrive before the
            // receiver is listening.
            Action.BroadcastAction.sendCode(getAppContext(), 4);
        }
    }
}
