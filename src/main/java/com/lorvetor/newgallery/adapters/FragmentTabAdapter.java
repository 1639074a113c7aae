/*
 * Holds parallel lists of fragments and tab titles filled by addFragment, which a ViewPager reads
 * by position. getItemPosition always returns POSITION_NONE, so each notifyDataSetChanged makes
 * the pager rebuild its pages. replaceFragment works on index 1: it removes that fragment from the
 * FragmentManager synchronously, drops it from both lists and appends the new one, which therefore
 * lands at index 1 only when the adapter held two fragments.
 */
package com.lorvetor.newgallery.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter {

  private final List<Fragment> fragments = new ArrayList<>();
  private final List<String> titles = new ArrayList<>();
  private final FragmentManager fragmentManager;

  public FragmentTabAdapter(FragmentManager fm) {
    super(fm);
    this.fragmentManager = fm;
  }

  @Override
  public int getItemPosition(Object object) {
    return POSITION_NONE;
  }

  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  public void replaceFragment(Fragment fragment, String title) {
    try {
      FragmentTransaction t = fragmentManager.beginTransaction();
      t.remove(fragments.get(1));
      // commitNow removes the old fragment before the list entries change, and the exception from
      // a missing index 1 is caught and printed.
      t.commitNow();
      fragments.remove(1);
      titles.remove(1);
      addFragment(fragment, title);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setSecondTitle(String title) {
    titles.set(1, title);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles.get(position);
  }

  public void addFragment(Fragment fragment, String title) {
    fragments.add(fragment);
    titles.add(title);
  }
}
