/*
 * Builds a request URL from its parts and lets URI quote the characters that a URL cannot hold.
 */
package kasa.library.api;

import java.net.URI;
import java.net.URL;

/**
 * Pomocne funkcie pre volania REST sluzieb.
 */
public final class RestUtils {

    private RestUtils() {
    }

    /**
     * URL zo svojich casti; path sa doplni o uvodnu lomku, query (bez '?') moze byt null. Znaky,
     * ktore v URL nemozu byt, sa zakoduju.
     */
    public static URL createUrl(String protocol, String host, int port, String path, String query) throws Exception {
        String p = path.startsWith("/") ? path : "/" + path;
        // A port of -1 leaves the port out; a path of "api/x y" becomes "/api/x%20y".
        return new URI(protocol, null, host, port, p, query, null).toURL();
    }
}
