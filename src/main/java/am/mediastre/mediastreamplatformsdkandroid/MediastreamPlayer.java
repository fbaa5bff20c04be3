/*
 * Wraps one framework MediaPlayer. The constructor sets its prepared, completion and error
 * listeners once, and these listeners turn player state changes into callback events. play and
 * pause act on the player and then report; next and previous only report. The newSource flag joins
 * reloadPlayer to the prepared listener, so onNewSourceAdded follows onReady only after a reload
 * and never after the first load.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.PlayerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Plays config.src through the framework's MediaPlayer and sends its events to every callback,
 * in the order the callbacks were added. The player holds no list: a callback answers onNext and
 * onPrevious with MediastreamPlayerService.updatePlayerData.
 */
public class MediastreamPlayer {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<MediastreamPlayerCallback> callbacks = new ArrayList<>();
    /**
     * Set by reloadPlayer and cleared by the next prepared event.
     */
    private boolean newSource = false;

    public MediastreamPlayer(Context context, MediastreamPlayerConfig config,
                             FrameLayout container, PlayerView playerView) throws IOException {
        // addView throws IllegalStateException if playerView already has a parent.
        container.addView(playerView);
        mediaPlayer.setOnPreparedListener(mp -> {
            send(MediastreamPlayerCallback::onReady);
            if (newSource) {
                newSource = false;
                send(MediastreamPlayerCallback::onNewSourceAdded);
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> send(MediastreamPlayerCallback::onEnd));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            send(callback -> callback.onError("MediaPlayer error " + what + ", " + extra));
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and no onEnd follows an onError.
            return true;
        });
        // Loading comes last so that every listener is in place before preparation starts.
        load(config);
    }

    private void load(MediastreamPlayerConfig config) throws IOException {
        mediaPlayer.setDataSource(config.src);
        mediaPlayer.prepareAsync();
    }

    /** Loads config.src in place of the old source; onNewSourceAdded follows once it is prepared. */
    public void reloadPlayer(MediastreamPlayerConfig config) throws IOException {
        // reset puts a used player back to idle, which setDataSource needs; without it,
        // setDataSource throws IllegalStateException.
        mediaPlayer.reset();
        load(config);
        // Set only after load returns, so a reload whose setDataSource throws leaves the flag as
        // it was.
        newSource = true;
    }

    private void send(Consumer<MediastreamPlayerCallback> event) {
        for (MediastreamPlayerCallback callback : callbacks) {
            event.accept(callback);
        }
    }

    public void addPlayerCallback(MediastreamPlayerCallback callback) {
        callbacks.add(callback);
    }

    public void play() {
        mediaPlayer.start();
        // onPlay is sent as soon as start returns, not when sound begins.
        send(MediastreamPlayerCallback::onPlay);
    }

    public void pause() {
        mediaPlayer.pause();
        send(MediastreamPlayerCallback::onPause);
    }

    public void next() {
        // Nothing changes in the player here; the source changes only if a callback reloads it.
        send(MediastreamPlayerCallback::onNext);
    }

    public void previous() {
        send(MediastreamPlayerCallback::onPrevious);
    }
}
