/*
 * A login result holding the username, a dummy flag, a gift flag and gift count, and nested
 * PromotionData. Fields that are never set keep their defaults of 0, false or null.
 */
package com.zalrebex.zangi.core.model.http;

public class LoginResultItem {
	int giftCount;
	boolean dummy;
	String username;
	PromotionData promotionData;
	boolean gift;
	
	public void setGiftCount(int giftCount) {
		this.giftCount = giftCount;
	}
	public void setDummy(boolean dummy) {
		this.dummy = dummy;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setPromotionData(PromotionData promotionData) {
		this.promotionData = promotionData;
	}
	public void setGift(boolean gift) {
		this.gift = gift;
	}
	public int getGiftCount() {
		return giftCount;
	}
	public boolean isDummy() {
		return dummy;
	}
	public String getUsername() {
		return username;
	}
	public PromotionData getPromotionData() {
		return promotionData;
	}
	public boolean isGift() {
		return gift;
	}
	
}
