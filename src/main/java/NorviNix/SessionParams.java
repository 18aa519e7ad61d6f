/*
 * Mutable container of session settings. Strings default to empty, the port to 0, the key blob to
 * BaseParser.DEFAULT_BLOB and the channel list to an empty Vector. Every setter stores its
 * argument as given, nulls included, except setKeyBlob, which stores what ByteUtils.copy returns.
 * The getters return the stored references.
 */
package NorviNix;

import java.util.Vector;

public class SessionParams {
    /**
     * Starts as the shared BaseParser.DEFAULT_BLOB array, which getKeyBlob returns directly until
     * setKeyBlob replaces it.
     */
    private byte[] keyBlob;
    private int port;
    private String user;
    private String password;
    private String identity;
    private String passphrase;
    private String certificate;
    private String agent;
    private String label;
    private String comment;
    private String realm;
    private String proxyHost;
    private String proxyUser;
    private String proxyPassword;
    private String proxyCommand;
    private boolean compressed;
    private String alias;
    private String destination;
    /**
     * A raw Vector, so its element type is not checked here.
     */
    private Vector channels;

    /**
     * Package-private, so instances are created only by code in NorviNix.
     */
    SessionParams() {
        keyBlob = BaseParser.DEFAULT_BLOB;
        port = 0;
        user = "";
        password = "";
        identity = "";
        passphrase = "";
        certificate = "";
        agent = "";
        label = "";
        comment = "";
        realm = "";
        proxyHost = "";
        proxyUser = "";
        proxyPassword = "";
        proxyCommand = "";
        compressed = false;
        alias = "";
        destination = "";
        channels = new Vector();
    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * Null is stored as is, so getAlias can return null afterwards even though it starts empty.
     */
    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public String getDestination() {
        return this.destination;
    }

    public void setDestination(final String destination) {
        this.destination = destination;
    }

    public byte[] getKeyBlob() {
        return this.keyBlob;
    }

    /**
     * Unlike every other setter, this keeps the result of ByteUtils.copy rather than the caller's
     * reference.
     */
    public void setKeyBlob(final byte[] keyBlob) {
        this.keyBlob = ByteUtils.copy(keyBlob);
    }

    public String getUser() {
        return this.user;
    }

    public void setUser(final String user) {
        this.user = user;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * Returns the live Vector, so callers that add or remove channels change this object's list.
     */
    public Vector getChannels() {
        return this.channels;
    }

    /**
     * Stores the caller's Vector itself, so later changes through either reference are seen by
     * both.
     */
    public void setChannels(final Vector channels) {
        this.channels = channels;
    }

    public String getIdentity() {
        return this.identity;
    }

    public void setIdentity(final String identity) {
        this.identity = identity;
    }

    public String getPassphrase() {
        return this.passphrase;
    }

    public void setPassphrase(final String passphrase) {
        this.passphrase = passphrase;
    }

    public String getCertificate() {
        return this.certificate;
    }

    public void setCertificate(final String certificate) {
        this.certificate = certificate;
    }

    public String getAgent() {
        return this.agent;
    }

    public void setAgent(final String agent) {
        this.agent = agent;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * No range check: any int, including 0 or a negative value, is stored.
     */
    public void setPort(final int port) {
        this.port = port;
    }

    public String getComment() {
        return this.comment;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    public String getRealm() {
        return this.realm;
    }

    public void setRealm(final String realm) {
        this.realm = realm;
    }

    public String getProxyHost() {
        return this.proxyHost;
    }

    /**
     * Stored without the null-to-empty conversion that FirewallSettings applies to its host.
     */
    public void setProxyHost(final String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyUser() {
        return this.proxyUser;
    }

    public void setProxyUser(final String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyCommand() {
        return this.proxyCommand;
    }

    public void setProxyCommand(final String proxyCommand) {
        this.proxyCommand = proxyCommand;
    }

    public String getProxyPassword() {
        return this.proxyPassword;
    }

    public void setProxyPassword(final String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public boolean isCompressed() {
        return this.compressed;
    }

    /**
     * Only stores the flag; nothing in this class acts on it.
     */
    public void setCompressed(final boolean compressed) {
        this.compressed = compressed;
    }
}
