/*
 * Shows the user's free-minutes balance. When the view is created it shows a progress bar and
 * starts a background request to the HTTP service. The result comes back on the UI thread, where
 * the server value is divided by 60 and shown with two decimals. The running task is kept in a
 * field so that onDetach can cancel it before the fragment loses its activity.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.simusamobi.voip.R;

public class FreeMinutesListFragment extends BaseScreenFragment {
    /**
     * The canonical class name serves as both the pending number given to the base screen and the
     * log tag.
     */
    private static final String screenTag = FreeMinutesListFragment.class.getCanonicalName();
    private ProgressBar progressBar;
    private AsyncTask loadTask;
    private TextView minutesText;
    /**
     * Whole value parsed from the server body, kept before the division by 60 that produces the
     * shown figure.
     */
    private long freeMinutes;


    /**
     * Registers this screen's tag and type with the base screen as soon as the fragment is built.
     */
    public FreeMinutesListFragment() {
        setPendingNumber(screenTag);
        setCurrentScreen(ScreenType.FREE_MINUTES_LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_free_minutes, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        minutesText = (TextView) view.findViewById(R.id.free_minutes_count);

        // Runs only after both views are looked up, because the completion code writes to
        // progressBar and minutesText.
        onCreateContactRequested();

        return view;
    }

    /**
     * Makes the spinner visible, then starts the request on the application's shared executor
     * instead of AsyncTask's default serial one.
     */
    private void onCreateContactRequested() {
        progressBar.setVisibility(View.VISIBLE);

        loadTask = new AsyncTask<String, String, ServiceResult<String>>() {
            @Override
            protected ServiceResult<String> doInBackground(String... uris) {
                return fetchMinutes(uris);
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result) {
                applyMinutes(result);
            }

            // The uris argument is ignored; an empty array is passed when the task starts.
            protected ServiceResult<String> fetchMinutes(String... uris) {
                return ZangiHttpService.getInstance().getUserMining(false);
            }

            protected void applyMinutes(ServiceResult<String> result) {
                super.onPostExecute(result);

                progressBar.setVisibility(View.GONE);
                // A null activity means the fragment is detached, and getString would then fail,
                // so the whole update is skipped.
                if (getActivity() != null) {
                    if (result != null) {
                        if (result.getBody() != null) {
                            // Example: body "125.9" parses to 125.9f, the cast truncates it to
                            // 125, 125 / 60.0 = 2.0833, and the text shows "2.08" followed by the
                            // unit string.
                            freeMinutes = (long) Float.parseFloat(result.getBody());
                            double minute = freeMinutes / 60.0;
                            minutesText.setText(String.format("%.2f %s", minute, getString(R.string.min_text_mining)));
                        }
                    } else {
                        // The error message appears only for a null result; a result with a null
                        // body leaves the text unchanged and hides the spinner.
                        showMessageRes(R.string.not_connected_server_error);
                    }
                }
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new String[0]);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        // A cancelled AsyncTask does not call onPostExecute, so no view is touched after the
        // fragment detaches; true also interrupts the worker thread.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(screenTag, "free minutes list clear");
    }
}
