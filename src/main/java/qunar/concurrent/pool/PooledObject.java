/*
 * Empty generic class, parameterized by an element type E.
 */
package qunar.concurrent.pool;

public class PooledObject<E> {
}
