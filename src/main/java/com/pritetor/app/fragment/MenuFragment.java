/*
 * Backs the side menu. onActivityCreated reads the title and image string arrays from resources
 * and gives them to a MenuAdapter. A tap on a different entry does four things. It records the
 * entry in curPosition and in the adapter's selectedPosition, and redraws the list. It builds the
 * content fragment that matches positions 0 to 4. It passes that fragment with its title to
 * switchFragment, which swaps the content in the hosting activity and sets its title bar.
 */
package com.pritetor.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pritetor.app.R;
import com.pritetor.app.adapter.MenuAdapter;
import com.pritetor.app.ui.PritetorActivity;

/**
 * Side menu list. Tapping an entry replaces the content fragment in PritetorActivity and updates
 * its title bar.
 */
public class MenuFragment extends ListFragment {
	public MenuAdapter adapter;
	public String[] titles;
	public String[] menu_image;
	public View v;
	/**
	 * Starts at 0, so tapping entry 0 before any other entry counts as no change and does nothing.
	 */
	public int curPosition = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.menu_list, container, false);
		return v;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		titles = getResources().getStringArray(R.array.menu_title);
		menu_image = getResources().getStringArray(R.array.menu_image);

		adapter = new MenuAdapter(titles,menu_image,getActivity());
		setListAdapter(adapter);
	}

	public void setMenuBg() {

	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {

		if (curPosition != position) {
			curPosition = position;
			// The adapter reads selectedPosition to draw the highlight, so it is updated before
			// notifyDataSetChanged redraws the rows.
			adapter.selectedPosition = position;
			
			adapter.notifyDataSetChanged();

			Fragment newContent = null;
			// Positions above 4 leave newContent null: the highlight still moves, but the content
			// and title stay as they were.
			switch (position) {
			case 0:
				newContent = new NewsFragment();
				break;
			case 1:
				newContent = new TopicListFragment();
				break;
			case 2:
				newContent = new MusicListFragment();
				break;
			case 3:
				newContent = new SearchFragment();
				break;
			case 4:
				newContent = new MerchantListFragment();
				break;
			}
			
			if (newContent != null) {
				CharSequence title = titles[position];
				// Entry 0 passes a null title, which switchFragment turns into showing the logo
				// instead of title text.
				if (position == 0) {
					title = null;
				}
				switchFragment(newContent, title);
			}
		}
	}

	/**
	 * Does nothing when detached or when hosted by any activity other than PritetorActivity.
	 */
	private void switchFragment(Fragment fragment, CharSequence title) {
		if (getActivity() == null)
			return;

		if (!(getActivity() instanceof PritetorActivity))
			return;

		PritetorActivity fca = (PritetorActivity) getActivity();
		fca.switchContent(fragment);
		if (title != null) {
			fca.menu_title_logo.setVisibility(View.GONE);
			fca.menu_title_text.setVisibility(View.VISIBLE);
			fca.menu_title_text.setText(title);
		} else {
			fca.menu_title_logo.setVisibility(View.VISIBLE);
			fca.menu_title_text.setVisibility(View.GONE);
		}
	}
}
