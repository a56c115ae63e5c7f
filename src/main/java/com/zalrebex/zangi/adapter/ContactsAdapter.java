/*
 * Feeds the contact list. Each row gets an avatar, an indicator when the contact's isZangi flag is
 * set, and the name with the current search key highlighted. update takes any collection: a List
 * is used as given and other collections are copied. It then rebuilds one index section per
 * contact for fast scrolling and refreshes the list. flingingScroll is a flag that update(coll,
 * key) resets and callers set through its setter.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.screens.contacts.ContactListFragment;
import com.zalrebex.zangi.screens.image.ContactAvatarLoader;
import com.zalrebex.zangi.screens.image.ContactViewHolder;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements SectionIndexer{

	private static final String TAG = ContactsAdapter.class.getCanonicalName();
	private String searchKey;
	private final LayoutInflater mInflater;
	private final Context context;
	private List<ZangiContact> contacts = new ArrayList<ZangiContact>();
	private ContactListFragment listFragment;
	private boolean flingingScroll;
	private ContactAvatarLoader avatarInitialLoader = null;

	public ContactsAdapter(ContactListFragment contactListFragment, Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(this.context);
		listFragment = contactListFragment;
		res = context.getResources();
		avatarInitialLoader = new ContactAvatarLoader(context, R.drawable.chat_default_avatar);
	}
	
	public void update(Collection<ZangiContact> coll, String searchKey) {
		flingingScroll = false;
		this.searchKey = searchKey;
		update(coll);
	}

	/**
	 * A null collection leaves the current contacts, sections and display unchanged.
	 */
	public void update(Collection<ZangiContact> coll) {
		if (coll == null) {
			return;
		}
		if (coll instanceof List) {
			this.contacts = (List<ZangiContact>) coll;
		} else {
			List<ZangiContact> list = new ArrayList<ZangiContact>(coll.size());
			list.addAll(coll);
			this.contacts = list;
		}
		// one section per contact, named by the first letter of the name
		sections = new String[this.contacts.size()];
	    // Each section is the first character of the name. For example, "Anna" and "Bob" give
	    // {"A", "B"}.
	    for (int i = 0; i < this.contacts.size(); i++) {
	    	sections[i] = this.contacts.get(i).getName().substring(0, 1);  
	    }
		notifyDataSetChanged();
	}
	
	public boolean isFlingingScroll() {
		return flingingScroll;
	}
	
	public void setFlingingScroll(boolean flingingScroll) {
		this.flingingScroll = flingingScroll;
	}
	
	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Linear search by external id that skips contacts without one. Returns -1 when nothing
	 * matches.
	 */
	public int getItemPosition(Long extId) {
		for (int i = 0; i < contacts.size(); i++) {
			if (contacts.get(i).getExtId() != null && contacts.get(i).getExtId().equals(extId)) {
				return i;
			}
		}
		return -1;
	}
	 private Resources res;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ZangiContact contact = (ZangiContact) this.getItem(position);
		ContactViewHolder holder = null;
		// A recycled view is reused only when its tag holds a holder. Otherwise a new row is
		// inflated without a parent.
		if (null != convertView) {
			holder = (ContactViewHolder) convertView.getTag();
			
		}
		if (holder == null) {
			convertView = mInflater.inflate(R.layout.contact_list_item, null);
			holder = new ContactViewHolder(convertView);
			convertView.setTag(holder);
		}

		// The avatar is requested only for contacts that have an external id.
		if (contact.getExtId() != null) {
			avatarInitialLoader.loadImage(contact, holder.avatarView, R.drawable.chat_default_avatar);
		}
		if (contact.isZangi()) {
			holder.zangiIconView.setVisibility(View.VISIBLE);
		} else {
			holder.zangiIconView.setVisibility(View.GONE);
		}

		DimenUtils.setHighlightedText(holder.contactNameView, contact.getName(), searchKey, TextView.BufferType.SPANNABLE);

		return convertView;
	}

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        
    }

	String sections[];

	@Override
	public Object[] getSections() {
		return sections;
	}

	/**
	 * Sections map one to one to positions, so section n starts at row n.
	 */
	@Override
	public int getPositionForSection(int position) {
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

}
