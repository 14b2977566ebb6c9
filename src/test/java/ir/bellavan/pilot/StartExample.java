/*
 * Launches MainActivity once, lets one worker task and one pass of the main looper finish, then
 * prints the visible screen for a person to read. It asserts nothing. print walks the view tree
 * depth first and skips any view that is not VISIBLE, along with its children. It shows an
 * EditText by its hint in brackets and any other TextView by its text.
 */
package ir.bellavan.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ir.bellavan.pilot.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the host does (NovaApp from the manifest, then the launcher activity) and
 * prints what its screen shows. Run with mvn -B test -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() throws Exception {
        Host.setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A single round, unlike AppTest.settle, so a status set by work that is passed on again
        // may not be printed yet.
        NovaApp.worker.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) System.out.println("[" + ((EditText) view).getHint() + "]");
        else if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
