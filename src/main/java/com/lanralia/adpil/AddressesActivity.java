/*
 * Lets the user whose e-mail is stored in the "profile" preferences load and save three address
 * lines through JsonData.sendReceiveRegistrationData. Each request is a JSON object with qid "17",
 * the e-mail and an action code, 1 to load or 3 to save, which is written to jsonQuery just before
 * an AddressOperation task is started. The progress dialog is shown before each task and hidden in
 * onPostExecute. Replies of "success" or "fail" become toasts, and any other reply is parsed as an
 * address object. Leaving by the back or up button returns RESULT_OK with refresh_address set to
 * true.
 */
package com.lanralia.adpil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddressesActivity extends AppCompatActivity {

    EditText ad1, ad2, ad3;
    ProgressDialog sending_dialog;
    FloatingActionButton fab_done;
    /**
     * jsonQuery is written by the click handlers and read by AddressOperation on its worker
     * thread, which sends whatever request was stored last.
     */
    private String jsonQuery = "", address_1, address_2, address_3;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window when the keyboard opens so the fields stay reachable,
        // and STATE_HIDDEN keeps the keyboard closed when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.addresses_layout);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // setStatusBarColor exists only from Lollipop on; older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#20000000"));
        }

        Toolbar toolbar = findViewById(R.id.MyToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("My addresses");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ad1 = findViewById(R.id.checkout_add1);
        ad2 = findViewById(R.id.checkout_add2);
        ad3 = findViewById(R.id.checkout_add3);

        sending_dialog = new ProgressDialog(this);
        sending_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        sending_dialog.setMessage("Processing...");
        sending_dialog.setIndeterminate(true);

        SharedPreferences loginCheck = getSharedPreferences("profile", MODE_PRIVATE);
        // An empty string means no user is stored. The value is final so that the click listener
        // below can capture it.
        final String mail = loginCheck.getString("mail", "");

        fab_done = findViewById(R.id.fab);
        // Saving sends all three fields as they are, empty ones included. Unlike the initial load,
        // this does not check whether an e-mail is stored.
        fab_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION
                // 1-LOAD
                // 3-SAVE
                JSONObject jsonobj = new JSONObject();
                try {
                    jsonobj.put("qid", "17");
                    jsonobj.put("email", mail);
                    jsonobj.put("action", "3");
                    jsonobj.put("ad1", ad1.getEditableText().toString());
                    jsonobj.put("ad2", ad2.getEditableText().toString());
                    jsonobj.put("ad3", ad3.getEditableText().toString());

                    sending_dialog.setMessage("Updating addresses...");
                    showSendingDialog();
                    jsonQuery = jsonobj.toString();
                    new AddressOperation().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The addresses load automatically only when an e-mail is stored; otherwise the fields
        // stay empty until the user types.
        if (!mail.equals("")) {
            // ACTION
            // 1-LOAD
            // 3-SAVE
            JSONObject jsonobj = new JSONObject();
            try {
                jsonobj.put("qid", "17");
                jsonobj.put("email", mail);
                jsonobj.put("action", "1");
                sending_dialog.setMessage("Fetching addresses...");
                showSendingDialog();
                jsonQuery = jsonobj.toString();
                new AddressOperation().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void showSendingDialog() {
        sending_dialog.show();
    }

    void hideSendingDialog() {
        sending_dialog.cancel();
    }

    /**
     * The reply must be an object whose "address" object holds address1, address2 and address3.
     * The fields are filled only after all three keys are read, so a reply missing any key leaves
     * all three fields unchanged and shows the error toast.
     */
    public void showAddresses(String jsonString) {
        try {
            JSONObject jobj = new JSONObject(jsonString);
            JSONObject adds = jobj.getJSONObject("address");
            address_1 = adds.getString("address1");
            address_2 = adds.getString("address2");
            address_3 = adds.getString("address3");

            ad1.setText(address_1);
            ad2.setText(address_2);
            ad3.setText(address_3);

        } catch (JSONException e) {
            showToast("Sorry, there was an error! Please try again");
            e.printStackTrace();
        }
    }

    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(AddressesActivity.this, "" + text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Both back and up return the same flag, so the caller can reload its addresses whichever
        // way the user leaves.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("refresh_address", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("refresh_address", true);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (item.getItemId() == R.id.refresh_page) {
            SharedPreferences loginCheck = getSharedPreferences("profile", MODE_PRIVATE);
            String mail = loginCheck.getString("mail", "");
            JSONObject jsonobj = new JSONObject();
            try {
                jsonobj.put("qid", "17");
                jsonobj.put("email", mail);
                jsonobj.put("action", "1");
                sending_dialog.setMessage("Fetching addresses...");
                showSendingDialog();
                jsonQuery = jsonobj.toString();
                new AddressOperation().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public class AddressOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            JsonData jsonData = new JsonData(AddressesActivity.this);
            // Runs on a worker thread and sends the jsonQuery value stored at the moment the task
            // runs.
            return jsonData.sendReceiveRegistrationData(jsonQuery);
        }

        @Override
        protected void onPostExecute(String result) {
            hideSendingDialog();
            // A null reply becomes "null". That text matches neither keyword, so it goes to
            // showAddresses, fails to parse and gives the error toast.
            result = "" + result;
            result = result.trim();
            // "success" and "fail" are the replies to a save; a load replies with the JSON object
            // handled by showAddresses.
            if (result.equals("success")) {
                showToast("Addresses successfully updated!");
            } else if (result.equals("fail")) {
                showToast("Operation failed, please try again!");
            } else {
                showAddresses(result);
            }
        }
    }
}
