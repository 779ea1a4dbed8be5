/*
 * Shows an alert dialog with a description line and one text field, and hands the entered text
 * back to the parent as "result" when OK is pressed. configure stores the title, description,
 * initial text, input mode and length limit in fragment state; onCreateDialog reads them to build
 * the views and chooses the keyboard type and an input filter by mode. The static filters follow
 * the InputFilter contract: null keeps the edit, and an empty string drops the whole inserted
 * chunk. onSaveInstanceState copies the live description and typed text back into fragment state,
 * so a rebuilt dialog shows them again.
 */
package app.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.drawable.LayoutMetrics;

public class TextInputDialog extends BaseActivity.ElemDialogFragment {
    /**
     * Created in onCreateDialog and read back in onSaveInstanceState, which therefore relies on
     * the dialog having been built.
     */
    private TextView descriptionView;
    private EditText inputView;

    /**
     * Returns the text the field would hold after the edit: dest with [dstart, dend) replaced by
     * source[start, end). Inserting "5" at position 1 into "12" gives capacity 2 + 1 - 0 = 3 and
     * the result "152".
     */
    public static String mergeInput(CharSequence source, int start, int end, Spanned dest,
                                    int dstart, int dend) {
        StringBuilder sb = new StringBuilder(dest.length() + end - start - dend + dstart);
        sb.append(dest);
        sb.replace(dstart, dend, source.subSequence(start, end).toString());
        return sb.toString();
    }

    private static boolean isValidFileName(String text) {
        // Any one of the nine listed characters makes the name invalid; an empty string passes.
        for (int i = text.length() - 1; i >= 0; --i) {
            if ("/\\:*?\"<>|".indexOf(text.charAt(i)) >= 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isInteger(String text) {
        try {
            // Accepts an optional sign and values within int range, so "-7" passes while "", "-"
            // and "2147483648" fail.
            Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    private static CharSequence identifierCharFilter(CharSequence source, int start, int end,
                                                     Spanned dest, int dstart, int dend) {
        // start equal to end means nothing is inserted, as in a deletion, and such an edit is
        // always kept.
        if (start == end) {
            return null;
        }
        for (; start < end; ++start) {
            char c = source.charAt(start);
            // One character outside letters, digits, underscore and dollar rejects the whole
            // insertion, so pasting "ab-c" inserts nothing.
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
                    c == '_' || c == '$')) {
                return "";
            }
        }
        return null;
    }

    private static CharSequence fileNameFilter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
        // Only the inserted text is checked; the existing content is not validated again.
        if (start == end || isValidFileName(source.subSequence(start, end).toString())) {
            return null;
        }
        return "";
    }

    private static CharSequence asciiFilter(CharSequence source, int start, int end, Spanned dest,
                                            int dstart, int dend) {
        if (start == end) {
            return null;
        }
        for (; start < end; ++start) {
            char c = source.charAt(start);
            // Only codes 1 to 127 are kept, so a newline in multi-line mode passes, while NUL or
            // any non-ASCII character rejects the insertion.
            if (c <= 0 || c >= 128) {
                return "";
            }
        }
        return null;
    }

    private static CharSequence javaIdentifierFilter(CharSequence source, int start, int end,
                                                     Spanned dest, int dstart, int dend) {
        if (start == end) {
            return null;
        }
        // Only an edit starting at position 0 is checked here, and the check looks at the first
        // character of source.
        if (dstart == 0 && source.length() > 0) {
            char c = source.charAt(0);
            if (c >= '0' && c <= '9') {
                // 先頭に数字を入力させない
                return "";
            }
        }
        for (; start < end; ++start) {
            char c = source.charAt(start);
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
                    c == '_' || c == '$')) {
                return "";
            }
        }
        return null;
    }

    private static CharSequence integerFilter(CharSequence source, int start, int end,
                                              Spanned dest, int dstart, int dend) {
        // The whole resulting text is parsed, not just the new characters, so an edit is kept only
        // if the field still holds a valid int: typing "a" after "12" tries "12a" and is dropped.
        if (start == end || TextInputDialog.isInteger(
                TextInputDialog.mergeInput(source, start, end, dest, dstart, dend))) {
            return null;
        }
        return "";
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        // A one-entry bundle carrying the field's current text.
        Bundle bundle = new Bundle(1);
        bundle.putCharSequence("result", inputView.getText());
        sendResultToParent(bundle);
    }

