/*
 * The map view reports its centre position through the listener callbacks, and the order button
 * turns the latest position into an order draft. The crews stream runs only between onStart and
 * onStop, where it is subscribed and then disposed. The map view itself is stopped in onStop and
 * destroyed in onDestroy. Each of these steps redraws the map.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.logging.ErrorReporter;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.map.maps.MapContainerView;
import ru.zenrenix.taxophone.view.view.mapproviders.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.models.MapPoint;
import ru.zenrenix.taxophone.view.view.models.MarkerInfo;

/**
 * The main screen: the crews on the map and the pin at its centre, where the order departs from.
 * An order in progress opens the order screen at once.
 */
public class MainActivity extends MenuActivity implements MapContainerView.Listener {

    private MapContainerView mapView;
    /**
     * The last centre the map reported. It stays null until the map calls onMapPositionChanged,
     * and while it is null the order button does nothing.
     */
    private MapPoint departure;
    /**
     * Each onStart replaces this subscription and the matching onStop disposes it, so updates
     * never arrive while the screen is stopped.
     */
    private Disposable crewsUpdates;

    /**
     * The main screen is kept once in the stack: the screens above it close.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // Because of SINGLE_TOP, an existing main screen is reused rather than recreated, so
        // onCreate and its existing-order check do not run again in that case.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentScreen(Screen.MAIN_ACTIVITY);
        setContentLayout(R.layout.activity_main);
        mapView = new MapViewFactory().create(this, this);
        ((ViewGroup) findViewById(R.id.main_activity_map_container)).addView(mapView);
        // Pick mode is set before the first render so that the map reports its centre as the
        // departure.
        mapView.enterPickMode();
        mapView.updateCrews();
        mapView.render();
        ((PinView) findViewById(R.id.main_activity_pin)).render();
        findViewById(R.id.main_activity_order_button).setOnClickListener(view -> order());
        // This check runs only when the screen is created, so a restored order opens above the
        // main screen.
        if (OrderManager.getInstance().hasExistingOrder()) {
            SelectCrewActivity.start(this);
        }
    }

    /**
     * The order departs from the pin: a new draft with that address goes to the manager.
     */
    private void order() {
        // An invalid point, for example one reported before an address was resolved, is ignored in
        // the same way as a missing one.
        if (departure == null || !departure.isValid()) {
            return;
        }
        OrderDraft draft = new OrderDraft();
        // The departure is the only address in the draft, and it is stored as coordinates alone.
        draft.getAddresses().add(new OrderPoint(departure.getLatitude(), departure.getLongitude()));
        OrderManager.getInstance().setOrderDraft(draft);
        SelectCrewActivity.start(this);
    }

    @Override
    public void onMapPositionChanged(MapPoint point) {
        departure = point;
    }

    @Override
    public void onMarkerClicked(MarkerInfo markerInfo) {
    }

    @Override
    public void onGeocodeFinished() {
    }

    @Override
    public void onMapCameraIdle() {
    }

    @Override
    public void onMapCameraMove() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The menu is refreshed on every resume because sign-in state and the orders-list flag can
        // change while another screen is on top, for example after the profile screen.
        refreshMenu();
    }

    /**
     * The crews on the map follow the server while the screen is seen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        crewsUpdates = CrewsManager.getInstance().getOnlineCrews()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crews -> {
                    // The emitted crews are not used here; the map view gets the crews itself when
                    // updateCrews is called.
                    mapView.updateCrews();
                    mapView.render();
                }, ErrorReporter.getInstance()::report);
    }

    @Override
    protected void onStop() {
        crewsUpdates.dispose();
        mapView.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mapView.destroy();
        super.onDestroy();
    }
}
