package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;

/**
 * A screen with the toolbar and the navigation drawer that leads to the app's screens. The screen's
 * own layout goes below the toolbar (setContentLayout).
 */
public abstract class MenuActivity extends AppCompatActivity {

    public enum Screen {
        MAIN_ACTIVITY, SELECT_CREW_ACTIVITY, ORDERS_ACTIVITY, NEWS_ACTIVITY
    }

    protected Toolbar toolbar;
    protected DrawerLayout drawerLayout;
    /**
     * While false, the toolbar's menu button does not open the drawer.
     */
    protected boolean menuEnabled = true;
    private NavigationView navigationView;
    private Screen currentScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        toolbar.setNavigationIcon(new DrawerArrowDrawable(this));
        toolbar.setNavigationOnClickListener(view -> {
            if (menuEnabled) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        navigationView.setNavigationItemSelectedListener(item -> onMenuItemSelected(item));
    }

    protected void setCurrentScreen(Screen screen) {
        currentScreen = screen;
    }

    protected void setContentLayout(@LayoutRes int layoutId) {
        getLayoutInflater().inflate(layoutId, (ViewGroup) findViewById(R.id.content_frame), true);
        refreshMenu();
    }

    /**
     * The current screen's entry is checked. The orders entry is shown only while the orders list
     * is enabled for a signed-in client, the profile only to a signed-in client.
     */
    protected void refreshMenu() {
        Menu menu = navigationView.getMenu();
        OrderManager orderManager = OrderManager.getInstance();
        menu.findItem(R.id.menu_orders).setVisible(orderManager.isOrdersListEnabled() && orderManager.isAuthorized());
        menu.findItem(R.id.menu_profile).setVisible(orderManager.isAuthorized());
        menu.findItem(R.id.menu_main).setChecked(currentScreen == Screen.MAIN_ACTIVITY);
        menu.findItem(R.id.menu_orders).setChecked(currentScreen == Screen.ORDERS_ACTIVITY);
        menu.findItem(R.id.menu_news).setChecked(currentScreen == Screen.NEWS_ACTIVITY);
    }

    /**
     * The current screen's entry only closes the drawer. Another screen opens in place of this one;
     * the main screen stays below it. The profile opens above the current screen.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        int id = item.getItemId();
        if (id == R.id.menu_profile) {
            startActivity(new Intent(this, AuthActivity.class));
            return true;
        }
        if (id == R.id.menu_main && currentScreen != Screen.MAIN_ACTIVITY) {
            MainActivity.start(this);
        } else if (id == R.id.menu_orders && currentScreen != Screen.ORDERS_ACTIVITY) {
            OrdersActivity.start(this);
        } else if (id == R.id.menu_news && currentScreen != Screen.NEWS_ACTIVITY) {
            NewsActivity.start(this, false, -1, -1, false);
        } else {
            return true;
        }
        if (currentScreen != Screen.MAIN_ACTIVITY) {
            finish();
        }
        return true;
    }
}
