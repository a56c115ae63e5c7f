/*
 * Backs a contact search list. Callers pass a collection of contacts and the query text; the
 * adapter copies the contacts into its own list. Each row shows the contact's avatar and display
 * number, a marker icon when the first number is a Zangi number, and the name rendered through
 * DimenUtils with the stored query. The query and the fling flag are per-adapter state that update
 * sets and getView reads, so update with a query must run before rows are drawn for that query.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.screens.contacts.ContactListFragment;
import com.zalrebex.zangi.screens.image.ContactAvatarLoader;
import com.zalrebex.zangi.screens.image.ContactViewHolder;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchContactAdapter extends ContactsAdapter {

    private final Context context;
    private final LayoutInflater mInflater;
    private ContactListFragment listFragment;
    /**
     * Owned copy of the rows. update clears and refills it instead of keeping the caller's
     * collection, so later changes to that collection do not show until the next update.
     */
    private List<ZangiContact> contacts = new ArrayList<ZangiContact>();
    /**
     * Set only by the two-argument update and passed as-is to the name rendering; it stays null
     * until that update runs.
     */
    private String searchKey;
    private boolean flingingScroll;

    private ContactAvatarLoader avatarInitialLoader = null;

    public SearchContactAdapter(ContactListFragment listFragment, Context ctx) {
        super(listFragment, ctx);
        this.context = ctx;
        this.mInflater = LayoutInflater.from(this.context);
        this.listFragment = listFragment;
        avatarInitialLoader = new ContactAvatarLoader(ctx, R.drawable.chat_default_avatar);
    }


    public void setListFragment(ContactListFragment listFragment) {
        this.listFragment = listFragment;

    }

    @Override
    public void update(Collection<ZangiContact> rows, String mSearchQuery) {
        // A new result set clears the fling flag before the list is refreshed.
        this.flingingScroll = false;
        this.searchKey = mSearchQuery;
        update(rows);
    }

    

    @Override
    public void update(Collection<ZangiContact> rows) {
        // A null collection leaves the current rows in place and sends no change notification.
        if (rows == null) {
            return;
        }
        
        contacts.clear();
        contacts.addAll(rows);
        notifyDataSetChanged();
    }

    @Override
    public boolean isFlingingScroll() {
        return flingingScroll;
    }

    @Override
    public void setFlingingScroll(boolean flinginScroll) {
        this.flingingScroll = flinginScroll;

    }

    @Override
    public int getCount() {
        return this.contacts.size();
    }

    @Override
    public Object getItem(int position) {
        if (contacts == null)
            return null;
        return contacts.get(position);

    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the result list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ContactViewHolder holder = null;
        // The holder is read from the recycled row's tag; a null view or a view without a holder
        // gets a freshly inflated row.
        if (convertView != null)
            holder = (ContactViewHolder) convertView.getTag();
        if (holder == null) {
            convertView = mInflater.inflate(R.layout.search_contact_item, parent, false);
            holder = new ContactViewHolder(convertView);
            // The number view is looked up here and stored on the shared holder type, because
            // search rows carry a contact number field.
            holder.numberView = (TextView) convertView.findViewById(R.id.contact_number);
            convertView.setTag(holder);
        }

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;

        final ZangiContact contact = (ZangiContact) getItem(position);

        // A null entry only hides the marker icon; the rest of a recycled row keeps what it showed
        // before.
        if (contact == null) {
            holder.zangiIconView.setVisibility(View.GONE);
            return convertView;
        }

        avatarInitialLoader.display(contact.getExtId(), holder.avatarView, R.drawable.chat_default_avatar);
        // Each contact must have at least one number, and only the first one decides the icon. For
        // example, a contact whose first number is not Zangi gets no icon even if a later number
        // is.
        final ZangiNumber number = contact.getNumbers().get(0);
        if (number.isZangi()){
            holder.zangiIconView.setVisibility(View.VISIBLE);
        } else {
            holder.zangiIconView.setVisibility(View.GONE);
        }

        holder.numberView.setText(contact.getDisplayNumber());
        DimenUtils.setHighlightedText(holder.contactNameView, contact.getName(), searchKey, TextView.BufferType.SPANNABLE);

        return convertView;
    }

}
