/**
 * 计数器各项变量
 */
public final class Counters {

    /**
     * Plain package-visible fields; this class itself reads or writes none.
     */
    int flags;

    int page;

    int mode;

    int count;

    int radius;

    int scale;
}
