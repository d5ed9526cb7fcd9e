/*
 * Holds one eagerly created instance, reachable only through getInstance since the constructor is
 * private.
 */
package com.evvalio.bpms.commons.cache.checkout;

public class CheckoutHelper {

    private static CheckoutHelper helper = new CheckoutHelper();

    private CheckoutHelper() {
    }

    public static CheckoutHelper getInstance() {
        return helper;
    }
}
