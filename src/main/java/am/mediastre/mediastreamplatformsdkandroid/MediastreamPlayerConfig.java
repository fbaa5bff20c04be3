package am.mediastre.mediastreamplatformsdkandroid;

/**
 * The player passes src unchanged to MediaPlayer.setDataSource as a path or URL.
 */
public class MediastreamPlayerConfig {
    /** The media that the player loads. */
    public String src;
}
