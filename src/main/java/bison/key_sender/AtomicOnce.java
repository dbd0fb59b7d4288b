/*
 * Write-once holder: set stores a value only while the slot is null and reports whether it did, so
 * later sets are ignored. hashCode and equals follow the current value.
 */
package bison.key_sender;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class AtomicOnce<T> {
    private final AtomicReference<T> container;

    public AtomicOnce(T value) {
        container = new AtomicReference<>(value);
    }

    public boolean set(T value) {
        // Built with null, the first set succeeds and every later one returns false.
        return container.compareAndSet(null, value);
    }

    public T get() {
        return container.get();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(get());
    }

    @Override
    public boolean equals(Object other) {
        T this_value = get();
        //  This is wrong in concurrent situations. However, it's ok here.
        return other instanceof AtomicOnce && Objects.equals(this_value, ((AtomicOnce<?>) other).get());
    }
}
