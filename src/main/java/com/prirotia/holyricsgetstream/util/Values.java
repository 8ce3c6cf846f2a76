/*
 * Shared constants: the asset URL of the bundled stream HTML page and fixed delay values for HTML
 * refresh, HTML errors and the mode chooser.
 */
package com.prirotia.holyricsgetstream.util;

public class Values {

    public static final String HTML_STREAM_URL_ASSET = "file:///android_asset/stream-text-model.html";
    public static final int SLEEP_HTML_REFRESH = 100;
    public static final long HTML_ERROR_DELAY = 5000;
    public static final int MODE_CHOOSER_DELAY_SEC = 4;
    public static final int MODE_CHOOSER_DELAY_SEC_FIRST_OPEN = 10;

}
