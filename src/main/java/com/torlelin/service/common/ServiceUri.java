package com.torlelin.service.common;

import java.net.URI;
import java.util.Locale;

/**
 * URI of a remote service, with its scheme as a {@link Scheme} and its port always set.
 */
public class ServiceUri {

    /**
     * Schemes a service can be reached with.
     */
    public enum Scheme {
        HTTP(80), HTTPS(443), WS(80), WSS(443);

        private final int defaultPort;

        Scheme(final int defaultPort) {
            this.defaultPort = defaultPort;
        }
    }

    private final Scheme scheme;
    private final String host;
    private final int port;
    private final String path;

    /**
     * Creates the service URI; a URI without a port gets its scheme's default port.
     * @param uri the service URI, with a scheme of {@link Scheme}
     */
    public ServiceUri(final URI uri) {
        this.scheme = Scheme.valueOf(uri.getScheme().toUpperCase(Locale.ROOT));
        this.host = uri.getHost();
        this.port = uri.getPort() < 0 ? scheme.defaultPort : uri.getPort();
        this.path = uri.getRawPath() == null ? "" : uri.getRawPath();
    }

    /**
     * @return the scheme of this URI
     */
    public Scheme getScheme() {
        return scheme;
    }

    /**
     * @return true for HTTPS and WSS
     */
    public boolean isSecure() {
        return scheme == Scheme.HTTPS || scheme == Scheme.WSS;
    }

    /**
     * @return the URI as {@code scheme://host:port[path]}
     */
    @Override
    public String toString() {
        return scheme.name().toLowerCase(Locale.ROOT) + "://" + host + ":" + port + path;
    }
}
