/*
 * Maps the coupon server's numeric answer codes to enum constants and back: toInteger() returns a
 * constant's code, and valueOf(int) finds the constant holding a code.
 */
package com.daldavel.module.userengagement;

/**
 * The coupon server's answer codes. The game receives toInteger() as "code".
 */
public enum UserEngagementCouponResult
{
	UserEngagementCouponResultSuccess(100),
	/** No coupon with that id. */
	UserEngagementCouponResultInvalidCoupon(101),
	/** This account has used the coupon already. */
	UserEngagementCouponResultAlreadyUsed(102),
	/** No account (vid) was sent. */
	UserEngagementCouponResultNeedLogin(103),
	/** No answer, or one that could not be read. */
	UserEngagementCouponResultNetworkError(-1),
	/** A code the client does not know. */
	UserEngagementCouponResultUnknown(-2);

	private final int code;

	private UserEngagementCouponResult(int code)
	{
		this.code = code;
	}

	public int toInteger()
	{
		return code;
	}

	/**
	 * Searches values() in order for an equal code, so any unlisted code, e.g. 200, falls through
	 * to UserEngagementCouponResultUnknown and the result is never null. This overloads the enum's
	 * own valueOf(String) and does not replace it.
	 */
	public static UserEngagementCouponResult valueOf(int code)
	{
		for (UserEngagementCouponResult result : values())
		{
			if (result.code == code)
				return result;
		}
		return UserEngagementCouponResultUnknown;
	}
}
