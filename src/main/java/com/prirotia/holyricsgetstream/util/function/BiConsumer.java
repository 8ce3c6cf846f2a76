package com.prirotia.holyricsgetstream.util.function;

/**
 * An operation on two values, for the callers that predate java.util.function on Android.
 */
public interface BiConsumer<T, U> {

    void accept(T t, U u);
}
