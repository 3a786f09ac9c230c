/*
 * Logs a user in against the account service. A stored session skips the form and opens the home
 * screen at once; otherwise the form's trimmed e-mail and password are posted through the app-wide
 * Volley queue. A reply whose respond field is 1 has its user fields and the typed password saved
 * in the session before the home screen opens and this screen finishes. Any other reply shows the
 * server's message as a toast.
 */
package com.draronix.ai;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draronix.ai.utils.SessionManager;
import com.draronix.ai.utils.SingletonRequestQueue;
import com.line.vpn.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {
    private EditText etEmail, etPassword;
    private SessionManager sm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sm = SessionManager.getInstance(LoginActivity.this);
        // This check runs before setContentView, so a returning user never sees the form; the
        // return keeps the rest of onCreate from running on a finishing activity.
        if (sm.isLoggedIn()) {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = etEmail.getText().toString().trim();
                String password = etPassword.getText().toString().trim();
                // Both values are trimmed first, so a field holding only spaces counts as empty
                // and no request is sent.
                if (email.isEmpty() || password.isEmpty())
                    Toast.makeText(getApplicationContext(), R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
                else
                    login(email, password);
            }
        });
    }

    private void login(final String email, final String password) {
        // The endpoint is read from the account.api.url system property when it is set, with the
        // built-in address as fallback, so the target can be changed at run time.
        StringRequest loginRequest = new StringRequest(Request.Method.POST, System.getProperty("account.api.url", "https://service.example/api/custom_service/?"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.v("response", response);
                            JSONObject jsonObject = new JSONObject(response);
                            // optInt gives 0 when respond is missing or not a number, so such
                            // replies take the failure branch.
                            if (jsonObject.optInt("respond") == 1) {
                                JSONObject user = jsonObject.getJSONObject("result");
                                // The password saved is the one typed here, not one from the
                                // reply; optString stores any missing user field as an empty
                                // string.
                                sm.createLoginSession(user.optString("user_id"), user.optString("name"), user.optString("email"),
                                        user.optString("vpn_username"), password, user.optString("plan_status"), user.optString("enddate"));
                                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // A body that is not JSON or has no result object ends here; it is
                            // only printed, no toast is shown, and the form stays open.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // String concatenation turns a null message into text before it is logged.
                        Log.e("error", error.getMessage() + "");
                        Toast.makeText(getApplicationContext(), "Unknown Error - Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                // Volley sends these as form fields in the POST body; service selects the login
                // operation on the shared endpoint.
                Map<String, String> params = new HashMap<String, String>();
                params.put("service", "login");
                params.put("user_email", email);
                params.put("password", password);
                return params;
            }
        };
        SingletonRequestQueue.getInstance(getApplicationContext()).getRequestQueue().add(loginRequest);
    }
}
