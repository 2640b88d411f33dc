/*
 * Starts the app the way a launcher would, under Robolectric with native graphics. The launch
 * intent names the activity class, and the controller drives that activity to a visible, laid-out
 * window. Only after that do the decor view's size, its printed text and its drawn picture show
 * the real screen.
 */
package com.moe.ajnbe;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host: opens the launcher activity from the manifest's launcher intent,
 * prints what the screen shows and writes a picture of it to target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity, and the next line then
        // fails with a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().visible().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Started " + type.getName() + ", " + screen.getWidth() + "x" + screen.getHeight() + " px:");
        print(screen, "  ");

        // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so this
        // step relies on the window having been laid out above.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/dashboard.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/dashboard.png");
    }

    /**
     * Walks the tree depth first and skips any view that is not VISIBLE, together with its whole
     * subtree. The indent is passed on unchanged, so every printed line shares one indent. A
     * TextView with empty text falls back to its content description: for example, a Button with
     * no text and the description Play prints Button: Play.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
        if (shown == null || shown.length() == 0) {
            shown = view.getContentDescription();
        }
        if (shown != null && shown.length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
