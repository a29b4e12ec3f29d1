package qunar.concurrent;

/**
 * 能够回收的一些对象
 */
public interface Recyclable {
    /**
     * 回收对象
     */
    void recycle();

}
