/*
 * Shows the terms and conditions text on the shared single-text layout, which is set before the
 * text view is looked up.
 */
package com.draronix.ai;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.line.vpn.R;

public class TermsAndConActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        ((TextView) findViewById(R.id.tv_text)).setText(R.string.terms_text);
    }
}
