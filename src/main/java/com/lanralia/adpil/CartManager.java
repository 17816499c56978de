/*
 * Keeps a shopping cart as a JSON array of {pid, qty} objects in the file "cart" inside the
 * "products_cart" folder of the app's files directory. Each public read parses that file again, so
 * the fields hold only the result of the last read. The pid given to the constructor selects the
 * entry that addToCart, getQuantity and deleteFromCart act on. refreshData also adds up qty times
 * the price from ProductsDataManager over every entry. Reads report a missing or unreadable file
 * as the string "null", which callers check before parsing.
 */
package com.lanralia.adpil;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartManager {
    /**
     * Defaults to empty, so a manager built without a pid matches a cart entry only if that
     * entry's pid is also the empty string.
     */
    String pid = "";
    String name = "";
    /**
     * Quantity of the entry matching pid, kept as text; stays "" when the cart has no such entry.
     */
    String qty = "";
    /**
     * Counts entries, not the sum of their qty values: [{pid "3", qty "2"}, {pid "5", qty "1"}]
     * gives 2.
     */
    int cart_quantity = 0;
    JSONArray productsArray;
    int total_cost = 0;

    // global variable
    Context context;

    CartManager(Context c)	{
        this.context = c;
    }

    CartManager(Context c, String pid) {
        this.context = c;
        this.pid = pid;
    }

    /**
     * Re-reads the cart file on every call. If the file is missing or unreadable, productsArray
     * and cart_quantity are null and 0, as for a new manager.
     */
    private void setUpCartData() {
        // refresh data for manager
        this.productsArray = null;
        this.cart_quantity = 0;
        String jsonData = readFromFiles();
        // An empty file reads as "", which is not "null" but fails JSONArray parsing, so the reset
        // values stay.
        if (!jsonData.equals("null")) {
            try {
                JSONArray products =  new JSONArray(jsonData);
                this.productsArray = products;
                this.cart_quantity = products.length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the category of the first cart entry only. Returns the string "null" when there is no
     * cart or that entry or its pid cannot be read.
     */
    public String getCartRestaurant() {
        setUpCartData();
        String cat = "null";
        if (this.productsArray == null) {
            return cat;
        }
        try {
            // An empty array throws JSONException here, which is caught, so the result stays
            // "null".
            JSONObject catObj = this.productsArray.getJSONObject(0);
            ProductsDataManager pdm = new ProductsDataManager(context, catObj.getString("pid"));
            cat = pdm.getCategory();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cat;
    }

    public int getCartQuantity() {
        setUpCartData();
        return this.cart_quantity;
    }

    public int getTotalCartCost() {
        // Uses refreshData rather than setUpCartData because only refreshData looks up prices.
        refreshData();
        return this.total_cost;
    }

    public JSONArray getProductsArray() {
        setUpCartData();
        return this.productsArray;
    }

    public void emptyCart() {
        // Once the file is gone, later reads get "null", so quantity and cost read as 0; delete
        // returns false if the file was already absent.
        File directory = new File(context.getFilesDir(), "products_cart");
        File dm = new File(directory, "cart");
        boolean deleted = dm.delete();
        if (deleted) {
            showToast("Cart emptied!");
        } else {
            showToast("Cart empty error!");
        }
    }

    private void showShortToast(String s) {
        Toast.makeText(this.context, s, Toast.LENGTH_SHORT).show();
    }

    private void refreshData()	{
        // Reset first so repeated calls do not add to an earlier total or keep a removed product's
        // quantity.
        this.total_cost = 0;
        this.qty = "";
        String jsonData = readFromFiles();
        if (!jsonData.equals("null")) {
            try {
                JSONArray products =  new JSONArray(jsonData);
                // Example with pid "3": entries {pid "3", qty "2"} priced "40" and {pid "5", qty
                // "1"} priced "15" set qty to "2" and total_cost to 2*40 + 1*15 = 95.
                for (int i = 0; i < products.length(); i++) {
                    JSONObject oneObject = products.getJSONObject(i);
                    // Pulling items from the array
                    if (this.pid.equals(oneObject.getString("pid"))) {
                        this.qty = oneObject.getString("qty");
                    }

                    ProductsDataManager product = new ProductsDataManager(context, oneObject.getString("pid"));
                    // A qty or price that does not parse as an integer is logged and that entry is
                    // skipped; the other entries still count toward the total.
                    try {
                        int price = Integer.parseInt(oneObject.getString("qty")) * Integer.parseInt(product.getPrice());
                        total_cost += price;
                    } catch (Exception e) {
                        Log.e("total error", e.getMessage());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the folder if needed, then returns the file text with a '\n' after each line; any
     * failure, including a missing file, returns "null".
     */
    private String readFromFiles() {
        try {
            File directory = new File(context.getFilesDir(), "products_cart");

            try {
                if (!directory.exists()) {
                    directory.mkdir();
                }

                FileInputStream fis = new FileInputStream(new File(directory, "cart"));
                BufferedReader r = new BufferedReader(new InputStreamReader(fis));
                StringBuilder total = new StringBuilder();
                // readLine drops line endings, so one is added back; JSON parsing ignores the
                // extra whitespace.
                for (String line; (line = r.readLine()) != null; ) {
                    total.append(line).append('\n');
                }
                r.close();

                return total.toString();
            } catch (Exception e) {
                return "null";
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "null";
        }
    }

    private boolean saveToFiles(String data) {
        try {
            File directory = new File(context.getFilesDir(), "products_cart");
            try {
                if (!directory.exists()) {
                    directory.mkdir();
                }
                // Replaces the whole file, not appending, so callers must pass the complete new
                // array.
                FileOutputStream fos = new FileOutputStream(new File(directory, "cart"));
                fos.write(data.getBytes());
                fos.close();
                showToast("Cart updated");
            } catch (Exception e) {
                showToast("Cart update failed: " + e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only logs the raw cart text at error level; it changes no state.
     */
    public void displayCart() {
        try {
            File directory = new File(context.getFilesDir(), "products_cart");

            if (!directory.exists()) {
                Log.e("no file", "returning");
            } else {
                if (new File(directory, "cart").exists()) {
                    FileInputStream fis = new FileInputStream(new File(directory, "cart"));
                    BufferedReader r = new BufferedReader(new InputStreamReader(fis));
                    StringBuilder total = new StringBuilder();
                    for (String line; (line = r.readLine()) != null; ) {
                        total.append(line).append('\n');
                    }
                    r.close();
                    String data = total.toString();
                    Log.e("json data", data);
                } else {
                    Log.e("no file", "returning");
                }
            }
        } catch (Exception e) {
            Log.e("json data error", e.getMessage());
        }
    }

    public void showToast(String text) {
    }

    /* DATA MANIPULATION */
    // add to cart
    public void addToCart(int quantity) {
        // refresh data for manager
        refreshData();

        int qtty = 0;
        String sqty = getQuantity();
        // An empty string means the pid is not in the cart.
        if (!sqty.equals("")) {
            qtty = Integer.parseInt(sqty);
        }

        // A quantity of 0 removes the entry instead of storing a zero row.
        if (quantity == 0) {
            deleteFromCart();
        } else {
            // delete from cart if there exists quantity (Resolving duplication error)
            if (qtty != 0) {
                deleteFromCart();
            }

            // Reads again after the delete so the append builds on what deleteFromCart wrote.
            String data = readFromFiles();
            try {
                if (!data.equals("null")) {
                    JSONArray jsonArray = new JSONArray(data);
                    JSONObject new_json = new JSONObject();
                    new_json.put("pid", this.pid);
                    // Stored as a string so it matches the getString reads elsewhere.
                    new_json.put("qty", "" + String.valueOf(quantity));
                    jsonArray.put(new_json);

                    data = jsonArray.toString();
                    saveToFiles(data);
                } else {
                    // No readable cart yet, so a new one-entry array is started.
                    JSONArray jsonArray = new JSONArray();
                    JSONObject new_json = new JSONObject();
                    new_json.put("pid", this.pid);
                    new_json.put("qty", "" + String.valueOf(quantity));
                    jsonArray.put(new_json);
                    data = jsonArray.toString();
                    saveToFiles(data);
                }
            } catch (Exception ignored) {

            }
        }
    }

    public String getQuantity() {
        // refresh data for manager
        refreshData();

        return this.qty;
    }

    public void deleteFromCart() {
        String jsonData = readFromFiles();
        if (!jsonData.equals("null")) {
            try {
                JSONArray products =  new JSONArray(jsonData);
                JSONArray list = new JSONArray();

                // Compares as integers, so "07" and "7" count as the same pid; this pid and every
                // stored pid must be numeric.
                int deleteIndex = Integer.parseInt(pid);

                for (int i = 0; i < products.length(); i++) {
                    // Copies every entry whose pid differs, so all entries with this pid are
                    // dropped.
                    if (!(Integer.parseInt(products.getJSONObject(i).getString("pid")) == deleteIndex)) {
                        list.put(products.get(i));
                    }
                }

                // Writes the file even when nothing matched.
                saveToFiles(list.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
