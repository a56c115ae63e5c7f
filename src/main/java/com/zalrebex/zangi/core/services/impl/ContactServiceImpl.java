/*
 * Serves country records from CountryDao and contact addresses from IdentityDao, with each method
 * passing its argument straight to one DAO query. The isActive and isConnected hooks touch and
 * close the shared database helper.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.database.CommonDbHelper;
import com.zalrebex.zangi.core.database2.CountryDao;
import com.zalrebex.zangi.core.database2.DatabaseProvider;
import com.zalrebex.zangi.core.database.dao.IdentityDao;
import com.zalrebex.zangi.core.model.address.ContactAddress;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.services.ConversationService;

import java.util.List;

public class ContactServiceImpl extends BaseService implements ConversationService {

	CountryDao contactDao = null;
	private IdentityDao identityDao = null;
	Country cachedContact = null;

	public ContactServiceImpl() {
		contactDao = new CountryDao(context);
		identityDao = new IdentityDao(context);
	}

	@Override
	public boolean isActive() {
		// The returned helper is discarded; only the call itself matters here.
		CommonDbHelper.getInstance(context);
		return true;
	}

	@Override
	public boolean isConnected() {
		// Closes the shared helper and then DatabaseProvider's secondary databases, and still
		// reports true.
		CommonDbHelper.getInstance(context).close();
		DatabaseProvider.closeSecondaryDbs();
		return true;
	}

	@Override
	public Country getConversation(String id) {
		return contactDao.getByIso(id);
	}

	@Override
	public List<Country> getConversationsByType(int type) {
		return contactDao.getByCode(type);
	}

	@Override
	public List<Country> getAllConversations() {
		return contactDao.getAll();
	}
	@Override
	public List<Country> getConversationsByGroup(String group) {
		return contactDao.searchByName(group);
	}

	@Override
	public Country findConversation(String key) {
		return contactDao.getByTitle(key);
	}

	@Override
	public ContactAddress getMessage(String key) {
		return identityDao.getByAddress(key);
	}

	@Override
	public synchronized void updateConversation(ContactAddress item) {
		ContactAddress current = this.getMessage(item.getAddress());
		if (current == null) {
			identityDao.insert(item);
		} else {
			identityDao.update(item);
		}
	}
}
