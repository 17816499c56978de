/*
 * Robolectric tests of the shopping cart screen. Each test first seeds two cart lines through
 * CartManager, then reaches the cart through the cart menu item of CategoryActivity. One test
 * signs in, saves an address through AddressesActivity and hands its result back to the cart
 * before ordering. The other stays signed out and checks the login redirect and the empty-cart
 * button. Both check the text gathered by Jobs.screen and the latest toast, and finish by checking
 * that CartManager reports a quantity of zero.
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

    /**
     * Adds quantity 2 of product "1" and quantity 1 of product "2" before any activity starts, so
     * the cart finds those lines when it opens. The wait for "Tulunad Special" keeps the menu
     * click until CategoryActivity has loaded, and Jobs.follow returns the ShoppingCartActivity
     * that the click started.
     */
    static ShoppingCartActivity openCart() throws Exception {
        new CartManager(Jobs.app(), "1").addToCart(2);
        new CartManager(Jobs.app(), "2").addToCart(1);
        CategoryActivity cats = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        Jobs.until(() -> Jobs.screen(cats).contains("Tulunad Special"));
        shadowOf(cats).clickMenuItem(R.id.action_cart);
        return Jobs.follow(cats, ShoppingCartActivity.class);
    }

    // The cart lists lines and total, adds an address through AddressesActivity, places the order (qid 16) and empties.
    @Test
    public void cartListsLinesAndPlacesTheOrder() throws Exception {
        String mail = Jobs.signIn("Deepa");
        ShoppingCartActivity cart = openCart();
        Jobs.until(() -> Jobs.screen(cart).contains("No saved address yet"));
        // Each line shows quantity × unit price and then the line sum: 2 × 180 = 360 and 1 × 60 =
        // 60, which add up to the total of 420.
        assertTrue(Jobs.screen(cart).contains("Kori Rotti\n2 × ₹180\n₹360\nNeer Dosa\n1 × ₹60\n₹60\nTotal: ₹420"));
        cart.findViewById(R.id.cart_manage_addresses).performClick();
        // AddressesActivity is started for a result, so the test builds it from the captured
        // intent and later passes its result code and intent back by hand with receiveResult.
        ShadowActivity.IntentForResult manage = shadowOf(cart).getNextStartedActivityForResult();
        AddressesActivity addresses = Robolectric.buildActivity(AddressesActivity.class, manage.intent).setup().get();
        // Waits until the dialog that AddressesActivity shows on start has closed, and only then
        // types the address.
        Jobs.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((EditText) addresses.findViewById(R.id.checkout_add1)).setText("7 Beach Road");
        addresses.findViewById(R.id.fab).performClick();
        Jobs.until(() -> "Addresses successfully updated!".equals(ShadowToast.getTextOfLatestToast()));
        addresses.onBackPressed();
        shadowOf(cart).receiveResult(manage.intent, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
        Jobs.until(() -> Jobs.screen(cart).contains("7 Beach Road"));
        cart.findViewById(R.id.cart_order_btn).performClick();
        Jobs.until(cart::isFinishing);
        assertEquals("Order placed successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(OrdersActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, new CartManager(Jobs.app()).getCartQuantity());
        // Asks the backend for this user's orders and checks that the stored order carries the
        // item, the total and the newly saved address.
        String orders = RegisterTest.ask("qid", "18", "email", mail, "uid", "101");
        assertTrue(orders.contains("Kori Rotti") && orders.contains("₹420") && orders.contains("7 Beach Road"));
    }

    // Signed out, ordering sends the user to LoginActivity; "Empty cart" empties it.
    @Test
    public void signedOutCartEmptiesOrSendsToLogin() throws Exception {
        ShoppingCartActivity cart = openCart();
        assertTrue(Jobs.screen(cart).contains("Sign in to place your order."));
        cart.findViewById(R.id.cart_order_btn).performClick();
        assertEquals("Please sign in to place your order!", ShadowToast.getTextOfLatestToast());
        Jobs.follow(cart, LoginActivity.class);
        cart.findViewById(R.id.cart_empty_btn).performClick();
        Jobs.until(() -> Jobs.screen(cart).contains("Your cart is empty.\nTotal: ₹0"));
        assertEquals(0, new CartManager(Jobs.app()).getCartQuantity());
    }
}
