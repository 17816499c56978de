/*
 * Builds backend request URLs, fetches or posts data, and returns each response as a string. The
 * get*Data methods append a numeric id and the companyID resource value to urlString; getjsonData
 * then opens an HttpURLConnection on it and reads the body through convertToString. Because
 * urlString is appended to rather than rebuilt, a second such call on one instance would extend
 * the URL already built. Posting and uploading share one OkHttpClient per instance. Errors come
 * back as the exception message in place of a body, so callers always get a string.
 */
package com.lanralia.adpil;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Adds functionalities to download all types of data as JSON string from server.
 */

public class JsonData {

    public URL url = null;
    public HttpURLConnection urlConnection = null;
    /**
     * Ends in "id=", so getProductsData, for example, produces ...data.php?id=4&uid= followed by
     * userID.
     */
    public String urlString = "http://backend.example/app/data.php?id=";
    public String userID = "";
    String urlReceive = "https://backend.example/app/receive.php";
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    OkHttpClient client = new OkHttpClient();
    String urlProfile = "http://backend.example/app/users/profile_img";
    Context context;

    /**
     * If reading the resource throws, for instance on a null context, userID stays "" and the URLs
     * end in "&uid=".
     */
    public JsonData(Context c) {
        try {
            context = c;
            userID = context.getString(R.string.companyID);
        } catch (Exception e) {

        }
    }

    public String getPostsData() {
        urlString = urlString + "1" + "&uid=" + userID;
        return getjsonData();
    }

    public String getAlbumData() {
        urlString = urlString + "3" + "&uid=" + userID;
        return getjsonData();
    }

    public String getProductsData() {
        urlString = urlString + "4" + "&uid=" + userID;
        return getjsonData();
    }

    public String getContactData() {
        urlString = urlString + "7" + "&uid=" + userID;
        return getjsonData();
    }

    public String getAboutData() {
        urlString = urlString + "6" + "&uid=" + userID;
        return getjsonData();
    }

    public String getReviewsData() {
        urlString = urlString + "8" + "&uid=" + userID;
        return getjsonData();
    }

    public String getSlidesData() {
        // Assigns the whole URL instead of appending, so the result does not depend on earlier
        // calls.
        urlString = "http://backend.example/app/" + userID + "/sliders.json";
        return getjsonData();
    }

    public String getData(String url) {
        urlString = url;
        return getjsonData();
    }

    /**
     * Failures while opening or reading return the exception's localized message; a non-success
     * HTTP status makes getInputStream throw an IOException and lands in the same path. The
     * connection is disconnected in finally after the read.
     */
    String getjsonData() {
        String result;
        try {
            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }

        try {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            result = convertToString(in);
        } catch (IOException e) {
            return e.getLocalizedMessage();
        } finally {
            urlConnection.disconnect();
        }

        return result;
    }

    /**
     * A network IOException is turned into its message, so this method never throws.
     */
    public String sendReceiveRegistrationData(String jsonobj) {
        try {
            return post(urlReceive, jsonobj);
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    String post(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Sends a multipart form with one "file" part typed image/jpg, and returns response.toString()
     * rather than the body text.
     */
    public String uploadProfilePic(File file) throws IOException {
        final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MEDIA_TYPE_JPG, file))
                .build();
        Request request = new Request.Builder()
                .url(urlProfile)
                .post(formBody)
                .build();
        Response response = client.newCall(request).execute();
        return response.toString();
    }

    /**
     * Appends '\n' after each line; an IOException mid-read is logged, and whatever was read so
     * far is returned.
     */
    public String convertToString(InputStream in) {
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        String line;
        StringBuilder total = new StringBuilder();
        try {
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return total.toString();
    }
}
