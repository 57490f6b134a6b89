// Stand-in for the Bukkit/Paper server API, which no registry here serves (see README).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final class Task {
        final JavaPlugin plugin; final Runnable work; final long period; long due;
        Task(JavaPlugin plugin, Runnable work, long due, long period) { this.plugin = plugin; this.work = work; this.due = due; this.period = period; }
    }
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    /**
     * Returns no handle to cancel, and accepts a disabled plug-in where a server throws.
     */
    public void runTask(JavaPlugin plugin, Runnable task) { runTaskTimer(plugin, task, 1, 0); }
    /** First runs delay ticks from now (at least the next tick), then every period ticks; a period of 0 runs once. */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) { tasks.add(new Task(plugin, task, tick + Math.max(1, delay), period)); }

    /** One server tick: runs every task that is due, in the order scheduled; a disabled plug-in's tasks are dropped. */
    public void mainThreadHeartbeat(long currentTick) {
        tick = currentTick;
        for (Task task : new ArrayList<>(tasks)) {
            if (!task.plugin.isEnabled()) tasks.remove(task);
            else if (task.due <= tick) {
                if (task.period > 0) task.due += task.period; else tasks.remove(task);
                // An exception here escapes the whole tick, while a server's scheduler logs it and
                // goes on.
                task.work.run();
            }
        }
    }
}
