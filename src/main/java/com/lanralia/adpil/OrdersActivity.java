/*
 * Shows a user's orders as cards built at runtime from a JSON response. loadData builds a query
 * from the "mail" profile preference and a resource id, then starts LongOperation. LongOperation
 * sends the query through JsonData.sendReceiveRegistrationData in the background and passes the
 * trimmed reply to setOrdersData on the UI thread. Each top-level key of the reply becomes one
 * card with a heading line; each field of each object in that key's array adds a bold name line
 * and a value line. refreshData, reached from the error button and the refresh menu item, removes
 * the cards, shows the spinner and loads again.
 */
package com.lanralia.adpil;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OrdersActivity extends AppCompatActivity
{

    /**
     * Card container; only refreshData removes its children.
     */
    public LinearLayout mainLyt;
    String dataURL="";

    /**
     * Written by loadData before the task starts and read by doInBackground on the worker thread.
     */
    private String jsonQuery;
    // The load in flight; a refresh cancels it so its cards are not added a second time.
    private LongOperation loading;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets the Calligraphy library apply its font handling to views
        // inflated in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    public ProgressBar loadingCircle;
    LinearLayout errorLayout;
    Button erBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.orders);

        //Making status bar transparenrt, overlaying status bar with the toolbar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(Color.parseColor("#20000000"));

        Toolbar toolbar = findViewById(R.id.MyToolbarExtraActivity);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("My Orders");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mainLyt =findViewById(R.id.mainLyt);
        loadingCircle=findViewById(R.id.loadingCircle);


        errorLayout=findViewById(R.id.error_layout);
        erBtn=findViewById(R.id.refresh_btn);
        erBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData();
            }
        });


        // The spinner shows until the first reply arrives.
        showLoadingSituation();

        getSupportActionBar().setTitle("My orders");
        loadData();

    }



    private void loadData()
    {
        JSONObject jsonobj = new JSONObject();
        try
        {
            SharedPreferences sharedPreferences=getSharedPreferences("profile",MODE_PRIVATE);
            // A missing preference sends an empty email string.
            String mail=sharedPreferences.getString("mail","");
            jsonobj.put("qid", "18");
            jsonobj.put("email", mail);
            jsonobj.put("uid",getString(R.string.companyID));
            jsonQuery = jsonobj.toString();

            // cancel(false) does not stop a running doInBackground, but the cancelled task then
            // skips onPostExecute, so it adds no cards.
            if (loading != null) {
                loading.cancel(false);
            }
            // A new task is created each time because an AsyncTask instance can execute only once.
            loading = new OrdersActivity.LongOperation();
            loading.execute();

        }
        catch (Exception e)
        {
            // Only the put calls can throw here; the error is logged and the spinner stays
            // visible.
            e.printStackTrace();
        }
    }

    public void refreshData()
    {
        // Removing the old cards first keeps a reload from appending duplicates.
        mainLyt.removeAllViews();
        showLoadingSituation();
        loadData();
    }

    public void showLoadingSituation()
    {
        loadingCircle.setVisibility(View.VISIBLE);
        mainLyt.setVisibility(View.GONE);
        // An error shown by a previous load is hidden again for the new attempt.
        errorLayout.setVisibility(View.GONE);
    }

    //Shows the orders list
    public void showLoadedSituation() {
        // The error layout is left alone; setOrdersData shows it if parsing fails.
        loadingCircle.setVisibility(View.GONE);
        mainLyt.setVisibility(View.VISIBLE);
    }


    private void setOrdersData(String JSONdata)
    {
        LayoutInflater inflater= LayoutInflater.from(getApplicationContext());

        try
        {
            JSONObject jsonObject=new JSONObject(JSONdata);

            Iterator<?> keys = jsonObject.keys();

            while(keys.hasNext() )
            {

                View v=inflater.inflate(R.layout.orders_card,null,false);

                LinearLayout cLyt=v.findViewById(R.id.mainData);

                String key = (String) keys.next();
                // A value that is not an array throws and goes to the catch; cards already added
                // stay on screen.
                JSONArray value = jsonObject.getJSONArray(key);

                System.out.print("key : " + key);
                System.out.println(" value :" + value);

                TextView headTv = new TextView(this);
                headTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                headTv.setText(key);
                cLyt.addView(headTv);

                // The cast works only after addView, because cLyt then supplies
                // LinearLayout.LayoutParams; before that getLayoutParams returns null.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headTv.getLayoutParams();
                params.setMargins(0, 0, 0, 4); //substitute parameters for left, top, right, bottom
                headTv.setLayoutParams(params);

                for(int i=0;i<value.length();i++)
                {
                    JSONObject jsonObj=value.getJSONObject(i);

                    Iterator<String> keys2 = jsonObj.keys();

                    while(keys2.hasNext())
                    {
                        String s=keys2.next();
                        Object val=jsonObj.get(s);

                        System.out.println(s);
                        System.out.println(val);

                        TextView titleTv = new TextView(this);
                        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        titleTv.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                        titleTv.setText(s);
                        titleTv.setTypeface(null, Typeface.BOLD);
                        cLyt.addView(titleTv);

                        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) titleTv.getLayoutParams();
                        params1.setMargins(0, 4, 0, 8); //substitute parameters for left, top, right, bottom
                        titleTv.setLayoutParams(params1);


                        // toString shows nested objects or arrays as their JSON text.
                        TextView descTv = new TextView(this);
                        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        descTv.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                        descTv.setText(val.toString());
                        cLyt.addView(descTv);

                        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) descTv.getLayoutParams();
                        params2.setMargins(0, 0, 0, 4); //substitute parameters for left, top, right, bottom
                        descTv.setLayoutParams(params2);
                    }
                }
                // Each card is added only after all of its lines are built.
                mainLyt.addView(v);
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // The error layout appears alongside any cards already added, because mainLyt stays
            // visible.
            errorLayout.setVisibility(View.VISIBLE);

        }
    }



    //The class that does the asynchronous task

    private class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params)
        {
            JsonData jsonData = new JsonData(OrdersActivity.this);
            return jsonData.sendReceiveRegistrationData(jsonQuery);
        }

        @Override
        protected void onPostExecute(String result)
        {
            String res = result.trim();
            // The list is shown before parsing, so it stays visible even if setOrdersData fails.
            showLoadedSituation();
            setOrdersData(res);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_refresh, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/Up closes the screen, the refresh item reloads the orders
        if (item.getItemId() == android.R.id.home) {
            // The call still falls through to super below after finishing.
            finish();
        }
        else if(item.getItemId()==R.id.refresh_page)
        {
            refreshData();
        }

        return super.onOptionsItemSelected(item);
    }
}
