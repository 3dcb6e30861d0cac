package de.garberel.luckTAB.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Brings an older config.yml up to date without touching anything the admin
 * wrote.
 *
 * <p>A config from an earlier version is missing the blocks that were added
 * since. This copies the shipped block, comments and all, into the file.
 *
 * <p>A config that fails to upgrade stays exactly as it was.
 */
public final class ConfigUpgrader {

    /** The version this build ships. */
    public static final int CURRENT_VERSION = 3;

    static final String VERSION_KEY = "config-version";

    /** Top level blocks that are added back when the file lacks them. */
    static final List<String> KNOWN_BLOCKS = List.of(
            "ping-colors", "ping-icons", "icons", "icons-auto", "afk",
            "prefix-source", "animations", "tab-list", "useChatFormat",
            "chatFormat", "chat", "prefixes", "badges", "nametags",
            "below-name", "header-footer", "scoreboard", "bedrock");

    /**
     * Blocks whose children are the admin's own entries, so no shipped child
     * keys are merged into them.
     */
    static final Set<String> FREE_FORM = Set.of("animations", "ping-icons", "icons");

    /** Keys that exist in the shipped config but are never added by an upgrade. */
    static final Set<String> NOT_ADDED = Set.of(
            "tab-list.name-suffix",
            "scoreboard.toggle-command",
            "scoreboard.toggle-aliases");

    // A top level key starts at column zero. A child starts with spaces.
    private static final Pattern TOP_LEVEL = Pattern.compile("^([A-Za-z0-9_-]+):.*$");
    /**
     * Group 1 is the indent, any whitespace including tabs. Group 2 is the key.
     */
    private static final Pattern CHILD = Pattern.compile("^(\\s+)([A-Za-z0-9_-]+):.*$");

    private ConfigUpgrader() {}

    /**
     * The outcome of an upgrade.
     *
     * @param added         the keys that were written back in
     * @param versionBumped whether config-version was raised
     * @param failure       what went wrong, {@code null} if nothing did
     */
    public record Result(List<String> added, boolean versionBumped, String failure) {

        /**
         * A failed result counts as no change, since it carries no keys and no bump.
         */
        public boolean changedAnything() {
            return !added.isEmpty() || versionBumped;
        }

        static Result nothing() {
            return new Result(List.of(), false, null);
        }

        static Result failed(String why) {
            return new Result(List.of(), false, why);
        }
    }