    public static void applyTextSize(LayoutMetrics metrics, TextView descriptionView,
                                     EditText inputView) {
        // Sizes are in raw pixels taken from metrics; a null view is skipped, so a caller may pass
        // only one of the two views.
        if (descriptionView != null) {
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.shortSize);
        }
        if (inputView != null) {
            inputView.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.averageSize);
        }
    }

    // インスタンスフィールドを使わないようにする
    public TextInputDialog configure(CharSequence title, CharSequence description,
                                     CharSequence text, int inputMode, int maxChars) {
        // Modes 0 to 8 are interpreted in onCreateDialog, and maxChars becomes the LengthFilter
        // limit there.
        Bundle fragmentState = getFragmentState();
        fragmentState.putCharSequence("title", title);
        fragmentState.putCharSequence("description", description);
        fragmentState.putCharSequence("text", text);
        // This value selects the input mode in onCreateDialog.
        fragmentState.putInt("input_type", inputMode);
        fragmentState.putInt("max_length", maxChars);
        return this;
    }

    public TextInputDialog configureDefaults(CharSequence title, CharSequence description,
                                             CharSequence text) {
        // Mode 3 is plain single-line text with no character filter, capped at 64 characters.
        return configure(title, description, text, 3, 64);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle fragmentState = getFragmentState();
        Activity activity = getActivity();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        LayoutMetrics metrics = getMetrics();
        int padding = metrics.padding;
        layout.setPadding(padding, padding, padding, padding);
        descriptionView = new TextView(activity);
        descriptionView.setText(fragmentState.getCharSequence("description"));
        layout.addView(descriptionView);
        {
            inputView = new EditText(activity);
            applyViewId(inputView);
            InputFilter filter;
            // An unknown mode falls into case 0, which leaves the field's default input type and
            // adds no extra filter.
            switch (fragmentState.getInt("input_type")) {
                default:
                case 0:
                    // 入力制限なし
                    filter = null;
                    break;
                case 1:
                    // 整数のみ
                    inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    filter = null;
                    break;
                case 2:
                    // C言語の識別子用文字のみ
                    inputView.setInputType(InputType.TYPE_CLASS_TEXT);
                    filter = TextInputDialog::identifierCharFilter;
                    break;
                case 3:
                    // 制限なし
                    inputView.setInputType(InputType.TYPE_CLASS_TEXT);
                    filter = null;
                    break;
                case 4:
                    inputView.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    filter = TextInputDialog::asciiFilter;
                    break;
                case 5:
                    inputView.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    filter = null;
                    break;
                case 6:
                    // Java言語の識別子用文字のみ
                    inputView.setInputType(InputType.TYPE_CLASS_TEXT);
                    filter = TextInputDialog::javaIdentifierFilter;
                    break;
                case 7:
                    // 整数のみ（コピーペースト型）
                    inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    filter = TextInputDialog::integerFilter;
                    break;
                case 8:
                    // ファイル名のみ特殊文字なし（コピーペースト型）
                    inputView.setInputType(InputType.TYPE_CLASS_TEXT);
                    filter = TextInputDialog::fileNameFilter;
                    break;
            }
            // 最大 max_length 文字まで
            InputFilter[] list = filter != null ? new InputFilter[]{
                    new InputFilter.LengthFilter(fragmentState.getInt("max_length")), filter} :
                    new InputFilter[]{new InputFilter.LengthFilter(
                            fragmentState.getInt("max_length"))};
            // The length filter comes first in the array; an unset max_length reads as 0, which
            // lets no characters in.
            inputView.setFilters(list);
            // Defaults to empty, so the cursor can be placed at the end even when no initial text
            // was stored.
            CharSequence text = fragmentState.getCharSequence("text", "");
            inputView.setText(text);
            inputView.setSelection(text.length());
        }
        layout.addView(inputView);

        applyTextSize(metrics, descriptionView, inputView);
        return new AlertDialog.Builder(activity).setTitle(
                fragmentState.getCharSequence("title")).setView(layout).setPositiveButton(
                android.R.string.ok, (dialog, which) ->
                        onPositiveClick(dialog, which)).setNegativeButton(
                android.R.string.cancel, noopClickListener).create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle fragmentState = getFragmentState();
        // Writing the live values back lets onCreateDialog restore the typed text after
        // re-creation, because it reads "text" from fragment state.
        fragmentState.putCharSequence("description", descriptionView.getText());
        fragmentState.putCharSequence("text", inputView.getText());
    }
}
