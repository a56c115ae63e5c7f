/*
 * Lists ContactInfo entries as selectable language rows: the nickname is the language name, the
 * display name is the code, and a flag image shows only for favorites. Taps report the row's
 * current adapter position to the fragment, if that fragment implements LanguageSelectListener.
 * The listener is dropped when the adapter is detached from its RecyclerView.
 */
package com.zalrebex.zangi.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.items.ContactInfo;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter {

    private List<ContactInfo> languages = new ArrayList<>();
    private LanguageSelectListener listener;

    /**
     * The list is kept by reference, replacing the empty default; when the fragment does not
     * implement LanguageSelectListener the listener stays null.
     */
    public LanguageAdapter(Fragment fragment,List<ContactInfo> mlanguages) {
        languages = mlanguages;
        if (fragment instanceof LanguageSelectListener) {
            listener = (LanguageSelectListener) fragment;
        }

    }

    public LanguageViewHolder newViewHolder(ViewGroup parent, int i) {

        // Inflated with a null root, so the row is not laid out against the parent while
        // inflating.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_language_adapter, null);

        LanguageViewHolder viewHolder = new LanguageViewHolder(view);
        return viewHolder;
    }

    public void bindItem(LanguageViewHolder holder, int position) {

        holder.languageName.setText(languages.get(position).getNickname());
        holder.languageCode.setText(languages.get(position).getDisplayName());

        // Only the last row hides its divider; with 5 languages that is position 4.
        if (position == languages.size() - 1) {
            holder.bottomLine.setVisibility(View.INVISIBLE);
        }

        // Favorites show the flag; other rows set it GONE so a reused row does not keep a flag
        // from an earlier binding.
        if (languages.get(position).isFavorite()) {
            holder.flagImage.setVisibility(View.VISIBLE);
        } else {
            holder.flagImage.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return languages != null ? languages.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LanguageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return newViewHolder(parent, i);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (listener != null) {
            listener = null;
        }
    }

    public class LanguageViewHolder extends RecyclerView.ViewHolder {

        ImageView flagImage;
        TextView languageName;
        TextView languageCode;
        View bottomLine;

        public LanguageViewHolder(View itemView) {
            super(itemView);
            this.flagImage = (ImageView) itemView.findViewById(R.id.row_img);
            this.languageName = (TextView) itemView.findViewById(R.id.row_current_language);
            this.languageCode = (TextView) itemView.findViewById(R.id.row_current_def_lang_code);
            bottomLine = itemView.findViewById(R.id.bottom_line);
            itemView.setTag(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition reads the position at tap time, so it stays right after
                    // the list shifts.
                    listener.onLanguageSelected(getAdapterPosition());
                }
            });
        }

    }

    public interface LanguageSelectListener {

        void onLanguageSelected(int position);
    }
}
