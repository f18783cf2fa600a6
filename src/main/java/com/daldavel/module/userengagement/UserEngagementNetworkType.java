/*
 * Maps each request type to its endpoint on the live, staging or sandbox server. The server type
 * lives on the enum constant itself, defaults to Live and is shared by every user of that
 * constant.
 */
package com.daldavel.module.userengagement;

public enum UserEngagementNetworkType
{
	Consume_Coupon;
	
	private UserEngagementNetwork.UserEngagementServerType mServerType = UserEngagementNetwork.UserEngagementServerType.Live;
	
	public void setServerType(UserEngagementNetwork.UserEngagementServerType serverType)
	{
		mServerType = serverType;
	}
	
	public String getServerURL()
	{
		switch (this)
		{
			case Consume_Coupon:
				switch (mServerType)
				{
					case Live:
						return "https://coupon.example/ci/coupon_page/version2/submit";
					case Staging:
						return "https://test.event.example/ci/coupon_page/version2/submit";
					case Sandbox:
						return "https://sandbox-coupon.example/ci/coupon_page/version2/submit";
					default:
						return null;
				}
			default:
				return null;
		}		
	}
}
