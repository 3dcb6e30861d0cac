/*
 * Checks the text rules shared across the plugin. The first three tests boot the plugin with extra
 * YAML added to CONFIG and call TextRenderer through plugin.text(): ping icons and colours, blank
 * placeholder values, hex colour codes and gradients. The last two tests need no server: they
 * exercise Icons precedence directly and have PackIcons parse a font JSON from memory.
 */
package de.garberel.luckTAB.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garberel.luckTAB.OnServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.configuration.MemoryConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The rules of the shared text pipeline: ping icons and colours, blank values, icons, pack fonts. */
class TextRulesTest extends OnServer {

    @Test
    void pingIconsAndColoursFollowTheirThresholds() throws Exception {
        // The icon keys are out of order and include the non-numeric key fast. A ping takes the
        // icon of the lowest numeric key at or above it: 50 gives A and 51 gives B. A ping above
        // the highest key, such as 999, falls back to that key's icon C. X never appears.
        boot(CONFIG + """
                ping-icons:
                  200: "C"
                  50: "A"
                  fast: "X"
                  100: "B"
                ping-colors:
                  good: 50
                  medium: 100
                """);
        TextRenderer text = plugin.text();
        assertEquals("A", text.pingIcon(50));
        assertEquals("B", text.pingIcon(51));
        assertEquals("C", text.pingIcon(999));
        StandInPlayer alice = join("Alice", null);
        alice.setPing(50);
        // A ping of 50 is within good's limit of 50, so it shows in green &a. A ping of 101 is
        // over medium's limit of 100, so it shows in red &c.
        assertEquals("&a50ms", text.pingColorPlaceholder("%lucktab_ping_colored%", alice));
        alice.setPing(101);
        assertEquals("&c101ms", text.pingColorPlaceholder("%lucktab_ping_colored%", alice));
    }

    @Test
    void blankValuesAndPlaceholderLines() throws Exception {
        boot(CONFIG);
        // Colour codes and spaces are ignored, so "&7 0 " reduces to a zero and counts as blank.
        // The literal "null" is blank too, while 0.5 is not zero and is not blank.
        assertTrue(TextRenderer.isBlankValue("&7 0 "));
        assertTrue(TextRenderer.isBlankValue("null"));
        assertFalse(TextRenderer.isBlankValue("&70.5"));
        StandInPlayer alice = join("Alice", null);
        // Text with no placeholders is never all-blank. Alice has no badges, so a line with only
        // the badge token is blank. Adding %player% makes the line non-blank.
        assertFalse(plugin.text().allPlaceholdersBlank("no tokens", alice));
        assertTrue(plugin.text().allPlaceholdersBlank("Badges: %lucktab_badges%", alice));
        assertFalse(plugin.text().allPlaceholdersBlank("%lucktab_badges% %player%", alice));
    }

    @Test
    void hexColoursBecomeSectionCodes() throws Exception {
        boot(CONFIG);
        // After §x, each of the six hex digits gets its own section sign. The &l that follows is
        // turned into §l too.
        assertEquals("\u00a7x\u00a71\u00a7A\u00a72\u00a7B\u00a73\u00a7C\u00a7lhi", plugin.text().hexToLegacy("&#1A2B3C&lhi"));
        // A reset inside a gradient keeps the colours; the formats still repeat on every character.
        assertEquals("&#7F007F&la&#7F007F&lb", plugin.text().gradient("<gradient:#FF0000:#0000FF>&la&rb</gradient>", 0F));
    }

    @Test
    void manualIconsWinOverPluginGlyphsWhichWinOverThePack() {
        Icons icons = new Icons();
        icons.setAuto(Map.of("star", "P", "moon", "M"));
        icons.setPlugins(Map.of("star", "G"));
        // For star, the plugin glyph G beats the pack's P. Moon comes from the pack in both the
        // :moon: form and the %lucktab_icon_moon% form. The time 10:30:45 and the unknown name are
        // left as written.
        assertEquals("G M M 10:30:45 :unknown:", icons.apply(":star: :moon: %lucktab_icon_moon% 10:30:45 :unknown:"));
        MemoryConfiguration manual = new MemoryConfiguration();
        manual.set("Star", "S");
        icons.load(manual);
        // The manual key Star matches :STAR:, so names are compared without case, and the manual S
        // beats the plugin's G.
        assertEquals("S", icons.apply(":STAR:"));
    }

    @Test
    void packFontsGiveOneIconPerSingleCharBitmap() {
        String json = """
                {"providers": [
                  {"type": "bitmap", "file": "minecraft:icons/Create.png", "chars": ["\\uE001"]},
                  {"type": "bitmap", "file": "custom:star.png", "chars": ["\\uE002\\uE003"]},
                  {"type": "space", "advances": {" ": 4}},
                  {"type": "bitmap", "file": "custom:create.png", "chars": ["\\uE009"]}]}""";
        Map<String, String> found = PackIcons.parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        assertEquals(Map.of("create", "\uE001"), found);
    }
}
