/*
 * Runs the app as one JUnit test that a person drives from system properties: it starts the
 * servers, launches an activity, and replays a list of steps, printing each screen's visible text
 * tree and saving a PNG of it. follow() and play() share the current activity and its controller;
 * after every step the clock runs, the screen is shown, and any intent the step started is
 * followed, so a step can move the run to a new activity. One counter numbers both the printed
 * headings and the image files. At the end it prints every request the servers recorded.
 */
package com.belsanex.racc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.HostRunner;
import server.Servers;

/**
 * Starts the app in its host (README: mvn -q test -Dtest=StartApp): the replacement servers, the launcher
 * activity (or -Dactivity=<class>) with a location fix (-Dfix=lat,lon); it lets the clock run and follows each
 * started activity. Then it plays the user's steps (-Dsteps, comma-separated): an id name clicks that view (in
 * the screen or its dialog), id=text types text, focus:id focuses a field, dialog:positive|negative presses a dialog button,
 * date:yyyy-MM-dd sets the date dialog's date and presses its OK, tap:lat;lon taps the map there, menu:id picks
 * an options-menu item, back presses the Back key, wait:ms waits. After each step it prints what the screen shows and
 * writes target/screen-N-Name.png, with the dialog and the last toast.
 */
@RunWith(HostRunner.class)
public class StartApp {
    /**
     * The activity that steps act on; follow() replaces it with each activity it builds.
     */
    private Activity activity;
    /**
     * Controller of the current activity, kept so that follow() can pause and stop it before
     * building the next one.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Screens shown so far; show() increments it first, so the first screen is 1.
     */
    private int screen;
    /**
     * Latitude and longitude text from -Dfix, parsed again for each activity that follow() builds.
     */
    private String[] fix;

    @Test
    public void start() throws Exception {
        Servers.start();
        // Without -Dfix the default splits at the comma into a latitude and a longitude.
        fix = System.getProperty("fix", "41.3874,2.1686").split(",");
        follow(new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(),
                System.getProperty("activity", SplashActivity.class.getName())));
        // The default step presses OK on the terms; -Dsteps= with no value yields one empty step,
        // which is skipped, so the run only launches.
        for (String step : System.getProperty("steps", "button_ok_welcome_message").split(",")) {
            if (step.isEmpty()) continue;
            System.out.println("-- " + step);
            play(step);
            Host.run(2000);
            show();
            // A step may have started an activity; follow() builds it and then whatever that one
            // starts.
            follow(shadowOf(activity).getNextStartedActivity());
        }
        System.out.println("== requests the replacement servers received");
        for (Object request : Servers.requests.toArray()) System.out.println(request);
    }

    /** Starts the activities that were started, as the system would, and shows each. */
    private void follow(Intent intent) throws Exception {
        // Each pass reads the next intent started by the current activity, so once a new activity
        // is built, the loop goes on with what that one started, until none is left.
        for (; intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
            // An intent with no component, such as one for another app, is only printed; the loop
            // then reads the next intent from the same activity.
            if (intent.getComponent() == null) {
                System.out.println("-- started outside the app: " + intent);
                continue;
            }
            // The old activity is paused and stopped only if it is not already finishing.
            if (controller != null && !activity.isFinishing()) controller.pause().stop();
            // setup() runs create, start and resume; windowFocusChanged(true) then gives the
            // window focus as a device would.
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().windowFocusChanged(true);
            activity = controller.get();
            // Every new activity gets the same fix and 6000 ms of clock before it is printed.
            Host.fix(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
            Host.run(6000);
            show();
        }
    }

    private void play(String step) throws Exception {
        // The latest dialog is read before the step acts, so the dialog and date steps and the
        // fallback lookup use what was showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Split at the first ':' or '=' only: 'focus:name' gives [focus, name], and 'name=a=b'
        // gives [name, a=b], so typed text may hold either sign.
        String[] parts = step.split("[:=]", 2);
        // Back is dispatched as a key-down and then a key-up, the pair a key press makes.
        if (step.equals("back")) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (parts[0].equals("wait")) {
            Host.run(Long.parseLong(parts[1]));
        } else if (parts[0].equals("menu")) {
            // The menu item is picked by the id named after 'menu:'; for dialog steps, any word
            // other than 'positive' presses the negative button.
            shadowOf(activity).clickMenuItem(Host.id(parts[1]));
        } else if (parts[0].equals("dialog")) {
            ((AlertDialog) dialog).getButton(parts[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
                    : AlertDialog.BUTTON_NEGATIVE).performClick();
        } else if (parts[0].equals("date")) {
            // updateDate takes a zero-based month, hence the -1, so a month of 03 becomes index 2;
            // OK is then pressed on the same dialog.
            String[] date = parts[1].split("-");
            ((DatePickerDialog) dialog).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1,
                    Integer.parseInt(date[2]));
            ((DatePickerDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else if (parts[0].equals("tap")) {
            // The two coordinates are separated by ';' because ',' already separates steps.
            String[] at = parts[1].split(";");
            MapView map = (MapView) activity.findViewById(Host.id("map_view"));
            // GeoPoint takes microdegrees, so each degree value is scaled by 1E6 and truncated,
            // then projected to the map's pixel.
            Point p = map.getProjection().toPixels(new GeoPoint((int) (Double.parseDouble(at[0]) * 1E6),
                    (int) (Double.parseDouble(at[1]) * 1E6)), null);
            // Down and up at the same pixel, 50 ms apart, form a tap on the map.
            long now = SystemClock.uptimeMillis();
            map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        } else {
            boolean focus = parts[0].equals("focus");
            // 'focus:name' is cut down to the name, so the lookup below uses it and no text is
            // typed.
            if (focus) parts = new String[] { parts[1] };
            View view = activity.findViewById(Host.id(parts[0]));
            // The screen's view is preferred; the showing dialog is searched only when the screen
            // has no shown view of that name.
            if ((view == null || !view.isShown()) && dialog != null && dialog.isShowing())
                view = dialog.findViewById(Host.id(parts[0]));
            if (view == null) throw new IllegalArgumentException("no view " + parts[0]);
            // Otherwise a step with text sets it on the view, which must be a TextView, and a bare
            // name clicks the view.
            if (focus) view.requestFocus();
            else if (parts.length > 1) ((TextView) view).setText(parts[1]);
            else view.performClick();
        }
    }

    private void show() throws Exception {
        screen++;
        System.out.println("== screen " + screen + ": " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        // A dialog is printed only while it is still showing, indented one level deeper than the
        // screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  -- dialog");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  -- toast: " + ShadowToast.getTextOfLatestToast());
        // The toast is cleared after printing, so each toast appears under one screen only.
        ShadowToast.reset();
        // Each side is at least 1 because a view not yet laid out has size 0, which createBitmap
        // rejects.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // drawn at the current frame time, as the device's frame is, so finished animations show their end
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(bitmap));
        // The image file is named after the counter and the activity, for example
        // target/screen-3-TrafficScreen.png.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + screen + "-" + activity.getClass().getSimpleName() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) return;
        // A TextView with text prints that text; an empty one is not a ViewGroup, so it falls to
        // the next branch and prints as its bracketed class name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (!(view instanceof ViewGroup) || view.getClass().getName().startsWith("com.")) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "]");
        }
        if (view instanceof ViewGroup) {
            // Children keep the parent's indent, so each window prints as a flat list.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
