package com.belsanex.racc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import host.HostRunner;
import server.Servers;

/**
 * Starts the app in its host (README: mvn -q test -Dtest=StartApp): the replacement servers, the launcher
 * activity (or -Dactivity=<class>), a location fix (-Dfix=lat,lon), then it lets the clock run and follows each
 * started activity, printing what each screen shows and writing target/screen-N-Name.png. Where a screen waits
 * for the user, it clicks the first visible view named in -Dclicks (ids, comma-separated).
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Servers.start();
        String[] fix = System.getProperty("fix", "41.3874,2.1686").split(",");
        String[] clicks = System.getProperty("clicks", "button_ok_welcome_message").split(",");
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(),
                System.getProperty("activity", SplashActivity.class.getName()));
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().windowFocusChanged(true).get();
            Host.fix(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
            Host.run(6000);
            show(screen, activity);
            intent = shadowOf(activity).getNextStartedActivity();
            for (int i = 0; intent == null && i < clicks.length; i++) {
                View view = activity.findViewById(Host.id(clicks[i]));
                if (view != null && view.isShown()) {
                    System.out.println("-- click " + clicks[i]);
                    view.performClick();
                    Host.run(2000);
                    intent = shadowOf(activity).getNextStartedActivity();
                }
            }
            while (intent != null && intent.getComponent() == null) {
                System.out.println("-- started outside the app: " + intent);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        System.out.println("== requests the replacement servers received");
        for (Object request : Servers.requests.toArray()) System.out.println(request);
    }

    private static void show(int screen, Activity activity) throws Exception {
        System.out.println("== screen " + screen + ": " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  -- dialog");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen-" + screen + "-" + activity.getClass().getSimpleName() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (!(view instanceof ViewGroup) || view.getClass().getName().startsWith("com.")) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
