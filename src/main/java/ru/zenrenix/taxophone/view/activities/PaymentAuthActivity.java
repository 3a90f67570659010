/*
 * Opens a WebView with JavaScript enabled and loads the authorisation URL that the payment manager
 * holds when the screen is created.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.core.payment.PaymentManager;

/**
 * The bank's card authorisation page, at the URL the payment command gave. Its links stay in this
 * page.
 */
public class PaymentAuthActivity extends AppCompatActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PaymentAuthActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, followed links would be passed to another app instead of
        // loading in this view.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(PaymentManager.getInstance().getAuthUrl());
    }
}
