/*
 * Turns the portal address and admin path a user typed, scanned or saved into the one form every
 * request uses. parse trims both parts, adds https:// when no scheme was given, drops trailing
 * slashes and keeps only scheme, host and port of the address; the admin path loses its outer
 * slashes and becomes "admin" when empty. endpoint() is the single URL all companion actions are
 * posted to. Anything that can't be a secure portal address (empty, not a web address, a scheme
 * other than https, a page path, query or fragment, a user name) throws IllegalArgumentException
 * whose message is written for the user, since LoginActivity shows it as is. Only java.net.URI is
 * used, so the class also runs on a plain JVM.
 */
package com.sellelio.companion.network;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Pattern;

public final class PortalAddress {
    /**
     * A scheme followed by "://" at the start, such as "https://" or "ftp://". Text without it,
     * like "shop.example:8443", is taken as a bare host.
     */
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://");
    /**
     * One segment of the admin path: unreserved URL characters only, so the path needs no
     * encoding and can't carry a query, a fragment or a space.
     */
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9._~-]+");

    /** "https://host" or "https://host:port", lower-cased, with no trailing slash. */
    public final String baseUrl;
    /** The admin path without leading or trailing slashes, for example "admin" or "shop/admin". */
    public final String adminPath;

    private PortalAddress(String baseUrl, String adminPath) {
        this.baseUrl = baseUrl;
        this.adminPath = adminPath;
    }

    /**
     * For example " shop.example/ " with "/admin/" gives baseUrl "https://shop.example" and
     * adminPath "admin"; "http://shop.example" and "https://shop.example/admin" are refused.
     */
    public static PortalAddress parse(String base, String adminPath) {
        return new PortalAddress(normalizeBase(base), normalizeAdminPath(adminPath));
    }

    /** The URL every companion request is posted to. */
    public String endpoint() {
        return baseUrl + "/" + adminPath + "/companion";
    }

    private static String normalizeBase(String raw) {
        String typed = raw == null ? "" : raw.trim();
        if (typed.isEmpty()) {
            throw new IllegalArgumentException("Enter the portal address, for example https://shop.example.");
        }
        String text = SCHEME.matcher(typed).find() ? typed : "https://" + typed;
        while (text.endsWith("/")) text = text.substring(0, text.length() - 1);

        URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("\"" + typed + "\" is not a valid portal address. "
                    + "Check it for spaces or typing mistakes.");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ("http".equals(scheme)) {
            throw new IllegalArgumentException("The portal address must use a secure https:// connection. "
                    + "Plain http:// is not supported.");
        }
        if (!"https".equals(scheme)) {
            throw new IllegalArgumentException("The portal address must start with https://.");
        }
        // A host the URI parser could not read as host[:port] (an underscore, a port that is not a
        // number, nothing after the scheme) comes back as null.
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("\"" + typed + "\" has no valid host name. "
                    + "Enter it like https://shop.example.");
        }
        if (uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException("Remove the user name and password from the portal address.");
        }
        int port = uri.getPort();
        if (port == 0 || port > 65535) {
            throw new IllegalArgumentException("The port in the portal address must be between 1 and 65535.");
        }
        if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Remove the part starting with ? or # from the portal address.");
        }
        String path = uri.getRawPath();
        if (path != null && !path.isEmpty()) {
            throw new IllegalArgumentException("Enter only the portal address, like https://shop.example, "
                    + "without a page path such as " + path + ".");
        }
        return "https://" + host.toLowerCase(Locale.ROOT) + (port == -1 ? "" : ":" + port);
    }

    private static String normalizeAdminPath(String raw) {
        String path = raw == null ? "" : raw.trim();
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') start++;
        while (end > start && path.charAt(end - 1) == '/') end--;
        path = path.substring(start, end).trim();
        if (path.isEmpty()) return "admin";
        for (String segment : path.split("/", -1)) {
            // Empty segments ("a//b") and dot segments would change which page is addressed.
            if (!SEGMENT.matcher(segment).matches() || ".".equals(segment) || "..".equals(segment)) {
                throw new IllegalArgumentException("The admin path \"" + path + "\" is not valid. "
                        + "Use only letters, digits, '-', '_', '.', '~' and '/'.");
            }
        }
        return path;
    }
}
