package com.velnenor.androidapp.cameraaddon.areffect.common;

/**
 * Just support Tuple class which contains T1 and T2 class instances.
 * Example:<pre>
 * Tuple&lt;String, Integer&gt; = Tuple.create(stringValue, intValue);</pre>
 *
 * @param <T1> Class to set into first value.
 * @param <T2> Class to set into second value.
 */
public class Tuple<T1, T2> {
    /**
     * Both fields are assigned once and never changed. The referenced objects are stored as given
     * and not copied, so a mutable value stays shared with the caller.
     */
    private final T1 mT1;
    private final T2 mT2;

    /**
     * Construction is not allowed.
     */
    private Tuple(T1 f, T2 s) {
        mT1 = f;
        mT2 = s;
    }

    /**
     * First value.
     * @return First value which was initialized from constructor.
     */
    public T1 first() {
        return mT1;
    }

    /**
     * Second value.
     * @return Second value which was initialized from constructor.
     */
    public T2 second() {
        return mT2;
    }

    /**
     * Convenience function.
     * @param first T1 value which will be set into first value of returned class instance.
     * @param second Second value which will be set into second value of returned class instance.
     * @param <T1> Class of first value.
     * @param <T2> Class of second value.
     * @return Created class instance.
     */
    public static <T1, T2> Tuple<T1, T2> create(T1 first, T2 second) {
        // No null checks are made, so either value may be null.
        return new Tuple<>(first, second);
    }
}
