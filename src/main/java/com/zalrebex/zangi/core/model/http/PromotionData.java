/*
 * Nine int values (mining limit, share count, mining, share, gift, gift count, rate, mining coef,
 * rate count), each with a plain getter and setter, nested inside LoginResultItem. Each value
 * starts at 0 until set.
 */
package com.zalrebex.zangi.core.model.http;

public class PromotionData {
	int miningLimit;
	int shareCount;
	int mining;
	int share;
	int gift;
	int giftCount;
	int rate;
	int miningCoef;
	int rateCount;
	public int getMiningLimit() {
		return miningLimit;
	}
	public int getShareCount() {
		return shareCount;
	}
	public int getMining() {
		return mining;
	}
	public int getShare() {
		return share;
	}
	public int getGift() {
		return gift;
	}
	public int getGiftCount() {
		return giftCount;
	}
	public int getRateCount() {
		return rateCount;
	}
	public int getRate() {
		return rate;
	}
	public int getMiningCoef() {
		return miningCoef;
	}
	public void setMiningLimit(int miningLimit) {
		this.miningLimit = miningLimit;
	}
	public void setShareCount(int shareCount) {
		this.shareCount = shareCount;
	}
	public void setMining(int mining) {
		this.mining = mining;
	}
	public void setShare(int share) {
		this.share = share;
	}
	public void setGift(int gift) {
		this.gift = gift;
	}
	public void setGiftCount(int giftCount) {
		this.giftCount = giftCount;
	}
	public void setRateCount(int rateCount) {
		this.rateCount = rateCount;
	}
	public void setRate(int rate) {
		this.rate = rate;
	}
	public void setMiningCoef(int miningCoef) {
		this.miningCoef = miningCoef;
	}
}
