/*
 * Runs the app from its launcher activity and records each screen the user would see. Each
 * activity's decor view is laid out at 1080 by 1920, drawn into a bitmap, written as a PNG and its
 * visible text printed. Then the activity it started is built from that intent and shown in the
 * same way, until one starts nothing. The lock-screen and permission setup comes before the first
 * activity is built, so the first screen already sees them.
 */
package fi.oblenex.bitwardskeyapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.oblenex.service.TestEnvironment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.BackendServer;

/**
 * Starts the app in its host, Robolectric, as its user does: the backend replacement runs, the
 * launcher activity starts with the built manifest and resources, the phone has a secure lock
 * screen and the user has granted location. Each screen shown is saved as a PNG under target/ and
 * its visible text printed. Not part of the test run; README: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer backend = TestEnvironment.setUp();
        System.out.println("Backend replacement: " + backend.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume before it is drawn.
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        show(activity, "welcome");
        // Each call takes the started intent off the list, so the loop moves from screen to screen
        // and ends at the first one that starts no other.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null) {
            // The class comes from the intent's component name. asSubclass throws
            // ClassCastException if that class is not an Activity.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            show(activity, activity.getClass().getSimpleName());
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // EXACTLY fixes the size whatever the content wants. Measuring and laying out must come
        // before draw, or the views have no size to draw into.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        String file = "target/screen-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
        printText(decor);
    }

    private static void printText(View view) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as buttons are printed too, and empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in child order, so text prints in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
