/*
 * Shows product rows in a RecyclerView from parallel string lists (name, image, description,
 * price, id) read at the adapter position, plus a JSONArray read at the same position for each
 * row's extra images. onCreateViewHolder inflates a row whose views the holder caches.
 * onBindViewHolder fills those views and sets a tap handler that opens ProductDisplayActivity with
 * the row's values as extras. lastPosition is shared across binds so the entry animation plays
 * only when a position further down is first reached.
 */
package com.lanralia.adpil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsListAdapter extends RecyclerView.Adapter<ProductsListAdapter.MyViewHolder> {
    /**
     * The five lists are read at the same index, so each must hold at least getItemCount()
     * entries, which is prodList's size.
     */
    private List<String> prodList;
    private List<String> prodImgs;
    private List<String> prodDesc;
    private List<String> prodPrice;
    private List<String> prodIDs;

    Context context;
    /**
     * Starting at -1 lets position 0 count as new, so the first row animates on its first bind.
     */
    int lastPosition = -1;
    JSONArray productsArray;

    public  class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, desc, price;
        public SimpleDraweeView feat_img;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.prod_title);
            desc = view.findViewById(R.id.prod_desc);
            price = view.findViewById(R.id.prod_price);
            feat_img = view.findViewById(R.id.my_image_view);
        }
    }

    /**
     * Keeps the caller's lists and array as given, so the caller's later changes show on the next
     * bind; c must be an Activity because the click handler casts it.
     */
    public ProductsListAdapter(List<String> pList, ArrayList<String> pImgs, ArrayList<String> pDesc, ArrayList<String> pPrice, ArrayList<String> pIDs, JSONArray jsonArray, Context c){
        this.prodList = pList;
        this.prodImgs = pImgs;
        this.prodDesc = pDesc;
        this.prodPrice = pPrice;
        this.prodIDs = pIDs;
        this.productsArray = jsonArray;
        this.context = c;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_list_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // Reads productsArray at the same position, so the JSON entries must line up with the
        // lists.
        final List<String> val_all_imgs = getImgs(position);
        final String val_name = prodList.get(position);
        final String val_desc = prodDesc.get(position);
        final String val_price = "\u20b9"+prodPrice.get(position);
        final String val_img = prodImgs.get(position);
        final String val_pid = prodIDs.get(position);

        holder.title.setText(val_name);
        holder.desc.setText(val_desc);

        // Example: price "499" gives the prefix plus "499" and the view is shown; an empty price
        // leaves only the prefix and the view is hidden. Visibility is set in both branches
        // because a recycled holder keeps the previous row's state.
        if(!val_price.equals("\u20b9")) {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setText(val_price);
        } else {
            holder.price.setVisibility(View.GONE);
        }

        Uri uri = Uri.parse(val_img);
        holder.feat_img.setImageURI(uri);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent i = new Intent(context, ProductDisplayActivity.class);
                    i.putExtra("name", val_name);
                    i.putExtra("desc", val_desc);
                    i.putExtra("price", val_price);
                    i.putExtra("img", val_img);
                    i.putExtra("pid", val_pid);
                    // List.toString yields a bracketed, comma-separated text such as "[a.jpg,
                    // c.jpg]", so the receiving activity gets that text, not a list.
                    i.putExtra("other_imgs", val_all_imgs.toString());
                    context.startActivity(i);
                    ((Activity) context).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        // Rows bound again at a smaller position, as when scrolling back up, are not animated;
        // only advancing past the furthest bound position triggers it.
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.animate_list_items);
            holder.itemView.startAnimation(animation);
            lastPosition = position;
        }
    }

    /**
     * Collects the non-empty values of p_img1, p_img2 and p_img3 in that order, e.g. "a.jpg", "",
     * "c.jpg" gives [a.jpg, c.jpg]. A missing key or an out-of-range position throws
     * JSONException, which is printed, and the images gathered so far are returned, so a missing
     * p_img2 drops p_img3 too.
     */
    private List<String> getImgs(int position) {
        List<String> list = new ArrayList<String>();
        try {
            JSONObject data = productsArray.getJSONObject(position);

            String img = data.getString("p_img1");
            if(!img.equals("")) {
                list.add(img);
            }

            img = data.getString("p_img2");
            if(!img.equals("")) {
                list.add(img);
            }

            img = data.getString("p_img3");
            if(!img.equals("")) {
                list.add(img);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public int getItemCount() {
        // The count comes from prodList alone.
        return prodList.size();
    }
}
