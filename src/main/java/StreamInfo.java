/**
 * A plain data holder for one server of the server list: other code fills its package-private
 * fields directly, and only id and name can be set through a constructor. Its methods derive flags
 * from those fields without changing them. Status text decides live or upcoming case-insensitively,
 * and null and empty strings both count as absent for the opening date and patch link. toString
 * builds a short list label.
 */
public class StreamInfo {
    // === Server data ===
    String id;             // server id
    String name;           // server name
    String status;         // "live", "upcoming", etc.
    String type;           // server type
    String platform;       // platform
    String loginIp;        // login server IP
    String chronicle;      // chronicle title
    String chronicleColor; // chronicle badge colour
    int votes;             // vote count
    String patchLink;      // patch download URL
    String apiToken;       // token sent to the patch host
    int appOnline;         // players online through the launcher
    int onlinePlayers;     // players online now
    int playersCount;      // players in all
    String openingDate;    // opening date (upcoming servers)
    String createdAt;      // date the server was listed

    // === Rates ===
    String expRate;        // exp rate
    String spRate;         // sp rate
    String dropRate;       // drop rate
    String adenaRate;      // adena rate
    String safeEnchant;    // safe enchant

    // === Max enchant and social links ===
    String maxEnchant;     // max enchant
    String discord;        // discord invite URL
    String facebook;       // facebook page URL
    String youtube;        // youtube channel URL
    String instagram;      // instagram profile URL
    String twitter;        // X (twitter) profile URL
    String telegram;       // telegram URL

    public StreamInfo() {}

    public StreamInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public final boolean hasOpeningDate() { return openingDate != null && !openingDate.isEmpty(); }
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
    public final boolean hasPatchLink() { return patchLink != null && !patchLink.isEmpty(); }

    // True if any of the exp, sp, drop or adena rates is set
    public final boolean hasAnyRate() {
        // Only null counts as missing here, so an empty rate string still makes this true, unlike
        // hasOpeningDate; safeEnchant is never checked.
        return expRate != null || spRate != null || dropRate != null || adenaRate != null;
    }

    @Override
    public String toString() {
        // Example: name "Alpha" and chronicle "beta" give "Alpha (beta) " followed by one of two
        // glyphs chosen by isLive; null fields print as "null".
        String statusIcon = isLive() ? "\u25cf" : "\u25cb";
        return name + " (" + chronicle + ") " + statusIcon;
    }
}
