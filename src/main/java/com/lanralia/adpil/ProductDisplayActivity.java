/*
 * Shows one product from the launching intent's extras: name, description, price and an image
 * slider, plus one button. For most products the button opens a quantity picker whose choice is
 * written through CartManager. For products whose type is "service" it opens a contact dialog
 * instead. Contact details come from the app_directory/ccontact cache file; when that can't be
 * read, ContactInfo fetches them in the background, caches them if they parse as JSON, and fills
 * the dialog. The quantity field mirrors the cart. menuCart, set by onCreateOptionsMenu, lets
 * updateCart and onResume refresh the cart badge.
 */
package com.lanralia.adpil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Explode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProductDisplayActivity extends AppCompatActivity {

    /**
     * Starts with the add-to-cart listener and label; service products get a different listener
     * and text in onCreate.
     */
    Button contactBtn;
    private TextView tv_name;
    private TextView tv_price;
    private TextView tv_desc;
    Context context;
    TextView mail;
    TextView phone;
    TextView mobile;
    AlertDialog alert;
    CartManager cart;
    String pid = "";
    /**
     * Quantity of this product in the cart, loaded from CartManager in onCreate and replaced on
     * every updateCart; 0 means none, and addToCart then preselects 1.
     */
    int quantity = 0;
    /**
     * Stays null until onCreateOptionsMenu runs, so badge refreshes before that point are skipped.
     */
    Menu menuCart = null;
    /**
     * Holds the main image first, then the other images, each as split and not trimmed; index 0
     * feeds the quantity dialog's picture.
     */
    ArrayList<String> imageList;
    ProductsDataManager product;
    private SliderLayout mDemoSlider;
    // Picasso holds its Target weakly: kept here while the quantity dialog's picture loads.
    Target target;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content features must be requested before setContentView, which is why this comes first.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        // Runs only on API 19 and 20, where the translucent status flag is cleared; from API 21
        // on, the status bar colour is set below instead.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {
            Window wind = getWindow();
            wind.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.product_display_layout);
        // Lets the layout extend under the status bar, with stable insets, so the collapsing
        // header can reach the top edge.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#20000000"));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setExitTransition(new Explode());
        }

        context = this;

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapse_toolbar);
        collapsingToolbarLayout.setCollapsedTitleTextColor(Color.WHITE);
        // A transparent expanded title means the product name only shows once the toolbar has
        // collapsed.
        collapsingToolbarLayout.setExpandedTitleColor(Color.TRANSPARENT);
        collapsingToolbarLayout.setContentScrimColor(getResources().getColor(R.color.colorPrimary));
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/custom_font.ttf");
        collapsingToolbarLayout.setCollapsedTitleTypeface(tf);
        collapsingToolbarLayout.setExpandedTitleTypeface(tf);

        Toolbar toolbar = findViewById(R.id.MyToolbarProductDisplay);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tv_name = findViewById(R.id.prod_display_title);
        tv_price = findViewById(R.id.prod_display_price);
        tv_desc = findViewById(R.id.prod_display_desc);
        contactBtn = findViewById(R.id.contact_btn);
        contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCart();
            }
        });

        Intent i = getIntent();
        String name = i.getStringExtra("name");
        tv_name.setText(name);
        tv_desc.setText(i.getStringExtra("desc"));
        String val_price = i.getStringExtra("price");
        // The price extra must be present. A value equal to the bare symbol alone, with no figure
        // after it, hides the price view; any other value is shown as given.
        if(!val_price.equals("\u20b9")) {
            tv_price.setVisibility(View.VISIBLE);
            tv_price.setText(val_price);
        }
        else {
            tv_price.setVisibility(View.GONE);
        }

        pid = i.getStringExtra("pid");
        // ProductsDataManager keeps its type default of "service" when the pid isn't in the cached
        // products or the cache can't be read, so such products get the contact button.
        product = new ProductsDataManager(this, pid);
        if(product.getProductType().equals("service")) {
            contactBtn.setText("Contact us to know more");
            // Replaces the add-to-cart listener set above, so service products never open the
            // quantity dialog.
            contactBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContactDialog();
                }
            });
        }

        collapsingToolbarLayout.setTitle(i.getStringExtra("name"));

        String imgs_list = i.getStringExtra("other_imgs");
        // other_imgs is expected in bracketed list form and must have at least two characters; its
        // first and last characters are cut off. For example, img "m.jpg" and other_imgs "[a.jpg,
        // b.jpg]" give "m.jpg,a.jpg, b.jpg", which splits into "m.jpg", "a.jpg" and " b.jpg". With
        // "[]" the result is "m.jpg,", and split drops the trailing empty part.
        imgs_list = i.getStringExtra("img") + "," + imgs_list.substring(1, imgs_list.length()-1);
        imageList = new ArrayList<>(Arrays.asList(imgs_list.split(",")));

        mDemoSlider = findViewById(R.id.product_slider);

        HashMap<String,String> url_maps = new HashMap<String, String>();

        for(int index = 0; index < imageList.size(); index++) {
            // Trimming removes the space that follows each comma in the list form; imageList
            // itself keeps the untrimmed entries.
            String imageUrl = imageList.get(index).trim();
            DefaultSliderView defSliderView = new DefaultSliderView(this);
            defSliderView
                    .image(imageUrl)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop);
            defSliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                @Override
                public void onSliderClick(BaseSliderView slider) {

                    // Uses the slider's current page rather than the loop index, so the viewer
                    // opens at the picture on screen.
                    int position = mDemoSlider.getCurrentPosition();

                    Intent intent = new Intent(context, ImagePostDetails.class);
                    intent.putExtra("imagelist", imageList);
                    intent.putExtra("position", position);
                    intent.putExtra("src", "product");
                    intent.putExtra("title_text", name);
                    context.startActivity(intent);
                    ((Activity)context).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

                }
            });
            mDemoSlider.addSlider(defSliderView);
        }
        // Each slide stays 7000 ms before the slider advances.
        mDemoSlider.setDuration(7000);
        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Top);

        cart = new CartManager(this, pid);
        // An empty string means the product isn't in the cart, which leaves quantity at 0 and
        // keeps the button label set above.
        String qtyS = cart.getQuantity();
        if(!qtyS.equals("")) {
            quantity = Integer.parseInt(qtyS);
            contactBtn.setText(quantity + " in cart, Add more");
        }
    }

    /**
     * Builds a new dialog on every call. The picker runs from 0 to 500 and starts at the current
     * cart quantity, or at 1 when there is none. Add passes the chosen value to updateCart; 0 is
     * reported as a removal.
     */
    private void addToCart() {

        final Dialog quantityDialog = new Dialog(this);
        quantityDialog.setContentView(R.layout.quantity_dialog);

        Button btn_dismiss = quantityDialog.findViewById(R.id.btn_dismiss);
        Button btn_add = quantityDialog.findViewById(R.id.btn_add);

        final FrameLayout fl = quantityDialog.findViewById(R.id.img_product);
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                fl.setBackground(new BitmapDrawable(getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        // Loads the first list entry, the main image, into the dialog's frame background. Failure
        // or preparation leaves the frame as laid out.
        Picasso.with(this).load(imageList.get(0)).into(target);

        final NumberPicker np = quantityDialog.findViewById(R.id.numberPicker1);
        np.setMaxValue(500);
        np.setMinValue(0);
        if(quantity == 0)
            np.setValue(1);
        else
            np.setValue(quantity);
        // Without wrapping, the wheel can't jump from 500 straight to 0.
        np.setWrapSelectorWheel(false);

        btn_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quantityDialog.dismiss();
            }
        });
        btn_dismiss.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showToast("Life is good :)");
                // Returning false leaves the long press unconsumed, so releasing it still runs the
                // click listener and dismisses the dialog.
                return false;
            }
        });
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int qty = np.getValue();
                updateCart(qty);
                quantityDialog.dismiss();
            }
        });

        quantityDialog.show();
    }

    /**
     * Both branches pass qty to cart.addToCart and differ only in message and label. The badge is
     * then reset to the total from a CartManager made without a pid, which shadows the field.
     */
    private void updateCart(int qty) {

        quantity = qty;

        if(qty==0) {
            cart.addToCart(qty);
            showToast("Product removed from cart");
            contactBtn.setText("Add to cart");
        }
        else {
            cart.addToCart(qty);
            showToast("Cart updated");
            contactBtn.setText(quantity + " in cart, Add more");
        }

        cart.displayCart();

        if(menuCart !=null) {
            MenuItem item = menuCart.findItem(R.id.action_cart);
            CartManager cart = new CartManager(this);
            int qnty = cart.getCartQuantity();

            ActionItemBadge.update(item, qnty);
            invalidateOptionsMenu();
        }
    }

    // Returns the string "null" when the cached contact data can't be read.
    private String readFromCache() {
        try {
            File directory = new File (getCacheDir(), "app_directory");
            File filename = new File(directory, "ccontact");
            FileInputStream fis = new FileInputStream(filename);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = inputReader.readLine()) != null) {
                total.append(line).append('\n');
            }
            inputReader.close();
            return total.toString();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return "null";
    }

    /**
     * mail, phone and mobile must already point at the contact dialog's views, which
     * showContactDialog sets before calling this. Each contact_info entry overwrites the same
     * three views, so the last one wins. A parse error or missing key leaves the remaining views
     * untouched.
     */
    public void parseData(String contactData) {
        try {
            JSONObject jsonObj = new JSONObject(contactData);
            JSONArray posts = jsonObj.getJSONArray("contact_info");
            for(int index = 0; index < posts.length(); index++) {
                JSONObject data = posts.getJSONObject(index);
                mail.setText(data.getString("email"));
                phone.setText(data.getString("phone1"));
                mobile.setText(data.getString("phone2"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showContactDialog() {
        View layoutView = LayoutInflater.from(this).inflate(R.layout.product_contact_dialog, null);

        // These fields are rebound on every call, so a fetch that finishes later fills the most
        // recently opened dialog.
        mail = layoutView.findViewById(R.id.txt_contact_email);
        phone = layoutView.findViewById(R.id.txt_contact_phone);
        mobile = layoutView.findViewById(R.id.txt_contact_mobile);

        String resultCache = readFromCache();
        if(resultCache.equals("null")) {
            // The fetch is asynchronous: the dialog below shows at once with layout defaults and
            // fills in when onPostExecute runs.
            new ContactInfo().execute();
        }
        else {
            parseData(resultCache);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(layoutView);

        alertDialogBuilder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alert.dismiss();
            }
        });

        // Kept in a field so the CLOSE handler, created before the dialog exists, can dismiss it.
        alert = alertDialogBuilder.create();
        alert.show();
    }

    public class ContactInfo extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Any exception during the fetch yields an empty string, which then fails the JSON check
         * in onPostExecute and is not cached.
         */
        @Override
        protected String doInBackground(String... params) {

            String res = "";
            try {
                JsonData jsonData = new JsonData(ProductDisplayActivity.this);
                res = jsonData.getContactData();
            } catch (Exception ignored) {

            }
            return res;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // Concatenating with "" turns a null result into the text "null", which can't be
            // parsed as an object, so it isn't saved.
            result = ("" + result).trim();
            // Written to the same app_directory/ccontact file that readFromCache reads, only when it
            // reads as JSON, so that a failed fetch is tried again on the next opening.
            try {
                new JSONObject(result);
                saveToCache(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even when the check above failed; parseData then logs the error and leaves the
            // views as they are.
            parseData(result);
        }
    }

    /**
     * Creates app_directory one level under the cache dir when needed, then replaces any earlier
     * ccontact content with data.
     */
    private void saveToCache(String data) {
        File directory = new File (getCacheDir(), "app_directory");
        if(!directory.exists())
            directory.mkdir();
        try {
            File filename = new File(directory, "ccontact");
            FileOutputStream fos = new FileOutputStream(filename);
            fos.write( data.getBytes() );
            fos.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverses the slide used when this screen opened.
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

        menuCart = menu;
        MenuItem item = menu.findItem(R.id.refresh_page);
        item.setVisible(false);

        return true;
    }

    @Override
    protected void onResume() {

        // On the first resume the menu isn't built yet, so this only refreshes after returning,
        // for example from the cart screen. invalidateOptionsMenu rebuilds the badge through
        // onCreateOptionsMenu.
        if(menuCart != null) {
            MenuItem item = menuCart.findItem(R.id.action_cart);
            CartManager cart = new CartManager(this);
            int qty = cart.getCartQuantity();

            ActionItemBadge.update(item, qty);
            invalidateOptionsMenu();
        }
        super.onResume();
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
        // Both handled items still fall through to the superclass call.
        return super.onOptionsItemSelected(item);
    }

    public void showToast(final String text) {
        // Posting to the UI thread lets this be called from any thread; the "" prefix shows a null
        // text as "null".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ProductDisplayActivity.this, ""+text, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
