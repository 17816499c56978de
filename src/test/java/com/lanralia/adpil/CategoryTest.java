/*
 * Robolectric tests of CategoryActivity, run at a tall screen height. They cover the category
 * list, its cart badge, and whether the list comes from the cproducts cache or from a fetch. The
 * cache file from Jobs.cache is written directly to pick the case: absent, a valid JSON list, or
 * text that does not parse.
 */
package com.lanralia.adpil;

import static com.lanralia.adpil.Jobs.app;
import static com.lanralia.adpil.Jobs.cache;
import static com.lanralia.adpil.Jobs.drawer;
import static com.lanralia.adpil.Jobs.follow;
import static com.lanralia.adpil.Jobs.screen;
import static com.lanralia.adpil.Jobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CategoryTest {

    // Drawer Products lists the categories without the home header, with the cart badge that opens the cart.
    @Test
    public void productsListsTheCategoriesAndOpensTheCart() throws Exception {
        // The badge is expected to read 1 for this single line, even though it was added with
        // quantity 2.
        new CartManager(app(), "3").addToCart(2);
        MainActivity home = drawer(R.id.navigation_item_products);
        CategoryActivity c = follow(home, CategoryActivity.class);
        until(() -> screen(c).contains("Karkala"));
        assertTrue(screen(c).contains("Tulunad Special\nMangaluru\nVeg & Non-veg\nBreakfast\nUdupi\nVeg\n"));
        assertFalse(screen(c).contains("Call us"));
        // The cart menu item uses an action view, so the badge and the click target are reached
        // through getActionView rather than through the menu item itself.
        View cart = ((Toolbar) c.findViewById(R.id.MyToolbarCategory)).getMenu().findItem(R.id.action_cart).getActionView();
        assertEquals("1", ((TextView) cart.findViewById(R.id.menu_badge)).getText().toString());
        cart.performClick();
        assertEquals(ShoppingCartActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    // Without a cache the list is fetched and cached; a cached list is shown and refresh refetches; unreadable data ends the loading.
    @Test
    public void categoriesCacheAndRefresh() throws Exception {
        CategoryActivity fetched = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        until(() -> screen(fetched).contains("Karkala"));
        // With no cache, the fetched reply is written to cproducts. Finding a product name in the
        // file shows that products were stored along with the categories.
        assertTrue(new String(Files.readAllBytes(cache("cproducts").toPath())).contains("Kori Rotti"));

        Files.write(cache("cproducts").toPath(), ("{\"categories\":[{\"cname\":\"Cached Cafe\",\"catimg\":\"\","
                + "\"location\":\"Nowhere\",\"food_type\":\"Tea\"}],\"products\":[]}").getBytes());
        CategoryActivity cached = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        until(() -> screen(cached).contains("Cached Cafe\nNowhere\nTea\n"));
        shadowOf(cached).clickMenuItem(R.id.refresh_page);
        until(() -> screen(cached).contains("Karkala"));
        // Refresh replaces the cached list rather than adding to it, so the cached entry is gone.
        assertFalse(screen(cached).contains("Cached Cafe"));

        Files.write(cache("cproducts").toPath(), "<html>Bad gateway</html>".getBytes());
        CategoryActivity unreadable = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // Nothing is waited for here: with an unparsable cache, the spinner is already hidden
        // right after setup.
        assertFalse(unreadable.findViewById(R.id.loadingCircle).isShown());
    }
}
