/*
 * Lists driver requirements in a RecyclerView, showing each one as a title next to a radio-button
 * icon. bind only draws requirements whose value is boolean: an active icon and a regular font for
 * true, an inactive icon and a light font for false. The list comes from setRequirements, and each
 * bound row is reported to the base adapter.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class RequirementsAdapter extends BaseRecyclerAdapter<RequirementsAdapter.RequirementViewHolder> {
    /**
     * How a requirements list is shown: editable, or read-only for a live order or the history.
     */
    public enum RequirementsMode { PARAMS, STATUS, HISTORY }

    /**
     * The way a number's plus and minus buttons step it.
     */
    public enum StepDirection { ADD, SUB }

    /**
     * Starts empty and is replaced by reference in setRequirements; a null list gives a count of
     * 0.
     */
    private List<Requirement> requirements = new ArrayList<>();

    public RequirementsAdapter() {
        TaxophoneApplication.instance();
    }

    @Override
    public void onBindViewHolder(RequirementViewHolder holder, int position) {
        holder.bind(requirements.get(position), position);
    }

    @NonNull
    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false);
        return new RequirementViewHolder(view);
    }

    public void setRequirements(List<Requirement> requirements) {
        // No change notification is sent here, so the caller must refresh the RecyclerView.
        this.requirements = requirements;
    }

    @Override
    public int getItemCount() {
        return requirements != null ? requirements.size() : 0;
    }

    class RequirementViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup rootView;
        private final TextView titleView;
        private final ImageView iconView;

        RequirementViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.item_requirements_view);
            titleView = itemView.findViewById(R.id.item_requirements_title);
            iconView = itemView.findViewById(R.id.item_requirements_icon);
        }

        /**
         * True selects the regular "sans-serif" family and false the lighter "sans-serif-light",
         * so the chosen option reads heavier.
         */
        private Typeface createTypeface(boolean active) {
            String fontFamilyName = active ? "sans-serif" : "sans-serif-light";
            return Typeface.create(fontFamilyName, Typeface.NORMAL);
        }

        void bind(Requirement requirement, int position) {
            // A null requirement returns before onItemViewBound, so this row is not reported to
            // the base adapter.
            if (requirement == null) return;

            Requirement.Value value = requirement.getValue();
            // Requirements with no value or a non-boolean value are not drawn, and they return
            // before the row is reported.
            if (value == null || value.getValueType() != Requirement.ValueType.BOOL) return;

            titleView.setText(requirement.getName());

            boolean isCurrent = value.getBooleanValue();
            // The active icon is loaded as a drawable through BitmapUtils, while the inactive one
            // is set directly by resource id.
            if (isCurrent) {
                iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_radio_button_active));
            } else {
                iconView.setImageResource(R.drawable.icon_radio_button_inactive);
            }

            titleView.setTypeface(createTypeface(isCurrent));

            RequirementsAdapter.this.onItemViewBound(rootView, position);
        }
    }
}
