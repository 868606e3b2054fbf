/*
 * Reacts to WebView page events for a ByappsWebView. At page start it runs the pending runnable
 * unless a login is being confirmed, and performs one queued reset. When checkHost is set, it
 * injects the JS code into http(s) pages whose host is allowed. On ShoppingLive pages it swaps the
 * channel bar and the live controls based on the URL. Page finish and scale changes are passed on
 * to handlePageFinished and onScaleChange.
 */
package com.renlavel.ltcsmobile;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.net.MalformedURLException;
import java.net.URL;

import app.landing.ViewIds;

class PageStateClient extends ByappsWebView.BaseWebViewClient {
    final ByappsWebView webView;
    /**
     * When false, the host check and JS injection are skipped entirely.
     */
    final Boolean checkHost;
    PageStateClient(ByappsWebView webView, Boolean checkHost) {
        webView.super();
        this.webView = webView;
        this.checkHost = checkHost;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(webView.getLogTag(),"mweb onPageFinished:"+url);
        super.onPageFinished(view, url);
        webView.handlePageFinished();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // The pending runnable only runs while no login is being confirmed.
        if (!webView.confirmingLogin && webView.getPendingRunnable() != null) {
            webView.runPendingRunnable();
        }

        if (webView.needsReset) {
            // The flag is cleared before resetPage, so one request causes one reset.
            webView.needsReset = false;
            webView.resetPage();
        }

        if (checkHost) {
            // Injection is attempted only when there is JS code and the URL uses http or https.
            if (!webView.getJsCode().equals("")) {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    boolean allowed = false;
                    try {
                        URL urlObj = new URL(url);
                        String host = urlObj.getHost();
                        StringBuilder hostList = new StringBuilder("https://store.example");

                        // Matches by substring search; for example, host "store.example" is found
                        // inside the hostList string.
                        if (hostList.toString().contains(host) || "".contains(host) || "".contains(host) || "".contains(host) || "".contains(host) || "".contains(host)) {
                            allowed = true;
                        }
                    } catch (MalformedURLException e) {
                        // Turns a malformed URL into an unchecked exception thrown out of
                        // onPageStarted.
                        throw new RuntimeException(e);
                    }
                    if (allowed) {
                        // 허용된 URL일 경우 자바스크립트 삽입을 시도한다
                        webView.getActivity().runOnUiThread(new JsInjectTask(PageStateClient.this));
                    }
                }
            }
        }
        if(webView.getPageType().equals("ShoppingLive")){
            // A channels URL shows only the channel bar. Any other URL hides it and shows the
            // header, the footer and, on API 26 and above, the picture-in-picture button.
            if(url.contains("byapps/channels")) {
                this.webView.getRootView().findViewById(ViewIds.channelBar).setVisibility(View.VISIBLE);
                this.webView.getRootView().findViewById(ViewIds.liveHeader).setVisibility(View.GONE);
                this.webView.getRootView().findViewById(ViewIds.pipButton).setVisibility(View.GONE);
                this.webView.getRootView().findViewById(ViewIds.liveFooter).setVisibility(View.GONE);
            } else {
                this.webView.getRootView().findViewById(ViewIds.channelBar).setVisibility(View.GONE);
                // Below API 26 the picture-in-picture button is left as it was, since
                // picture-in-picture starts at that level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.webView.getRootView().findViewById(ViewIds.pipButton).setVisibility(View.VISIBLE);
                }
                this.webView.getRootView().findViewById(ViewIds.liveHeader).setVisibility(View.VISIBLE);
                this.webView.getRootView().findViewById(ViewIds.liveFooter).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
        webView.onScaleChange(newScale);
    }
}
