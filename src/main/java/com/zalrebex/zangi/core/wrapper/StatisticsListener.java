/*
 * Callback receiving loss, jitter, media type and byte-count statistics, plus a separate three-int
 * update.
 */
package com.zalrebex.zangi.core.wrapper;

public interface StatisticsListener {

	void updateStatistic(int fractionLost, int minJitter, double maxJitter, double mediaType, double packetLost, int rcvBytes, int sndBytes);


    void updateBCStatistic(int status, int llr, int ba);
}
