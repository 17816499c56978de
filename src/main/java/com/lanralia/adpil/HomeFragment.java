/*
 * Shows a list of categories built from a products JSON document. The document comes from a cache
 * file when one can be read, and otherwise it is fetched in the background. onCreateView sets up
 * the toolbar, drawer toggle and list, then either parses the cached text or shows the spinner and
 * starts ProductsOperation, whose onPostExecute writes the fetched text to the cache before
 * parsing it. getProductsData turns the "categories" array into four parallel lists and passes
 * them, with the "products" array, to setCategoriesAdapter, which shows either the list or a
 * placeholder view. On a parse failure it shows an error layout with a refresh button and deletes
 * the cache, so the next creation or refresh fetches again.
 */
package com.lanralia.adpil;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.Button;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    View v;
    LinearLayout errorLayout;
    Button erBtn;
    public DrawerLayout mDrawerLayout;
    public AppCompatActivity activity;
    public Toolbar toolbar;
    ArrayList<String> list_categories;
    ArrayList<String> list_ftype;
    ArrayList<String> list_imgs;
    ArrayList<String> list_locations;
    /**
     * Set to true by showLoadingSituation and to false by showLoadedSituation.
     */
    boolean loading = true;
    LinearLayoutManager mLinearLayoutManager;
    View nothingView;
    LinearLayout displayView;
    Context context;
    ProgressBar loadingCircle;
    CategoryAdapter mAdapter;
    /**
     * Static, so it is shared by all instances and replaced by the newest view each time
     * onCreateView runs.
     */
    public static RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.home_layout, container, false);

        context = getActivity();
        loadingCircle = v.findViewById(R.id.loadingCircle);

        toolbar = v.findViewById(R.id.MyToolbarHome);

        activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle("");
        // Inflated with no parent; it is added to displayView only when the category list turns
        // out empty.
        nothingView = LayoutInflater.from(context).inflate(
                R.layout.layout_nothing, null);

        displayView = v.findViewById(R.id.displayView);
        errorLayout = v.findViewById(R.id.error_layout);
        erBtn = v.findViewById(R.id.refresh_btn);
        erBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData();
            }
        });


        recyclerView = v.findViewById(R.id.homeListRV);
        mLinearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // The cast requires the hosting activity to be MainActivity; any other host throws
        // ClassCastException here.
        mDrawerLayout = ((MainActivity) getActivity()).mDrawerLayout;
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.animate_list);
        v.startAnimation(animation);
        if (activity.getSupportActionBar() != null) {
            ((MainActivity) getActivity()).setDrawerToggle(toolbar);
        }
        // readFromCache returns the literal "null" on any read failure, including a missing cache
        // file, and that value selects the network path below.
        String resultCache = readFromCache();
        if (resultCache.equals("null")) {
            showLoadingSituation();
            new ProductsOperation().execute();
        } else {
            try {
                getProductsData(resultCache);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return v;
    }

    /**
     * The cache is deleted before the fetch starts, so if this fetch never completes, a later
     * onCreateView also finds no cache and fetches again.
     */
    public void refreshData() {
        showLoadingSituation();
        deleteCache();
        new ProductsOperation().execute();
    }

    /**
     * Hides the list and any error layout while the spinner shows; the placeholder is removed only
     * if it is currently on screen.
     */
    public void showLoadingSituation() {
        loading = true;
        try {
            if (nothingView.isShown()) {
                displayView.removeView(nothingView);
            }
        } catch (Exception e) {

        }
        loadingCircle.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    public void showLoadedSituation() {
        loading = false;
        loadingCircle.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private class ProductsOperation extends
            AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // A fresh JsonData is needed for each run because getProductsData appends its query to
            // the instance's URL rather than rebuilding it.
            JsonData jsonData = new JsonData(context);
            return jsonData.getProductsData();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The raw result is cached even when it is an error message rather than JSON;
                // getProductsData then fails to parse it and deletes the cache again.
                saveToCache(result);
                getProductsData(result);//Parse the result
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Reads app_directory/cproducts from the cache directory and appends '\n' after every line, so
     * the text ends with a newline, which JSON parsing ignores.
     */
    private String readFromCache() {
        try {
            File cacheDir = new File(getActivity().getCacheDir(), "app_directory");
            File cacheFile = new File(cacheDir, "cproducts");
            FileInputStream fis = new FileInputStream(cacheFile);
            BufferedReader r = new BufferedReader(new InputStreamReader(fis));
            String line;
            StringBuilder total = new StringBuilder();
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            r.close();
            return total.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "null";
        }

    }

    private void saveToCache(String result) {
        try {
            File cacheDir = new File(getActivity().getCacheDir(), "app_directory");
            if(!cacheDir.exists()){
                cacheDir.mkdir();
            }
            File cacheFile = new File(cacheDir, "cproducts");
            FileOutputStream fos = new FileOutputStream(cacheFile);
            fos.write(result.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses context, which is set in onCreateView, so it must not run before that. A missing file
     * is not an error here because the delete result is ignored.
     */
    void deleteCache() {
        File cacheDir = new File(context.getCacheDir(), "app_directory");
        File cacheFile = new File(cacheDir, "cproducts");
        cacheFile.delete();
    }

    /**
     * showLoadedSituation runs first, so the spinner hides even if parsing fails. For example,
     * {"categories":[{"cname":"A","catimg":"a.png","location":"L","food_type":"F"}],"products":[]}
     * yields one entry at index 0 in each of the four lists.
     */
    public void getProductsData(String homeJsonString) throws JSONException {
        showLoadedSituation();
        list_categories = new ArrayList<String>();
        list_imgs = new ArrayList<String>();
        list_locations = new ArrayList<String>();
        list_ftype = new ArrayList<String>();
        try {
            JSONObject jsonObject = new JSONObject(homeJsonString);
            JSONArray posts = jsonObject.getJSONArray("categories");
            // Each row adds to all four lists, keeping them index-aligned. A missing key throws
            // partway through a row, but the catch then skips the adapter, so partial lists are
            // never shown.
            for (int x = 0; x < posts.length(); x++) {
                JSONObject data = posts.getJSONObject(x);
                String category = data.getString("cname");
                list_categories.add(category);
                list_imgs.add(data.getString("catimg"));
                list_locations.add(data.getString("location"));
                list_ftype.add(data.getString("food_type"));
            }
            JSONArray products = jsonObject.getJSONArray("products");
            setCategoriesAdapter(list_categories, list_imgs, list_locations, list_ftype, products);
        } catch (JSONException e) {
            showToast("Network error!");
            errorLayout.setVisibility(View.VISIBLE);
            deleteCache();
        }
    }

    private void setCategoriesAdapter(ArrayList<String> list_categories, ArrayList<String> list_imgs, ArrayList<String> list_locations,
                                      ArrayList<String> list_ftype, JSONArray products) {
        mAdapter = new CategoryAdapter(list_categories, list_imgs, list_locations, list_ftype, getActivity(), products, 1);
        // Replaces the layout manager that onCreateView set, each time new data is bound.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // With no categories, the placeholder is added and its txt_message text is set, found
        // through displayView after the add. Otherwise the placeholder is removed and the adapter
        // is attached.
        if (list_categories.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            try {
                if (!nothingView.isShown()) {
                    displayView.addView(nothingView);
                }
                TextView textView = (TextView) displayView
                        .findViewById(R.id.txt_message);
                textView.setText("There are no products/services to display.");
            } catch (Exception e) {

            }

        } else {
            recyclerView.setVisibility(View.VISIBLE);
            try {
                if (nothingView.isShown()) {
                    displayView.removeView(nothingView);
                }
            } catch (Exception e) {

            }
            recyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Posts the toast through runOnUiThread, so it can be called from any thread.
     */
    public void showToast(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
