/*
 * Shows a list of posts as cards in a RecyclerView, using parallel arrays built from lists in the
 * constructor and read by adapter position. onBindViewHolder fills each card, and for image posts
 * it loads the picture and shows a "+N" tag when getUrlList finds more than one image. Tapping an
 * image card opens ImagePostDetails with that post's image URL list. The card's popup menu calls
 * shareCurrentPost, which on a background thread sends either plain text or the cached image file,
 * copied to external storage, through a chooser.
 */
package com.lanralia.adpil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    int lastPosition = -1;
    Context context;
    /**
     * Parallel arrays indexed by adapter position; getItemCount uses post_titles, so every other
     * array must be at least that long.
     */
    String[] post_titles;
    String[] post_descs;
    String[] post_imgs;
    String[] post_dates;
    String[] post_types;
    Boolean[] hasMoreImgs;
    /**
     * Read only by getUrlList, for positions flagged in hasMoreImgs, at the same index as the
     * arrays.
     */
    JSONArray posts;

    /**
     * Each list is turned into an array through toArray with a presized array, so later changes to
     * the lists do not reach the adapter. The JSON array is kept by reference.
     */
    public PostsAdapter(List<String> mTitles, List<String> mDescs, List<String> mImgs, List<String> mDates, List<String> mTypes, Context mContext, List<Boolean> moreImgs, JSONArray postsArray) {
        post_titles = new String[mTitles.size()];
        post_titles = mTitles.toArray(post_titles);
        post_descs = new String[mDescs.size()];
        post_descs = mDescs.toArray(post_descs);
        post_imgs = new String[mImgs.size()];
        post_imgs = mImgs.toArray(post_imgs);
        post_dates = new String[mDates.size()];
        post_dates = mDates.toArray(post_dates);
        post_types = new String[mTypes.size()];
        post_types = mTypes.toArray(post_types);
        this.hasMoreImgs = new Boolean[moreImgs.size()];
        this.hasMoreImgs = moreImgs.toArray(this.hasMoreImgs);


        posts = postsArray;
        context = mContext;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports type 1, so onCreateViewHolder always builds a post card and the
        // cast in onBindViewHolder holds.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than 0 or 1.
        RecyclerView.ViewHolder vh=null;
        switch (viewType) {
            case 0:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_intro_item, parent, false);
                vh=new IntroViewHolder(v);
                break;
            case 1:
                 v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_post_item, parent, false);

                final PostsViewHolder pvh = new PostsViewHolder(v);

                // The menu is wired once per holder, not on each bind.
                setupMenu(pvh);

                vh=pvh;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The layout position of the clicked card in HomeFragment's list indexes
                        // the arrays; cards of other post types ignore the click.
                        int itemPosition = HomeFragment.recyclerView.getChildLayoutPosition(view);
                        if (post_types[itemPosition].equalsIgnoreCase("image")) {
                            Intent intent = new Intent(context, ImagePostDetails.class);
                            // Title and description come from the bound views' current text, not
                            // from the arrays.
                            intent.putExtra("title_text", pvh.title.getText());
                            intent.putExtra("desc_text", pvh.desc.getText());
                            intent.putExtra("image", post_imgs[itemPosition]);
                            intent.putExtra("date", post_dates[itemPosition]);
                            ArrayList<String> urllist = getUrlList(itemPosition);
                            intent.putExtra("imagelist",urllist);
                            // Tells the detail screen to start at the first URL of imagelist.
                            intent.putExtra("position",0);
                            intent.putExtra("src","posts");

                            Log.e("images for this post" , urllist.toString());
                            context.startActivity(intent);
                            ((Activity)context).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        }
                    }
                });
                break;
        }
        return vh;
    }

    private void setupMenu(final PostsViewHolder v) {
        // Anchored to the card's menu button and filled from menu_share; any item in it triggers a
        // share.
        final PopupMenu popup = new PopupMenu(context, v.menuBtn);
        popup.setGravity(Gravity.RIGHT);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_share, popup.getMenu());

        v.menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                popup.show();//showing popup menu
            }
        });

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Read when the item is clicked, so a recycled holder shares the post it currently
                // shows.
                int position = v.getAdapterPosition();
                shareCurrentPost(position);
                return true;
            }
        });

    }


    void  shareCurrentPost(final int pos){
        // The share work runs on a new thread started below.
        Runnable runnable  = new Runnable() {
            @Override
            public void run() {

                try {


                    // Image share path; context is cast to MainActivity to run
                    // checkSharePermissions first.
                    if (post_types[pos].equalsIgnoreCase("image")) {
                        ((MainActivity)context).checkSharePermissions();
                        ImageRequest imageRequest = ImageRequest.fromUri(post_imgs[pos]);
                        // Builds the encoded cache key for the same URI the card loads, then looks
                        // up the file Fresco stored in its main disk cache.
                        CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, null);
                        BinaryResource resource = ImagePipelineFactory.getInstance().getMainDiskStorageCache().getResource(cacheKey);
                        File myFile = ((FileBinaryResource) resource).getFile();

                        // Every image share writes to the same postimage.png in the external
                        // storage root, overwriting the previous copy.
                        myFile = copyFile(myFile, new File(Environment.getExternalStorageDirectory()+ File.separator+ "postimage.png"));

                        if (myFile != null) {
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            // Takes the text after the last dot, e.g. "postimage.png" gives
                            // lastIndexOf 9 and substring(10) = "png", which MimeTypeMap maps to
                            // the send type.
                            String ext = myFile.getName().substring(myFile.getName().lastIndexOf(".") + 1);
                            String type = mime.getMimeTypeFromExtension(ext);

                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType(type);
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(myFile));
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, post_titles[pos]);
                            // Text is title, blank line, description, blank line, then a footer
                            // naming the app.
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, post_titles[pos] + "\n\n" + post_descs[pos] + "\n\nShared using " + context.getString(R.string.app_name) + " app powered by Example Apps, get your own app at www.appbuilder.example");
                            context.startActivity(Intent.createChooser(sharingIntent, "Share using"));
                        }

                    } else {
                        // Non-image posts send only text/plain with the same subject and body.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, post_titles[pos]);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, post_titles[pos] + "\n\n" + post_descs[pos] + "\n\nShared using " + context.getString(R.string.app_name) + " app powered by Example Apps, get your own app at www.appbuilder.example");
                        context.startActivity(Intent.createChooser(sharingIntent, "Share using"));
                    }
                }catch (Exception e){}
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Copies src to dst through file channels and closes both in finally, even when the transfer
     * throws. It returns a File for the fixed postimage.png path, which is the dst
     * shareCurrentPost passes.
     */
    public static File copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try
        {
            outChannel = new FileOutputStream(dst).getChannel();
            // One transferTo call from offset 0 for the whole source size.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally
        {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }

        return new File(Environment.getExternalStorageDirectory()+ File.separator+ "postimage.png");
    }


    /**
     * Returns every image URL for a post. Flagged posts read img_count and keys image0 to
     * image(n-1), each trimmed and put after a fixed CDN base. For example, img_count "3" gives
     * three URLs from image0, image1 and image2. Other posts get a one-item list with post_imgs.
     */
    ArrayList<String> getUrlList(int itemPosition)
    {
        ArrayList<String> urllist = new ArrayList<>();

        if(this.hasMoreImgs[itemPosition])
        {
            try
            {
                JSONObject data = posts.getJSONObject(itemPosition);
                // img_count is stored as a string and parsed here.
                int img_count = Integer.parseInt(data.getString("img_count"));

                for(int i=0;i<img_count;i++)
                    urllist.add("http://cdn.example/app/"+data.getString("image"+i).trim());
            }
            catch (JSONException e)
            {
                // On a JSON error the list keeps any URLs added before the failure, possibly none.
                e.printStackTrace();
            }
        }
        else
        {
            urllist.add(post_imgs[itemPosition]);
        }

        return urllist;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast is valid because getItemViewType never returns anything but 1.
        PostsViewHolder holder = (PostsViewHolder) viewHolder;

        holder.title.setText(post_titles[position]);
        holder.desc.setText(post_descs[position]);
        holder.date.setText(post_dates[position]);

        if (post_types[position].equalsIgnoreCase("image")) {

            // Loads the main image through Fresco and makes both the frame and the image visible
            // again, since a recycled holder may have hidden them.
            Uri uri = Uri.parse(post_imgs[position]);
            holder.draweeView.setImageURI(uri);
            holder.imgFrame.setVisibility(View.VISIBLE);
            holder.draweeView.setVisibility(View.VISIBLE);

            // Rebuilt on each bind. For 4 URLs the tag reads "+3"; a count of 1 or 0 hides it.
            ArrayList<String> urllist = getUrlList(position);
            int imgCount = urllist.size();

            if(imgCount>1)
            {
                holder.moreImagesTag.setVisibility(View.VISIBLE);
                holder.more_number.setText("+"+(imgCount-1));
            }
            else
            {
                holder.moreImagesTag.setVisibility(View.GONE);
            }
        }
        else
        {
            // Hides every image view, so a holder that last showed an image post does not keep its
            // picture here.
            holder.draweeView.setVisibility(View.GONE);
            holder.imgFrame.setVisibility(View.GONE);
            holder.moreImagesTag.setVisibility(View.GONE);
        }
            // Makes links inside the description respond to taps.
            holder.desc.setLinksClickable(true);
            holder.desc.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public int getItemCount() {
        return post_titles.length;
    }


    /**
     * Finds each card view once by id and keeps it for reuse on every bind.
     */
    class PostsViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView title,desc,date,more_number;
        LinearLayout main,moreImagesTag;
        private SimpleDraweeView draweeView;
        FrameLayout imgFrame;
        ImageView menuBtn;

        PostsViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.homeItemCardLayout);
            title = itemView.findViewById(R.id.homeItemTitle);
            desc = itemView.findViewById(R.id.homeItemDesc);
            date = itemView.findViewById(R.id.homeItemDate);
            main = itemView.findViewById(R.id.homeMainLayout);
            draweeView = itemView.findViewById(R.id.my_image_view);
            more_number = itemView.findViewById(R.id.more_number);
            moreImagesTag = itemView.findViewById(R.id.more_img_tag);
            imgFrame = itemView.findViewById(R.id.image_frame);
            menuBtn = itemView.findViewById(R.id.postMenu);
        }

    }

    /**
     * Holds the intro text of home_intro_item, built by onCreateViewHolder for view type 0.
     */
    class IntroViewHolder extends RecyclerView.ViewHolder {
        TextView intro;

        IntroViewHolder(View itemView) {
            super(itemView);
            intro = itemView.findViewById(R.id.homeIntroText);

        }

    }
}
