/*
 * Shows the web desk screen, whose scan-code row opens CaptureCameraActivity after a permission
 * check.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CaptureCameraActivity;
import com.simusamobi.voip.R;

import java.util.ArrayList;

public class WebDeskFragment extends BaseScreenFragment {

    /**
     * File paths under ZangiServiceImpl.ROOT_DIR, built when the fragment is created. The first
     * names the gzip form of the second.
     */
    public String suUserDataGzPath = ZangiServiceImpl.ROOT_DIR + "/suuserdata.txt.gz";
    public String suUserDataPath = ZangiServiceImpl.ROOT_DIR + "/suuserdata.txt";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.web_desk_layout, container, false);
        RelativeLayout scanCodeContainer = v.findViewById(R.id.scan_code_container);

        // checkPermissions is called with 1002. The activity starts on one of two paths: at once
        // when the call returns true, or later when the callback reports isPermissionOk.
        scanCodeContainer.setOnClickListener(view -> {
            Boolean result = PermissionHelper.checkPermissions(getContext(), 1002, true, new PermissionHelper.PermissionCallback() {
                @Override
                public void onResult(ArrayList<Pair<String, Boolean>> permissions, boolean isPermissionOk) {
                    if (isPermissionOk) {
                        startActivity(new Intent(getActivity(), CaptureCameraActivity.class));
                    }
                }
            });
            if (result) {
                startActivity(new Intent(getActivity(), CaptureCameraActivity.class));
            }
        });

        return v;
    }

    /**
     * Only calls the superclass and adds nothing to it.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
