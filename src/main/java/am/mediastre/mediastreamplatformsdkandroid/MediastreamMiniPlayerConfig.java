/*
 * Data for the notification mini player: song texts, two image URLs and the next/previous button
 * states.
 */
package am.mediastre.mediastreamplatformsdkandroid;

public class MediastreamMiniPlayerConfig {
    public String songName;
    public String albumName;
    public String description;
    public String imageUrl;
    public String imageIconUrl;
    public boolean setStateNext;
    public boolean setStatePrev;
}
