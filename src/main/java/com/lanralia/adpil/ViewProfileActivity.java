/*
 * Displays a profile built from the name and email in the launching intent, loads the profile
 * picture named by that email with Picasso, and lets the user replace, crop, upload or remove it,
 * verify the email with a code, open the address list, or clear the saved mail, password and name.
 * Server queries other than the upload share one path: a method puts a qid and the email into a
 * JSON object, stores its text in jsonQuery, then starts a LongOperation that sends it through
 * JsonData and branches on the start of the reply text. The picture upload is a chain: picker
 * result, crop dialog, scaled bitmap in the bitmap field, Base64 encoding off the UI thread, then
 * a form POST of params with AsyncHttpClient. After the server changes the picture, the code
 * reloads it into profileTarget.
 */
package com.lanralia.adpil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.theartofdev.edmodo.cropper.CropImageView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.extras.Base64;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ViewProfileActivity extends AppCompatActivity {

    /**
     * Keys inside the PROFILE_PREFS preferences file; the logout handler writes empty strings
     * under all three.
     */
    String PREF_SAVED_PASS = "pass";
    String PREF_SAVED_MAIL = "mail";
    String PREF_SAVED_NAME = "name";
    String PROFILE_PREFS = "profile";

    /**
     * Crop dialog made by showCropDialog; the Save and Discard listeners set after show() dismiss
     * it through this field.
     */
    AlertDialog alert;

    private CropImageView cropImageView;

    ImageView headerImageView;

    TextView prof_name;
    TextView prof_email;
    TextView prof_verify;

    Button log_out;

    Button my_addresses;

    /**
     * sname and semail come from the launching intent, and semail keys every server query and the
     * picture URL; vcode is assigned only from a reply starting with vstatus0.
     */
    String sname, semail, vcode;

    /**
     * Request code for the photo picker, matched again in onActivityResult.
     */
    private final int SELECT_PHOTO = 1;

    CircleImageView prof_img;
    // Picasso holds its Target weakly: kept here while the profile picture loads.
    Target profileTarget;

    ProgressDialog prgDialog;
    /**
     * Upload form shared by the crop, encoding and POST steps: Save puts the filename, the
     * encoding task puts the image and email, then makeHTTPCall sends it.
     */
    RequestParams params;
    /**
     * The 120 by 120 cropped picture to upload; it stays null until the first Save in the crop
     * dialog, which uploadImage checks.
     */
    Bitmap bitmap;
    /**
     * Base64 text written in doInBackground and read in onPostExecute, which AsyncTask runs on the
     * UI thread after the background step returns.
     */
    String encodedString;

    /**
     * One spinner reused for the finishing and resending verification requests; hideDialog closes
     * it.
     */
    ProgressDialog mail_dialog;

    /**
     * Every query method must assign this before it constructs a LongOperation, since the task
     * reads it only at construction.
     */
    String jsonQuery = "", v_code = "done";

    /**
     * Moves the layout down by the status bar height. The platform dimension is looked up by name;
     * if it is not found the id is 0 and the margin stays 0. The cast needs the layout's parent to
     * be a CoordinatorLayout, and setting the params again makes the view lay out with the new top
     * margin.
     */
    public void fixStatusBarHeight(NestedScrollView layout) {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) layout.getLayoutParams();
        params.setMargins(0, result, 0, 0);
        layout.setLayoutParams(params);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its font settings apply to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On KitKat the translucent status flag is cleared so the status bar does not overlap the
        // content.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.user_profile);

        Toolbar toolbar = findViewById(R.id.MyToolbarProfile);
        toolbar.bringToFront();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // ARGB colour with alpha 0x20, 32 of 255, so the status bar is roughly 12.5 percent
            // black over the header.
            getWindow().setStatusBarColor(Color.parseColor("#20000000"));
        }

        // Created once here; showFinDialog and showResendDialog only change its message before
        // showing it.
        mail_dialog = new ProgressDialog(this);
        mail_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mail_dialog.setIndeterminate(true);

        // A missing extra gives null: the text view then shows nothing and the picture URL
        // contains the word null.
        Intent i = getIntent();
        sname = i.getStringExtra("name");
        semail = i.getStringExtra("email");

        headerImageView = findViewById(R.id.prof_header);
        prof_email = findViewById(R.id.profile_email);
        prof_name = findViewById(R.id.profile_name);
        prof_verify = findViewById(R.id.profile_verify);
        prof_img = findViewById(R.id.profile_profile_pic);
        log_out = findViewById(R.id.profile_logout);
        my_addresses = findViewById(R.id.profile_manage_addresses);

        my_addresses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ViewProfileActivity.this, AddressesActivity.class);
                startActivity(i);
            }
        });

        prof_name.setText(sname);
        prof_email.setText(semail);

        // Must exist before the Save button or encoding task puts values into it.
        params = new RequestParams();

        NestedScrollView scrollView = findViewById(R.id.prof_scroll);
        // Runs after setContentView so the scroll view and its layout params already exist.
        fixStatusBarHeight(scrollView);

        prof_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfPicDialog();
            }
        });

        // Loads the picture named by the email. NO_CACHE skips the HTTP disk cache so a recent
        // upload is fetched, while the memory cache can still answer. A loaded bitmap sets both
        // header and round image; failure or loading only sets the round image. The Target is
        // stored in profileTarget as it is passed in.
        Picasso.with(this)
                .load("http://app-host.example/app/users/profile_img/" + semail + ".png")
                .placeholder(R.drawable.ic_user_default)
                .error(R.drawable.ic_user_default)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(profileTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom from) {
                        setProfileImages(b);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        prof_img.setImageDrawable(errorDrawable);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        prof_img.setImageDrawable(placeHolderDrawable);
                    }
                });

        // The verify button stays hidden until a vstatus0 reply shows it, and that branch assigns
        // vcode first, so its click handler sees vcode already set.
        prof_verify.setVisibility(View.GONE);
        checkVstatus();
        prof_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // vcode is trimmed because it is a decrypted string that may carry surrounding
                // whitespace.
                showVerificationDialog(vcode.trim());
            }
        });

        log_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwrites the saved mail, password and name with empty strings; commit writes
                // synchronously, so the values are stored before the toast and finish.
                SharedPreferences prefs;
                prefs = getSharedPreferences(PROFILE_PREFS, MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();

                prefsEditor.putString(PREF_SAVED_MAIL, "");
                prefsEditor.putString(PREF_SAVED_PASS, "");
                prefsEditor.putString(PREF_SAVED_NAME, "");
                prefsEditor.commit();
                showToast("Logged out successfully!");
                finish();
            }
        });

    }

    /**
     * The header gets BlurBuilder's result for the bitmap while the round view gets the bitmap
     * itself, so both change together.
     */
    private void setProfileImages(Bitmap bitmap) {
        Bitmap blurredBitmap = BlurBuilder.blur(this, bitmap);
        headerImageView.setImageBitmap(blurredBitmap);
        prof_img.setImageBitmap(bitmap);
    }

    /**
     * Three-way choice: pick a new picture, do nothing, or ask the server to delete the current
     * one.
     */
    void showProfPicDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage("What would you like to do?");
        alertDialogBuilder.setPositiveButton("Change Profile Picture", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Intent photoPickerIntent = new Intent();

                // Before KitKat the pick intent also asks the picking app for a square 240 by 240
                // crop; the returned image still goes through the crop dialog here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    photoPickerIntent.putExtra("crop", "true");
                    photoPickerIntent.putExtra("aspectX", 1);
                    photoPickerIntent.putExtra("aspectY", 1);
                    photoPickerIntent.putExtra("outputX", 240);
                    photoPickerIntent.putExtra("outputY", 240);
                } else {
                    // From KitKat on, the user picks from the shared external image store and
                    // cropping is left to the crop dialog.
                    photoPickerIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                // The chosen image comes back in onActivityResult under SELECT_PHOTO.
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            }
        });

        // The empty handler still closes the dialog, since AlertDialog buttons dismiss it by
        // default.
        alertDialogBuilder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });

        alertDialogBuilder.setNegativeButton("Remove Profile Picture", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                deleteProfilePic();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Shows the decoded picture in a CropImageView fixed to a 1:1 oval frame. Save crops, scales
     * and starts the upload; Discard only closes. The view is kept in the cropImageView field
     * because the Save listener reads it after the dialog is shown.
     */
    public void showCropDialog(Bitmap bmp) {

        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.crop_dialog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setTitle("Crop image");

        cropImageView = promptView.findViewById(R.id.cropImageView);
        cropImageView.setAspectRatio(1, 1);
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
        cropImageView.setCropShape(CropImageView.CropShape.OVAL);

        cropImageView.setImageBitmap(bmp);

        alertDialogBuilder.setCancelable(true)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Replaced after show() so the click is handled there
                    }
                })
                .setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Replaced after show() so the click is handled there
                    }
                });

        alert = alertDialogBuilder.create();

        // Copies the window attributes, then sets full width and a 400 dp height; on a screen with
        // density 2.0 that is 800 pixels.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alert.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                400, this.getResources().getDisplayMetrics());
        lp.height = pixels;

        // show() must come first: the dialog's buttons exist only after it is shown, so getButton
        // would return null before this.
        alert.show();
        alert.getWindow().setAttributes(lp);

        // Setting the listener on the button itself replaces the default handler that dismisses
        // the dialog, so this code decides when it closes.
        Button pos = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bitmap croppedImage = cropImageView.getCroppedImage();

                // Scales the crop to exactly 120 by 120 pixels without filtering, whatever size
                // the user selected.
                Bitmap selectedImage = Bitmap.createScaledBitmap(croppedImage, 120, 120, false);

                bitmap = selectedImage;

                params.put("filename", "image.png");

                alert.dismiss();

                uploadImage();
            }
        });

        Button neg = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });

    }

    /**
     * Handles only SELECT_PHOTO: it decodes the picked image from its content Uri and opens the
     * crop dialog with it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case SELECT_PHOTO:
                // A cancelled pick returns another result code and is ignored.
                if (resultCode == RESULT_OK) {
                    try {
                        // A picker can return no intent or an intent without data; each case shows
                        // its own toast and stops.
                        if (imageReturnedIntent == null) {
                            showToast("Error 690 bro! Please try again");
                            return;
                        }
                        Uri imageUri = (imageReturnedIntent.getData());
                        if (imageUri == null) {
                            showToast("Error 691 bro! Please try again");
                            return;
                        }
                        final InputStream imageStream = getContentResolver().openInputStream(imageUri);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Asks the decoder to subsample the image, so a large photo is held with
                        // far fewer pixels before cropping.
                        options.inSampleSize = 3;

                        Bitmap selectedImage = BitmapFactory.decodeStream(imageStream, null, options);
                        // The stream is closed after decoding, since the bitmap no longer needs
                        // it.
                        imageStream.close();

                        showCropDialog(selectedImage);
                    } catch (Exception e) {
                        // Any failure, such as a Uri the content resolver cannot open, ends in a
                        // toast with the exception's message.
                        e.printStackTrace();
                        showToast("Error : " + e.getLocalizedMessage());
                    }
                }
        }
    }

    /**
     * Makes a new progress dialog on each call; it is shown before encoding and hidden by either
     * HTTP callback in makeHTTPCall.
     */
    public void uploadImage() {

        prgDialog = new ProgressDialog(this);

        if (bitmap != null) {
            prgDialog.setMessage("Processing and uploading image...");
            prgDialog.show();
            encodeImagetoString();
        } else {
            showToast("No image selected!");
        }
    }

    /**
     * Compresses and Base64-encodes the bitmap field in the background, then on the UI thread adds
     * the image and email to params and starts the POST.
     */
    public void encodeImagetoString() {
        new AsyncTask<Void, Void, String>() {

            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(Void... params) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Compression runs off the UI thread because encoding a bitmap can be slow.
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);

                byte[] byte_arr = stream.toByteArray();

                encodedString = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                // The return value is unused; the result travels through encodedString.
                return "";
            }

            @Override
            protected void onPostExecute(String msg) {
                // onPostExecute runs on the UI thread, so params is filled and the request started
                // from there.
                params.put("image", encodedString);
                params.put("email", semail);
                triggerImageUpload();
            }
        }.execute(null, null, null);
    }

    /**
     * Only forwards to makeHTTPCall.
     */
    public void triggerImageUpload() {
        makeHTTPCall();
    }

    /**
     * Posts params as a form; both callbacks hide prgDialog, and success reloads the picture.
     */
    public void makeHTTPCall() {
        AsyncHttpClient client = new AsyncHttpClient();

        client.post("http://app-host.example/app/upload_image.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Success is decided by the HTTP status alone; the response body is not read.
                prgDialog.hide();
                showToast("Profile picture successfully changed!");
                // Invalidating the URL drops Picasso's memory copy, so the reload fetches the new
                // upload.
                Picasso.with(ViewProfileActivity.this).invalidate("http://app-host.example/app/users/profile_img/" + semail + ".png");
                Picasso.with(ViewProfileActivity.this)
                        .load("http://app-host.example/app/users/profile_img/" + semail + ".png")
                        .placeholder(R.drawable.ic_user_default)
                        .error(R.drawable.ic_user_default)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(profileTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom from) {
                                setProfileImages(b);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                prof_img.setImageDrawable(errorDrawable);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                prof_img.setImageDrawable(placeHolderDrawable);
                            }
                        });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                prgDialog.hide();
                // 404 and 500 get their own messages; any other status, including failures without
                // a server reply, shows the connection message.
                if (statusCode == 404) {
                    Toast.makeText(getApplicationContext(), "Requested resource not found", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(getApplicationContext(), "Server error, please try later!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Connection error, please try later!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Asks for the code sent to the email and compares it with vid locally. On a match it sends
     * the finishing query; Resend sends another query and closes this dialog, and the reply
     * reopens a fresh one with the new code.
     */
    public void showVerificationDialog(final String vid) {
        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.email_verification_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        final EditText editText = promptView.findViewById(R.id.editText_verifiction);
        final TextView textView = promptView.findViewById(R.id.textView_verification);

        // The message names the email the code was sent to.
        textView.setText("Please enter the 4 digit verification code sent to " + semail + ".\n\nMake sure to check the spam folder if not found in inbox.");

        alertDialogBuilder.setCancelable(true)
                .setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Replaced after show() so the click is handled there
                    }
                })
                .setNegativeButton("Resend Code", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Replaced after show() so the click is handled there
                    }
                });

        // This local alert is separate from the field of the same name used by the crop dialog.
        final AlertDialog alert = alertDialogBuilder.create();

        alert.show();

        // As in the crop dialog, these listeners are set after show() so a wrong code leaves the
        // dialog open.
        Button pos = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comparison ignores case, so an entry of ab12 matches a code of AB12.
                String enteredPIN = editText.getEditableText().toString();
                if (enteredPIN.equalsIgnoreCase(vid)) {
                    JSONObject jsonobj = new JSONObject();
                    try {
                        jsonobj.put("qid", "5");
                        jsonobj.put("email", semail);
                    } catch (JSONException e) {
                        showToast(e.getMessage());
                    }
                    jsonQuery = jsonobj.toString();

                    // The verify dialog is not dismissed here; a reply starting with successful
                    // hides the spinner and finishes the whole activity.
                    showFinDialog();
                    new LongOperation().execute();
                } else {
                    showToast("Wrong Pin Entered");
                }
            }
        });

        Button neg = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the query with qid 10, shows the resending spinner, then closes this
                // dialog.
                JSONObject jsonobj = new JSONObject();
                try {
                    jsonobj.put("qid", "10");
                    jsonobj.put("email", semail);
                } catch (JSONException e) {
                    showToast(e.getMessage());
                }
                jsonQuery = jsonobj.toString();

                // A reply starting with resent later closes this spinner and opens a new
                // verification dialog.
                showResendDialog();
                new LongOperation().execute();
                alert.dismiss();
            }
        });
    }

    /**
     * Sends the qid 3 query at start-up; a reply starting with vstatus0 stores the code and shows
     * the verify button.
     */
    private void checkVstatus() {
        JSONObject jsonSelect = new JSONObject();
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("qid", "3");
            jsonobj.put("email", semail);
        } catch (JSONException e) {
            showToast(e.getMessage());
        }
        jsonQuery = jsonobj.toString();
        new LongOperation().execute();
    }

    /**
     * Sends the qid 12 query; the profdeleted and profdelfail replies are handled in
     * LongOperation.
     */
    private void deleteProfilePic() {
        JSONObject jsonSelect = new JSONObject();
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("qid", "12");
            jsonobj.put("email", semail);
        } catch (JSONException e) {
            showToast(e.getMessage());
        }
        jsonQuery = jsonobj.toString();
        new LongOperation().execute();
    }

    /**
     * Runs one query off the UI thread and acts on the reply on the UI thread. Replies are matched
     * in order: resent, profdeleted, profdelfail, successful, vstatus, then anything else as a
     * connection error.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {
        // The query as it is when the task is made: the field may change before the task runs.
        String query = jsonQuery;

        @Override
        protected String doInBackground(String... params) {
            // JsonData does the network exchange here, on the background thread.
            JsonData jsonData = new JsonData(ViewProfileActivity.this);
            return jsonData.sendReceiveRegistrationData(query);
        }

        @Override
        protected void onPostExecute(String result) {
            // Concatenation turns a null result into the text null, which matches no branch and
            // reaches the connection error.
            String s = "" + result;
            s = s.trim();
            // The code follows the six letters of resent: a reply of resentABC decrypts ABC.
            if (s.startsWith("resent")) {
                String code = s.substring(6);
                hideDialog();
                showToast("New code sent to " + semail);
                showVerificationDialog(decryptString(code).trim());

            } else if (s.equals("profdeleted")) {
                // Reloads the picture with both caches skipped. onBitmapLoaded does nothing, so
                // only the failure and placeholder callbacks change the views.
                showToast("Profile picture deleted successfully!");
                Picasso.with(ViewProfileActivity.this).invalidate("http://app-host.example/app/users/profile_img/" + semail + ".png");
                Picasso.with(ViewProfileActivity.this)
                        .load("http://app-host.example/app/users/profile_img/" + semail + ".png")
                        .placeholder(R.drawable.ic_user_default)
                        .error(R.drawable.ic_user_default)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(profileTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom from) {

                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                prof_img.setImageDrawable(errorDrawable);
                                headerImageView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(ViewProfileActivity.this, R.color.colorPrimary)));
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                prof_img.setImageDrawable(placeHolderDrawable);
                                headerImageView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(ViewProfileActivity.this, R.color.colorPrimary)));
                            }
                        });
                // The default icon and the plain primary-colour header are set at once, whatever
                // the reload does.
                prof_img.setImageResource(R.drawable.ic_user_default);
                headerImageView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(ViewProfileActivity.this, R.color.colorPrimary)));

            } else if (s.equals("profdelfail")) {
                showToast("Profile picture delete failed, please try later!");

            } else if (s.startsWith("successful")) {
                // Only the finishing and resending paths show mail_dialog, so hideDialog is called
                // in branches that follow them.
                hideDialog();
                showToast("Account successfully verified!");
                finish();

            } else if (s.startsWith("vstatus")) {
                // vstatus0 is eight characters, so a reply of vstatus0XYZ decrypts XYZ; any other
                // reply starting with vstatus hides the button.
                if (s.startsWith("vstatus0")) {
                    vcode = decryptString(s.substring(8));
                    prof_verify.setVisibility(View.VISIBLE);
                } else {
                    prof_verify.setVisibility(View.GONE);
                }
            } else {
                // Any reply not matched above, including an empty one, is treated as a connection
                // error.
                hideDialog();
                showToast("Connection error, please check your internet and try again!");
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

    }

    /**
     * Shown while the finishing query runs; closed by hideDialog in onPostExecute.
     */
    public void showFinDialog() {
        mail_dialog.setMessage("Finalizing...");
        mail_dialog.show();
    }

    /**
     * Shown while the resend query runs; closed when the resent reply arrives.
     */
    public void showResendDialog() {
        mail_dialog.setMessage("Resending code...");
        mail_dialog.show();
    }

    /**
     * cancel closes the shared spinner in any of its uses.
     */
    public void hideDialog() {
        mail_dialog.cancel();
    }

    /**
     * Passes s to SecretMF.decrypt and wraps the result in a new String; any exception is printed
     * and the empty string returned.
     */
    public String decryptString(String s) {
        SecretMF secretMF = new SecretMF();
        String decrypted = "";
        try {
            // A failed decrypt leaves decrypted unchanged.
            decrypted = new String(secretMF.decrypt(s));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * Runs on the UI thread through runOnUiThread, so it can be called from any thread.
     */
    public void showToast(final String text) {
        ViewProfileActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                // Concatenation turns a null text into the word null instead of failing.
                Toast.makeText(ViewProfileActivity.this, "" + text, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
