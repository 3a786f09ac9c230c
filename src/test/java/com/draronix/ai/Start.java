package com.draronix.ai;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.line.vpn.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The app's start here (not a test): the replacement API server on stubs/data, the manifest's launcher under
 * Robolectric, and the texts that the screen shows. Given -Demail= and -Dpassword=, it logs in and shows the
 * home screen, any alert on it, and its side menu.
 */
public class Start extends AppTest {

    @Override
    File[] dataDirs() {
        return new File[]{new File("stubs/data")};
    }

    @Test
    public void start() throws Exception {
        String email = System.getProperty("email");
        if (email == null) {
            show("Login screen", launch());
            return;
        }
        HomeActivity home = login(email, System.getProperty("password", ""));
        final long settled = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > settled);
        show("Home screen", home);
        Dialog alert = ShadowDialog.getLatestDialog();
        if (alert != null && alert.isShowing()) {
            System.out.println("== Alert");
            print(alert.getWindow().getDecorView());
        }
        home.findViewById(R.id.iv_menu).performClick();
        show("Side menu", home);
    }

    private static void show(String title, Activity activity) {
        System.out.println("== " + title);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0 || text.getHint() != null)
                System.out.println("  " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i));
    }
}
