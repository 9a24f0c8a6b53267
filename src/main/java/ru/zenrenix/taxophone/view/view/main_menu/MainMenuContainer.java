package ru.zenrenix.taxophone.view.view.main_menu;

/**
 * A view of the order form that holds its pages and lays them out again when one changes size.
 */
public interface MainMenuContainer {
    void refreshLayout();
}
