/*
 * Stand-in for the Godot engine's plugin API (org.godotengine:godot 4.6): a signal's name and the
 * types of its arguments. Signals are told apart by name, as the engine does.
 */
package org.godotengine.godot.plugin;

import java.util.Arrays;

public final class SignalInfo {
    private final String name;
    private final Class<?>[] paramTypes;

    /**
     * Accepts any name, even an empty one, unlike the engine's class, which throws
     * IllegalArgumentException on an empty signal name.
     */
    public SignalInfo(String signalName, Class<?>... paramTypes) {
        this.name = signalName;
        this.paramTypes = paramTypes.clone();
    }

    public String getName() {
        return name;
    }

    Class<?>[] getParamTypes() {
        return paramTypes.clone();
    }

    @Override
    public String toString() {
        return name + Arrays.toString(paramTypes);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SignalInfo && name.equals(((SignalInfo) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
