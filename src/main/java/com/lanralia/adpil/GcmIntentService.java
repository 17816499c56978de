/*
 * Handles incoming push messages. The "mid" field picks whether to show a notification and which
 * cached screen files under app_directory to delete, so screens that read those files, like the
 * gallery, fetch again on next open. A notification either shows text alone or, when an image URL
 * is given, is posted only after LoadImage downloads the picture in the background. The message,
 * title and image fields hold the latest message's values and are shared between doNotify,
 * LoadImage and showNotification.
 */
package com.lanralia.adpil;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

public class GcmIntentService extends GcmListenerService {
    String messageID;
    String message;
    String title;
    String imageURL;
    Bitmap bitmap;
    /**
     * File names inside the app_directory cache folder; GALLERY_CACHE matches the file
     * GalleryActivity reads and writes.
     */
    String POSTS_CACHE = "home_posts";
    String PRODUCTS_CACHE = "cproducts";
    String GALLERY_CACHE = "cgallery";
    String REVIEWS_CACHE = "creviews";
    String CONTACT_CACHE = "ccontact";
    String ABOUT_CACHE = "cabout";

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // "mid" selects a notification and/or which cached screen data to drop
        messageID = data.getString("mid");
        Log.e("notif received",messageID);
        // 0 only notifies; 1 drops the posts cache, then notifies and ignores notify errors; 2 to
        // 6 each drop one screen's cache without notifying; 7 drops posts and gallery; any other
        // id does nothing.
        if(messageID.equalsIgnoreCase("0")){
            doNotify(data);
        }
        else if(messageID.equalsIgnoreCase("1")) {
            deleteCache(POSTS_CACHE);
            try{
                doNotify(data);
            }
            catch(Exception e){

            }

        }
        else if(messageID.equalsIgnoreCase("2")) {
            deleteCache(PRODUCTS_CACHE);
        }
        else if(messageID.equalsIgnoreCase("3")) {
            deleteCache(GALLERY_CACHE);
        }
        else if(messageID.equalsIgnoreCase("4")) {
            deleteCache(REVIEWS_CACHE);
        }
        else if(messageID.equalsIgnoreCase("5")) {
            deleteCache(CONTACT_CACHE);
        }
        else if(messageID.equalsIgnoreCase("6")) {
            deleteCache(ABOUT_CACHE);
        }
        else if(messageID.equalsIgnoreCase("7")) {
            deleteCache(POSTS_CACHE);
            deleteCache(GALLERY_CACHE);
        }

    }

    private void doNotify(Bundle data){
        message = data.getString("message");
        title = data.getString("title");
        imageURL = data.getString("image");

        // "noimage" marks a text-only message. A picture message also drops the gallery cache, so
        // the gallery refetches on next open.
        if(!imageURL.equalsIgnoreCase("noimage")){
            new LoadImage().execute(imageURL);
            deleteCache(GALLERY_CACHE);
        }
        else
           showNotification(null);

    }

    private class LoadImage extends AsyncTask<String, String, Bitmap> {
        // This message's texts: the fields take the next message's while the picture loads.
        String loadMessage = message, loadTitle = title;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Bitmap doInBackground(String... args) {
            // getContent opens a stream on the URL. decodeStream gives null if the data isn't an
            // image, and any exception also returns null.
            try (InputStream in = (InputStream)new URL(args[0]).getContent()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return bitmap;
        }
        @Override
        protected void onPostExecute(Bitmap image) {
            // If the download or decode yields null, the notification shows the text alone.
            message = loadMessage;
            title = loadTitle;
            showNotification(image);
        }
    }
    public void showNotification(Bitmap picture){
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent myIntent = new Intent(getBaseContext(), MainActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification brings up MainActivity, reusing an instance already on top
        // instead of stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, myIntent,
                0);

        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setLights(Color.YELLOW, 2500, 6000)
                .setTicker(message)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // A picture replaces the big-text style with a big-picture style, keeping the message as
        // its summary line.
        if(picture != null){
            NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle().bigPicture(picture);
            s.setSummaryText(message);
            mBuilder.setStyle(s);
        }
        // A random id from 0 to 9998 keeps most notifications from replacing earlier ones; two
        // that draw the same id still would.
        notificationManager.notify(new Random().nextInt(9999), mBuilder.build());
    }


    /**
     * Deletion errors are swallowed, and deleting a missing file does nothing, so dropping an
     * absent cache has no effect.
     */
    void deleteCache(String fname){
        try{
            File cacheDir = new File(this.getCacheDir(), "app_directory");
            File myInternalFile = new File(cacheDir, fname);
            myInternalFile.delete();
        }
        catch(Exception e){ }

    }
}
