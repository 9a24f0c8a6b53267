/*
 * Lists interface languages and shows each under its own-language name. getLanguageTitle builds
 * each title from the locale's display name in that same locale. Three codes get a fixed name
 * instead, SYSTEM and DEFAULT entries get a resource string, and the first letter is then
 * upper-cased. Each holder picks its colouring once, from LocaleManager, when it is created:
 * either by item type or by whether the item is the selected language. In both modes the base
 * adapter's row hook runs only for ordinary rows.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import locale.LocaleManager;
import language.LanguageItem;

/**
 * Адаптер для отображения в {@link RecyclerView} списка доступных языков интерфейса.
 */
public class LanguageAdapter extends BaseRecyclerAdapter<LanguageAdapter.LanguageViewHolder> {
    /**
     * Application context, used for strings and colours so that binding does not depend on the
     * parent view's context.
     */
    private final Context context = TaxophoneApplication.instance();
    private List<LanguageItem> languages = new ArrayList<>();

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position) {
        holder.bind(languages.get(position), position);
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_item_lang, parent, false);

        return new LanguageViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return languages.size();
    }

    /**
     * Установить список доступных языков интерфейса для отображения в {@link RecyclerView}
     *
     * @param languages список доступных языков интерфейса приложения
     */
    public void setLanguages(List<LanguageItem> languages) {
        // Keeps the caller's list itself and redraws every row.
        this.languages = languages;

        notifyDataSetChanged();
    }

    private String getLanguageTitle(LanguageItem language) {
        // Gives the name in its own language; for example, code "de" gives "Deutsch" rather than
        // "German".
        Locale locale = new Locale(language.getCode());
        String title = locale.getDisplayName(locale);

        // These fixed titles replace the platform's name for these codes; the type switch below
        // can still replace them.
        if (language.getCode().equals("tg")) {
            title = "тоҷикӣ";
        } else if (language.getCode().equals("tt")) {
            title = "Татарча";
        } else if (language.getCode().equals("ab")) {
            title = "Аҧсуа бызшәа";
        }

        switch (language.getType()) {
            case SYSTEM:
                // SYSTEM ignores the computed name entirely.
                title = context.getString(R.string.provider_locale_system_lang);
                break;
            case DEFAULT:
                // DEFAULT keeps the computed name as the format argument of the resource string.
                title = context.getString(R.string.provider_locale_default_lang, title);
                break;
        }

        // Upper-cases only the first character, so "français" becomes "Français". An empty title
        // would make substring(0, 1) throw.
        return title.substring(0, 1).toUpperCase() + title.substring(1);
    }

    /**
     * {@link LanguageViewHolder} предоставляет доступ к дочерним {@link android.view.View}
     * для элемента списка доступных языков.
     */
    class LanguageViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup itemView;
        private final TextView titleView;
        private final boolean useTypeColors;

        /**
         * Конструктор {@link LanguageViewHolder}.
         *
         * @param view {@link View} в которой находятся дочернии {@link View} для отображения списка доступных языков.
         */
        LanguageViewHolder(View view) {
            super(view);

            itemView = (ViewGroup) view.findViewById(R.id.item_lang_view);
            titleView = (TextView) view.findViewById(R.id.item_lang_title);

            // Read once per holder, so a change of colour mode applies only to holders created
            // afterwards.
            useTypeColors = LocaleManager.getInstance().isTypeColorMode();
        }

        /**
         * Связать значения {@link LanguageViewHolder#bind(LanguageItem, int)} с
         * дочерними {@link View}.
         *
         * @param language {@link LanguageItem}
         * @param position {@link Integer}
         */
        void bind(LanguageItem language, int position) {
            // Recomputed on every bind, including the Locale lookup.
            String languageTitle = getLanguageTitle(language);

            titleView.setText(languageTitle);

            if (useTypeColors) {
                bindTypeColor(language, position);
                return;
            }

            bindCheckedColor(language, position);
        }

        private void bindTypeColor(LanguageItem language, int position) {
            // Only rows that are neither DEFAULT nor SYSTEM get onItemViewBound.
            if (language.getType().equals(LanguageItem.Type.DEFAULT)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
            }

            if (language.getType().equals(LanguageItem.Type.SYSTEM)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
            }

            if (!language.getType().equals(LanguageItem.Type.DEFAULT)
                    && !language.getType().equals(LanguageItem.Type.SYSTEM)) {

                // Resets the colour because a recycled row may have shown a DEFAULT or SYSTEM
                // entry before.
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                onItemViewBound(itemView, position);
            }
        }

        private void bindCheckedColor(LanguageItem language, int position) {
            // The selected language is shown in the accent colour and returns before
            // onItemViewBound.
            if (LocaleManager.getInstance().isSelected(language)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                return;
            }

            // Resets the accent colour a recycled row may still have from showing the selected
            // language.
            titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
            onItemViewBound(itemView, position);
        }
    }
}
