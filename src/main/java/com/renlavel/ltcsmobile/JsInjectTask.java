/*
 * Runnable that evaluates the web view's JS code in its WebView and ignores the result;
 * PageStateClient posts it.
 */
package com.renlavel.ltcsmobile;

class JsInjectTask implements Runnable {

    final PageStateClient client;

    JsInjectTask(PageStateClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // 자바스크립트 삽입
        client.webView.getWebView().evaluateJavascript(client.webView.getJsCode(), null);
    }
}
