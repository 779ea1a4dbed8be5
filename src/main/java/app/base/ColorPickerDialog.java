/*
 * Lets the user edit an ARGB color through a hex text field and one seek bar per channel, with a
 * preview swatch, and returns the int under "result" on OK. The field color is the shared state: a
 * bar move rewrites its byte and then the hex text, and a hex edit is parsed into it and then
 * moves the bars and repaints the preview. onCreateDialog builds hexEditor, previewView and
 * colorDrawable before any listener can run. The alpha row and eight-digit hex appear only when
 * "max_alpha" is above zero.
 */
package app.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import app.drawable.LayoutMetrics;
import app.util.DebugLog;

import java.util.Locale;

public class ColorPickerDialog extends BaseActivity.ElemDialogFragment {
    /**
     * Indexed by shift / 8, so slot 0 is blue, 1 green, 2 red and 3 alpha; the alpha slot stays
     * null when alpha is hidden.
     */
    private final SeekBar[] channelBars = new SeekBar[4];
    private ImageView previewView;
    private EditText hexEditor;
    private ColorDrawable colorDrawable;
    /**
     * Twice the metrics padding; edgePadding doubles it again for the horizontal insets of the
     * bars and preview.
     */
    private int padding;
    private int color;
    /**
     * Recomputed in onCreateDialog from "max_alpha"; it sets the hex length and whether the alpha
     * row exists, and when it is false, parsed hex is forced opaque.
     */
    private boolean withAlpha = true;
    private int edgePadding;