    /**
     * Upgrades {@code userConfig} in place.
     *
     * <p>A missing config-version is read as version 1.
     *
     * @param userConfig the file on disk
     * @param shipped    the config.yml inside the jar, the source for every
     *                   comment
     * @param current    the version to migrate to
     */
    public static Result upgrade(Path userConfig, String shipped, int current) {
        try {
            // A missing file is no error. Nothing is read, backed up or written.
            if (!Files.isRegularFile(userConfig)) {
                return Result.nothing();
            }
            String original = Files.readString(userConfig, StandardCharsets.UTF_8);
            Map<String, String> shippedBlocks = topLevelBlocks(shipped);

            // A block counts as present when the key exists anywhere in the
            // file, not only when it is written out in full.
            List<String> missing = new ArrayList<>();
            for (String key : KNOWN_BLOCKS) {
                // A known block that the shipped config lacks is never added.
                if (shippedBlocks.containsKey(key) && !declaresKey(original, key)) {
                    missing.add(key);
                }
            }

            // Starts with the top level keys. mergeMissingChildren appends dotted child keys after
            // them.
            List<String> added = new ArrayList<>(missing);

            // Keys added later to a block that is already there.
            String merged = mergeMissingChildren(original, shipped, added);
            // A file without config-version reads as 1, so with current at 3 it is always bumped.
            // A version too long for an int throws NumberFormatException, which the catch below
            // turns into a failed result.
            boolean needVersion = readVersion(original) < current;

            // mergeMissingChildren hands back the very same string when it inserts nothing, so
            // this comparison holds for an untouched file.
            if (missing.isEmpty() && !needVersion && merged.equals(original)) {
                // Nothing to change, so no backup is written either.
                return Result.nothing();
            }

            // The copy is the rollback.
            Path backup = userConfig.resolveSibling(userConfig.getFileName() + ".bak");
            // Overwritten on every upgrade, so the .bak holds the file as it was just before this
            // run. If the copy throws, the catch returns before anything is written.
            Files.copy(userConfig, backup, StandardCopyOption.REPLACE_EXISTING);

            // One CRLF anywhere makes every added line use CRLF too.
            String newline = original.contains("\r\n") ? "\r\n" : "\n";
            // Runs on every write, not only when needVersion is set, so a changed file always ends
            // up naming the current version.
            String updated = setVersion(merged, current, newline);

            if (!missing.isEmpty()) {
                StringBuilder sb = new StringBuilder(updated);
                // The text is never empty here, since setVersion always leaves the version line in
                // it. A CRLF file also ends in '\n', so it gets no extra break.
                if (sb.charAt(sb.length() - 1) != '\n') {
                    sb.append(newline);
                }
                // Leaves two blank lines between the admin's last line and the banner.
                sb.append(newline).append(newline);
                sb.append("# \u2500\u2500 Added by an update \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500").append(newline);
                sb.append("# These blocks were missing from this file and ran on the").append(newline);
                sb.append("# built-in defaults. Here they are with their comments;").append(newline);
                sb.append("# move them wherever you like.").append(newline);
                for (String key : missing) {
                    // The blank line keeps the banner's comment lines apart from the first block,
                    // and each block apart from the one before.
                    sb.append(newline);
                    // Shipped blocks were joined with '\n' after their carriage returns were
                    // stripped. This puts them back in the file's own line ending.
                    sb.append(shippedBlocks.get(key).replace("\n", newline));
                    if (sb.charAt(sb.length() - 1) != '\n') {
                        sb.append(newline);
                    }
                }
                updated = sb.toString();
            }

            // Written only now the backup exists.
            Files.writeString(userConfig, updated, StandardCharsets.UTF_8);
            // versionBumped is true only when the file was below current.
            return new Result(added, needVersion, null);

        } catch (IOException | RuntimeException e) {
            return Result.failed(e.toString());
        }
    }

    /**
     * Splits a config into its top level blocks, each with the comment lines
     * that sit directly above it.
     *
     * <p>A block runs to the next top level key. Comments only belong to a
     * block while they are directly above it; a blank line in between leaves
     * them out.
     */
    static Map<String, String> topLevelBlocks(String yaml) {
        Map<String, String> blocks = new LinkedHashMap<>();
        // The -1 keeps trailing empty strings, so a final line break survives as a last empty
        // line.
        String[] lines = stripCarriageReturns(yaml.split("\n", -1));

        int i = 0;
        while (i < lines.length) {
            Matcher top = TOP_LEVEL.matcher(lines[i]);
            if (!top.matches()) {
                i++;
                continue;
            }
            String key = top.group(1);

            // The comment lines right above the key belong to it.
            int start = i;
            // Only comments at column zero attach. An indented comment or a blank line stops the
            // climb. For "# a", "foo: 1", "", "# b", "bar:" the blocks are "# a\nfoo: 1" and "#
            // b\nbar:".
            while (start > 0 && lines[start - 1].startsWith("#")) {
                start--;
            }
            // The block ends at the next top level key. Trailing blank and
            // comment lines are left to whatever follows.
            int end = i + 1;
            while (end < lines.length && !TOP_LEVEL.matcher(lines[end]).matches()) {
                end++;
            }
            // The end > i + 1 bound keeps at least the key line.
            while (end > i + 1 && (lines[end - 1].isBlank() || lines[end - 1].startsWith("#"))) {
                end--;
            }
            // A key listed twice keeps the later text in the first key's position.
            blocks.put(key, String.join("\n", Arrays.copyOfRange(lines, start, end)));
            i = end;
        }
        return blocks;
    }

