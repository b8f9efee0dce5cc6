/*
 * Shows a list of category buttons built from Section objects and keeps at most one of them
 * checked through the shared index mSelectedItem. A tap, or setSelectedItem with a slug, moves
 * that index and rebinds every row so the checked state is redrawn. A tap also forwards the
 * section's data to the OnSectionSelected listener, with the row at position 0 reported as
 * favourites. Sections with id 0 are drawn from local drawables chosen by slug, and the others
 * from icon URLs loaded with Picasso.
 */
package com.lannenia.yovoy.data.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Section;
import com.lannenia.yovoy.fragment.OverviewPieceFragment;
import com.lannenia.yovoy.util.Utils;
import com.lannenia.yovoy.widget.CategoryButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ViewHolder> {

    private final Context context;
    /**
     * Index of the checked row; it starts at 0, so the first row is checked until a tap or
     * setSelectedItem moves it.
     */
    private int mSelectedItem = 0;
    private OverviewPieceFragment.OnSectionSelected mSectionSelectedListener;
    private ArrayList<Section> sectionArrayList;
    public CategoriesAdapter(Context context, ArrayList<Section> sectionArrayList) {
        this.sectionArrayList = sectionArrayList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_item_category,
                        parent,
                        false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // The click listener captures this value and the bind-time position, so both describe the
        // row as it was when bound; a later rebind replaces the listener with fresh values.
        final  int adapterPosition = holder.getAdapterPosition();
        Section section = sectionArrayList.get(adapterPosition);

        final String slug = section.getSlug();
        final long sectionId = section.getId();
        final int columns = section.getAnaquelCols();
        final int rows = section.getAnaquelRows();
        final String backgroundURL = section.getAnaquelImageURL();
        String iconDefault = section.getIconDefault();
        String iconActive = section.getIconActive();
        final String categoryName = section.getName();
        final String alert = section.getAlert();

        holder.categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedItem = adapterPosition;
                if (mSectionSelectedListener != null) {
                    // Position 0 is reported as favourites and passes no section data; every other
                    // row passes its name, slug, id, grid columns and rows, background URL and
                    // alert, with false as the seventh argument.
                    if (position == 0) {
                        mSectionSelectedListener.onFavouritesSelected(false);
                    } else {
                        mSectionSelectedListener.onCategorySelected(categoryName, slug, sectionId, columns, rows, backgroundURL, false, alert);
                    }
                }

                // Rebinding the whole range is what unchecks the previously selected row, because
                // each bind recomputes setChecked against the new index.
                notifyItemRangeChanged(0, sectionArrayList.size());
            }
        });

        // The checked state comes only from mSelectedItem on every bind, so a recycled view never
        // keeps the state of the row it showed before.
        holder.categoryButton.setChecked(adapterPosition == mSelectedItem);

        // An id of 0 marks a section drawn from a bundled drawable looked up by its slug, with the
        // name as text and no URL load.
        if (sectionId == 0) {
            holder.categoryButton.setBackgroundResource(Utils.getCategoryResource(slug));
            holder.categoryButton.setText(categoryName);
        } else {

            // iconDefault and iconActive must be non-null. An empty string falls back to the
            // default drawable.
            if (iconDefault.length() > 0) {
                Picasso.with(context)
                        .load(iconDefault)
                        .error(R.drawable.category_selector_default)
                        .into(holder.categoryButton);
            } else {
                holder.categoryButton.setBackgroundResource(R.drawable.category_selector_default);
                holder.categoryButton.setText(categoryName);
            }

            if (iconActive.length() > 0) {
                // fetch() puts the active icon into Picasso's cache even when the row is not
                // checked, so a later selection can be served from cache; for a checked row the
                // second load into the same view supersedes the default-icon request issued above.
                Picasso.with(context).load(iconActive).fetch();
                // Si la categoria esta seleccionada y tiene icono, coloca la imagen activa
                if (holder.categoryButton.isChecked())
                    Picasso.with(context).load(iconActive).error(R.drawable.category_selector_default).into(holder.categoryButton);
            } else {
                // With no active icon the default selector background is set, even when a default
                // icon URL was loaded above.
                holder.categoryButton.setBackgroundResource(R.drawable.category_selector_default);
            }

        }

    }

    /**
     * Checks the first section whose slug equals the given one and rebinds all rows; an unknown or
     * null slug matches nothing, leaving the selection and the display unchanged. Every section's
     * slug must be non-null, since equals is called on it.
     */
    public void setSelectedItem(String slug) {
        int itemCount = sectionArrayList.size();
        for (int i = 0; i < itemCount; i++) {
            Section section = sectionArrayList.get(i);
            String sectionSlug = section.getSlug();
            if(sectionSlug.equals(slug)) {
                mSelectedItem = i;
                notifyItemRangeChanged(0, itemCount);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return sectionArrayList == null ? 0 : sectionArrayList.size();
    }

    public void setSectionSelectedListener(OverviewPieceFragment.OnSectionSelected sectionSelectedListener) {
        this.mSectionSelectedListener = sectionSelectedListener;
    }

    /**
     * Keeps the caller's list itself, not a copy, and leaves mSelectedItem as it is, so the same
     * index stays checked in the new data.
     */
    public void swapData(ArrayList<Section> sectionArrayList){
        this.sectionArrayList = sectionArrayList;
        notifyDataSetChanged();
    }

    /**
     * Caches the row's CategoryButton so each bind skips the view lookup.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final CategoryButton categoryButton;

        public ViewHolder(View container) {
            super(container);

            categoryButton = (CategoryButton) container.findViewById(R.id.category_button);
        }
    }

}
