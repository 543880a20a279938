/*
 * Records each plugin signal as an array {name, args...} under this object's monitor, so worker
 * threads can add while test threads read or wait. onSignal's notifyAll wakes await, which rescans
 * every signal each time, so it also finds signals that came before the call.
 */
package com.dortarix.example;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.SignalInfo;

/** Takes the plugins' signals as the scripts would, keeping them in order for the tests. */
public final class RecordedSignals implements Godot.SignalListener {
    /**
     * Guarded by this; readers get a new list, but it holds the same arrays.
     */
    private final List<Object[]> signals = new ArrayList<>();

    @Override
    public synchronized void onSignal(String pluginName, SignalInfo signal, Object[] args) {
        // E.g. request_finished with args {"a", json} is stored as {"request_finished", "a",
        // json}.
        Object[] named = new Object[args.length + 1];
        named[0] = signal.getName();
        System.arraycopy(args, 0, named, 1, args.length);
        signals.add(named);
        notifyAll();
    }

    /** Each signal so far as {name, args...}. */
    public synchronized List<Object[]> all() {
        return new ArrayList<>(signals);
    }

    /** Each signal so far whose first argument is firstArg, as {name, args...}. */
    public synchronized List<Object[]> about(Object firstArg) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] signal : signals) {
            // Signals without arguments have length 1 and never match.
            if (signal.length > 1 && Objects.equals(signal[1], firstArg)) {
                result.add(signal);
            }
        }
        return result;
    }

    /** Waits up to ten seconds for the signal name whose first argument is firstArg. */
    public synchronized Object[] await(String name, Object firstArg) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            for (Object[] signal : about(firstArg)) {
                if (signal[0].equals(name)) {
                    return signal;
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("no " + name + " for " + firstArg);
            }
            // wait releases the monitor so onSignal can add; waking early or spuriously only
            // repeats the scan with the time left recomputed.
            wait(left);
        }
    }
}
