/*
 * Backs a fragment pager with a caller-supplied list of fragments, returning them by position and
 * reporting the list size as the page count; the list is held by reference, not copied.
 */
package cn.net.welvatro.dlnationtax.view.news;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 新闻页卡适配器
 */
public class NewsGroupAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> fragmentsList;

	public NewsGroupAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragmentsList = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentsList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentsList.size();
	}
}
