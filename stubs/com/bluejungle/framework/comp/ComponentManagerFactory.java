// Stand-in for the policy agent's SDK.
package com.bluejungle.framework.comp;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the agent's component manager.
 */
public class ComponentManagerFactory {

    private static final ComponentManager MANAGER = new ComponentManager();

    /**
     * @return the one component manager
     */
    public static ComponentManager getComponentManager() {
        return MANAGER;
    }

    /**
     * Creates each component once, on its first request, and hands out that one thereafter.
     */
    public static class ComponentManager {

        private final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();

        /**
         * @return the component of that class
         */
        public synchronized Object getComponent(Class<?> type) {
            Object component = components.get(type);
            if (component == null) {
                try {
                    component = type.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Cannot create " + type.getName(), e);
                }
                components.put(type, component);
            }
            return component;
        }
    }
}
