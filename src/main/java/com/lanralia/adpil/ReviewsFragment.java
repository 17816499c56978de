/*
 * Shows a list of reviews under a support toolbar and lets a signed-in user submit, update or
 * delete their own review. When the view is created it reads a cached JSON copy from the app cache
 * directory, and it only fetches through ReviewsOperation when no copy can be read; a fetched,
 * non-empty response is written back to that copy. Parsing fills four parallel lists and records
 * the current user's own entry in oldRating and oldReview, which decide whether the write dialog
 * offers submit or update-and-delete. Submitting or deleting stores a JSON request in jsonQuery
 * and runs LongOperation, and a success reply clears the lists and starts a refetch.
 */
package com.lanralia.adpil;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsFragment extends Fragment
{
    public Toolbar toolbar;
    public AppCompatActivity activity;
    View v;

    View nothingView;
    LinearLayout displayView;
    private ProgressBar loadingCircle;
    RecyclerView recyclerView;
    ReviewsAdapter mAdapter;

    /**
     * Parallel lists: the entries at one index of uMails, uNames, uRatings and uReviews describe
     * the same review, so every add, clear and reverse is applied to all four together.
     */
    List<String> uMails = new ArrayList<>();
    List<String> uNames = new ArrayList<>();
    List<String> uRatings = new ArrayList<>();
    List<String> uReviews = new ArrayList<>();

    /**
     * The signed-in user's own review as last parsed; oldRating stays 0 when the user has none,
     * and that zero is what opens the dialog in submit mode.
     */
    String oldReview = "";
    Float oldRating = 0F;

    /**
     * Request body for the next LongOperation; doInBackground reads it when the task runs, so it
     * must be set before execute is called.
     */
    String jsonQuery = "";
    FloatingActionButton fab;

    /**
     * One progress dialog serves both submit and delete; only its message changes.
     */
    ProgressDialog sending_dialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.reviews_layout, container, false);

        toolbar = v.findViewById(R.id.MyToolbarReviews);
        activity = ((AppCompatActivity) getActivity());
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle("");

        // The drawer toggle is tied to this fragment's own toolbar once that toolbar has become
        // the support action bar.
        if (activity.getSupportActionBar() != null)
        {
            ((MainActivity) getActivity()).setDrawerToggle(toolbar);
        }


        // The whole inflated view plays the list animation from resources once, on creation.
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.animate_list);
        v.startAnimation(animation);


        fab = v.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // MainActivity's pmail is checked at click time, so a login that finishes after
                // the view was built is seen on the next tap; an empty value leads to the account
                // prompt instead of the write dialog.
                if (((MainActivity) getActivity()).pmail.equals(""))
                {
                    showNotRegisteredDialog();
                } else
                {
                    showWriteReviewDialog();
                }
            }
        });
        // Grows the button from zero to full size around its centre over 100 ms, and setFillAfter
        // keeps the final scale after the animation ends; the dialogs below use the same animation
        // or its reverse when they open and close.
        final Animation anim = new ScaleAnimation(
                0f, 1f, // Start and end values for the X axis scaling
                0f, 1f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setDuration(100);
        anim.setFillAfter(true);
        fab.startAnimation(anim);
        fab.setVisibility(View.VISIBLE);

        // Built once here and reused; showSendingDialog and showDeletingDialog only swap its text
        // before showing it.
        sending_dialog = new ProgressDialog(getActivity());
        sending_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        sending_dialog.setMessage("Submitting review...");
        sending_dialog.setIndeterminate(true);

        displayView = v.findViewById(R.id.displayView);
        // Inflated without a parent so it can be added to and removed from displayView as the list
        // becomes empty or filled.
        nothingView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_nothing, null);

        loadingCircle = v.findViewById(R.id.loadingCircle);
        recyclerView = v.findViewById(R.id.reviewsListRV);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);

        // A readable cached copy is shown at once with no network call. readFromCache returns the
        // text "null" when the file is missing or can't be read, and only then is a fetch started.
        String resultCache = readFromCache();
        if (resultCache.equals("null"))
        {
            new ReviewsOperation().execute();
        } else
        {
            getReviewsData(resultCache);
        }

        return v;
    }

    public void refreshData()
    {
        // The lists start empty, so this also works before the first load arrives. The cache is
        // deleted so the refetch cannot fall back to stale data.
        uRatings.clear();
        uNames.clear();
        uMails.clear();
        uReviews.clear();
        showLoadingSituation();
        deleteCache();
        // Resetting the saved own review puts the dialog back in submit mode until the refetch
        // finds the user's entry again.
        oldRating = 0F;
        oldReview = "";
        new ReviewsOperation().execute();
    }

    public void showLoadingSituation()
    {
        // A failure while removing the empty-list view is ignored, so the spinner is still shown.
        try
        {
            if (nothingView.isShown())
            {
                displayView.removeView(nothingView);
            }
        } catch (Exception e)
        {

        }
        loadingCircle.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    public void showLoadedSituation()
    {
        loadingCircle.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void setReviewsAdapter()
    {
        // Server order is reversed for display: entries A, B, C arrive and are shown as C, B, A.
        // getReviewsData builds fresh lists before each call, so the reversal happens once per
        // parse, and all four lists are reversed so their indexes still match.
        Collections.reverse(uNames);
        Collections.reverse(uRatings);
        Collections.reverse(uReviews);
        Collections.reverse(uMails);

        mAdapter = new ReviewsAdapter(uNames, uRatings, uReviews, uMails, getActivity());

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // With no names or no ratings, the adapter is not attached and the empty-list view is
        // added with its message. Otherwise that view is removed and the new adapter is attached.
        if (uNames.isEmpty() || uRatings.isEmpty())
        {
            try
            {
                if (!nothingView.isShown())
                {
                    displayView.addView(nothingView);
                }
                // The message view is found through displayView, which now contains the just-added
                // nothingView.
                TextView nothingText = displayView.findViewById(R.id.txt_message);
                nothingText.setText("There are no reviews to display. Please add a review.");
            } catch (Exception e)
            {

            }
        } else
        {
            try
            {
                if (nothingView.isShown())
                {
                    displayView.removeView(nothingView);
                }
            } catch (Exception e)
            {

            }

            recyclerView.setAdapter(mAdapter);
        }
    }

    private void getReviewsData(String result)
    {
        // The switch to the loaded state happens before parsing, so even a failed parse ends with
        // the spinner hidden.
        showLoadedSituation();
        // The lists are made anew here. refreshData and the LongOperation result handler clear
        // them.
        uNames = new ArrayList<>();
        uRatings = new ArrayList<>();
        uMails = new ArrayList<>();
        uReviews = new ArrayList<>();

        try
        {
            // The user's own review is found by matching each entry's email against the mail
            // stored in the "profile" preferences, with a single space used when none is stored.
            // If several entries match, the last one in server order wins.
            String uEmail = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE).
                    getString("mail", " ");
            // An empty or malformed result throws here. For example, getReviewsData("") fails at
            // once and leaves all lists empty, so setReviewsAdapter shows the empty-list message;
            // a failure part way through keeps the entries parsed before it.
            JSONObject jObj = new JSONObject(result);
            JSONArray posts = jObj.getJSONArray("reviews");
            for (int x = 0; x < posts.length(); x++)
            {
                JSONObject data = posts.getJSONObject(x);
                String mail = data.getString("email");
                String rating = data.getString("stars");
                String review = data.getString("message");
                String name = data.getString("name");

                uNames.add(name);
                uRatings.add(rating);
                uMails.add(mail);
                uReviews.add(review);

                if (uEmail.equals(data.getString("email")))
                {
                    oldReview = review;
                    oldRating = Float.parseFloat(rating);
                }
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
            // A copy that can't be shown is dropped, so the next open fetches again.
            deleteCache();
        }
        // Runs after both success and failure, so the screen always ends with either the list or
        // the empty-list message.
        setReviewsAdapter();
    }

    AlertDialog alert;

    private void showNotRegisteredDialog()
    {
        // The button is hidden before the dialog is built; the show listener hides it again with a
        // shrinking animation, and the dismiss listener brings it back.
        fab.setVisibility(View.GONE);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // set title
        alertDialogBuilder.setTitle("You need to have an account to post review");
        // Each button starts a separate activity, and the dialog closes when the button is
        // pressed, which fires the dismiss listener below.
        alertDialogBuilder.setPositiveButton("Log in", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Intent i = new Intent(getActivity(), LoginActivity.class);
                startActivity(i);
            }
        });

        alertDialogBuilder.setNegativeButton("Sign up", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Intent i = new Intent(getActivity(), RegisterActivity.class);
                startActivity(i);
            }
        });


        AlertDialog notRegisteredAlert = alertDialogBuilder.create();

        notRegisteredAlert.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                final Animation anim = new ScaleAnimation(
                        1f, 0f, // Start and end values for the X axis scaling
                        1f, 0f, // Start and end values for the Y axis scaling
                        Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                        Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
                anim.setDuration(100);
                anim.setFillAfter(true);
                fab.startAnimation(anim);
                fab.setVisibility(View.GONE);
            }
        });

        notRegisteredAlert.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                final Animation anim = new ScaleAnimation(
                        0f, 1f, // Start and end values for the X axis scaling
                        0f, 1f, // Start and end values for the Y axis scaling
                        Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                        Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
                anim.setDuration(100);
                anim.setFillAfter(true);
                fab.startAnimation(anim);
                fab.setVisibility(View.VISIBLE);
            }
        });

        notRegisteredAlert.show();
    }

    private void showWriteReviewDialog()
    {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.send_review_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new
                AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);

        final RatingBar ratingBar = view.findViewById(R.id.ratingBar);
        final EditText reviewTxt = view.findViewById(R.id.review_text);
        // The dialog is prefilled with the user's parsed review, so an existing one is edited
        // rather than retyped.
        ratingBar.setRating(oldRating);
        reviewTxt.setText(oldReview);
        Button send_btn = view.findViewById(R.id.reviews_send_btn);
        Button delete_btn = view.findViewById(R.id.reviews_delete_btn);

        // A positive saved rating means the user already has a review: the button reads UPDATE and
        // delete is offered. With 0, only SUBMIT is shown.
        if (oldRating > 0)
        {
            delete_btn.setVisibility(View.VISIBLE);
            send_btn.setText("UPDATE");
        } else
        {
            delete_btn.setVisibility(View.GONE);
            send_btn.setText("SUBMIT");
        }

        delete_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();

                // The delete request carries the same qid, uid and email fields as a submit, plus
                // a fixed message value and no stars or name; the reply string alone decides which
                // branch LongOperation takes.
                JSONObject jsonobj = new JSONObject();
                try
                {
                    jsonobj.put("qid", "14");
                    jsonobj.put("uid", getString(R.string.companyID));
                    jsonobj.put("email", ((MainActivity) getActivity()).pmail);

                    jsonobj.put("message", "deletemfdelete");
                } catch (JSONException e)
                {
                    ((MainActivity) getActivity()).showToast(e.getMessage());
                }
                // The write dialog stays open behind the progress dialog and is closed only when
                // the reply reports success.
                showDeletingDialog();
                jsonQuery = jsonobj.toString();
                new LongOperation().execute();
            }
        });

        send_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();

                float rating = ratingBar.getRating();
                String review = "" + reviewTxt.getEditableText().toString();

                String uname = ((MainActivity) getActivity()).pname;
                String uemail = ((MainActivity) getActivity()).pmail;

                // The RatingBar reads 0 until the user picks stars, so a review with text but no
                // rating is refused with a toast and nothing is sent.
                if (rating <= 0)
                {
                    showToast("Please give a rating");
                } else
                {
                    JSONObject jsonobj = new JSONObject();
                    try
                    {
                        jsonobj.put("qid", "14");
                        jsonobj.put("uid", getString(R.string.companyID));
                        jsonobj.put("email", uemail);
                        jsonobj.put("name", uname);
                        jsonobj.put("message", review);
                        jsonobj.put("stars", rating);
                    } catch (JSONException e)
                    {

                    }



                    showSendingDialog();
                    jsonQuery = jsonobj.toString();
                    new LongOperation().execute();
                }
            }
        });

        // Kept in the alert field because hideWriteReviewDialog and hideKeyboard use it after this
        // method returns.
        alert = alertDialogBuilder.create();

        alert.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                final Animation anim = new ScaleAnimation(
                        1f, 0f, // Start and end values for the X axis scaling
                        1f, 0f, // Start and end values for the Y axis scaling
                        Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                        Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
                anim.setDuration(100);
                anim.setFillAfter(true);
                fab.startAnimation(anim);
                fab.setVisibility(View.GONE);
            }
        });

        alert.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                final Animation anim = new ScaleAnimation(
                        0f, 1f, // Start and end values for the X axis scaling
                        0f, 1f, // Start and end values for the Y axis scaling
                        Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                        Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
                anim.setDuration(100);
                anim.setFillAfter(true);
                fab.startAnimation(anim);
                fab.setVisibility(View.VISIBLE);
            }
        });
        alert.show();
    }

    /**
     * Closing fires the dismiss listener set in showWriteReviewDialog, which brings the floating
     * button back.
     */
    private void hideWriteReviewDialog()
    {
        alert.dismiss();
    }

    /**
     * Writes the raw response to app_directory/creviews under the app cache directory, replacing
     * any earlier copy, and creates the folder on first use. Failures are only logged, so the next
     * open simply fetches again.
     */
    private void saveToCache(String data)
    {
        String filename = "creviews";

        File cacheDir = new File(getActivity().getCacheDir(), "app_directory");
        if (!cacheDir.exists())
        {
            cacheDir.mkdir();
        }

        FileOutputStream fos = null;
        try
        {
            File tempFile = new File(cacheDir, filename);
            fos = new FileOutputStream(tempFile);
            // getBytes uses the platform default charset, the same one the InputStreamReader in
            // readFromCache decodes with.
            fos.write(data.getBytes());
            fos.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private String readFromCache()
    {
        String filename = "creviews";
        File cacheDir = new File(getActivity().getCacheDir(), "app_directory");
        FileInputStream fis = null;
        try
        {
            File tempFile = new File(cacheDir, filename);
            fis = new FileInputStream(tempFile);

            BufferedReader r = new BufferedReader(new InputStreamReader(fis));
            StringBuilder total = new StringBuilder();
            // Each line is appended with a newline, so the rebuilt text gains a trailing newline;
            // JSON parsing ignores that whitespace.
            for (String line; (line = r.readLine()) != null; )
            {
                total.append(line).append('\n');
            }
            r.close();
            return total.toString();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached when the file is missing or unreadable. Callers compare the result with this
        // exact text, not with null.
        return "null";
    }

    void deleteCache()
    {
        String filename = "creviews";
        File cacheDir = new File(getActivity().getCacheDir(), "app_directory");
        File tempFile = new File(cacheDir, filename);
        // The result of delete is ignored, so calling this when no copy exists just does nothing.
        tempFile.delete();
    }


    void showSendingDialog()
    {
        sending_dialog.setMessage("Submitting review...");
        sending_dialog.show();
    }

    void showDeletingDialog()
    {
        sending_dialog.setMessage("Deleting review...");
        sending_dialog.show();
    }

    void hideSendingDialog()
    {
        // cancel closes the dialog, and the same dialog object is shown again by the next submit
        // or delete.
        sending_dialog.cancel();
    }

    public void hideKeyboard()
    {
        try
        {
            InputMethodManager imm = (InputMethodManager) activity.
                    getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Uses the focused view inside the write dialog. With nothing focused a null token is
            // passed, and any exception is swallowed, so the keyboard may simply stay open.
            imm.hideSoftInputFromWindow((alert.getCurrentFocus() == null ?
                            null : alert.getCurrentFocus().getWindowToken()),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e)
        {

        }
    }

    public void showToast(final String text)
    {
        // Posts to the UI thread so a toast can be requested from any thread. The "" prefix turns
        // a null text into the word null instead of failing.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getActivity(), "" + text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the full review list on a background thread and passes it to getReviewsData back on
     * the UI thread.
     */
    private class ReviewsOperation extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            JsonData jsonData = new JsonData(getActivity());
            return jsonData.getReviewsData();
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The user may have left the screen while the fetch ran; then nothing is shown or kept.
            if (getActivity() == null)
                return;
            // Only a non-empty response is cached, and getReviewsData drops the copy again when it
            // fails to parse. An empty one is still passed on so the empty-list view appears.
            if (!result.isEmpty())
            {
                saveToCache(result);
                getReviewsData(result);
            } else
            {
                getReviewsData("");
            }
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
        }
    }

    public class LongOperation extends AsyncTask<String, Void, String>
    {
        protected String doInBackground(String... params)
        {
            JsonData jsonData = new JsonData(getActivity());
            // jsonQuery is read when the task runs, not when it was created, so this sends
            // whatever the most recent click stored there.
            return jsonData.sendReceiveRegistrationData(jsonQuery);
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected void onPostExecute(final String result)
        {
            // The user may have left the screen while the review was sent; then nothing is shown.
            if (getActivity() == null)
                return;
            // Concatenation turns a null reply into "null", and trim removes surrounding
            // whitespace. So " rsent\n" still matches the first branch, while a null reply falls
            // to the generic error branch.
            String s = "" + result;
            s = s.trim();
            Log.e("Review Result",""+s);

            if (s.equals("rsent"))
            {
                showToast("Review submitted successfully. Thank you for your valuable feedback.");
                hideSendingDialog();
                hideWriteReviewDialog();
                try
                {
                    uNames.clear();
                    uReviews.clear();
                    uMails.clear();
                    uRatings.clear();
                    recyclerView.invalidate();
                } catch (Exception e1)
                {

                }

                // The refetch writes a new cached copy when its result is non-empty, so the
                // freshly submitted review reaches both the screen and the cache.
                showLoadingSituation();
                oldRating = 0F;
                oldReview = "";
                new ReviewsOperation().execute();

            } else if (s.equals("rdeleted"))
            {
                showToast("Review successfully deleted");
                hideSendingDialog();
                hideWriteReviewDialog();

                try
                {
                    // After a delete the user has no review, so these stay at their empty values
                    // unless the refetch still lists one for the user.
                    oldRating = 0F;
                    oldReview = "";
                    uNames.clear();
                    uReviews.clear();
                    uMails.clear();
                    uRatings.clear();
                    recyclerView.invalidate();
                } catch (Exception e1)
                {

                }
                showLoadingSituation();
                new ReviewsOperation().execute();

            } else if (s.equals("rnotdeleted"))
            {
                // On a failure the write dialog stays open with its text, so the user can retry
                // without retyping.
                showToast("Review delete failed, please try again later");
                hideSendingDialog();
            } else if (s.equals("rnotsent"))
            {
                showToast("Review submit failed, please try again later");
                hideSendingDialog();
            } else
            {
                // Any other reply, including an empty one, is reported as a generic error, and
                // only the progress dialog is closed.
                showToast("Error, please try again!");
                hideSendingDialog();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
        }


    }

}
