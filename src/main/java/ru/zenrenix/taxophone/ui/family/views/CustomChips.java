package ru.zenrenix.taxophone.ui.family.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;

/**
 * A row of chips, one of them selected; the listener hears the id of the chip tapped.
 */
public class CustomChips extends LinearLayout {
    private List<Chip> m_chips = new ArrayList<>();
    private Listener m_listener;

    public interface Listener {
        void onChipSelected(int id);
    }

    /**
     * A chip: its title, its id and whether it is selected.
     */
    public static class Chip {
        private final String m_title;
        private final int m_id;
        private final boolean m_selected;

        public Chip(String title, int id, boolean selected) {
            m_title = title;
            m_id = id;
            m_selected = selected;
        }
    }

    public CustomChips(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setList(List<Chip> chips) {
        m_chips = chips;
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * The id of the chip selected; 0 with none.
     */
    public int getSelectedChip() {
        for (Chip chip : m_chips) {
            if (chip.m_selected) {
                return chip.m_id;
            }
        }
        return 0;
    }

    /**
     * Shows the chips.
     */
    public void refresh() {
        removeAllViews();
        for (Chip chip : m_chips) {
            TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_chip, this, false);
            view.setText(chip.m_title);
            view.setSelected(chip.m_selected);
            view.setOnClickListener(v -> {
                if (m_listener != null) {
                    m_listener.onChipSelected(chip.m_id);
                }
            });
            addView(view);
        }
    }
}
