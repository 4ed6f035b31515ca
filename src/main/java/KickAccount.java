/**
 * The Kick account to stream to: the username checked against Kick when it is connected, and the
 * stream key (kick.key) that the stream goes out with, both kept in the launcher's settings.
 */
final class KickAccount {

    /**
     * True once a username is saved.
     */
    static boolean isConnected() {
        return getUsername() != null;
    }

    /**
     * True while a stream key is saved.
     */
    static boolean hasToken() {
        return ApiConfig.setting("kick.key") != null;
    }

    static String getUsername() {
        return ApiConfig.setting("kick.user");
    }

    static void saveUsername(String username) {
        ApiConfig.saveSetting("kick.user", username);
    }

    /**
     * Forgets both the username and the stream key.
     */
    static void logout() {
        ApiConfig.saveSetting("kick.user", null);
        ApiConfig.saveSetting("kick.key", null);
    }
}
