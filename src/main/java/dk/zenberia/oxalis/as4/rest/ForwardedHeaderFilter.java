/*
 * Wraps each request so that scheme, host, port, context path, request URI and request URL reflect
 * X-Forwarded-* headers set by a proxy, falling back to the container's own values when a header
 * is absent. The wrapper computes scheme, secure flag, host and port once at construction, builds
 * a base URL from them and hands it to a prefix extractor. The extractor puts X-Forwarded-Prefix
 * in place of the context path and rebuilds URI and URL whenever the wrapped request's URI
 * changes. Remote host and remote address both report the container's remote address string.
 */
package dk.zenberia.oxalis.as4.rest;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.function.Supplier;

@Singleton
public class ForwardedHeaderFilter implements Filter {

    private static final String X_FORWARDED_PROTO = "X-Forwarded-Proto";
    private static final String X_FORWARDED_HOST = "X-Forwarded-Host";
    private static final String X_FORWARDED_PORT = "X-Forwarded-Port";
    /**
     * The value may hold several comma-separated parts, which are joined into one prefix.
     */
    private static final String X_FORWARDED_PREFIX = "X-Forwarded-Prefix";

    @Inject
    public ForwardedHeaderFilter() {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Downstream filters and servlets receive the wrapper and see the forwarded values; the
        // container's request stays reachable through getRequest.
        filterChain.doFilter(new ForwardedHeaderExtractingRequest(request), response);
    }

    public static class ForwardedHeaderExtractingRequest extends HttpServletRequestWrapper {
        private final String scheme;
        private final boolean secure;
        private final String host;
        private final int port;
        private final InetSocketAddress remoteAddress;
        private final ForwardedPrefixExtractor forwardedPrefixExtractor;

        public ForwardedHeaderExtractingRequest(HttpServletRequest request) {
            super(request);
            // The header value is used as given, and the comparison below is case-sensitive, so
            // only lower-case "https" or "wss" marks the request secure.
            this.scheme = request.getHeader(X_FORWARDED_PROTO) != null ? request.getHeader(X_FORWARDED_PROTO) : request.getScheme();
            this.secure = "https".equals(this.scheme) || "wss".equals(this.scheme);
            this.host = request.getHeader(X_FORWARDED_HOST) != null ? request.getHeader(X_FORWARDED_HOST) : request.getServerName();
            String rawPort;
            if (request.getHeader(X_FORWARDED_PORT) != null) {
                rawPort = request.getHeader(X_FORWARDED_PORT);
            } else {
                if (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1")) {
                    rawPort = String.valueOf(request.getServerPort());
                } else {
                    rawPort = String.valueOf(-1);
                }
            }
            // A non-numeric header such as "abc" becomes -1, the same as no port.
            this.port = parsePort(rawPort);
            this.remoteAddress = new InetSocketAddress(request.getRemoteAddr(), request.getRemotePort());
            // This runs last because getBaseUrl reads scheme, host and port. The supplier calls
            // getRequest() each time, so the extractor reads whichever request this wrapper
            // currently holds.
            this.forwardedPrefixExtractor = new ForwardedPrefixExtractor(() -> (HttpServletRequest) getRequest(), getBaseUrl());
        }

        /**
         * Returns -1 for null, empty or unparseable input. Other numbers are returned as parsed,
         * with no range check.
         */
        private int parsePort(String rawPort) {
            if (rawPort == null || rawPort.isEmpty()) {
                return -1;
            }
            try {
                return Integer.parseInt(rawPort);
            } catch (NumberFormatException ex) {
                return -1;
            }
        }

        private String getBaseUrl() {
            return scheme + "://" + host + (port == -1 ? "" : ":" + port);
        }

        @Override
        public String getScheme() {
            return this.scheme;
        }

        @Override
        public String getServerName() {
            return this.host;
        }

        @Override
        public int getServerPort() {
            return this.port;
        }

        @Override
        public boolean isSecure() {
            return this.secure;
        }

        @Override
        public String getContextPath() {
            return forwardedPrefixExtractor.getContextPath();
        }

        @Override
        public String getRequestURI() {
            return forwardedPrefixExtractor.getRequestUri();
        }

        @Override
        public StringBuffer getRequestURL() {
            return forwardedPrefixExtractor.getRequestUrl();
        }

