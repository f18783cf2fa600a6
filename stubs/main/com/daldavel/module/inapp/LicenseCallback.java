// Stand-in for the InApp billing library's licence callback (com.daldavel.module.inapp).
package com.daldavel.module.inapp;

public interface LicenseCallback {
    void AUTHORIZE_LICENSE_SUCCESS(Object arg);
    void AUTHORIZE_LICENSE_FAILED(Object arg);
}
