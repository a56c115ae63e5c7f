/*
 * Extends S3DownloadTask with two flags, download and avatar, the user's number and the related
 * Profile, each kept as a package-private field behind a getter and setter with no checks.
 */
package com.zalrebex.zangi.core.model.contact;

import com.zalrebex.zangi.core.model.sticker.S3DownloadTask;

public class ProfileDownloadingItem extends S3DownloadTask {
	boolean download;
	boolean avatar;
	String userNumber;
	Profile profile;
	public boolean isDownload() {
		return download;
	}
	public void setIsDownload(boolean isDownload) {
		this.download = isDownload;
	}
	public boolean isAvatar() {
		return avatar;
	}
	public void setIsAvatar(boolean isAvatar) {
		this.avatar = isAvatar;
	}
	public String getUserNumber() {
		return userNumber;
	}
	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}
	public Profile getProfile() {
		return profile;
	}
	public void setProfile(Profile profile) {
		this.profile = profile;
	}

}
