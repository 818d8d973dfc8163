/*
 * Puts the avatar list fragment into the main layout's container when the screen is first created.
 */
package com.drameria.qpz.controller;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.drameria.qpz.R;

/**
 * Main screen: the grid of system avatars.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, SystemAvatorListFragment.newInstance()).commit();
		}
	}
}
