/*
 * Shows product categories read from a cached JSON file when one exists, otherwise fetched in the
 * background through JsonData and then cached. showLoadingSituation and showLoadedSituation swap a
 * progress circle with the RecyclerView and set the loading flag, which blocks opening
 * ShoppingCartActivity until the data is shown. The toolbar cart item carries a badge with
 * CartManager's entry count, rebuilt in onResume so changes made on other screens appear. A
 * refresh deletes the cache and runs the fetch again.
 */
package com.lanralia.adpil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.transition.Explode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.actionitembadge.library.ActionItemBadge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CategoryActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    CategoryAdapter mAdapter;
    ArrayList<String> list_categories;
    /**
     * Starts true so the cart button is blocked until the first data is displayed.
     */
    boolean loading = true;
    Context context;
    /**
     * Null until onCreateOptionsMenu runs, so every user checks it first.
     */
    Menu menuCart = null;
    private ProgressBar loadingCircle;
    LinearLayout displayView;
    /**
     * Inflated once in onCreate and then added to or removed from displayView as the list becomes
     * empty or not.
     */
    View nothingView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must be called before setContentView; Android throws if it comes later.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.category_layout);

        // Lets the layout extend behind the status bar, which is then tinted translucent on
        // Lollipop and later.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#20000000"));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setExitTransition(new Explode());
        }

        this.context = this;

        // toolbar settings
        Toolbar toolbar = findViewById(R.id.MyToolbarCategory);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Products and Services");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setup variables
        recyclerView = findViewById(R.id.category_recycler_view);
        loadingCircle = findViewById(R.id.loadingCircle);
        displayView = findViewById(R.id.displayView);
        nothingView = LayoutInflater.from(this).inflate(R.layout.layout_nothing, null);

        String resultCache = readFromCache();
        // With no cache, the spinner is shown while the fetch runs; with a cache, it is parsed
        // right away and no network call is made.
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
    }

    public void refreshData() {
        showLoadingSituation();
        // Removing the cache first means a failed or bad fetch cannot leave old data to be shown
        // on the next launch.
        deleteCache();
        new ProductsOperation().execute();
    }

    public void showLoadingSituation() {
        this.loading = true;

        // update menu
        if (menuCart != null) {
            MenuItem item = menuCart.findItem(R.id.action_cart);
            // The cart item is hidden while loading; showLoadedSituation shows it again only if
            // the cart has entries.
            item.setVisible(false);
        }

        // change view
        try {
            if ((nothingView).isShown()) {
                displayView.removeView(nothingView);
            }
        } catch (Exception ignored) {

        }
        loadingCircle.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    public void showLoadedSituation() {
        this.loading = false;

        // update menu
        if (menuCart != null) {
            MenuItem item = menuCart.findItem(R.id.action_cart);

            CartManager cart = new CartManager(this);
            int qty = cart.getCartQuantity();

            // The item is never hidden here, so an empty cart keeps whatever visibility it had
            // before.
            if (qty >= 1) {
                item.setVisible(true);
            }
        }

        // change view
        loadingCircle.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void saveToCache(String data) {
        // Files under getCacheDir can be cleared by the system, and then the next launch fetches
        // again.
        File directory = new File(getCacheDir(), "app_directory");
        if (!directory.exists()) {
            directory.mkdir();
        }

        try {
            FileOutputStream fos = new FileOutputStream(new File(directory, "cproducts"));
            fos.write(data.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void deleteCache() {
        File directory = new File(getCacheDir(), "app_directory");
        File dm = new File(directory, "cproducts");
        dm.delete();
    }

    /**
     * A missing folder or file throws and returns "null", which onCreate takes as "no cache".
     */
    private String readFromCache() {
        try {
            File directory = new File(getCacheDir(), "app_directory");
            FileInputStream fis = new FileInputStream(new File(directory, "cproducts"));
            BufferedReader r = new BufferedReader(new InputStreamReader(fis));
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line).append('\n');
            }
            r.close();

            return total.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "null";
        }
    }

    public void getProductsData(String homeJsonString) throws JSONException {
        // Switches to the loaded view before parsing, so the spinner goes away even if parsing
        // fails.
        showLoadedSituation();

        // A new list on each call keeps a refresh from adding duplicate categories.
        this.list_categories = new ArrayList<String>();
        // Parsing json
        try {
            JSONObject jsonObject = new JSONObject(homeJsonString);

            // Populating categories
            JSONArray posts = jsonObject.getJSONArray("categories");
            ArrayList<String> list_imgs = new ArrayList<String>();
            ArrayList<String> list_locations = new ArrayList<String>();
            ArrayList<String> list_ftype = new ArrayList<String>();
            // Four parallel lists share index x; every category needs cname, catimg, location and
            // food_type, or getString throws and the whole parse is dropped.
            for (int x = 0; x < posts.length(); x++) {
                JSONObject data = posts.getJSONObject(x);
                String category = data.getString("cname");
                list_categories.add(category);
                list_imgs.add(data.getString("catimg"));
                list_locations.add(data.getString("location"));
                list_ftype.add(data.getString("food_type"));
            }

            JSONArray products = jsonObject.getJSONArray("products");
            // Header 0: this screen has no slider header.
            mAdapter = new CategoryAdapter(list_categories, list_imgs, list_locations, list_ftype, this, products, 0);
            setCategoriesAdapter(list_categories, products);
        } catch (JSONException e) {
            e.printStackTrace();
            // Drops the cache that failed to parse so the next open fetches fresh data.
            deleteCache();
        }
    }

    private void setCategoriesAdapter(ArrayList<String> list_categories, JSONArray products) {
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // getProductsData can run many times through refresh, and this check keeps dividers from
        // stacking.
        if (recyclerView.getItemDecorationCount() == 0)
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getApplicationContext()));
        // An empty category list replaces the RecyclerView with nothingView and its message.
        if (list_categories.isEmpty()) {
            recyclerView.setVisibility(View.GONE);

            // show error layout
            try {
                if (!nothingView.isShown()) {
                    displayView.addView(nothingView);
                }

                TextView text = displayView.findViewById(R.id.txt_message);
                text.setText("There are no products/services to display.");
            } catch (Exception ignored) {

            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);

            // hide error layout
            try {
                if ((nothingView).isShown()) {
                    displayView.removeView(nothingView);
                }
            } catch (Exception ignored) {

            }

            recyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * doInBackground runs off the main thread; onPostExecute runs on the main thread, where it is
     * safe to touch views.
     */
    private class ProductsOperation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            JsonData jsonData = new JsonData(context);

            return jsonData.getProductsData();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // save to cache
                saveToCache(result);

                // parse items
                getProductsData(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_products, menu);

        CartManager cart = new CartManager(this);
        int qty = cart.getCartQuantity();

        // A positive count draws a red badge with that number; zero hides the badge.
        if (qty > 0) {
            ActionItemBadge.update(this, menu.findItem(R.id.action_cart), ContextCompat.getDrawable(this, R.mipmap.ic_shopping_cart_white_24dp), ActionItemBadge.BadgeStyles.RED, qty);
        } else {
            ActionItemBadge.hide(menu.findItem(R.id.action_cart));
        }

        // Kept so the loading and resume code can later change the cart item.
        menuCart = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.refresh_page) {
            refreshData();
        } else if (item.getItemId() == R.id.action_cart) {
            // Blocks the cart screen while loading is true and shows a short message instead.
            if (!loading) {
                Intent i = new Intent(this, ShoppingCartActivity.class);
                startActivity(i);
            } else {
                Toast.makeText(this, "Please wait until the items load!", Toast.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // The menu does not exist before the first onCreateOptionsMenu, so the first resume skips
        // this block.
        if (menuCart != null) {
            MenuItem item = menuCart.findItem(R.id.action_cart);

            CartManager cart = new CartManager(this);
            int qty = cart.getCartQuantity();

            ActionItemBadge.update(item, qty);

            // Makes Android call onCreateOptionsMenu again, which reads the cart count again and
            // redraws or hides the badge.
            invalidateOptionsMenu();
        }

        super.onResume();
    }
}
