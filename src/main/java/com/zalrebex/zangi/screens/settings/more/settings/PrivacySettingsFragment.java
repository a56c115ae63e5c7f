/*
 * Lists the blocked numbers from BlockNumberServiceImpl, unblocks a number when its row is tapped,
 * and opens a contact multi-select screen to block more. The list is rebuilt in onResume and again
 * whenever the block broadcast arrives while the screen is resumed. The receiver is registered in
 * onResume and unregistered in onPause, so those two calls must stay paired.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.services.impl.BlockNumberServiceImpl;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.contacts.ContactsMultiSelectFragment;
import com.zalrebex.zangi.types.ContactMenuAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Privacy: the blocked numbers (tap one to unblock it) and a way to block more contacts. */
public class PrivacySettingsFragment extends BaseScreenFragment {
    /**
     * Created in onCreateView. The click listener, showBlocked and the receiver all use it, which
     * works because the fragment creates its view before onResume.
     */
    private ArrayAdapter<String> adapter;
    // a block made from the contacts list is stored once the server answers: the list shows it then
    private final BroadcastReceiver blockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showBlocked();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.privacy_settings);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        Button add = new Button(getActivity());
        add.setText(R.string.block_numbers_add);
        // Opens BaseFragmentActivity hosting ContactsMultiSelectFragment, with the BLOCK_CONTACTS
        // action passed as an extra.
        add.setOnClickListener(v -> startActivity(new Intent(getActivity(), BaseFragmentActivity.class)
                .putExtra(BaseFragmentActivity.FRAGMENT_NAME_EXTRA, ContactsMultiSelectFragment.class)
                .putExtra(Constants.languageCodeAction, ContactMenuAction.BLOCK_CONTACTS)));
        root.addView(add);

        TextView header = new TextView(getActivity());
        header.setText(R.string.blocked_numbers);
        // Uses half the padding at the bottom so the header sits close to the list. At density 2.0
        // that is 32 px on the sides and top and 16 px at the bottom.
        header.setPadding(pad, pad, pad, pad / 2);
        root.addView(header);

        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String number = adapter.getItem(position);
            // The row is removed from the adapter right after the unblock call, rather than by
            // reading the service again.
            BlockNumberServiceImpl.getInstance().unblockNumbers(Collections.singletonList(number), null);
            adapter.remove(number);
        });
        // A height of 0 with weight 1 lets the list fill the space left below the button and the
        // header.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, so this must stay matched with onPause.
        getActivity().registerReceiver(blockReceiver, new IntentFilter("com.simusamobi.voip.BLOCK_CONTACT"));
        // Refreshes the list so that changes made while the screen was paused appear.
        showBlocked();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(blockReceiver);
    }

    private void showBlocked() {
        // Clears the list first so that repeated calls do not add duplicate rows.
        adapter.clear();
        List<ZangiBlockNumber> blocked = BlockNumberServiceImpl.getInstance().getBlockedNumbers();
        // A null result from the service leaves the list empty.
        if (blocked != null) {
            for (ZangiBlockNumber number : blocked) {
                adapter.add(number.getBlockedNumber());
            }
        }
    }
}
