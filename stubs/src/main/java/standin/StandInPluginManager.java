// Stand-in for the server's PluginManager: plug-ins by name, listeners by priority, and the command map.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.command.CommandMap;
import org.bukkit.event.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final CommandMap commandMap;

    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    StandInPluginManager(StandInServer server, CommandMap commandMap) {
        this.server = server;
        this.commandMap = commandMap;
    }

    synchronized void add(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    synchronized void remove(String name) {
        plugins.remove(name);
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, annotation.priority(), annotation.ignoreCancelled()));
        }
    }

    void unregister(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    /**
     * Fires on any thread, without Bukkit's check that synchronous events come only from the main
     * thread.
     */
    @Override
    public void callEvent(Event event) {
        List<Handler> due = new ArrayList<>();
        for (Handler handler : handlers) {
            // Matches handlers by parameter type, so a handler taking a supertype gets every
            // subtype; Bukkit binds handlers to the event's HandlerList and refuses an event class
            // without one.
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                due.add(handler);
            }
        }
        due.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : due) {
            if (!handler.plugin.isEnabled()
                    || handler.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + handler.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        server.disable(plugin);
    }
}
