/*
 * Screen that hosts one fragment for a group conversation, with its whole view built in code
 * instead of from a layout file. onCreate builds a vertical layout with a toolbar on top and a
 * fragment container below. It then reads the conversation and a mode from the launching intent
 * and shows either the contacts picker for adding members or the group avatar editor. The
 * toolbar's up arrow behaves like the back button.
 */
package com.zalrebex.zangi.screens.sms.groupchat;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.screens.contacts.ContactsFragment;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.simusamobi.voip.R;

public class GroupAddMemberActivity extends AppModeNotifierActivity {

    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private LinearLayout linearLayout;
    private Conversation zangiConversation;
    private GroupAddMode createEnumTypes = GroupAddMode.ADD_MEMBERS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the mode branch: getView installs the toolbar as the support action bar,
        // which the edit branch then retitles, and creates the container that the fragment is
        // placed into.
        setContentView(getView());

        if (getIntent() != null) {
            zangiConversation = (Conversation) getIntent().getSerializableExtra("conversation");
            // Overwrites the ADD_MEMBERS default whenever an intent exists. A missing "Key" extra
            // gives null, which fails the check below and opens the avatar editor.
            createEnumTypes = (GroupAddMode) getIntent().getSerializableExtra("Key");
        }

        if (createEnumTypes == GroupAddMode.ADD_MEMBERS) {
            ContactsFragment contactsFragment = new ContactsFragment();
            contactsFragment.setScreenMode(ContactsFragment.ContactsMode.GROUP_INFO, zangiConversation);
            // Hands the numbers held in the ConversationManager singleton to the picker, then
            // clears them so a later screen does not pick them up again.
            contactsFragment.setSelectedNumbers(ConversationManager.INSTANCE.getSelectedNumbers());
            ConversationManager.INSTANCE.setSelectedNumbers(null);
            getSupportFragmentManager().beginTransaction().replace(R.id.axmax, contactsFragment).commit();
        } else {
            GroupAvatarEditFragment groupAvatarEditFragment = new GroupAvatarEditFragment();
            groupAvatarEditFragment.setConversation(zangiConversation);
            getSupportFragmentManager().beginTransaction().replace(R.id.axmax, groupAvatarEditFragment).commit();
            getSupportActionBar().setTitle(getResources().getString(R.string.msg_status_info));
        }
    }

    public static enum GroupAddMode {
        ADD_MEMBERS, GROUP_EDIT
    }

    private View getView() {
        linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.color_white));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Adding the app bar before the frame container puts the toolbar above the fragment in the
        // vertical layout.
        createAppBarLayout();

        FrameLayout fragmentContainer = new FrameLayout(this);
        fragmentContainer.setId(R.id.axmax);
        linearLayout.addView(fragmentContainer);

        return linearLayout;
    }

    void createAppBarLayout() {
        appBarLayout = new AppBarLayout(this);
        setTheme(R.style.AppTheme_AppBarOverlay);
        appBarLayout.setBackgroundColor(getResources().getColor(R.color.app_main_color));
        // The toolbar has to be installed first, because the getSupportActionBar calls below
        // depend on setSupportActionBar having run.
        createToolbar();
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        linearLayout.addView(appBarLayout);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sends the up arrow down the same path as the hardware back button; super is still called
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    void createToolbar() {
        toolbar = new Toolbar(this);
        toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay);
        toolbar.setSubtitleTextAppearance(this, R.style.ToolbarSubtitleAppearance);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance);
        appBarLayout.addView(toolbar);
        setSupportActionBar(toolbar);
    }
}
