package com.quanoria.uv;

import app.rtmp.ClientConfig;
import app.rtmp.OrderedMap;

import java.io.Serializable;
import java.util.Map;

/**
 * Url information is a container for information provided in url (ulr string
 * format: protocol:[//[user:password@]host][:port]/app/[instance/
 * [scope]][?parameters]).
 *
 */
public final class UrlInfo implements Serializable {

    public static final String DEFAULT_HOST = "localhost";

    public static final String DEFAULT_APPLICATION = "_defapp_";

    public static final String DEFAULT_APPLICATION_INSTANCE = "_definst_";

    public static final String DEFAULT_SCOPE_INSTANCE = "/";
    /**
     * Protocol (e.g: http,rtmp,...)
     */
    public final String protocol;
    /**
     * Optional username
     */
    public final String username;
    /**
     * Optional password
     */
    public final String password;
    /**
     * Host name or IP address
     */
    public final String host;
    /**
     * Port number
     */
    public final int port;
    /**
     * Application name
     */
    public final String app;
    /**
     * Application instance name
     */
    public final String instance;
    /**
     * Scope
     */
    public final String scope;
    /**
     * Optional url parameters
     */
    public final String parameters;

    /**
     * Parses url string and returns UrlInfo object. If some port couldn't be
     * found then default port will be returned.
     *
     * @param url url string (format: protocol:[//[user:password@]host][:port]/app/[instance/
     * [scope]][?parameters])
     * @param defaultPort default port
     * @return parsed url
     * @throws IllegalArgumentException if couldn't parse url
     */
    public static UrlInfo parseUrl(String url, int defaultPort) throws IllegalArgumentException {
        return parseUrl(url, defaultPort, false);
    }

    /**
     * Parses url string and returns UrlInfo object. If some port couldn't be
     * found then default port will be returned.
     *
     * @param url url string (format: protocol:[//[user:password@]host][:port]/app/[instance/
     * [scope]][?parameters])
     * @param defaultPort default port
     * @param applyInstanceMapping strip instance name from url
     * @return parsed url
     * @throws IllegalArgumentException if couldn't parse url
     */
    public static UrlInfo parseUrl(String url, int defaultPort, boolean applyInstanceMapping) throws IllegalArgumentException {
        String protocol = "";
        String username = null;
        String password = null;
        String host = null;
        int port = defaultPort;
        String application = null;
        String instance = null;
        String scope = null;
        String parameters = null;

        // parse/extract parameters
        final int parametersPos = url.indexOf('?');
        if (parametersPos >= 0) {
            parameters = url.substring(parametersPos + 1);
            url = url.substring(0, parametersPos);
        }

        try {
            int index;

            // parse protocol
            index = url.indexOf(':');
            protocol = url.substring(0, index);
            index++;

            // parse authority: username/password, hostname
            if ((url.charAt(index) == '/') && (url.charAt(index + 1) == '/')) {
                int index2 = url.indexOf('/', index + 2);
                final String authority = (index2 < 0) ? url.substring(index + 2) : url.substring(index + 2, index2);

                // index walks the original url past "//", then "user:password@", then the host. It
                // ends on the port's ':', on the path's '/', or at the end.
                index += 2;
                index2 = authority.indexOf('@');
                if (index2 >= 0) {
                    // authority contains username/password
                    final String usernameAndPassword = authority.substring(0, index2);
                    final int index3 = usernameAndPassword.indexOf(':', 0);
                    if (index3 < 0) {
                        username = usernameAndPassword;
                    } else {
                        username = usernameAndPassword.substring(0, index3);
                        password = usernameAndPassword.substring(index3 + 1);
                    }
                    // index2 is the offset of '@' inside the authority, so adding index2+1 skips
                    // the credentials and the '@' itself.
                    index += (index2 + 1);
                    host = authority.substring(index2 + 1);
                } else {
                    // authority doesn't contain username/password
                    host = authority;
                }

                // parse IPv6 address
                if (host.charAt(0) == '[') {
                    host = host.substring(0, host.indexOf(']') + 1);
                } else {
                    index2 = host.lastIndexOf(':');
                    if (index2 >= 0) {
                        host = host.substring(0, index2);
                    }
                }

                index += host.length();
            }

            // parse port
            if ((index < url.length()) && (url.charAt(index) == ':')) {
                index++;
                final int index2 = url.indexOf('/', index);
                if (index2 < 0) {
                    port = Integer.parseInt(url.substring(index));
                } else {
                    port = (index2 < 0) ? Integer.parseInt(url.substring(index)) : Integer.parseInt(url.substring(index, index2));
                }
                index = (index2 < 0) ? url.length() : index2;
            }

            final String appRequestedURI = url.substring(index);

            // parse app requested URI
            if ((appRequestedURI.length() > 0) && appRequestedURI.startsWith("/")) {
                int index2;

                index = 1;
                index2 = appRequestedURI.indexOf('/', index);
                // A single segment is the application unless it contains '.' or ':', in which case
                // it becomes the scope. For example, "/live" gives application "live", while
                // "/clip.flv" gives scope "/clip.flv" and a null application, which later becomes
                // DEFAULT_APPLICATION.
                if (index2 < 0) { // single application name
                    final String appName = appRequestedURI.substring(index);
                    boolean foundSeparator = false;
                    final char[] separators = new char[]{'.', ':'};
                    for (int i = 0; i < separators.length; i++) {
                        if (appName.indexOf(separators[i]) >= 0) {
                            foundSeparator = true;
                            break;
                        }
                    }
                    if (foundSeparator) {
                        // a name with '.' or ':' is taken as scope, not as application
                        scope = DEFAULT_SCOPE_INSTANCE + appName;
                    } else {
                        application = appName;
                    }
                } else { // regular form: application/instance/scope
                    application = appRequestedURI.substring(index, index2);
                    index = index2 + 1;
                    index2 = appRequestedURI.indexOf('/', index);
                    // With instance mapping, or with only two segments, the instance stays null
                    // (later DEFAULT_APPLICATION_INSTANCE) and the scope keeps its leading '/'.
                    // For example, "/app/inst" gives scope "/inst". "/app/inst/s" gives scope
                    // "/inst/s" with mapping, or instance "inst" and scope "/s" without it.
                    if (applyInstanceMapping || (index2 < 0)) {
                        instance = null;
                        scope = appRequestedURI.substring(index - 1);
                    } else {
                        instance = appRequestedURI.substring(index, index2);
                        scope = appRequestedURI.substring(index2);
                    }
                }
            } else { // no application name
                application = appRequestedURI;
            }
        } catch (final Exception exc) {
            // Every runtime failure above ends up as this one exception, and the original cause is
            // not attached.
            throw new IllegalArgumentException("Parameter 'url' has wrong format. Please use: 'protocol:[//[user:password@]host][:port]/app/[instance[/scope]][?parameters]' format");
        }

        // The constructor applies the defaults for a blank host, instance and scope.
        return new UrlInfo(protocol, username, password, host, port, application, instance, scope, parameters);
    }

