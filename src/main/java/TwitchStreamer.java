/**
 * The stored Twitch login: an access token and the user name it belongs to, kept in the launcher's
 * settings (twitch.token, twitch.user). Twitch's browser sign-in that lays them down is a sign-in
 * service and is not part of this program; the README says how to store a login by hand.
 */
final class TwitchStreamer {

    static boolean hasAccessToken() {
        return ApiConfig.setting("twitch.token") != null;
    }

    static String getUserName() {
        return ApiConfig.setting("twitch.user");
    }

    /**
     * Forgets the stored login.
     */
    static void logout() {
        ApiConfig.saveSetting("twitch.token", null);
        ApiConfig.saveSetting("twitch.user", null);
    }
}
