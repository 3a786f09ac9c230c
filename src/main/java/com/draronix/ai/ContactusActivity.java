/*
 * Shows the contact text followed by the support address on the shared text layout, and tapping
 * the text hands a mailto intent for that address to an e-mail app.
 */
package com.draronix.ai;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.line.vpn.R;

public class ContactusActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        TextView tvText = findViewById(R.id.tv_text);
        // A blank line separates the two strings, so the address sits in its own paragraph.
        tvText.setText(getString(R.string.contact_text) + "\n\n" + getString(R.string.support_email));
        tvText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email))));
            }
        });
    }
}
