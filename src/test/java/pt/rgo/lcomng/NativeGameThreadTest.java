/*
 * Tests that NativeGameThread.run passes an Error or an unchecked exception from its task back as
 * the same object, and wraps a checked exception in a RuntimeException whose cause is the
 * original.
 */
package pt.rgo.lcomng;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public class NativeGameThreadTest {
    /**
     * Lets a lambda throw a checked exception it cannot declare: the cast to T is erased, so
     * nothing wraps or checks the error, and the RuntimeException return type lets callers write
     * "throw raise(...)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException raise(Throwable error) throws T {
        throw (T) error;
    }

    @Test
    public void errorsAndUncheckedExceptionsComeBackAsTheyAreAndCheckedOnesWrapped() {
        StackOverflowError error = new StackOverflowError();
        assertSame(error, assertThrows(Error.class, () -> NativeGameThread.run(() -> { throw error; })));
        IllegalStateException unchecked = new IllegalStateException();
        assertSame(unchecked, assertThrows(RuntimeException.class, () -> NativeGameThread.run(() -> { throw unchecked; })));
        IOException checked = new IOException();
        assertSame(checked, assertThrows(RuntimeException.class, () -> NativeGameThread.run(() -> { throw raise(checked); })).getCause());
    }
}
