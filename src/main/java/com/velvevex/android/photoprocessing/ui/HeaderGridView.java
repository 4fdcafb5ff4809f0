/*
 * A GridView that puts header views above its items, each on a row of its own, by wrapping
 * whatever adapter is set in a HeaderAdapter. Each header takes a full row of cells: the first
 * cell holds the header inside a FullWidthLayout measured to the grid's width, and the other cells
 * of that row get invisible fillers. Grid positions past the header cells are shifted back by
 * their count and passed to the wrapped adapter, whose change notifications the wrapper forwards.
 * The header count times columns() sets that shift, so the column count and the header list must
 * agree with what the grid has drawn.
 */
package com.velvevex.android.photoprocessing.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header rows: each header spans a whole row above the adapter's items. The
 * adapter it returns answers null for the header cells and the adapter's items, shifted by the
 * header cells, elsewhere.
 */
public class HeaderGridView extends GridView {

    private final List<View> mHeaders = new ArrayList<View>();
    /**
     * The last value given to setNumColumns, which columns() falls back on.
     */
    private int mRequestedColumns = 1;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view) {
        FullWidthLayout cell = new FullWidthLayout(getContext());
        cell.addView(view);
        mHeaders.add(cell);
        // getAdapter returns the HeaderAdapter set in setAdapter, so the cast holds; with no
        // adapter set yet, the header appears once one is set.
        if (getAdapter() != null) {
            ((HeaderAdapter) getAdapter()).notifyChanged();
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        mRequestedColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Wrapping here means the grid's positions and getAdapter both see the header cells first.
        super.setAdapter(adapter == null ? null : new HeaderAdapter(adapter));
    }

    int columns() {
        int columns = getNumColumns();
        // When the grid reports no positive count, the requested one is used, and the result is at
        // least 1, so the division and modulo in getView never see zero.
        if (columns <= 0) {
            columns = mRequestedColumns;
        }
        return Math.max(columns, 1);
    }

    /** The header's cell, one for each header: as wide as the grid, so the header fills its row. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The header is forced to the grid's measured width minus this cell's padding, so a
            // header placed in one cell spreads across the whole row.
            int width = HeaderGridView.this.getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class HeaderAdapter extends android.widget.BaseAdapter {
        private final ListAdapter mAdapter;

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            // Forwarding these notifications makes the grid refresh when the wrapped adapter's
            // data changes.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        void notifyChanged() {
            notifyDataSetChanged();
        }

        private int headerCells() {
            // For example, 2 headers in 3 columns take 6 cells, so grid position 6 is the wrapped
            // adapter's item 0.
            return mHeaders.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : mAdapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            // Header and filler cells all report the id -1.
            return position < headerCells() ? -1 : mAdapter.getItemId(position - headerCells());
        }

        @Override
        public boolean isEnabled(int position) {
            // Header cells are never enabled, which is also why areAllItemsEnabled returns false.
            return position >= headerCells() && mAdapter.isEnabled(position - headerCells());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // ITEM_VIEW_TYPE_IGNORE keeps header and filler views out of the grid's recycler, so
            // they are never passed as convertView to the wrapped adapter.
            return position < headerCells() ? AdapterView.ITEM_VIEW_TYPE_IGNORE
                    : mAdapter.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // Header cells need no view type of their own because their type is ignored.
            return mAdapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return mAdapter.getView(position - headerCells(), convertView, parent);
            }
            // Integer division picks the header's row; with 3 columns, position 4 is header 1 in
            // column 1, which gets a filler.
            View cell = mHeaders.get(position / columns());
            if (position % columns() != 0) {
                View filler = new View(getContext());
                filler.setVisibility(View.INVISIBLE);
                // The filler copies the header's last laid-out height so the row lines up; before
                // the first layout that height is 0.
                filler.setMinimumHeight(cell.getHeight());
                return filler;
            }
            return cell;
        }
    }
}
