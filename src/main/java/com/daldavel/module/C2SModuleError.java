/*
 * Carries a result message and a Code for module calls; Success is 0 and every failure code is
 * negative. The no-argument constructor builds a Success result with an empty message.
 */
package com.daldavel.module;

public class C2SModuleError {

	public enum Code {
		Success(0),
		Fail(-1),
		InvalidArg(-2),
		FailOperation(-3),
		CancelOperation(-4),
		FailInitialization(-5),
		NotSupported(-6),

		OperationPending(-29),
		PermissionDenied(-99),

		NeedLogin(-200),
		NeedGeustLogin(-202),

		NeedRestore(-300),
		NetworkError(-301),
		ServerResponseFail(-302),
		PurchaseStateUnavilable(-303),
		PurchaseTransactionError(-304),
		NeedInitialize(-305),
		RestoreNotOwnedItem(-306),
		TargetIsNotLEBI(-307),
		FailTargeting(-308),

		InvalidJsonFormat(-4000),
		FailConvertToJsonFormat(-4001),

		FailCanMakePayments(-5000),

		Broken(-8001),
		MemoryExceed(-8002),

		Unknown(-1444445),					// unknown error

		;
		private int value;

		public int getValue() {
			return value;
		}

		private Code(int value) {
			this.value = value;
		}
	}

	private String			_message;
	private Code			_code;

	public C2SModuleError() {
		setError("", Code.Success);
	}

	public C2SModuleError(String message, Code code) {
		setError(message, code);
	}

	/**
	 * Overwrites message and code together; both constructors go through it.
	 */
	public void setError(String message, Code code) {
		_message		= message;
		_code			= code;
	}

	public String getMessage() {
		return _message;
	}

	public Code getCode() {
		return _code;
	}

	public int getCodeToInteger() {
		return _code.getValue();
	}

    @Override
    public String toString() {
        // Uses the enum constant's name, so ("bad", InvalidArg) prints "bad : InvalidArg", while
        // getCodeToInteger gives -2.
        return _message + " : " + _code;
    }

}
