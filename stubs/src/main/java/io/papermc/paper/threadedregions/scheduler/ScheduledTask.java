// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask (only the member LuckTAB calls).
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