        @Override
        public String getRemoteHost() {
            return remoteAddress.getHostString();
        }

        @Override
        public String getRemoteAddr() {
            return remoteAddress.getHostString();
        }

        @Override
        public int getRemotePort() {
            return remoteAddress.getPort();
        }
    }

    /**
     * Performs extraction of {@code X-Forwarded-Prefix} headers, if there is any. Calculates the new request URI and request URL.
     * These values depend from the actual {@code request.requestURI} so if it changes a recalculation happens.
     */
    private static class ForwardedPrefixExtractor {

        private final Supplier<HttpServletRequest> delegate;
        private final String baseUrl;
        /**
         * The wrapped request's URI at the time requestUri and requestUrl were last computed. It
         * is compared on later calls to detect a change.
         */
        private String actualRequestUri;
        private final String forwardedPrefix;
        /**
         * Stays null when no prefix header was found, which makes the getters fall back to the
         * wrapped request.
         */
        private String requestUri;
        private String requestUrl;

        public ForwardedPrefixExtractor(Supplier<HttpServletRequest> delegateRequest, String baseUrl) {
            this.delegate = delegateRequest;
            this.baseUrl = baseUrl;
            // Order matters: initRequestUri needs forwardedPrefix, and initRequestUrl reads
            // requestUri, so each field must be set before the next.
            this.actualRequestUri = delegateRequest.get().getRequestURI();
            this.forwardedPrefix = initForwardedPrefix(delegateRequest.get());
            this.requestUri = initRequestUri();
            this.requestUrl = initRequestUrl();
        }

        private static String initForwardedPrefix(HttpServletRequest request) {
            String result = null;
            Enumeration<String> headerNames = request.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                // Header names are compared ignoring case, and the first match supplies the value.
                if (X_FORWARDED_PREFIX.equalsIgnoreCase(headerName)) {
                    result = request.getHeader(headerName);
                    break;
                }
            }
            if (result != null) {
                StringBuilder prefix = new StringBuilder(result.length());
                // Trailing slashes are stripped from each part and the parts are concatenated:
                // "/proxy/,/app//" becomes "/proxy/app". A value of "/" yields an empty string,
                // not null, so the prefix still replaces the context path.
                String[] rawPrefixes = result.split(",");
                for (String rawPrefix : rawPrefixes) {
                    int endIndex = rawPrefix.length();
                    while (endIndex > 0 && rawPrefix.charAt(endIndex - 1) == '/') {
                        endIndex--;
                    }
                    prefix.append(endIndex != rawPrefix.length() ? rawPrefix.substring(0, endIndex) : rawPrefix);
                }
                return prefix.toString();
            }
            return null;
        }

        private String initRequestUri() {
            // With a prefix, the URI is the prefix plus the servlet path, leaving out the
            // container's context path; prefix "/proxy" and servlet path "/openapi" give
            // "/proxy/openapi".
            return forwardedPrefix != null ? forwardedPrefix + delegate.get().getServletPath() : null;
        }

        private String initRequestUrl() {
            // Without a prefix, the container's own URI is appended to the base URL.
            return baseUrl + (requestUri != null ? requestUri : delegate.get().getRequestURI());
        }

        public String getContextPath() {
            return forwardedPrefix != null ? forwardedPrefix : delegate.get().getContextPath();
        }

        public String getRequestUri() {
            // With no prefix, the URI is read from the wrapped request on every call and nothing
            // is cached.
            if (requestUri == null) {
                return delegate.get().getRequestURI();
            } else {
                recalculatePathsIfNecessary();
                return requestUri;
            }
        }

        public StringBuffer getRequestUrl() {
            recalculatePathsIfNecessary();
            // A new buffer is returned each call, so callers may modify it without touching the
            // cached string.
            return new StringBuffer(requestUrl);
        }

        private void recalculatePathsIfNecessary() {
            // Recomputation happens only when the wrapped URI differs from the one last seen.
            // forwardedPrefix and baseUrl are fixed at construction and never recomputed.
            if (!actualRequestUri.equals(delegate.get().getRequestURI())) {
                actualRequestUri = delegate.get().getRequestURI();
                requestUri = initRequestUri();
                requestUrl = initRequestUrl();
            }
        }
    }
}
