/*
 * Boots the launcher, then builds the current tab's screen by hand from that tab's intent, so the
 * screen sees the same component and extras. The screen's decor view is measured, laid out and
 * drawn at a fixed 480 by 800 pixels into a bitmap, using native graphics. The bitmap is written
 * out as a lossless PNG. Then the name of each list item that is an activity is printed.
 */
package com.melleria.android.timekeeper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.melleria.android.timekeeper.activity.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: `mvn test -Dtest=Start`. Opens the launcher,
 * then the activity of its current tab as the TabHost would, writes that screen to
 * target/start.png and prints the rows of its list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        TimeKeeper launcher = Robolectric.buildActivity(TimeKeeper.class).setup().get();
        Intent tab = shadowOf(shadowOf(launcher.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        // The intent names its target as a class name, so the class is loaded and narrowed to an
        // Activity subclass to satisfy buildActivity.
        android.app.Activity screen = Robolectric.buildActivity(
                Class.forName(tab.getComponent().getClassName()).asSubclass(android.app.Activity.class), tab)
                .setup().get();

        View root = screen.getWindow().getDecorView();
        // The views have no size until they are measured and laid out, and drawing before that
        // would produce an empty image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The current tab is the first one added, the activities list, which is why this id is
        // present on the screen.
        ListView list = screen.findViewById(R.id.activityList);
        System.out.println("Screen: " + screen.getClass().getName() + " (target/start.png)");
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Items that are not activities, such as the header and footer, are skipped.
            if (item instanceof Activity) System.out.println("  " + ((Activity) item).getName());
        }
    }
}
