/*
 * A search screen that loads a cached JSON catalogue with "categories" (restaurants) and
 * "products" arrays from the app cache and matches the typed query when the keyboard's search
 * action fires. onCreate reads and parses the cache once and keeps both arrays in fields.
 * searchAndDisplay clears the result lists and refills them with matching restaurants, found by
 * substring or fuzzy word match through similarity and editDistance. setProductsAdapter then hands
 * those lists to a CategoryAdapter. The "cat" intent extra limits matching to one restaurant name
 * or to "all".
 */
package com.lanralia.adpil;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.transition.Explode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SearchProductsActivity extends AppCompatActivity {

    /**
     * Parallel result lists: every match appends to all four at once, so index i describes one
     * restaurant across them, and rName also serves as the duplicate check.
     */
    ArrayList<String> rName;
    ArrayList<String> rImgs;
    ArrayList<String> rLoc;
    ArrayList<String> rFtype;
    ArrayList<String> prodNames;
    ArrayList<String> prodImgs;
    ArrayList<String> prodDesc;
    ArrayList<String> prodPrice;
    ArrayList<String> prodIDs;

    CategoryAdapter mAdapter;
    Context context;
    /**
     * Static, so it is reachable without an instance of this activity.
     */
    public static RecyclerView recyclerView;

    /**
     * Filled once in onCreate from the "products" and "categories" arrays of the root object,
     * which setProductsAdapter reads again.
     */
    JSONArray foodJsonArray;
    JSONArray restJSONArray;
    JSONObject jsonObject;

    TextView srch;
    EditText searchTxt;
    /**
     * onCreate replaces this default with the "cat" extra and calls equals on it, so callers must
     * pass that extra.
     */
    String searchCategory = "all";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy's font handling applies to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay first.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.search_list_layout);
        // Lets the layout draw behind the status bar, which is then tinted translucent where
        // setStatusBarColor exists (API 21 and up).
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(Color.parseColor("#20000000"));
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setExitTransition(new Explode());
        }


        context=SearchProductsActivity.this;


        Toolbar toolbar=findViewById(R.id.MyToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchCategory = getIntent().getStringExtra("cat");
        if (searchCategory.equals("all")) {
            getSupportActionBar().setTitle("Search restaurants");
        }
        else {
            getSupportActionBar().setTitle("Search "+searchCategory);
        }


        // The literal string "null" is the sentinel readFromCache returns when the file could not
        // be read.
        String jsonStr = readFromCache();

        if (jsonStr.equals("null")) {
            showToast("An error occured!");
            finish();
        } else {
            try {
                jsonObject = new JSONObject(jsonStr);
                restJSONArray = jsonObject.getJSONArray("categories");
                // If parsing fails, there is nothing to search either, so the screen closes.
                foodJsonArray = jsonObject.getJSONArray("products");
            } catch (JSONException e) {
                e.printStackTrace();
                showToast("An error occured!");
                finish();
            }

            srch = findViewById(R.id.srch);
            searchTxt = findViewById(R.id.searchTxt);
            // Shows a search key on the keyboard; the listener reacts only to that action,
            // consuming it with true and letting other actions through with false.
            searchTxt.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_SEARCH:
                            searchAndDisplay();
                            return true;
                    }
                    return false;
                }
            });


            // The lists are created only when the cache loaded, and searchAndDisplay relies on
            // them existing.
            rName = new ArrayList<>();
            rImgs = new ArrayList<>();
            rLoc = new ArrayList<>();
            rFtype = new ArrayList<>();

            prodNames = new ArrayList<>();
            prodImgs = new ArrayList<>();
            prodDesc = new ArrayList<>();
            prodPrice = new ArrayList<>();
            prodIDs = new ArrayList<>();

            recyclerView = findViewById(R.id.prodlist_recycler_view);
        }
    }

    /**
     * Reads app_directory/cproducts under the cache directory line by line, appending '\n' after
     * each line, so a non-empty result ends with a newline. Any exception, such as a missing file,
     * is printed and the "null" sentinel is returned.
     */
    private String readFromCache() {
        String value = "null";
        try {
            File cacheDir = new File (getCacheDir(), "app_directory");
            File readFrom = new File(cacheDir,"cproducts");

            FileInputStream fis = new FileInputStream(readFrom);

            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            reader.close();

            value = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private void searchAndDisplay() {
        // The key is lowercased and trimmed once; every comparison below lowercases the catalogue
        // side to match.
        String searchKey = searchTxt.getEditableText().toString().toLowerCase().trim();
        int found = 0;
        srch.setVisibility(View.GONE);
        // Results from the previous search are cleared and any existing adapter is notified before
        // the new search runs.
        rName.clear(); rImgs.clear(); rLoc.clear(); rFtype.clear();
        prodNames.clear(); prodImgs.clear(); prodDesc.clear(); prodPrice.clear(); prodIDs.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        if(searchKey.equals("")) {
            srch.setVisibility(View.VISIBLE);
            srch.setText("Sorry, no products found!");
            showToast("Products with no names are not available here. You might want to search in the House of Black and White instead!");
        }
        else if(searchKey.length() <= 2) {
            srch.setVisibility(View.VISIBLE);
            srch.setText("Sorry, no products found!");
            showToast("Enter more letters to search");
        }
        else {
            hideKeyboard();
            srch.setText("");
            try {
                // Splits on runs of spaces, so "pizza  hut" gives ["pizza", "hut"]. Each word is
                // searched on its own, making the result the union over words.
                String[] searchKeys = searchKey.split(" +");

                for (String s : searchKeys) {
                for (int i = 0; i < restJSONArray.length(); i++) {
                    JSONObject oneObject = restJSONArray.getJSONObject(i);
                    final String r_name = oneObject.getString("cname");
                    final String r_loc = oneObject.getString("location");
                    final String r_img = oneObject.getString("catimg");
                    final String r_ftype = oneObject.getString("food_type");

                    // A restaurant is considered only when it is the one named by "cat" or when
                    // "cat" is "all".
                    if (searchCategory.equals(r_name) || searchCategory.equals("all")) {
                        // Substring match against name, location or food type.
                        if (r_name.toLowerCase().contains(s) || r_loc.toLowerCase().contains(s) || r_ftype.toLowerCase().contains(s)) {
                            found++;
                            // found counts every hit, but the rName check keeps a restaurant
                            // matched by several words or tests to one row.
                            if (!rName.contains(r_name)) {
                                rName.add(r_name);
                                rImgs.add(r_img);
                                rLoc.add(r_loc);
                                rFtype.add(r_ftype);
                            }
                        }

                        // Fuzzy match per name word, split on single spaces. For "piza" against
                        // "pizza", the edit distance is 1 and the longer length 5, giving (5-1)/5
                        // = 0.8 > 0.7, a match. "pasta" against "pizza" has distance 3, giving
                        // 0.4, no match.
                        String [] searchNames = r_name.split(" ");
                        for (String sn : searchNames) {
                            if (similarity(s, sn.toLowerCase()) > 0.7) {
                                found++;
                                if (!rName.contains(r_name)) {
                                    rName.add(r_name);
                                    rImgs.add(r_img);
                                    rLoc.add(r_loc);
                                    rFtype.add(r_ftype);
                                }
                            }
                        }
                    }
                }

                // A product hit adds its restaurant rather than the product, looked up by cname
                // through getCatObj.
                for (int j = 0; j < foodJsonArray.length(); j++) {
                    JSONObject object = foodJsonArray.getJSONObject(j);
                    final String pid = object.getString("pid");
                    final String name = object.getString("pname");
                    final String cname = object.getString("cname");
                    // Only products of the restaurant named by the "cat" extra count, unless it is
                    // "all".
                    if (!searchCategory.equals(cname) && !searchCategory.equals("all")) {
                        continue;
                    }

                    // found rises even when getCatObj finds no restaurant and nothing is added.
                    if (name.toLowerCase().contains(s) || cname.toLowerCase().contains(s)) {
                        found++;
                        if (!rName.contains(cname)) {
                            JSONObject jObj = getCatObj(cname);
                            if (jObj != null) {
                                rName.add(cname);
                                rImgs.add(jObj.getString("catimg"));
                                rLoc.add(jObj.getString("location"));
                                rFtype.add(jObj.getString("food_type"));
                            }
                        }
                    }

                    String [] srchNames = name.split(" ");
                    for (String sn : srchNames) {
                        if (similarity(s, sn.toLowerCase()) > 0.7) {
                            found++;
                            if (!rName.contains(cname)) {
                                JSONObject jObj = getCatObj(cname);
                                if (jObj != null) {
                                    rName.add(cname);
                                    rImgs.add(jObj.getString("catimg"));
                                    rLoc.add(jObj.getString("location"));
                                    rFtype.add(jObj.getString("food_type"));
                                }
                            }
                        }
                    }
                }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (found == 0) {
                srch.setVisibility(View.VISIBLE);
                srch.setText("Sorry, no products found!");
            }
            else {
                setProductsAdapter();
            }
        }
    }

    /**
     * Linear scan for the first category whose cname equals key exactly and case-sensitively;
     * returns null when none matches or reading fails.
     */
    JSONObject getCatObj(String key) {
        String r_name;
        try {
            for (int i = 0; i < restJSONArray.length(); i++) {
                JSONObject jsonObject = restJSONArray.getJSONObject(i);
                r_name = jsonObject.getString("cname");
                if (r_name.equals(key)) {
                    return jsonObject;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Scores in [0, 1] as (longer length - edit distance) / longer length; the swap makes argument
     * order irrelevant. Example: "burger" vs "burgers" has distance 1, giving 6/7 ≈ 0.857. Two
     * empty strings score 1.0.
     */
    public static double similarity(String s1, String s2) {
        String longer = s1, shorter = s2;
        if (s1.length() < s2.length()) { // longer should always have greater length
            longer = s2;
            shorter = s1;
        }
        int longerLength = longer.length();
        if (longerLength == 0) { return 1.0; /* both strings are zero length */ }
        return (longerLength - editDistance(longer, shorter)) / (double) longerLength;
    }

    /**
     * Case-insensitive Levenshtein distance using one row. Before row i is processed, costs[j]
     * holds the distance between the first i-1 chars of s1 and the first j chars of s2. lastValue
     * carries the current row's value to the left. Row 0 is 0..n, the cost of inserting j chars.
     */
    public static int editDistance(String s1, String s2) {
        s1 = s1.toLowerCase();
        s2 = s2.toLowerCase();
        int[] costs = new int[s2.length() + 1];
        for (int i = 0; i <= s1.length(); i++) {
            int lastValue = i;
            for (int j = 0; j <= s2.length(); j++) {
                if (i == 0) {
                    costs[j] = j;
                }
                else {
                    if (j > 0) {
                        // costs[j - 1] still holds the previous row here, the diagonal: reused
                        // when the chars match, otherwise one plus the smallest of diagonal, left
                        // and above.
                        int newValue = costs[j - 1];
                        if (s1.charAt(i - 1) != s2.charAt(j - 1)) {
                            newValue = Math.min(Math.min(newValue, lastValue), costs[j]) + 1;
                        }
                        // The previous cell of the current row is written back only after its old
                        // value was read as the diagonal.
                        costs[j - 1] = lastValue;
                        lastValue = newValue;
                    }
                }
            }
            if (i > 0) {
                // The inner loop writes only index j-1, so the last cell of each row is stored
                // here.
                costs[s2.length()] = lastValue;
            }
        }
        return costs[s2.length()];
    }

    /**
     * Builds a new CategoryAdapter on every search from the restaurant lists and the full products
     * array, which is null if that key is missing.
     */
    private void setProductsAdapter () {
        JSONArray prods = null;
        try {
            prods = jsonObject.getJSONArray("products");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAdapter = new CategoryAdapter(rName, rImgs, rLoc, rFtype, SearchProductsActivity.this, prods,0);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Item decorations accumulate across calls, so the divider is added only once.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getApplicationContext()));
        }
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Posts to the UI thread, so this can be called from any thread; "" + text turns a null text
     * into "null".
     */
    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(SearchProductsActivity.this, "" + text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the focused view's window token, or null when nothing has focus; any exception
            // is ignored.
            imm.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                    getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();


    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        // The up arrow enabled in onCreate closes the screen.
        if(id==android.R.id.home){

            finish();

        }



        return super.onOptionsItemSelected(item);
    }

}
