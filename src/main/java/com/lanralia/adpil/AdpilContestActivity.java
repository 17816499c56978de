/*
 * Collects a name, an e-mail and a phone number and registers them with one GET request. On send,
 * the values are encoded into the url field, and the LongOperation task fetches that URL through
 * JsonData.getData while a spinner is shown. A trimmed reply of exactly "success" closes the
 * screen; any other reply shows an error toast and keeps the form open for another try.
 */
package com.lanralia.adpil;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AdpilContestActivity extends AppCompatActivity {

    Button done;
    EditText name, email, phone;
    String url = "";

    public ProgressDialog sending_dialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, or requestFeature throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.adpil_tab_contest);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#20000000"));
        }

        Toolbar toolbar = findViewById(R.id.MyToolbarExtraActivity);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sending_dialog = new ProgressDialog(this);
        sending_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        sending_dialog.setMessage("Processing...");
        sending_dialog.setIndeterminate(true);

        name = findViewById(R.id.contact_full_name);
        email = findViewById(R.id.contact_e_mail);
        phone = findViewById(R.id.contact_phone);
        done = findViewById(R.id.contact_send_btn);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String n, e, p;
                n = "" + name.getEditableText().toString();
                e = "" + email.getEditableText().toString();
                p = "" + phone.getEditableText().toString();

                // Only the name and phone are required, so the e-mail may be empty. The values are
                // not trimmed, so a field holding only spaces counts as filled.
                if (n.equals("") || p.equals("")) {
                    Toast.makeText(AdpilContestActivity.this, "Enter all details", Toast.LENGTH_LONG).show();
                } else {
                    // Encode user input so it cannot break or alter the query string
                    url = "https://register.example/app/adpilregister.php?name=" + Uri.encode(n) + "&phone=" + Uri.encode(p) + "&email=" + Uri.encode(e);
                    sending_dialog.show();
                    // The task reads url when it runs on its worker thread, so the field must be
                    // set before execute, as it is here.
                    new LongOperation().execute();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private class LongOperation extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            JsonData jsonData = new JsonData(AdpilContestActivity.this);
            return jsonData.getData(url);
        }

        @Override
        protected void onPostExecute(String result) {
            // Trimming lets a reply that ends in a newline still match "success" exactly.
            result = result.trim();
            Log.e("contest register result", result);
            // Dismissed, not hidden: the same instance can still be shown again on the next attempt.
            sending_dialog.dismiss();
            if (result.equals("success")) {
                Toast.makeText(AdpilContestActivity.this, "Registered successfully!", Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(AdpilContestActivity.this, "Sorry, an error occurred, please try again!", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
