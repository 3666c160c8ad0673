/*
 * Shows the pages of the ActivityColourPicker that hosts it. It inflates fragment_sample, and once
 * those views exist it gives their ViewPager the activity's pager adapter, so the pages and their
 * titles come from the activity and not from this fragment.
 */
package de.bravemex.android.clockwidget.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.bravemex.android.clockwidget.R;
import de.bravemex.android.clockwidget.settings.ActivityColourPicker;

/**
 * Shows the colour picker's pages in a ViewPager whose tab strip shows the page titles.
 */
public class SlidingTabsBasicFragment extends Fragment {
	private ViewPager viewPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sample, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This only works after onCreateView, because it looks up the pager in the view inflated
		// there. The cast means the fragment may only be attached to an ActivityColourPicker;
		// under any other activity it throws ClassCastException.
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		viewPager.setAdapter(((ActivityColourPicker) getActivity()).pagerAdapter);
	}

	/**
	 * Returns null until onViewCreated has run.
	 */
	public ViewPager getViewPager() {
		return viewPager;
	}
}
