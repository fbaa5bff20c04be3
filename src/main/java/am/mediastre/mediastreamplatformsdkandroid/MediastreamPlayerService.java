/*
 * Runs a MediastreamPlayer inside a background service and shows it as a foreground media
 * notification whose previous, play, pause and next buttons send intents back to this service.
 * State is passed through static fields, so setupService must run before the service is created,
 * because onCreate builds the player from those fields. A start intent with the startforeground
 * action builds the notification and registers a player callback. On play, pause, end and
 * new-source events, that callback swaps the play/pause buttons and re-posts the notification. A
 * partial wake lock is held from onCreate until onDestroy.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.google.android.exoplayer2.ui.PlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class MediastreamPlayerService extends Service {

    private static final String TAG = "MSPlayerService";
    /**
     * Returned from onBind, so a bound client can reach this instance through getService.
     */
    private final IBinder mBinder = new MediastreamPlayerBinder();
    /**
     * Acquired with no timeout in onCreate and held until onDestroy releases it, which keeps the
     * CPU running while the service lives.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Created in displayNotification; updateNotification and the image-load callbacks rebuild the
     * notification from it, so it must exist before updateNotification can post anything.
     */
    private static NotificationCompat.Builder mBuilder;

    /**
     * These statics carry data from setupService into the service instance and are shared by the
     * static helpers, the lifecycle methods and the callbacks.
     */
    private static Context msContext;
    private static MediastreamPlayerConfig msConfig;
    private static FrameLayout msContainer;
    private static PlayerView msPlayerView;
    private static MediastreamMiniPlayerConfig msMiniPlayerConfig;
    private static MediastreamPlayer msPlayer;
    private static ImageLoader imageLoader;
    /**
     * Single notification layout; callbacks change its views, and the changes appear only when
     * updateNotification next calls startForeground.
     */
    private static RemoteViews miniPlayerView;
    private static NotificationManager notificationManager;

    public class MediastreamPlayerBinder extends Binder {
        MediastreamPlayerService getService() {
            return MediastreamPlayerService.this;
        }
    }

    /**
     * Defaults that stay in effect if setupService is never called.
     */
    private static Boolean msTrackEnable = false;
    private static String msAccountId = "";

    /**
     * Only stores references and builds nothing. Calling it again after the service exists does
     * not rebuild the player; only later reads of these fields, such as in displayNotification,
     * see the new values.
     */
    public static void setupService(Context context, MediastreamPlayerConfig config,
                                    FrameLayout container, PlayerView playerView,
                                    MediastreamMiniPlayerConfig miniPlayerConfig,
                                    Boolean trackEnable,
                                    String accountId) {

        msContext = context;
        msConfig = config;
        msContainer = container;
        msPlayerView = playerView;
        msMiniPlayerConfig = miniPlayerConfig;
        msTrackEnable = trackEnable;
        msAccountId = accountId;
    }

    /**
     * Reloads the existing player with a new config. If msPlayer is null, the exception is caught
     * and logged, and msMiniPlayerConfig is left unchanged because the assignment comes after the
     * reload. The notification is not refreshed here; the new text shows on the next
     * updateNotification.
     */
    public static void updatePlayerData(MediastreamPlayerConfig playerConfig, MediastreamMiniPlayerConfig miniPlayerConfig) {
        try {
            msPlayer.reloadPlayer(playerConfig);
            msMiniPlayerConfig = miniPlayerConfig;
        } catch ( Exception err ) {
            Log.e(TAG, "updatePlayerData failed", err);
        }
    }

    @Override
    public void onCreate() {
        try {
            Log.d(TAG, "onCreate");
            super.onCreate();
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU on while letting the screen turn off.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":Wakelock");
            wakeLock.acquire();
            Log.d(TAG, "Wakelock acquire");

            Log.d(TAG, "Init Player");
            // msContext must already be set by setupService. If it is null, this throws and the
            // catch logs the error and skips creating the player, leaving msPlayer null.
            ImageLoaderConfiguration.Builder imageLoaderConfig = new ImageLoaderConfiguration.Builder(msContext);
            ImageLoader.getInstance().init(imageLoaderConfig.build());
            imageLoader = ImageLoader.getInstance();

            // The player is built from whatever setupService stored, attaching to the given
            // container and player view.
            msPlayer = new MediastreamPlayer(msContext, msConfig, msContainer, msPlayerView);
            // The collector is wired to the player with the tracking flag and account id; this
            // method keeps no reference to it.
            MediastreamPlayerCollector collector = new MediastreamPlayerCollector(msPlayer, msTrackEnable);
            collector.setAccountId(msAccountId);
        } catch ( Exception err ) {
            Log.e(TAG, "Init Player failed", err);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");
        wakeLock.release();
        Log.d(TAG, "Wakelock released");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        try {
            // Actions are the package name plus a suffix, e.g. for package com.example.app the
            // play button sends com.example.app.action.play. A null intent or action, or a null
            // msPlayer, throws into the catch. An unknown action matches no branch and still
            // returns START_STICKY.
            if (intent.getAction().equals(getPackageName()+".action.startforeground")) {
                displayNotification(msMiniPlayerConfig);
            } else if (intent.getAction().equals(getPackageName()+".action.play")) {
                msPlayer.play();
            } else if (intent.getAction().equals(getPackageName()+".action.pause")) {
                msPlayer.pause();
            } else if (intent.getAction().equals(getPackageName()+".action.next")) {
                msPlayer.next();
            } else if (intent.getAction().equals(getPackageName()+".action.previous")) {
                msPlayer.previous();
            }
            // With START_STICKY the system may recreate the service and call this with a null
            // intent; getAction then throws and the catch returns START_NOT_STICKY.
            return START_STICKY;
        } catch ( Exception err ) {
            return START_NOT_STICKY;
        }
    }

    /**
     * Builds the layout, channel, pending intents and builder, posts the first notification, then
     * registers a player callback. Each call adds another callback to the player.
     */
    private void displayNotification(MediastreamMiniPlayerConfig config) {
        try {
            miniPlayerView = new RemoteViews(getPackageName(), R.layout.miniplayer_notification);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelId = "miniplayer-channel-01";
            String channelName = "miniplayer channel";
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O; on older versions the channel id passed to the
            // builder has no effect. Setting the sound to null makes the channel silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Tapping the notification opens the class of msContext as an activity with a fresh
            // task, so msContext is expected to be an Activity.
            Intent notificationIntent = new Intent(this, msContext.getClass());
            notificationIntent.setAction(getPackageName() + ".action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Intent previousIntent = new Intent(this, MediastreamPlayerService.class);
            previousIntent.setAction(getPackageName() + ".action.previous");
            // All four service PendingIntents use request code 0, but their intents differ by
            // action, so Android keeps them as separate PendingIntents rather than reusing one.
            PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                    previousIntent, 0);

            Intent playIntent = new Intent(this, MediastreamPlayerService.class);
            playIntent.setAction(getPackageName() + ".action.play");
            PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                    playIntent, 0);

            Intent pauseIntent = new Intent(this, MediastreamPlayerService.class);
            pauseIntent.setAction(getPackageName() + ".action.pause");
            PendingIntent ppauseIntent = PendingIntent.getService(this, 0,
                    pauseIntent, 0);

            Intent nextIntent = new Intent(this, MediastreamPlayerService.class);
            nextIntent.setAction(getPackageName() + ".action.next");
            PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                    nextIntent, 0);

            // Each button id in the layout gets the matching action intent.
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_previuos, ppreviousIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_next, pnextIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_pause, ppauseIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_play, pplayIntent);

            mBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setSmallIcon(R.drawable.exo_notification_small_icon);
            // Auto-cancel removes the notification when its content is tapped.
            mBuilder.setAutoCancel(true);
            mBuilder.setCustomBigContentView(miniPlayerView);

            // Posts the notification at once via startForeground, before any player event has
            // fired.
            updateNotification(msMiniPlayerConfig);

            msPlayer.addPlayerCallback(new MediastreamPlayerCallback() {
                @Override
                public void onReady() {

                }

                @Override
                public void onPlay() {
                    // During playback the pause button is shown and play hidden; onPause and onEnd
                    // reverse this.
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.VISIBLE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.GONE);
                    updateNotification(msMiniPlayerConfig);
                }

                @Override
                public void onPause() {
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.GONE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.VISIBLE);
                    updateNotification(msMiniPlayerConfig);
                }

                @Override
                public void onEnd() {
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.GONE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.VISIBLE);
                    updateNotification(msMiniPlayerConfig);
                }

                @Override
                public void onNext() {

                }

                @Override
                public void onPrevious() {

                }

                @Override
                public void onError(String message) {

                }

                @Override
                public void onNewSourceAdded() {
                    // A new source may bring new metadata, so the notification is rebuilt from the
                    // current mini player config.
                    updateNotification(msMiniPlayerConfig);
                }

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
            });
        } catch ( Exception err ) {
            Log.e(TAG, "displayNotification failed", err);
        }
    }

    /**
     * Stores the config, then sets text, button icons and two asynchronously loaded images on the
     * shared layout. It posts under id 1 immediately and again as each image arrives, so up to
     * three startForeground calls update the same notification in place. Any exception, such as a
     * null config or calling this before displayNotification, is swallowed silently.
     */
    public void updateNotification(MediastreamMiniPlayerConfig config) {
        try {
            msMiniPlayerConfig = config;

            miniPlayerView.setTextViewText(R.id.song_name, config.songName);
            miniPlayerView.setTextViewText(R.id.album_name, config.albumName);
            miniPlayerView.setTextViewText(R.id.description_song, config.description);

            // Example: setStateNext false shows the gray next icon; the click intent stays
            // attached either way.
            if (msMiniPlayerConfig.setStateNext) {
                miniPlayerView.setImageViewResource(R.id.miniplayer_next, R.drawable.ic_next_notification);
            } else {
                miniPlayerView.setImageViewResource(R.id.miniplayer_next, R.drawable.ic_next_notification_gray);
            }

            if (msMiniPlayerConfig.setStatePrev) {
                miniPlayerView.setImageViewResource(R.id.miniplayer_previuos, R.drawable.ic_previous_notification);
            } else {
                miniPlayerView.setImageViewResource(R.id.miniplayer_previuos, R.drawable.ic_previous_notification_gray);
            }

            // Both loads run asynchronously and may complete in either order; each one sets only
            // its own image view.
            imageLoader.loadImage(msMiniPlayerConfig.imageIconUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    miniPlayerView.setImageViewBitmap(R.id.miniplayer_icon_image, loadedImage);

                    // Reusing id 1 replaces the shown notification instead of adding a second one.
                    startForeground(1, mBuilder.build());
                }
            });

            imageLoader.loadImage(msMiniPlayerConfig.imageUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    miniPlayerView.setImageViewBitmap(R.id.miniplayer_image, loadedImage);

                    startForeground(1, mBuilder.build());
                }
            });

            // Posting now makes the notification visible with text before either image finishes
            // loading.
            startForeground(1, mBuilder.build());
        } catch ( Exception err ) {
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Forwards to the current player. If msPlayer is null, the exception is caught and the
     * callback is silently dropped.
     */
    public static void addCallback(MediastreamPlayerCallback callback) {
        try {
            msPlayer.addPlayerCallback(callback);
        } catch (Exception err) {
        }
    }
}
