/*
 * Robolectric tests of the login screen, sharing state through the SessionManager singleton that
 * outlives each activity. A session already stored makes LoginActivity forward to HomeActivity and
 * finish. A good login stores the server's user data and shows the name on the home screen. An
 * empty field or a wrong password leaves the form open, shows a toast and stores no session.
 */
package com.draronix.ai;

import android.widget.EditText;
import android.widget.TextView;

import com.draronix.ai.utils.SessionManager;
import com.line.vpn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    @Test
    public void storedSessionOpensHomeAtOnce() {
        LoginActivity form = Robolectric.setupActivity(LoginActivity.class);
        // With no session stored, the first launch starts nothing; this is the baseline that the
        // second launch is compared against.
        assertNull(shadowOf(form).getNextStartedActivity());
        // Writes the session straight into SessionManager, so the next LoginActivity finds it
        // while it is being created.
        SessionManager.getInstance(app).createLoginSession("21", "Ann Active", "ann@test.example", "ann", "pw-ann", "active", "2099-12-31");
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void loginStoresTheSessionAndOpensHome() throws Exception {
        HomeActivity home = login("ann@test.example", "pw-ann");
        SessionManager sm = SessionManager.getInstance(app);
        assertEquals("21", sm.getUserID());
        assertEquals("pw-ann", sm.getPassword());
        assertEquals("Ann Active", ((TextView) home.findViewById(R.id.tv_username)).getText().toString());
    }

    @Test
    public void emptyFieldOrWrongPasswordKeepsTheForm() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_email)).setText("ann@test.example");
        // Only the e-mail is filled, so the click stops at the empty-field check and shows its
        // toast.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.et_password)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // Waits until the latest toast carries the rejection text that the account API sends for a
        // bad login, instead of asserting right after the click.
        await(() -> "Invalid e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // An empty user id shows that the failed login stored no session.
        assertTrue(SessionManager.getInstance(app).getUserID().isEmpty());
    }
}
