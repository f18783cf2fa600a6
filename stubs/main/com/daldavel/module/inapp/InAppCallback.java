// Stand-in for the InApp multi-store billing library's callback interface (com.daldavel.module.inapp).
package com.daldavel.module.inapp;

/**
 * Store events. The parameters are reused per event: uid carries the pid, errorCode the quantity,
 * errorMsg the additional info; stateValue is an ItemList[] (GET_ITEM_LIST), the receipt String[]
 * indexed by field, [0] the target (BUY_SUCCESS, RESTORE_SUCCESS), or an ErrorStateValue
 * (BUY_FAILED).
 */
public interface InAppCallback {
    void GET_ITEM_LIST(String uid, int errorCode, String errorValue, String errorMsg, Object stateValue);
    void BUY_SUCCESS(String uid, int errorCode, String errorValue, String errorMsg, Object stateValue);
    void BUY_CANCELED(String uid, int errorCode, String errorValue, String errorMsg, Object stateValue);
    void BUY_FAILED(String uid, int errorCode, String errorValue, String errorMsg, Object stateValue);
    void RESTORE_SUCCESS(String uid, int errorCode, String errorValue, String errorMsg, Object stateValue);
    void PURCHASE_UPDATED(String uid, int errorCode, String errorValue, String errorMsg, Object stateValue);

    /** One product as the store lists it. */
    class ItemList {
        public String productID;
        public String formattedString;
        public String localizedDescription;
        public String localizedTitle;
        public String currencyCode;
        public long amountMicros;
    }

    /** Why a purchase failed. */
    class ErrorStateValue {
        public int errorCode;
        public String errorMsg;
        public String errorValue;

        public ErrorStateValue(int errorCode, String errorMsg, String errorValue) {
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
            this.errorValue = errorValue;
        }
    }
}
