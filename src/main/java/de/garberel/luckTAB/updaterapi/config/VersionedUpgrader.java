package de.garberel.luckTAB.updaterapi.config;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;

/**
 * Brings a YAML config file up to the newest shipped version, given the text
 * of every shipped version keyed by its {@code version:} marker.
 *
 * <p>Options added since the file's version are copied in from the newest
 * shipped text with their comments; options the admin removed stay removed
 * and nothing the admin wrote is changed. The file is edited line by line, so
 * its own comments survive.
 */
public final class VersionedUpgrader {

    /** The top-level key holding the version number. */
    private static final String VERSION_KEY = "version";

    /** Prevents instantiation of this utility class. */
    private VersionedUpgrader() {
    }

    /**
     * The outcome of an upgrade.
     *
     * @param added       the dotted keys written in; a key added with its parent is listed once,
     *                    as the parent
     * @param fromVersion the file's version before the upgrade
     * @param toVersion   the newest shipped version
     * @param failure     what went wrong, {@code null} if nothing did
     */
    public record Result(List<String> added, int fromVersion, int toVersion, String failure) {
    }

    /**
     * One key of a YAML text.
     *
     * @param key   the key node, which knows the key's line and column
     * @param value the value node, which knows where the value ends
     */
    private record Entry(Node key, Node value) {
    }

    /**
     * Text to write in before a line of the file.
     *
     * @param line   the line it goes before; the line count for the end of the file
     * @param column the indent of the keys it holds
     * @param text   the lines to write in
     */
    private record Insert(int line, int column, String text) {
    }

