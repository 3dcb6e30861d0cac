// Stand-in for the server's BukkitScheduler and, on Folia, its global, async and entity schedulers: sync tasks run
// in tick(), async tasks on daemon threads.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    /** A scheduled task; sync ones carry their next tick. */
    private static final class Task implements BukkitTask, ScheduledTask {
        private final Plugin owner;
        private final Consumer<? super Task> action;
        private final long period;
        private long next;
        private volatile boolean cancelled;

        Task(Plugin owner, Consumer<? super Task> action, long next, long period) {
            this.owner = owner;
            this.action = action;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void run() {
            try {
                action.accept(this);
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task for " + owner.getName() + " generated an exception", t);
            }
        }
    }

    private synchronized Task schedule(Plugin plugin, Consumer<? super Task> action, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, action, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    private Task runAsync(Plugin plugin, Consumer<? super Task> action) {
        // Unlike schedule, this accepts a disabled plugin; Bukkit refuses to schedule any task for
        // one.
        Task task = new Task(plugin, action, 0, 0);
        async.execute(() -> {
            if (!task.cancelled) {
                task.run();
            }
        });
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, self -> task.run(), 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, self -> task.run(), delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, self -> task.run(), delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return runAsync(plugin, self -> task.run());
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        // Clamps the delay and the period to at least one tick, where Folia rejects values below
        // one with IllegalArgumentException.
        return schedule(plugin, task, initialDelayTicks, Math.max(1, periodTicks));
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return runAsync(plugin, task);
    }

    /** Folia's scheduler of a player: its tasks run on the tick loop while the player is online, else retire. */
    EntityScheduler entity(StandInPlayer player) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                // Checks online status only when the task runs, and returns a task even for an
                // offline player; Folia's entity scheduler returns null once the entity is
                // retired.
                return schedule(plugin, self -> {
                    if (player.isOnline()) {
                        task.accept(self);
                    } else if (retired != null) {
                        retired.run();
                    }
                }, delayTicks, 0);
            }
        };
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        // Covers only the sync task list, so async tasks of the plugin that are still queued run
        // anyway; Bukkit cancels those too.
        tasks.removeIf(task -> task.owner == plugin);
    }

    /** Advances one tick and runs the sync tasks due by then, in the order they were scheduled. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            for (Task task : tasks) {
                if (task.next <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            task.run();
            synchronized (this) {
                if (task.period > 0) {
                    task.next = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }
}
