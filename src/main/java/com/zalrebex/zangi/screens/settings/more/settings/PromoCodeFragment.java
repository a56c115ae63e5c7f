/*
 * Lets the user type a promo code and redeem it from a done item in the action bar. The done item
 * starts hidden and appears after the first text change. Tapping it calls applyPromoCode, which
 * shows a progress layout and checks the connection. Codes of five characters or fewer are
 * rejected locally; longer ones go to ZangiHttpService.chargeCard on the app executor. The result,
 * handled on the main thread, hides the progress and either goes back with a success message or
 * shows an incorrect-code or no-connection message.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.simusamobi.voip.R;

import java.io.IOException;

public class PromoCodeFragment extends BaseScreenFragment{

    private EditText codeEditText;
    private final String tag = PromoCodeFragment.class.getCanonicalName();
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.promo_code_fragment_menu, menu);
        // setVisible returns the same item, so doneMenuItem holds the hidden done button for the
        // text watcher to reveal.
        doneMenuItem = menu.findItem(R.id.done_button).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }
    private View progressLayout;
    private MenuItem doneMenuItem;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the done button starts redemption; other items go straight to the base class.
        if (item.getItemId() == R.id.done_button) {
            item.setVisible(true);
            applyPromoCode();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.promo_code_fragment, container, false);
        // Without setHasOptionsMenu(true), onCreateOptionsMenu is never called and the done item
        // never exists.
        setHasOptionsMenu(true);
        // The cast requires the host to be an AbstractZangiActivity; a missing action bar only
        // skips the title.
        ActionBar actionBar = ((AbstractZangiActivity)getActivity()).getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(R.string.promo_code_fragment_title);
        }
        this.progressLayout = view.findViewById(R.id.progress_layout);
        this.codeEditText = (EditText)view.findViewById(R.id.code_place_holder);
        this.codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // doneMenuItem is null until the menu is created, so edits made before then leave
                // nothing to show.
                if (doneMenuItem != null && !doneMenuItem.isVisible()) {
                    doneMenuItem.setVisible(true);
                }
            }
        });
        return view;
    }

    private void applyPromoCode() {
        // Progress is shown first and hidden again on each path that returns without starting the
        // request.
        this.progressLayout.setVisibility(View.VISIBLE);
        final String code = this.codeEditText.getText().toString();
        if(!NotificationEngine.getInstance().getConnectionService().isConnected()){
            this.progressLayout.setVisibility(View.GONE);
            this.showMessageRes(R.string.settings_referral_nointernet_alert_text);
            return;
        }
        // Example: "ABC12" (5 characters) is rejected without a request, while "ABC123" (6) is
        // sent.
        if(code.length() > 5){
            new AsyncTask<Void, Void, ServiceResult<Boolean>>() {

                @Override
                protected ServiceResult<Boolean> doInBackground(Void... params) {
                    // An IOException leaves result null, which handleResult reports as a
                    // connection problem.
                    ServiceResult<Boolean> result = null;
                    try {
                        result = ZangiHttpService.getInstance().chargeCard(code, true);
                    } catch (IOException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(ServiceResult<Boolean> result) {
                    // onPostExecute runs on the main thread, where the progress view and messages
                    // may be touched.
                    handleResult(result);
                }

                protected void handleResult(ServiceResult<Boolean> result) {
                    super.onPostExecute(result);
                    progressLayout.setVisibility(View.GONE);
                    if(result != null){
                        if (result.isOk()) {
                            // On success the screen closes before the success message is shown; a
                            // non-ok result keeps the user here with the incorrect-code message.
                            goBack();
                            showMessageRes(R.string.settings_promo_code_success_alert_title);
                        } else {
                            showMessageRes(R.string.settings_promo_code_incorrect_server_alert_text);
                        }
                    }else{
                        showMessageRes(R.string.settings_referral_nointernet_alert_text);
                    }
                }
            }.executeOnExecutor(ZangiApplication.getAppExecutor(), new Void[0]);
        }else{
            this.progressLayout.setVisibility(View.GONE);
            this.showMessageRes(R.string.settings_promo_code_incorrect_server_alert_text);
        }
    }

}
