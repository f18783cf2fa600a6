// Stand-in for the user-acquisition library's result (com.daldavel.module.useracquisition.UAResult): code 0 is success.
package com.daldavel.module.useracquisition;

public class UAResult {

    private final int resultCode;
    private final String resultMsg;

    UAResult(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    public boolean isSuccess() {
        return resultCode == 0;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }
}
