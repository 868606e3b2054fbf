/*
 * Moves the banner pager one page forward on the UI thread while autoScroll is on, and wraps to
 * the first page after the last.
 */
package app.landing;

class BannerAdvanceTask implements Runnable {
    final BannerTimerTask timerTask;

    BannerAdvanceTask(BannerTimerTask task) {
        this.timerTask = task;
    }

    @Override
    public void run() {
        if (LandingFragment.isAutoScroll(timerTask.landing)) {
            timerTask.landing.bannerIndex = LandingFragment.getBannerPager(timerTask.landing).getCurrentItem() + 1;
            // With 3 banners on item 2, the next index is 3, which equals the size, so it wraps to
            // 0.
            if (timerTask.landing.bannerIndex == timerTask.items.size()) {
                timerTask.landing.bannerIndex = 0;
            }
            LandingFragment.getBannerPager(timerTask.landing).setCurrentItem(timerTask.landing.bannerIndex);
        }
    }
}
