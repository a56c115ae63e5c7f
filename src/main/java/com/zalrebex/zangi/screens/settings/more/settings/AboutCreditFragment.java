/*
 * Shows a static about-credit screen: onCreateView inflates the layout and applies ViewUtils
 * styling to three text views. When Constants.callBackEnabled is off, it removes the call-back
 * section and the p_s_text view.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

public class AboutCreditFragment extends BaseScreenFragment {

    /**
     * Only the screen type is set; unlike the promotion screens, no pending number is set.
     */
    public AboutCreditFragment() {
        setCurrentScreen(ScreenType.ABOUT_CREDIT);
    }

    TextView aboutCreditText;
    TextView aboutZangiOutText;
    TextView aboutCallbackText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.about_credit_layout, container,false);

        aboutCreditText = (TextView) v.findViewById(R.id.about_credit_text);
        aboutZangiOutText = (TextView) v.findViewById(R.id.about_zangi_out_text);
        aboutCallbackText = (TextView) v.findViewById(R.id.about_callback_text);
        ViewUtils.applyStyle(aboutCreditText);
        ViewUtils.applyStyle(aboutZangiOutText);
        ViewUtils.applyStyle(aboutCallbackText);

        // GONE rather than INVISIBLE, so the hidden sections take up no space.
        if (!Constants.callBackEnabled) {
            v.findViewById(R.id.call_back_layout).setVisibility(View.GONE);
            v.findViewById(R.id.p_s_text).setVisibility(View.GONE);
        }
        return v;
    }
}
