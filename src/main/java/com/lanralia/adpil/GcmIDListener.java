/*
 * When the platform reports a token refresh, fetches a fresh instance ID token for the app's
 * sender ID. It posts the token with a fixed query id and the company ID through JsonData on a
 * background task. The request text reaches the task through the jsonQuery field, which is set
 * just before the task starts.
 */
package com.lanralia.adpil;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIDListener extends InstanceIDListenerService {
    Context context;
    String jsonQuery = "";
    @Override
    public void onTokenRefresh() {

        String s = "";
        context = getApplicationContext();
        InstanceID instanceID = InstanceID.getInstance(context);
        try{
            // If the token request fails, s stays empty and the empty string is still sent.
            s = instanceID.getToken(context.getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        }
        catch(IOException e){
            e.printStackTrace();
        }

        sendTokenToServer(s);
    }

    private void sendTokenToServer(String result){
        JSONObject jsonobj = new JSONObject();
        try{
            jsonobj.put("qid", "11");
            jsonobj.put("uid",getString(R.string.companyID));
            jsonobj.put("apptoken", result);

        }
        catch(JSONException e){
        }
        jsonQuery = jsonobj.toString();
        new LongOperation().execute();

    }
    private class LongOperation extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute(){}

        @Override
        protected String doInBackground(String... params) {
            // context is the application context set in onTokenRefresh, which always runs before
            // this task is started.
            JsonData jsonData = new JsonData(context);
            return jsonData.sendReceiveRegistrationData(jsonQuery);
        }

        @Override
        protected void onProgressUpdate(Void... values){}

        @Override
        protected void onPostExecute(String result){
            // Prefixing with "" turns a null reply into the text "null" before trimming.
            result=""+result;
            result = result.trim();
        }
    }


}
