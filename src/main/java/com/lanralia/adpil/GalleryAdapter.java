/*
 * Binds each image URL to a Fresco view in the gallery grid, downsampled for the small cell. A
 * click opens ImagePostDetails with the whole URL list and the tapped index. The context passed in
 * must be an Activity, since the click handler casts it to apply a slide transition.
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
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    /**
     * Held by reference from the caller; its order is the grid order and the index sent to the
     * detail screen.
     */
    private ArrayList<String> urllist;
    private Context context;

    public class ViewHolder extends RecyclerView.ViewHolder{

        private SimpleDraweeView draweeView;

        public ViewHolder(View view)
        {
            super(view);
            draweeView = view.findViewById(R.id.my_image_view);
        }
    }

    public GalleryAdapter(Context ctx,ArrayList<String> urls){
        urllist = urls;
        context = ctx;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.gallery_item, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder( ViewHolder viewHolder, final int position) {

        // Resizing to 150 by 150 makes Fresco decode a smaller bitmap for the thumbnail cell
        // instead of the full image.
        Uri uri = Uri.parse(urllist.get(position));
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setLocalThumbnailPreviewsEnabled(true)
                .setResizeOptions(new ResizeOptions(150,150))
                .build();
        DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .build();
        viewHolder.draweeView.setController(draweeController);
        // The detail screen gets the tapped URL, the full list, the index captured at bind time,
        // and "gallery" as the source tag.
        viewHolder.draweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(context,ImagePostDetails.class);
                i.putExtra("image",urllist.get(position));
                i.putExtra("imagelist",urllist);
                i.putExtra("position",position);
                i.putExtra("src","gallery");
                context.startActivity(i);
                ((Activity)context).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }


    @Override
    public int getItemCount(){
        return urllist.size();
    }


    public void showToast(String text) {
        Toast toast = Toast.makeText(context, ""+text, Toast.LENGTH_LONG);
        toast.show();
    }


}
