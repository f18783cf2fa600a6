/*
 * Keeps the billing target taken from the initialize argument, where -1 means none was given, and
 * checks the billing library for an unfinished purchase.
 */
package com.daldavel.module.helper;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;

/**
 * Billing target of C2SModuleInapp, read from the initialize argument's "target" (2 TStore,
 * 8 LEBI, 11 KDDI, 15 Google Play, 99 Google Play with LEBI, ...), and whether the store still
 * holds a bought purchase that was never finished (then Restore has to hand it over first).
 */
public class C2SModuleInappHelper {
    /**
     * -1 means unset; getTarget treats it as missing.
     */
    private int inappTarget = -1;

    public C2SModuleInappHelper(C2SModuleArgument arg) {
        // Only positive numbers are kept, so a target of 0 or below leaves the value unset.
        if (arg.getInteger("target") > 0) {
            inappTarget = arg.getInteger("target");
        }
    }

    /**
     * The target, or -1 with InvalidArg written into error when the argument has none (missing,
     * not a number or not positive).
     */
    public int getTarget(C2SModuleError error) {
        if (inappTarget == -1) {
            // The error is written only when the target is unset; otherwise it is left untouched.
            error.setError("billing target is missing", C2SModuleError.Code.InvalidArg);
        }
        return inappTarget;
    }

    /**
     * No range check is done here, and setting -1 makes the target unset again.
     */
    public void setInappTarget(int target) {
        inappTarget = target;
    }

    /** True while the billing library holds a purchase that Finish has not ended yet. */
    public boolean isExistRestoreData() {
        // Goes through C2SModule.inapp, so InApp must already be set up by SocialInitialize before
        // this is called.
        return C2SModule.inapp.libInApp.iapHasUnfinishedPurchase();
    }
}
