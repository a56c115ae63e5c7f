/*
 * Shows a list screen of on/off feature flags, one row per flag, each built as a SelectableName
 * from a current Constants value and an upper-case label. The layout is inflated and the save
 * button wired in onCreateView, and the list and adapter are built afterwards in onViewCreated,
 * once the view hierarchy exists. The adapter receives the fragment, the activity and the full row
 * list, and is then attached to the ListFragment's list view. Pressing save shows a short toast
 * asking for an application restart.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalrebex.zangi.adapter.FunctionalitySwitchAdapter;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.items.SelectableName;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class FunctionalitySwitchFragment extends ListFragment {

    /**
     * Created in onViewCreated with this fragment and the host activity, and null until then.
     */
    FunctionalitySwitchAdapter functionalityAdapter;
    /**
     * Rows in display order, rebuilt from scratch on every onViewCreated, so each new view shows
     * the flag values as they are at that moment. It is null before the first call, which is why
     * the save handler checks it.
     */
    List<SelectableName> functionalityItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold a ListView with the id android.R.id.list, because getListView in
        // onViewCreated looks it up and ListFragment throws if no such list is present.
        View v = inflater.inflate(R.layout.app_functionality_switcher, container, false);

        View saveButton = v.findViewById(R.id.save_configurations);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (functionalityItems != null) {
                    functionalityItems.isEmpty();
                }
                // The message is a literal rather than a string resource, so it is not translated.
                Toast.makeText(getActivity(), "Please Restart Application", Toast.LENGTH_SHORT).show();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        functionalityAdapter = new FunctionalitySwitchAdapter(this, getActivity());
        functionalityItems = new ArrayList<>();
        // Each row repeats the same three steps: a new SelectableName, its selected state copied
        // from a Constants flag, and its label set to the flag's name. The boolean is copied once
        // here, so later changes to the flag do not reach a row already built.
        SelectableName selectableName = new SelectableName();
        selectableName.setSelected(Constants.isStickerMarketEnabled);
        selectableName.setName("IS_STICKER_MARKET_ENABLED");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isCallForwardingEnabled);
        selectableName.setName("IS_CALL_FORWARDING_ENABLED");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isMyFreeMinutesEnabled);
        selectableName.setName("IS_MY_FREE_MINUTES_ENABLED");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isGetFreeStickers);
        selectableName.setName("IS_GET_FREE_STICKERS");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isCallHistoryOn);
        selectableName.setName("IS_CALL_HISTORY_ON");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isVideoEnabled);
        selectableName.setName("IS_VIDEO_ENABLED");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isCallBackEnabled);
        selectableName.setName("IS_CALL_BACK_ENABLED");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isCallOutEnabled);
        selectableName.setName("IS_CALL_OUT_ENABLED");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isLowBandwidthEnabled);
        selectableName.setName("IS_LOW_BANDWIDTH_ENABLED");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        // This row always starts unselected instead of reading a flag.
        selectableName.setSelected(false);
        selectableName.setName("IS_VOIP_BLOCKING_ENABLED");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isGettingStartedEnabled);
        selectableName.setName("IS_GETTING_STARTED_ENABLED");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isWhyAppEnabled);
        selectableName.setName("IS_WHY_APP_ENABLED");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.sendRequestByZangiPath);
        selectableName.setName("SEND_REQUEST_BY_ZANGI_PATH");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isRatesInfo);
        selectableName.setName("IS_RATES_INFO");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isRatesInfoActivity);
        selectableName.setName("IS_RATES_INFO_ACTIVITY");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isLanguage);
        selectableName.setName("IS_LANGUAGE");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isAskForInvite);
        selectableName.setName("IS_ASK_FOR_INVITE");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isAudioPin);
        selectableName.setName("IS_AUDIO_PIN");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isFb);
        selectableName.setName("IS_FB");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.canDeleteReferral);
        selectableName.setName("CAN_DELETE_REFERRAL");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        // Like the VoIP blocking row, the referral row always starts unselected.
        selectableName.setSelected(false);
        selectableName.setName("IS_REFERRAL");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isPasswordEnableInRegistration);
        selectableName.setName("IS_PASSWORD_ENABLE_IN_REGISTRATION");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isPromoCode);
        selectableName.setName("IS_PROMO_CODE");
        functionalityItems.add(selectableName);
        selectableName = new SelectableName();
        selectableName.setSelected(Constants.isNotifyWhoJoins);
        selectableName.setName("IS_NOTIFY_WHO_JOINS");
        functionalityItems.add(selectableName);
        // The adapter gets the complete list of 24 rows before it is attached.
        functionalityAdapter.setItems(functionalityItems);
        // getListView works here because onViewCreated runs after onCreateView has returned the
        // inflated layout.
        getListView().setAdapter(functionalityAdapter);
    }
}
