/*
 * Robolectric tests of the home screen of MainActivity, run at a tall screen height so the list
 * lays out every category. The cproducts cache written through Jobs.cache picks the data source. A
 * valid list is read, an unparsable one shows the error layout, and with no file the categories
 * are fetched and stored. Other tests cover the slider, including a slide type that is not a
 * number, served by a local HTTP server. They also cover the header shortcuts to products,
 * contest, contact and reviews. home builds a fresh MainActivity for each case.
 */
package com.lanralia.adpil;

import static com.lanralia.adpil.Jobs.cache;
import static com.lanralia.adpil.Jobs.screen;
import static com.lanralia.adpil.Jobs.shown;
import static com.lanralia.adpil.Jobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.slider.library.SliderLayout;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class HomeTest {

    /**
     * Resolves the launcher activity from the package manager's launch intent instead of naming
     * MainActivity, so the launcher entry itself is what gets checked. It then looks for the
     * toolbar, the drawer and the home list.
     */
    @Test
    public void launcherIntentOpensTheHomeScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertTrue(activity instanceof MainActivity);
        assertNotNull(activity.findViewById(R.id.MyToolbarHome));
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.homeListRV) instanceof RecyclerView);
    }

    // Home lists data 4's categories (name, location, food type, image) under the slides and caches them.
    @Test
    public void homeListsTheCategoriesUnderTheSlides() throws Exception {
        MainActivity a = home();
        until(() -> screen(a).contains("Win a dinner for two"));
        // The expected text gives each category's name, location and food type in list order,
        // three lines per category.
        assertTrue(screen(a).contains("Rate us\nTulunad Special\nTulunad Special\nMangaluru\nVeg & Non-veg\n"
                + "Breakfast\nUdupi\nVeg\nSweets\nMangaluru\nVeg\nCatering\nKarkala\nVeg & Non-veg\n"));
        // mCacheKey is a private field of the image library's PipelineDraweeController; it is read
        // by reflection to learn which image address the row's view was given.
        Field key = PipelineDraweeController.class.getDeclaredField("mCacheKey");
        key.setAccessible(true);
        RecyclerView list = a.findViewById(R.id.homeListRV);
        Object image = key.get(((SimpleDraweeView) list.getChildAt(2).findViewById(R.id.cat_image)).getController());
        assertTrue(image.toString().startsWith("http://cdn.example/app/img/green.png"));
        assertTrue(new String(Files.readAllBytes(cache("cproducts").toPath())).contains("Kori Rotti"));
    }

    // The cache is read instead of fetching; an empty list says so; the menu's refresh fetches data 4 again.
    @Test
    public void homeReadsTheCacheAndRefreshRefetches() throws Exception {
        // An empty but valid list is read as it is, so the empty message is there straight after
        // setup with no wait.
        Files.write(cache("cproducts").toPath(), "{\"categories\":[],\"products\":[]}".getBytes());
        MainActivity a = home();
        assertTrue(screen(a).contains("There are no products/services to display."));
        shadowOf(a).clickMenuItem(R.id.refresh_page);
        until(() -> screen(a).contains("Karkala"));
        assertFalse(screen(a).contains("There are no products/services to display."));
        assertTrue(new String(Files.readAllBytes(cache("cproducts").toPath())).contains("Kori Rotti"));
    }

    // An unreadable reply toasts "Network error!" and shows the error layout, whose button refetches.
    @Test
    public void unreadableDataShowsTheErrorLayoutThatRetries() throws Exception {
        // There is no fetch to wait for, so the toast and the retry button are checked right after
        // setup.
        Files.write(cache("cproducts").toPath(), "<html>Bad gateway</html>".getBytes());
        MainActivity a = home();
        View retry = a.findViewById(R.id.refresh_btn);
        assertEquals("Network error!", ShadowToast.getTextOfLatestToast());
        assertTrue(retry.isShown());
        retry.performClick();
        until(() -> screen(a).contains("Karkala"));
        assertFalse(retry.isShown());
    }

    // A reply that does not parse is not kept, so the next launch fetches again.
    @Test
    public void unreadableReplyIsNotCached() throws Exception {
        // Offline, the first launch can only end on the error layout; offline is cleared in
        // finally so the second launch can reach the server.
        Jobs.offline(true);
        try {
            MainActivity offline = home();
            until(() -> offline.findViewById(R.id.refresh_btn).isShown());
        } finally {
            Jobs.offline(false);
        }
        MainActivity a = home();
        until(() -> screen(a).contains("Karkala"));
    }

    // A slide whose type is not a number shows the plain header picture instead of the slider.
    @Test
    public void slideTypeThatIsNoNumberShowsTheHeaderPicture() throws Exception {
        Files.write(cache("cproducts").toPath(), ("{\"categories\":[{\"cname\":\"Sweets\",\"catimg\":\"\","
                + "\"location\":\"Mangaluru\",\"food_type\":\"Veg\"}],\"products\":[]}").getBytes());
        // Port 0 lets the system pick a free port, which is read back for the proxy port property.
        HttpServer slides = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slides.createContext("/", exchange -> {
            byte[] body = "{\"items\":[{\"title\":\"Soon\",\"image\":\"http://cdn.example/app/img/green.png\",\"type\":\"new\"}]}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slides.start();
        System.setProperty("http.proxyHost", "127.0.0.1"); // the slides request reaches this server
        System.setProperty("http.proxyPort", String.valueOf(slides.getAddress().getPort()));
        try {
            MainActivity a = home();
            // The slider view may not exist yet, so the check tests for null before checking that
            // it is gone.
            until(() -> a.findViewById(R.id.product_slider) != null && a.findViewById(R.id.product_slider).getVisibility() == View.GONE);
            assertTrue(a.findViewById(R.id.bgheader).isShown());
        } finally {
            Jobs.offline(false);
            slides.stop(0);
        }
    }

    // The header's call us, rate us and special-food buttons and the type-99 slide open their screens.
    @Test
    public void headerShortcutsOpenTheirScreens() throws Exception {
        MainActivity a = home();
        until(() -> screen(a).contains("Karkala") && screen(a).contains("Win a dinner for two"));
        a.findViewById(R.id.spcl_food).performClick();
        Intent products = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductsListActivity.class.getName(), products.getComponent().getClassName());
        // The button passes the category name and the names of its products as intent extras.
        assertEquals("Tulunad Special", products.getStringExtra("cat"));
        assertEquals("[Kori Rotti, Neer Dosa]", products.getStringArrayListExtra("names").toString());

        SliderLayout slider = a.findViewById(R.id.product_slider);
        RecyclerView list = a.findViewById(R.id.homeListRV);
        // Rebinding the first row makes the adapter bind it again; the indicator count then shows
        // that the slides were not added a second time.
        list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(0), 0); // as when scrolled back up
        // Jobs.settle(1000) gives the rebind time to take effect before the indicator is counted.
        Jobs.settle(1000);
        assertEquals(2, slider.getPagerIndicator().getChildCount()); // the two slides of sliders.json, once each
        slider.setCurrentPosition(1);
        ArrayList<View> slides = new ArrayList<>();
        slider.findViewsWithText(slides, "Win a dinner for two", View.FIND_VIEWS_WITH_TEXT);
        ((View) slides.get(0).getParent()).performClick();
        assertEquals(AdpilContestActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.call_us).performClick();
        until(() -> shown(a) instanceof ContactFragment);
        // Back from Contact is expected to bring the home view back, so rate_us is looked up again
        // instead of being reused.
        a.onBackPressed();
        until(() -> a.findViewById(R.id.rate_us) != null);
        a.findViewById(R.id.rate_us).performClick();
        until(() -> shown(a) instanceof ReviewsFragment);
    }

    // Without a "Tulunad Special" category the special-food button toasts instead.
    @Test
    public void specialFoodWithoutItsCategoryToasts() throws Exception {
        // The only cached category is not the special one, so the button has nothing to open.
        Files.write(cache("cproducts").toPath(), ("{\"categories\":[{\"cname\":\"Sweets\",\"catimg\":\"\","
                + "\"location\":\"Mangaluru\",\"food_type\":\"Veg\"}],\"products\":[]}").getBytes());
        MainActivity a = home();
        until(() -> a.findViewById(R.id.spcl_food) != null);
        a.findViewById(R.id.spcl_food).performClick();
        assertEquals("Nothing available under this category!", ShadowToast.getTextOfLatestToast());
        // No activity is started, so the toast is the only response to the click.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Builds a MainActivity and runs it through setup, so each call gives a freshly created
     * activity.
     */
    private static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
