/*
 * Enum with one platform constant; its toString() returns the fixed value given to the
 * constructor.
 */
package com.daldavel.module.userengagement;

/**
 * Platform the coupon is used on; toString() is the value sent as "platform".
 */
public enum UserEngagementCouponPlatformType
{
	UserEngagementCouponPlatformTypeK("K");

	private final String value;

	private UserEngagementCouponPlatformType(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
