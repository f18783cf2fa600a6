/*
 * Process-wide holder of the game's app id; only package code can set it, and it reads null until
 * then.
 */
package com.daldavel.module;

/**
 * The game's identity as given to SocialInitialize ("appId").
 */
public class C2SModuleAppInfo {

	private static final C2SModuleAppInfo instance = new C2SModuleAppInfo();

	private String appId = null;

	private C2SModuleAppInfo() {
	}

	public static C2SModuleAppInfo getInstance() {
		return instance;
	}

	public String getAppId() {
		return appId;
	}

	void setAppId(String appId) {
		this.appId = appId;
	}
}
