/*
 * Declares, on top of ServiceState, lookups that return Country records by id, by type, by group
 * or across all conversations, plus an update and a message lookup that use ContactAddress.
 */
package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.address.ContactAddress;
import com.zalrebex.zangi.core.model.country.Country;

import java.util.List;

public interface ConversationService extends ServiceState {

	Country getConversation (String id);

	List<Country> getAllConversations();

	List <Country> getConversationsByType(int types);

    void updateConversation(ContactAddress conversation);

    List <Country> getConversationsByGroup(String groupId);

    Country findConversation(String chatId);

    ContactAddress getMessage(String smsId);
}
