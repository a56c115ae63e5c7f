/*
 * Shows the individual calls behind one recent entry as non-clickable rows of time, call type
 * text, duration and traffic size. update swaps in the caller's list, refreshes the ListView
 * through ViewUtils, then notifies the adapter so the rows rebind.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCallEntry;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class RecentInfoAdapter extends BaseAdapter {

	/**
	 * Starts empty so getCount is 0 until the first update.
	 */
	private List<RecentCallEntry> zangiRecentList = new ArrayList<>();
	private final LayoutInflater inflater;
	private ListView listView;
    private Context mContext;

	public RecentInfoAdapter(Context context, ListView listView) {
        this.listView = listView;
		inflater = LayoutInflater.from(context);
        mContext = context;
	}

    @Override
	public int getCount() {
		return zangiRecentList.size();
	}

	@Override
	public Object getItem(int position) {
		return zangiRecentList.get(position);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public void update(List<RecentCallEntry> zangiRecentList) {
		// The caller's list is kept by reference, so later changes to it show up only when the
		// rows are next rebound.
		this.zangiRecentList = zangiRecentList;
        ViewUtils.refreshListView(listView);
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		RecentInfoHolder holder;
		if (view == null) {
            view = inflater.inflate(R.layout.recent_info_list_item, parent, false);
			holder = new RecentInfoHolder();
			holder.time = (TextView) view.findViewById(R.id.recent_time_info);
			holder.duration = (TextView) view.findViewById(R.id.recent_duration_info);
			holder.status = (TextView) view.findViewById(R.id.recent_status_info);
            holder.traffic = (TextView) view.findViewById(R.id.call_traffic);
			view.setTag(holder);
		} else {
			holder = (RecentInfoHolder) view.getTag();
		}

        RecentCallEntry item = zangiRecentList.get(position);
        CallType type = item.getCallType();
        String time = DateTimeUtils.formatTime(item.getDate(), mContext);
        String status = DimenUtils.getCallTypeText(type, mContext);
        String duration = "";
        String traffic = "";
        // A zero duration leaves both duration and traffic blank. Otherwise getDuration is treated
        // as an end point and the shown length is getDuration minus getDate; a date of 1000 and a
        // duration of 61000 give 60000 before formatting.
        if (item.getDuration()!=0){
            duration = DateTimeUtils.formatDuration(item.getDuration() - item.getDate());
            // Non-negative values of getLastActivity are formatted as a size by
            // ImageUtils.formatFileSize; a negative value shows nothing.
            traffic = item.getLastActivity()>=0?ImageUtils.formatFileSize(item.getLastActivity(), false):"";
        }


        // All four fields are set on every bind, including the empty strings, so a recycled row
        // never keeps an old call's values.
        holder.time.setText(time);
        holder.duration.setText(duration);
        holder.status.setText(status);
        holder.traffic.setText(traffic);

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row reports disabled, so the list treats none of them as clickable or selectable.
		return false;
	}


	private class RecentInfoHolder {
		private TextView time;
		private TextView duration;
		private TextView status;
        private TextView traffic;
	}
}
