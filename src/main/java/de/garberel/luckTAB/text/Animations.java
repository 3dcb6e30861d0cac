package de.garberel.luckTAB.text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class Animations {

    private static final Pattern PATTERN = Pattern.compile("%anim_([A-Za-z0-9_-]+)%");
    private static final int DEFAULT_INTERVAL = 40;

    private final Map<String, Animation> animations = new LinkedHashMap<>();

    public void load(FileConfiguration config) {
        animations.clear();
        ConfigurationSection section = config.getConfigurationSection("animations");
        if (section == null) return;
        for (String name : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(name);
            if (entry == null) continue;
            List<String> frames = entry.getStringList("frames");
            // An animation without frames is not registered, so its placeholder stays as text.
            if (frames.isEmpty()) continue;
            // Interval is at least 1 tick, so frame() never divides by zero.
            animations.put(name, new Animation(frames, Math.max(1, entry.getInt("interval", DEFAULT_INTERVAL))));
        }
    }

    public boolean isEmpty() {
        return animations.isEmpty();
    }

    /**
     * Replaces every %anim_NAME% in the text with the frame of that animation that is
     * valid at the given tick. The text is returned untouched when no animations are
     * configured. Unknown names stay as they are.
     */
    public String apply(String text, long tick) {
        // Skips the regex when the text cannot contain a placeholder.
        if (animations.isEmpty() || text == null || text.indexOf("%anim_") < 0) return text;
        Matcher matcher = PATTERN.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            Animation animation = animations.get(matcher.group(1));
            String frame = animation == null ? matcher.group(0) : animation.frame(tick);
            // quoteReplacement keeps '$' and '\' in frames literal.
            matcher.appendReplacement(result, Matcher.quoteReplacement(frame));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private record Animation(List<String> frames, int interval) {
        String frame(long tick) {
            // Example: interval 20, three frames, tick 130 gives 130 / 20 = 6, and 6 mod 3 = 0,
            // the first frame. floorMod keeps negative ticks in range.
            int index = Math.floorMod(tick / interval, frames.size());
            return frames.get(index);
        }
    }

    /**
     * Picks the frame that is valid at the given tick out of a list of multi-line frames.
     * The interval is given directly instead of by name.
     */
    public static List<String> frameAt(List<List<String>> frames, long tick, int interval) {
        if (frames.isEmpty()) return List.of();
        int index = Math.floorMod(tick / Math.max(1, interval), frames.size());
        // Returns a copy, so the caller may change it.
        return new ArrayList<>(frames.get(index));
    }
}
