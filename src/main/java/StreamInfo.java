/**
 * A plain data holder for one stream: other code fills its package-private fields directly, and
 * only url and name can be set through a constructor. Its methods derive flags from those fields
 * without changing them. Status text decides live or upcoming case-insensitively, and null and
 * empty strings both count as absent for the embed URL and thumbnail. toString builds a short list
 * label.
 */
public class StreamInfo {
    // === Stream data ===
    String url;            // stream URL
    String name;           // stream name
    String status;         // "live", "upcoming", etc.
    String game;           // game name
    String language;       // language code
    String title;          // stream title
    String channel;        // channel name
    String startTime;      // stream start time
    int viewerCount;       // viewer count
    String thumbnail;      // thumbnail URL
    String tags;           // tags
    int rank;              // display rank
    int priority;          // priority
    int duration;          // stream duration
    String embedUrl;       // embed URL
    String vodUrl;         // VOD/archive URL

    // === Social links ===
    String discordLink;    // discord invite URL
    String twitchLink;     // twitch channel URL
    String youtubeLink;    // youtube channel URL
    String kickLink;       // kick channel URL
    String chatLink;       // chat link URL

    // === Metadata ===
    String region;         // region label
    String category;       // category tag
    String description;    // longer description
    String platform;       // streaming platform
    String avatar;         // avatar/profile image URL
    String note;           // stream note
    String schedule;       // schedule info

    public StreamInfo() {}

    public StreamInfo(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public final boolean hasEmbedUrl() { return embedUrl != null && !embedUrl.isEmpty(); }
    /**
     * With the literal first, a null status gives false instead of a NullPointerException.
     */
    public final boolean isLive() { return "live".equalsIgnoreCase(status); }
    /**
     * Both "upcoming" and "soon" count; any other status, null included, is neither upcoming nor
     * live.
     */
    public final boolean isUpcoming() {
        return "upcoming".equalsIgnoreCase(status) || "soon".equalsIgnoreCase(status);
    }
    public final boolean hasThumbnail() { return thumbnail != null && !thumbnail.isEmpty(); }

    // True if any of the discord, twitch, youtube or kick links is set
    public final boolean hasAnyLink() {
        // Only null counts as missing here, so an empty link string still makes this true, unlike
        // hasEmbedUrl; chatLink is never checked.
        return discordLink != null || twitchLink != null || youtubeLink != null || kickLink != null;
    }

    @Override
    public String toString() {
        // Example: name "Alpha" and channel "beta" give "Alpha (beta) " followed by one of two
        // glyphs chosen by isLive; null fields print as "null".
        String statusIcon = isLive() ? "\u25cf" : "\u25cb";
        return name + " (" + channel + ") " + statusIcon;
    }
}
