/*
 * Checks what ProductsDataManager reports for a pid before anything is cached, for cached
 * products, and for a pid missing from the cache, each joined into one string by describe.
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductsDataManagerTest {

    /**
     * Joins status, availability, name, category, price and type with '|', for example
     * "success|true|Item 7|Drinks|15|product".
     */
    static String describe(String pid) {
        ProductsDataManager p = new ProductsDataManager(Jobs.app(), pid);
        return p.checkStatus() + "|" + p.isAvailable() + "|" + p.getName() + "|" + p.getCategory() + "|" + p.getPrice() + "|" + p.getProductType();
    }

    // ProductsDataManager: no cache, unknown pid, empty p_type and empty price fall back to "service" and "0".
    @Test
    public void missingValuesFallBack() throws Exception {
        assertEquals("failure|false|||0|service", describe("7"));
        CartManagerTest.cacheProducts("7", "Drinks", "15", "product", "8", "Catering", "", "");
        assertEquals("success|true|Item 7|Drinks|15|product", describe("7"));
        // pid 8 was cached with an empty price and type, which come back as "0" and "service".
        assertEquals("success|true|Item 8|Catering|0|service", describe("8"));
        assertEquals("success|false|||0|service", describe("99"));
    }
}
