package de.garberel.luckTAB.util;

import java.lang.reflect.Method;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Hides the scheduler split between Paper and Folia. On Paper everything here is the
 * usual {@code BukkitScheduler} call; on Folia the same intent is routed to the
 * region/async schedulers reflectively, so no Folia API is needed at compile time.
 */
public final class SchedulerAdapter {

    private final Plugin plugin;
    private final boolean folia;

    private Object globalScheduler;
    private Object asyncScheduler;

    public SchedulerAdapter(Plugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
        // If either lookup fails it stays null, and later calls routed to it do nothing apart from
        // the logged lookup warning.
        if (folia) {
            this.globalScheduler = call(Bukkit.class, "getGlobalRegionScheduler");
            this.asyncScheduler = call(Bukkit.class, "getAsyncScheduler");
        }
    }

    public static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public boolean isFolia() {
        return folia;
    }

    /** Runs on the next global tick (Paper: main thread). */
    public void runGlobal(Runnable runnable) {
        if (folia) {
            // The arity of 2 picks the overload taking the plugin and a Consumer of the task
            // handle.
            invoke(globalScheduler, "run", 2, plugin, consumer(runnable));
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    /** Repeating global task; delay and period are at least one tick. */
    public Task globalTimer(Runnable runnable, long delayTicks, long periodTicks) {
        // Zero or negative values become one tick.
        long delay = Math.max(1, delayTicks);
        long period = Math.max(1, periodTicks);
        if (folia) {
            Object handle = invoke(globalScheduler, "runAtFixedRate", 4, plugin, consumer(runnable), delay, period);
            // If scheduling failed, handle is null, and cancel does nothing because invoke returns
            // early on a null target.
            return () -> invoke(handle, "cancel", 0);
        }
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delay, period);
        return task::cancel;
    }

    /** Runs next tick on the thread that owns {@code entity} (Paper: main thread). */
    public void runAtEntity(Entity entity, Runnable runnable) {
        if (folia) {
            // The third argument is passed as null, so no extra callback is given for an entity
            // the scheduler no longer serves.
            invoke(call(entity, "getScheduler"), "run", 3, plugin, consumer(runnable), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    /** Runs after a delay on the entity's owning thread. */
    public void runAtEntityLater(Entity entity, Runnable runnable, long delayTicks) {
        long delay = Math.max(1, delayTicks);
        if (folia) {
            invoke(call(entity, "getScheduler"), "runDelayed", 4, plugin, consumer(runnable), null, delay);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, runnable, delay);
        }
    }

    /** Fire-and-forget off the main thread. */
    public void runAsync(Runnable runnable) {
        if (folia) {
            // runNow starts at once on an async thread, not on the next tick.
            invoke(asyncScheduler, "runNow", 2, plugin, consumer(runnable));
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
        }
    }

    private static Consumer<Object> consumer(Runnable runnable) {
        // The task handle Folia passes in is ignored.
        return ignored -> runnable.run();
    }

    private Object call(Object target, String name) {
        // A Class target means a static method, so there is no receiver.
        Object owner = target instanceof Class ? null : target;
        Class<?> type = target instanceof Class<?> clazz ? clazz : target.getClass();
        try {
            Method found = type.getMethod(name);
            found.setAccessible(true);
            return found.invoke(owner);
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().log(Level.WARNING, "Folia scheduler lookup failed: " + name, exception);
            return null;
        }
    }

    /** Finds a method by name and exact arity; enough to pick the right overload. */
    private Object invoke(Object target, String name, int argCount, Object... args) {
        if (target == null) {
            return null;
        }
        // The first public method with this name and arity wins. If nothing matches, null is
        // returned and nothing is logged.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argCount) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException | IllegalArgumentException exception) {
                    plugin.getLogger().log(Level.WARNING, "Folia scheduler call failed: " + name, exception);
                    return null;
                }
            }
        }
        return null;
    }

    /** Platform-neutral handle for a scheduled task. */
    public interface Task {
        void cancel();
    }
}
