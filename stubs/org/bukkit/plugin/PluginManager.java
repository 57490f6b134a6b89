// Stand-in for the Bukkit/Paper server API, which no registry here serves (see README).
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    /** Each @EventHandler method joins the handler list that its event class's static getHandlerList() returns. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public handler methods register here, while Bukkit also takes the listener class's
        // private ones.
        for (Method method : listener.getClass().getMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class)) continue;
            method.setAccessible(true);
            try { ((HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null)).register(new HandlerList.Registration(plugin, listener, method)); }
            catch (ReflectiveOperationException exception) { throw new IllegalArgumentException(method + " does not take an event with a static getHandlerList()", exception); }
        }
    }

    /** A disabled plug-in's handlers are skipped; a handler's exception is logged, as a server does. */
    public void callEvent(Event event) {
        for (HandlerList.Registration handler : event.getHandlers().getRegisteredListeners()) {
            if (!handler.plugin().isEnabled()) continue;
            try { handler.method().invoke(handler.listener(), event); }
            catch (InvocationTargetException exception) { handler.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), exception.getCause()); }
            catch (IllegalAccessException exception) { throw new IllegalStateException(exception); }
        }
    }

    /**
     * Only clears the flag, while Bukkit also cancels the plug-in's tasks and unregisters its
     * handlers and services.
     */
    public void disablePlugin(JavaPlugin plugin) { plugin.setEnabled(false); }
}
