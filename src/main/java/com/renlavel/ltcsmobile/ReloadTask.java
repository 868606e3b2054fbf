package com.renlavel.ltcsmobile;

/**
 * Posted after a delay; calls autoLogin on MainActivity.appContext, which must hold a MainActivity
 * or the cast throws.
 */
class ReloadTask implements Runnable {
    final PageFinishClient client;
    ReloadTask(PageFinishClient client)
    {
        this.client = client;
    }
    @Override
    public void run() {
        ((MainActivity) MainActivity.appContext).autoLogin();
    }
}
