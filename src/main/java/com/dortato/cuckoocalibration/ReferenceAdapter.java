/*
 * Shows a list of ReferenceListItem entries that mixes section titles with reference rows.
 * getItemViewType tells the list which of the two layouts a position uses. getView then builds
 * that layout and fills it from the item. Reference rows get the name, beats per hour, beats per
 * minute, period and a selection mark; title rows get only the name.
 */
package com.dortato.cuckoocalibration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dortato.cuckoocalibration.models.ReferenceListItem;

import java.util.List;

public class ReferenceAdapter extends ArrayAdapter<ReferenceListItem> {

    /**
     * View type ids must lie in 0 to getViewTypeCount() - 1, so they are 0 and 1 and the count is
     * 2.
     */
    private static final int REFERENCE = 0;
    private static final int TITLE = 1;
    private static final int AMOUNT = 2;
    private Context context;
    private int resource;

    public ReferenceAdapter(Context context, int resource, List<ReferenceListItem> list) {
        super(context, resource, list);
        this.context = context;
        this.resource = resource;
    }

    @Override
    public int getViewTypeCount() {
        return AMOUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isTitle() ? TITLE : REFERENCE;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        int viewType = getItemViewType(position);
        switch (viewType) {
            case REFERENCE:
                convertView = layoutInflater.inflate(R.layout.reference_adapter, parent, false);

                TextView name = convertView.findViewById(R.id.ref_name);
                name.setText(getItem(position).name());

                TextView bph = convertView.findViewById(R.id.ref_bph_text);
                // The beats per hour, beats per minute and period values are shown as their
                // toString text.
                bph.setText(getItem(position).bph().toString());

                TextView bpm = convertView.findViewById(R.id.ref_bpm_text);
                bpm.setText(getItem(position).bpm().toString());

                TextView period = convertView.findViewById(R.id.ref_period_text);
                period.setText(getItem(position).period().toString());

                ImageView selected = convertView.findViewById(R.id.ref_selected);

                // Unselected rows use GONE rather than INVISIBLE for the mark, so it takes no
                // space.
                int showSelected = getItem(position).isSelected() ?
                        View.VISIBLE : View.GONE;
                selected.setVisibility(showSelected);
                break;

            case TITLE:
                convertView = layoutInflater.inflate(R.layout.reference_title_adapter, parent, false);
                TextView title = convertView.findViewById(R.id.title);
                title.setText(getItem(position).name());
                break;

        }
        return convertView;
    }
}
