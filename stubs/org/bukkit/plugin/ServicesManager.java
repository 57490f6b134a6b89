// Stand-in for the Bukkit/Paper server API, which no registry here serves (see README).
package org.bukkit.plugin;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

public class ServicesManager {
    private record Provider(Class<?> service, Object provider, JavaPlugin plugin, ServicePriority priority) {}
    private final List<Provider> providers = new CopyOnWriteArrayList<>();
    /**
     * Fires no ServiceRegisterEvent, which Bukkit's register does.
     */
    public <T> void register(Class<T> service, T provider, JavaPlugin plugin, ServicePriority priority) { providers.add(new Provider(service, provider, plugin, priority)); }
    /**
     * Fires no ServiceUnregisterEvent, unlike Bukkit's.
     */
    public void unregisterAll(JavaPlugin plugin) { providers.removeIf(provider -> provider.plugin() == plugin); }
    /** The provider of the highest priority, or null when none is registered. */
    public <T> T load(Class<T> service) {
        return providers.stream().filter(provider -> provider.service() == service).max(Comparator.comparing(Provider::priority))
                .map(provider -> service.cast(provider.provider())).orElse(null);
    }
}
