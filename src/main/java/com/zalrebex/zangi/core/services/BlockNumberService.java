/*
 * Contract for keeping blocked numbers: add one, look one up by number, block or unblock a list,
 * and clear all. The block and unblock calls also take an error string.
 */
package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;

import java.util.List;

public interface BlockNumberService extends ServiceState {

    void addBlockedNumber(ZangiBlockNumber blockNumber);

    ZangiBlockNumber getBlockedNumber(String number);

    void blockNumbers(List<String> numbers, String error);

    void unblockNumbers(List<String> numbers, String error);

    void clearBlockedNumbers();
}
