/*
 * Stand-in for the Godot engine's plugin base class (org.godotengine:godot 4.6). The engine is
 * native code that cannot run here: this keeps the plugin's Godot, runs work on the host thread
 * and checks each emitted signal as the engine's debug build does before handing it to the
 * listener set on Godot.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    public void onGodotTerminating() {
    }

    public abstract String getPluginName();

    public List<String> getPluginMethods() {
        return Collections.emptyList();
    }

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    protected void runOnHostThread(Runnable action) {
        godot.runOnHostThread(action);
    }

    protected void emitSignal(SignalInfo signalInfo, Object... signalArgs) {
        if (signalInfo == null || !getPluginSignals().contains(signalInfo)) {
            throw new IllegalArgumentException(
                    "Signal " + signalInfo + " is not registered by plugin " + getPluginName());
        }
        Class<?>[] paramTypes = signalInfo.getParamTypes();
        Object[] args = signalArgs == null ? new Object[0] : signalArgs;
        if (args.length != paramTypes.length) {
            throw new IllegalArgumentException("Signal " + signalInfo.getName() + " takes "
                    + paramTypes.length + " arguments, not " + args.length);
        }
        for (int index = 0; index < args.length; index++) {
            if (!paramTypes[index].isInstance(args[index])) {
                throw new IllegalArgumentException("Signal " + signalInfo.getName() + " argument "
                        + index + " is not a " + paramTypes[index].getName() + ": " + args[index]);
            }
        }
        godot.getSignalListener().onSignal(getPluginName(), signalInfo, args);
    }
}
