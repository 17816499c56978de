/*
 * Runs a navigation-drawer screen that swaps four fragments (home, contact, about, reviews) in one
 * container and launches separate activities for orders, products and gallery. The fields
 * currentFragment, fragString and mPreviousMenuItem are updated together on each switch, so back
 * navigation, refresh, state saving and restore all know which fragment is showing. Each onResume
 * deletes a leftover share image, fetches a messaging token and sends it to the server until the
 * server confirms it, and reloads the drawer header from saved profile preferences. For a
 * signed-in user, LongOperation asks the server for verification status, and its onPostExecute
 * dispatches each reply by its text prefix.
 */
package com.lanralia.adpil;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {

    /**
     * Null until setDrawerToggle is called, which is why onResume checks it before syncing.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Public so other classes can reach the drawer, for example to open or close it.
     */
    public DrawerLayout mDrawerLayout;
    LinearLayout fragmentLayout;
    RelativeLayout headerView;
    NavigationView mNavigationView;
    /**
     * The drawer item checked last. Null until the first selection, so the listener falls back to
     * the home item on the first tap.
     */
    MenuItem mPreviousMenuItem;
    FragmentManager fragmentManager;
    /**
     * Shared by every switch. onCreate's transaction stays open while the listener is set up and
     * is committed at its end. Each later switch begins a new one, because a committed transaction
     * cannot be reused.
     */
    FragmentTransaction fragmentTransaction;
    /**
     * Compared by identity in onBackPressed and onOptionsItemSelected, so it must always point at
     * one of the four fragment fields.
     */
    Fragment currentFragment;
    HomeFragment homeFragment;
    ContactFragment contactFragment;
    AboutFragment aboutFragment;
    ReviewsFragment reviewsFragment;
    Menu menuNav;

    /**
     * Tag saved by onSaveInstanceState and matched by onRestoreInstanceState. onCreate always
     * overwrites the initial "null".
     */
    String fragString = "null";

    /**
     * Written just before each LongOperation is created. The task copies it in its field
     * initializer, so the value must be set before the constructor runs.
     */
    String jsonQuery = "";
    /**
     * Keys into the "profile" preferences file, which is shared with the sign-in and token-sent
     * flags.
     */
    String PREF_SAVED_PASS = "pass";
    String PREF_SAVED_MAIL = "mail";
    String PREF_SAVED_NAME = "name";
    String PROFILE_PREFS = "profile";

    String token = "";

    String pmail = "";
    String pname = "";
    String profimg_url = "";

    /**
     * Reset to false by each checkUserProfile and set to true once a vstatus reply arrives.
     */
    boolean profileLoaded = false;

    TextView tv_mail;
    TextView tv_name;

    /**
     * "wait" until the status reply arrives. It then becomes "done" for a verified user, or the
     * decrypted code for a pending one.
     */
    String v_code = "wait";

    CircleImageView iv_profile_img;
    // Picasso holds its Target weakly: kept here while the header picture loads.
    Target profileTarget;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy fonts apply to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The theme is set before super.onCreate so the window is built with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_main);

        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Lets the layout draw behind the status bar. The colour set below needs Lollipop or
        // later, where setStatusBarColor exists.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#20000000"));
        }

        SharedPreferences preferences = getSharedPreferences("prefs",MODE_PRIVATE);
        boolean firstrun = preferences.getBoolean("firstrun",true);
        if(firstrun)
        {

        }
        fragmentLayout = findViewById(R.id.fragmentContainer);

        // The transaction begun here is committed only after the listener setup, once the initial
        // fragment has been chosen.
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        homeFragment = new HomeFragment();
        contactFragment = new ContactFragment();
        aboutFragment = new AboutFragment();
        reviewsFragment = new ReviewsFragment();

        // Concatenating with "" turns a missing extra into the text "null", so the equals check
        // below cannot throw. For example, no extra gives "null", which selects the home branch.
        String extra = ""+getIntent().getStringExtra("fragment");

        mDrawerLayout = this.findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.navigationView);
        menuNav = mNavigationView.getMenu();

        // All four header views come from the first header. checkUserProfile fills them in later.
        headerView = mNavigationView.getHeaderView(0).findViewById(R.id.headerView);
        tv_mail = mNavigationView.getHeaderView(0).findViewById(R.id.prof_email);
        tv_name = mNavigationView.getHeaderView(0).findViewById(R.id.prof_name);
        iv_profile_img = mNavigationView.getHeaderView(0).findViewById(R.id.prof_circleView);

        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // On the first selection there is no previous item, so the home item is unchecked
                // and recorded instead. If that first tap opens an activity, home is then
                // re-checked below.
                if (mPreviousMenuItem != null) {
                    mPreviousMenuItem.setChecked(false);
                } else {
                    menuNav.findItem(R.id.navigation_item_home).setChecked(false);
                    mPreviousMenuItem = menuNav.findItem(R.id.navigation_item_home);
                }

                switch (menuItem.getItemId()) {
                    // Each fragment case checks its item, replaces the container with slide
                    // animations, and records the fragment, its tag and the item, keeping the
                    // three fields in step.
                    case R.id.navigation_item_home:
                        menuItem.setChecked(true);
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.animator.slide_left_enter,R.animator.slide_left_exit,R.animator.slide_right_enter,R.animator.slide_right_exit);
                        fragmentTransaction.replace(R.id.fragmentContainer, homeFragment);
                        fragmentTransaction.commit();
                        currentFragment = homeFragment;
                        fragString = "home";

                        mPreviousMenuItem = menuItem;
                        break;
                    case R.id.navigation_item_contact:
                        menuItem.setChecked(true);
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.animator.slide_left_enter,R.animator.slide_left_exit,R.animator.slide_right_enter,R.animator.slide_right_exit);
                        fragmentTransaction.replace(R.id.fragmentContainer, contactFragment);
                        fragmentTransaction.commit();
                        currentFragment = contactFragment;
                        fragString = "contact";

                        mPreviousMenuItem = menuItem;
                        break;
                    case R.id.navigation_item_about:
                        menuItem.setChecked(true);
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.animator.slide_left_enter,R.animator.slide_left_exit,R.animator.slide_right_enter,R.animator.slide_right_exit);
                        fragmentTransaction.replace(R.id.fragmentContainer, aboutFragment);
                        fragmentTransaction.commit();
                        currentFragment = aboutFragment;
                        fragString = "about";

                        mPreviousMenuItem = menuItem;
                        break;
                    case R.id.navigation_item_reviews:
                        menuItem.setChecked(true);
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.animator.slide_left_enter,R.animator.slide_left_exit,R.animator.slide_right_enter,R.animator.slide_right_exit);
                        fragmentTransaction.replace(R.id.fragmentContainer, reviewsFragment);
                        fragmentTransaction.commit();
                        currentFragment = reviewsFragment;
                        fragString = "reviews";

                        mPreviousMenuItem = menuItem;
                        break;
                    // Activity entries leave the container unchanged, so the previous item is
                    // re-checked to keep the highlight on the fragment still showing.
                    case R.id.navigation_item_orders:
                        if(mPreviousMenuItem!=null){
                            mPreviousMenuItem.setChecked(true);
                        }
                        startActivity(new Intent(MainActivity.this,OrdersActivity.class));
                        break;
                    case R.id.navigation_item_products:
                        if(mPreviousMenuItem!=null){
                            mPreviousMenuItem.setChecked(true);
                        }
                        startActivity(new Intent(MainActivity.this,CategoryActivity.class));
                        break;
                    case R.id.navigation_item_gallery:
                        if(mPreviousMenuItem!=null){
                            mPreviousMenuItem.setChecked(true);
                        }
                        startActivity(new Intent(MainActivity.this,GalleryActivity.class));
                        break;
                }

                // The drawer closes for every item, and returning true marks the selection as
                // handled.
                mDrawerLayout.closeDrawers();
                return true;
            }
        });

        // If Play services are unavailable and the error is recoverable, a notification is posted.
        // Startup continues either way.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.showErrorNotification(status, this);
            }
        }
        // The first fragment is added rather than replaced because the container starts empty.
        // This commit closes the transaction begun earlier.
        if(extra.equals("contact"))
        {
            fragmentTransaction.add(R.id.fragmentContainer, contactFragment);
            fragmentTransaction.commit();
            currentFragment = contactFragment;
            fragString = "contact";

        }
        else
        {
            fragmentTransaction.add(R.id.fragmentContainer, homeFragment);
            fragmentTransaction.commit();
            currentFragment = homeFragment;
            fragString = "home";

        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        if(currentFragment!=null){
            bundle.putString("statusCheck",""+fragString);
        }
    }

    /**
     * Unchecks only the four fragment items. Activity items are never left checked, so they need
     * no reset.
     */
    void uncheckAllItems()
    {
        MenuItem homeItem = menuNav.findItem(R.id.navigation_item_home);
        homeItem.setChecked(false);

        menuNav.findItem(R.id.navigation_item_contact).setChecked(false);
        menuNav.findItem(R.id.navigation_item_about).setChecked(false);
        menuNav.findItem(R.id.navigation_item_reviews).setChecked(false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle){
        // If the key is missing, getString returns null and toString throws. The catch then leaves
        // the fragment chosen in onCreate in place.
        try{
            if(bundle!=null){
                String check = bundle.getString("statusCheck").toString();
                Log.e("onRestoreInstanceState",check);
                uncheckAllItems();
                // Matching ignores case. The initial tag "null" matches no branch, so nothing is
                // replaced for it.
                if(check.equalsIgnoreCase("home")){
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragmentContainer,homeFragment);
                    fragmentTransaction.commit();
                    currentFragment = homeFragment;
                    mPreviousMenuItem = menuNav.findItem(R.id.navigation_item_home);
                    mPreviousMenuItem.setChecked(true);
                }else if(check.equalsIgnoreCase("reviews")){
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragmentContainer,reviewsFragment);
                    fragmentTransaction.commit();
                    currentFragment = reviewsFragment;
                    mPreviousMenuItem = menuNav.findItem(R.id.navigation_item_reviews);
                    mPreviousMenuItem.setChecked(true);
                }else if(check.equalsIgnoreCase("about")){
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragmentContainer,aboutFragment);
                    fragmentTransaction.commit();
                    currentFragment = aboutFragment;
                    mPreviousMenuItem = menuNav.findItem(R.id.navigation_item_about);
                    mPreviousMenuItem.setChecked(true);
                }else if(check.equalsIgnoreCase("contact")){
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragmentContainer,contactFragment);
                    fragmentTransaction.commit();
                    currentFragment = contactFragment;
                    mPreviousMenuItem = menuNav.findItem(R.id.navigation_item_contact);
                    mPreviousMenuItem.setChecked(true);
                }
            }
        }catch (Exception e){}
    }

    /**
     * On Marshmallow and later, requests both storage permissions if either is missing, using
     * request code 1. The result callback does nothing, so the grant only shows up on a later
     * check.
     */
    public void checkSharePermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                showToast("Please allow storage access to share images");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
    }

    /**
     * Does the same as the drawer's contact case, but clears every check first instead of only the
     * previous item.
     */
    void openContactFragment()
    {
        uncheckAllItems();

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.slide_left_enter,R.animator.slide_left_exit,R.animator.slide_right_enter,R.animator.slide_right_exit);
        fragmentTransaction.replace(R.id.fragmentContainer, contactFragment);
        fragmentTransaction.commit();
        currentFragment = contactFragment;
        mPreviousMenuItem = menuNav.findItem(R.id.navigation_item_contact);
        mPreviousMenuItem.setChecked(true);
    }

    /**
     * Switches to reviews the same way openContactFragment switches to contact.
     */
    void openReviewsFragment()
    {
        uncheckAllItems();

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.slide_left_enter,R.animator.slide_left_exit,R.animator.slide_right_enter,R.animator.slide_right_exit);
        fragmentTransaction.replace(R.id.fragmentContainer, reviewsFragment);
        fragmentTransaction.commit();
        currentFragment = reviewsFragment;
        mPreviousMenuItem = menuNav.findItem(R.id.navigation_item_reviews);
        mPreviousMenuItem.setChecked(true);
    }

    /**
     * Returns the encrypted bytes as hex text. Any exception yields "", so callers cannot tell a
     * failure from an empty result.
     */
    public String encryptString(String v_code) {

        SecretMF crypt = new SecretMF();
        String result = "";

        try {
            result = SecretMF.bytesToHex(crypt.encrypt(v_code));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Turns the decrypted bytes into a String using the platform default charset. Any exception
     * yields "".
     */
    public String decryptString(String retrieved) {

        SecretMF crypt = new SecretMF();

        String result = "";
        try {
            result = new String(crypt.decrypt(retrieved));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Posting through runOnUiThread lets background code call this. The "" prefix makes a null
     * message show as "null" instead of throwing.
     */
    public void showToast(final String toast)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, ""+toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showShortToast(final String toast)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, ""+toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Binds the drawer to the given toolbar. Opening the drawer re-reads the profile, so the
     * header reflects a sign-in made in another activity. setDrawerListener replaces any listener
     * set earlier.
     */
    public void setDrawerToggle(Toolbar toolbar)
    {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,toolbar,R.string.app_name, R.string.app_name){
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                checkUserProfile();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Aligns the toolbar icon with the drawer's current open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    protected  void onResume() {
        super.onResume();
        try {
            // Removes the image file left in external storage by a previous share, if one exists.
            // Any failure is only logged.
            String path = Environment.getExternalStorageDirectory() + File.separator + "nuoimage.png";
            File myFile = new File(path);
            if(myFile.exists())
                myFile.delete();

        } catch (Exception e) {
            Log.e("delete file error", e.getLocalizedMessage());
        }

        // Runs on every resume. sendTokenToServer skips the upload once the sent flag is stored,
        // so only the token fetch repeats.
        new GCMTokenGenerator().execute();

        checkUserProfile();

        if(mDrawerToggle!=null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onBackPressed() {
        // Back from any non-home fragment returns to home. Back from home falls through to the
        // default behaviour, which finishes the activity.
        if(currentFragment!=homeFragment){
            mDrawerLayout.closeDrawers();
            uncheckAllItems();

            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.slide_left_enter,R.animator.slide_left_exit,R.animator.slide_right_enter,R.animator.slide_right_exit);
            fragmentTransaction.replace(R.id.fragmentContainer, homeFragment);
            fragmentTransaction.commit();
            currentFragment = homeFragment;
            mPreviousMenuItem = menuNav.findItem(R.id.navigation_item_home);
            mPreviousMenuItem.setChecked(true);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * A non-empty saved mail means signed in. Calling this resets v_code and profileLoaded, so
     * each call, from onResume or a drawer open, starts a fresh status request.
     */
    void checkUserProfile(){

        SharedPreferences preferences = getSharedPreferences(PROFILE_PREFS, MODE_PRIVATE);
        pmail = preferences.getString(PREF_SAVED_MAIL, "");
        String ppass = preferences.getString(PREF_SAVED_PASS, "");
        pname = preferences.getString(PREF_SAVED_NAME,"");
        v_code = "wait";
        profileLoaded = false;

        if(!pmail.equalsIgnoreCase("")){
            tv_name.setText(pname);
            tv_mail.setText(pmail);
            // The image URL is the saved mail plus ".png", so the picture follows the account
            // stored in preferences.
            setProfileImg("http://appserver.example/app/users/profile_img/"+pmail+".png");

            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(MainActivity.this,ViewProfileActivity.class);
                    i.putExtra("name",pname);
                    i.putExtra("email",pmail);
                    startActivity(i);
                }
            });

            checkVstatus();
        }else{
            tv_name.setText("Sign in to your account");
            tv_mail.setText("Tap here");
            iv_profile_img.setImageResource(R.drawable.ic_user_default);
            headerView.setBackground(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

            // Signed out: the header shows placeholder text, the default icon and the primary
            // colour, and tapping it opens the login screen.
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(MainActivity.this,LoginActivity.class);
                    startActivity(i);
                }
            });
        }
    }

    /**
     * The token is stored in a field whatever happens. The upload runs only while the
     * "sent_app_token" flag is false. It is set true only by a "tokensuccess" reply.
     */
    private void sendTokenToServer(String u_token) {
        token = u_token;
        SharedPreferences preferences = getSharedPreferences(PROFILE_PREFS, MODE_PRIVATE);
        boolean sent_app_token = preferences.getBoolean("sent_app_token", false);
        if(!sent_app_token){

            if(!token.equals("")) {
                JSONObject jsonobj = new JSONObject();
                try {
                    // If a put fails, the toast shows and the partly built object is still sent.
                    jsonobj.put("qid", "11");
                    jsonobj.put("uid", getString(R.string.companyID));
                    jsonobj.put("apptoken", token);
                } catch (JSONException e) {
                    showToast(""+e.getMessage());
                }
                jsonQuery = jsonobj.toString();
                new LongOperation().execute();
            }else{
                showToast("token not generated");
            }
        }
    }

    /**
     * Sends query "3" with the saved mail. The reply is handled by the vstatus branch of
     * LongOperation.onPostExecute.
     */
    private void checkVstatus(){

        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("qid", "3");
            jsonobj.put("email", pmail);
        } catch (JSONException e) {
            showToast(""+e.getMessage());
        }

        jsonQuery = jsonobj.toString();
        new LongOperation().execute();
    }

    /**
     * NO_CACHE skips the disk cache, so a changed profile picture at the same URL is fetched
     * again.
     */
    private void setProfileImg(String url){
        Picasso.with(this)
                .load(url)
                .placeholder(R.drawable.ic_user_default)
                .error(R.drawable.ic_user_default)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(profileTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                        // The blurred copy fills the header background, while the sharp bitmap
                        // goes in the round view.
                        Bitmap blurredBitmap = BlurBuilder.blur( MainActivity.this, bitmap );

                        headerView.setBackground(new BitmapDrawable(getResources(), blurredBitmap));
                        iv_profile_img.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        iv_profile_img.setImageDrawable(errorDrawable);
                        headerView.setBackground(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        iv_profile_img.setImageDrawable(placeHolderDrawable);
                        headerView.setBackground(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                    }
                });
    }

    /**
     * Sends the captured query through JsonData off the UI thread. onPostExecute then acts on the
     * reply by its prefix.
     */
    public class LongOperation extends AsyncTask<String, Void, String> {
        // The query as it is when the task is made: the field may change before the task runs.
        String query = jsonQuery;

        @Override
        protected String doInBackground(String... strings) {

            JsonData jsonData = new JsonData(MainActivity.this);
            return jsonData.sendReceiveRegistrationData(query);
        }

        @Override
        protected void onPreExecute(){
        }

        @Override
        protected void onPostExecute(String result) {
            // A null reply becomes "null", which matches no prefix and ends in the
            // connection-error toast.
            result = (result+"").trim();
            if(result.startsWith("pp")){
                // Drops the two-character "pp" prefix and keeps the rest as the image URL, then
                // asks for the verification status again.
                String url = result.substring(2);
                profimg_url = url;

                checkVstatus();
            }else if(result.startsWith("vstatus")){
                // "vstatus0" is eight characters, so for a reply "vstatus0ABC" the text "ABC" is
                // decrypted. Any other vstatus reply, such as "vstatus1", counts as verified.
                if(result.startsWith("vstatus0")){
                    v_code = decryptString(result.substring(8));
                    tv_mail.append("\n(Verification Pending)");
                }else{
                    v_code = "done";
                }

                profileLoaded = true;
            }else if(result.equals("tokensuccess"))
            {
                // commit writes synchronously, so the next resume sees the flag.
                SharedPreferences.Editor editor = getSharedPreferences(PROFILE_PREFS, MODE_PRIVATE).edit();
                editor.putBoolean("sent_app_token",true);
                editor.commit();
            }else if(result.equals("tokenfailure"))
            {
                SharedPreferences.Editor editor = getSharedPreferences(PROFILE_PREFS, MODE_PRIVATE).edit();
                editor.putBoolean("sent_app_token",false);
                editor.commit();
            }
            else{
                showToast("Connection error, please check your internet and try again!");
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Fetches the instance token for the configured sender ID in the background. An IOException
     * leaves "", which onPostExecute reports as a connection error.
     */
    private class GCMTokenGenerator extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params) {
            String token_str = "";
            InstanceID instanceID = InstanceID.getInstance(MainActivity.this);
            try {
                token_str = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return token_str;
        }

        @Override
        protected void onPostExecute(String result) {
            result = (result+"").trim();
            if(!result.equals("")){
                // A non-empty token is handed to sendTokenToServer on the UI thread, which decides
                // whether to upload it.
                sendTokenToServer(result);
            }else{
                showToast("Connection error, try again later!");
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    /**
     * Refresh is forwarded to whichever fragment is current, matched by identity. Search opens the
     * product search with category "all". Every item still reaches the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if(menuItem.getItemId()==R.id.refresh_page)
        {
            if(currentFragment==homeFragment){
                homeFragment.refreshData();
            }else if(currentFragment==reviewsFragment){
                reviewsFragment.refreshData();
            }else if(currentFragment==aboutFragment){
                aboutFragment.refreshData();
            }else if(currentFragment==contactFragment){
                contactFragment.refreshData();
            }
        }else if(menuItem.getItemId()==R.id.search_products){
            Intent i = new Intent(MainActivity.this, SearchProductsActivity.class);
            i.putExtra("cat","all");
            startActivity(i);
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