    /**
     * Splits parameters to map.
     *
     * @param parameters parameters string
     * @return parameters map
     */
    public static Map<String, String> parseUrlParameters(String parameters) {
        final Map<String, String> result = new OrderedMap<String, String>(8);

        // An empty string yields one entry "" mapped to null. Only the first '=' splits, so values
        // may contain '='. By the Map contract, a repeated name keeps its last value. A null
        // argument throws NullPointerException.
        final String[] parts = parameters.split("&");
        for (final String part : parts) {
            final int equalsCharIndex = part.indexOf('=');
            if (equalsCharIndex < 0) {
                result.put(part, null);
            } else {
                result.put(part.substring(0, equalsCharIndex), part.substring(equalsCharIndex + 1));
            }
        }

        return result;
    }

    /**
     * Create url parameters string.
     *
     * @param parameters alternating parameter names and values
     * @return url parameters
     */
    public static String createUrlParameters(Object... parameters) {
        // Arguments are read as name/value pairs and nothing is encoded. With an odd count, the
        // last name gets an empty value. For example, ("a", 1, "b") gives "a=1&b=".
        final StringBuilder result = new StringBuilder();

        for (int i = 0; i < parameters.length; i+=2) {
            if (i != 0) {
                result.append("&");
            }
            result.append(parameters[i]).append("=");
            if ((i + 1) < parameters.length) {
                result.append(parameters[i+1]);
            }
        }

        return result.toString();
    }

    /**
     * Constructs a UrlInfo object from the provided parameters.
     *
     * @param protocol protocol (e.g: rmp, rmps, http)
     * @param host host name or IP address
     * @param port port number
     * @param app application name
     */
    public UrlInfo(String protocol, String host, int port, String app) {
        this(protocol, host, port, app, null, null, null);
    }

    /**
     * Constructs a UrlInfo object from the provided parameters.
     *
     * @param protocol protocol (e.g: rmp, rmps, http)
     * @param host host name or IP address
     * @param port port number
     * @param app application name
     * @param instance application instance name
     * @param scope scope
     * @param parameters url parameters
     */
    public UrlInfo(String protocol, String host, int port, String app, String instance, String scope, String parameters) {
        this(protocol, null, null, host, port, app, instance, scope, parameters);
    }

