/*
 * Shows the album as a three-column image grid grouped under month headers. The album JSON comes
 * from a file in the app cache directory, or from JsonData on a background task when that file
 * can't be read. Both paths end in getGalleryData, which does three things: it turns the JSON into
 * parallel lists of image URLs and month labels, appends a Section to the shared sections list at
 * each month change, and hands both to SectionedGridRecyclerViewAdapter wrapping a GalleryAdapter.
 * A refresh deletes the cache file and clears sections before fetching again, so the old album's
 * headers are not reused.
 */
package com.lanralia.adpil;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.transition.Explode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ProgressBar;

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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GalleryActivity extends AppCompatActivity{
    Context context;
    GridView imageGrid;
    private ProgressBar loadingCircle;
    public RecyclerView recyclerView;
    ArrayList<String> list_imgs;
    ArrayList<String> list_dates;
    /**
     * Header positions and titles built by getGalleryData; it only appends to this list, so
     * refreshData must clear it before a reload.
     */
    List<SectionedGridRecyclerViewAdapter.Section> sections;




    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to views inflated
        // in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.gallery_layout);
        // Lets the layout draw under the status bar, which is then tinted a translucent black on
        // Lollipop and later.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#20000000"));
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Explode explode = new Explode();
            getWindow().setExitTransition(explode);
        }
        context = this;
        Toolbar toolbar = findViewById(R.id.MyToolbarGallery);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Gallery");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingCircle = findViewById(R.id.loadingCircle);
        recyclerView = findViewById(R.id.gallery_recycler_view);
        recyclerView.setHasFixedSize(true);

        // Three images per row.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);

        sections = new ArrayList<>();

        // A cached copy is used when present; otherwise the album is fetched
        String resultCache = readFromCache();
        // readFromCache returns the text "null" for a missing or unreadable file, so only a
        // successful read skips the background fetch.
        if (resultCache.equals("null"))
            new GalleryOperation().execute();
        else
            getGalleryData(resultCache);
    }

    /**
     * Writes the album JSON to app_directory/cgallery inside the cache directory, creating the
     * folder on first use; a write error is only logged.
     */
    private void saveToCache(String inputText) {
        File cacheDir = new File(this.getCacheDir(), "app_directory");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        try {
            File myInternalFile = new File(cacheDir, "cgallery");
            FileOutputStream fos = new FileOutputStream(myInternalFile);
            fos.write(inputText.getBytes());
            fos.close();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Reads the cache file line by line, adding a newline after each line, and returns the marker
     * string "null" on any failure, including a missing file.
     */
    private String readFromCache(){
        try {
            File cacheDir = new File(this.getCacheDir(), "app_directory");
            File myInternalFile = new File(cacheDir, "cgallery");
            FileInputStream fis = new FileInputStream(myInternalFile);
            BufferedReader r = new BufferedReader(new InputStreamReader(fis));
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line).append('\n');
            }
            r.close();
            return total.toString();
        } catch(Exception e){
            e.printStackTrace();
            return "null";
        }
    }

    /**
     * Removes the cached album file, so the next readFromCache fails and onCreate fetches through
     * GalleryOperation.
     */
    void deleteCache(){
        File cacheDir = new File(this.getCacheDir(), "app_directory");
        File myInternalFile = new File(cacheDir, "cgallery");
        myInternalFile.delete();
    }

    /**
     * Fetches the album JSON off the main thread through JsonData, then caches and displays it
     * back on the main thread.
     */
    private class GalleryOperation extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute(){}

        @Override
        protected String doInBackground(String... params) {
            JsonData jsonData = new JsonData(context);
            return jsonData.getAlbumData();
        }

        @Override
        protected void onProgressUpdate(Void... values){}

        @Override
        protected void onPostExecute(String result){
            // The string is cached before it is parsed; getGalleryData drops it again when it
            // fails, so only an album that parsed is reused on later launches.
            saveToCache(result);
            getGalleryData(result);
        }
    }
    /**
     * Wraps the image grid adapter in the sectioned adapter so month headers appear between
     * images; the headers come from the sections field, so it must be filled before this call.
     */
    private void setGalleryAdapter(ArrayList<String> list_imgs,ArrayList<String> list_dates){
        GalleryAdapter galleryAdapter = new GalleryAdapter(this,list_imgs);

        // The sized array makes toArray return an array with the Section element type.
        SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
        SectionedGridRecyclerViewAdapter mSectionedAdapter = new
                SectionedGridRecyclerViewAdapter(this,R.layout.recyclerview_section,R.id.section_text,recyclerView,galleryAdapter);

        mSectionedAdapter.setSections(sections.toArray(dummy));
        recyclerView.setAdapter(mSectionedAdapter);

    }
    /**
     * Records a header titled with the month label at image index count in list_imgs.
     */
    private void setNewHeader(String previousMonth,int count){
            sections.add(new SectionedGridRecyclerViewAdapter.Section(count, previousMonth));
            Log.d("header", "" + count + " , " + previousMonth);

    }
    /**
     * Parses the album JSON into list_imgs and list_dates, builds month sections and sets the
     * adapter, hiding the spinner first. A JSON error stops parsing, but the items read before it
     * are still grouped and shown.
     */
    public void getGalleryData(String homeJsonString){
        showLoadedSituation();

        list_imgs = new ArrayList<>();
        list_dates = new ArrayList<>();

        try{
            JSONObject obj = new JSONObject(homeJsonString);
            JSONArray posts = obj.getJSONArray("album");
            for(int x =0;x<posts.length();x++){
                JSONObject data = posts.getJSONObject(x);
                // Each entry's image path is trimmed of whitespace and appended to the fixed
                // server base URL.
                String img = "http://app-server.example/app/"+data.getString("image").trim();

                String date = data.getString("post_date");
                // Keeps the first ten characters, the yyyy-MM-dd part, so any time after it is
                // ignored.
                date = date.substring(0, 10);
                SimpleDateFormat default_format = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat reqd_format = new SimpleDateFormat("MMM yyyy");
                try {
                    Date default_date = default_format.parse(date);
                    // The label becomes a short month name and year, so all posts from one month
                    // share one label; if parsing fails, the raw ten-character date stays as the
                    // label and forms its own group.
                    date= reqd_format.format(default_date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                list_imgs.add(img);
                list_dates.add(date);
            }

        }catch(JSONException e){
            e.printStackTrace();
            // A copy that can't be shown is dropped, so the next launch fetches again.
            deleteCache();
        }

        // A section header starts at every position where the month changes
        String month;
        // count ends up equal to i for each item, because it is bumped on every item after the
        // first. For labels A, A, B, B, B, C the headers are A at 0, B at 2 and C at 5.
        int count = 0;
        // Marker for the first item, which always opens a header at position 0.
        String previousMonth = "start";
        for( int i=0 ; i<list_dates.size();i++){
            month = list_dates.get(i);
            if(previousMonth.equals("start")){
                previousMonth = "" + month;
                Log.d("start header",""+previousMonth+" , "+count);
                setNewHeader(previousMonth,count);
            }
            else{
                count++;
                if(!month.equals(previousMonth)){
                    Log.d("new header",""+month+","+previousMonth+","+count);
                    setNewHeader(month,count);
                    previousMonth = month;
                }
            }
        }


        // Also runs for an empty album; then no sections are added and the grid is empty.
        setGalleryAdapter(list_imgs,list_dates);


    }
    /**
     * Spinner visible and grid hidden while a refresh fetch runs; showLoadedSituation reverses
     * this when getGalleryData starts.
     */
    public void showLoadingSituation(){
        loadingCircle.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }
    public void showLoadedSituation(){
        loadingCircle.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }
    /**
     * The cache file is removed so the fetched result replaces it. sections is cleared because
     * getGalleryData only appends, and old headers would otherwise stay in the list.
     */
    public void refreshData(){
        showLoadingSituation();
        deleteCache();
        sections.clear();
        new GalleryOperation().execute();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_refresh,menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the gallery; the refresh item reloads the album from
        // scratch.
        if(item.getItemId() == android.R.id.home)
            finish();
        else if(item.getItemId() == R.id.refresh_page)
            refreshData();
        return super.onOptionsItemSelected(item);
    }

}
