/*
 * Links a TabHost and a ViewPager so that choosing a tab switches the page and swiping a page
 * selects the matching tab. Each page is a new StickersListFragment that receives the name of the
 * StickersTabInfoItem at its position. addTab attaches a tab with empty placeholder content and
 * records a TabInfo and an instantiated fragment. Pages shown by the pager, however, come from
 * getItem. getCount is fixed at 2, so stickerTabs needs at least two entries. Because
 * getItemPosition always reports POSITION_NONE, every notifyDataSetChanged rebuilds all pages.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.http.StickersTabInfoItem;
import com.simusamobi.voip.R;

import java.util.ArrayList;

public class StickersPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
	private final TabHost tabHost;
	private final ViewPager viewPager;
	private final ArrayList<TabInfo> tabInfos = new ArrayList<TabInfo>();
	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();	
	Context context;
	ArrayList<StickersTabInfoItem> stickerTabs;
	public StickersPagerAdapter(FragmentManager fm, ArrayList<StickersTabInfoItem> stickers, Context con, TabHost host, ViewPager viewPager) {
		super(fm);
		stickerTabs = stickers;
		context = con;
		tabHost = host;
		this.viewPager = viewPager;
		this.tabHost.setOnTabChangedListener(this);
		this.viewPager.setOnPageChangeListener(this);
		// Keeps one page on each side of the current one alive.
		this.viewPager.setOffscreenPageLimit(1);
	}

	public void addTab(final TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		// The tab's own content is an empty view, since the ViewPager shows the real page.
		tabSpec.setContent(new PlaceholderTabContentFactory(context));
		String tag = tabSpec.getTag();
		TabInfo info = new TabInfo(tag, clss, args);
		tabInfos.add(info);
		tabHost.addTab(tabSpec);
		fragments.add(Fragment.instantiate(context, info.tabClass.getName(), info.args));
		notifyDataSetChanged();
		// After each added tab, focus returns to the first tab.
		tabHost.getTabWidget().focusCurrentTab(0);
	}

	@Override
	public Fragment getItem(int i) {
		StickersListFragment classFragment = new StickersListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("SELECTION_TAB_LIST", stickerTabs.get(i).getName());
		classFragment.setArguments(bundle); 
		return classFragment;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Gives titles such as "Section 1" for position 0 and "Section 2" for position 1.
		return "Section " + (position + 1);
	}

	@Override
	public void onPageScrolled(int i, float v, int i2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab widget from taking focus while the current tab changes.
		TabWidget widget = tabHost.getTabWidget();
		int oldFocusability = widget.getDescendantFocusability();
		// Focus handling is blocked only while the current tab is set, then restored to its
		// earlier setting.
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		tabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
	}
	

	
	@Override
	public void onPageScrollStateChanged(int i) {

	}

	@Override
	public void onTabChanged(String tabId) {
		int position = tabHost.getCurrentTab();
		viewPager.setCurrentItem(position);
		// Every indicator is first reset to the secondary text color, then the current one is
		// painted in the main color. Each tab indicator must contain an R.id.indicator_text
		// TextView.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.indicator_text);
			tv.setTextColor(context.getApplicationContext().getResources().getColor(R.color.color_black_sub_text_color));
		}
		TextView tv = (TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(R.id.indicator_text);
		tv.setTextColor(context.getApplicationContext().getResources().getColor(R.color.app_main_color));
		
	}

	static final class TabInfo {
		private final String tag;
		private final Class<?> tabClass;
		private final Bundle args;

		TabInfo(String _tag, Class<?> _class, Bundle _args) {
			tag = _tag;
			tabClass = _class;
			args = _args;
		}
	}

	static class PlaceholderTabContentFactory implements TabHost.TabContentFactory {
		private final Context context;

		public PlaceholderTabContentFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			// A zero-size blank view that acts only as the content each TabSpec requires.
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}
	
    @Override
    public int getItemPosition (Object object){
        // Makes the pager treat every existing page as gone, so each page is recreated on a data
        // change.
        return POSITION_NONE;
    }

}
