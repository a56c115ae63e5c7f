/*
 * Shows one contact's phone numbers in a ListView, one row per number, with its label, formatted
 * digits, indicator icons, a rates-info button and, when the contact has more than one number, a
 * status line. The numbers come from the contact given to the constructor or to setZangiContact,
 * or from update, which also resizes the list view. setRecentNumber stores a normalized form that
 * getView compares with each row's number to colour the last-called one. Tapping a row either
 * starts a call or, for a blocked number, opens the block dialog that writes into the TextView
 * given by setBlockContactTextView. A long press offers to copy the number.
 */
package com.zalrebex.zangi.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ContactNumbersAdapter extends BaseAdapter {

	/**
	 * Starts empty so getCount returns 0 for a contact without numbers; otherwise it holds the
	 * contact's own list, not a copy.
	 */
	private List<ZangiNumber> zangiNumbers = new ArrayList<ZangiNumber>();
	private final LayoutInflater inflater;
	private Activity context;
	private ZangiContact zangiContact;
	private ListView listView;
	private BaseScreenFragment mBaseScreen;
    /**
     * Raw and normalized forms of the last-called number. getView only uses the normalized one.
     */
    private String recentNumber = "";
    private String recentNumberE164 = "";

	/**
	 * Resolved once in the constructor from colour resources, so every row shares the same values.
	 */
	private final int DEF_TEXT_COLOR;
	private final int MAIN_COLOR;
    private final int LAST_CALL_NUMBER_COLOR;
    /**
     * Read once when the adapter is built, so later changes to Constants.ratesInfoEnabled do not
     * reach this adapter.
     */
    private boolean isRatesInfoActivityEnabled = Constants.ratesInfoEnabled;
    private TextView blockContactTextView;

	public ContactNumbersAdapter(Activity context, ListView listView, ZangiContact zangiContact, BaseScreenFragment screen) {
		this.context = context;
		this.listView = listView;
		this.zangiContact = zangiContact;
		this.mBaseScreen = screen;
		inflater = LayoutInflater.from(context);
		this.MAIN_COLOR = ContextCompat.getColor(context, R.color.app_main_color);
        this.LAST_CALL_NUMBER_COLOR = ContextCompat.getColor(context, R.color.contact_info_call_button_color);
        this.DEF_TEXT_COLOR = ContextCompat.getColor(context, R.color.def_text_color);
		if (!this.zangiContact.getNumbers().isEmpty()) {
			zangiNumbers = zangiContact.getNumbers();
		}
	}

	public void setZangiContact(ZangiContact contact) {
		this.zangiContact = contact;
		// A null contact keeps the previous numbers. Nothing is refreshed here, so the caller must
		// call notifyDataSetChanged.
		if (zangiContact != null) {
			zangiNumbers = this.zangiContact.getNumbers();
		}
	}

	@Override
	public int getCount() {
		return zangiNumbers.size();
	}

	@Override
	public ZangiNumber getItem(int position) {
		return zangiNumbers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	protected ContactService getContactService() {
        return NotificationEngine.getInstance().getContactService();
    }

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * The list is swapped before resizing and refreshing, so both steps see the new numbers.
	 */
	public void update(List<ZangiNumber> numbers) {
		this.zangiNumbers = numbers;
		ViewUtils.resizeListView(listView);
		notifyDataSetChanged();
	}
	
	public void setRecentNumber(String recentNumber) {
        this.recentNumber = recentNumber;
        // Normalized with the same call and flag that getView uses, so the two strings can be
        // compared with equals.
        this.recentNumberE164 = PhoneNumbers.toNumberWithoutPlus(recentNumber, PhoneNumbers.getZipCode(), true);
    }

	/**
	 * Reuses the holder kept in the recycled row's tag and inflates a new row only when none is
	 * given. Every listener and visibility is set again on each bind, so a recycled row does not
	 * keep the previous number's state.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ContactNumbersViewHolder holder = null;
		View contanctViewHolder = view;
		if (null == contanctViewHolder) {
			View convertView = inflater.inflate(R.layout.contact_number_info_item, parent, false);
			holder = new ContactNumbersViewHolder();
			holder.labelView = (TextView) convertView.findViewById(R.id.contact_number_label);
            holder.ratesInfoLayout = (LinearLayout) convertView.findViewById(R.id.rates_info_activity);
			holder.numberView = (TextView) convertView.findViewById(R.id.contact_number);
			holder.zangiIndicator = (TextView) convertView.findViewById(R.id.number_is_zangi);
            holder.onlineStatusView = (TextView) convertView.findViewById(R.id.online_status);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.recent_is_favorite);
            
			contanctViewHolder = convertView;
			contanctViewHolder.setTag(holder);
		} else {
			holder = (ContactNumbersViewHolder) contanctViewHolder.getTag();
		}
		final ZangiNumber zangiNumber = (ZangiNumber) getItem(position);
        // A null entry returns the row unchanged.
        if (zangiNumber == null) return contanctViewHolder;
		if (holder.labelView != null) {
			holder.labelView.setText(DimenUtils.getLocalizedLabel(zangiNumber.getLabel(), context));
		}
		
		// This formatted string is used for display, the rates dialog, calls and copying.
		final String number = DimenUtils.formatDigits(zangiNumber.getNumber());
		
		if (holder.numberView != null) {
			holder.numberView.setText(number);
		}
		
		// A number is marked when its own flag is set, or when it is a short code that has a
		// stored group.
		boolean isZangi = ((zangiNumber.isZangi() || (PhoneNumbers.isShortCode(number) && ZangiEngine.getInstance().getStorageService().getGroup(number) != null)));
		if (holder.zangiIndicator != null) {
			if (isZangi) {
				holder.zangiIndicator.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
				holder.zangiIndicator.setVisibility(View.INVISIBLE);
			}
		}
        if (holder.favoriteIcon != null) {
            if (zangiNumber.isFavorite()) {
                holder.favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteIcon.setVisibility(View.INVISIBLE);
            }
        }

        // The rates button shows only when the number converts without a plus sign and the feature
        // is enabled.
        if (PhoneNumbers.toNumberWithoutPlus(number, PhoneNumbers.getZipCode(), false) != null && isRatesInfoActivityEnabled) {
            holder.ratesInfoLayout.setVisibility(View.VISIBLE);
        } else {
            holder.ratesInfoLayout.setVisibility(View.GONE);
        }
        // Set on every bind so the lambda captures this row's number. When there is no connection,
        // a toast is shown instead of the dialog.
        holder.ratesInfoLayout.setOnClickListener((v) -> {
            if(NotificationEngine.getInstance().getConnectionService().isConnected()) {
                AlertDialogHelper.showSettingsDialog(context, mBaseScreen, number);
            } else {
                BaseScreenFragment.showCustomToastRes(context, R.string.not_connected);
            }
        });

		if (holder.onlineStatusView != null) {
            // With a single number, the status line is hidden and the number keeps its current
            // colour.
            if (getCount() > 1) {
                // the number of the last call gets its own colour
                String e164Number = PhoneNumbers.toNumberWithoutPlus(zangiNumber.getNumber(), PhoneNumbers.getZipCode(), true);
                if (holder.numberView != null) {
                    if (e164Number != null && e164Number.equals(recentNumberE164)) {
                        holder.numberView.setTextColor(LAST_CALL_NUMBER_COLOR);
                    } else {
                        holder.numberView.setTextColor(DEF_TEXT_COLOR);
                    }
                }
                long lastActivity = 0;
                String status = "";
                int color = DEF_TEXT_COLOR;
                // Status 1 shows "online" in the main colour. Status 0 shows the last-online time.
                // Status 2 and any other value show an empty text in the default colour.
                switch (zangiNumber.getStatus()) {
                case 0:
                    color = DEF_TEXT_COLOR;
                    lastActivity = zangiNumber.getLastActivity();
                    // -1 means no last activity is known, and the status stays empty. For example,
                    // a value of 120 gives a time 120000 ms before now.
                    if (lastActivity != -1) {
                        // last activity is given in seconds before now
                        Calendar lastActivityCal = new GregorianCalendar();
                        lastActivityCal.setTime(new Date((System.currentTimeMillis() - lastActivity * 1000)));
                        status = DateTimeUtils.formatLastOnline(lastActivityCal, true);
                    }
                    break;
                case 1:
                    status = context.getResources().getString(R.string.online);
                    color = MAIN_COLOR;
                    break;
                case 2:
                    color = DEF_TEXT_COLOR;
                    status = "";
                    break;
                default:
                    status = "";
                    color = DEF_TEXT_COLOR;
                    break;
                }
                holder.onlineStatusView.setText(status);
                holder.onlineStatusView.setTextColor(color);
                holder.onlineStatusView.setVisibility(View.VISIBLE);
            } else {
                holder.onlineStatusView.setVisibility(View.GONE);
            }
		}
		
		// The normalized number is looked up in the blocked list first. Short codes go through
		// openCall. Other numbers disable calls, then start either an in-app call (when the
		// number's flag is set) or a regular contact call, and store the number in preferences.
		contanctViewHolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isShortCode = PhoneNumbers.isShortCode(number);
				String numberWithoutZipCode = PhoneNumbers.toNumberWithoutPlus(number, PhoneNumbers.getZipCode(), true);
			    if (ZangiEngine.getInstance().getSmsService().getBlockedNumber(numberWithoutZipCode) == null) {
			        if (isShortCode) {
			            CallHelper.openCall(context, number, numberWithoutZipCode, true);
			        } else {
			            CallHelper.setCallsEnabled(false);
			            if (zangiNumber.isZangi()) {
			                CallHelper.startCall(context, number);
			            } else {
			                CallHelper.callContact(context, number);
			            }
			            NotificationEngine.getInstance().getPreferencesService().putStringAndCommit("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
			        }    
			    } else {
			        // The callback updates the block label only when it reports the number as
			        // blocked.
			        CallHelper.showBlockContactDialog(context, numberWithoutZipCode, (isBlocked) -> {
			            if (isBlocked) {
			                blockContactTextView.setText(R.string.block_contact);
			            }
			        });
			    }
			}
		});
		
		contanctViewHolder.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				menuDialogForTextMessage(number);
				return false;
			}
		});

		return contanctViewHolder;
	}

	/**
	 * Builds a one-item dialog titled with the number. Choosing item 0 puts the number on the
	 * clipboard as plain text.
	 */
	private void menuDialogForTextMessage(final String number) {
	    AlertDialog.Builder alertDialogBuilder = AlertDialogHelper.createBuilder(context);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setTitle(number);
		CharSequence[] cs = { context.getString(R.string.copy_title_message)};
		alertDialogBuilder.setItems(cs, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Activity.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("phone_number", number);
					clipboard.setPrimaryClip(clip);
				}
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
		// The width is set after show(), once the dialog's window exists. The dialog is then
		// registered with AlertDialogHelper.
		alertDialog.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
		AlertDialogHelper.setCurrentDialog(alertDialog);
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	/**
	 * Cached in each row's tag. A field is null when the layout lacks that id, which is why
	 * getView checks most of them.
	 */
	private class ContactNumbersViewHolder {
		public TextView labelView;
        public LinearLayout ratesInfoLayout;
		public TextView numberView;
		public TextView zangiIndicator;
        public TextView onlineStatusView;
        public ImageView favoriteIcon;
	}

    public void setBlockContactTextView(TextView blockContactTextView) {
        this.blockContactTextView = blockContactTextView;
    }
}
