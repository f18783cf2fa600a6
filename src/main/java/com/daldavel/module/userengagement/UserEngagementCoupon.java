/*
 * Holds the details of one coupon redemption and encodes them as a URL-style query string. That
 * string is posted to the coupon endpoint for the chosen server through the shared network object,
 * which returns the raw response string or null on failure.
 */
package com.daldavel.module.userengagement;

import android.net.Uri;

public class UserEngagementCoupon implements UserEngagementNetworkInterface
{
	private UserEngagementCouponPlatformType mPlatform; 
	private String mLanguageCode;
	private String mCouponCode;
	private String mVid;
	private String mPackageName;	
	private String mUid;
	private String mDid;
	private String mEtc;
	private String mTimeStamp;
	
	private UserEngagementNetwork network;
	private UserEngagementNetwork.UserEngagementServerType mServerType;
	
	public UserEngagementCoupon(UserEngagementCouponPlatformType platform, UserEngagementNetwork.UserEngagementServerType serverType, String couponCode, String languageCode, String vid, String uid, String did, String etc, String timeStamp, String packageName)
	{
		this.mPlatform = platform;
		this.mServerType = serverType;
		this.mCouponCode = couponCode;
		this.mLanguageCode = languageCode;
		this.mVid = vid;
		this.mUid = uid;
		this.mDid = did;
		this.mEtc = etc;
		this.mTimeStamp = timeStamp;
		this.mPackageName = packageName;
		network = UserEngagementNetwork.getInstance();
	}
	
	protected Object consume()
	{
		// Blocks for the whole request; consumeCoupon calls it from a worker thread.
		return network.processNetwork(setPostDatas(), UserEngagementNetworkType.Consume_Coupon, mServerType);
	}
	
	private String setPostDatas()
	{
		// Parameters are appended in this fixed order and percent-encoded by Uri.Builder;
		// getEncodedQuery then yields a body such as lang=en&coupon=AB12&... with no leading
		// question mark.
		Uri.Builder builder = new Uri.Builder()
		.appendQueryParameter("lang", mLanguageCode)
		.appendQueryParameter("coupon", mCouponCode)
		.appendQueryParameter("platform", mPlatform.toString())
		.appendQueryParameter("h", mUid)
		.appendQueryParameter("k", mVid)
		.appendQueryParameter("appid", mPackageName)
		.appendQueryParameter("did", mDid)
		.appendQueryParameter("etc", mEtc)
		.appendQueryParameter("dummy", mTimeStamp)
		;

		String query = builder.build().getEncodedQuery();
		return query;
	}
}
