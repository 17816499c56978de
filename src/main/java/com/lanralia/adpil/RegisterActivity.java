/*
 * Runs the account sign-up screen: it checks input locally, asks a server whether the e-mail is
 * taken, sends the registration, then makes the user type back an e-mailed code before a final
 * confirmation query. Each server step builds a JSON string in jsonQuery, shows the shared
 * progress dialog and starts a LongOperation, which copies jsonQuery when it is constructed and
 * sends it off the UI thread. LongOperation.onPostExecute matches the reply's prefix and picks the
 * next step, so the flow goes e-mail check, registration, optional image upload, verification
 * dialog, then finalize or resend. The fields semail, spass and sname are filled by the register
 * button and read by every later step, so the register click must come before verification or
 * upload.
 */
package com.lanralia.adpil;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.theartofdev.edmodo.cropper.CropImageView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.extras.Base64;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The screen keeps all of its state in fields because the anonymous listeners, dialogs and async
 * tasks need to share it across separate callbacks.
 */
public class RegisterActivity extends AppCompatActivity {
    AutoCompleteTextView email;
    EditText name,pass,rpt_pass,phone;
    /**
     * These are filled only when the register button is clicked; spass then holds the
     * hex-encrypted password, not the typed one.
     */
    String sname, semail, spass, sphone;
    Button register;
    private static int RESULT_LOAD_IMG = 1;
    private CropImageView cropImageView;
    ProgressDialog prgDialog;
    /**
     * These are the upload parameters, built up in steps: the crop dialog adds filename, and
     * encodeImagetoString adds image and email just before the post.
     */
    RequestParams params;
    String encodedString;
    CircleImageView profilePic;
    Bitmap bitmap;
    AlertDialog alert;
    /**
     * This becomes true once a cropped picture is saved, and it decides whether a successful
     * registration goes through uploadImage before verification.
     */
    boolean pic_uploadable = false;

    /**
     * These are the query ids the server reads from the "qid" key; the verification dialog also
     * sends "5" to finalize and "10" to resend the code.
     */
    private final String QUERY_EMAIL = "2";
    private final String QUERY_REGISTRATION = "1";

    private final String PROFILE_PREFS ="profile";

    /**
     * This request code ties the picker started from the profile picture to the branch in
     * onActivityResult.
     */
    private final int SELECT_PHOTO = 1;

    /**
     * This holds the address last sent for the duplicate check, so the duplicate dialog names that
     * address even if the field has changed since.
     */
    String string_email="";
    /**
     * One progress dialog is reused for every server step; the show* methods only change its
     * message, and hideDialog cancels it.
     */
    ProgressDialog mail_dialog;

