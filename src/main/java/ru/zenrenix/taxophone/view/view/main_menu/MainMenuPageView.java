package ru.zenrenix.taxophone.view.view.main_menu;

/**
 * A page of the order form's pager that wants to know when it is shown and hidden.
 */
public interface MainMenuPageView {

    void onPageShown();

    void onPageHidden();
}
