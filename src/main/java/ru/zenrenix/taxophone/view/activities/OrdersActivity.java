/*
 * Loads the active orders into a simple list. The orders field holds them in the same order as the
 * adapter's strings, so a clicked position maps straight to its order. Opening an order loads it
 * into the order manager, then moves to the order screen and closes this one. Every subscription
 * goes into one composite that is disposed in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.logging.ErrorReporter;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.ActiveOrderInfo;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;

/**
 * The client's orders in progress. A tapped order is loaded and the order screen follows it.
 */
public class OrdersActivity extends MenuActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Kept parallel to the adapter. Both are filled together in showOrders, and the click handler
     * depends on matching indexes.
     */
    private final List<ActiveOrderInfo> orders = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, OrdersActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentScreen(Screen.ORDERS_ACTIVITY);
        setContentLayout(R.layout.activity_orders);
        ListView list = findViewById(R.id.orders_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        // The empty view is shown while the adapter has no items, including before the first
        // result arrives.
        list.setEmptyView(findViewById(R.id.orders_empty));
        list.setOnItemClickListener((parent, view, position, id) -> openOrder(orders.get(position)));
        disposables.add(OrderManager.getInstance().getActiveOrders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showOrders, ErrorReporter.getInstance()::report));
    }

    private void showOrders(List<ActiveOrderInfo> activeOrders) {
        // Each emission replaces the whole list. Both containers are cleared first, so a second
        // emission does not append duplicates.
        orders.clear();
        orders.addAll(activeOrders);
        adapter.clear();
        for (ActiveOrderInfo order : activeOrders) {
            // Each row is formatted from the order's id and its raw state.
            adapter.add(getString(R.string.orders_item, order.getId(), order.getState()));
        }
    }

    private void openOrder(ActiveOrderInfo order) {
        disposables.add(OrderManager.getInstance().loadOrder(order.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orderId -> {
                    SelectCrewActivity.start(this);
                    finish();
                }, ErrorReporter.getInstance()::report));
    }

    @Override
    protected void onDestroy() {
        // Disposing here also cancels a load that is still running, so it never opens the order
        // screen after this one is gone.
        disposables.dispose();
        super.onDestroy();
    }
}
