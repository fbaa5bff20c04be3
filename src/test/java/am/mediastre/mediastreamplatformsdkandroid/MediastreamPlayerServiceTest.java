/*
 * Robolectric tests for MediastreamPlayerService. Each test configures the service through its
 * static setupService and addCallback, then drives it with intents passed straight to
 * onStartCommand. Each test checks the foreground notification by inflating its big content view
 * and reading texts, visibilities and image pixels. setUp gives ShadowMediaPlayer two one-second
 * songs. A proxy callback appends each invoked method's name to events, so the order of events can
 * be compared as a list. Each helper that sends work then idles the main looper, so that posted
 * prepare, completion and notification work has run before the asserts.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerServiceTest {

    private static final String PACKAGE = "am.mediastre.mediastreamplatformsdkandroid";
    /**
     * An enabled next or previous button and the ic_next_notification image read as BLUE. A
     * disabled button and the _gray image read as GRAY.
     */
    private static final int BLUE = 0xFF1565C0;
    private static final int GRAY = 0xFFBDBDBD;

    private Context context;
    private FrameLayout container;
    private PlayerView playerView;
    private ServiceController<MediastreamPlayerService> controller;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        context = Robolectric.buildActivity(Activity.class).get();
        // MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay. unknown.mp3 is
        // left unregistered so that its reload fails in the update test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("song1.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("song2.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static String image(String name) {
        // The relative path resolves only when tests run from the module directory.
        return "file://" + new File("src/main/res/drawable/" + name + ".png").getAbsolutePath();
    }

    /**
     * The flags become setStateNext and setStatePrev. The other texts come from the song name:
     * "Song 1" gives "Song 1 album" and "Song 1 description".
     */
    private static MediastreamMiniPlayerConfig mini(String song, boolean next, boolean prev) {
        MediastreamMiniPlayerConfig config = new MediastreamMiniPlayerConfig();
        config.songName = song;
        config.albumName = song + " album";
        config.description = song + " description";
        config.imageUrl = image("ic_next_notification_gray");
        config.imageIconUrl = image("ic_next_notification");
        config.setStateNext = next;
        config.setStatePrev = prev;
        return config;
    }

    private static MediastreamPlayerConfig media(String src) {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.src = src;
        return config;
    }

    /** Sets the service up, creates it and adds a callback that records each event's name. */
    private MediastreamPlayerService create(boolean trackEnable) {
        container = new FrameLayout(context);
        playerView = new PlayerView(context);
        // "account-7" is read back in the collector test's log line.
        MediastreamPlayerService.setupService(context, media("song1.mp3"), container, playerView,
                mini("Song 1", true, false), trackEnable, "account-7");
        controller = Robolectric.buildService(MediastreamPlayerService.class).create();
        // The handler returns the boolean from events.add. Every callback method is void, so the
        // proxy ignores that value.
        MediastreamPlayerService.addCallback((MediastreamPlayerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MediastreamPlayerCallback.class},
                (proxy, method, args) -> events.add(method.getName())));
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private int send(String action) {
        // Flags 0 and startId 1. The result is returned so that tests can check the start mode.
        int result = controller.get().onStartCommand(new Intent(action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private View notificationView() {
        // This is the latest notification passed to startForeground. It is null before
        // startforeground is sent, so the text, visibility and colour helpers must follow that
        // action.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // Inflates the RemoteViews into a throwaway parent. Each call re-inflates, so it always
        // reads the current notification.
        return notification.bigContentView.apply(context, new FrameLayout(context));
    }

    private String text(int id) {
        return ((TextView) notificationView().findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return notificationView().findViewById(id).getVisibility();
    }

    /** The colour at the left edge of an image in the notification, or 0 while it has none. */
    private int color(int id) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) notificationView().findViewById(id)).getDrawable();
        // Reads one pixel near the left edge. This throws if the bitmap is smaller than 3 by 21.
        return drawable == null ? 0 : drawable.getBitmap().getPixel(2, 20);
    }

    @Test
    public void createPlacesPlayerViewAndHoldsWakeLockUntilDestroy() {
        create(false);
        assertSame(playerView, container.getChildAt(0));
        // The service holds the wake lock between create and destroy.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void startForegroundShowsMiniPlayer() throws InterruptedException {
        create(false);
        send(PACKAGE + ".action.startforeground");
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("miniplayer-channel-01", notification.getChannelId());
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(Activity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Song 1", text(R.id.song_name));
        assertEquals("Song 1 album", text(R.id.album_name));
        assertEquals("Song 1 description", text(R.id.description_song));
        assertEquals(BLUE, color(R.id.miniplayer_next));
        assertEquals(GRAY, color(R.id.miniplayer_previuos));
        assertEquals(View.VISIBLE, visibility(R.id.miniplayer_play));
        assertEquals(View.GONE, visibility(R.id.miniplayer_pause));
        // Polls at most 100 times, 50 ms apart (5 s in all), until both images have a drawable.
        // Real sleep is needed because the images arrive in real time, not on the paused looper
        // clock; idle then delivers them.
        for (int i = 0; i < 100 && (color(R.id.miniplayer_image) == 0 || color(R.id.miniplayer_icon_image) == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // imageUrl is the gray file and imageIconUrl the blue one, so the large image is GRAY and
        // the icon is BLUE.
        assertEquals(GRAY, color(R.id.miniplayer_image));
        assertEquals(BLUE, color(R.id.miniplayer_icon_image));
    }

    @Test
    public void controlsDriveThePlayerAndTheButtons() {
        create(false);
        send(PACKAGE + ".action.startforeground");
        send(PACKAGE + ".action.play");
        assertEquals(View.VISIBLE, visibility(R.id.miniplayer_pause));
        assertEquals(View.GONE, visibility(R.id.miniplayer_play));
        send(PACKAGE + ".action.pause");
        assertEquals(View.GONE, visibility(R.id.miniplayer_pause));
        assertEquals(View.VISIBLE, visibility(R.id.miniplayer_play));
        send(PACKAGE + ".action.play");
        // Moving the looper clock 2 s past the 1000 ms duration completes the song. This yields
        // onEnd and brings the play button back.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, visibility(R.id.miniplayer_play));
        send(PACKAGE + ".action.next");
        send(PACKAGE + ".action.previous");
        // next and previous add only their own events, after the onEnd from completion.
        assertEquals(Arrays.asList("onPlay", "onPause", "onPlay", "onEnd", "onNext", "onPrevious"), events);
    }

    @Test
    public void updatePlayerDataShowsNewItemAndKeepsConfigWhenReloadFails() {
        create(false);
        send(PACKAGE + ".action.startforeground");
        // The flags are the reverse of Song 1's, so next turns GRAY and previous turns BLUE.
        MediastreamPlayerService.updatePlayerData(media("song2.mp3"), mini("Song 2", false, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song 2", text(R.id.song_name));
        assertEquals(GRAY, color(R.id.miniplayer_next));
        assertEquals(BLUE, color(R.id.miniplayer_previuos));
        // onReady and then onNewSourceAdded are the reload's prepare events, in that order.
        assertEquals(Arrays.asList("onReady", "onNewSourceAdded"), events);

        // This reload fails. After a fresh startforeground the notification still shows Song 2, so
        // Song 3's mini config was not applied.
        MediastreamPlayerService.updatePlayerData(media("unknown.mp3"), mini("Song 3", true, true));
        send(PACKAGE + ".action.startforeground");
        assertEquals("Song 2", text(R.id.song_name));
    }

    @Test
    public void boundServiceUpdatesNotification() {
        create(false);
        send(PACKAGE + ".action.startforeground");
        MediastreamPlayerService.MediastreamPlayerBinder binder =
                (MediastreamPlayerService.MediastreamPlayerBinder) controller.get().onBind(new Intent());
        // The update goes through the bound service without any intent; next false gives GRAY.
        binder.getService().updateNotification(mini("Bound", false, false));
        assertEquals("Bound", text(R.id.song_name));
        assertEquals(GRAY, color(R.id.miniplayer_next));
    }

    @Test
    public void nullIntentIsNotStickyAndUnknownActionDoesNothing() {
        MediastreamPlayerService service = create(false);
        // A null intent gives START_NOT_STICKY. An unknown action gives START_STICKY, yet it
        // starts no foreground notification and sends no events.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(Service.START_STICKY, send(PACKAGE + ".action.unknown"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(events.isEmpty());
    }

    @Test
    public void collectorLogsPlaybackOnlyWhenTrackingIsEnabled() {
        create(true);
        send(PACKAGE + ".action.play");
        // Index 1 because an earlier line under the same tag comes first.
        assertEquals("play account=account-7", ShadowLog.getLogsForTag("MSPlayerCollector").get(1).msg);
        // Clearing the log leaves the next check with only what the untracked service writes.
        ShadowLog.clear();
        // Builds a second service with tracking off; container, controller and playerView are
        // replaced.
        create(false);
        send(PACKAGE + ".action.play");
        assertTrue(ShadowLog.getLogsForTag("MSPlayerCollector").isEmpty());
    }
}
