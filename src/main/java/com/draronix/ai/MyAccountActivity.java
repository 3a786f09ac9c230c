/*
 * Lists the stored session's name, e-mail, plan, expiry date and days left on the shared text
 * layout; unset values show as empty text, and days left as 0.
 */
package com.draronix.ai;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.draronix.ai.utils.SessionManager;
import com.line.vpn.R;

public class MyAccountActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        SessionManager sm = SessionManager.getInstance(this);
        ((TextView) findViewById(R.id.tv_text)).setText("Name: " + sm.getName() + "\nE-mail: " + sm.getEmail()
                + "\nPlan: " + sm.getPlanStatus() + "\nExpires: " + sm.getExpiryDate()
                + "\nDays left: " + sm.getLeftDayForSubs());
    }
}
