/*
 * Builds a detail screen from its launching intent. The three text extras go through showText,
 * which hides any view with nothing to show. The URL list feeds a ViewPager whose ImagesAdapter
 * creates one fit-centred drawee view per page and removes it when the pager drops the page.
 * Leaving by the toolbar's up arrow or by the back key plays the same slide-out animation pair.
 */
package com.lanralia.adpil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the "imagelist" images one page each, starting at "position", with "title_text" and, when
 * given, "desc_text" and "date".
 */
public class ImagePostDetails extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrap must happen here, before setContentView inflates the layout, so the wrapped
        // context applies to every view this screen creates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_post_details);

        Toolbar toolbar = findViewById(R.id.MyToolbarImage);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        showText(R.id.image_title, i.getCharSequenceExtra("title_text"));
        showText(R.id.image_desc, i.getCharSequenceExtra("desc_text"));
        showText(R.id.image_date, i.getCharSequenceExtra("date"));
        ((TextView) findViewById(R.id.image_desc)).setMovementMethod(new ScrollingMovementMethod());

        ArrayList<String> images = i.getStringArrayListExtra("imagelist");
        ViewPager pager = findViewById(R.id.image_pager);
        // A missing extra becomes an empty list, so getCount returns 0 instead of dereferencing
        // null.
        pager.setAdapter(new ImagesAdapter(images == null ? new ArrayList<String>() : images));
        // Passing false jumps straight to the page without a scroll animation; a missing
        // "position" extra opens the first image.
        pager.setCurrentItem(i.getIntExtra("position", 0), false);
    }

    private void showText(int id, CharSequence text) {
        TextView tv = findViewById(id);
        // Text made only of whitespace counts as empty, so "  " hides the view instead of showing
        // a blank line.
        if (text == null || text.toString().trim().equals("")) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(text);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Called after finish so that the reverse slide replaces the default exit animation;
            // onBackPressed does the same.
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    private static class ImagesAdapter extends PagerAdapter {
        private final List<String> urls;

        ImagesAdapter(List<String> urls) {
            this.urls = urls;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough here.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SimpleDraweeView image = new SimpleDraweeView(container.getContext());
            image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            // trim removes stray spaces around each URL before it is parsed into a Uri.
            image.setImageURI(Uri.parse(urls.get(position).trim()));
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view that instantiateItem returned, so removing it detaches
            // exactly that page.
            container.removeView((View) object);
        }
    }
}
