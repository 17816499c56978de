/*
 * Shows a business's contact details and a message form inside a fragment of MainActivity. The
 * details come from a cache file when one can be read; otherwise ContactInfo fetches them in the
 * background, caches the text, and parseData fills the four text views. The send button collects
 * name, email and message into a JSON query, and LongOperation posts it while a progress dialog is
 * shown until the reply arrives. Touching the email field asks for the accounts permission and
 * offers device account names that look like email addresses as suggestions.
 */
package com.lanralia.adpil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends Fragment {

    public Toolbar toolbar;
    public AppCompatActivity activity;

    TextView address, e_mail, phone, mobile;

    EditText edit_name, edit_message;
    AutoCompleteTextView edit_email;

    Button send;
    View v;

    /**
     * Refilled from the form on each send tap; the "" + prefix keeps the values non-null.
     */
    String name = "", email = "", message = "";

   LinearLayout dataLayout;

    private ProgressBar loadingCircle;

    /**
     * Built on the main thread before LongOperation starts and read in its doInBackground; a
     * second tap before the first send finishes overwrites it.
     */
    String jsonQuery;

    /**
     * Counts consecutive incomplete send attempts; a successful send does not reset it.
     */
    int comeonbro = 0;

    ProgressDialog sending_dialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.contact_layout, container, false);

        toolbar = v.findViewById(R.id.MyToolbarContact);
        // The host must be an AppCompatActivity, and calls further down also require it to be a
        // MainActivity.
        activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle("");

        if (activity.getSupportActionBar() != null) {
            ((MainActivity) getActivity()).setDrawerToggle(toolbar);
        }

        send=v.findViewById(R.id.contact_send_btn);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideKeyboard();

                // edit_name, edit_email and edit_message are assigned further down in this method,
                // which works because a click can only arrive after onCreateView has returned.
                name=""+edit_name.getEditableText().toString();
                email=""+edit_email.getEditableText().toString();
                message=""+edit_message.getEditableText().toString();

                // Only checks that the three fields are non-empty; checkEmail is not applied to
                // the address here.
                if(!name.equals("") && !email.equals("") && !message.equals("")){
                    showSendingDialog();
                    JSONObject jsonobj = new JSONObject();
                    try {
                        jsonobj.put("qid","13");
                        jsonobj.put("uid",getString(R.string.companyID));
                        jsonobj.put("email",email);
                        jsonobj.put("name",name);
                        jsonobj.put("message",message);
                    } catch (JSONException e) {
                        ((MainActivity)getActivity()).showToast(e.getMessage());
                    }
                    // If a put above threw, the query is still sent, holding only the keys added
                    // before the failure.
                    jsonQuery = jsonobj.toString();
                    new LongOperation().execute();
                }
                else{
                    // Trace: attempts one to three show the fill-in message, and the fourth shows
                    // a second message. The fifth resets the counter to 0, shows a third message
                    // and finishes the activity.
                    if(comeonbro<3) {
                        comeonbro++;
                        ((MainActivity) getActivity()).showShortToast("Please fill in all the details!");
                    }
                    else if(comeonbro==3){
                        comeonbro++;
                        ((MainActivity) getActivity()).showShortToast("Come on bro!");
                    }
                    else if(comeonbro==4){
                        comeonbro=0;
                        ((MainActivity) getActivity()).showShortToast("I'm done bitch!!!!!!!!!!!!!");
                        getActivity().finish();
                    }
                }

            }
        });

        edit_name=v.findViewById(R.id.contact_full_name);
        edit_email=v.findViewById(R.id.contact_e_mail);
        // Returning false lets the field still take the touch for focus and typing after the
        // permission check.
        edit_email.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                checkAccountsPermission();
                return false;
            }
        });

        address = v.findViewById(R.id.txt_contact_address);
        e_mail = v.findViewById(R.id.txt_contact_email);
        phone = v.findViewById(R.id.txt_contact_phone);
        mobile = v.findViewById(R.id.txt_contact_mobile);
        // Prefills name and email from MainActivity's pname and pmail fields.
        edit_name.setText(((MainActivity)getActivity()).pname);
        edit_email.setText(((MainActivity)getActivity()).pmail);

        edit_message=v.findViewById(R.id.contact_text_message);
        edit_message.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keeps the parent from taking the drag while the finger is on the message field
                // and hands it back on ACTION_UP, so the multi-line field can scroll its own text.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        // Built once per view creation; showSendingDialog shows it and LongOperation cancels it on
        // any reply.
        sending_dialog = new ProgressDialog(getActivity());
        sending_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        sending_dialog.setMessage("Sending message...");
        sending_dialog.setIndeterminate(true);

        loadingCircle=v.findViewById(R.id.loadingCircle);
        dataLayout=v.findViewById(R.id.contact_data);

        // readFromCache returns the literal text "null" when the file can't be read. A cached
        // value always ends in a newline, so real content never equals it.
        String resultCache=readFromCache();
        if(resultCache.equals("null")) {
            showLoadingSituation();
            new ContactInfo().execute();
        }
        else
            parseData(resultCache);

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.animate_list);
        v.startAnimation(animation);
        return v;
    }

    /**
     * setAccountsList runs right away rather than after the permission answer (request code 2), so
     * the suggestions use whatever access exists at that moment.
     */
    private void checkAccountsPermission() {
        //Accounts permission
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            showToast("Please allow accounts access to show Email-ID suggestions");
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.GET_ACCOUNTS}, 2);
        }
        setAccountsList();
    }

    void setAccountsList() {
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        // The HashSet drops duplicate addresses, so the dropdown order follows the set rather than
        // the account order.
        Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts) {
            if (checkEmail(account.name))
                emailSet.add(account.name);
        }
        edit_email.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(emailSet)));
    }

    /**
     * Drops the cached copy and shows the spinner before fetching, so parseData fills the views
     * from fresh data.
     */
    public void refreshData(){
        showLoadingSituation();
        deleteCache();
        new ContactInfo().execute();
    }

    public void showLoadingSituation(){
        loadingCircle.setVisibility(View.VISIBLE);
        dataLayout.setVisibility(View.GONE);
    }

    public void showLoadedSituation(){
        loadingCircle.setVisibility(View.GONE);
        dataLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Writes to cacheDir/app_directory/ccontact with the platform default charset; mkdir creates
     * only that one directory level, and failures are only printed.
     */
    private void saveToCache(String data) {
        try {
            File cacheDir = new File(getActivity().getCacheDir(), "app_directory");
            if (!cacheDir.exists())
                cacheDir.mkdir();
            FileOutputStream fos = new FileOutputStream(new File(cacheDir, "ccontact"));
            fos.write(data.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads line by line and appends '\n' after each line, so the returned text always gains a
     * trailing newline, which the JSON parser ignores.
     */
    private String readFromCache() {
        try {
            File cacheDir = new File(getActivity().getCacheDir(), "app_directory");
            FileInputStream fis = new FileInputStream(new File(cacheDir, "ccontact"));
            BufferedReader r = new BufferedReader(new InputStreamReader(fis));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            r.close();
            return total.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "null";
    }

    /**
     * Ignores the boolean result of delete; a missing file is not an error.
     */
    void deleteCache() {
        File cacheDir = new File(getActivity().getCacheDir(), "app_directory");
        new File(cacheDir, "ccontact").delete();
    }

    public class ContactInfo extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Any exception in the fetch leaves res as "", which onPostExecute caches and
            // parseData then rejects and deletes.
            String res = "";

            try {
                JsonData jsonData = new JsonData(getActivity());
                res = jsonData.getContactData();
            } catch (Exception e) {

            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            // The user may have left the screen while the fetch ran; then nothing is shown or kept.
            if (getActivity() == null)
                return;
            // "" + result turns a null into the text "null". The result is cached before parsing,
            // and parseData drops the copy again when it fails, so later opens fetch anew.
            result = ("" + result).trim();
            saveToCache(result);
            parseData(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Shows the data layout first, so the spinner goes away even when parsing fails. Each entry of
     * contact_info overwrites the same four views, so the last entry is the one shown.
     */
    public void parseData(String result) {
        showLoadedSituation();
        try {
            final JSONArray posts = new JSONObject(result).getJSONArray("contact_info");
            for (int x = 0; x < posts.length(); x++) {
                JSONObject data = posts.getJSONObject(x);
                address.setText("" + data.getString("address"));
                e_mail.setText("" + data.getString("email"));
                phone.setText("" + data.getString("phone1"));
                mobile.setText("" + data.getString("phone2"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A copy that can't be shown is dropped, so the next open fetches again.
            deleteCache();
        }
    }

    /**
     * Rejects the empty string before applying the platform's email address pattern.
     */
    public boolean checkEmail(String email) {
        if(email.equalsIgnoreCase(""))
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    void showSendingDialog(){
        sending_dialog.show();
    }

    void hideSendingDialog(){
        sending_dialog.cancel();
    }

    public class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Do your long operations here and return the result

            JsonData jsonData = new JsonData(getActivity());
            // The reply is expected to be the text "sent" on success.
            return jsonData.sendReceiveRegistrationData(jsonQuery);
        }

        @Override
        protected void onPostExecute(String result) {
            // The user may have left the screen while the message was sent; then nothing is shown.
            if (getActivity() == null)
                return;
            // execution of result of Long time consuming operation
            result = ""+result;
            result = result.trim();
            // Only the exact text "sent" after trimming counts as success; a null reply becomes
            // "null" and shows the error toast.
            if(result.equals("sent")){
                showToast("Sent successfully");
                hideSendingDialog();
            }else{
                showToast("Error, please try again!");
                hideSendingDialog();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    //Hides keyboard
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Passes a null token when nothing has focus; any exception from the input method is
            // ignored.
            imm.hideSoftInputFromWindow((activity.getCurrentFocus() == null) ? null : activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {

        }
    }

    /**
     * Posts the toast to the UI thread so it can be called from any thread, but getActivity must
     * still be non-null when the call is made.
     */
    public void showToast(final String text) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), "" + text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
