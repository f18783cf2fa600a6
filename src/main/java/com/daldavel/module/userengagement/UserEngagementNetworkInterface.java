package com.daldavel.module.userengagement;

/**
 * Marks a request that UserEngagementNetwork sends (UserEngagementCoupon). It declares no method:
 * the request's own consume() stays protected.
 */
public interface UserEngagementNetworkInterface
{
}
