/*
 * Starts the main activity under Robolectric and gives its window a fixed 1080 by 1920 layout. It
 * prints the title and the text of each row in the first ListView it finds, then draws the window
 * into a bitmap and saves it as a PNG.
 */
package com.landetro.xedge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.landetro.xedge.ui.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, as the launcher starts it: ActivityMain with the main settings screen. Prints
 * the rows on the screen and saves a picture of it as target/app-start.png. An example, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // Nothing else sizes the window here, so without this measure and layout pass the views
        // would have zero size and the picture would be empty.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);

        System.out.println("Title: " + activity.getTitle());
        ListView list = find(decor, ListView.class);
        // The null check covers a screen with no ListView, which then prints no rows; the adapter
        // builds each row with no view to reuse.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            System.out.println("Row " + i + ": " + texts(list.getAdapter().getView(i, null, list)));
        }

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getPath());
    }

    /**
     * Pre-order search: the view is tested before its children, so the first match in tree order
     * wins, and null comes back when nothing matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A TextView ends the descent, and groups join their children's non-empty texts with " | ". A
     * row with title "Wi-Fi" and an empty subtitle gives "Wi-Fi", and with subtitle "On" it gives
     * "Wi-Fi | On".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(text);
            }
        }
        return sb.toString();
    }
}
