/*
 * Runs on the Timer's background thread at each tick and posts a BannerAdvanceTask to the banner
 * pager, so the page change itself happens on the UI thread.
 */
package app.landing;

import java.util.ArrayList;
import java.util.TimerTask;

class BannerTimerTask extends TimerTask {
    final LandingFragment landing;
    final ArrayList items;

    BannerTimerTask(LandingFragment fragment, ArrayList bannerItems) {
        this.landing = fragment;
        this.items = bannerItems;
    }

    @Override
    public void run() {
        LandingFragment.getBannerPager(landing).post(new BannerAdvanceTask(this));
    }
}
