/*
 * Hosts a ViewPager whose pages are OverviewPieceFragment instances, built from a shared list of
 * sections. The pager gets its adapter only when setSectionIds is called. Each page receives its
 * position and the whole list.
 */
package com.lannenia.yovoy.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Section;

import java.util.ArrayList;

public class OverviewPagerFragment extends Fragment {

    private ViewPager mViewPager;

    /**
     * Create a new instance of this Fragment
     *
     * @return a new instance of this Fragment.
     */
    public static OverviewPagerFragment newInstance(){
        return new OverviewPagerFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_product_overview, container, false);

        // The pager stays without an adapter until setSectionIds runs.
        mViewPager =  view.findViewById(R.id.pager);

        return view;
    }

    /**
     * This uses mViewPager, so it must be called after onCreateView. The child fragment manager
     * keeps the pages owned by this fragment.
     */
    public void setSectionIds(ArrayList<Section> sectionArrayList) {
        HelpPagerAdapter helpPagerAdapter =
                new HelpPagerAdapter(getChildFragmentManager(), sectionArrayList);
        mViewPager.setAdapter(helpPagerAdapter);
        mViewPager.setPageMargin(0);
    }

    public static class HelpPagerAdapter extends FragmentStatePagerAdapter {

        final ArrayList<Section> sectionArrayList;

        public HelpPagerAdapter(FragmentManager fm, ArrayList<Section> sectionArrayList){
            super(fm);
            this.sectionArrayList = sectionArrayList;
        }

        @Override
        public int getCount() {
            // The page count is fixed at 9 and does not depend on the list's size.
            return 9;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its position together with the whole list.
            return OverviewPieceFragment.newInstance(position, sectionArrayList);
        }
    }
}
