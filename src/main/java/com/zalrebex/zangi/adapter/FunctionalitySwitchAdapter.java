/*
 * Binds a list of named on/off switches, one checkbox row per SelectableName, and writes each
 * toggle back into that item's selected flag. The items list is replaced either through update,
 * which also refreshes the list, or through setItems, which does not. Rows reuse a holder kept in
 * the view tag. Tapping anywhere on the row flips the checkbox, and the checkbox listener then
 * updates the item.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.items.SelectableName;
import com.zalrebex.zangi.screens.settings.more.settings.FunctionalitySwitchFragment;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class FunctionalitySwitchAdapter extends BaseAdapter {
	private static final String TAG = "FunctionalitySwitchAdapter";
	private final LayoutInflater inflater;
	private Resources resources;

	List<SelectableName> items = new ArrayList<SelectableName>();
	private FunctionalitySwitchFragment listFragment;
	private Context mContext;

	private class FunctionalitySwitchViewHolder {
		public RelativeLayout mainLayout;
		public TextView nameText;
		public CheckBox checkBox;
	}

	public FunctionalitySwitchAdapter(FunctionalitySwitchFragment listFragment, Context context) {
		this.inflater = LayoutInflater.from(context);
		this.resources = context.getResources();
		this.listFragment = listFragment;
		this.mContext=context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Synchronized only against other calls to this method; the list is held by reference, not
	 * copied.
	 */
	public synchronized void update(List<SelectableName> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		View v = convertView;
		FunctionalitySwitchViewHolder holder;
		if (v == null) {
			v = inflater.inflate(R.layout.functionality_switcher_list_item, parent, false);
			holder = new FunctionalitySwitchViewHolder();
			holder.mainLayout = (RelativeLayout) v.findViewById(R.id.functionality_main_relative);
			holder.nameText = (TextView) v.findViewById(R.id.functionality_name_tv);
			holder.checkBox = (CheckBox) v.findViewById(R.id.functionality_checkbox);
			v.setTag(holder);
		} else {
			holder = (FunctionalitySwitchViewHolder) v.getTag();
		}

		final SelectableName item = items.get(position);
		Logger.log(TAG,"position = " + position + " name = " + item.getName() + " isEnabled = " + item.isSelected());
		holder.nameText.setText(item.getName());

		final FunctionalitySwitchViewHolder holderTmp = holder;
		// The new listener must be attached before setChecked. A recycled checkbox still carries
		// the previous item's listener, which would otherwise receive this item's state and
		// overwrite the earlier item.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.setSelected(isChecked);
			}
		});
		holder.checkBox.setChecked(item.isSelected());
		// Toggles by negating the item's stored state rather than reading the checkbox, then
		// relies on the checked-change listener to store the new value.
		holder.mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holderTmp.checkBox.setChecked(!item.isSelected());
			}
		});

		return v;
	}

	/**
	 * Swaps the list without notifying; the caller must call notifyDataSetChanged for the rows to
	 * change.
	 */
	public void setItems(List<SelectableName> items) {
		this.items = items;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
}
