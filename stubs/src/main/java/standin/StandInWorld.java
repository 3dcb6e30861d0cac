// Stand-in for the server's implementation of org.bukkit.World.
package standin;

import org.bukkit.World;

public record StandInWorld(String getName) implements World {
}
