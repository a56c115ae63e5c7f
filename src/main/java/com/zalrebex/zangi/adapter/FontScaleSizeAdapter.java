/*
 * Shows font scale choices as rows that each draw the same sample string at that choice's size,
 * with a check icon on the enabled choice. Rows reuse a holder stored in the view tag. The sample
 * text is read once from resources in the constructor.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.items.LevelSettings;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class FontScaleSizeAdapter extends BaseAdapter {

    Context context;
    List<LevelSettings> items = new ArrayList<LevelSettings>();
    String defaultText;

    /**
     * Holds the holder of the row being bound; it is reassigned on every getView call and only
     * means something during that call.
     */
    FontScaleSizeViewHolder holder;

    class FontScaleSizeViewHolder {

        TextView fontScaleText;
        ImageView selectedIcon;
    }

    public FontScaleSizeAdapter(List<LevelSettings> list, Context c) {
        this.items = list;
        this.context = c;
        this.defaultText = context.getResources().getString(R.string.font_scale_size_item);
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
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = convertView;

        if (v == null) {
            v = inflater.inflate(R.layout.font_scyle_alert_item, null);
            holder = new FontScaleSizeViewHolder();
            holder.selectedIcon = (ImageView) v.findViewById(R.id.selected_icon_chb);
            holder.fontScaleText = (TextView) v.findViewById(R.id.font_scale_tv);

            v.setTag(holder);
        } else {

            holder = (FontScaleSizeViewHolder) v.getTag();
        }

        LevelSettings item = items.get(position);
        holder.fontScaleText.setText(defaultText);
        // The size in dp is the level times 18, so a level of 2 draws the sample at 36dp.
        holder.fontScaleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.getLevel() * 18.0F);

        // Both branches set visibility because a recycled row may still show the icon from an
        // earlier item.
        if (item.isEnabled())
            holder.selectedIcon.setVisibility(View.VISIBLE);
        else
            holder.selectedIcon.setVisibility(View.GONE);

        return v;
    }

}