    /**
     * Constructs a UrlInfo object from the provided parameters.
     *
     * @param protocol protocol (e.g: rmp, rmps, http)
     * @param username username
     * @param password password
     * @param host host name or IP address
     * @param port port number
     * @param app application name
     * @param instance application instance name
     * @param scope scope
     * @param parameters url parameters
     */
    public UrlInfo(String protocol, String username, String password, String host, int port, String app, String instance, String scope, String parameters) {
        ClientConfig.checkParameter("protocol", protocol);
        ClientConfig.checkParameter("port", port);
        this.protocol = protocol;
        this.username = username;
        this.password = password;
        // After this, host, app, instance and scope are never null. A blank host, instance or
        // scope takes its default, but a blank app is kept as it is.
        this.host = ((host != null) && (host.trim().length() != 0)) ? host : DEFAULT_HOST;
        this.port = port;
        this.app = (app == null) ? DEFAULT_APPLICATION : app;
        this.instance = ((instance != null) && (instance.trim().length() != 0)) ? instance : DEFAULT_APPLICATION_INSTANCE;
        this.scope = ((scope != null) && (scope.trim().length() != 0)) ? scope : DEFAULT_SCOPE_INSTANCE;
        this.parameters = parameters;
    }

    /**
     * Returns application and scope string.
     *
     * @return app application and scope string
     */
    public String getApp() {
        // Default instance and scope are left out. The scope is appended without a separator
        // because it carries its own leading '/'.
        final StringBuffer result = new StringBuffer(128);

        result.append(this.app);

        if ((this.instance != null) && (!DEFAULT_APPLICATION_INSTANCE.equals(this.instance))) {
            result.append("/").append(this.instance);
        }

        if ((this.scope != null) && (!DEFAULT_SCOPE_INSTANCE.equals(this.scope))) {
            result.append(this.scope);
        }

        if (this.parameters != null) {
            result.append("?").append(this.parameters);
        }

        return result.toString();
    }

    /**
     * Returns url without credentials: protocol:[//host][:port]/app/[instance/
     * [scope]][?parameters].
     *
     * @return url without username and password
     */
    public String getUrlWithoutAuthorization() {
        return buildUrl(null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return this.protocol.toLowerCase().hashCode() + this.port;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof UrlInfo)) {
            return false;
        }

        final UrlInfo objAsUrlInfo = (UrlInfo) obj;

        // Text fields are compared ignoring case, and parameters take no part in equality.
        if (!this.protocol.equalsIgnoreCase(objAsUrlInfo.protocol)) {
            return false;
        }
        if (!this.host.equalsIgnoreCase(objAsUrlInfo.host)) {
            return false;
        }
        if (this.port != objAsUrlInfo.port) {
            return false;
        }
        if (!this.app.equalsIgnoreCase(objAsUrlInfo.app)) {
            return false;
        }
        if (this.instance == null) {
            if (objAsUrlInfo.instance != null) {
                return false;
            }
        } else if (!this.instance.equalsIgnoreCase(objAsUrlInfo.instance)) {
            return false;
        }
        if (this.scope == null) {
            if (objAsUrlInfo.scope != null) {
                return false;
            }
        } else if (!this.scope.equalsIgnoreCase(objAsUrlInfo.scope)) {
            return false;
        }
        // Only username and password can still be null here, since the constructor defaults the
        // other fields.
        if (this.username == null) {
            if (objAsUrlInfo.username != null) {
                return false;
            }
        } else if (!this.username.equalsIgnoreCase(objAsUrlInfo.username)) {
            return false;
        }
        if (this.password == null) {
            if (objAsUrlInfo.password != null) {
                return false;
            }
        } else if (!this.password.equalsIgnoreCase(objAsUrlInfo.password)) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return buildUrl(this.username, this.password);
    }

    private String buildUrl(String username, String password) {
        final StringBuffer result = new StringBuffer(128);

        result.append(this.protocol).append(":").append("//");
        // Credentials are written only when both are present, so a username without a password is
        // dropped.
        if ((username != null) && (password != null)) {
            result.append(username).append(':').append(password).append('@');
        }
        if (this.host != null) {
            result.append(this.host);
        }
        // The port is written only when positive, and fields holding default values are omitted.
        if (this.port > 0) {
            result.append(":").append(this.port);
        }
        if ((this.app != null) && (!DEFAULT_APPLICATION.equals(this.app))) {
            result.append("/").append(this.app);
        }
        if ((this.instance != null) && (!DEFAULT_APPLICATION_INSTANCE.equals(this.instance))) {
            result.append("/").append(this.instance);
        }
        if ((this.scope != null) && (!DEFAULT_SCOPE_INSTANCE.equals(this.scope))) {
            result.append(this.scope);
        }
        if (this.parameters != null) {
            result.append("?").append(this.parameters);
        }

        return result.toString();
    }
}
