import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The streaming platforms the player picked in the platform dialog. saveSelected holds a choice
 * and save writes it to the launcher's settings, where getSelected reads it back, also after a
 * restart.
 */
final class StreamPlatforms {

    enum Platform { TWITCH, KICK }

    private static final Set<Platform> chosen = EnumSet.noneOf(Platform.class);

    /**
     * The saved platforms; empty when nothing was saved yet.
     */
    static Set<Platform> getSelected() {
        Set<Platform> saved = EnumSet.noneOf(Platform.class);
        String names = ApiConfig.setting("platforms");
        if (names != null) {
            for (String name : names.split(",")) {
                if (!name.isEmpty()) saved.add(Platform.valueOf(name));
            }
        }
        return saved;
    }

    static void saveSelected(Set<Platform> platforms) {
        chosen.clear();
        chosen.addAll(platforms);
    }

    static void save() {
        ApiConfig.saveSetting("platforms", chosen.stream().map(Enum::name).collect(Collectors.joining(",")));
    }
}
