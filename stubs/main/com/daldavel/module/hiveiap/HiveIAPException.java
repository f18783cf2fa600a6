// Stand-in for the HiveIAP billing library's exception (com.daldavel.module.hiveiap).
package com.daldavel.module.hiveiap;

/** Thrown when a HiveIAP user can't be made from the given login data. */
public class HiveIAPException extends Exception {
    public HiveIAPException(String message) {
        super(message);
    }
}
