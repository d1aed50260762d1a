package com.lanviza.hooks;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs every added hook on each tick (scheduled once a second) while not paused or stopped.
 */
public class HookManager extends TimerTask {

    /**
     * Copy-on-write, so an addHook call from another thread during a tick neither throws nor
     * changes the tick in progress.
     */
    private final List<Runnable> hooks = new CopyOnWriteArrayList<>();
    private volatile boolean paused = false;
    private volatile boolean stopped = false;

    public void addHook(Runnable hook) {
        hooks.add(hook);
    }

    @Override
    public void run() {
        // Pausing skips ticks but keeps the timer. Stopping is final: resume never restarts a
        // cancelled task.
        if (stopped || paused) {
            return;
        }
        for (Runnable hook : hooks) {
            // Throwable is caught because an uncaught exception would end the Timer thread and
            // every later tick.
            try {
                hook.run();
            } catch (Throwable e) {
                // a failing source skips this sample only
            }
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void stop() {
        stopped = true;
        cancel();
    }
}
