// Stand-in for the server's implementation of org.bukkit.scoreboard.Criteria.
package standin;

import org.bukkit.scoreboard.Criteria;

public record StandInCriteria(String getName) implements Criteria {
}
