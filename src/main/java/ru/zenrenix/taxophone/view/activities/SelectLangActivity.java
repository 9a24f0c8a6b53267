/*
 * Shows the available languages and switches the app to the one tapped. onCreate sets up the top
 * bar and list, then loads languages from LocaleManager on the io scheduler and delivers them on
 * the main thread into both the field and the adapter. A tap sets the language, opens MainActivity
 * and finishes this screen. The load subscription is held in a CompositeDisposable that is cleared
 * on destroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import analytics.Analytics;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import errors.ErrorHandlers;

import language.LanguageItem;

import locale.LocaleManager;

import io.reactivex.schedulers.Schedulers;

import screens.ScreenName;

import style.BackgroundType;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.adapters.LanguageAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class SelectLangActivity extends BaseActivity {
    private TopBarView topBarView;
    /**
     * Null until the load succeeds; it is the same list given to the adapter, so click positions
     * index into it.
     */
    private List<LanguageItem> languages;
    private LanguageAdapter adapter;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_lang);

        setupTopBar();
        setupRecycler();
        loadLanguages();

        trackScreen();
    }

    @Override
    protected void onDestroy() {
        // clear disposes the pending load, so a result that arrives late never reaches the adapter
        // of a destroyed activity.
        disposables.clear();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        trackScreen();
    }

    private void setupTopBar() {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onTopBarClicked);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(true);

        // The title is set before the background and style calls, and the final refresh applies
        // all of them together.
        updateTitle();

        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        topBarView.applyLargeTitleStyle();
        topBarView.refresh();
    }

    private void setupRecycler() {
        adapter = new LanguageAdapter();
        adapter.setOnItemClickListener(this::onLanguageClicked);

        RecyclerView recyclerView = findViewById(R.id.select_lang_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void onTopBarClicked(View view) {
        onBackPressed();
    }

    private void onLanguageClicked(int pos) {
        // The position comes from the adapter, which holds the same list as this field.
        LocaleManager.getInstance().setLanguage(languages.get(pos));

        // MainActivity is started before this screen finishes, so the user lands on it with the
        // new language set.
        MainActivity.start(this);
        finish();
    }

    private void onLanguagesLoaded(List<LanguageItem> languages) throws Exception {
        this.languages = languages;
        adapter.setLanguages(languages);
    }

    /**
     * Load failures go to the shared error handler; the adapter then never receives a list.
     */
    private static void onLanguagesError(Throwable e) throws Exception {
        ErrorHandlers.getInstance().handle(e);
    }

    private void loadLanguages() {
        Disposable disposable = LocaleManager.getInstance().loadLanguages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLanguagesLoaded, e -> onLanguagesError(e));
        // Tracked so onDestroy can cancel the load.
        disposables.add(disposable);
    }

    private void trackScreen() {
        Analytics.getInstance().logScreen(this, ScreenName.SELECT_LANG, getClass(), new Bundle());
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectLangActivity.class));
    }

    private void updateTitle() {
        if (topBarView != null) {
            topBarView.setTitle(getString(R.string.activity_select_lang_title));
            topBarView.refresh();
        }
    }
}
