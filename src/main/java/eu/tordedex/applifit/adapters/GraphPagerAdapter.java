/*
 * Feeds a ViewPager from a list of GraphFragment instances and forces every page to be rebuilt
 * whenever the list changes. getItemPosition reports each page as gone, so each
 * notifyDataSetChanged makes the pager call destroyItem. destroyItem removes the old fragment at
 * once, and the pager then builds pages again from the current list. clear removes GraphFragments
 * from the FragmentManager but leaves the list untouched.
 */
package eu.tordedex.applifit.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import eu.tordedex.applifit.fragments.GraphFragment;

import java.util.ArrayList;
import java.util.List;

public class GraphPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<GraphFragment> fragments = new ArrayList<>();
    private boolean removing;
    private FragmentManager fragmentManager;

    public GraphPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later edits to that list change what the
     * pager shows.
     */
    public void setFragments(ArrayList<GraphFragment> fragments) {
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public GraphFragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }


    /**
     * Removes the fragment immediately, allowing state loss.
     * @param container
     * @param position
     * @param object
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        fragmentManager.beginTransaction()
                .remove(fragment).commitNowAllowingStateLoss();
    }

    public void add(GraphFragment fragment) {
        fragments.add(fragment);
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void clear() {

        List<Fragment> fragments = fragmentManager.getFragments();

        if(fragments==null)return;

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        for(Fragment fragment:fragments){

            if(fragment instanceof GraphFragment)
                transaction.remove(fragment);
        }

        // Unlike destroyItem, this commit is scheduled rather than run at once.
        transaction.commitAllowingStateLoss();

    }
}
