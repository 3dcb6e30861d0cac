// Stand-in for the Bukkit API's org.bukkit.scoreboard.Team (only the members LuckTAB and the stand-in server call).
package org.bukkit.scoreboard;

import java.util.Set;

public interface Team {
    String getName();

    String getPrefix();

    void setPrefix(String prefix);

    String getSuffix();

    void setSuffix(String suffix);

    void addEntry(String entry);

    boolean removeEntry(String entry);

    boolean hasEntry(String entry);

    Set<String> getEntries();

    int getSize();

    OptionStatus getOption(Option option);

    void setOption(Option option, OptionStatus status);

    void unregister();

    enum Option {
        NAME_TAG_VISIBILITY, COLLISION_RULE
    }

    enum OptionStatus {
        ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM
    }
}
