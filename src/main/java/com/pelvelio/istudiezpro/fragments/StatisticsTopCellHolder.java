/*
 * Holds the views of the statistics top cell: two areas, each with a value text and a description
 * text. All of them are looked up by id once in the constructor, so code that fills the cell works
 * with these fields instead of searching the view again.
 */
package com.pelvelio.istudiezpro.fragments;

import android.view.View;
import android.widget.TextView;

import com.pelvelio.istudiezpro.R;

class StatisticsTopCellHolder extends RecyclerViewAdapter.BaseTopCellHolder {
    View mArea1;
    View mArea2;
    TextView mValue1Text;
    TextView mValue1Descr;
    TextView mValue2Text;
    TextView mValue2Descr;

    public StatisticsTopCellHolder(View itemView) {
        super(itemView);
        mArea1 = itemView.findViewById(R.id.statistics_area1);
        mArea2 = itemView.findViewById(R.id.statistics_area2);
        mValue1Text = (TextView)itemView.findViewById(R.id.statistics_val_1);
        mValue1Descr = (TextView)itemView.findViewById(R.id.statistics_descr_1);
        mValue2Text = (TextView)itemView.findViewById(R.id.statistics_val_2);
        mValue2Descr = (TextView)itemView.findViewById(R.id.statistics_descr_2);
    }
}
