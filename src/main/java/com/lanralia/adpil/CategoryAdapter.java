/*
 * Shows a RecyclerView of categories below one header row at position 0, and the header is either
 * an empty layout or a slider block, depending on showHeader. The four string lists are read
 * together at index adapter position minus one, so cImgList, cLocns and cFtypes must be at least
 * as long as categoryList. Tapping a row, or the header's food button, calls openCat. openCat
 * filters productsArray by category name and starts ProductsListActivity with the matching
 * products. Binding the slider header starts SlidesOperation, which fetches slide JSON off the
 * main thread and fills the slider through setUpslider.
 */
package com.lanralia.adpil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Transformers.DefaultTransformer;
import com.facebook.drawee.view.SimpleDraweeView;
import com.flaviofaria.kenburnsview.KenBurnsView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Parallel lists: entry i of each describes category i, shown in adapter row i + 1.
     */
    private List<String> categoryList;
    private List<String> cImgList;
    private List<String> cLocns;
    private List<String> cFtypes;
    /**
     * Each product object is expected to carry a "cname", which getProductsDataOf matches against
     * categoryList entries ignoring case.
     */
    JSONArray productsArray;
    /**
     * mDemoSlider and bgheader are copied from the most recently bound MyHeader, so setUpslider
     * only works after a slider header has been bound.
     */
    private SliderLayout mDemoSlider;
    KenBurnsView bgheader;

    /**
     * 0 picks the empty header layout and any other value picks the slider header; either way
     * position 0 is a header row.
     */
    int showHeader = 1;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    int lastPosition = -1;


    /**
     * Keeps the given lists and array by reference; showHeader decides which header layout
     * onCreateViewHolder inflates.
     */
    public CategoryAdapter(List<String> cList, ArrayList<String> list_imgs, ArrayList<String> list_locations, ArrayList<String> list_ftype, Context c, JSONArray products,int showHeader) {
        this.categoryList = cList;
        this.cImgList = list_imgs;
        this.cLocns = list_locations;
        this.cFtypes = list_ftype;
        this.context = c;
        productsArray = products;
        this.showHeader = showHeader;
    }

    /**
     * Holds the four views of one category row from category_item.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public SimpleDraweeView cat_img;
        public TextView locn;
        public TextView ftype;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.category_title);
            cat_img = view.findViewById(R.id.cat_image);
            locn = view.findViewById(R.id.category_locn);
            ftype = view.findViewById(R.id.category_Ftype);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // vh stays null only for a view type other than the two constants, which getItemViewType
        // never returns.
        RecyclerView.ViewHolder vh = null;
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.category_item, parent, false);
            vh = new MyViewHolder(itemView);
        } else if (viewType == TYPE_HEADER) {
            // Both header variants use TYPE_HEADER; NoHeader still occupies position 0, so the
            // item offset of one holds in both modes.
            if(showHeader==0){
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_empty, parent, false);
                vh = new NoHeader(itemView);
            }
            else {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.home_slider_layout, parent, false);
                vh = new MyHeader(itemView);
            }
        }
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    /**
     * Only position 0 is a header, which is why getItemCount adds one and onBindViewHolder
     * subtracts one.
     */
    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holdr, int position) {
        if (holdr instanceof CategoryAdapter.MyViewHolder) {
            // Skips the header row: adapter position 1 maps to list index 0. pos is final, so the
            // click listener keeps the index from this binding.
            final int pos = position - 1;
            MyViewHolder holder = (MyViewHolder) holdr;
            holder.title.setText(categoryList.get(pos));
            holder.locn.setText(cLocns.get(pos));
            holder.ftype.setText(cFtypes.get(pos));

            // The stored image string is parsed as a URI and loaded by the drawee view.
            Uri uri = Uri.parse(cImgList.get(pos));
            holder.cat_img.setImageURI(uri);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCat(pos);
                }
            });

        } else if (holdr instanceof CategoryAdapter.MyHeader) {
            final CategoryAdapter.MyHeader holder = (CategoryAdapter.MyHeader) holdr;
            // Stores the header's views in fields so setUpslider can reach them after the
            // background fetch returns.
            mDemoSlider = holder.mDemoSlider;
            mDemoSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            bgheader=holder.bgheader;
            // Both buttons cast context to MainActivity, so the adapter must be created with that
            // activity as its context, or a click throws ClassCastException.
            holder.lCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) context).openContactFragment();
                }
            });

            holder.lRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) context).openReviewsFragment();
                }
            });

            holder.lFood.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looks up a fixed category title. For categoryList [A, that title], x is 1
                    // and openCat(1) opens the second category; -99 means the title is absent.
                    int x = getCatPos("Tulunad Special");
                    if (x == -99) {
                        Toast.makeText(context, "Nothing available under this category!", Toast.LENGTH_LONG).show();
                    } else {
                        openCat(x);
                    }
                }
            });

            // A new fetch starts on every bind of the header, for example when it scrolls back
            // into view.
            new SlidesOperation().execute();
        }
    }

    /**
     * Uses an exact, case-sensitive match and returns the first index, or -99 when there is no
     * match.
     */
    private int getCatPos(String s) {
        if (categoryList.contains(s))
            return categoryList.indexOf(s);
        else
            return -99;
    }

    /**
     * pos is an index into categoryList, not an adapter position.
     */
    private void openCat(int pos) {
        ArrayList<JSONObject> prodData = getProductsDataOf(categoryList.get(pos));
        if (prodData != null) {
            String product_category = "";
            ArrayList<String> prodNames = new ArrayList<String>();
            ArrayList<String> prodFimgs = new ArrayList<String>();
            ArrayList<String> prodDesc = new ArrayList<String>();
            ArrayList<String> prodPrice = new ArrayList<String>();
            ArrayList<String> prodIDs = new ArrayList<String>();
            // Each product's fields go into the lists at the same index, and optString gives ""
            // for a missing key. Every object here already passed getString("cname") in
            // getProductsDataOf, so product_category ends up as the cname of the last product.
            for (int x = 0; x < prodData.size(); x++) {
                try {
                    String n = prodData.get(x).optString("pname");
                    prodNames.add(n);
                    prodFimgs.add(prodData.get(x).optString("product_img"));
                    prodDesc.add(prodData.get(x).optString("product_desc"));
                    prodPrice.add(prodData.get(x).optString("price"));
                    prodIDs.add(prodData.get(x).optString("pid"));
                    product_category = prodData.get(x).getString("cname");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Intent i = new Intent(context, ProductsListActivity.class);
            i.putExtra("names", prodNames);
            i.putExtra("images", prodFimgs);
            i.putExtra("descs", prodDesc);
            i.putExtra("prices", prodPrice);
            i.putExtra("pids", prodIDs);
            i.putExtra("cat", product_category);
            // ArrayList.toString joins each object's JSON text inside brackets, so the receiver
            // gets the matched products as array-shaped text.
            i.putExtra("data", prodData.toString());
            // overridePendingTransition must follow startActivity to apply the slide animation,
            // and it needs context to be an Activity.
            context.startActivity(i);
            ((Activity) context).overridePendingTransition(R.anim.pull_in_right,
                    R.anim.push_out_left);
        } else {
            Toast.makeText(context, "Nothing available under this category!", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Scans productsArray linearly and keeps the objects whose cname equals s ignoring case. A
     * JSONException, such as an element without cname, ends the scan and returns the matches found
     * so far. The result is never null, so a category with no products still starts
     * ProductsListActivity with empty lists.
     */
    private ArrayList<JSONObject> getProductsDataOf(String s) {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        try {
            for (int x = 0; x < productsArray.length(); x++) {
                JSONObject data = productsArray.getJSONObject(x);
                String cat = data.getString("cname");
                if (cat.equalsIgnoreCase(s)) {
                    list.add(data);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;

    }


    @Override
    public int getItemCount() {
        // Adds one for the header row; an empty categoryList shows only the header.
        return categoryList.size()+1;
    }

    /**
     * Finds the header's views and sets the slider to a duration of 7000 ms with a default pager
     * transformer.
     */
    public class MyHeader extends RecyclerView.ViewHolder {
        LinearLayout lCall;
        LinearLayout lRate;
        LinearLayout sliderMain,lFood;
        KenBurnsView bgheader;
        private SliderLayout mDemoSlider;

        public MyHeader(View v) {
            super(v);
            mDemoSlider = v.findViewById(R.id.product_slider);
            mDemoSlider.setDuration(7000);
            mDemoSlider.setPagerTransformer(false, new DefaultTransformer());

            lCall = v.findViewById(R.id.call_us);
            lRate = v.findViewById(R.id.rate_us);
            sliderMain = v.findViewById(R.id.sliderMain);
            lFood = v.findViewById(R.id.spcl_food);
            bgheader = v.findViewById(R.id.bgheader);
        }
    }

    /**
     * Holds the empty header layout; onBindViewHolder leaves it untouched.
     */
    public class NoHeader extends RecyclerView.ViewHolder {
        public NoHeader(View v) {
            super(v);
        }
    }

    /**
     * Fetches slides on a background thread, then parses them in onPostExecute on the main thread,
     * because setUpslider changes views.
     */
    private class SlidesOperation extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            JsonData jsonData = new JsonData(context);
            return jsonData.getSlidesData();
        }

        @Override
        protected void onPostExecute(String result) {
            result = result.trim();
            setUpslider(result);
        }


        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }

    private void setUpslider(String result) {
        try {
            // Expects {"items":[{"title","image","type"},...]}. A JSONException, such as a missing
            // key, or a type that is not a number hides the slider and shows bgheader instead.
            // Slides added before the failure stay in the slider.
            final JSONArray posts = new JSONObject(result).getJSONArray("items");
            // Clears the slides of an earlier fetch, so rebinding the header does not stack
            // duplicates.
            mDemoSlider.removeAllSliders();
            for (int x = 0; x < posts.length(); x++) {
                JSONObject data = posts.getJSONObject(x);
                TextSliderView demoSlider = new TextSliderView(context);
                demoSlider
                        .description(data.getString("title"))
                        .image(data.getString("image"))
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop);
                // Fails on a non-numeric slide type
                Integer.parseInt(data.getString("type"));
                demoSlider.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                    @Override
                    public void onSliderClick(BaseSliderView slider) {
                        // Reads the slider's current position rather than the loop index x, then
                        // looks up that entry's type in posts. Type 99 opens AdpilContestActivity
                        // and any other type does nothing. The parse check in the loop already
                        // ensured every type is numeric, and s_type stays 0 if reading fails.
                        int position = mDemoSlider.getCurrentPosition();
                        int s_type = 0;
                        try {
                            s_type=Integer.parseInt(posts.getJSONObject(position).get("type").toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        switch (s_type) {
                            case 99: {
                                context.startActivity(new Intent(context, AdpilContestActivity.class));
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                });
                mDemoSlider.addSlider(demoSlider);
            }
            // Reached only when every slide parsed; the slider then replaces the static bgheader
            // view.
            bgheader.setVisibility(View.GONE);
            mDemoSlider.setVisibility(View.VISIBLE);
        } catch (JSONException | NumberFormatException e) {
            bgheader.setVisibility(View.VISIBLE);
            mDemoSlider.setVisibility(View.GONE);
            e.printStackTrace();
        }

    }

    /**
     * Inflates home_slider_item instead of the default layout, so the description text shows with
     * the image; bindEventAndShow then attaches the click and loads the image into target.
     */
    public class TextSliderView extends DefaultSliderView {
        public TextSliderView(Context context) {
            super(context);
        }

        @Override
        public View getView() {
            // Inflating with a null root drops the layout params of the XML root.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.home_slider_item, null);
            ImageView target = v.findViewById(R.id.daimajia_slider_image);
            TextView description = v.findViewById(R.id.description);
            description.setText(getDescription());
            bindEventAndShow(v, target);
            return v;
        }
    }
}
