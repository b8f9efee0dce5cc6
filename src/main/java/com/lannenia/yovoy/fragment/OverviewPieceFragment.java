/*
 * Builds one page of a paged overview screen. The page index picks one of nine layouts. Each
 * Section in the argument list is matched to the view in that layout whose plain tag equals the
 * section's slug. A matched view gets the section's id, column and row counts, background image
 * URL, name and alert stored as keyed tags. When that view is tapped, onClick reads the tags back
 * and passes them to the hosting activity through OnSectionSelected. The host must implement that
 * interface because onAttach throws otherwise, and the listener is cleared on detach.
 */
package com.lannenia.yovoy.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Section;

import java.util.ArrayList;

public class OverviewPieceFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument key for the page index; the section list is stored under the literal key
     * "section_list" in both newInstance and onCreateView.
     */
    private static final String KEY_POSITION = "position";

    private OnSectionSelected mListener;

    /**
     * Contract the hosting activity must fulfil: this fragment always passes true for fromOverview
     * and for overview, so the host can tell these calls came from the overview pages.
     */
    public interface OnSectionSelected {
        void onFavouritesSelected(boolean fromOverview);
        void onCategorySelected(String sectionName, String sectionSlug,
                                long categoryId, int cols, int rows,
                                String imgBackgroundURL, boolean overview,
                                String alert);
    }

    public OverviewPieceFragment() {
    }

    /**
     * Puts the page index and sections in the arguments Bundle rather than fields, so a
     * framework-recreated fragment still finds them in onCreateView.
     */
    public static OverviewPieceFragment newInstance(int position,
                                                    ArrayList<Section> sectionArrayList) {
        OverviewPieceFragment fragment = new OverviewPieceFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        args.putParcelableArrayList("section_list", sectionArrayList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time, so onClick never needs to check the listener's type.
        if (activity instanceof OnSectionSelected) {
            mListener = (OnSectionSelected) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnSectionSelected");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference makes onClick's null check drop any tap that arrives after the
        // fragment is detached.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        int position = bundle.getInt(KEY_POSITION);
        // Unchecked cast; it holds only because newInstance stored a parcelable ArrayList of
        // Section under this key.
        ArrayList<Section> sectionArrayList = (ArrayList<Section>) bundle.get("section_list");

        // Positions 0 to 8 select pages one to nine in order; for example, position 2 inflates
        // page three.
        int layoutId = 0;
        switch (position) {
            case 0:
                layoutId = R.layout.fragment_product_overview_page_one;
                break;
            case 1:
                 layoutId = R.layout.fragment_product_overview_page_two;
                break;
            case 2:
                layoutId = R.layout.fragment_product_overview_page_three;
                break;
            case 3:
                layoutId = R.layout.fragment_product_overview_page_four;
                break;
            case 4:
                layoutId = R.layout.fragment_product_overview_page_five;
                break;
            case 5:
                layoutId = R.layout.fragment_product_overview_page_six;
                break;
            case 6:
                layoutId = R.layout.fragment_product_overview_page_seven;
                break;
            case 7:
                layoutId = R.layout.fragment_product_overview_page_eight;
                break;
            case 8:
                layoutId = R.layout.fragment_product_overview_page_nine;
                break;
        }

        View view = inflater.inflate(layoutId, container, false);
        // Tags and click handling for section views are set before the page-specific images are
        // wired, so every page gets section taps regardless of which images it contains.
        setTags(view, sectionArrayList);

        // Only page one holds the favourites image, which onClick turns into
        // onFavouritesSelected(true).
        if (layoutId == R.layout.fragment_product_overview_page_one) {
            ImageView ivFavourites = (ImageView) view.findViewById(R.id.iv_favoritos);
            ivFavourites.setOnClickListener(this);
        }

        // Pages three to six each hold two advert images. They are registered so that onClick
        // catches them in the advert cases and consumes the tap without calling the listener,
        // instead of reaching the default section branch.
        if (layoutId == R.layout.fragment_product_overview_page_three) {
            ImageView ivAdvertOne = (ImageView) view.findViewById(R.id.iv_ad_one);
            ImageView ivAdvertTwo = (ImageView) view.findViewById(R.id.iv_ad_two);

            ivAdvertOne.setOnClickListener(this);
            ivAdvertTwo.setOnClickListener(this);
        }

        if (layoutId == R.layout.fragment_product_overview_page_four) {
            ImageView ivAdvertOne = (ImageView) view.findViewById(R.id.iv_ad_three);
            ImageView ivAdvertTwo = (ImageView) view.findViewById(R.id.iv_ad_four);

            ivAdvertOne.setOnClickListener(this);
            ivAdvertTwo.setOnClickListener(this);
        }

        if (layoutId == R.layout.fragment_product_overview_page_five) {
            ImageView ivAdvertOne = (ImageView) view.findViewById(R.id.iv_ad_five);
            ImageView ivAdvertTwo = (ImageView) view.findViewById(R.id.iv_ad_six);

            ivAdvertOne.setOnClickListener(this);
            ivAdvertTwo.setOnClickListener(this);
        }

        if (layoutId == R.layout.fragment_product_overview_page_six) {
            ImageView ivAdvertOne = (ImageView) view.findViewById(R.id.iv_ad_seven);
            ImageView ivAdvertTwo = (ImageView) view.findViewById(R.id.iv_ad_eight);

            ivAdvertOne.setOnClickListener(this);
            ivAdvertTwo.setOnClickListener(this);
        }

        return view;
    }

    /**
     * Walks every section and looks up the first view under the page whose plain tag equals the
     * slug. Sections with no such view on this page are skipped. The slug stays as the plain tag,
     * and the other values go into separate keyed tags, so onClick can recover all of them from
     * the tapped view alone.
     */
    private void setTags(View view, ArrayList<Section> sectionArrayList) {
        for (int i = 0; i < sectionArrayList.size(); i++) {
            Section section = sectionArrayList.get(i);

            String slug = section.getSlug();
            long sectionId = section.getId();
            int cols = section.getAnaquelCols();
            int rows = section.getAnaquelRows();
            String imageBackgroundURL = section.getAnaquelImageURL();
            View v = view.findViewWithTag(slug);
            String name = section.getName();
            String alert = section.getAlert();
            if (v != null) {
                v.setTag(R.id.section_id, sectionId);
                v.setTag(R.id.section_columns, cols);
                v.setTag(R.id.section_rows, rows);
                v.setTag(R.id.section_background, imageBackgroundURL);
                v.setTag(R.id.section_name, name);
                v.setTag(R.id.section_alert, alert);

                // Only views that matched a section get this listener, so each of them carries a
                // section_id tag when tapped.
                v.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A null listener means the fragment is detached, and the tap is ignored.
        if (mListener != null) {
            switch (v.getId()) {
                case R.id.iv_favoritos:
                    mListener.onFavouritesSelected(true);
                    break;
                case R.id.iv_ad_one:
                case R.id.iv_ad_two:
                case R.id.iv_ad_three:
                case R.id.iv_ad_four:
                case R.id.iv_ad_five:
                case R.id.iv_ad_six:
                case R.id.iv_ad_seven:
                case R.id.iv_ad_eight:
                    break;
                // Any other clicked view is treated as a section view. If it lacks a section_id
                // tag, the coming-soon message is shown instead of opening a category.
                default:
                    Object sectionObj = v.getTag(R.id.section_id);
                    if (sectionObj != null) {
                        // The unboxing casts rely on setTags having stored a long and two ints,
                        // which autobox to Long and Integer.
                        long sectionId = (long) sectionObj;
                        int cols = (int) v.getTag(R.id.section_columns);
                        int rows = (int) v.getTag(R.id.section_rows);
                        String imageBackgroundURL = (String) v.getTag(R.id.section_background);
                        // The slug is read from the plain tag because setTags matched the view by
                        // it and never overwrote it.
                        String sectionSlug = (String) v.getTag();
                        String sectionName = (String) v.getTag(R.id.section_name);
                        String alert = (String) v.getTag(R.id.section_alert);

                        mListener.onCategorySelected(sectionName, sectionSlug, sectionId,
                                cols, rows, imageBackgroundURL, true, alert);

                    } else {
                        showSnackError(R.string.comming_soon);
                    }
                    break;
            }
        }
    }
}
