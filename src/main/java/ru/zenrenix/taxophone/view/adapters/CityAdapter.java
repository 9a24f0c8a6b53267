/*
 * Shows each city of a list as one row of its name, and marks the row of the city that the
 * settings hold as current through the text view's selected state, read afresh at each binding.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import model.City;
import recycler.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.R;
import settings.SettingsHolder;

/**
 * Lists cities by name; the current city is marked.
 */
public class CityAdapter extends BaseRecyclerAdapter<CityAdapter.CityViewHolder> {
    private List<City> m_cities = new ArrayList<>();

    /**
     * Keeps the list passed in, not a copy, and redraws nothing; the rows change at their next
     * binding.
     */
    public void setCities(List<City> cities) {
        m_cities = cities;
    }

    @Override
    public int getItemCount() {
        return m_cities.size();
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_city, parent, false);
        return new CityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CityViewHolder holder, int position) {
        City city = m_cities.get(position);
        holder.m_name.setText(city.getName());
        // The selected state is set on every binding, true or false, so a recycled row never keeps
        // the mark of the city it showed before.
        holder.m_name.setSelected(city.equals(SettingsHolder.getInstance().getCurrentCity()));
        onItemViewBound(holder.itemView, position);
    }

    static class CityViewHolder extends RecyclerView.ViewHolder {
        private final TextView m_name;

        CityViewHolder(View view) {
            super(view);
            m_name = view.findViewById(R.id.item_city_name);
        }
    }
}
