// Stand-in for the Bukkit API's org.bukkit.scoreboard.Objective (only the members LuckTAB and the stand-in server call, with Paper's numberFormat).
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

public interface Objective {
    String getName();

    String getDisplayName();

    void setDisplayName(String displayName);

    Criteria getTrackedCriteria();

    RenderType getRenderType();

    DisplaySlot getDisplaySlot();

    void setDisplaySlot(DisplaySlot slot);

    Score getScore(String entry);

    void unregister();

    NumberFormat numberFormat();

    void numberFormat(NumberFormat format);
}
