/*
 * Lists audio files as rows with a fixed audio icon, a name and a formatted size, each read from a
 * StringRecord. Every row is enabled, and ids are row positions reported as stable. getView
 * inflates audio_file_item against the parent without attaching it, caches the three child views
 * in a static FileHolder tag, and rebinds all three on every call.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.items.StringRecord;
import com.simusamobi.voip.R;

import java.util.List;

public class AudioFileListAdapter extends BaseAdapter {

    private List<StringRecord> filesList = null;

    private Context mContext;

    public AudioFileListAdapter(Context context, List<StringRecord> filesList) {
        this.mContext = context;
        this.filesList = filesList;
    }

    @Override
    public boolean hasStableIds() {
        return true;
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
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Treats a null list as empty, although getCount and getItem still need a non-null list.
        return (filesList == null || filesList.isEmpty());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileHolder fileHolder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.audio_file_item, parent, false);

            fileHolder = new FileHolder();
            fileHolder.fileImage = (ImageView) convertView.findViewById(R.id.file_image);
            fileHolder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            fileHolder.fileSize = (TextView) convertView.findViewById(R.id.file_size);

            convertView.setTag(fileHolder);
        } else {
            fileHolder = (FileHolder) convertView.getTag();
        }
        StringRecord file = filesList.get(position);
        fileHolder.fileImage.setImageResource(R.drawable.audio_msg);
        // The record's phone field supplies the shown name and its url field must hold a decimal
        // byte count. Long.parseLong throws NumberFormatException on anything else; for example,
        // "2048" parses to 2048 before being handed to formatFileSize.
        fileHolder.fileName.setText(file.getPhone());
        String size = ImageUtils.formatFileSize(Long.parseLong(file.getUrl()), false);
        fileHolder.fileSize.setText(size);

        return convertView;
    }

    static class FileHolder {
        ImageView fileImage;
        TextView fileName;
        TextView fileSize;
    }

}
