/*
 * Runs a blocking main routine on a dedicated "LCOMGame" thread with a 16 MiB stack, wrapped in
 * SDLActivity's native main-thread init and cleanup. The caller waits until it finishes, and any
 * throwable from the game is rethrown on the calling thread.
 */
package pt.rgo.lcomng;

import java.util.concurrent.atomic.AtomicReference;

import org.libsdl.app.SDLActivity;

final class NativeGameThread {
    private NativeGameThread() {}

    static void run(Runnable main) {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = new Thread(null, () -> {
            SDLActivity.nativeInitMainThread();
            try {
                main.run();
            } catch (Throwable error) {
                failure.set(error);
            } finally {
                // Cleanup runs even when main throws.
                SDLActivity.nativeCleanupMainThread();
            }
        }, "LCOMGame", 16 * 1024 * 1024);
        thread.start();
        boolean interrupted = false;
        // Wait for the game thread, restoring the interrupt flag afterwards
        for (;;) {
            try {
                thread.join();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // Interrupts arriving during the wait do not abandon the game thread; the flag is set
        // again once it ends.
        if (interrupted) Thread.currentThread().interrupt();
        Throwable error = failure.get();
        // Errors and runtime exceptions are rethrown as they are; any other throwable is wrapped.
        if (error instanceof Error) throw (Error) error;
        if (error instanceof RuntimeException) throw (RuntimeException) error;
        if (error != null) throw new RuntimeException("Native game failed", error);
    }
}