    /**
     * Upgrades {@code file} in place. Any failure leaves the file exactly as it was.
     *
     * @param file    the config file
     * @param shipped the text of every shipped version by version; negative keys are the releases
     *                without a marker, the highest key is the current version
     * @return what was done, or why nothing was
     */
    public static Result upgrade(final Path file, final Map<Integer, String> shipped) {
        final int current = Collections.max(shipped.keySet());
        int from = 0;
        try {
            final String text = Files.readString(file, StandardCharsets.UTF_8);
            final Map<String, Entry> have = keys(text);
            final Entry marker = have.get(VERSION_KEY);
            from = marker != null
                    ? Integer.parseInt(((ScalarNode) marker.value()).getValue().trim())
                    : closestUnmarked(have.keySet(), shipped);
            if (from >= current) {
                return new Result(List.of(), from, current, null);
            }
            if (!shipped.containsKey(from)) {
                return new Result(List.of(), from, current, "no shipped config for version " + from);
            }
            final Set<String> old = keys(shipped.get(from)).keySet();
            final String[] source = shipped.get(current).split("\r?\n", -1);
            // Split on '\n' only, so a CRLF line keeps its '\r' and is written back as it was.
            final String[] lines = text.split("\n", -1);
            final String newline = text.contains("\r\n") ? "\r\n" : "\n";

            final List<String> added = new ArrayList<>();
            final Set<String> missing = new HashSet<>();
            final List<Insert> inserts = new ArrayList<>();
            // Document order puts every parent before its children.
            for (final Map.Entry<String, Entry> key : keys(shipped.get(current)).entrySet()) {
                final String path = key.getKey();
                if (path.equals(VERSION_KEY) || old.contains(path) || have.containsKey(path)) {
                    continue;
                }
                final int dot = path.lastIndexOf('.');
                final String parent = dot < 0 ? null : path.substring(0, dot);
                if (parent == null) {
                    // Top-level keys go at the end of the file, each after a blank line.
                    inserts.add(new Insert(lines.length, 0,
                            newline + block(source, key.getValue(), 0, newline)));
                } else if (missing.contains(parent)) {
                    // Already written in as part of its parent.
                    missing.add(path);
                    continue;
                } else if (have.get(parent) != null
                        && have.get(parent).value() instanceof MappingNode under
                        && under.getFlowStyle() == DumperOptions.FlowStyle.BLOCK) {
                    final int column = under.getStartMark().getColumn();
                    inserts.add(new Insert(end(lines, have.get(parent)), column,
                            block(source, key.getValue(), column, newline)));
                } else {
                    // The admin removed the parent, or wrote it as something that takes no keys.
                    continue;
                }
                missing.add(path);
                added.add(path);
            }
            final String out = render(lines, inserts, marker, current, newline);

            // The new text must still read as YAML holding every key written in.
            if (!keys(out).keySet().containsAll(added)) {
                return new Result(List.of(), from, current, "the new options could not be placed");
            }
            Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"),
                    StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(file, out, StandardCharsets.UTF_8);
            return new Result(added, from, current, null);
        } catch (final IOException | RuntimeException e) {
            return new Result(List.of(), from, current, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * The file's lines with the new blocks written in and the version marker set to
     * {@code current}, or written at the top when the file has none.
     */
    private static String render(final String[] lines, final List<Insert> inserts, final Entry marker,
                                 final int current, final String newline) {
        // Where blocks of several parents end on the same line, the innermost goes first; the
        // sort is stable, so siblings keep the shipped order.
        inserts.sort(Comparator.comparingInt(Insert::line)
                .thenComparing(Comparator.comparingInt(Insert::column).reversed()));
        final Map<Integer, String> at = new HashMap<>();
        for (final Insert insert : inserts) {
            at.merge(insert.line(), insert.text(), String::concat);
        }

        final StringBuilder out = new StringBuilder();
        if (marker == null) {
            out.append(VERSION_KEY).append(": ").append(current).append(newline);
        }
        for (int i = 0; i < lines.length; i++) {
            out.append(at.getOrDefault(i, ""));
            if (marker != null && i == marker.value().getStartMark().getLine()) {
                out.append(lines[i], 0, marker.value().getStartMark().getColumn()).append(current)
                        .append(lines[i].substring(marker.value().getEndMark().getColumn()));
            } else {
                out.append(lines[i]);
            }
            if (i < lines.length - 1) {
                out.append('\n');
            }
        }
        final String rest = at.getOrDefault(lines.length, "");
        if (!rest.isEmpty() && out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
            out.append(newline);
        }
        out.append(rest);
        return out.toString();
    }

    /**
     * Picks the unmarked release whose keys the file shares most, the older one on a tie.
     *
     * @throws IllegalArgumentException when no unmarked release is shipped
     */
    private static int closestUnmarked(final Set<String> have, final Map<Integer, String> shipped) {
        Integer best = null;
        long bestShared = -1;
        // Ascending, so the strict comparison keeps the older release on a tie.
        for (final Map.Entry<Integer, String> release : new TreeMap<>(shipped).headMap(0).entrySet()) {
            final Set<String> keys = keys(release.getValue()).keySet();
            final long shared = have.stream().filter(keys::contains).count();
            if (shared > bestShared) {
                best = release.getKey();
                bestShared = shared;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("the file has no " + VERSION_KEY + ": marker");
        }
        return best;
    }

    /**
     * Every key of a YAML text as a dotted path, in document order. Lists and scalars are leaves.
     *
     * @throws org.yaml.snakeyaml.error.YAMLException when the text is no valid YAML
     * @throws IllegalArgumentException when the text is not a mapping
     */
    private static Map<String, Entry> keys(final String text) {
        final Node root = new Yaml().compose(new StringReader(text));
        final Map<String, Entry> keys = new LinkedHashMap<>();
        if (root instanceof MappingNode map) {
            collect(map, "", keys);
        } else if (root != null) {
            throw new IllegalArgumentException("the file is not a YAML mapping");
        }
        return keys;
    }

    /** Adds the keys of a mapping and of every mapping below it. */
    private static void collect(final MappingNode map, final String prefix, final Map<String, Entry> keys) {
        for (final NodeTuple tuple : map.getValue()) {
            if (tuple.getKeyNode() instanceof ScalarNode key) {
                final String path = prefix + key.getValue();
                keys.put(path, new Entry(key, tuple.getValueNode()));
                if (tuple.getValueNode() instanceof MappingNode child) {
                    collect(child, path + ".", keys);
                }
            }
        }
    }

    /**
     * The line after the last line of a key's value, not counting blank and comment lines
     * at its end, which lead into whatever follows.
     */
    private static int end(final String[] lines, final Entry entry) {
        final Mark mark = entry.value().getEndMark();
        int end = Math.min(mark.getLine(), lines.length);
        // A value ending inside a line includes that line; a block ends where the next token
        // starts, with only indent before it.
        if (end < lines.length
                && !lines[end].substring(0, Math.min(mark.getColumn(), lines[end].length())).isBlank()) {
            end++;
        }
        final int keyLine = entry.key().getStartMark().getLine();
        while (end > keyLine + 1 && (lines[end - 1].isBlank() || lines[end - 1].strip().startsWith("#"))) {
            end--;
        }
        return end;
    }

    /**
     * The text of a key with the comment lines right above it, moved so the key starts at
     * {@code column}, each line ending in {@code newline}.
     */
    private static String block(final String[] lines, final Entry entry, final int column, final String newline) {
        int start = entry.key().getStartMark().getLine();
        while (start > 0 && lines[start - 1].strip().startsWith("#")) {
            start--;
        }
        final int shift = column - entry.key().getStartMark().getColumn();
        final StringBuilder out = new StringBuilder();
        for (int i = start; i < end(lines, entry); i++) {
            final String line = lines[i];
            if (shift >= 0) {
                out.append(line.isBlank() ? "" : " ".repeat(shift)).append(line);
            } else {
                out.append(line.substring(Math.min(-shift, line.length() - line.stripLeading().length())));
            }
            out.append(newline);
        }
        return out.toString();
    }
}
