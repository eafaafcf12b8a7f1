package com.belbevel.android.payment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belbevel.android.payment.service.PaymentService;

import java.nio.charset.StandardCharsets;

/**
 * Shows the bank page ("web_url"), posting "req_load_type_param" to it when "req_load_type" is "posturl".
 * When the page comes back to the gateway's return address it ends with RESULT_OK; leaving it (back) ends
 * with RESULT_CANCELED.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String returnUrl = PaymentService.gatewayUrl(this) + "return";
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url.startsWith(returnUrl)) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        setContentView(webView);
        String url = getIntent().getStringExtra("web_url");
        String param = getIntent().getStringExtra("req_load_type_param");
        if ("posturl".equals(getIntent().getStringExtra("req_load_type"))) {
            webView.postUrl(url, (param == null ? "" : param).getBytes(StandardCharsets.UTF_8));
        } else {
            webView.loadUrl(url);
        }
    }
}
