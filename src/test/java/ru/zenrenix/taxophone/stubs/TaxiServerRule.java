package ru.zenrenix.taxophone.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.rules.ExternalResource;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import ru.zenrenix.taxophone.core.api.ApiClient;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.stubs.server.ServerState;
import ru.zenrenix.taxophone.stubs.server.TaxiServer;

/** Starts the taxi server's stand-in for each test, on any free port, and points the app's client at it. */
public class TaxiServerRule extends ExternalResource {

    /** The bank's and the driver's side of an order's payment. */
    interface PaymentControl {
        @POST("control/orders/{id}/payment")
        Single<JsonObject> payment(@Path("id") long orderId, @Body JsonObject control);
    }

    private TaxiServer server;

    @Override
    protected void before() {
        server = TaxiServer.start(0);
        AppSettings.getInstance().setServerUrl(server.getUrl());
    }

    @Override
    protected void after() {
        AppSettings.getInstance().clearCompanySettings();
        server.stop();
    }

    public ServerState state() {
        return server.getState();
    }

    /** Sets the order's payment on the server as the bank and the driver would; the answer is the payment. */
    public JsonObject payment(long orderId, String json) {
        return ApiClient.create(PaymentControl.class).payment(orderId, new Gson().fromJson(json, JsonObject.class)).blockingGet();
    }
}
