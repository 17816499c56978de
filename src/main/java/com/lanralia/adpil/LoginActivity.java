/*
 * Signs a user in against a remote service and also handles the e-mail check and password reset
 * flows on the same screen. Each user action builds a JSON request with a "qid" field, stores its
 * text in jsonQuery and starts a LongOperation. That task sends the request off the UI thread
 * through JsonData and routes the reply by its prefix in onPostExecute. One progress dialog is
 * reused for every request and is cancelled when any reply arrives. A "success" reply saves the
 * e-mail, the encrypted password and the returned name to the "profile" preferences and closes the
 * activity, while a "reset" reply opens a dialog where the returned code must be typed before a
 * new password is sent.
 */
package com.lanralia.adpil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity {

    EditText name,pass,rpt_pass, phone;
    AutoCompleteTextView email;
    Button register,login;
    String QUERY_EMAIL="2";
    String QUERY_LOGIN="6";
    String QUERY_FORGOT="7";
    ProgressDialog mail_dialog;
    TextView tv_forgotpass;
    String PROFILE_PREFS="profile";
    /**
     * Address last shown in the verifying dialog; if an "email2" reply comes back, the register
     * prompt offers this address.
     */
    String string_email="";
    String semail,spass;
    /**
     * Request text for the next LongOperation; it must be assigned before the task is constructed,
     * since the task copies it at that moment.
     */
    String jsonQuery="";
    String PREF_SAVED_PASS="pass",PREF_SAVED_MAIL="mail",PREF_SAVED_NAME="name";
    /**
     * Reset code decrypted from the server's reply; the reset dialog compares the typed code
     * against it.
     */
    String reset_code="";
    /**
     * The reset dialog, kept in a field so the task's reply handler can dismiss it once the new
     * password is accepted.
     */
    AlertDialog alert;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its font settings apply to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void checkAccountsPermission() {
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            showToast("Please allow accounts access to show Email-ID suggestions");
            // The permission request is asynchronous, so the account list below is rebuilt right
            // away on every call, not after the user answers.
            ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.GET_ACCOUNTS},2);
        }
        setAccountsList();
    };

    void setAccountsList(){
        //Listing device accounts that look like e-mail addresses...
        Account[] accounts = AccountManager.get(this).getAccounts();
        // A set drops account names that appear more than once; the dropdown order is whatever the
        // set yields.
        Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts) {
            // Only names that pass checkEmail are suggested, so accounts not named by an address
            // are left out.
            if(checkEmail(account.name)) {
                emailSet.add(account.name);
            }
        }
        email.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,new ArrayList<String>(emailSet)));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);
        Toolbar mytoolbar = findViewById(R.id.MyToolbarRegistration);
        setSupportActionBar(mytoolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        NestedScrollView scrollView = findViewById(R.id.reg_scroll);
        email =findViewById(R.id.login_e_mail);
        pass=findViewById(R.id.login_pass);

        email.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                checkAccountsPermission();
                // Returning false leaves the touch unconsumed, so the field still takes focus and
                // shows its cursor.
                return false;
            }
        });

        login = findViewById(R.id.login_btn);
        register = findViewById(R.id.login_reg_btn);

        tv_forgotpass = findViewById(R.id.login_forgot_pass);
        tv_forgotpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Kept in the semail field because the later reset request reads the address from
                // there.
                semail=""+email.getEditableText().toString();

                //Request a password reset code
                JSONObject jsonobj=new JSONObject();
                try{
                    jsonobj.put("qid", QUERY_FORGOT);
                    jsonobj.put("email",semail);
                }catch(JSONException e){
                    showToast(e.getMessage());
                }
                // The empty case is checked first so a blank field gets its own prompt instead of
                // the invalid-address error.
                if(!semail.equalsIgnoreCase("")) {
                    if(checkEmail(semail)) {
                        showEmailDialog(semail);
                        // Set before the task is created, since the task copies jsonQuery on
                        // construction.
                        jsonQuery = jsonobj.toString();
                        new LongOperation().execute();
                    }
                    else{
                        email.setError("Email not valid!");
                        email.setText("");
                    }
                }else{
                    showToast("Please enter an email first!");
                }
            }
        });
        // The single progress dialog shared by every request; each show method only changes its
        // message before showing it.
        mail_dialog=new ProgressDialog(this);
        mail_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mail_dialog.setMessage("Checking if e-mail exists...");
        mail_dialog.setIndeterminate(true);


        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The check runs only when the field loses focus, not while typing; an invalid or
                // empty address shows a toast and clears the field instead of sending a request.
                if(!hasFocus) {
                    String mail = email.getEditableText().toString();
                    //Check if email exists
                    JSONObject jsonobj=new JSONObject();
                    try{
                        jsonobj.put("qid", QUERY_EMAIL);
                        jsonobj.put("email",mail);
                    }catch(JSONException e){
                        showToast(e.getMessage());
                    }
                    if(checkEmail(mail)) {
                        showEmailDialog(mail);
                        jsonQuery = jsonobj.toString();
                        new LongOperation().execute();
                    }else{
                        showToast("Email not valid!");
                        email.setText("");
                    }

                }
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                semail =""+ email.getEditableText().toString();
                spass =""+ pass.getEditableText().toString();

                // The single | evaluates both tests; either blank field stops the login before
                // validation or any request.
                if (semail.equalsIgnoreCase("") | spass.equalsIgnoreCase(""))
                {
                    showToast("Please fill all required fields");
                }
                else if(checkEmail(semail))
                {

                    // From here spass holds the hex output of encryptString, and this form is both
                    // sent and, on success, saved to preferences.
                    spass=""+encryptString(pass.getEditableText().toString());
                    JSONObject jsonobj=new JSONObject();
                    try{
                        jsonobj.put("qid", QUERY_LOGIN);
                        jsonobj.put("uid", getString(R.string.companyID));
                        jsonobj.put("email",semail);
                        jsonobj.put("passwd",spass);
                    }catch(JSONException e){
                        showToast(e.getMessage());
                    }
                    jsonQuery=jsonobj.toString();
                    showLoggingInDialog();
                    new LongOperation().execute();

                }
                else {
                    showToast("Email not valid!");
                }
            }
        });


        register.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                Intent i = new Intent(LoginActivity.this,RegisterActivity.class);
                startActivity(i);
            }
        });

    }

    public void showEmailDialog(String mail) {
        // Remembered so a later "email2" reply can name this address in the register prompt.
        string_email=mail;
        mail_dialog.setMessage("Verifying "+mail+"...");
        mail_dialog.show();
    }
    public void showLoggingInDialog() {
        mail_dialog.setMessage("Verifying credentials...");
        mail_dialog.show();
    }
    public void showResettingDialog() {
        mail_dialog.setMessage("Resetting password...");
        mail_dialog.show();
    }
    /**
     * On "Register Now" the address goes to RegisterActivity as the "email" extra; the other
     * button clears the field and returns focus to it.
     */
    public void showNewRegDialog(final String mailid) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(mailid+" is not registered");
        alertDialogBuilder.setPositiveButton("Register Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(LoginActivity.this,RegisterActivity.class);
                i.putExtra("email",mailid);
                startActivity(i);
            }
        });

        alertDialogBuilder.setNegativeButton("Use other e-mail", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                email.requestFocus();
                email.setText("");
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void showPassResetCodeDialog() {

        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.pass_reset_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // use pass_reset_dialog as the layout of the alert dialog
        alertDialogBuilder.setView(promptView);


        final EditText pass_reset_code = promptView.findViewById(R.id.pass_reset_code);
        final EditText pass_reset_new_pass = promptView.findViewById(R.id.pass_reset_new_pass);
        final EditText pass_reset_new_rptpass = promptView.findViewById(R.id.pass_reset_new_rptpass);
        // Only the new password field gets the 8-character check; the repeat field is only
        // compared for equality on submit.
        setMin8chars(pass_reset_new_pass);

        TextView view = promptView.findViewById(R.id.textView_verification);
        // setup a dialog window
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("Reset Password", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // handled by the button listener set after show() so the dialog stays open
                    }
                })
                .setNegativeButton("Do it again later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alert.dismiss();
                    }
                });

        // create an alert dialog
        alert = alertDialogBuilder.create();
        alert.show();
        // getButton returns the button only after show(), so this listener must be set here;
        // replacing the builder's listener keeps the dialog open when the input is rejected.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog=false;
                // Only the typed code is trimmed here; reset_code was trimmed after decryption, so
                // spaces around either value do not cause a mismatch.
                String enteredPIN=pass_reset_code.getEditableText().toString().trim();
                String new_pass=pass_reset_new_pass.getEditableText().toString();
                String new_rptpass=pass_reset_new_rptpass.getEditableText().toString();

                if(enteredPIN.equals(reset_code)) {
                    // Both fields must be non-empty and equal; a mismatch clears both so they are
                    // typed again.
                    if(!new_pass.equals("")&&!new_rptpass.equals("")) {
                        if (new_pass.equals(new_rptpass)) {

                            JSONObject jsonobj = new JSONObject();
                            try {
                                jsonobj.put("qid", "8");
                                // semail is the address taken when the forgot-password link was
                                // tapped.
                                jsonobj.put("email", semail);
                                // The new password is sent in the same encrypted hex form as the
                                // login password.
                                jsonobj.put("pass", encryptString(new_pass));
                            } catch (JSONException e) {
                                showToast(e.getMessage());
                            }
                            jsonQuery = jsonobj.toString();
                            // The reset dialog stays open while the request runs; the "rsuccess"
                            // reply dismisses it.
                            showResettingDialog();
                            new LongOperation().execute();
                        } else {
                            showToast("Passwords do not match!");
                            pass_reset_new_pass.setText("");
                            pass_reset_new_rptpass.setText("");
                        }
                    }else{
                        showToast("We totally understand blank passwords are easy to remember, but they are not the most secure ones! Please enter password with minimum 8 characters!");
                    }
                }else {
                    // A wrong code clears only the code field, leaving the typed passwords in
                    // place.
                    pass_reset_code.setText("");
                    pass_reset_code.setError("Wrong code");
                }
                if(wantToCloseDialog)
                    alert.dismiss();

            }
        });
    }

    public void setMin8chars(final EditText value){
        value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Length is measured after trimming, so "abc1234 " with a trailing space
                    // counts 7 and the field is cleared with an error.
                    if(value.getText().toString().trim().length() < 8) {
                            value.setText("");
                            value.setError("Enter min 8 characters");
                    }else {
                        value.setError(null);
                    }
                }
            }
        });
    }

    public void hideDialog() {
        // Every reply branch in onPostExecute calls this first, so the dialog closes whatever the
        // outcome.
        mail_dialog.cancel();
    }

    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean checkEmail(String mail) {
        if (mail.equalsIgnoreCase(""))
            return false;
        else {
            // Empty strings are rejected before the pattern check; any other text must match the
            // platform's EMAIL_ADDRESS pattern.
            if (Patterns.EMAIL_ADDRESS.matcher(mail).matches())
                return true;
            else
                return false;
        }

    }

    /**
     * Hex-encodes the output of SecretMF.encrypt; if that throws, the trace is printed and an
     * empty string is returned, which callers use as is.
     */
    public String encryptString(String plain) {
        SecretMF secretMF = new SecretMF();
        String encrypted ="";
        try
        {
            encrypted = secretMF.bytesToHex(secretMF.encrypt(plain));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return encrypted;
    }

    public String decryptString(String encryptedText) {
        SecretMF secretMF = new SecretMF();
        String decrypted = "";
        try
        {
            // The decrypted bytes become a String in the platform default charset; any exception
            // leaves the result as an empty string.
            decrypted = new String(secretMF.decrypt(encryptedText));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return decrypted;
    }
    public void showToast(final String text) {
        // Posting to the UI thread lets this be called from any thread; the "" + turns a null
        // message into the text "null".
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(LoginActivity.this, "" + text, Toast.LENGTH_LONG).show();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Back finishes the activity directly, as the toolbar's up arrow does.
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to the previous activity (if there is any)
        }
        return super.onOptionsItemSelected(item);
    }



    private class LongOperation extends AsyncTask<String, Void, String> {
        // The query as it is when the task is made: the field may change before the task runs.
        String query = jsonQuery;

        @Override
        protected String doInBackground(String... params) {

            // Runs on a background thread; the reply string, or null, is handed to onPostExecute
            // on the UI thread.
            JsonData jsonData = new JsonData(LoginActivity.this);
            return jsonData.sendReceiveRegistrationData(query);
        }

        @Override
        protected void onPostExecute(String result) {
            // The "" + turns a null result into "null", which matches no prefix and falls through
            // to the connection error branch.
            String s=(""+result).trim();


            // Replies are routed by prefix; "rsuccess" starts with neither "success" nor "reset",
            // so it reaches only its own branch.
            if(s.startsWith("email")){

                hideDialog();
                if(s.equalsIgnoreCase("email1")) {

                }else if(s.equalsIgnoreCase("email2")) {
                    // An "email2" reply hides the keyboard and offers registration for the checked
                    // address; "email1" only closes the progress dialog.
                    hideKeyboard();
                    showNewRegDialog(string_email);
                }

            }else if(s.startsWith("success")) {
                hideDialog();
                // "success" is seven characters, so substring(7) keeps the rest as the display
                // name, for example "successX" gives "X".
                String sname=s.substring(7);
                SharedPreferences.Editor editor = getSharedPreferences(PROFILE_PREFS,MODE_PRIVATE).edit();
                editor.putString(PREF_SAVED_MAIL,semail);
                editor.putString(PREF_SAVED_PASS,spass);
                editor.putString(PREF_SAVED_NAME,sname);
                // commit writes synchronously, so the values are stored before the activity
                // finishes.
                editor.commit();
                finish();

            }else if(s.equalsIgnoreCase("fail")) {
                hideDialog();
                // A "fail" reply clears only the password, keeping the typed address.
                pass.setText("");
                showToast("Email and password do not match!");
            }else if(s.startsWith("reset")) {
                hideDialog();
                // "reset" is five characters, so the rest is the encrypted code, for example
                // "resetABC" passes "ABC" to decryptString.
                String code=s.substring(5);
                reset_code=decryptString(code).trim();
                showPassResetCodeDialog();
            }else if(s.equalsIgnoreCase("rsuccess")) {
                hideDialog();
                // alert is assigned by showPassResetCodeDialog, which only a "reset" reply opens,
                // so this branch expects that reply to have come first.
                alert.dismiss();
                showToast("Password reset successfully! Please login with the new password");

            }else{
                hideDialog();
                showToast("Connection error, please check your internet and try again!");
            }
        }
    }

}
