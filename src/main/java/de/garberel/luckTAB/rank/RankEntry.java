/*
 * Holds one configured rank and builds team names whose zero-padded sort order and hidden/afk
 * marker come before the group, so names order by rank first.
 */
package de.garberel.luckTAB.rank;

public record RankEntry(String group, String prefix, String suffix, String color, int sortOrder) {

    private static final int MAX_TEAM_NAME_LENGTH = 16;

    public String teamName() {
        return teamName(false, false);
    }

    public String teamName(boolean hidden, boolean afk) {
        return teamName(marker(hidden, afk));
    }

    private static char marker(boolean hidden, boolean afk) {
        if (afk) return hidden ? 'd' : 'c';
        return hidden ? 'b' : 'a';
    }

    private String teamName(char marker) {
        // For sortOrder 5, marker 'a' and group "vip+", this gives "lt_005a_vip", because
        // characters other than letters, digits and underscores are removed; the result is then
        // cut to 16 characters.
        String name = ("lt_" + String.format("%03d", sortOrder) + marker + "_" + group).replaceAll("[^a-zA-Z0-9_]", "");
        return name.length() > MAX_TEAM_NAME_LENGTH ? name.substring(0, MAX_TEAM_NAME_LENGTH) : name;
    }

    public String colorOrReset() {
        return color.isEmpty() ? "&r" : color;
    }
}
