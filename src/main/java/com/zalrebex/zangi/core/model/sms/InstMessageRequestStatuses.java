/*
 * Collects sender numbers from a list of jids.
 */
package com.zalrebex.zangi.core.model.sms;

import android.text.TextUtils;

import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.util.ArrayList;
import java.util.List;

public class InstMessageRequestStatuses {
	private List<String> froms = new ArrayList<String>();

	/**
	 * Passes each entry through PhoneNumbers.removeDomainSuffix and keeps the result only when
	 * TextUtils.isEmpty reports it non-null and non-empty. Input order and duplicates are kept.
	 */
	public InstMessageRequestStatuses(List<String> froms) {
		super();
		for(String from : froms) {
			String number = PhoneNumbers.removeDomainSuffix(from);
			if(!TextUtils.isEmpty(number)) {
				this.froms.add(number);
			}
		}
	}

	public List<String> getFroms() {
		return froms;
	}

	public void setFroms(List<String> froms) {
		this.froms = froms;
	}
}
