/*
 * Shows invite candidates as rows with a contact's name and number. ArrayAdapter receives the same
 * list, so its count and items follow that list. getView binds the text from the stored reference
 * through a holder cached in the view tag.
 */
package com.zalrebex.zangi.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.items.ContactNumberItem;
import com.simusamobi.voip.R;

import java.util.List;

public class InviteContactListAdapter extends ArrayAdapter<ContactNumberItem> {

	private LayoutInflater inflator;
	private List<ContactNumberItem> list;

	static class InviteContactViewHolder {
		protected TextView nameText;
		protected TextView numberText;
	}

	public InviteContactListAdapter(Activity context,List<ContactNumberItem> list) {
		super(context, R.layout.invite_list_item, list);
		this.list = list;
		inflator = context.getLayoutInflater();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View viewUtil = view;
		InviteContactViewHolder viewUtilHolder;
		if (view == null) {
			// Inflated without a parent, so the layout params declared on the row's root are not
			// applied.
			viewUtil = inflator.inflate(R.layout.invite_list_item, null);
			viewUtilHolder = new InviteContactViewHolder();
			viewUtilHolder.nameText = (TextView) viewUtil.findViewById(R.id.contact_name);
			viewUtilHolder.numberText = (TextView) viewUtil.findViewById(R.id.contact_number);
			viewUtil.setTag(viewUtilHolder);
		} else {
			viewUtilHolder = (InviteContactViewHolder) viewUtil.getTag();
		}

		viewUtilHolder.nameText.setText(list.get(position).getName());
		viewUtilHolder.numberText.setText(list.get(position).getNumber());
		return viewUtil;
	}
}
