/*
 * Event listener for a player. Of these methods, MediastreamPlayer's own code calls only onReady,
 * onPlay, onPause, onEnd, onNext, onPrevious, onError and onNewSourceAdded.
 */
package am.mediastre.mediastreamplatformsdkandroid;

public interface MediastreamPlayerCallback {
    void onReady();
    void onPlay();
    void onPause();
    void onEnd();
    void onNext();
    void onPrevious();
    void onError(String message);
    void onNewSourceAdded();
    void onLocalSourceAdded();
    void onAdPlay();
    void onAdPause();
    void onAdLoaded();
    void onAdResume();
    void onAdEnded();
    void onAdError();
    void onFullscreen();
    void offFullscreen();
}
