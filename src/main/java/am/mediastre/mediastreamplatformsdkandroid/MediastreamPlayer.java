package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.PlayerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays config.src through the framework's MediaPlayer and sends its events to every callback,
 * in the order the callbacks were added. The player holds no list: a callback answers onNext and
 * onPrevious with MediastreamPlayerService.updatePlayerData.
 */
public class MediastreamPlayer {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<MediastreamPlayerCallback> callbacks = new ArrayList<>();
    private boolean newSource = false;

    public MediastreamPlayer(Context context, MediastreamPlayerConfig config,
                             FrameLayout container, PlayerView playerView) throws IOException {
        container.addView(playerView);
        mediaPlayer.setOnPreparedListener(mp -> {
            for (MediastreamPlayerCallback callback : callbacks) {
                callback.onReady();
                if (newSource) {
                    callback.onNewSourceAdded();
                }
            }
            newSource = false;
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            for (MediastreamPlayerCallback callback : callbacks) {
                callback.onEnd();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            for (MediastreamPlayerCallback callback : callbacks) {
                callback.onError("MediaPlayer error " + what + ", " + extra);
            }
            return true;
        });
        load(config);
    }

    private void load(MediastreamPlayerConfig config) throws IOException {
        mediaPlayer.setDataSource(config.src);
        mediaPlayer.prepareAsync();
    }

    /** Loads config.src in place of the old source; onNewSourceAdded follows once it is prepared. */
    public void reloadPlayer(MediastreamPlayerConfig config) throws IOException {
        mediaPlayer.reset();
        load(config);
        newSource = true;
    }

    public void addPlayerCallback(MediastreamPlayerCallback callback) {
        callbacks.add(callback);
    }

    public void play() {
        mediaPlayer.start();
        for (MediastreamPlayerCallback callback : callbacks) {
            callback.onPlay();
        }
    }

    public void pause() {
        mediaPlayer.pause();
        for (MediastreamPlayerCallback callback : callbacks) {
            callback.onPause();
        }
    }

    public void next() {
        for (MediastreamPlayerCallback callback : callbacks) {
            callback.onNext();
        }
    }

    public void previous() {
        for (MediastreamPlayerCallback callback : callbacks) {
            callback.onPrevious();
        }
    }
}
