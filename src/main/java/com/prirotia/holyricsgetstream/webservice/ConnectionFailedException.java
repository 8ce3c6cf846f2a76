package com.prirotia.holyricsgetstream.webservice;

/**
 * Constructors take no cause, so the underlying exception is never attached.
 */
@SuppressWarnings("serial")
public class ConnectionFailedException extends Exception {

    /** Construtor. */
    public ConnectionFailedException() {
        super();
    }

    /**
     * Construtor.
     *
     * @param detailMessage Mensagem detalhada sobre a exceção.
     */
    public ConnectionFailedException(String detailMessage) {
        super(detailMessage);
    }
}
