/*
 * Shows an about screen with a description, a website, the app version and a row of social icons,
 * all built from one JSON reply. On open, readFromCache supplies a stored copy of the reply from a
 * file under the cache directory, and the AboutInfo task fetches one only when no file can be
 * read. A fetched reply is saved with saveToCache and then given to parseData. parseData fills the
 * text views from the first object of the JSON array and stores eight links for setupSocial, which
 * binds each visible icon to a browser intent or a number dialog. refreshData clears that file and
 * runs the fetch again.
 */
package com.lanralia.adpil;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends Fragment {

    public Toolbar toolbar;
    public AppCompatActivity activity;
    LinearLayout dataLayout, brandLayout;
    private ProgressBar loadingCircle;
    View v;
    String details = "", cname = "", cdesc = "", cweb = "";
    TextView tv_website, tv_desc, tv_app_version;
    /**
     * The order of these ids must match the indices parseData writes into social_links (0 is fb
     * through 7 linkedin), because a click finds its link by looking up the view id's position
     * here.
     */
    Integer[] social = {R.id.social_fb, R.id.social_twitter, R.id.social_whatsapp, R.id.social_insta, R.id.social_gplus, R.id.social_yt, R.id.social_snap, R.id.social_linkedin};
    /**
     * Null until parseData runs, then always the same length as social; each entry is the raw
     * string from the reply, where "" means the icon is hidden.
     */
    String[] social_links;
    /**
     * Loop index for setupSocial only; the click listeners never read it and recover their index
     * from the clicked view's id instead.
     */
    int x = 0;
    /**
     * Holds the most recently built number dialog so that its CLOSE button can dismiss it.
     */
    AlertDialog alert;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.about_layout, container, false);

        toolbar = v.findViewById(R.id.MyToolbarAbout);
        activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle("");

        // The cast means the host activity must be MainActivity, or this line throws
        // ClassCastException.
        if (activity.getSupportActionBar() != null) {
            ((MainActivity) getActivity()).setDrawerToggle(toolbar);
        }

        loadingCircle = v.findViewById(R.id.loadingCircle);
        dataLayout = v.findViewById(R.id.about_data);
        brandLayout = v.findViewById(R.id.nuo_branding);

        Animation brandAnimation = AnimationUtils.loadAnimation(activity, R.anim.animate_list);
        // The branding uses the same animation as the page but begins 1000 ms after it is started.
        brandAnimation.setStartOffset(1000);
        brandLayout.setVisibility(View.VISIBLE);
        brandLayout.startAnimation(brandAnimation);

        brandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.firm, null);
                AlertDialog.Builder alertDialogBuilder;
                alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setView(promptView);
                // An empty listener is enough, because an AlertDialog button dismisses its dialog
                // after the listener returns.
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                TextView txt_about_nuo = promptView.findViewById(R.id.txt_about_nuo);
                txt_about_nuo.setVisibility(View.VISIBLE);
                txt_about_nuo.setText("With Sample Builder you can create beautiful native Android apps with complete backend control and many more awesome features. No coding knowledge is required, just enter a few details and you are good to go.\n\nPlease visit www.samplebuilder.example to know more.");
                AlertDialog alert_new = alertDialogBuilder.create();
                alert_new.show();
            }
        });

        tv_website = v.findViewById(R.id.about_web);
        tv_desc = v.findViewById(R.id.about_desc);
        tv_app_version = v.findViewById(R.id.about_app_version);

        try {
            // The app's own version name is shown; if the lookup fails, the view keeps whatever
            // text the layout gave it.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            tv_app_version.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String resultCache = readFromCache();
        // "null" is readFromCache's value for a file that could not be read, so only then is the
        // network used; any other value, even "", goes straight to parseData.
        if (resultCache.equals("null")) {
            new AboutInfo().execute();
        } else {
            parseData(resultCache);
        }

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.animate_list);
        v.startAnimation(animation);

        return v;
    }

    /**
     * The cache file is deleted before the fetch starts. If the fragment is detached when the
     * reply arrives, onPostExecute saves nothing, and the next open fetches again instead of
     * showing the old copy.
     */
    public void refreshData() {
        showLoadingSituation();
        deleteCache();
        new AboutInfo().execute();
    }

    public void showLoadingSituation() {
        loadingCircle.setVisibility(View.VISIBLE);
        dataLayout.setVisibility(View.GONE);
    }

    public void showLoadedSituation() {
        loadingCircle.setVisibility(View.GONE);
        dataLayout.setVisibility(View.VISIBLE);
    }

    private void saveToCache(String data) {

        File cacheDir = new File(getActivity().getCacheDir(), "app_directory");
        try {
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }

            // FileOutputStream replaces any earlier file. The bytes use the platform default
            // charset, the same one InputStreamReader uses in readFromCache.
            FileOutputStream fos = new FileOutputStream(new File(cacheDir, "cabout"));
            fos.write(data.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any read failure, including a missing file, returns "null". Every line gets a trailing '\n',
     * so a cached "null" reads back as "null\n" and is parsed rather than refetched. An empty file
     * gives "", which parseData fails to parse and catches, dropping the file.
     */
    private String readFromCache() {

        String s = "null";
        try {
            File cacheDir = new File(getActivity().getCacheDir(), "app_directory");
            FileInputStream fis = new FileInputStream(new File(cacheDir, "cabout"));

            BufferedReader r = new BufferedReader(new InputStreamReader(fis));
            StringBuilder total = new StringBuilder();
            String line;

            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            r.close();

            s = total.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    void deleteCache() {
        File cacheDir = new File(getActivity().getCacheDir(), "app_directory");
        File file = new File(cacheDir, "cabout");
        // The result of delete is ignored, so calling this when no file exists does nothing.
        file.delete();
    }

    /**
     * This must run only after social_links is fully set; parseData calls it after all eight
     * entries are assigned. Each icon is first made visible and then hidden again if its link is
     * empty.
     */
    void setupSocial() {
        for (x = 0; x < social.length; x++) {
            ImageView iv = v.findViewById(social[x]);
            iv.setVisibility(View.VISIBLE);
            if (!social_links[x].equals("")) {
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The index comes from the clicked view's id; for example, tapping
                        // social_twitter gives index 1 and the "twitter" value. The array is read
                        // at click time, so after a refresh the newest links are used.
                        String url = social_links[Arrays.asList(social).indexOf(view.getId())];

                        // The whatsapp value is treated as a number to show in a dialog rather
                        // than as a link to open.
                        if (view.getId() == R.id.social_whatsapp) {
                            showContactDialog(url);
                        } else {

                            if (!url.startsWith("http://") && !url.startsWith("https://"))
                                url = "http://" + url;

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        }
                    }
                });
            } else {
                iv.setVisibility(View.GONE);
            }
        }
    }

    private void showContactDialog(String number) {
        View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.about_whatsapp_dialog, null);
        TextView wtsapp = promptView.findViewById(R.id.txt_about_whatsapp);
        wtsapp.setText(number);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);

        alertDialogBuilder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert.dismiss();
            }
        });

        // Assigned before show, so the CLOSE handler above always refers to this dialog and not an
        // earlier one.
        alert = alertDialogBuilder.create();
        alert.show();
    }

    public void parseData(String resultData) {
        // The spinner is hidden before parsing, so the layout becomes visible even when the reply
        // fails to parse.
        showLoadedSituation();
        try {
            // A fresh array is made on each parse. The reply must be a JSON array whose first
            // object has all eleven keys; an empty array or any missing key throws JSONException
            // into the catch below.
            social_links = new String[social.length];
            JSONArray jsonArray = new JSONArray(resultData);

            JSONObject data = jsonArray.getJSONObject(0);

            cname = data.getString("company_name");
            cdesc = data.getString("description");
            cweb = data.getString("website");

            social_links[0] = data.getString("fb");
            social_links[1] = data.getString("twitter");
            social_links[2] = data.getString("whatsapp");
            social_links[3] = data.getString("insta");
            social_links[4] = data.getString("googlep");
            social_links[5] = data.getString("youtube");
            social_links[6] = data.getString("snapchat");
            social_links[7] = data.getString("linkedin");

            tv_website.setText(cweb);
            tv_desc.setText(cdesc);

            setupSocial();

        } catch (JSONException e) {
            e.printStackTrace();
            // A copy that can't be shown is dropped, so the next open fetches again.
            deleteCache();
        }
    }

    public void showToast(final String text) {

        // Posting to the UI thread lets callers on other threads use this, but it requires the
        // fragment to still be attached to an activity.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), "" + text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Takes no parameters. doInBackground fetches the data on a worker thread, and onPostExecute
     * saves it and shows it on the UI thread.
     */
    public class AboutInfo extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Any failure returns "", which parseData then fails to parse, so the cached copy is
            // dropped again.
            String res = "";
            try {
                JsonData jsonData = new JsonData(getActivity());
                res = jsonData.getAboutData();
            } catch (Exception e) {
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            // The user may have left the screen while the fetch ran; then nothing is shown or kept.
            if (getActivity() == null)
                return;
            // Concatenation turns a null result into "null" before trimming. That text is cached,
            // fails in parseData and is deleted again.
            result = "" + result;
            result = result.trim();
            // The response is cached before parsing; parseData drops it again when it fails, so
            // the next onCreateView reads only a reply that parsed.
            saveToCache(result);
            parseData(result);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }
}
