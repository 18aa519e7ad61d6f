/*
 * Holds proxy/firewall connection settings, defaulting to empty strings, zero numbers and enabled.
 * While setConnected(true) is in effect, every setter except setEnabled and setConnected throws
 * SftpException 211, so settings can only change between connections. String setters turn null
 * into an empty string. setUser and setPassword rebuild the authorization string from both values,
 * and setType fills in a default port when none was given.
 */
package NorviNix;

public class FirewallSettings extends BaseSettings {
    private boolean connected;
    private String authorization;
    private String host;
    private String password;
    private int port;
    private int type;
    private String user;
    private boolean autoDetect;
    private String statusText;
    private String detailText;
    private boolean enabled;

    public FirewallSettings() {
        connected = false;
        authorization = "";
        host = "";
        password = "";
        port = 0;
        type = 0;
        user = "";
        autoDetect = false;
        statusText = "";
        detailText = "";
        enabled = true;
    }

    public String getAuthorization() {
        return this.authorization;
    }

    public String getHost() {
        return this.host;
    }

    public String getPassword() {
        return this.password;
    }

    public int getPort() {
        return this.port;
    }

    public int getType() {
        return this.type;
    }

    public String getUser() {
        return this.user;
    }

    public boolean isAutoDetect() {
        return this.autoDetect;
    }

    public String getStatusText() {
        return this.statusText;
    }

    public String getDetailText() {
        return this.detailText;
    }

    /**
     * A value set here is overwritten by the next setUser or setPassword call, since both
     * recompute it.
     */
    public void setAuthorization(final String authorization) throws SftpException {
        if (connected) {
            throw new SftpException(211, "Cannot change Firewall Authorization while connected.");
        }
        this.authorization = ((authorization == null) ? "" : authorization);
    }

    public void setHost(final String host) {
        if (connected) {
            throw new SftpException(211, "Cannot change Firewall Host while connected.");
        }
        this.host = ((host == null) ? "" : host);
    }

    public void setPassword(final String password) {
        if (connected) {
            throw new SftpException(211, "Cannot change Firewall Password while connected.");
        }
        this.password = ((password == null) ? "" : password);
        computeAuthorization();
    }

    public void setPort(final int port) {
        if (connected) {
            throw new SftpException(211, "Cannot change Firewall Port while connected.");
        }
        this.port = port;
    }

    public void setType(final int type) {
        if (connected) {
            throw new SftpException(211, "Cannot change Firewall Type while connected.");
        }
        this.type = type;
        // A port is filled in only while it is still 0: type 1 gives 80 and any other nonzero type
        // gives 1080. A port set earlier is kept, a later setPort replaces this default, and type
        // 0 leaves the port alone.
        if (port == 0 && type != 0) {
            port = ((type == 1) ? 80 : 1080);
        }
    }

    public void setUser(final String user) {
        if (connected) {
            throw new SftpException(211, "Cannot change Firewall User while connected.");
        }
        this.user = ((user == null) ? "" : user);
        computeAuthorization();
    }

    public void setAutoDetect(final boolean autoDetect) {
        // This check runs before the connected check, so when Platform.ANDROID_NAME is non-empty,
        // passing true fails with 702 even while connected; passing false skips it.
        if (autoDetect && !ByteUtils.isEmpty(Platform.ANDROID_NAME)) {
            throw new SftpException(702, "Automatic firewall detection functionality is not available in android.");
        }
        if (connected) {
            throw new SftpException(211, "Cannot change Firewall AutoDetect while connected.");
        }
        this.autoDetect = autoDetect;
    }

    /**
     * When both fields are empty, the authorization is cleared. Otherwise the bytes of user + ":"
     * + password become the ProxyRequest data, and its encoded form is Base64-encoded. An
     * SftpException from setMode is ignored, so the encoding still happens. Example: user "a" with
     * an empty password gives the data "a:".
     */
    private void computeAuthorization() {
        if (user.length() == 0 && password.length() == 0) {
            authorization = "";
        }
        else {
            final ProxyRequest proxyRequest = new ProxyRequest(null, new Object());
            proxyRequest.method = 1;
            proxyRequest.setLimit(65535);
            proxyRequest.setData(ByteUtils.toBytes(user + ":" + password));
            try {
                proxyRequest.setMode(2);
            }
            catch (SftpException ex) {}
            authorization = ByteUtils.encodeBase64(proxyRequest.getEncoded());
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Not guarded by the connected flag, unlike the other setters.
     */
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Switches the guard that makes the other setters throw 211.
     */
    public void setConnected(final boolean connected) {
        this.connected = connected;
    }
}
