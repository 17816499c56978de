/*
 * Lists one category's products from parallel string lists and a JSON array in the launching
 * intent, shown through ProductsListAdapter in a RecyclerView. On open, if the cart holds items
 * from a different restaurant than this category, a dialog that can't be cancelled makes the user
 * either clear the cart or leave. The toolbar carries the same cart badge as the product screen,
 * and menuCart lets the dialog and onResume refresh it.
 */
package com.lanralia.adpil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.transition.Explode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.mikepenz.actionitembadge.library.ActionItemBadge;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProductsListActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    ProductsListAdapter mAdapter;
    Context context;
    /**
     * Parallel lists read from the intent; the adapter receives them together with jsonArray.
     */
    ArrayList<String> prodNames;
    ArrayList<String> prodImgs;
    ArrayList<String> prodDesc;
    ArrayList<String> prodPrice;
    ArrayList<String> prodIDs;
    JSONArray jsonArray;
    Menu menuCart = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        setContentView(R.layout.products_list_layout);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#20000000"));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setExitTransition(new Explode());
        }

        context = this;
        Toolbar toolbar = findViewById(R.id.MyToolbarProducts);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        prodNames = i.getStringArrayListExtra("names");
        prodImgs = i.getStringArrayListExtra("images");
        prodDesc = i.getStringArrayListExtra("descs");
        prodPrice = i.getStringArrayListExtra("prices");
        prodIDs = i.getStringArrayListExtra("pids");
        // The cat extra must be present; an empty value sets the title to "Dishes".
        String category = i.getStringExtra("cat");
        if(!category.equals(""))
            getSupportActionBar().setTitle(category);
        else
            getSupportActionBar().setTitle("Dishes");

        CartManager cart = new CartManager(this);
        int qty = cart.getCartQuantity();

        if(qty>0) {
            String cartRestaurant = cart.getCartRestaurant();
            // The check is a plain string comparison. For example, with cart items from "A" and
            // this screen opened for "B", the dialog appears; opening "A" again skips it.
            if(!cartRestaurant.equals(category)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setMessage("Your cart has items from "+ cartRestaurant +".\n\nExisting cart will be cleared if you want to add new items from " + category + ".");
                // Back and outside taps can't dismiss the dialog, so one of its two buttons must
                // be chosen.
                alertDialogBuilder.setCancelable(false);

                alertDialogBuilder.setPositiveButton("Clear cart", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {

                        // Uses the same CartManager as the check above. The badge is updated only
                        // if the menu has already been built; otherwise onCreateOptionsMenu reads
                        // the emptied cart later.
                        cart.emptyCart();
                        if(menuCart!=null) {
                            MenuItem item = menuCart.findItem(R.id.action_cart);
                            int qnty = cart.getCartQuantity();

                            ActionItemBadge.update(item, qnty);
                            invalidateOptionsMenu();
                        }
                    }
                });

                alertDialogBuilder.setNegativeButton("Go back", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaving keeps the existing cart unchanged.
                        finish();
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    }
                });

                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }
        }

        String str = i.getStringExtra("data");
        try {
            // If the data extra doesn't parse, jsonArray stays null and the adapter receives null.
            jsonArray = new JSONArray(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        recyclerView = findViewById(R.id.prodlist_recycler_view);
        setProductsAdapter();
    }

    private void setProductsAdapter() {

        // The adapter gets all five lists and jsonArray as they are; the divider decoration and
        // layout manager use the application context.
        mAdapter = new ProductsListAdapter(prodNames, prodImgs, prodDesc, prodPrice, prodIDs, jsonArray, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getApplicationContext()));
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_products, menu);

        CartManager cart = new CartManager(this);
        int qty = cart.getCartQuantity();

        if(qty>0) {
            ActionItemBadge.update(this, menu.findItem(R.id.action_cart), ContextCompat.getDrawable(this, R.mipmap.ic_shopping_cart_white_24dp), ActionItemBadge.BadgeStyles.RED, qty);
        }
        else {
            ActionItemBadge.hide(menu.findItem(R.id.action_cart));
        }

        MenuItem item = menu.findItem(R.id.refresh_page);
        item.setVisible(false);

        menuCart = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId()==android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
        else if(item.getItemId() == R.id.action_cart) {
            Intent i = new Intent(this, ShoppingCartActivity.class);
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        // Skipped on the first resume, before the menu exists. Afterwards it picks up cart changes
        // made on other screens, then rebuilds the menu through invalidateOptionsMenu.
        if(menuCart != null) {
            MenuItem item = menuCart.findItem(R.id.action_cart);
            CartManager cart = new CartManager(this);
            int qty = cart.getCartQuantity();

            ActionItemBadge.update(item, qty);
            invalidateOptionsMenu();
        }

        super.onResume();
    }
}
