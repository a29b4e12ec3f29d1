/*
 * Write side of a result: supplies a value or a failure.
 */
package qunar.concurrent.future.internal;

public interface ResultSetter<T> {
    boolean set(T value);

    boolean setException(Throwable throwable);

    boolean isSettable();
}
