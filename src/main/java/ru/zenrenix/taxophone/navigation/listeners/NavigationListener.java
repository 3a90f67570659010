/*
 * Implemented by whatever can open the app's menu when asked.
 */
package ru.zenrenix.taxophone.navigation.listeners;

public interface NavigationListener {

    void openMenu();
}
