/*
 * Keeps a local table of blocked numbers in step with the server. blockNumbers and unblockNumbers
 * send the whole list to ZangiHttpService on the app's main executor. Only when the reply is
 * present and ok do they change the local table, through the same BlockedNumberDao that the
 * single-number methods use. Blocking also sends a broadcast. A shared instance is held in a
 * holder class.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.database2.BlockedNumberDao;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.BlockNumberService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.util.List;

public class BlockNumberServiceImpl extends BaseService implements BlockNumberService {

	/**
	 * Created in the constructor; every local read and write in this class goes through it.
	 */
	BlockedNumberDao storage = null;
	/**
	 * Field initializers run before the constructor body, so this is already set when the DAO is
	 * built from it.
	 */
	Context context2 = ZangiApplication.getContext();

	public BlockNumberServiceImpl() {
		storage = new BlockedNumberDao(context2);
	}

	public static BlockNumberServiceImpl getInstance() {
		// The holder class is loaded only on the first call, and class initialization builds the
		// instance once, even with concurrent callers.
		return BlockServiceHolder.instance;
	}

    @Override
    public void unblockNumbers(final List<String> numbers, final String regionCode) {
        AsyncTask<Void, Void, ServiceResult<Boolean>> task = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                ServiceResult<Boolean> res = null;
                // An IOException leaves res null, which onPostExecute treats as failure, so no
                // local rows are removed.
                try {
                    res = ZangiHttpService.getInstance().setBlockedContacts(numbers,"remove",true);
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                return res;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> data) {
                super.onPostExecute(data);
                // Runs on the main thread after the request; rows are removed only when the server
                // accepted the list, so a failed call leaves the table unchanged.
                if (data != null && data.isOk()) {
                    for (int i=0; i < numbers.size(); i++) {
                        ZangiBlockNumber blockedNumber = new ZangiBlockNumber();
                        blockedNumber.setBlockedNumber(numbers.get(i));
                        blockedNumber.setBlockedExField("");
                        // Both the region-normalized form and the raw form are deleted, so a row
                        // stored under either one is gone; a number saved normalized is still
                        // removed when the caller passes it raw.
                        removeBlockedNumber(String.valueOf(PhoneNumbers.normalizeNumber(numbers.get(i), regionCode, false)));
                        removeBlockedNumber(numbers.get(i));
                        getBlockedNumbers();
                    }
                }
            }
        };
        task.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }
	
    private void sendBlockBroadcast() {
    	// Action and extra key are fixed strings and the number extra is always empty, so
    	// receivers get no number from it.
    	Intent intent = new Intent("com.simusamobi.voip.BLOCK_CONTACT");
    	intent.putExtra("com.simusamobi.voip.BLOCK_CONTACT_NUMBER","");
    	context2.sendBroadcast(intent);
    }

    @Override
    public void blockNumbers(final List<String> numbers, final String regionCode) {
        AsyncTask<Void, Void, ServiceResult<Boolean>> task = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                for (String s : numbers) {
                    Logger.debug("blockContactNumber", "blockContactNumber -> " + s);
                }
                ServiceResult<Boolean> res = null;
                try {
                    // Same call as unblocking, but with "add"; an IOException again yields null.
                    res = ZangiHttpService.getInstance().setBlockedContacts(numbers,"add",true);
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                return res;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> data) {
                super.onPostExecute(data);
                if (data != null && data.isOk()) {
                    for (int i=0; i < numbers.size(); i++) {
                        ZangiBlockNumber blockedNumber = new ZangiBlockNumber();
                        blockedNumber.setBlockedNumber(numbers.get(i));
                        blockedNumber.setBlockedExField("");
                        // Each number is inserted exactly as given, with an empty extra field and
                        // no normalization.
                        addBlockedNumber(blockedNumber);
                    }
                }
                // This sits outside the success check, so the broadcast goes out even when the
                // request failed or returned null.
                sendBlockBroadcast();
            }
        };
        task.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }
	
	@Override
	public void clearBlockedNumbers() {
		// Deletes local rows only; the server list is not touched.
		storage.deleteAll();
	}

	@Override
	public ZangiBlockNumber getBlockedNumber(String number) {
		return storage.getByNumber(number);
	}
	
	public void removeBlockedNumber(String number) {
		storage.deleteByNumber(number);
	}

	@Override
	public void addBlockedNumber(ZangiBlockNumber blockedNumber) {
		storage.insert(blockedNumber);
	}

	public List<ZangiBlockNumber> getBlockedNumbers() {
		return storage.getAll();
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	private static class BlockServiceHolder {
		private static final BlockNumberServiceImpl instance = new BlockNumberServiceImpl();
	}
}
