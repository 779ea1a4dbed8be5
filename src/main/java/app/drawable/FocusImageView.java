/*
 * An ImageView that can take focus and shows a ripple background from ViewUtils.
 */
package app.drawable;

import android.content.Context;
import android.widget.ImageView;

public class FocusImageView extends ImageView {
    public FocusImageView(Context ctx) {
        super(ctx);
        setFocusable(true);
        setBackground(ViewUtils.createRippleDrawable());
    }
}
