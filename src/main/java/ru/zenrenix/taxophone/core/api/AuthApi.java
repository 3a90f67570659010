package ru.zenrenix.taxophone.core.api;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/** The taxi server's sign-in and client account calls. */
public interface AuthApi {

    /** Sends an SMS code to {phone, name, sessionPhone: the phone signed in here, if any}; answers {nextRequestDelay: seconds until the next code may be asked}. */
    @POST("auth/code")
    Single<JsonObject> requestCode(@Body Map<String, String> request);

    /** Checks {phone, code}; a wrong code is error 102. The code for a new phone moves sessionPhone's client to it. */
    @POST("auth/confirm")
    Single<JsonObject> confirmCode(@Body Map<String, String> request);

    /**
     * Signs in {phone, name, email, birthDate} without an SMS code, where the company asks for none or where
     * sessionPhone, the phone already signed in here, is that phone.
     */
    @POST("auth/register")
    Single<JsonObject> register(@Body Map<String, String> request);

    @GET("client")
    Single<List<ClientInfo>> getClientInfo();

    /** Changes {name, email, birthDate}; answers the account as it is now. */
    @PUT("client")
    Single<List<ClientInfo>> updateClientInfo(@Body Map<String, String> request);
}
