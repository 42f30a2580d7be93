/*
 * Renders the app's first two screens under Robolectric with native graphics so they can be looked
 * at without a device. Each activity is taken through its full start-up lifecycle. Its visible
 * text is printed depth-first, then its window is laid out at a fixed size and drawn into a PNG
 * named after the screen. The two screens are independent activities, so the order only decides
 * the order of the printed output.
 */
package com.zenrotro.belnevia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrotro.belnevia.ui.DeviceListActivity;
import com.zenrotro.belnevia.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The host's part of a start, outside the test suite: creates the app, opens the main screen and
 * then the device list, prints what each shows and saves a PNG of each window in target/screens.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        show(Robolectric.buildActivity(MainActivity.class).setup().get(), "main");
        show(Robolectric.buildActivity(DeviceListActivity.class).setup().get(), "device_list");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getTitle());
        printTexts(root);

        // Measuring and laying out the decor view at exactly 480×800 fixes the view to the
        // bitmap's size, so every saved image has the same dimensions and the whole window fits.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs() is ignored because it is false when the folder already exists,
        // which is the usual case after the first run. A real failure shows up as the
        // FileOutputStream exception.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // Returning here also skips the whole subtree, so text inside a hidden or gone container
        // is never printed, even when the children are visible themselves.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty TextViews are left out so the output holds only text the screen actually shows.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
