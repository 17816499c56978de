/*
 * Walks the catalogue from CategoryActivity through ProductsListActivity to
 * ProductDisplayActivity, checking each screen's text, the dialog shown when the cart belongs to
 * another category, cart quantities, and the contact dialog for services. tapRow, openCategory and
 * openProduct chain these steps. Each screen is reached by clicking a row and then passing the
 * started intent to Jobs.follow. Cart state is read back through CartManager and screen text
 * through Jobs.screen.
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    /**
     * Waits until the adapter holds the row and scrolls it into place. It then waits again,
     * because the row's view holder exists only after layout; without the scroll, an off-screen
     * row would never get one.
     */
    static void tapRow(Activity a, int listId, int position) throws Exception {
        RecyclerView rv = a.findViewById(listId);
        Jobs.until(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > position);
        rv.scrollToPosition(position);
        Jobs.until(() -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Rows are adapter positions, so row 1 is the second category.
     */
    static ProductsListActivity openCategory(int row) throws Exception {
        CategoryActivity cats = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        tapRow(cats, R.id.category_recycler_view, row);
        return Jobs.follow(cats, ProductsListActivity.class);
    }

    static ProductDisplayActivity openProduct(int categoryRow, int productRow) throws Exception {
        ProductsListActivity products = openCategory(categoryRow);
        tapRow(products, R.id.prodlist_recycler_view, productRow);
        return Jobs.follow(products, ProductDisplayActivity.class);
    }

    /**
     * from is the value the picker must open with: the test below expects 1 before the product is
     * in the cart and the current quantity afterwards. A to of 0 removes the product.
     */
    static void pickQuantity(Activity page, int from, int to) {
        page.findViewById(R.id.contact_btn).performClick();
        Dialog quantity = ShadowDialog.getLatestDialog();
        NumberPicker picker = quantity.findViewById(R.id.numberPicker1);
        assertEquals(from, picker.getValue());
        picker.setValue(to);
        quantity.findViewById(R.id.btn_add).performClick();
    }

    // A category lists its products with name, description and price.
    @Test
    public void categoryListsItsProducts() throws Exception {
        ProductsListActivity products = openCategory(1);
        // Waiting for the second product's name ensures that both rows are bound before the full
        // text is compared.
        Jobs.until(() -> Jobs.screen(products).contains("Neer Dosa"));
        assertTrue(Jobs.screen(products).startsWith("Tulunad Special\nKori Rotti\nChicken curry with crisp rice wafers.\n₹180\n"
                + "Neer Dosa\nThin rice crepes, four to a plate.\n₹60\n"));
    }

    // A product that lacks a field keeps its place in every list, so each row shows its own data.
    @Test
    public void productLackingAFieldKeepsItsRow() throws Exception {
        // Writes the cproducts cache by hand, with Laddu lacking product_desc, to show that the
        // missing field does not shift Halwa's description into Laddu's row.
        Files.write(Jobs.cache("cproducts").toPath(), ("{\"categories\":[{\"cname\":\"Sweets\",\"catimg\":\"\",\"location\":\"Udupi\","
                + "\"food_type\":\"Veg\"}],\"products\":[{\"pid\":\"1\",\"pname\":\"Laddu\",\"cname\":\"Sweets\",\"price\":\"30\","
                + "\"product_img\":\"\"},{\"pid\":\"2\",\"pname\":\"Halwa\",\"cname\":\"Sweets\",\"price\":\"50\",\"product_img\":\"\","
                + "\"product_desc\":\"Warm and sweet.\"}]}").getBytes());
        ProductsListActivity products = openCategory(1);
        Jobs.until(() -> Jobs.screen(products).contains("Halwa"));
        // The empty line after Laddu is its blank description, and Halwa keeps its own
        // description.
        assertTrue(Jobs.screen(products).contains("Laddu\n\n₹30\nHalwa\nWarm and sweet.\n₹50\n"));
    }

    // A cart holding another category's items asks to clear it or go back.
    @Test
    public void cartOfAnotherCategoryAsksToClear() throws Exception {
        openCategory(1);
        // The cart is filled after opening category row 1, Tulunad Special, so it belongs to that
        // category when Breakfast is opened.
        new CartManager(Jobs.app(), "1").addToCart(2);
        // Go back runs first: it finishes the list and keeps the cart, so the second pass sees the
        // dialog again. Clear cart then keeps the list open and empties the cart, which is checked
        // after the loop.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            ProductsListActivity breakfast = openCategory(2);
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Your cart has items from Tulunad Special.\n\nExisting cart will be cleared if you want to add new items from Breakfast.",
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            assertEquals("Clear cart|Go back", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "|" + ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            ask.getButton(button).performClick();
            // settle runs the main looper so the finish or the clearing has happened before it is
            // checked.
            Jobs.settle(100);
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE, breakfast.isFinishing());
        }
        assertEquals(0, new CartManager(Jobs.app()).getCartQuantity());
    }

    // The product page shows the product, its slider opens the image viewer, the quantity dialog sets the cart and 0 removes.
    @Test
    public void productPageSetsItsCartQuantity() throws Exception {
        ProductDisplayActivity page = openProduct(2, 0);
        assertTrue(Jobs.screen(page).contains("Goli Baje\n₹40\nFluffy fried fritters with chutney.\nAdd to cart"));
        SliderLayout slider = page.findViewById(R.id.product_slider);
        slider.setCurrentPosition(1, false);
        // The slider's first child holds the pager. The page whose left edge equals the pager's
        // scroll offset is the one on screen, position 1 here, and only that page is clicked.
        ViewGroup pager = (ViewGroup) ((ViewGroup) slider.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                pager.getChildAt(i).performClick();
            }
        }
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals(ImagePostDetails.class.getName(), viewer.getComponent().getClassName());
        // The viewer must open at the tapped slide (1) over all three of the product's images.
        assertEquals(1, viewer.getIntExtra("position", -1));
        assertEquals(3, viewer.getStringArrayListExtra("imagelist").size());

        pickQuantity(page, 1, 3);
        Jobs.settle(100);
        assertEquals("Cart updated", ShadowToast.getTextOfLatestToast());
        assertEquals("3 in cart, Add more", ((TextView) page.findViewById(R.id.contact_btn)).getText().toString());
        // The badge counts distinct products in the cart, 1 here, while the button shows this
        // product's quantity, 3.
        assertEquals("1", ((TextView) page.findViewById(R.id.menu_badge)).getText().toString());
        assertEquals("3", new CartManager(Jobs.app(), "3").getQuantity());
        // The picker now opens at the stored quantity, 3, and setting it to 0 removes the product,
        // so the cart becomes empty.
        pickQuantity(page, 3, 0);
        Jobs.settle(100);
        assertEquals("Product removed from cart", ShadowToast.getTextOfLatestToast());
        assertEquals("Add to cart", ((TextView) page.findViewById(R.id.contact_btn)).getText().toString());
        assertEquals(0, new CartManager(Jobs.app()).getCartQuantity());
    }

    // A service has no price and its button opens the contact dialog; a fetch that failed offline is tried again.
    @Test
    public void serviceOpensTheContactDialog() throws Exception {
        ProductDisplayActivity page = openProduct(4, 0);
        assertEquals(View.GONE, page.findViewById(R.id.prod_display_price).getVisibility());
        Button contact = page.findViewById(R.id.contact_btn);
        assertEquals("Contact us to know more", contact.getText().toString());
        // The first tap runs offline, so the contact fetch fails. Its dialog is dismissed, and the
        // second, online tap must fetch again and show the details.
        Jobs.offline(true);
        try {
            contact.performClick();
            Jobs.settle(1000);
        } finally {
            Jobs.offline(false);
        }
        ShadowDialog.getLatestDialog().dismiss();
        contact.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Waits until the dialog's text includes the fetched mail; the phone number is checked
        // once it has arrived.
        Jobs.until(() -> Jobs.screen(dialog.getWindow().getDecorView()).contains("hello@coastal-kitchen.example"));
        assertTrue(Jobs.screen(dialog.getWindow().getDecorView()).contains("0824 2400100"));
    }
}
