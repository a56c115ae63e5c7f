/*
 * Keeps the call log through the user storage, and the missed-call counters through settings
 * storage and a per-number map. addRecent rewrites an entry's text to E.164 and passes the entry
 * to storage. For a missed call whose storage result is true, it bumps that number's count and the
 * total, then optionally tells the event listener. getRecentItems folds the flat entry list into
 * RecentCall groups of adjacent calls. clearRecents zeroes the total and broadcasts the badge
 * intent; one instance comes from getInstance.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentCallEntry;
import com.zalrebex.zangi.core.services.RecentService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentCallService extends BaseService implements RecentService {

	private final String logTag = RecentCallService.class.getCanonicalName();

	/**
	 * <code>RecentCallService</code> instance
	 * 
	 * @return the <code>RecentCallService</code> instance
	 */
	public static RecentCallService getInstance() {
		return RecentCallServiceHolder.INSTANCE;
	}

	@Override
	public boolean addRecent(RecentCallEntry recentEntry, boolean isShowNotification) {
		if (recentEntry == null) {
			return false;
		}

		// getRecentItems groups entries by comparing this normalized text.
		recentEntry.setText(PhoneNumbers.toE164Number(recentEntry.getDisplayName(), PhoneNumbers.getZipCode(), true));
		// This storage result decides both the return value and whether the missed-call
		// bookkeeping below runs.
		Boolean result = getUserStorage().isRecentSaved(recentEntry);

		if (recentEntry.getCallType() == CallType.MISSED && result) {
		    Map<String, Integer> map = PhoneNumbers.loadMissedCallMap(ZangiApplication.getContext());
		    boolean isContctMissedCall = false;
		    Map<String, Integer> newMap = new HashMap<String, Integer>();
		    // The per-number map is keyed by display name. Example: with {"+100": 2}, a missed
		    // call from "+100" gives {"+100": 3}, while a number not in the map is added with 1.
		    // Keys are unique, so the copy inside the loop happens at most once.
		    if(map.keySet().size() > 0) {
                for(String key : map.keySet()) {
                    if(key.equals(recentEntry.getDisplayName())) {
                        newMap.putAll(map);
                        int missedCallCount = (Integer)map.get(key) + 1;
                        newMap.put(key, missedCallCount);
                        isContctMissedCall = true;
                    }
                }
                if(!isContctMissedCall) {
                    newMap.putAll(map);
                    String key = recentEntry.getDisplayName();
                    newMap.put(key, 1);
                }
                PhoneNumbers.saveMissedCallMap(newMap, ZangiApplication.getContext());
            }else {
                // An empty map gets the key put directly with count 1.
                String key = recentEntry.getDisplayName();
                map.put(key, 1);
                PhoneNumbers.saveMissedCallMap(map, ZangiApplication.getContext());
            }
			// The total across all numbers grows by one per saved missed call, separately from the
			// per-number map.
			Integer err = getSettingsStorage().getInt(Constants.MISSED_CALL_COUNT, 0);
			err++;
			getSettingsStorage().putInt(Constants.MISSED_CALL_COUNT, err);

			if (isShowNotification) {
				// substring(1) drops the first character, so "+100" becomes "100"; the display
				// name must be non-empty or this throws. A null label becomes a single space.
				String displayName = recentEntry.getDisplayName().substring(1, recentEntry.getDisplayName().length());
				String label = recentEntry.getLabel() == null ? " " : recentEntry.getLabel().substring(1, recentEntry.getLabel().length());
				ZangiEngine.getInstance().getEventService().getEventListener().onUpdate(displayName, label);
			}
		}
        // Non-missed entries also return the storage result, with no counter change.
        return result;
	}

	@Override
	public void removeRecent(String phone) {
		getUserStorage().deleteRecentsFor(phone);
	}

	@Override
	public void clearRecents() {
	    // The counter is zeroed and the badge broadcast sent before the storage call.
	    ZangiEngine.getInstance().getSettingsStorage().putInt(Constants.MISSED_CALL_COUNT, 0);
        ZangiApplication.getContext().sendBroadcast(new Intent("com.simusamobi.voip.ScreenRecent.badge"));
		getUserStorage().upgradeDatabase();
	}

    public List<RecentCallEntry> getRecents() {
        return getUserStorage().getRecents();
    }

    @Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	private static class RecentCallServiceHolder {
		private static final RecentCallService INSTANCE = new RecentCallService();
	}

	/**
	 *
	 * @param isAllCalls
	 *            {@code true} fetches all recent calls
	 * @return List of grouped RecentCall objects
	 */
	@Override
	public List<RecentCall> getRecentItems(boolean isAllCalls) {
        List<RecentCall> recents = new ArrayList<RecentCall>();
		// true reads the snapshot of all entries; false reads the list from getRecents.
		List<RecentCallEntry> allCalls = isAllCalls ? getUserStorage().getRecentsSnapshot() : getRecents();
        // Group state: dateNow is the date of the current group's first entry, current is that
        // group's phone in E.164, and type is the previous entry's call type.
        Date dateNow = null;
        RecentCall callEntry = null;
        String current = null;
        String zipCode = PhoneNumbers.getZipCode();
        CallType type = null;
        // Only adjacent entries merge. An entry joins the current group when its text equals the
        // group's E.164 phone, its local calendar day equals the group start's, and it is missed
        // exactly when the previous entry was. Example: A missed, A missed, A outgoing, B, all on
        // one day, gives three groups of sizes 2, 1 and 1; A, B, A gives three groups.
        for (RecentCallEntry entry : allCalls) {
			String r = entry.getText();
            // This is the size before any add, so get(index-1) in the else branch is the current
            // group.
            int index = recents.size();
            if(callEntry == null) {
                callEntry = createRecentGroup(r, entry);
                recents.add(callEntry);
                dateNow = new Date(entry.getDate());
            }else {
                if (current == null) {
                    current = PhoneNumbers.toE164Number(callEntry.getPhone(), zipCode, true);
                }
                Date entryDate = new Date(entry.getDate());
                // The deprecated Date getters use the default time zone, so days are local
                // calendar days.
                boolean isSameDay = dateNow != null && entryDate.getYear() == dateNow.getYear()
                        && entryDate.getMonth() == dateNow.getMonth() && entryDate.getDate() == dateNow.getDate();

                // A null text never matches, so it always starts a new group.
                boolean isSameNumber = (r != null && r.equals(current)) ? true : false;
                // type is never null here, since every earlier iteration set it. The condition
                // reduces to: a different number, or a different day, or missed-ness that differs
                // from the previous entry's.
                if (!isSameNumber || (isSameNumber && !isSameDay) || (isSameNumber && isSameDay && entry.getCallType().equals(CallType.MISSED) && !type.equals(CallType.MISSED)) || (isSameNumber && isSameDay && !entry.getCallType().equals(CallType.MISSED) && type.equals(CallType.MISSED))) {
                    callEntry = createRecentGroup(r, entry);
                    recents.add(callEntry);
                    dateNow = new Date(entry.getDate());
                    current = PhoneNumbers.toE164Number(callEntry.getPhone(), zipCode, true);
                }else {
                    callEntry = recents.get(index-1);
                }
            }
            type = entry.getCallType();
			// Every entry lands in exactly one group, the first entry included.
			callEntry.addEntry(entry);
		}
        return recents;
	}

    /**
     * The group's phone, type and time come from its first entry; its contact-name field receives
     * the formatted time text.
     */
    private RecentCall createRecentGroup(String number, RecentCallEntry entry) {
		RecentCall callEntry = new RecentCall();
        callEntry.setPhone(entry.getDisplayName());
        callEntry.setCallType(entry.getCallType());
        callEntry.setTimestamp(entry.getDate());
        callEntry.setContactName(TimeFormatter.formatMessageTime(callEntry.getTimestamp(), ZangiApplication.getContext()));
        return callEntry;
	}

	/** A missed call came by push: the missed-call count goes up and the recents badge is told. */
	public void updateMissedCalls() {
		// Unlike addRecent, this leaves the per-number map untouched.
		int count = getSettingsStorage().getInt(Constants.MISSED_CALL_COUNT, 0);
		getSettingsStorage().putInt(Constants.MISSED_CALL_COUNT, count + 1);
		ZangiApplication.getContext().sendBroadcast(new Intent("com.simusamobi.voip.ScreenRecent.badge"));
	}

	/** The contacts of the recent calls, newest first, each once; limit 0 means all of them. */
	public List<com.zalrebex.zangi.core.model.contact.ZangiContact> getRecentContacts(int limit) {
		List<com.zalrebex.zangi.core.model.contact.ZangiContact> contacts = new ArrayList<>();
		for (RecentCallEntry entry : getRecents()) {
			com.zalrebex.zangi.core.model.contact.ZangiContact contact =
					ZangiEngine.getInstance().getContactService().getContactByNumber(entry.getDisplayName());
			// contains compares by ZangiContact.equals, and entries with no matching contact are
			// skipped. A negative limit also means no cap, since only limit > 0 stops early; with
			// limit 3, the loop ends at the third distinct contact.
			if (contact != null && !contacts.contains(contact)) {
				contacts.add(contact);
				if (limit > 0 && contacts.size() >= limit) {
					break;
				}
			}
		}
		return contacts;
	}
}
