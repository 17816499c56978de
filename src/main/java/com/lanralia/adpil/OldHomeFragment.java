/*
 * Shows a list of posts in a RecyclerView under a collapsing toolbar. The posts' JSON text comes
 * from a file in the app cache directory when that file can be read, and is otherwise fetched in
 * the background through JsonData. Fetched text is written to the cache and then passed to
 * getPostsData, which rebuilds the per-post lists and hands them to a new PostsAdapter through
 * setHomeAdapter. readFromCache reports a missing or unreadable file with the string "null", and
 * onCreateView checks for it to choose between the cache and a fetch. refreshData deletes the
 * cache file, shows the spinner and fetches again.
 */
package com.lanralia.adpil;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OldHomeFragment extends Fragment {
    /**
     * Host activity, cast once in onCreateView; setHomeAdapter and showToast use it, so
     * onCreateView must have run before either is called.
     */
    public AppCompatActivity activity;
    Context context;
    public Toolbar toolbar;
    int firstVisibleInListview;
    LinearLayoutManager mLinearLayoutManager;
    public RecyclerView mHomeListRV;
    public DrawerLayout mDrawerLayout;
    FloatingActionButton fabContact;
    ProgressBar loadingCircle;


    View v;
    String[] post_titles, post_descs;
    /**
     * Parallel lists: index x in each one describes post x of the last parsed response.
     * getPostsData replaces them with new lists rather than clearing them.
     */
    List<String> list_titles, list_descs, list_imgs, list_dates, list_post_types;
    List<Boolean> hasMoreImgs;
    /**
     * Raw array from the last parse, also passed to the adapter; if the text is not a JSON object
     * at all, it keeps its previous value.
     */
    JSONArray posts;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        v = inflater.inflate(R.layout.home_layout, container, false);
        // Kept for deleteCache and showToast, which run after view creation.
        context = getActivity();
        loadingCircle=v.findViewById(R.id.loadingCircle);

        // Setting up collapsing toolbar
        CollapsingToolbarLayout collapsingToolbarLayout = v.findViewById(R.id.collapse_toolbar);
        collapsingToolbarLayout.setTitle(getString(R.string.app_name));
        collapsingToolbarLayout.setCollapsedTitleTextColor(Color.WHITE);
        collapsingToolbarLayout.setExpandedTitleColor(Color.WHITE);
        collapsingToolbarLayout.setContentScrimColor(getResources().getColor(R.color.colorPrimary));

        //Setting font for collapsing toolbar
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/custom_font.ttf");
        collapsingToolbarLayout.setCollapsedTitleTypeface(tf);
        collapsingToolbarLayout.setExpandedTitleTypeface(tf);



        toolbar = v.findViewById(R.id.MyToolbarHome);
        // Throws ClassCastException if the host is not an AppCompatActivity; MainActivity casts
        // below make the same assumption.
        activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        // Floating action button
        fabContact=v.findViewById(R.id.fab);
        fabContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity=(MainActivity)getActivity();
                mainActivity.openContactFragment();
            }
        });

        //Initializing RecyclerView
        mHomeListRV = v.findViewById(R.id.homeListRV);
        mLinearLayoutManager = new LinearLayoutManager(activity); // Layout manager for recyclerview
        mHomeListRV.setLayoutManager(mLinearLayoutManager);
        // Reads MainActivity's public field as it is at this moment, so the activity must have set
        // it before this view is created.
        mDrawerLayout = ((MainActivity) getActivity()).mDrawerLayout;

        //Animating the layout
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.animate_list);
        v.startAnimation(animation);
        if (activity.getSupportActionBar() != null) {
            ((MainActivity)getActivity()).setDrawerToggle(toolbar);
        }

        // An empty cache file yields "" rather than the sentinel, so it is parsed as-is and shows
        // an empty list instead of fetching; the failed parse drops the file for the next launch.
        String resultCache=readFromCache();

        // A readable file never matches the sentinel: readFromCache adds a newline to each line,
        // so a file holding the text null comes back as "null\n".
        if (resultCache.equals("null"))
        {
            new LongOperation().execute();

        }
        else
        {
            // The cached text is parsed synchronously on the main thread.
            getPostsData(resultCache);
        }

        return v;
    }




    /**
     * Deleting the cache before fetching means that if the fetch never completes, the next launch
     * fetches again instead of showing old posts.
     */
    public void refreshData()
    {
        showLoadingSituation();
        deleteCache();
        new LongOperation().execute();
    }


    //Shows the spinner circle
    public void showLoadingSituation()
    {
        loadingCircle.setVisibility(View.VISIBLE);

        // The list is hidden, not cleared, while the spinner shows.
        mHomeListRV.setVisibility(View.GONE);


    }
    //Shows the home list recyclerview
    public void showLoadedSituation()
    {
        loadingCircle.setVisibility(View.GONE);
        mHomeListRV.setVisibility(View.VISIBLE);
    }


    //Saves the JSON file to cache
    private void saveToCache(String data)
    {
        try
        {
            // mkdir creates only this one level, which is enough because getCacheDir already
            // exists.
            File cacheDir=new File(getActivity().getCacheDir(),"app_directory");
            if(!cacheDir.exists())
                cacheDir.mkdir();

            // Each save overwrites the whole file. getBytes uses the platform charset, and
            // readFromCache decodes with the same default.
            FileOutputStream fos=new FileOutputStream(new File(cacheDir,"home_posts"));

            fos.write(data.getBytes());
            fos.close();
        }
        catch (Exception e)
        {
            // A failed save is only logged, so the next launch finds no file and fetches.
            e.printStackTrace();
        }
    }


    //Reads the JSON file from cache
    private String readFromCache()
    {
        try
        {
            File cacheDir=new File(getActivity().getCacheDir(),"app_directory");

            // A missing file throws here and ends in the "null" sentinel below.
            FileInputStream fis=new FileInputStream(new File(cacheDir,"home_posts"));

            BufferedReader r = new BufferedReader(new InputStreamReader(fis));
            StringBuilder total = new StringBuilder();
            String line;
            // readLine drops line terminators, so "\r\n" becomes "\n" and any non-empty result
            // ends in a newline, which JSONObject ignores as trailing whitespace.
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            r.close();
            return total.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "null";
    }

    //deletes the JSON file

    void deleteCache()
    {
        File cacheDir=new File(context.getCacheDir(),"app_directory");
        File cacheFile=new File(cacheDir,"home_posts");
        // The boolean result is ignored, so deleting a file that does not exist is harmless.
        cacheFile.delete();
    }


    public void setHomeAdapter() {
        showLoadedSituation();

        // The adapter receives these list objects themselves, and a new adapter replaces the old
        // one on every parse.
        PostsAdapter adapter = new PostsAdapter(list_titles, list_descs,list_imgs,list_dates, list_post_types, activity,hasMoreImgs,posts);
        mHomeListRV.setAdapter(adapter);
    }


    //The class that does the asynchronous task

    private class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params)
        {
            // Network work stays on the background thread; the result is delivered to
            // onPostExecute on the UI thread.
            JsonData jsonData = new JsonData(context);
            return jsonData.getPostsData();
        }

        @Override
        protected void onPostExecute(String result)
        {
            // trim removes surrounding whitespace before the text is cached and parsed.
            String res = result.trim();
            // The trimmed response is cached before parsing; text that fails to parse is dropped
            // from the cache again by getPostsData.
            saveToCache(res);

            getPostsData(res);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    //parsing JSON data to get data of each post , the setHomeAdapter function is called
    public void getPostsData(String homeJsonString)
    {
        // Fresh lists are created so that a previously set adapter keeps its own lists unchanged.
        list_descs = new ArrayList<>();
        list_titles = new ArrayList<>();
        list_imgs = new ArrayList<>();
        list_dates = new ArrayList<>();
        list_post_types = new ArrayList<>();
        hasMoreImgs=new ArrayList<>();


        try
        {
            // A JSONException at any step stops the loop and leaves only the posts added so far.
            // For example, if post 3 lacks "title", posts 0 to 2 are still shown.
            JSONObject object = new JSONObject(homeJsonString);
            posts = object.getJSONArray("posts");

            for (int x = 0; x < posts.length(); x++)
            {
                JSONObject data = posts.getJSONObject(x);

                String title = data.getString("title");
                String desc = data.getString("desc_post");
                // The server base path is prefixed to the trimmed image file name.
                String img = "http://appserver.example/app/"+data.getString("feature_img").trim();
                // Keeps the first ten characters, the yyyy-MM-dd part that default_format below
                // expects.
                String date = data.getString("post_date").substring(0, 10);
                String type = data.getString("ptype");
                // img_count arrives as a string; any count above one marks the post as having more
                // images.
                if(Integer.parseInt(data.getString("img_count"))>1)
                    hasMoreImgs.add(true);
                else
                    hasMoreImgs.add(false);

                //Converting date fromat
                SimpleDateFormat default_format = new SimpleDateFormat("yyyy-MM-dd");
                // "MMM d" gives the month abbreviation in the default locale and the day without a
                // leading zero.
                SimpleDateFormat reqd_format = new SimpleDateFormat("MMM d");
                try
                {
                    Date d = default_format.parse(date);
                    date = reqd_format.format(d);
                } catch (ParseException e)
                {
                    // On a parse failure the ten-character date is kept as it is.
                    e.printStackTrace();
                }

                // All values are read before any list is appended to, so a missing key cannot
                // leave the lists at different lengths.
                list_titles.add(title);
                list_descs.add(desc);
                list_imgs.add(img);
                list_dates.add(date);
                list_post_types.add(type);

            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Dropping text that cannot be parsed makes the next launch fetch instead of failing
            // on the same file.
            deleteCache();
        }
        // Runs after a failure too, so a partial or empty list is still shown and the spinner is
        // hidden.
        setHomeAdapter();
    }


    //Shows a long Toast on the UI thread
    public void showToast(final String text)
    {
        // Posting to the UI thread lets this be called from background threads.
        activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
