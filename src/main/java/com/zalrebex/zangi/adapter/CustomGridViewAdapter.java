/*
 * Fills grid cells with ThumbnailItem data, setting each cell's text, bitmap and background
 * resource. It uses the layout id passed to the constructor and caches the cell's views in the
 * row's tag. The context must be an Activity, because the inflater is taken from it by a cast.
 */
package com.zalrebex.zangi.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.items.ThumbnailItem;
import com.simusamobi.voip.R;

import java.util.ArrayList;

public class CustomGridViewAdapter extends ArrayAdapter<ThumbnailItem> {
	Context context;
	int layoutResourceId;
	ArrayList<ThumbnailItem> data = new ArrayList<ThumbnailItem>();

	public CustomGridViewAdapter(Context context, int layoutResourceId, ArrayList<ThumbnailItem> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		CustomGridViewHolder holder = null;

		if (row == null) {
			// The cast fails with a ClassCastException unless the adapter was built with an
			// Activity.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new CustomGridViewHolder();
			holder.textView = (TextView) row.findViewById(R.id.item_text);
			holder.imageView = (ImageView) row.findViewById(R.id.item_image);
			holder.layoutView = (RelativeLayout)row.findViewById(R.id.main_grid_layout);
			row.setTag(holder);
		} else {
			holder = (CustomGridViewHolder) row.getTag();
		}

		// Items are read from this adapter's own data reference, which starts as the list given to
		// the superclass.
		ThumbnailItem item = data.get(position);
		holder.textView.setText(item.getText());
		holder.imageView.setImageBitmap(item.getBitmap());
		// The bitmap is drawn as the image content over the background resource, so both show at
		// once.
		holder.imageView.setBackgroundResource(item.getBackgroundResId());
		return row;
	}
	
	static class CustomGridViewHolder {
		TextView textView;
		ImageView imageView;
		RelativeLayout layoutView;
	}
}
