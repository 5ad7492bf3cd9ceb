// Stand-in for the Bukkit API type org.bukkit.event.HandlerList: the listeners of one event class, plus the
// registration and dispatch that Bukkit's plug-in manager does (the stand-in server's PluginManager calls
// registerEvents and callEvent here).
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    /** One @EventHandler method of a registered listener. */
    private record Registration(Listener listener, Plugin plugin, Method method, Class<?> eventType,
            EventPriority priority, boolean ignoreCancelled) {
    }

    public void unregister(Listener listener) {
        registrations.removeIf(r -> r.listener == listener);
    }

    public void unregister(Plugin plugin) {
        registrations.removeIf(r -> r.plugin == plugin);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) {
            list.unregister(plugin);
        }
    }

    /**
     * Registers every @EventHandler method of the listener (public ones, inherited ones and the
     * class's own non-public ones) with the handler list of its event class.
     */
    public static void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method"
                        + " signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<?> eventType = method.getParameterTypes()[0];
            HandlerList list = handlerListOf(eventType);
            if (list == null) {
                throw new IllegalArgumentException("Unable to find handler list for event " + eventType.getName()
                        + ". Static getHandlerList method required!");
            }
            method.setAccessible(true);
            list.registrations.add(new Registration(listener, plugin, method, eventType, handler.priority(),
                    handler.ignoreCancelled()));
        }
    }

    /**
     * Hands the event to the listeners in its handler list whose parameter type it is an instance
     * of, lowest priority first; handlers marked ignoreCancelled are skipped once the event is
     * cancelled. A handler's exception is logged and does not stop the others.
     */
    public static void callEvent(Event event) {
        List<Registration> targets = new ArrayList<>();
        for (Registration r : event.getHandlers().registrations) {
            if (r.eventType.isInstance(event)) {
                targets.add(r);
            }
        }
        targets.sort(Comparator.comparing(Registration::priority));
        for (Registration r : targets) {
            if (r.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException e) {
                r.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + r.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The list returned by the nearest static getHandlerList() of the class or its superclasses. */
    private static HandlerList handlerListOf(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    return (HandlerList) m.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
