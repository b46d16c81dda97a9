/*
 * A placeholder page that inflates the group layout and applies the app typeface to it.
 */
package com.wellaria.agendaku;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellaria.agendaku.tools.GeneralTools;

/**
 * The group page of SectionDrawerFragmentPagerAdapter. It shows only its title.
 */
public class GroupFragment extends Fragment {

	public static Fragment newInstance(Context ctx) {
		GroupFragment f = new GroupFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root parameters are not resolved against the
		// pager's container.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_group, null);
		GeneralTools.setTypeFace(root, getActivity().getAssets());
		return root;
	}
}
