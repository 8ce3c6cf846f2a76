package com.prirotia.holyricsgetstream.util.function;

/**
 * An operation on one value, for the callers that predate java.util.function on Android.
 */
public interface Consumer<T> {

    void accept(T t);
}
