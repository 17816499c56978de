/*
 * Shows the locally stored cart and sends it to the server as an order. onResume rereads the cart
 * through CartManager and reloads the address radio buttons whenever the signed-in mail in the
 * "profile" preferences has changed. Both server calls run through CartOperation, whose flag sends
 * the trimmed reply to showAddresses or to orderSent on the main thread. cartLines is the shared
 * state: showCart replaces it, CartAdapter renders it row by row and placeOrder sends it. One
 * progress dialog covers each request and is cancelled when the reply arrives.
 */
package com.lanralia.adpil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Lists the cart lines with their cost and the total, empties the cart, and places the order
 * (qid 16) with one of the signed-in user's addresses (qid 17).
 */
public class ShoppingCartActivity extends AppCompatActivity {
    /**
     * Matched in onActivityResult so addresses reload after the address screen returns.
     */
    private static final int REQUEST_ADDRESSES = 1;

    RecyclerView recyclerView;
    TextView tv_total, tv_empty, tv_address_hint;
    RadioGroup addressGroup;
    Button btn_manage, btn_empty, btn_order;
    ProgressDialog sending_dialog;
    /**
     * Starts as an empty array so the adapter can report zero rows before onResume first fills it.
     */
    JSONArray cartLines = new JSONArray();
    /**
     * Null until the first onResume, so that first comparison there differs and forces either an
     * address load or the sign-in hint.
     */
    String mail;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);

        Toolbar toolbar = findViewById(R.id.MyToolbarCart);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("My cart");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.cart_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        recyclerView.setAdapter(new CartAdapter());

        tv_total = findViewById(R.id.cart_total);
        tv_empty = findViewById(R.id.cart_empty_text);
        tv_address_hint = findViewById(R.id.cart_address_hint);
        addressGroup = findViewById(R.id.cart_addresses);
        btn_manage = findViewById(R.id.cart_manage_addresses);
        btn_empty = findViewById(R.id.cart_empty_btn);
        btn_order = findViewById(R.id.cart_order_btn);

        sending_dialog = new ProgressDialog(this);
        sending_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        sending_dialog.setIndeterminate(true);

        btn_manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ShoppingCartActivity.this, AddressesActivity.class);
                startActivityForResult(i, REQUEST_ADDRESSES);
            }
        });
        btn_empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored cart; showCart then refreshes the list, the total and the
                // enabled state of the buttons.
                new CartManager(ShoppingCartActivity.this).emptyCart();
                showToast("Cart emptied!");
                showCart();
            }
        });
        btn_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeOrder();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showCart();
        // An empty string means no user is signed in.
        String saved = getSharedPreferences("profile", MODE_PRIVATE).getString("mail", "");
        // Addresses reload only when the user has changed, so returning from other screens does
        // not refetch; edits on the address screen come back through onActivityResult instead.
        if (!saved.equals(mail)) {
            mail = saved;
            addressGroup.removeAllViews();
            if (mail.equals("")) {
                showAddressHint("Sign in to place your order.");
            } else {
                loadAddresses();
            }
        }
        // This runs on every resume, not only after a change, so the button always matches the
        // current sign-in state.
        btn_manage.setVisibility(mail.equals("") ? View.GONE : View.VISIBLE);
    }

    void showCart() {
        CartManager cart = new CartManager(this);
        JSONArray products = cart.getProductsArray();
        // getProductsArray returns null for an empty cart; replacing it with an empty array keeps
        // the adapter and the length check below working.
        cartLines = products == null ? new JSONArray() : products;
        recyclerView.getAdapter().notifyDataSetChanged();
        // The total is CartManager's sum of quantity times price, prefixed with the rupee sign.
        tv_total.setText("Total: \u20b9" + cart.getTotalCartCost());
        boolean empty = cartLines.length() == 0;
        tv_empty.setVisibility(empty ? View.VISIBLE : View.GONE);
        btn_empty.setEnabled(!empty);
        // An empty cart can be neither emptied nor ordered.
        btn_order.setEnabled(!empty);
    }

    void showAddressHint(String text) {
        tv_address_hint.setText(text);
        tv_address_hint.setVisibility(View.VISIBLE);
    }

    void loadAddresses() {
        JSONObject jsonobj = new JSONObject();
        try {
            // Action "1" reads the saved addresses; the reply holds an "address" object with
            // address1 to address3.
            jsonobj.put("qid", "17");
            jsonobj.put("email", mail);
            jsonobj.put("action", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sending_dialog.setMessage("Fetching addresses...");
        sending_dialog.show();
        // false sends the reply to showAddresses.
        new CartOperation(false).execute(jsonobj.toString());
    }

    void showAddresses(String result) {
        addressGroup.removeAllViews();
        try {
            // Any parse failure, including a connection-error reply that is not JSON, ends in the
            // catch with a toast; buttons added before the failure stay in place.
            JSONObject adds = new JSONObject(result).getJSONObject("address");
            // Blank slots are skipped, so a user with only address2 saved gets a single button.
            for (int n = 1; n <= 3; n++) {
                String address = adds.getString("address" + n).trim();
                if (!address.equals("")) {
                    RadioButton rb = new RadioButton(this);
                    rb.setText(address);
                    addressGroup.addView(rb);
                }
            }
        } catch (JSONException e) {
            showToast("Sorry, there was an error! Please try again");
        }
        // The first address is preselected so an order can be placed without a tap; with no
        // buttons, the hint points the user to the address screen.
        if (addressGroup.getChildCount() > 0) {
            ((RadioButton) addressGroup.getChildAt(0)).setChecked(true);
            tv_address_hint.setVisibility(View.GONE);
        } else {
            showAddressHint("No saved address yet. Add one under Manage addresses.");
        }
    }

    void placeOrder() {
        // onResume runs before any click can happen, so mail is never null here.
        if (mail.equals("")) {
            showToast("Please sign in to place your order!");
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // NO_ID means no button exists, because no address is saved or the load failed.
        int checked = addressGroup.getCheckedRadioButtonId();
        if (checked == View.NO_ID) {
            showToast("Please add a delivery address!");
            return;
        }
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("qid", "16");
            jsonobj.put("uid", getString(R.string.companyID));
            jsonobj.put("email", mail);
            // The order carries the address text itself, not its slot number.
            jsonobj.put("address", ((RadioButton) addressGroup.findViewById(checked)).getText().toString());
            // Sends the array that showCart read most recently.
            jsonobj.put("cart", cartLines);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sending_dialog.setMessage("Placing your order...");
        sending_dialog.show();
        // true sends the reply to orderSent.
        new CartOperation(true).execute(jsonobj.toString());
    }

    void orderSent(String result) {
        // On "success" the local cart is cleared and the orders screen opens; finish removes this
        // screen so back does not return to a cart that is already empty.
        if (result.equals("success")) {
            new CartManager(this).emptyCart();
            showToast("Order placed successfully!");
            startActivity(new Intent(this, OrdersActivity.class));
            finish();
        } else if (result.equals("fail")) {
            showToast("Order failed, please try again!");
        } else {
            // Any other reply, including "null" when no reply came back, is reported as a
            // connection error.
            showToast("Connection error, please check your internet and try again!");
        }
    }

    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Addresses reload only when the address screen returned an intent flagged with
        // refresh_address; any other return keeps the current buttons.
        if (requestCode == REQUEST_ADDRESSES && data != null && data.getBooleanExtra("refresh_address", false)) {
            loadAddresses();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class CartAdapter extends RecyclerView.Adapter<CartAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView name, qty, cost;

            ViewHolder(View view) {
                super(view);
                name = view.findViewById(R.id.cart_item_name);
                qty = view.findViewById(R.id.cart_item_qty);
                cost = view.findViewById(R.id.cart_item_cost);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.shopping_cart_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each stored line supplies a "pid" and a "qty"; the name and price come from cached
            // product data, not from the line.
            JSONObject line = cartLines.optJSONObject(position);
            String qty = line.optString("qty");
            ProductsDataManager product = new ProductsDataManager(ShoppingCartActivity.this, line.optString("pid"));
            // A pid missing from the product data is shown as "Unavailable item".
            holder.name.setText(product.isAvailable() ? product.getName() : "Unavailable item");
            holder.qty.setText(qty + " \u00d7 \u20b9" + product.getPrice());
            try {
                // The line cost is qty times price, so qty "2" at price "120" shows ₹240; a blank
                // or non-numeric value leaves the cost empty.
                holder.cost.setText("\u20b9" + Integer.parseInt(qty) * Integer.parseInt(product.getPrice()));
            } catch (NumberFormatException e) {
                holder.cost.setText("");
            }
        }

        @Override
        public int getItemCount() {
            return cartLines.length();
        }
    }

    private class CartOperation extends AsyncTask<String, Void, String> {
        /**
         * Chooses which callback receives the reply.
         */
        private final boolean order;

        CartOperation(boolean order) {
            this.order = order;
        }

        @Override
        protected String doInBackground(String... params) {
            JsonData jsonData = new JsonData(ShoppingCartActivity.this);
            // Runs on the background thread; the same send method carries both the address request
            // and the order request.
            return jsonData.sendReceiveRegistrationData(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Cancelled first so the dialog closes on every reply, whatever it holds.
            sending_dialog.cancel();
            // The "" + result turns a null reply into "null", so trim and the later string
            // comparisons cannot throw.
            result = ("" + result).trim();
            if (order) {
                orderSent(result);
            } else {
                showAddresses(result);
            }
        }
    }
}
