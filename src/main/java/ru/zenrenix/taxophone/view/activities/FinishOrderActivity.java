/*
 * Shows the finished order read from the order manager, and ends it through one close path used by
 * both the button and Back. With no current order, only the close button works; with no finish
 * info, the price is left unset.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * The finished order: its last state and price. Closing it ends the order for the app and returns to the
 * main screen.
 */
public class FinishOrderActivity extends AppCompatActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, FinishOrderActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);
        // The order is read once here, so later changes to it in the manager do not reach this
        // screen.
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            ((TextView) findViewById(R.id.finish_order_state)).setText(order.getStateText());
            if (order.getFinishInfo() != null) {
                ((TextView) findViewById(R.id.finish_order_price))
                        .setText(getString(R.string.finish_order_price, order.getFinishInfo().getPrice()));
            }
        }
        findViewById(R.id.finish_order_close).setOnClickListener(view -> close());
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        // The order is reset before the main screen starts, because a newly created main screen
        // opens the order screen whenever the manager still reports an existing order.
        OrderManager.reset();
        MainActivity.start(this);
        finish();
    }
}
