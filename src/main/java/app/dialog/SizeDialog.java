package app.dialog;

import android.os.Bundle;
import android.widget.SeekBar;

import com.landetro.xedge.R;

import app.base.SeekBarDialog;

import java.util.Locale;

/**
 * Seek bar dialog for a size given in inches.
 */
public class SizeDialog extends SeekBarDialog {

    /**
     * Zero or negative means "as default". Otherwise it shows inches and millimetres, e.g. 0.5
     * gives "0.50 inch." and "12.70 mm."
     */
    private CharSequence formatInches(float inches) {
        return (inches <= 0f) ? (getTextRes(R.string.as_default) + "\n")
                : String.format(Locale.ENGLISH, "%.2f inch.\n%.2f mm.", inches, inches * 25.4f);
    }

    /**
     * set arguments
     * @param description description
     * @param defaultInches default size(inch)
     * @param maxInches maximum size(inch)
     * @return this dialog instance
     */
    public SizeDialog setSizeArguments(CharSequence description, float defaultInches, float maxInches) {
        // The seek bar counts in 1/200 inch steps, e.g. 0.5 inch maps to progress 100. Fractions
        // below one step are truncated.
        setRange(description, formatInches(defaultInches), (int)(defaultInches * 200.0f), (int) (maxInches * 200.0f));
        return this;
    }

    @Override
    protected void sendResultToParent(Bundle result) {
        if (result != null) {
            // Adds the inch value beside the raw step count, e.g. 300 becomes 1.5. A missing
            // "result" gives 0.
            result.putFloat("result_inch", (float)result.getInt("result", 0) / 200.0f); // change result to inches
        }
        super.sendResultToParent(result);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        setDescription(formatInches((float)progress / 200.0f));
    }
}
