package ru.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.SocketTimeoutException;

import io.reactivex.functions.Consumer;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.logging.ErrorReporter;
import ru.zenrenix.taxophone.presentation.dialogs.ConfirmDialog;
import ru.zenrenix.taxophone.presentation.dialogs.MessageDialog;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;

/**
 * The order screens' base: containers for the screen's views, server messages, the handling of
 * failed requests, location requests, the internet connection and Back.
 */
public abstract class BaseOrderActivity extends MenuActivity implements ConfirmDialog.Listener {

    private static final int LOCATION_PERMISSION_REQUEST = 421;
    private static final String CONFIRM_DIALOG_TAG = "CONFIRM_DIALOG_TAG";

    /**
     * Runs when the user confirms Back, then the screen closes. Set by the screen before
     * super.onBackPressed.
     */
    protected Runnable backPressedAction;
    private ConnectivityManager.NetworkCallback networkCallback;
    private boolean internetAvailable = true;
    private AlertDialog offlineDialog;
    private Consumer<Location> pendingLocationCallback;

    protected void addToContainer(@IdRes int containerId, View view) {
        ((ViewGroup) findViewById(containerId)).addView(view);
    }

    /**
     * The view leaves its current container, if any, for this one.
     */
    protected void replaceInContainer(@IdRes int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        container.removeAllViews();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
    }

    protected void showServerMessage(String message, Runnable onClose) {
        MessageDialog dialog = new MessageDialog();
        dialog.setMessage(message);
        dialog.setOkText(getString(R.string.app_ok));
        dialog.setOnOk(onClose);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), null, this);
    }

    /**
     * Retry predicate of the screen's requests: a request that timed out is tried again while the
     * device is online. Offline the chain ends, and onInternetRestored starts it again; any other
     * error ends it too.
     */
    protected boolean handleRequestError(Throwable e) {
        return e instanceof SocketTimeoutException && isInternetAvailable();
    }

    /**
     * The device's location, once: the last known one when there is one, otherwise the next fix.
     * Without the location permission nothing comes, unless askPermission asks for it first.
     */
    protected void requestLocation(Consumer<Location> callback, boolean askPermission) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (askPermission) {
                pendingLocationCallback = callback;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERMISSION_REQUEST);
            }
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider == null) {
            return;
        }
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            deliverLocation(callback, location);
        } else {
            locationManager.requestSingleUpdate(provider, update -> deliverLocation(callback, update),
                    Looper.getMainLooper());
        }
    }

    private void deliverLocation(Consumer<Location> callback, Location location) {
        try {
            callback.accept(location);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST && pendingLocationCallback != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocation(pendingLocationCallback, false);
        }
        pendingLocationCallback = null;
    }

    /**
     * onInternetLost and onInternetRestored come on the main thread, and only on a change. A
     * screen that comes back offline learns it at once.
     */
    protected void registerNetworkCallback() {
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                runOnUiThread(() -> checkInternet());
            }

            @Override
            public void onLost(@NonNull Network network) {
                runOnUiThread(() -> checkInternet());
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        getConnectivityManager().registerNetworkCallback(request, networkCallback);
        checkInternet();
    }

    protected void unregisterNetworkCallback() {
        if (networkCallback != null) {
            getConnectivityManager().unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    private void checkInternet() {
        boolean available = isInternetAvailable();
        if (available != internetAvailable) {
            internetAvailable = available;
            if (available) {
                onInternetRestored();
            } else {
                onInternetLost();
            }
        }
    }

    private boolean isInternetAvailable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    protected void onInternetLost() {
    }

    protected void onInternetRestored() {
    }

    protected boolean isOfflineDialogShown() {
        return offlineDialog != null && offlineDialog.isShowing();
    }

    /**
     * The screen waits behind it until the internet is back.
     */
    protected void showOfflineDialog() {
        offlineDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.offline_dialog_msg)
                .setCancelable(false)
                .show();
    }

    protected void hideOfflineDialog() {
        if (offlineDialog != null) {
            offlineDialog.dismiss();
            offlineDialog = null;
        }
    }

    /**
     * A link that opened the screen, such as a referral link.
     */
    protected boolean hasReferralLink() {
        return getIntent() != null && getIntent().getData() != null;
    }

    protected void showWarning(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * The company's server serves no orders made outside the app, so none count.
     */
    protected boolean isExternalOrdersEnabled() {
        return false;
    }

    protected void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The new intent replaces the one that started the screen, so a link it brings is seen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * With a backPressedAction set, Back asks for confirmation first.
     */
    @Override
    public void onBackPressed() {
        if (backPressedAction != null) {
            new ConfirmDialog().show(getSupportFragmentManager(), CONFIRM_DIALOG_TAG, this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Back is confirmed: the action runs once and the screen closes.
     */
    @Override
    public void onConfirmed() {
        Runnable action = backPressedAction;
        backPressedAction = null;
        if (action != null) {
            action.run();
        }
        finish();
    }
}
