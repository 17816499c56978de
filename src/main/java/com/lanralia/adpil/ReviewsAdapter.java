/*
 * Shows user reviews in a RecyclerView from four parallel lists (name, rating, review text, mail)
 * read at the adapter position. Each bind sets the name and rating, hides the review text when it
 * is empty, and loads a round avatar with Picasso from an address built from the mail value.
 */
package com.lanralia.adpil;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONArray;

public class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.MyViewHolder> {
    /**
     * Each of the four lists must hold at least uNames.size() entries, since all are read at the
     * same index.
     */
    private List<String> uNames;
    private List<String> uRatings;
    private List<String> uReviews;
    private List<String> uMails;

    Context context;
    int lastPosition = -1;
    JSONArray productsArray;

    public  class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView userName, userReview, userRating;
        CircleImageView userImg;

        public MyViewHolder(View view) {
            super(view);
            userName = view.findViewById(R.id.reviews_user_name);
            userReview = view.findViewById(R.id.reviews_review);
            userRating = view.findViewById(R.id.reviews_rating);
            userImg = view.findViewById(R.id.review_user_img);
        }
    }

    public ReviewsAdapter(List<String> names, List<String> ratings, List<String> reviews, List<String> mails, Context c){
        this.uNames = names;
        this.uRatings = ratings;
        this.uReviews = reviews;
        this.uMails = mails;
        this.context = c;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reviews_list_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.userName.setText(uNames.get(position));
        holder.userRating.setText(uRatings.get(position));

        // Visibility is set in both branches because a recycled holder keeps the previous row's
        // state.
        if(!uReviews.get(position).equals("")) {
            holder.userReview.setVisibility(View.VISIBLE);
            holder.userReview.setText(uReviews.get(position));
        } else {
            holder.userReview.setVisibility(View.GONE);
        }

     // The address is the fixed path plus the mail value plus ".png". The default icon shows while
     // loading and again if the image is missing or the fetch fails. NO_CACHE skips the disk cache
     // lookup so the image is requested over the network, and the bitmap is resized to 80 by 80
     // pixels before display.
     Picasso.with(context).load("http://shop-host.example/app/users/profile_img/"+uMails.get(position)+".png")
                .placeholder(R.drawable.ic_user_default)
                .error(R.drawable.ic_user_default)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .resize(80, 80)
                .into(holder.userImg);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from uNames alone.
        return uNames.size();
    }
}
