/*
 * Binds group-list rows of contacts, each showing an avatar, a marker that appears only when
 * isZangi is true, and the name with the current search key highlighted. It extends
 * ContactsAdapter but keeps its own contact list, replaced by the update methods, and its own
 * fling flag. Rows reuse a ConversationRowHolder from the view tag, and a newly inflated row also
 * sizes its avatar from the default avatar drawable. Avatars are loaded by a ContactAvatarLoader
 * keyed on each contact's external id.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.screens.contacts.ContactListFragment;
import com.zalrebex.zangi.screens.image.ContactAvatarLoader;
import com.zalrebex.zangi.screens.image.ConversationRowHolder;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupContactAdapter extends ContactsAdapter {
	private static final String TAG = GroupContactAdapter.class.getCanonicalName();
	private final LayoutInflater mInflater;
	private Resources res;
	private List<ZangiContact> contacts = new ArrayList<ZangiContact>();
	private ContactListFragment listFragment;
	private ContactAvatarLoader avatarInitialLoader = null;
	private boolean flingingScroll;
	private final Context context;
	private String searchKey;

	public GroupContactAdapter(ContactListFragment listFragment, Context context) {
		super(listFragment, context);
		this.context = context;
		this.mInflater = LayoutInflater.from(this.context);
		this.listFragment = listFragment;
		this.res = context.getResources();
		this.avatarInitialLoader = new ContactAvatarLoader(context, R.drawable.chat_default_avatar);

	}
	
	@Override
	public void update(final Collection<ZangiContact> contacts, final String key) {
		flingingScroll = false;
		this.searchKey = key;
		update(contacts);
	}

	@Override
	public void update(final Collection<ZangiContact> contactss) {
		// A null collection is ignored and the current rows stay.
		if (contactss == null)
			return;

		// A List is kept by reference, so the caller's later edits show up; any other collection
		// is copied once into a new ArrayList in its iteration order.
		if (contactss instanceof List) {
			contacts = (List<ZangiContact>) contactss;
		} else {
			List<ZangiContact> list = new ArrayList<ZangiContact>(contactss.size());
			list.addAll(contactss);
			contacts = list;
		}
		notifyDataSetChanged();
	}

	@Override
	public boolean isFlingingScroll() {
		return flingingScroll;
	}

	@Override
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

	@Override
	public int getItemPosition(Long contactId) {
		for (int i = 0; i < contacts.size(); i++) {
			if (contacts.get(i).getExtId() != null && contacts.get(i).getExtId().equals(contactId)) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ZangiContact contact = (ZangiContact) getItem(position);
		View v = convertView;
		ConversationRowHolder holder = null;
		// A recycled view without a holder tag is treated like no view, and a fresh row is
		// inflated.
		if (v != null)
			holder = (ConversationRowHolder) v.getTag();

		if (holder == null) {
			v = mInflater.inflate(R.layout.group_list_item, null);
			holder = new ConversationRowHolder();
			holder.nameView = (TextView) v.findViewById(R.id.contact_name);
			holder.numberView = (TextView) v.findViewById(R.id.zangi_icon);
			holder.avatarView = (ImageView) v.findViewById(R.id.avatar_icon);

			// Decoding at the default density gives the drawable's size at 160 dpi; that size is
			// converted from dp to pixels and scaled by 3/2. The cast binds before the arithmetic,
			// so a 40 by 40 bitmap at density 2.0 becomes 80 pixels, then 120 by 120.
			BitmapFactory.Options dimensions = new BitmapFactory.Options();
			dimensions.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
			Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.chat_default_avatar, dimensions);
			int width = bm.getWidth();
			int height = bm.getHeight();
			float densityPixelWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, res.getDisplayMetrics());
			float densityPixelHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, res.getDisplayMetrics());
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) densityPixelWidth * 3 / 2, (int) densityPixelHeight * 3 / 2);
			holder.avatarView.setLayoutParams(p);
			
			v.setTag(holder);
		}

		// Every bind sets the avatar and the marker visibility because a recycled row carries the
		// previous contact's state.
		avatarInitialLoader.loadImage(contact.getExtId(), holder.avatarView, R.drawable.chat_default_avatar);
		if (contact.isZangi()) {
			holder.numberView.setVisibility(View.VISIBLE);
		} else {
			holder.numberView.setVisibility(View.GONE);
		}
		DimenUtils.highlightText(holder.nameView, contact.getName(), searchKey, TextView.BufferType.SPANNABLE);
		return v;
	}
	
	@Override
	public void setSearchKey(String s) {
		searchKey = s;
	}
}
