/*
 * Robolectric tests for CartManager. cacheProducts writes a "cproducts" file with "categories" and
 * "products" arrays, so prices and categories resolve without a server. cart builds a manager for
 * the whole cart or for one product id. The tests walk through a sequence of adds, replacements
 * and removals, checking the entry count, the total and the category the cart reports after each
 * step.
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CartManagerTest {

    /**
     * Arguments come in groups of four: pid, category name, price and p_type; ("7", "Drinks",
     * "15", "product") caches "Item 7" at price 15 with an empty image.
     */
    static void cacheProducts(String... pidCnamePriceType) throws Exception {
        JSONArray products = new JSONArray();
        for (int i = 0; i < pidCnamePriceType.length; i += 4) {
            products.put(new JSONObject().put("pid", pidCnamePriceType[i]).put("pname", "Item " + pidCnamePriceType[i])
                    .put("cname", pidCnamePriceType[i + 1]).put("price", pidCnamePriceType[i + 2]).put("product_img", "")
                    .put("p_type", pidCnamePriceType[i + 3]));
        }
        // The file goes under cacheDir/app_directory; mkdir simply returns false when the
        // directory already exists.
        File dir = new File(Jobs.app().getCacheDir(), "app_directory");
        dir.mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "cproducts"))) {
            out.write(new JSONObject().put("categories", new JSONArray()).put("products", products).toString().getBytes());
        }
    }

    static CartManager cart(String pid) {
        // A null pid gives a manager for the whole cart.
        return pid == null ? new CartManager(Jobs.app()) : new CartManager(Jobs.app(), pid);
    }

    // CartManager: add, replace, 0 removes, entry and quantity counts, total from prices, category of the first entry, empty cart.
    @Test
    public void cartKeepsOneEntryPerProductAndPricesIt() throws Exception {
        cacheProducts("7", "Drinks", "15", "product", "8", "Bakery", "120", "product", "9", "Drinks", "", "product");
        // An empty cart reports 0 entries, a total of 0 and a null products array.
        assertEquals(0, cart(null).getCartQuantity());
        assertEquals(0, cart(null).getTotalCartCost());
        assertNull(cart(null).getProductsArray());

        cart("8").addToCart(2);
        cart("7").addToCart(3);
        assertEquals(2, cart(null).getCartQuantity());
        // Total: 2 × 120 + 3 × 15 = 285.
        assertEquals(2 * 120 + 3 * 15, cart(null).getTotalCartCost());
        // The reported category is that of the first entry, product 8.
        assertEquals("Bakery", cart(null).getCartRestaurant());

        // Adding an existing product replaces its quantity, so there are still two entries and
        // product 8 holds 1. The total becomes 120 + 45 = 165, and the category turns to Drinks,
        // so product 7's entry now comes first.
        cart("8").addToCart(1);
        assertEquals(2, cart(null).getCartQuantity());
        assertEquals("1", cart("8").getQuantity());
        assertEquals(120 + 3 * 15, cart(null).getTotalCartCost());
        assertEquals("Drinks", cart(null).getCartRestaurant());

        // Product 9 has an empty price, so it counts as an entry but adds nothing: the total stays
        // 165.
        cart("9").addToCart(4);
        assertEquals(3, cart(null).getCartQuantity());
        assertEquals(120 + 3 * 15, cart(null).getTotalCartCost());

        // A quantity of 0 removes the entry: two entries remain, product 7 reads "" and the total
        // drops to 120.
        cart("7").addToCart(0);
        assertEquals(2, cart(null).getCartQuantity());
        assertEquals("", cart("7").getQuantity());
        assertEquals(120, cart(null).getTotalCartCost());

        cart(null).emptyCart();
        assertEquals(0, cart(null).getCartQuantity());
        assertEquals(0, cart(null).getTotalCartCost());
    }

    // CartManager rules on one manager: a removed product and an emptied cart read as gone; no cart has category "null".
    @Test
    public void oneManagerSeesRemovalAndEmptying() throws Exception {
        cacheProducts("7", "Drinks", "15", "product");
        CartManager seven = cart("7");
        // With nothing in the cart, the category is the string "null", not a Java null.
        assertEquals("null", seven.getCartRestaurant());
        seven.addToCart(2);
        // The same manager instance sees its own removal without being recreated.
        seven.addToCart(0);
        assertEquals("", seven.getQuantity());
        seven.addToCart(1);
        assertEquals(1, seven.getCartQuantity());
        seven.emptyCart();
        assertEquals(0, seven.getCartQuantity());
        assertEquals("null", seven.getCartRestaurant());
    }
}