    /**
     * Adds every key a block in the shipped config has and the block in the
     * file lacks.
     *
     * <p>Each added key carries the comments above it in the shipped file.
     * Lines are never replaced, only added, so anything the admin changed stays
     * exactly as it is.
     */
    static String mergeMissingChildren(String original, String shipped, List<String> added) {
        Map<String, String> shippedBlocks = topLevelBlocks(shipped);
        boolean crlf = original.contains("\r\n");
        String[] lines = stripCarriageReturns(original.split("\n", -1));

        List<int[]> ranges = new ArrayList<>();
        List<String> blockNames = new ArrayList<>();
        for (Map.Entry<String, int[]> block : topLevelRanges(lines).entrySet()) {
            String key = block.getKey();
            if (!shippedBlocks.containsKey(key) || FREE_FORM.contains(key)) {
                continue;
            }
            // Flow style such as "chatFormat: {}" carries no child keys.
            String header = lines[block.getValue()[0]].replaceFirst("^[^:]*:", "").trim();
            if (!header.isEmpty() && !header.startsWith("#")) {
                continue;
            }
            blockNames.add(key);
            ranges.add(block.getValue());
        }

        // Collect first, insert later from the bottom up so the recorded
        // positions stay valid.
        List<Integer> at = new ArrayList<>();
        List<List<String>> insert = new ArrayList<>();
        for (int k = 0; k < ranges.size(); k++) {
            int start = ranges.get(k)[0];
            int stop = ranges.get(k)[1];
            // Empty when the shipped block has no indented keys, e.g. a scalar.
            Map<String, String> want = childBlocks(shippedBlocks.get(blockNames.get(k)));
            if (want.isEmpty()) {
                continue;
            }
            Map<String, String> have = childBlocks(String.join("\n", Arrays.copyOfRange(lines, start, stop)));

            // A child inserted at another indent lands outside the block and
            // silently becomes a top level key.
            int indent = have.isEmpty() ? indentOf(want.values().iterator().next())
                    : indentOf(have.values().iterator().next());

            List<String> missingChildren = new ArrayList<>();
            for (Map.Entry<String, String> child : want.entrySet()) {
                // Only direct children are compared by name. A grandchild missing under an
                // existing child is not merged.
                if (!have.containsKey(child.getKey())
                        && !NOT_ADDED.contains(blockNames.get(k) + "." + child.getKey())) {
                    // Recorded as "block.child", the same form NOT_ADDED uses.
                    added.add(blockNames.get(k) + "." + child.getKey());
                    missingChildren.add(reindent(child.getValue(), indent));
                }
            }
            if (missingChildren.isEmpty()) {
                continue;
            }
            // stop is the block's end with trailing blank and comment lines trimmed, so new keys
            // go right under the last content line and above any comment that leads into the next
            // block.
            at.add(stop);
            insert.add(missingChildren);
        }
        if (at.isEmpty()) {
            return original;
        }

        List<String> out = new ArrayList<>(Arrays.asList(lines));
        // at grows in file order, so inserting from the last position back leaves the earlier
        // positions unshifted.
        for (int i = at.size() - 1; i >= 0; i--) {
            List<String> inserted = new ArrayList<>();
            for (String chunk : insert.get(i)) {
                inserted.add("");
                inserted.addAll(Arrays.asList(chunk.split("\n", -1)));
            }
            out.addAll(at.get(i), inserted);
        }
        // An empty last element from the split keeps a final line break as it was.
        return String.join(crlf ? "\r\n" : "\n", out);
    }

    /** Start and past-the-end index of each top level block. */
    static Map<String, int[]> topLevelRanges(String[] lines) {
        Map<String, int[]> ranges = new LinkedHashMap<>();
        int i = 0;
        while (i < lines.length) {
            Matcher top = TOP_LEVEL.matcher(lines[i]);
            if (!top.matches()) {
                i++;
                continue;
            }
            int end = i + 1;
            while (end < lines.length && !TOP_LEVEL.matcher(lines[end]).matches()) {
                end++;
            }
            // Trailing blank and comment lines are not part of the block.
            while (end > i + 1 && (lines[end - 1].isBlank() || lines[end - 1].strip().startsWith("#"))) {
                end--;
            }
            ranges.put(top.group(1), new int[] {i, end});
            i = end;
        }
        return ranges;
    }

