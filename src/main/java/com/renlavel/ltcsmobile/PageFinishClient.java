/*
 * After each page finishes loading, flushes cookies and calls afterPageLoad. If the web view is
 * ready, it then reloads or loads pendingUrl and clears pendingUrl and retryCount. Otherwise it
 * schedules ReloadTask one second later, up to 10 times.
 */
package com.renlavel.ltcsmobile;

import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebView;

class PageFinishClient extends ByappsWebView.BaseWebViewClient {
    final ByappsWebView webView;

    PageFinishClient(ByappsWebView webView) {
        webView.super();
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {

        super.onPageFinished(view, url);
        CookieManager.getInstance().flush();
        webView.afterPageLoad();
        if (webView.isReady()) {
            // An empty value or "reload" reloads the page. A value starting with "http" is loaded.
            // Any other value is dropped when pendingUrl is cleared below.
            if(webView.pendingUrl.equals("") || webView.pendingUrl.equals("reload")) {
                webView.getWebView().reload();
            } else if(webView.pendingUrl.startsWith("http")){
                webView.loadPendingUrl(webView.pendingUrl);
            }
            webView.pendingUrl = "";
            webView.retryCount = 0;

        } else if(webView.retryCount < 10){
            webView.retryCount += 1;
            new Handler().postDelayed(new ReloadTask(PageFinishClient.this), 1000);
        } else {
            webView.retryCount = 0;
        }

    }
}
