package com.zalrebex.zangi.screens.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * The registration's last step (ADD_PROFILE_SCREEN): the new user's name, sent to the backend as the profile
 * (ProfileService.updateContactInfo, PROFILE_EDIT); left empty, the profile keeps no name.
 */
public class AddProfileFragment extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RegistrationActivity host = (RegistrationActivity) getActivity();
        host.setTitle(R.string.your_name);
        host.setBackIconVisibility(false);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(getActivity());
        name.setId(R.id.display_name);
        name.setHint(R.string.your_name);
        name.setSingleLine(true);
        root.addView(name);
        Button continueButton = new Button(getActivity());
        continueButton.setId(R.id.continue_btn);
        continueButton.setText(R.string.continue_txt);
        continueButton.setOnClickListener(v -> {
            String[] names = name.getText().toString().trim().split("\\s+", 2);
            if (!names[0].isEmpty()) {
                NotificationEngine.getInstance().getProfileService().updateContactInfo(names[0], names.length > 1 ? names[1] : "", "", false);
            } else { // the login's own-profile load ran before the home screen was up: load the one the backend keeps
                NotificationEngine.getInstance().getProfileService().removeProfile(PhoneNumbers.getDisplayNameOrDefault(""));
            }
            host.finishRegistration();
        });
        root.addView(continueButton);
        return root;
    }
}
