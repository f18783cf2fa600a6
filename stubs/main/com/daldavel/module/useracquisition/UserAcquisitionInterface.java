// Stand-in for the user-acquisition library's listener types (com.daldavel.module.useracquisition).
package com.daldavel.module.useracquisition;

public interface UserAcquisitionInterface {

    interface OnRequestUADataListener {
        void onRequestUADataListener(UAResult result, UAData data);
    }
}
