/*
 * Lists file entries, each row showing a type icon, the full file name and a formatted size. Rows
 * are inflated once and their views cached in a holder kept as the view tag. Each bind maps the
 * file's type to an extension category through ImageUtils, and ViewUtils picks the icon for that
 * category.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;

public class DocumentListAdapter extends BaseAdapter {

	/**
	 * Held by reference from the constructor, so changes the caller makes appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<ZangiFileInfo> filesList = null;

	private Context mContext;

	static class DocumentListViewHolder {

		ImageView fileIcon;
		TextView fileName;
		TextView fileSize;
	}

	public DocumentListAdapter(Context context,
			ArrayList<ZangiFileInfo> objects) {
		mContext = context;
		this.filesList = objects;
	}

	@Override
	public int getCount() {
		return filesList.size();
	}

	@Override
	public Object getItem(int position) {
		return filesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		DocumentListViewHolder holder;
		if (convertView == null) {
			LayoutInflater vi1 = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with the parent and false applies the parent's layout params without
			// attaching the row, which the list does itself.
			vi = vi1.inflate(R.layout.document_file_item, parent, false);
			holder = new DocumentListViewHolder();
			holder.fileIcon = (ImageView) vi.findViewById(R.id.file_image);
			holder.fileName = (TextView) vi.findViewById(R.id.file_name);
			holder.fileSize = (TextView) vi.findViewById(R.id.file_size);
			vi.setTag(holder);
		} else {
			holder = (DocumentListViewHolder) vi.getTag();
		}

		ZangiFileInfo fileInfo = filesList.get(position);

		FileExtensionType extension = ImageUtils
				.getFileExtensionType(fileInfo.getFileType());
		// The icon is set again on every bind because a recycled row still shows the previous
		// file's icon.
		ViewUtils.setFileTypeIcon(mContext, holder.fileIcon, extension);

		holder.fileName
				.setText(fileInfo.getFullFileName());
		// Precondition: every entry needs a non-null size, since it is unboxed here before
		// formatting.
		String size = ImageUtils.formatFileSize(fileInfo.getFileSize().longValue(),
				false);
		holder.fileSize.setText(size);

		return vi;
	}

	@Override
	public boolean isEmpty() {
		// A null list counts as empty here.
		return filesList == null ? true : filesList.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int i) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}
