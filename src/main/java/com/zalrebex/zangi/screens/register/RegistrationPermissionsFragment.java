/*
 * Shows one registration screen that asks for storage or contacts permission or announces an
 * automatic PIN success, chosen by an action passed in the arguments under reg_permisison_id.
 * onCreateView picks the header, image and text for that action. The Continue click runs the
 * matching permission check before the host moves on, to ADD_PROFILE_SCREEN or, after a PIN
 * success without contacts permission, to the contacts permission screen.
 */
package com.zalrebex.zangi.screens.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.services.impl.ContactsServiceImpl;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

public class RegistrationPermissionsFragment extends BaseScreenFragment {
    private ImageView permissionImageView;
    private TextView headerView;
    private TextView descriptionView;
    private Button continueButton;
    /**
     * Action read from the arguments; it decides both the content shown and what Continue does.
     */
    private RegistrationActivity.RegistrationAction permissionScreen;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.registration_permissions, container, false);

        onCreateContactRequested().setToolbarVisibility(true);
        onCreateContactRequested().setBackIconVisibility(false);

        continueButton = (Button) rootView.findViewById(R.id.continue_btn);
        headerView = (TextView) rootView.findViewById(R.id.header_tv);
        descriptionView = (TextView) rootView.findViewById(R.id.permission_desc);
        permissionImageView = (ImageView) rootView.findViewById(R.id.permission_image);
        continueButton.setOnClickListener(actionClickListener);
        ViewUtils.setButtonBackgroundColors(continueButton, getActivity(), R.color.app_main_color, R.color.app_main_color_transparent_50);

        Bundle args = getArguments();
        if(args != null) {
            permissionScreen = (RegistrationActivity.RegistrationAction)args.getSerializable("reg_permisison_id");

            // Actions other than the three listed keep the layout's default content.
            switch (permissionScreen) {
                case STORAGE_PERMISSION_SCREEN:
                    setPermissionContent(getResources().getString(R.string.permission_storage_title), R.drawable.storage_permission, getResources().getString(R.string.permission_storage));
                    break;
                case CONTACTS_PERMISSION_SCREEN:
                    setPermissionContent(getResources().getString(R.string.permission_contact_title), R.drawable.contacts_permission, getResources().getString(R.string.permission_contact));
                    break;
                case AUTO_PIN_SUCCESS_SCREEN:
                    setPermissionContent(getResources().getString(R.string.reg_congratulations_title), R.drawable.congratulations, getResources().getString(R.string.reg_congratulations_text));
                    break;
            }
        }

        return rootView;
    }

    /**
     * Casts the hosting activity to RegistrationActivity, so this fragment must be attached to
     * that activity.
     */
    public RegistrationHost onCreateContactRequested() {
        return (RegistrationActivity) getActivity();
    }

    public void setPermissionContent(String header, int picId, String description) {
        headerView.setText(header);
        permissionImageView.setImageResource(picId);
        descriptionView.setText(description);
    }

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (permissionScreen) {
                case STORAGE_PERMISSION_SCREEN:
                    // With storage permission 1007 already granted the host moves on at once;
                    // otherwise the request callback moves on whatever the answer, since isResult
                    // is not read.
                    if(PermissionHelper.checkPermissionOrRequest(getContext(), 1007, (list, isResult) -> ((RegistrationActivity)getActivity()).show(RegistrationActivity.RegistrationAction.ADD_PROFILE_SCREEN))) {
                        onCreateContactRequested().show(RegistrationActivity.RegistrationAction.ADD_PROFILE_SCREEN);
                    }
                    break;
                case CONTACTS_PERMISSION_SCREEN:
                    // For contacts permission 1006, the content observer is registered only when
                    // permission is granted, but the profile screen follows either way.
                    if(PermissionHelper.checkPermissionOrRequest(getContext(), 1006, (list, isResult) -> {
                        if (isResult) {
                            ((ContactsServiceImpl)NotificationEngine.getInstance().getContactService()).registerContentObserver();
                        }
                        ((RegistrationActivity)getActivity()).show(RegistrationActivity.RegistrationAction.ADD_PROFILE_SCREEN);
                    })) {
                        onCreateContactRequested().show(RegistrationActivity.RegistrationAction.ADD_PROFILE_SCREEN);
                    }
                    break;
                case AUTO_PIN_SUCCESS_SCREEN:
                    // After an automatic PIN success, contacts permission is checked without a
                    // request. If it is granted, the observer is registered and the host goes to
                    // the profile screen; otherwise the host routes to the contacts permission
                    // screen first.
                    if(PermissionHelper.checkPermission(getActivity(), 1006, false, null)) {
                        ((ContactsServiceImpl)NotificationEngine.getInstance().getContactService()).registerContentObserver();
                        onCreateContactRequested().show(RegistrationActivity.RegistrationAction.ADD_PROFILE_SCREEN);
                    } else {
                        onCreateContactRequested().show(RegistrationActivity.RegistrationAction.CONTACTS_PERMISSION_SCREEN);
                    }
                    break;
            }
        }
    };
}
