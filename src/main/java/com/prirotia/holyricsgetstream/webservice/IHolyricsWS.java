/*
 * Declares the single service call, which sends one string and returns the reply as text.
 */
package com.prirotia.holyricsgetstream.webservice;

public interface IHolyricsWS {

    String getStreaming(String value) throws ConnectionFailedException;
}
