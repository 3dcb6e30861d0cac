// Stand-in for the Bukkit API's org.bukkit.scoreboard.Score (only the members LuckTAB and the stand-in server call, with Paper's customName and numberFormat).
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public interface Score {
    String getEntry();

    int getScore();

    void setScore(int score);

    boolean isScoreSet();

    Component customName();

    void customName(Component name);

    NumberFormat numberFormat();

    void numberFormat(NumberFormat format);
}