    /**
     * This is the outgoing query for the next LongOperation, and it must be assigned before that
     * task is constructed.
     */
    String jsonQuery = "";
    /**
     * This is the decrypted code from the registration reply, read later by the upload callbacks
     * to open the verification dialog.
     */
    String verification_code="";

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped so the Calligraphy library can apply its custom fonts to this
        // screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Asks for GET_ACCOUNTS when it has not been granted. The request is asynchronous, so
     * setAccountsList still runs at once, before the user answers; suggestions from a new grant
     * appear on a later touch.
     */
    private void checkAccountsPermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            showToast("Please allow accounts access to show Email-ID suggestions");
            // Request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    2);
        }
        setAccountsList();
    }

    void setAccountsList()
    {
        // The HashSet drops accounts that share a name, so each address is suggested once, in no
        // fixed order.
        Account[] accounts = AccountManager.get(RegisterActivity.this).getAccounts();
        Set<String> accountSet = new HashSet();
        for (Account account : accounts) {
            // Only account names that pass checkEmail are offered, which keeps out accounts whose
            // name is not an e-mail address.
            if(checkEmail(account.name))
                accountSet.add(account.name);
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,new ArrayList<String>(accountSet));
        email.setAdapter(arrayAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_registration);
        Toolbar toolbar = findViewById(R.id.MyToolbarRegistration);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setTitle("");
        NestedScrollView myScroll = findViewById(R.id.reg_scroll);
        name = findViewById(R.id.full_name);
        email = findViewById(R.id.e_mail);
        pass = findViewById(R.id.pass);
        rpt_pass = findViewById(R.id.rpt_pass);
        phone = findViewById(R.id.phone);
        profilePic= findViewById(R.id.reg_profile_pic);
        params = new RequestParams();
        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches return the chosen image to onActivityResult under SELECT_PHOTO,
                // where it is always passed through the crop dialog.
                Intent photoPickerIntent = new Intent();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // On releases before KitKat, the pick intent also carries crop extras asking
                    // for a square 240 by 240 result.
                    photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    photoPickerIntent.putExtra("crop", "true");
                    photoPickerIntent.putExtra("aspectX", 1);
                    photoPickerIntent.putExtra("aspectY", 1);
                    photoPickerIntent.putExtra("outputX", 240);
                    photoPickerIntent.putExtra("outputY", 240);
                }else
                {
                    photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            }
        });
        email.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The account lookup runs on each press, and returning false lets the touch go on
                // to focus the field and place the cursor as usual.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    checkAccountsPermission();
                return false;
            }
        });
        setMin8chars(pass);
        register = findViewById(R.id.register);
        Intent i = getIntent();
        // When the caller passes an "email" extra, the field starts out filled with it.
        if(i.getStringExtra("email")!=null)
        {
            String email_login = i.getStringExtra("email");
            email.setText(email_login);
        }

        mail_dialog = new ProgressDialog(this);
        mail_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mail_dialog.setMessage("Checking if e-mail exists...");
        mail_dialog.setIndeterminate(true);
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The server check runs only when the field loses focus, not while the user types.
                if(!hasFocus)
                {
                    String mail = email.getEditableText().toString();
                    JSONObject jsonobj = new JSONObject();
                    try {
                        jsonobj.put("qid",QUERY_EMAIL);
                        jsonobj.put("email",mail);
                    }catch (JSONException e)
                    {
                        showToast(e.getMessage());
                    }
                    // The JSON is built first but is sent only for a well-formed address; an
                    // invalid one is cleared instead, so no query goes out.
                    if(checkEmail(mail))
                    {
                        showEmailDialog(mail);
                        // jsonQuery is set before the task is constructed because LongOperation
                        // copies the field at construction.
                        jsonQuery=jsonobj.toString();
                        new LongOperation().execute();
                    }
                    else
                    {
                        email.setError("Email not valid!");
                        email.setText("");
                    }
                }
            }
        });
        // Both watchers set rpt_pass's color, so an edit to either field updates the match state.
        // For example, "abcdefgh" against "abcdefg" shows red until the final h is typed, then
        // green.
        rpt_pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable mEdit) {
                String text = mEdit.toString();
                if (!pass.getEditableText().toString().equals(text)) {
                    int color = Color.parseColor("#ff0000");
                    rpt_pass.setTextColor(color);
                } else {
                    int color =Color.parseColor("#00ff00");
                    rpt_pass.setTextColor(color);
                }

            }
        });
        pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable mEdit) {
                String text = mEdit.toString();
                if (!rpt_pass.getEditableText().toString().equals(text)) {
                    int color = Color.parseColor("#ff0000");
                    rpt_pass.setTextColor(color);
                } else {
                    int color =Color.parseColor("#00ff00");
                    rpt_pass.setTextColor(color);
                }

            }
        });
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefixing with "" turns each value into a new String before the empty checks
                // below.
                sname=""+name.getEditableText().toString();
                semail=""+email.getEditableText().toString();
                spass=""+pass.getEditableText().toString();
                sphone=""+phone.getEditableText().toString();
                String rpt_pswd=""+rpt_pass.getEditableText().toString();
                // The checks run in order (empty fields, password match, e-mail, phone), and only
                // the first one that fails reports an error.
                if((sname.equalsIgnoreCase(""))|(semail.equalsIgnoreCase(""))|(spass.equalsIgnoreCase(""))|(sphone.equalsIgnoreCase(""))|(rpt_pswd.equalsIgnoreCase("")))
                    showToast("Please fill all required fields");
                else if(rpt_pswd.equals(spass))
                {
                    if(checkEmail(semail))
                    {
                        if(checkPhone(sphone))
                        {
                            // The password is replaced by the hex form of its encryption, and that
                            // value is what gets sent here and saved to preferences after
                            // registration; if encryption fails, encryptString returns "".
                            spass = encryptString(pass.getEditableText().toString());
                            JSONObject jsonobj = new JSONObject();
                            try {
                                jsonobj.put("qid",QUERY_REGISTRATION);
                                // The company id comes from a string resource rather than from
                                // user input.
                                jsonobj.put("uid",getString(R.string.companyID));
                                jsonobj.put("fname",sname);
                                jsonobj.put("email",semail);
                                jsonobj.put("passwd",spass);
                                jsonobj.put("phone",sphone);
                            }catch (JSONException e)
                            {
                                showToast(e.getMessage());
                            }
                            jsonQuery=jsonobj.toString();
                            showRegDialog(semail);
                            new LongOperation().execute();
                        }
                        else phone.setError("Phone number not valid!");
                    }
                    else email.setError("Email not valid!");
                }
                else rpt_pass.setError("Passwords do not match!");
            }
        });
    }

    /**
     * The phone passes when it has at least 10 characters and is not exactly "1234567890". The
     * length counts any characters, so "12345 6789" passes.
     */
    private boolean checkPhone(String sphone) {
        return sphone.length()>=10 && !sphone.equals("1234567890");
    }


    /**
     * Builds the crop dialog. Its CropImageView and AlertDialog are kept in fields so the button
     * listeners set after show() can reach them.
     */
    public void showCropDialog(Bitmap bmp) {

        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.crop_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setTitle("Crop image");
        cropImageView = promptView.findViewById(R.id.cropImageView);
        // A fixed 1:1 ratio with an oval shape gives a square crop that fits the round profile
        // image.
        cropImageView.setAspectRatio(1, 1);
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
        cropImageView.setCropShape(CropImageView.CropShape.OVAL);
        cropImageView.setImageBitmap(bmp);
        alertDialogBuilder.setCancelable(true).setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        }).setNegativeButton("Discard", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        alert = alertDialogBuilder.create();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alert.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The 400 dp height is converted to pixels for this screen's density; at a density of 2.0
        // this gives 800 px.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
        lp.height = pixels;
        alert.show();
        // The size is applied after show(), once the dialog window exists, so it takes effect on
        // the visible dialog.
        alert.getWindow().setAttributes(lp);
        // Buttons are overridden after show() so the dialog only closes when handled here
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The crop is scaled to 120 by 120 without filtering and kept in bitmap; the
                // upload waits until registration succeeds.
                Bitmap selectedImage = Bitmap.createScaledBitmap(cropImageView.getCroppedImage(), 120, 120, false);
                bitmap = selectedImage;
                profilePic.setImageBitmap(bitmap);
                // Only the filename is added now; the image data and e-mail are added to params
                // later in encodeImagetoString.
                params.put("filename", "image.png");
                pic_uploadable=true;
                alert.dismiss();
            }
        });
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case SELECT_PHOTO:
                // A cancelled pick returns a result other than RESULT_OK, and then nothing
                // happens.
                if (resultCode == RESULT_OK) {
                    try {
                        if (imageReturnedIntent == null) {
                            showToast("null intent");
                        }
                        final Uri imageUri = imageReturnedIntent.getData();
                        if (imageUri == null) {
                            showToast("null uri");
                        }
                        final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The decoder is asked to subsample the image so a large photo takes less
                        // memory before cropping.
                        options.inSampleSize = 3;
                        Bitmap selectedImage = BitmapFactory.decodeStream(imageStream, null, options);
                        imageStream.close();
                        showCropDialog(selectedImage);
                    }catch(Exception e) {
                        e.printStackTrace();
                        showToast("Error : "+e.getLocalizedMessage());
                    }
                }
                break;
        }
    }

    /**
     * On focus loss, a value shorter than 8 characters after trimming is cleared and marked with
     * an error; "  abc  " trims to 3 characters and is cleared. This replaces any focus listener
     * the field already had.
     */
    public void setMin8chars(EditText value)
    {
        final EditText editText = value;
        value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                {
                    if(editText.getText().toString().trim().length()<8)
                    {
                        // Clearing the text fires pass's text watcher, so rpt_pass's color is
                        // updated as well.
                        editText.setText("");
                        editText.setError("Enter min 8 characters");
                    }
                    else {
                        editText.setError(null);
                    }
                }
            }
        });
    }

    public void showEmailDialog(String s)
    {
        // The address is saved so that a later "email1" reply can name it in the duplicate dialog.
        string_email=s;
        mail_dialog.setMessage("Checking if "+s+" already exists...");
        mail_dialog.show();
    }
    public void showRegDialog(String s)
    {
        mail_dialog.setMessage("Registering "+s+"...");
        mail_dialog.show();
    }

    public void showFinDialog()
    {
        mail_dialog.setMessage("Finalizing...");
        mail_dialog.show();
    }

    public void showResendDialog()
    {
        mail_dialog.setMessage("Resending code...");
        mail_dialog.show();
    }
    public void hideDialog()
    {
        // Cancelling hides the shared dialog, whichever step's message it was showing.
        mail_dialog.cancel();
    }


    public void showDuplicateDialog(String mailid)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(mailid+" already has an account.");

        // "Sign in" closes this screen and returns to the one that opened it.
        alertDialogBuilder.setPositiveButton("Sign in",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });

        // "Use other e-mail" clears the field so another address can be entered and checked again.
        alertDialogBuilder.setNegativeButton("Use other e-mail",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        email.setText("");
                    }
                });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows the code prompt. vid is the expected code, compared against the typed text ignoring
     * case, and semail must already be set by the register click.
     */
    public void showVerificationDialog(String vid)
    {
        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.email_verification_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        final EditText editText = promptView.findViewById(R.id.editText_verifiction);
        final TextView textView = promptView.findViewById(R.id.textView_verification);
        textView.setText("Please enter the 4 digit verification code sent to " + semail+".\n\nMake sure to check the spam folder if not found in inbox.");

        // set dialog message
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton("Verify",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                .setNegativeButton("Resend Code", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        // Verify keeps the dialog open, so a wrong code can be retyped. A match sends qid "5", and
        // the "successful" reply closes the screen.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enteredPIN = editText.getEditableText().toString();
                if (enteredPIN.equalsIgnoreCase(vid)) {
                    JSONObject jsonobj = new JSONObject();
                    try {
                        jsonobj.put("qid","5");
                        jsonobj.put("email",semail);
                    }catch (JSONException e)
                    {
                        showToast(e.getMessage());
                    }
                    jsonQuery=jsonobj.toString();
                    showFinDialog();
                    new LongOperation().execute();
                } else {
                    showToast("Wrong Pin Entered");
                }
            }
        });
        // Resend sends qid "10" and dismisses this dialog; a "resent" reply opens a new one with
        // the new code.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonobj = new JSONObject();
                try {
                    jsonobj.put("qid","10");
                    jsonobj.put("email",semail);
                }catch (JSONException e)
                {
                    showToast(e.getMessage());
                }
                jsonQuery=jsonobj.toString();
                showResendDialog();
                new LongOperation().execute();
                alert.dismiss();
            }
        });

    }

    public boolean checkEmail(String email) {
        // An empty string returns false straight away; anything else must match the platform's
        // e-mail address pattern.
        return email.equalsIgnoreCase("")?false:Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Encrypts with SecretMF and hex-encodes the bytes. On any exception, it prints the stack
     * trace and returns "".
     */
    public String encryptString(String s)
    {
        SecretMF sec_instance= new SecretMF();
        String encrypt = "";
        try {
            encrypt=SecretMF.bytesToHex(sec_instance.encrypt(s));
        }catch(Exception e)
        {e.printStackTrace();}
        return encrypt;
    }
    /**
     * The inverse of encryptString for server-supplied codes: the decrypted bytes become a String
     * with the platform's default charset, and any failure yields "".
     */
    public String decryptString(String s)
    {
        SecretMF sec_instance= new SecretMF();
        String decrypt = "";
        try {
            decrypt=new String(sec_instance.decrypt(s));
        }catch(Exception e)
        {e.printStackTrace();}
        return decrypt;
    }

    public void hideKeyboard()
    {
        // The keyboard is hidden through the focused view's window token; when nothing has focus,
        // it does nothing.
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showToast(final String text) {
        // Posting to the UI thread lets callers use this from any thread. The "" prefix makes a
        // null text show as "null" instead of failing.
        this.runOnUiThread(new Runnable() {

            public void run() {
                Toast.makeText(RegisterActivity.this, "" + text, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    public void uploadImage(){
        // A new progress dialog is made on each call and is dismissed by either upload callback.
        prgDialog = new ProgressDialog(this);
        if (bitmap !=null) {
            prgDialog.setMessage("Processing and uploading image...");
            prgDialog.show();
            encodeImagetoString();
        }else {
            showToast("You must select image from gallery before you try to upload");
        }
    }

    public void encodeImagetoString() {
        new AsyncTask<Void, Void, String>() {

            protected void onPreExecute() {

            };

            @Override
            protected String doInBackground(Void... params) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                // PNG is lossless, so the quality value of 50 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);

                byte[] byte_arr = stream.toByteArray();

                // The encoded image is passed to onPostExecute through the field, not through the
                // task's return value.
                encodedString = Base64.encodeToString(byte_arr, Base64.DEFAULT);

                return "";
            }

            @Override
            protected void onPostExecute(String msg) {
                // These puts run on the UI thread after encoding, so the upload only starts once
                // params is complete.
                params.put("image", encodedString);
                params.put("email",semail);
                triggerImageUpload();
            }
        }.execute(null, null, null);
    }
    public void triggerImageUpload() {
        makeHTTPCall();
    }
    // Make Http call to upload Image to Php server
    public void makeHTTPCall() {
        AsyncHttpClient client = new AsyncHttpClient();
        // The success and failure callbacks both dismiss the upload dialog and then ask for the
        // verification code.
        client.post("http://upload-host.example/app/upload_image.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headerArray, byte[] responseBody) {
                prgDialog.dismiss();
                showVerificationDialog(verification_code);
            }

            @Override
            public void onFailure(int statusCode, Header[] headerArray, byte[] responseBody, Throwable e) {
                prgDialog.dismiss();
                // 404 and 500 get their own messages; any other status, including a failed
                // connection, shows the numeric code.
                if (statusCode == 404) {
                    Toast.makeText(getApplicationContext(),"Requested resource not found", Toast.LENGTH_LONG).show();
                }
                else if (statusCode == 500) {
                    Toast.makeText(getApplicationContext(),"Something went wrong at server end", Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getApplicationContext(),"Connection error! "+statusCode, Toast.LENGTH_LONG).show();
                }
                // The account is registered already: its code is asked for all the same.
                showVerificationDialog(verification_code);
            }
        });
    }
    /**
     * Sends one query and acts on the reply; a new instance is made for each step because an
     * AsyncTask can run only once.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {
        // The query as it is when the task is made: the field may change before the task runs.
        String query = jsonQuery;
        /**
         * These keys name the values saved to the "profile" preferences after a successful
         * registration.
         */
        String PREF_SAVED_PASS = "pass";
        String PREF_SAVED_MAIL = "mail";
        String PREF_SAVED_NAME = "name";

        @Override
        protected String doInBackground(String... params) {
            JsonData jsonData = new JsonData(RegisterActivity.this);
            // The network exchange runs in the background; the reply string comes back to
            // onPostExecute on the UI thread.
            return jsonData.sendReceiveRegistrationData(query);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result becomes "null" and falls through to the connection error branch.
            String s=("" + result).trim();
            if(s.startsWith("email"))
            {
                hideDialog();
                // "email1" means the address is taken; "email2" only hides the dialog, which
                // leaves the user free to go on.
                if (s.equalsIgnoreCase("email1")) {
                    hideKeyboard();
                    showDuplicateDialog(string_email);
                }
                else if (s.equalsIgnoreCase("email2")) {
                }
            }
            else if(s.startsWith("regsuccess"))
            {
                hideDialog();
                // "regsuccess" has 10 characters, so a reply of "regsuccessXYZ" gives "XYZ", the
                // encrypted verification code.
                String code = s.substring(10);
                SharedPreferences.Editor editor = getSharedPreferences(PROFILE_PREFS, MODE_PRIVATE).edit();
                editor.putString(PREF_SAVED_MAIL,semail);
                // spass holds the encrypted hex form set by the register click, so that form is
                // what gets saved.
                editor.putString(PREF_SAVED_PASS,spass);
                editor.putString(PREF_SAVED_NAME,sname);
                // commit() writes the preferences synchronously before the flow goes on.
                editor.commit();
                // The code is saved in the field because the upload callbacks open the
                // verification dialog later and need it.
                verification_code=decryptString(code).trim();
                if(pic_uploadable)
                    uploadImage();
                else showVerificationDialog(verification_code);
            }
            else if(s.startsWith("successful"))
            {
                hideDialog();
                showToast("Successfully created new account!");
                finish();
            }
            else if(s.startsWith("resent"))
            {
                // "resent" has 6 characters; the rest is the new encrypted code, which goes
                // straight to the new dialog and leaves verification_code as it was.
                String code = s.substring(6);
                hideDialog();
                showToast("New code sent to "+semail);
                showVerificationDialog(decryptString(code).trim());
            }
            else {
                hideDialog();
                showToast("Connection error, please check your internet and try again!");
            }
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

}
