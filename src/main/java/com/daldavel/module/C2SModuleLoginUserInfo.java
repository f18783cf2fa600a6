/*
 * Process-wide singleton holding the signed-in user's vid, uid and their session keys. Package
 * code writes all four together, and public getters read them.
 */
package com.daldavel.module;

/**
 * The signed-in user as billing needs it. Set by a successful Sns login and cleared by logout
 * (C2SModuleSns); all values are null while nobody is signed in.
 */
public class C2SModuleLoginUserInfo {

	private static final C2SModuleLoginUserInfo instance = new C2SModuleLoginUserInfo();

	private String vid = null;
	private String vidSessionKey = null;
	private String uid = null;
	private String uidSessionKey = null;

	private C2SModuleLoginUserInfo() {
	}

	public static C2SModuleLoginUserInfo getInstance() {
		return instance;
	}

	public synchronized String getVid() {
		return vid;
	}

	public synchronized String getVidSessionKey() {
		return vidSessionKey;
	}

	public synchronized String getUid() {
		return uid;
	}

	public synchronized String getUidSessionKey() {
		return uidSessionKey;
	}

	/**
	 * Writes all four under the instance lock, the same lock every getter takes, so a getter never
	 * sees a half-finished set.
	 */
	synchronized void set(String vid, String vidSessionKey, String uid, String uidSessionKey) {
		this.vid = vid;
		this.vidSessionKey = vidSessionKey;
		this.uid = uid;
		this.uidSessionKey = uidSessionKey;
	}

	synchronized void clear() {
		set(null, null, null, null);
	}
}
