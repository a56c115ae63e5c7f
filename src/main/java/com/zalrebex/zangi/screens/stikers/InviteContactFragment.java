/*
 * Lists the device's contacts as one row per phone number and, on a tap, opens an SMS app with an
 * invite link that carries an encrypted token. getCount2 loads the full list in the background,
 * and typing in the search field runs a separate filtered load; clearing the field falls back to
 * getCount2. Both loaders replace the shared contacts list and build a new adapter on the UI
 * thread, but only while destroyed3 is false. onCreateView clears that flag and onDestroyView sets
 * it, so results that arrive after teardown are dropped.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.InviteContactListAdapter;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.items.ContactNumberItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.CryptoUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class InviteContactFragment extends BaseScreenFragment {

	private static final String TAG = InviteContactFragment.class
			.getCanonicalName();
	private InviteContactListAdapter adapter;
	private FrameLayout progressLayout;
	private ListView listView;
	private EditText searchEditText;
	private ImageView clearSearchButton;
	/**
	 * Rows currently shown, in adapter order, and read by position in the click listener. It stays
	 * null until the first load finishes and is then replaced whole by each later load.
	 */
	private List<ContactNumberItem> contacts;
	/**
	 * Read from preferences in onCreateView, defaulting to 0, and built into every invite token.
	 */
	private int userId;
	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			final String query = searchEditText.getText().toString();
			// A non-empty query starts a filtered search. An empty one, including the clear
			// button's setText(""), reloads every contact with the progress overlay.
			if (query.length() != 0) {
				new AsyncTask<Void, Void, List<ContactNumberItem>>() {
					@Override
					protected void onPostExecute(List<ContactNumberItem> result) {
						super.onPostExecute(result);
						// Skips the update once the view is destroyed. A null result keeps the
						// previous rows on screen.
						if (result != null && !onCreateContactRequested()) {
							contacts = result;
							adapter = new InviteContactListAdapter(
									getActivity(), result);
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					protected List<ContactNumberItem> doInBackground(Void... params) {
						// Fetches the first page (offset 0) of contacts that match the query, then
						// looks up each match by its external id to get its numbers. A contact
						// with three numbers therefore yields three rows that share one name.
						List<ZangiContact> contactNames = getContactImporter()
								.getContactsPage(query, 0, false);
						if (contactNames != null) {
							List<ContactNumberItem> phones = new ArrayList<ContactNumberItem>();
							for (int i = 0; i < contactNames.size(); i++) {
								List<ZangiNumber> list = getContactImporter().findContactById(
										contactNames.get(i).getExtId()).getNumbers();
								for (int y = 0; y < list.size(); y++) {
									ContactNumberItem phone = new ContactNumberItem();
									phone.setName(contactNames.get(i).getName());
									phone.setNumber(list.get(y).getNumber());
									// Normalized with the current country code. A null result
									// later makes a tap show invalid_number instead of sending.
									phone.setNormalizedNumber(PhoneNumbers.normalizeNumber(
											list.get(y).getNumber(),
											PhoneNumbers.getCountryCode(), false));
									phones.add(phone);
								}
							}
							return phones;
						}
						return null;
					}

				}.executeOnExecutor(ZangiApplication.getMainExecutorService());
			} else {
				getCount2();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};
	private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The position indexes contacts, which holds the same list the current adapter was
			// built from.
			ContactNumberItem phoneNameDetail = contacts.get(position);
			if (contacts.get(position).getNormalizedNumber() != null) {
				sendInviteSms(phoneNameDetail.getNormalizedNumber(), userId);
			} else {
				showMessageRes(R.string.invalid_number);
			}
		}
	};
	/**
	 * True once the view is destroyed. Both loaders read it through onCreateContactRequested
	 * before touching the list.
	 */
	private boolean destroyed3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reset before any load starts, so a fragment whose view is recreated accepts results
		// again.
		setDestroyed(false);
		View view = inflater.inflate(R.layout.send_invite_contact_list, container, false);
		progressLayout = (FrameLayout) view.findViewById(R.id.progress_layout);
		listView = (ListView) view.findViewById(R.id.listview);
		searchEditText = (EditText) view.findViewById(R.id.contacts_search_et);
		clearSearchButton = (ImageView) view
				.findViewById(R.id.delete_search_key);
		searchEditText.addTextChangedListener(searchWatcher);
		// Read before any row can be tapped, because sendInviteSms embeds it in the token.
		userId = getPreferences().getInt(Constants.stickersGroupIdExtra, 0);
		getCount2();
		listView.setOnItemClickListener(listViewItemClickListener);
		clearSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchEditText.setText("");
			}
		});
		return view;
	}

	protected void sendInviteSms(String number, int userId) {
		// The plain token is the sender's number, the invitee's normalized number and userId
		// joined by commas. For example, 15551230000, 15559870000 and 7 give
		// "15551230000,15559870000,7".
		String forEncript = PhoneNumbers.getUserNumber() + "," + number + "," + userId;
		// setKey, then encrypt, then getEncrypted must run in this order, because the result is
		// read back from the helper's static state after encrypt.
		CryptoUtils.setKey("YOUR_16_CHAR_KEY");
		CryptoUtils.encrypt(forEncript);
		String encodingString = CryptoUtils.getEncrypted();
		// Make the encoded token safe for use in a URL
		String s = encodingString.replace("+", "-");
		// For example, "ab+c/d" becomes "ab-c_d" before being appended after "/i/" in the link.
		encodingString = s.replace("/", "_");
		String smsText = getActivity().getString(R.string.application_link)
				+ "/i/" + encodingString;
		String message = String.format(getResources().getString(
				R.string.sticker_invite_message_text))
				+ " " + smsText;
		Logger.debug("SEND GIFT FRAGMENT", "ENCRIPT STRING  === " + encodingString);
		Intent sendIntent = null;
		// From API 19 the intent is an smsto: SENDTO aimed at the default SMS app when one is
		// reported. Older versions use a VIEW intent with the mms-sms type and an address extra.
		if (Build.VERSION.SDK_INT >= 19) {
			String defaultSmsPackageName = Telephony.Sms
					.getDefaultSmsPackage(getActivity());
			sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
					+ Uri.encode(number)));
			sendIntent.putExtra("sms_body", message);
			if (defaultSmsPackageName != null) {
				sendIntent.setPackage(defaultSmsPackageName);
			}
		} else {
			sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setType("vnd.android-dir/mms-sms");
			sendIntent.putExtra("address", number);
			sendIntent.putExtra("sms_body", message);
		}
		// If no activity handles the intent, the failure is logged and the screen stays open.
		try {
			startActivity(sendIntent);
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Shows the progress overlay, builds one row per number of every contact from the engine's
	 * contact service, then hides the overlay whatever the result.
	 */
	private void getCount2() {
		progressLayout.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, List<ContactNumberItem>>() {
			@Override
			protected void onPostExecute(List<ContactNumberItem> result) {
				super.onPostExecute(result);
				progressLayout.setVisibility(View.GONE);
				if (result != null && !onCreateContactRequested()) {
					contacts = result;
					adapter = new InviteContactListAdapter(getActivity(), result);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			protected List<ContactNumberItem> doInBackground(Void... params) {
				// Unlike the search path, numbers come straight from each contact object without a
				// lookup by id.
				List<ZangiContact> contactNames = ZangiEngine
						.getInstance().getContactService().getAllContacts();
				if (contactNames != null) {
					List<ContactNumberItem> phones = new ArrayList<ContactNumberItem>();
					for (int i = 0; i < contactNames.size(); i++) {
						for (int y = 0; y < contactNames.get(i).getNumbers()
								.size(); y++) {
							ContactNumberItem phone = new ContactNumberItem();
							phone.setName(contactNames.get(i).getName());
							phone.setNumber(contactNames.get(i)
									.getNumbers().get(y).getNumber());
							phone.setNormalizedNumber(PhoneNumbers.normalizeNumber(
									contactNames.get(i).getNumbers().get(y)
											.getNumber(), PhoneNumbers.getCountryCode(), false));
							phones.add(phone);
						}
					}
					return phones;
				}
				return null;
			}

		}.executeOnExecutor(ZangiApplication.getMainExecutorService());
	}

	/**
	 * Returns destroyed3. True means the view is gone and loader results are discarded.
	 */
	public boolean onCreateContactRequested() {
		return destroyed3;
	}

	public void setDestroyed(boolean destroyed3) {
		this.destroyed3 = destroyed3;
	}

	@Override
	public void onDestroyView() {
		// Set before super so that any loader finishing afterwards leaves the list untouched.
		setDestroyed(true);
		super.onDestroyView();
	}
}
