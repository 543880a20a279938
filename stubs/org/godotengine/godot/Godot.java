/*
 * Stand-in for the Godot engine's Android host object (org.godotengine:godot 4.6). The engine is
 * native code that cannot run here: this keeps the host activity and hands plugin signals to the
 * listener that the host sets.
 */
package org.godotengine.godot;

import android.app.Activity;

import org.godotengine.godot.plugin.SignalInfo;

public final class Godot {
    /** Receives every signal that a plugin emits, as the engine would hand it to the scripts. */
    public interface SignalListener {
        void onSignal(String pluginName, SignalInfo signal, Object[] args);
    }

    private final Activity activity;
    private final SignalListener signalListener;

    public Godot(Activity activity, SignalListener signalListener) {
        this.activity = activity;
        this.signalListener = signalListener;
    }

    public Activity getActivity() {
        return activity;
    }

    public SignalListener getSignalListener() {
        return signalListener;
    }

    /** Runs the action on the host activity's UI thread, or at once when there is no activity. */
    public void runOnHostThread(Runnable action) {
        if (activity == null) {
            action.run();
        } else {
            activity.runOnUiThread(action);
        }
    }
}