    /** The least indented keys of a block, each with the comment lines right above it. */
    static Map<String, String> childBlocks(String blockText) {
        Map<String, String> children = new LinkedHashMap<>();
        // The top level key line has no indent and never matches CHILD, nor does a comment line.
        String[] lines = blockText.split("\n", -1);
        // The smallest indent found marks the direct children.
        int depth = Integer.MAX_VALUE;
        for (String line : lines) {
            Matcher m = CHILD.matcher(line);
            if (m.matches()) {
                depth = Math.min(depth, m.group(1).length());
            }
        }
        if (depth == Integer.MAX_VALUE) {
            return children;
        }

        int i = 0;
        while (i < lines.length) {
            Matcher child = CHILD.matcher(lines[i]);
            if (!child.matches() || child.group(1).length() != depth) {
                i++;
                continue;
            }
            int start = i;
            // Comments of any indent directly above attach. A blank line stops the climb.
            while (start > 0 && lines[start - 1].strip().startsWith("#")) {
                start--;
            }
            int end = i + 1;
            while (end < lines.length) {
                Matcher next = CHILD.matcher(lines[end]);
                if (next.matches() && next.group(1).length() == depth) {
                    break;
                }
                end++;
            }
            // Trailing comments fall to the next sibling, which picks them up as its own leading
            // comments.
            while (end > i + 1 && (lines[end - 1].isBlank() || lines[end - 1].strip().startsWith("#"))) {
                end--;
            }
            children.put(child.group(2), String.join("\n", Arrays.copyOfRange(lines, start, end)));
            i = end;
        }
        return children;
    }

    /**
     * Changes the array in place and returns it. Only one trailing '\r' per line is removed.
     */
    private static String[] stripCarriageReturns(String[] lines) {
        for (int k = 0; k < lines.length; k++) {
            if (lines[k].endsWith("\r")) {
                lines[k] = lines[k].substring(0, lines[k].length() - 1);
            }
        }
        return lines;
    }

    /** Indent of the first line that is neither blank nor a comment, 2 if there is none. */
    private static int indentOf(String text) {
        for (String line : text.split("\n", -1)) {
            if (line.isBlank() || line.strip().startsWith("#")) {
                continue;
            }
            // Counts whitespace characters, so a tab counts as one.
            return line.length() - line.stripLeading().length();
        }
        return 2;
    }

    /**
     * Shifts a text block so its key sits at {@code indent}. Comment lines ride
     * along. Their indent never matters to YAML, only the key's does.
     */
    private static String reindent(String text, int indent) {
        int shift = indent - indentOf(text);
        if (shift == 0) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (out.length() > 0) {
                out.append('\n');
            }
            if (line.isBlank()) {
                out.append(line);
            } else if (shift > 0) {
                out.append(" ".repeat(shift)).append(line);
            } else {
                // Never cuts into a line's text. With the key at 4 and a target of 2, a comment at
                // column 0 stays at column 0.
                int drop = Math.min(-shift, line.length() - line.stripLeading().length());
                out.append(line.substring(drop));
            }
        }
        return out.toString();
    }

    /** Whether {@code key:} exists as a top level key anywhere in the file. */
    static boolean declaresKey(String yaml, String key) {
        // Column zero only. "chat:" is found, "  chat:" and "# chat:" are not, and "chatFormat:"
        // never matches "chat".
        Pattern p = Pattern.compile("^" + Pattern.quote(key) + ":", Pattern.MULTILINE);
        return p.matcher(yaml).find();
    }

    /** The version in a config, 1 when the key is missing. */
    static int readVersion(String yaml) {
        Matcher m = Pattern.compile("^" + Pattern.quote(VERSION_KEY) + ":\\s*['\"]?(\\d+)",
                Pattern.MULTILINE).matcher(yaml);
        // Only the first match counts; digits may be quoted: "config-version: '2'" reads as 2.
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    /** Sets the version key, adding it at the top when it is missing. */
    static String setVersion(String yaml, int version, String newline) {
        // The match runs to the line's end, so anything after the number on that line is replaced
        // too.
        Pattern p = Pattern.compile("^" + Pattern.quote(VERSION_KEY) + ":[ \\t]*['\"]?\\d+[^\\r\\n]*",
                Pattern.MULTILINE);
        Matcher m = p.matcher(yaml);
        if (m.find()) {
            return m.replaceFirst(Matcher.quoteReplacement(VERSION_KEY + ": " + version));
        }
        return VERSION_KEY + ": " + version + newline + yaml;
    }
}
