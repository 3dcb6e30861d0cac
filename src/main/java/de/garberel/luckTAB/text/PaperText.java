package de.garberel.luckTAB.text;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;

/**
 * Bridges legacy {@code §}-text onto Adventure {@link Component}s for Paper's scoreboard API.
 *
 * <p>Hexadecimal colors are read in the {@code §x§r§r§g§g§b§b} form.
 */
public final class PaperText {

    /** Section-character serializer that reads hex colors in the {@code §x§…} form. */
    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private PaperText() {
    }

    /** Parses legacy {@code §}-text into a {@link Component}; empty for {@code null} or empty input. */
    public static Component component(String legacy) {
        // Null and empty input both give Component.empty() without reaching the serializer.
        if (legacy == null || legacy.isEmpty()) {
            return Component.empty();
        }
        // Expects the §x§R§R§G§G§B§B hex layout that TextRenderer.hexToLegacy emits; the
        // serializer is configured for that repeated-§ form.
        return SECTION.deserialize(legacy);
    }

    /** Sets a scoreboard entry's display name, keeping hex colors intact. */
    public static void scoreName(Score score, String legacy) {
        score.customName(component(legacy));
    }

    /** Hides the right-aligned score number on the given objective (shared across its entries). */
    public static void hideNumbers(Objective objective) {
        objective.numberFormat(NumberFormat.blank());
    }

    /** Shows a fixed, possibly colored right-aligned number for a single entry. */
    public static void fixedNumber(Score score, String legacy) {
        // Null or empty text yields a fixed format holding an empty component, so the entry shows
        // nothing on the right.
        score.numberFormat(NumberFormat.fixed(component(legacy)));
    }

    /** Hides the right-aligned number for a single entry while leaving its neighbours untouched. */
    public static void blankNumber(Score score) {
        // Set on the score itself, so only this entry changes; hideNumbers sets the objective-wide
        // format instead.
        score.numberFormat(NumberFormat.blank());
    }

    /**
     * Builds a Component with a hover tooltip and/or click action. Hover text is legacy {@code §}-text;
     * the click action is one of {@code suggest_command}, {@code run_command}, {@code open_url} or
     * {@code copy_to_clipboard}, anything else suggests the command. A blank {@code hover}/{@code value}
     * omits that part.
     */
    public static Component interactive(String text, String hover, String action, String value) {
        Component component = component(text);
        if (hover != null && !hover.isEmpty()) {
            component = component.hoverEvent(HoverEvent.showText(component(hover)));
        }
        // A click event needs a non-empty value; without one, the action argument is ignored
        // entirely.
        if (value != null && !value.isEmpty()) {
            component = component.clickEvent(clickEvent(action, value));
        }
        return component;
    }

    private static ClickEvent clickEvent(String action, String value) {
        switch (action == null ? "suggest_command" : action.toLowerCase(Locale.ROOT)) {
            case "run_command":
                return ClickEvent.runCommand(value);
            case "open_url":
                return ClickEvent.openUrl(value);
            case "copy_to_clipboard":
                return ClickEvent.copyToClipboard(value);
            case "suggest_command":
            // Unrecognised actions never fail; they fall back to suggesting the value.
            default:
                return ClickEvent.suggestCommand(value);
        }
    }

    /** Concatenates two components. */
    public static Component join(Component left, Component right) {
        return left.append(right);
    }

    /** Plain (unformatted) text of a component. */
    public static String plain(Component component) {
        // Drops colors and hover and click data, leaving only the text content.
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
