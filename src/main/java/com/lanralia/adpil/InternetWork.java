/*
 * Posts the JSON query string given to the constructor to the registration endpoint on a
 * background thread, through JsonData.sendReceiveRegistrationData. onPostExecute only trims the
 * reply into a local string.
 */
package com.lanralia.adpil;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Class for establishing internet connection and operations.
 */
public class InternetWork extends AsyncTask<String, Void, String> {

    Context context;
    String jsonQuery = "";
    String PREF_SAVED_PASS = "pass";
    String PREF_SAVED_MAIL = "mail";
    String PREF_SAVED_NAME = "name";

    public InternetWork(Context c, String q) {
        this.context = c;
        this.jsonQuery = q;

    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {

        JsonData jsonData = new JsonData(context);

        return jsonData.sendReceiveRegistrationData(jsonQuery);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(String result) {
        // Concatenating with "" turns a null result into the text "null" before trim.
        String mReviewsJsonString = "" + result;
        mReviewsJsonString = mReviewsJsonString.trim();

    }
}
