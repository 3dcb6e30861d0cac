// Stand-in for the server's implementation of Paper's NumberFormat: a fixed text, or blank when the text is null.
package standin;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public record StandInNumberFormat(Component fixed) implements NumberFormat {
}