    /**
     * Builds one row, a swatch in the channel's color beside a seek bar bound to the byte at shift
     * bits, and registers that bar in channelBars.
     */
    private View createChannelRow(Context context, int swatchColor, final int shift) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        ImageView swatchView = new ImageView(context);
        swatchView.setImageDrawable(new ColorSwatchDrawable(swatchColor));
        swatchView.setPadding(padding, padding, 0, padding);
        row.addView(swatchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 6));

        SeekBar channelBar = new SeekBar(context);
        // Only the alpha bar (shift 24) can be capped below 255 through "max_alpha"; the color
        // channels span 0 to 255.
        channelBar.setMax(shift == 24 ? getFragmentState().getInt("max_alpha", 0xff) : 0xff);
        channelBar.setProgress(0xff & (color >>> shift));
        channelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The hex watcher moves bars with setProgress, which reports fromUser as false, so
                // returning here keeps bar and text updates from triggering each other in a loop.
                if (!fromUser) return;

                // Clears this channel's byte and ORs in the new value; e.g. shift 16 with progress
                // 0x40 turns 0xFF888888 into 0xFF408888. Setting the hex text then runs
                // afterTextChanged, which reparses it and refreshes the preview.
                color = (color & (~(0xff << shift))) | (progress << shift);
                hexEditor.setText(formatHex());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        channelBar.setPadding(edgePadding, padding, edgePadding, padding);
        row.addView(channelBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        channelBars[shift / 8] = channelBar;

        return row;
    }

    private String formatHex() {
        // With alpha, 0xFF888888 prints as FF888888; without alpha, the top byte is masked off and
        // it prints as 888888.
        return withAlpha ? String.format(Locale.ENGLISH, "%08X", color) : String.format(Locale.ENGLISH, "%06X", color & 0xffffff);
    }

    /**
     * Sends the current color, alpha included, under "result"; Cancel uses the no-op listener and
     * sends nothing.
     */
    private void onPositiveClick(DialogInterface dialog, int which) {
        Bundle data = new Bundle(1);
        data.putInt("result", color);
        sendResultToParent(data);
    }

    public ColorPickerDialog setColor(int color) {
        getFragmentState().putInt("color", color);
        return this;
    }

    /**
     * A maxAlpha of 0 or less hides the alpha row and switches the hex field to six digits, and
     * hex edits are then forced opaque.
     */
    public ColorPickerDialog setColorWithAlpha(int color, int maxAlpha) {
        Bundle args = getFragmentState();
        args.putInt("color", color);
        args.putInt("max_alpha", maxAlpha);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle instanceState) {
        Context context = getActivity();
        color = getFragmentState().getInt("color", 0xff888888);

        LayoutMetrics metrics = getMetrics();
        padding = metrics.padding * 2;
        edgePadding = padding * 2;

        withAlpha = getFragmentState().getInt("max_alpha", 0xff) > 0;

        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);

        hexEditor = new EditText(context);
        TextInputDialog.applyTextSize(metrics, null, hexEditor);
        hexEditor.setInputType(InputType.TYPE_CLASS_TEXT);

        InputFilter[] filters = {
                new InputFilter.LengthFilter(withAlpha ? 8 : 6),
                new InputFilter.AllCaps(),
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // An empty source, as in a deletion, is accepted unchanged.
                        if (start == end) return null;

                        // Any non-hex character rejects the whole inserted chunk by returning an
                        // empty string; returning null keeps the input as typed. Lowercase a to f
                        // passes this check too.
                        for (int i = start; i < end; ++i) {
                            char c = source.charAt(i);
                            if ((c < 'A' || c > 'F')
                                    && (c < 'a' || c > 'f')
                                    && (c < '0' || c > '9')) {
                                return "";
                            }
                        }
                        return null;
                    }
                }
        };

        hexEditor.setFilters(filters);
        // The text is set before the watcher is attached, so the initial value does not go through
        // the parse path.
        hexEditor.setText(formatHex());
        hexEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int len = s.length();
                if (len > 0) {
                    try {
                        // Parsed as a long so eight-digit values above 7FFFFFFF fit, then
                        // narrowed; e.g. "80FF0000" becomes 0x80FF0000, a negative int.
                        int newColor = (int) Long.parseLong(s.toString(), 0x10);
                        // Six-digit input carries no alpha, so the top byte is set to FF.
                        if (!withAlpha) newColor |= 0xff000000;

                        // Bars follow the parsed value with fromUser false; the null check skips
                        // the alpha slot when that row was never built.
                        for (int i = 0; i < 4; ++i) {
                            SeekBar bar = channelBars[i];
                            if (bar != null) bar.setProgress(0xff & (newColor >>> (i * 8)));
                        }

                        color = newColor;
                    } catch (Throwable throwable) {
                        // A parse failure leaves color and the preview unchanged and shows the
                        // exception message as the dialog title.
                        setTitleText(throwable.getMessage());
                        DebugLog.logThrowable(throwable);
                        return;
                    }
                } else {
                    // Empty text zeroes every bar and sets color to 0, which is transparent black.
                    for (int i = 0; i < 4; ++i) {
                        SeekBar bar = channelBars[i];
                        if (bar != null) bar.setProgress(0);
                    }
                    color = 0;
                }

                colorDrawable.setColor(color);
                previewView.invalidate();
            }
        });
        page.addView(hexEditor);

        previewView = new ImageView(context);
        colorDrawable = new ColorDrawable(color);
        previewView.setImageDrawable(colorDrawable);
        previewView.setPadding(edgePadding, padding, edgePadding, 0);
        page.addView(previewView, LinearLayout.LayoutParams.MATCH_PARENT, padding * 4);

        // Rows run alpha, red, green, blue from top to bottom; the shift argument picks both the
        // channel byte and the channelBars slot.
        if (withAlpha) page.addView(createChannelRow(context, Color.TRANSPARENT, 24));
        page.addView(createChannelRow(context, Color.RED, 16));
        page.addView(createChannelRow(context, Color.GREEN, 8));
        page.addView(createChannelRow(context, Color.BLUE, 0));

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.addView(page);

        return new AlertDialog.Builder(context)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveClick(dialog, which))
                .setNegativeButton(android.R.string.cancel, BaseActivity.ElemDialogFragment.noopClickListener)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the edited color back to "color" so the next onCreateDialog on this state starts
        // from it.
        getFragmentState().putInt("color", color);
        super.onSaveInstanceState(outState);
    }

    /**
     * Draws a square with side min(width, height) centered in its bounds; for 60x40 bounds the
     * radius is 20, giving a 40x40 square.
     */
    private static class ColorSwatchDrawable extends Drawable {
        private final Paint paint;

        private int color;

        public ColorSwatchDrawable(int c) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            color = c;
            paint.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int radius = Math.min(bounds.width(), bounds.height()) / 2;
            int centerX = bounds.centerX();
            int centerY = bounds.centerY();

            // The color field never changes after construction, even though the paint color is
            // overwritten below, so every draw takes the same branch.
            if (color != Color.TRANSPARENT) {
                canvas.drawRect(centerX - radius, centerY - radius, centerX + radius, centerY + radius, paint);
            } else {
                // checkerboard for the transparent channel
                paint.setColor(Color.LTGRAY);
                canvas.drawRect(centerX - radius, centerY - radius, centerX, centerY, paint);
                canvas.drawRect(centerX, centerY, centerX + radius, centerY + radius, paint);

                paint.setColor(Color.GRAY);
                canvas.drawRect(centerX, centerY - radius, centerX + radius, centerY, paint);
                canvas.drawRect(centerX - radius, centerY, centerX, centerY + radius, paint);
            }
        }

        @Override
        public void setAlpha(int i) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Translucent, because any part of the bounds outside the square is left unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
