/*
 * Lets the user pick a contact and opens an SMS compose screen addressed to one of that contact's
 * numbers. onCreateView embeds an AllContactsFragment as a child and connects the search field to
 * it. onResume reloads the list and attaches the item click listener, which asks for a number
 * through a dialog when the contact has several. sendGiftLink encrypts the sender's display name
 * with the chosen E.164 number and turns the result into a link under the application link's /i/
 * path. It then starts the SMS intent, whose form depends on the API level.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.adapter.AledtDialogAdapter;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.extended.EditTextBack;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.contacts.AllContactsFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.CryptoUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class SendGiftFragment extends BaseScreenFragment {
    private static final String TAG = SendGiftFragment.class.getCanonicalName();

    /**
     * Static, so every instance shares one field, and each onCreateView overwrites it with the
     * newest view's search box.
     */
    private static EditTextBack searchField;
    private RelativeLayout contactListHolder;
    /**
     * Holds the latest page returned by a search; it starts empty and each keystroke replaces it.
     */
    private List<ZangiContact> contacts;
    private AllContactsFragment contactListFragment;
    private RelativeLayout deleteSearchKeyLayout;

    /**
     * Uses the same pending-number and USER_PROMOTIONS setup as the other promotion screens, keyed
     * by this class's canonical name.
     */
    public SendGiftFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.USER_PROMOTIONS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.send_gift_fragment, container, false);

        contactListHolder = (RelativeLayout) view.findViewById(R.id.contact_list_holder);
        searchField = (EditTextBack) view.findViewById(R.id.contacts_search_et);
        searchField.addTextChangedListener(searchWatcher);
        deleteSearchKeyLayout = (RelativeLayout) view.findViewById(R.id.delete_search_key_layout);
        deleteSearchKeyLayout.setOnClickListener(clearSearchListener);
        contacts = new ArrayList<ZangiContact>();
        contactListFragment = new AllContactsFragment();
        // replace swaps out any fragment already in the holder. commitAllowingStateLoss lets the
        // commit go through even after state was saved, at the risk of the change being lost if
        // the activity is restored.
        getChildFragmentManager().beginTransaction().replace(contactListHolder.getId(), contactListFragment).commitAllowingStateLoss();
        return view;
    }

    private AdapterView.OnItemClickListener contactClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the child fragment's adapter, so it refers to the currently
            // filtered list.
            ZangiContact contact = (ZangiContact) contactListFragment.adapter.getItem(position);
            final List<ZangiNumber> numbers = contact.getNumbers();
            // The dialog's which index is used against contact.getNumbers(), so the adapter built
            // with NumberFilter.ALL must list the numbers in that same order.
            if (numbers.size() > 1) {
                AlertDialog.Builder builder = AlertDialogHelper.createBuilder(getActivity());
                builder.setTitle(R.string.send_message);
                AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.NumberFilter.ALL);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendGiftLink(numbers.get(which).getNumber(), numbers.get(which).getE164Number());
                    }
                });

                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Sized after show(), once the dialog window exists. The width comes from
                // Constants and the height wraps the content.
                alertDialog.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
                AlertDialogHelper.setCurrentDialog(alertDialog);
            } else {
                // A contact with a single number skips the dialog and uses that number directly.
                sendGiftLink(numbers.get(0).getNumber(), numbers.get(0).getE164Number());
            }
        }
    };

    protected void sendGiftLink(String number, String number164) {
        // The plaintext is the display name, a comma, then the E.164 number, for example
        // "<name>,+15551234567".
        String nameNumber = PhoneNumbers.getDisplayName() + "," + number164;
        // setKey, encrypt and getEncrypted are called in this order because encrypt's output is
        // read back separately rather than returned here.
        CryptoUtils.setKey("YOUR_16_BYTE_KEY");
        CryptoUtils.encrypt(nameNumber);
        String sData = CryptoUtils.getEncrypted();
        // Maps '+' to '-' and '/' to '_' so the value can sit in a URL path segment. For example
        // "ab+c/d" becomes "ab-c_d".
        String encriptString = sData.replace("+", "-").replace("/", "_");
        // The link has the form application_link + "/i/" + encoded value.
        String link =  getActivity().getString(R.string.application_link) +"/i/"+ encriptString;
        Logger.d("SEND GIFT FRAGMENT", "ENCRIPT STRING"+ "  === " +encriptString);
        Intent sendIntent;
        // From API 19 a SENDTO intent with an encoded smsto: URI is used and pinned to the default
        // SMS app when one is reported. A null package leaves the intent open to any handler.
        // Older versions use ACTION_VIEW with the MMS-SMS type and an "address" extra.
        if (Build.VERSION.SDK_INT >= 19) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            sendIntent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + Uri.encode(number)));
            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
        } else {
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", number);
        }
        // startActivity throws when no app handles the intent; the exception is logged instead of
        // ending the app.
        try {
            startActivity(sendIntent);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage(), ex);
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
		// Reloading on every resume keeps the list current when the user returns to this screen.
		contactListFragment.reloadContacts();
        contactListFragment.getListView().invalidate();
        // The click listener is set again on each resume, replacing the earlier one.
        if (contactListFragment.getListView() != null) {
            contactListFragment.getListView().setOnItemClickListener(contactClickListener);
        }
    }

    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field rather than s and queries the importer on every change. A null page
            // returns early and leaves the list as it was.
            String searchText = searchField.getText().toString();
            contacts = getContactImporter().getContactsPage(searchText, 2, false);
            if (contacts == null || searchText == null) {
                return;
            }
            contactListFragment.updateContacts(contacts, searchText);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    };

    private View.OnClickListener clearSearchListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Setting an empty string fires searchWatcher, which reloads the list with an empty
            // query before the keyboard is hidden.
            searchField.setText("");
            hideKeyboard(searchField);
        }
    };

}
