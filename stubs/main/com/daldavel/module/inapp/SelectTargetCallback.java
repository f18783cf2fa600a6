// Stand-in for the InApp billing library's target selection callback (com.daldavel.module.inapp).
package com.daldavel.module.inapp;

public interface SelectTargetCallback {
    void TARGETING_SUCCESS(int target);
    void TARGETING_FAILED(int error);
}
