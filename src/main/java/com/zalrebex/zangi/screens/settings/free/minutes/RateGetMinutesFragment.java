/*
 * Offers a button that first records a rating on the server and then opens the app's store page. A
 * click runs the rating request on the application's executor. When it finishes on the UI thread,
 * a body whose string form is "true" opens the store listing for this package, and any other
 * outcome shows a server error message.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.simusamobi.voip.R;

public class RateGetMinutesFragment extends BaseScreenFragment  {
    private static final String screenTag = RateGetMinutesFragment.class.getCanonicalName();
    private Button rateButton;
    private TextView freeMinutesText;

    public RateGetMinutesFragment() {
        setPendingNumber(screenTag);
        setCurrentScreen(ScreenType.RATE_GET_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rate_get_fragment, container, false);

        rateButton = (Button) view.findViewById(R.id.rate_get_button);
        freeMinutesText = (TextView) view.findViewById(R.id.free_minutes_text_id);

        // The click does not open the store directly; the store page opens only after the server
        // has accepted the rating.
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClose();
            }
        });

        return view;
    }

    /**
     * The store URL ends with this app's own package name, taken from the hosting activity, so it
     * points at whatever package the app was built as.
     */
    private void onCreateContactRequested() {
        Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
        Intent intent  = new Intent(Intent.ACTION_VIEW, uri);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("TAB MORE", e.getMessage());
        }
    }

    /**
     * Fires the rating request and returns at once; all further work happens in the task's
     * completion code on the UI thread.
     */
    private void onClose() {
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            // Holds the same result that doInBackground returns, on this one task instance.
            ServiceResult<Boolean> rateResult;

            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                return fetchRate(params);
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                handleRateResult(result);
            }

            protected ServiceResult<Boolean> fetchRate(Void... params) {
                // The rating call runs on the executor thread, so it does not block the UI.
                rateResult = ZangiHttpService.getInstance().rateUser(false);
                return rateResult;
            }

            protected void handleRateResult(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                if (result != null && result.getBody() != null) {
                    // The test compares string forms: a Boolean.TRUE body gives "true" and passes,
                    // while false or any other value falls to the error message.
                    if (result.getBody().toString().equals("true")) {
                        onCreateContactRequested();

                    } else {
                        showMessageRes(R.string.not_connected_server_error);
                    }
                } else {
                    // A missing result or an empty body is handled the same way as a rejected
                    // rating.
                    showMessageRes(R.string.not_connected_server_error);
                }
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
        return;
    }
}
