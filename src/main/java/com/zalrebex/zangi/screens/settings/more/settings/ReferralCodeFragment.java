/*
 * Lets the user enter a referral code and, where Constants.canDeleteReferral allows, remove it.
 * The stored code, kept in the contact manager under Constants.referralCodeExtra, picks the
 * starting state: a locked field with an optional delete button, or an editable field with a done
 * button. Both actions check the connection, run ZangiHttpService.addReseller in an AsyncTask on
 * the main task executor, and update storage and the view in onPostExecute on the UI thread. A
 * successful apply stores the code and leaves the screen, and a successful delete clears storage
 * and returns the view to the entry state.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.simusamobi.voip.R;

import java.io.IOException;

public class ReferralCodeFragment extends BaseScreenFragment {

    private EditText codeInput;
    private ImageView doneButton;
    private View progressLayout;
    private TextView descriptionText;
    private final String tag = ReferralCodeFragment.class.getCanonicalName();

    /**
     * Reads the field at click time, so the code sent is whatever the user had typed when done was
     * tapped.
     */
    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String code = codeInput.getText().toString();
            applyReferralCode(code, progressLayout);
        }
    };

    /**
     * The clicked view is the delete button itself; it is passed on so it can be hidden after a
     * successful clear.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearReferralCode(v, progressLayout);
        }
    };

    /**
     * Copied from Constants when the fragment instance is created, so a later change to the
     * constant does not reach this instance.
     */
    private final boolean canDeleteReferral = Constants.canDeleteReferral;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.virtual_network_fragment, container, false);

        codeInput = (EditText) v.findViewById(R.id.code_place_holder);
        progressLayout = v.findViewById(R.id.progress_layout);
        doneButton = (ImageView) v.findViewById(R.id.done_button);
        TextView delete = (TextView) v.findViewById(R.id.delete_view);
        descriptionText = (TextView) v.findViewById(R.id.virtual_network_description);

        String referralCode = getContactManager().getString(Constants.referralCodeExtra, "");
        // The default of an empty string selects the entry state, and any stored code locks the
        // field.
        if (referralCode.length() > 0) {
            codeInput.setText(referralCode);
            codeInput.setEnabled(false);
            doneButton.setVisibility(View.GONE);

            if (canDeleteReferral) {
                delete.setVisibility(View.VISIBLE);
                // Widens the input to the full width of the default display, in pixels.
                int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                codeInput.setTextColor(getResources().getColor(R.color.color_black));
                codeInput.setWidth(width);
            } else
                delete.setVisibility(View.GONE);
        } else {
            codeInput.setEnabled(true);
            delete.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            descriptionText.setText(R.string.settings_referral_incorrect_alert_text);
        }

        doneButton.setOnClickListener(doneClickListener);
        delete.setOnClickListener(deleteClickListener);

        return v;
    }

    /**
     * Shows progress first. Every branch that does not start the request hides it again, and the
     * request hides it in onPostExecute.
     */
    private void applyReferralCode(final String code, final View progressLayout) {
        progressLayout.setVisibility(View.VISIBLE);
        if (NotificationEngine.getInstance().getConnectionService().isConnected() == true) {
            // Codes of five characters or fewer are rejected locally. For example, "AB123" shows
            // the incorrect-code message, while "AB1234" goes to the server.
            if (code.length() > 5) {
                new AsyncTask<Void, Void, ServiceResult<String>>() {
                    @Override
                    protected ServiceResult<String> doInBackground(Void... params) {
                        // An IOException is printed and leaves the result null, which
                        // onPostExecute reports with the same server error text as a refused code.
                        ServiceResult<String> result = null;
                        try {
                            result = ZangiHttpService.getInstance().addReseller(code, false);
                        } catch (IOException e) {
                            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(ServiceResult<String> result) {
                        super.onPostExecute(result);
                        progressLayout.setVisibility(View.GONE);
                        if (result != null) {
                            if (result.isOk()) {
                                // The code is stored before goBack. The success text is formatted
                                // with the response body filled into its placeholder.
                                getContactManager().putString(Constants.referralCodeExtra, code);
                                goBack();
                                String message = String.format(getResources().getString(R.string.settings_referral_success_alert_text), result.getBody());
                                showToast(message);
                            } else {
                                showMessageRes(R.string.settings_referral_incorrect_server_alert_text);
                            }
                        } else {
                            showMessageRes(R.string.settings_referral_incorrect_server_alert_text);
                        }
                    }
                }.executeOnExecutor(ZangiApplication.getMainTaskExecutor());
            } else {
                progressLayout.setVisibility(View.GONE);
                showMessageRes(R.string.settings_referral_incorrect_alert_text);
            }
        } else {
            progressLayout.setVisibility(View.GONE);
            showMessageRes(R.string.settings_referral_nointernet_alert_text);
        }
    }

    private void clearReferralCode(final View delete, final View progressLayout) {
        // Unlike applyReferralCode, this shows progress only after the connection check passes.
        if (NotificationEngine.getInstance().getConnectionService().isConnected() == true) {
            progressLayout.setVisibility(View.VISIBLE);
            new AsyncTask<Void, Void, ServiceResult<String>>() {
                @Override
                protected ServiceResult<String> doInBackground(Void... params) {
                    ServiceResult<String> result = null;
                    try {
                        // The same addReseller call that applies a code, sent here with an empty
                        // code.
                        result = ZangiHttpService.getInstance().addReseller("", false);
                    } catch (IOException e) {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(ServiceResult<String> result) {
                    super.onPostExecute(result);
                    progressLayout.setVisibility(View.GONE);
                    // A null result, from an IOException, shows the server error text, while a
                    // response that is not ok shows the no-internet title.
                    if (result != null) {
                        // On success the view is reset to the same state that onCreateView builds
                        // when no code is stored.
                        if (result.isOk() == true) {
                            getContactManager().putString(Constants.referralCodeExtra, "");
                            codeInput.setEnabled(true);
                            codeInput.setText("");
                            delete.setVisibility(View.GONE);
                            doneButton.setVisibility(View.VISIBLE);
                            descriptionText.setText(R.string.settings_referral_incorrect_alert_text);
                            showMessageRes(R.string.settings_referral_success_alert_title);
                        } else
                            showMessageRes(R.string.settings_referral_nointernet_alert_title);
                    } else {
                        showMessageRes(R.string.settings_referral_incorrect_server_alert_text);
                    }
                }
            }.executeOnExecutor(ZangiApplication.getMainTaskExecutor());
        } else {
            progressLayout.setVisibility(View.GONE);
            showMessageRes(R.string.settings_referral_nointernet_alert_text);
        }
    }
}
