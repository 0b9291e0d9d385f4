package com.obledor.customkeykeyboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the program in Robolectric, the host it runs in here: the application, the launcher
 * screen and the keyboard bound to a text field. It types the text given in the property "text"
 * by touching the keys, prints the field and the suggestions shown, and writes pictures of the
 * settings screen and of the keyboard to target/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartKeyboard {

    @Test
    public void start() throws IOException, ClassNotFoundException {
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // so this line then fails before any screen is built.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The screen is found through the launch intent, not by a class name, so it follows
        // whatever the manifest marks as the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity settings = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work posted during setup, so the picture shows the screen as it settles.
        ShadowLooper.idleMainLooper();
        save(settings.getWindow().getDecorView(), "target/settings.png");

        ImeDriver keyboard = new ImeDriver(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        // The text comes from -Dtext=... and defaults to "Hello world".
        keyboard.type(System.getProperty("text", "Hello world"));
        System.out.println("Field: " + keyboard.text());
        System.out.println("Suggestions: " + String.join(" ", keyboard.suggestions()));
        save(keyboard.ime.getWindow().getWindow().getDecorView(), "target/keyboard.png");
    }

    /** Lays the view out at the screen's width, as its window would, and draws it to a PNG file. */
    private static void save(View view, String file) throws IOException {
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        // The width is fixed at the screen's width. The height may be at most the screen's height,
        // so the view takes only the height it needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.AT_MOST));
        // Without a layout the width and height stay 0, and createBitmap throws for a zero size.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }
}
