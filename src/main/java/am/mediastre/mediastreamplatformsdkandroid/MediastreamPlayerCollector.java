package am.mediastre.mediastreamplatformsdkandroid;

import android.util.Log;

/**
 * Tracks the player's playback events for the account. The tracking server that the events
 * would be reported to is not part of this code, so each event is only logged, with the account
 * id, under the collector's own tag.
 */
public class MediastreamPlayerCollector implements MediastreamPlayerCallback {

    private static final String TAG = "MSPlayerCollector";
    /**
     * Events logged before setAccountId end in an empty "account=".
     */
    private String accountId = "";

    /** With trackEnable false, nothing is registered and nothing is tracked. */
    public MediastreamPlayerCollector(MediastreamPlayer player, Boolean trackEnable) {
        // A null trackEnable throws NullPointerException on unboxing.
        if (trackEnable) {
            player.addPlayerCallback(this);
        }
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    private void track(String event) {
        // Logs at debug level only, so release builds that strip debug logs record nothing.
        Log.d(TAG, event + " account=" + accountId);
    }

    @Override
    public void onReady() {
        track("ready");
    }

    @Override
    public void onPlay() {
        track("play");
    }

    @Override
    public void onPause() {
        track("pause");
    }

    @Override
    public void onEnd() {
        track("end");
    }

    @Override
    public void onNext() {
        track("next");
    }

    @Override
    public void onPrevious() {
        track("previous");
    }

    @Override
    public void onError(String message) {
        track("error " + message);
    }

    @Override
    public void onNewSourceAdded() {
        track("new source");
    }

    /**
     * The local source, ad and fullscreen events are not tracked.
     */
    @Override
    public void onLocalSourceAdded() {
    }

    @Override
    public void onAdPlay() {
    }

    @Override
    public void onAdPause() {
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdResume() {
    }

    @Override
    public void onAdEnded() {
    }

    @Override
    public void onAdError() {
    }

    @Override
    public void onFullscreen() {
    }

    @Override
    public void offFullscreen() {
    }
}
