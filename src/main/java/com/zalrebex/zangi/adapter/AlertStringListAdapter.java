/*
 * Shows TextFlag items as rows of text with a check icon that is visible only when the item's
 * isEnabled() is true. getView reuses recycled rows through an ItemHolder kept in the view tag and
 * rebinds both the text and the icon visibility on every call.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.items.TextFlag;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class AlertStringListAdapter extends BaseAdapter {

	ArrayList<TextFlag> list;
	private ItemHolder holder;

	Context context;

	public AlertStringListAdapter(List<TextFlag> list, Context context) {
		// The cast requires the caller to pass an ArrayList; any other List type throws
		// ClassCastException here.
		this.list = (ArrayList<TextFlag>) list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = vi.inflate(R.layout.alert_list_adapter_layout, null);
			holder = new ItemHolder();
			holder.selectedIcon = (ImageView) convertView.findViewById(R.id.selected_icon);
			holder.itemText = (TextView) convertView.findViewById(R.id.item);

			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		holder.itemText.setText(list.get(position).getText());
		// Visibility is set in both branches so a recycled row does not keep the previous item's
		// icon state.
		if (list.get(position).isEnabled()) {
			holder.selectedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.selectedIcon.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ItemHolder {
		ImageView selectedIcon;
		TextView itemText;
	}

}
