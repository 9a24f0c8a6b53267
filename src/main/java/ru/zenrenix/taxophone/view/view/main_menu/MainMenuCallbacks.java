/*
 * Declares the callbacks a main menu implementer receives: opened, closed, refresh and reset.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

public interface MainMenuCallbacks {

	void onMenuOpened();

	void onMenuClosed();

	void onMenuRefresh();

	void onMenuReset();
}
