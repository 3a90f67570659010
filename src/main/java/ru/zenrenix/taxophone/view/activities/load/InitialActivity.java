package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.logging.ErrorReporter;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.di.AppComponent;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

/** The launcher: loads the taxi company's settings, then opens the screen that the client starts on. */
public class InitialActivity extends AppCompatActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();

    public static void start(Context context) {
        context.startActivity(new Intent(context, InitialActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppComponent component = TaxophoneApplication.getInstance().getAppComponent();
        disposables.add(Completable.mergeArray(AppSettings.getInstance().loadCompanySettings(), component.taxiCompanyProvider().load())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> openStartScreen(component), this::onLoadError));
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    /** Nobody signed in: the sign-in screen; else the order screen with the client's order in progress, or the main screen. */
    private void openStartScreen(AppComponent component) {
        if (!component.authProvider().isAuthorized()) {
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        disposables.add(orderManager.getActiveOrders().firstOrError()
                .flatMap(orders -> orders.isEmpty() ? Single.just(-1L) : orderManager.loadOrder(orders.get(0).getId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orderId -> {
                    if (orderManager.hasExistingOrder())
                        SelectCrewActivity.start(this);
                    else
                        MainActivity.start(this);
                    finish();
                }, this::onLoadError));
    }

    private void onLoadError(Throwable error) {
        ErrorReporter.getInstance().report(error);
        Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_LONG).show();
        finish();
    }
}
