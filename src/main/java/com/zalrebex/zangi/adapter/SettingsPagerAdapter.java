/*
 * Supplies the main tab pages: recents, contacts, more and SMS at positions 0 to 3, with the page
 * count fixed by the constructor. Every page fragment is remembered per position so getFragmentAt
 * can return the live instance.
 */
package com.zalrebex.zangi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.contacts.ContactsFragment;
import com.zalrebex.zangi.screens.recent.RecentsFragment;
import com.zalrebex.zangi.screens.settings.more.settings.MoreFragment;
import com.zalrebex.zangi.screens.sms.SmsTabFragment;

public class SettingsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The pager shows this many pages starting from position 0; a count of 3 shows recents,
     * contacts and more.
     */
    private int tabCount;
    private Fragment firstFragment;
    private Fragment secondFragment;
    private Fragment thirdFragment;
    private Fragment fourthFragment;

    public SettingsPagerAdapter(FragmentManager fm, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The state pager can hand back a fragment restored from saved state without calling
        // getItem, so the reference is refreshed here as well; positions outside 0 to 3 are
        // returned untouched.
        Object oldObj =  super.instantiateItem(container, position);
        switch (position) {
            case 0: {
                firstFragment = (Fragment) oldObj;
                break;
            }
            case 1: {
                secondFragment = (Fragment) oldObj;
                break;
            }
            case 2: {
                thirdFragment = (Fragment) oldObj;
                break;
            }

            case 3: {
                fourthFragment = (Fragment) oldObj;
                break;
            }
        }
        return oldObj;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 3 produce null.
        BaseScreenFragment fr = null;
        switch (position) {
            case 0: {
                fr = new RecentsFragment();
                firstFragment = fr;
                break;
            }
            case 1: {
                fr = new ContactsFragment();
                secondFragment = fr;
                break;
            }
            case 2: {
                fr = new MoreFragment();
                thirdFragment = fr;
                break;
            }

            case 3: {
                fr = new SmsTabFragment();
                fourthFragment = fr;
                break;
            }
        }
        return fr;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    /**
     * Returns null for a position that has not been instantiated yet or lies outside 0 to 3.
     */
    public Fragment getFragmentAt(int position) {
        Fragment fragment = null;
        switch (position){
            case 0:
                return firstFragment;
            case 1:
                return secondFragment;
            case 2:
                return thirdFragment;
            case 3:
                return fourthFragment;
        }
        return fragment;
    }

}
