package ru.zenrenix.taxophone.core.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import ru.zenrenix.taxophone.core.settings.AppSettings;

/**
 * The taxi server's client: HTTP with JSON at AppSettings' server URL. Each area of the server has its
 * own Retrofit interface beside this class; a manager gets one with create(..) for each request.
 */
public final class ApiClient {

    private static Retrofit retrofit;

    private ApiClient() {
    }

    public static synchronized <T> T create(Class<T> service) {
        HttpUrl url = HttpUrl.get(AppSettings.getInstance().getServerUrl());
        if (retrofit == null || !retrofit.baseUrl().equals(url)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(new OkHttpClient.Builder().addInterceptor(chain -> checkError(chain.proceed(signed(chain.request())))).build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit.create(service);
    }

    /** The server knows the signed-in client by the Client-Phone header. */
    private static Request signed(Request request) {
        String phone = AppSettings.getInstance().getClientPhone();
        return phone == null ? request : request.newBuilder().header("Client-Phone", phone).build();
    }

    /** A refusal comes as an HTTP error with {"code": .., "message": ..}; it ends the call with ServerException. */
    private static Response checkError(Response response) throws IOException {
        if (response.isSuccessful())
            return response;
        try {
            JsonObject error = new Gson().fromJson(response.body().charStream(), JsonObject.class);
            throw new ServerException(error != null && error.has("code") ? error.get("code").getAsInt() : response.code());
        } finally {
            response.close();
        }
    }
}
