/*
 * Converts between a multi-choice dialog's checked-state array and an int bitmask, bit i standing
 * for item i, so callers pass and receive one int.
 */
package app.base;

import android.os.Bundle;

public class BitmaskChoiceDialog extends MultiChoiceDialog {

    @Override
    protected void sendResultToParent(Bundle options) {
        if (options != null) {
            boolean[] result = options.getBooleanArray("result");
            if (result != null) {
                int mask = 0;
                for (int i = 0; i < result.length; ++i) {
                    if (result[i]) {
                        // Example: result {true, false, true} sets bits 0 and 2, giving mask 5,
                        // which replaces the boolean array under the same "result" key.
                        mask |= 1 << i;
                    }
                }
                options.putInt("result", mask);
                super.sendResultToParent(options);
            }
        }
    }

    public BitmaskChoiceDialog setChoices(CharSequence[] items, int bitmask) {
        boolean[] choices = new boolean[items.length];
        for (int i = 0; i < choices.length; ++i) {
            // Bitmask 5 with three items gives {true, false, true}; bits above the item count are
            // ignored.
            choices[i] = ((1 << i) & bitmask) != 0;
        }
        setChoices(items, choices);
        return this;
    }
}
