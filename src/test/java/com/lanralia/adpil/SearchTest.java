/*
 * Robolectric tests of SearchProductsActivity, which searches the categories and products JSON
 * kept in the cproducts cache file. search writes DATA to that file and opens the activity for a
 * category, either "all" or a category name. results types a key, fires the keyboard's search
 * action, waits, and returns the text of the srch view followed by the text of the result list.
 * editDistance and similarity are tested directly as static methods.
 */
package com.lanralia.adpil;

import static com.lanralia.adpil.Jobs.cache;
import static com.lanralia.adpil.Jobs.follow;
import static com.lanralia.adpil.Jobs.screen;
import static com.lanralia.adpil.Jobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Three categories and three products; "Halwa Cake" points to a category with no entry, and
     * both Halwa products share the word halwa, which the category tests rely on.
     */
    static final String DATA = "{\"categories\":["
            + "{\"cname\":\"Tulunad Special\",\"catimg\":\"\",\"location\":\"Mangaluru\",\"food_type\":\"Veg & Non-veg\"},"
            + "{\"cname\":\"Breakfast\",\"catimg\":\"\",\"location\":\"Udupi\",\"food_type\":\"Veg\"},"
            + "{\"cname\":\"Sweets\",\"catimg\":\"\",\"location\":\"Karkala\",\"food_type\":\"Desserts\"}],\"products\":["
            + "{\"pid\":\"1\",\"pname\":\"Neer Dosa\",\"cname\":\"Tulunad Special\"},"
            + "{\"pid\":\"9\",\"pname\":\"Halwa Cake\",\"cname\":\"Closed Bakery\"},"
            + "{\"pid\":\"5\",\"pname\":\"Banana Halwa\",\"cname\":\"Sweets\"}]}";

    // The home menu's search finds a category by location and a result opens that category.
    @Test
    public void searchFindsACategoryAndOpensIt() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This test does not use DATA: MainActivity's own fetch fills cproducts, so the expected
        // product names come from the backend's data.
        until(() -> cache("cproducts").exists());
        shadowOf(home).clickMenuItem(R.id.search_products);
        SearchProductsActivity s = follow(home, SearchProductsActivity.class);
        // The lowercase key still matches the location "Udupi".
        assertEquals("Breakfast\nUdupi\nVeg\n", results(s, "udupi"));
        RecyclerView list = s.findViewById(R.id.prodlist_recycler_view);
        list.getChildAt(1).performClick();
        Intent products = shadowOf(s).getNextStartedActivity();
        assertEquals(ProductsListActivity.class.getName(), products.getComponent().getClassName());
        assertEquals("Breakfast", products.getStringExtra("cat"));
        // The names extra lists the chosen category's product names in order.
        assertEquals("[Goli Baje, Kadubu]", products.getStringArrayListExtra("names").toString());
    }

    // Food type, product name and near spelling (similarity > 0.7) find categories; others find none.
    @Test
    public void searchMatchesFieldsAndNearSpellings() throws Exception {
        SearchProductsActivity s = search("all");
        // "dessert" matches as part of the food type "Desserts".
        assertEquals("Sweets\nKarkala\nDesserts\n", results(s, "dessert"));
        // "nana" matches inside the product name "Banana Halwa", whose category is Sweets.
        assertEquals("Sweets\nKarkala\nDesserts\n", results(s, "nana"));
        // "brekfast" is one insertion away from "breakfast", so similarity is 1 - 1/9 ≈ 0.89,
        // which is above 0.7.
        assertEquals("Breakfast\nUdupi\nVeg\n", results(s, "brekfast"));
        assertEquals("Tulunad Special\nMangaluru\nVeg & Non-veg\n", results(s, "dosaa"));
        // Against "sweets", "swts" needs two insertions, so similarity is 1 - 2/6 ≈ 0.67, which is
        // below 0.7 and finds nothing.
        assertEquals("Sorry, no products found!\n", results(s, "swts"));
        // "banaxy" differs from "banana" in two letters, so it too scores 1 - 2/6 ≈ 0.67 and
        // misses.
        assertEquals("Sorry, no products found!\n", results(s, "banaxy"));
    }

    // Empty and short keys show "Sorry, no products found!" with their toasts and clear the results.
    @Test
    public void emptyAndShortKeysFindNothing() throws Exception {
        SearchProductsActivity s = search("all");
        // A real hit comes first, so the later checks show that a bad key clears old results.
        assertFalse(results(s, "udupi").isEmpty());
        // After trimming, the key has only two letters, which brings up the "more letters" toast.
        assertEquals("Sorry, no products found!\n", results(s, " ab "));
        assertEquals("Enter more letters to search", ShadowToast.getTextOfLatestToast());
        // A key of blanks only gets a different toast from a short key.
        assertEquals("Sorry, no products found!\n", results(s, "   "));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Products with no names are not available here."));
    }

    // A product of a category with no entry lists nothing; a search in one category keeps to it.
    @Test
    public void productHitsListOnlyKnownAndChosenCategories() throws Exception {
        // "halwa" hits both Halwa products, but only Banana Halwa's category, Sweets, has an
        // entry, so only that category is listed.
        assertEquals("Sweets\nKarkala\nDesserts\n", results(search("all"), "halwa"));
        // Neither halwa product is in Breakfast, so a search limited to that category finds
        // nothing.
        assertEquals("Sorry, no products found!\n", results(search("Breakfast"), "halwa"));
    }

    // Without the cached data, or with data that does not read, the search screen toasts and closes.
    @Test
    public void searchWithoutDataCloses() throws Exception {
        // No cproducts file has been written in this test, so the activity toasts an error and
        // finishes.
        SearchProductsActivity s = Robolectric.buildActivity(SearchProductsActivity.class,
                new Intent().putExtra("cat", "all")).setup().get();
        assertEquals("An error occured!", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        // The JSON is valid but has no products key, and that too makes the screen close.
        Files.write(cache("cproducts").toPath(), "{\"categories\":[]}".getBytes());
        s = Robolectric.buildActivity(SearchProductsActivity.class, new Intent().putExtra("cat", "all")).setup().get();
        assertTrue(s.isFinishing());
    }

    // EditDistance is Levenshtein's, ignoring case; similarity is 1 - distance / longer length.
    @Test
    public void similarityFollowsTheEditDistance() {
        assertEquals(3, SearchProductsActivity.editDistance("kitten", "sitting"));
        assertEquals(1, SearchProductsActivity.editDistance("Pizza", "piza"));
        // A swap of two letters costs two edits; transpositions are not counted as a single step.
        assertEquals(2, SearchProductsActivity.editDistance("ab", "ba"));
        // Against an empty string, the distance is the other string's length, here three
        // insertions or deletions.
        assertEquals(3, SearchProductsActivity.editDistance("", "abc"));
        assertEquals(3, SearchProductsActivity.editDistance("abc", ""));
        // One edit over a longer length of 5 gives 1 - 1/5 = 0.8, in either argument order.
        assertEquals(0.8, SearchProductsActivity.similarity("piza", "pizza"), 1e-9);
        assertEquals(0.8, SearchProductsActivity.similarity("pizza", "piza"), 1e-9);
        // Two empty strings count as identical, with no division by a zero length.
        assertEquals(1.0, SearchProductsActivity.similarity("", ""), 1e-9);
        assertEquals(0.0, SearchProductsActivity.similarity("", "abc"), 1e-9);
    }

    /**
     * Every call overwrites cproducts with DATA before the activity reads it.
     */
    private static SearchProductsActivity search(String cat) throws Exception {
        Files.write(cache("cproducts").toPath(), DATA.getBytes());
        return Robolectric.buildActivity(SearchProductsActivity.class, new Intent().putExtra("cat", cat)).setup().get();
    }

    private static String results(SearchProductsActivity s, String key) throws Exception {
        EditText field = s.findViewById(R.id.searchTxt);
        field.setText(key);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Jobs.settle(200);
        // The srch message comes first, so a miss reads "Sorry, no products found!\n" followed by
        // an empty list.
        return screen(s.findViewById(R.id.srch)) + screen(s.findViewById(R.id.prodlist_recycler_view));
    }
}
