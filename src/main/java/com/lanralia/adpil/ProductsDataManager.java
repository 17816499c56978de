/*
 * Looks up one product by pid in the cached products JSON (app_directory/cproducts under the cache
 * dir) when constructed, and keeps that product's fields. Getters return those fields, or the
 * defaults when no entry matched. status records only whether the cache file could be read.
 */
package com.lanralia.adpil;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsDataManager {

    private String pid="";
    private String name="";
    private String cname="";
    private String price="";
    private String product_img="";
    /**
     * Stays "service" unless a matching entry supplies a non-empty p_type.
     */
    private String ptype="service";
    private Boolean available = false;
    String status = "success";
    Context context;

    /**
     * pid stays "", so only an entry whose pid is empty can match.
     */
    ProductsDataManager(Context ctx) {
        context = ctx;
        status = setUpProduct();
    }

    ProductsDataManager(Context ctx, String pid) {
        context = ctx;
        this.pid = pid;
        status = setUpProduct();
    }

    public String checkStatus() {
        return status;
    }

    /**
     * Returns "failure" only when the cache can't be read. A JSON error still returns "success",
     * with available false or fields partly filled. The loop doesn't stop at a match, so a later
     * entry with the same pid overwrites an earlier one.
     */
    private String setUpProduct() {

        JSONArray posts;
        available = false;
        String jsonData = readFromCache();
        if(!jsonData.equals("null")) {
            try {
                JSONObject jsonObj = new JSONObject(jsonData);
                posts = jsonObj.getJSONArray("products");
                for(int i = 0; i < posts.length(); i++) {
                    JSONObject p = posts.getJSONObject(i);
                    if(pid.equals(p.getString("pid"))) {
                        name = p.getString("pname");
                        cname = p.getString("cname");
                        price = p.getString("price");
                        product_img = p.getString("product_img");
                        ptype = p.getString("p_type");
                        // An empty p_type is treated as "service", the same as no match.
                        if(ptype.equals("")) {
                            ptype = "service";
                        }
                        available = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            return "failure";
        }
        return "success";
    }

    // Returns the string "null" when the cached product data can't be read.
    private String readFromCache() {
        try {
            File directory = new File (context.getCacheDir(), "app_directory");
            File filename = new File(directory, "cproducts");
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

    public String getName() {
        return name;
    }

    public String getCategory() {
        return cname;
    }

    public String getPrice() {
        // An empty price reads as "0"; any other text is returned unchanged.
        return price.equals("") ? "0" : price;
    }

    public String getFeatureImage() {
        return product_img;
    }

    public String getProductType() {
        return ptype;
    }

    public boolean isAvailable() {
        return available;
    }

}
