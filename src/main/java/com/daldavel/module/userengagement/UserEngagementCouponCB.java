/*
 * Callback through which a coupon consume request reports the server's answer as a result constant
 * and the server's message.
 */
package com.daldavel.module.userengagement;

/**
 * Receives the coupon server's answer: its code as a result and its message.
 */
public interface UserEngagementCouponCB
{
	void onConsumeCouponCompleted(UserEngagementCouponResult result, String message);
}
