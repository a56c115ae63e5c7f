/*
 * Shows the user's roaming numbers fetched from the server and lets each one be activated or
 * deactivated, edited or deleted from a dialog. The roamingNumbers list is the fragment's copy of
 * the data: loadRoamingNumbers appends to it, refreshAdapter pushes it into the adapter, and
 * callers clear it before navigating or reloading so the next append does not duplicate entries.
 * onPause clears the list and cancels the load, and onResume loads only when the list is empty, so
 * each return to the screen refetches from the server. Server calls run on the application's
 * executor through AsyncTask, and their results are applied on the main thread.
 */
package com.zalrebex.zangi.screens.settings.roaming;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.adapter.RoamingListAdapter;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.simusamobi.voip.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class RoamingNumbersScreen extends BaseScreenFragment {
    
	/**
	 * Serves both as the pending number passed in the constructor and as the log tag.
	 */
	private static final String TAG = RoamingNumbersScreen.class.getCanonicalName();

    private RoamingListAdapter adapter;
	private ArrayList<ZangiRoamingNumber> roamingNumbers;
    /**
     * Keeps the most recent load task so onPause can cancel it.
     */
    private AsyncTask loadTask;
    ProgressBar progressBar;

	/**
	 * Registers this fragment's tag and ROAMING screen type when it is created.
	 */
	public RoamingNumbersScreen(){
		setPendingNumber(TAG);
		setCurrentScreen(ScreenType.ROAMING);
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.screen_my_roamings, container, false);
        ListView listView = (ListView) view.findViewById(R.id.roaming_list);
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.new_number_layout);
        roamingNumbers = new ArrayList<>();
        adapter = new RoamingListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Tapping the new number row opens AddRoamingScreen and empties the list and adapter so
        // stale rows are not shown; onResume reloads because the list is then empty.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getNavigator().isActivityVisible(AddRoamingScreen.class);
                roamingNumbers.clear();
                refreshAdapter();
            }
        });
        
        return view;
    }
    
    
    // An empty country name deactivates roaming
    private void setRoamingNumberActive(final String countryName, final String roamingNumber) {

        // The task yields three outcomes: null when the call threw IOException or returned
        // nothing, otherwise the result's isOk value.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                Boolean result = null;

                try {
                	ServiceResult<String> serviceResult = ZangiHttpService.getInstance().setRoamingActive(countryName, false);
                	if (serviceResult != null) {
                		result = serviceResult.isOk();
                	}
                } catch (IOException e) {
                	Logger.error(TAG, e.getMessage(), e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result != null) {
                	if (result.booleanValue()) {
                        // On success, activating (non-empty countryName) stores the roamingNumber
                        // as the active number and deactivating (empty countryName) stores an
                        // empty string, then the list, already cleared by the click handler, is
                        // refilled.
                        String number = countryName.length() > 0 ? roamingNumber : "";
                        getContactManager().putString("ACTIV_ROAMING_NUMBER", number);
                		loadRoamingNumbers();
                	} else {
                        // Both failure cases show the same message and navigate to
                        // RoamingNumbersScreen.
                        showMessageRes(R.string.unable_to_make_changes_roaming);
                		getNavigator().isActivityVisible(RoamingNumbersScreen.class);
                	}
                } else {
                    showMessageRes(R.string.unable_to_make_changes_roaming);
                    getNavigator().isActivityVisible(RoamingNumbersScreen.class);
                }
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

	/**
	 * Appends rather than replaces, so callers clear roamingNumbers first; a null body shows an
	 * error, a null result also navigates to HomeActivity, and the progress bar is hidden in every
	 * branch.
	 */
	private void loadRoamingNumbers() {

        loadTask = new AsyncTask<Void, Void, ServiceResult<Set<ZangiRoamingNumber>>>() {

            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected ServiceResult<Set<ZangiRoamingNumber>> doInBackground(Void... params) {

                ServiceResult<Set<ZangiRoamingNumber>> result = null;
                try {
                    result = ZangiHttpService.getInstance().getRoamingList(false);
                } catch (IOException e) {
                    Logger.error(TAG, e.getMessage(), e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<Set<ZangiRoamingNumber>> result) {
                super.onPostExecute(result);
                if (result != null) {
                    Set<ZangiRoamingNumber> numbers = result.getBody();
                    if (numbers != null) {
						roamingNumbers.addAll(numbers);
						refreshAdapter();
                        progressBar.setVisibility(View.GONE);
                    } else {
                        showMessageRes(R.string.error_roaming);
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    getNavigator().isActivityVisible(HomeActivity.class);
                    showMessageRes(R.string.error_roaming);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
	}

    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            AlertDialog.Builder alertDialog = null;
            alertDialog = AlertDialogHelper.createBuilder(getActivity());
            alertDialog.setTitle(R.string.title_roaming);
            final ZangiRoamingNumber selected = (ZangiRoamingNumber) adapter.getItem(position);
            // Item 0 toggles by the entry's current state (deactivate when active, activate when
            // not), item 1 edits and item 2 deletes, matching the indices checked below.
            alertDialog.setItems(selected.getActive() ? new CharSequence[]{getText(R.string.deactivate_roaming), getText(R.string.edit), getText(R.string.delete)} : new CharSequence[]{getText
                    (R.string.activate_roaming), getText(R.string.edit), getText(R.string.delete)}, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == 0) {
						// Clearing first lets the reload that follows a successful change start
						// from empty; meanwhile the adapter shows an empty list.
						roamingNumbers.clear();
						if (selected.getActive()) {
                            setRoamingNumberActive("", selected.getRoamingNumber());
                            refreshAdapter();
                        } else {
                            setRoamingNumberActive(selected.getCountryName(), selected.getRoamingNumber());
                            refreshAdapter();
                        }
                    }
                    if (i == 1) {
                        String countryName = selected.getCountryName();
                        Country countryCode = ZangiApplication.getInstance().getZangiCommonStorageService().getConversation(countryName); // the list names countries by ISO code
                        String phoneNumber = selected.getRoamingNumber();
                        Boolean active = selected.getActive();
                        // strip the country dialing code prefix
                        String num = phoneNumber.substring(("" + countryCode.getPhoneCode()).length(), phoneNumber.length());
                        // These preferences hand the country, local number, phone code and active
                        // flag to EditRoamingScreen.
                        getPreferences().putStringAndCommit("putCountry", countryName, true);
                        getPreferences().putStringAndCommit("putNumber", num, true);
                        getPreferences().putStringAndCommit("putZipCode", countryCode.getPhoneCode() + "", true);
                        getPreferences().putBoolean("isActive", active);

                        getNavigator().isActivityVisible(EditRoamingScreen.class);
                        roamingNumbers.clear();
						refreshAdapter();
                    }
                    if (i == 2) {
                        
                        // The delete request and the reset of the stored active number both run on
                        // the background thread; the stored number is cleared only when the
                        // deleted entry was active and the server reported success.
                        new AsyncTask<Void, Void, Boolean> () {

                            @Override
                            protected Boolean doInBackground(Void... params) {

                                String countryName = selected.getCountryName();
                                ServiceResult<String> serviceResult = ZangiHttpService.getInstance().deleteRoamingNumber(countryName, false);
                                Boolean result = false;
                                if (serviceResult != null && serviceResult.isOk()) {
                                    result = true;
                                    if (selected.getActive()) {
                                        getContactManager().putString("ACTIV_ROAMING_NUMBER", "");
                                    }
                                }

                                return result;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                if (result) {
									// Removes only the deleted entry, without a reload.
									roamingNumbers.remove(selected);
									refreshAdapter();
                                } else {
                                    showMessageRes(R.string.unable_to_make_changes_roaming);
                                }
                            }

                        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
                    }
                }
            });

            // The dialog closes on an outside touch, and its width is set to
            // Constants.ALERT_DIALOG_WIDTH after show, once the window exists.
            AlertDialog alertDialog2 = alertDialog.create();
            alertDialog2.setCanceledOnTouchOutside(true);
            alertDialog2.show();
            final android.view.Window window = alertDialog2.getWindow();
            window.setLayout(Constants.ALERT_DIALOG_WIDTH, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    };

    @Override
    public void onPause() {
    	// Emptying the list here forces onResume to reload, and cancelling stops a load whose
    	// result would otherwise be appended later.
    	roamingNumbers.clear();
        loadTask.cancel(true);
        super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // Loads only when the list is empty, so entries are not fetched twice while data is still
        // present.
        if (roamingNumbers.size() == 0) {
            this.loadRoamingNumbers();
        }
    }

	/**
	 * Pushes the current contents of roamingNumbers into the adapter.
	 */
	private void refreshAdapter() {
		adapter.update(roamingNumbers);
	}

}
