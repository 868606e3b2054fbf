/*
 * Supplies the fragments of a view pager whose page count is fixed at construction. Both fragments
 * are created once in the constructor. getItem and the two getters return those same instances, so
 * callers reach the live pages.
 */
package app.landing;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renlavel.ltcsmobile.MainFragment;

public class MainViewPagerAdapter extends FragmentPagerAdapter {
	String tag = "*>MainViewPagerAdapter";
	private int pageCount;
	private MainFragment mainFragment;
	private LandingFragment frontPageFragment;

	public MainViewPagerAdapter(FragmentManager fragmentManager, int pageCount) {
		super(fragmentManager);
		this.pageCount = pageCount;
		mainFragment = new MainFragment();
		frontPageFragment = new LandingFragment();
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "Page " + position;
	}

	@Override
	public Fragment getItem(int position) {
		Log.d(tag, "getItem:" + position);
		// with a single page only the main fragment is shown
		if (getCount() == 1) {
			return mainFragment;
		}
		// With two or more pages, position 0 is the landing fragment and 1 the main fragment. Any
		// higher position yields null.
		if (position != 0) {
			if (position != 1) {
				return null;
			}
			return mainFragment;
		}
		return frontPageFragment;
	}

	public LandingFragment getFrontPageFragment() {
		return frontPageFragment;
	}

	public MainFragment getMainFragment() {
		return mainFragment;
	}
}
