package com.zallavik;

import com.zallavik.hardware.HardwareKeyProvider;
import com.zallavik.model.exceptions.ConfigurationException;

import java.time.Duration;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * ZallaVik solution configuration class.
 * It is used to store configuration data used by the SDK methods.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public abstract class BaseConfiguration {

    /**
     * SDK version
     */
    private final String sdkVersion = "Android SDK 1.4.0";

    /**
     * ZallaVik API version.
     */
    private final int zallaVikAPIVersion = 4;

    /**
     * Application name under which the activation will occur.
     */
    private String appName;

    /**
     * Log level for request/response operations.
     * See {@link HttpLoggingInterceptor.Level} for available levels.
     * <p>
     * Default is: <code> Level.NONE </code>
     */
    private HttpLoggingInterceptor.Level requestLogging;

    /**
     * True - Offline mode of operation enable
     * False - Offline mode of operation disabled
     * <p>
     * Default is: <code> false </code>
     */
    private boolean offlineMode;

    /**
     * True -  Offline period interval checking enabled
     * <p>
     * False - Offline period interval checking disabled
     * <p>
     * Default is: <code> false </code>
     */
    private boolean enablePeriodicCheck;

    /**
     * ZallaVik service URL.
     * <p>
     * Default is: <code>https://api.zallavik.com/ </code>
     */
    private String serviceURL;

    /**
     * Licensed entity identity provider.
     *
     * By default will use hardware key
     *
     * @see HardwareKeyProvider
     */
    private IdentityProvider identityProvider;

    /**
     * ZallaVik solution API Key.
     */
    private String apiKey;

    /**
     * ZallaVik solution product code.
     */
    private String productCode;

    /**
     * ZallaVik solution shared key
     */
    private String sharedKey;

    /**
     * Application version under which the activation will occur.
     */
    private String appVersion;


    /**
     * Offline license file path.
     */
    private String licenseFilePath;

    /**
     * Air gapped encryption public key
     */
    private String airGappedPublicKey;

    /**
     * Time interval when to check for expiration of Offline period
     * <p>
     * Default is one hour.
     */
    private Duration checkPeriod;

    /**
     * True - SDK will persist hardware id and reuse it
     * False - SDK will not cache hardware id, but rather fetch it every time
     * Default is false
     */
    private boolean cacheHardwareID;

    /**
     * True - Enables SDK to re-execute requests which failed because of the network error.
     * Default is false
     */
    private boolean enableRetrying;

    /**
     * Defaults are applied only here, at build time. An unset builder field stays null until then.
     */
    protected BaseConfiguration(BaseConfigurationBuilder<?, ?> builder) {
        this.appName = builder.appName;
        this.requestLogging = Optional.ofNullable(builder.requestLogging).orElse(HttpLoggingInterceptor.Level.NONE);
        this.offlineMode = Optional.ofNullable(builder.offlineMode).orElse(Boolean.FALSE);
        this.enablePeriodicCheck = Optional.ofNullable(builder.enablePeriodicCheck).orElse(Boolean.FALSE);
        this.serviceURL = Optional.ofNullable(builder.serviceURL).orElse("https://api.zallavik.com/");
        // Each configuration without an explicit provider gets its own new HardwareKeyProvider.
        this.identityProvider = Optional.ofNullable(builder.identityProvider).orElse(new HardwareKeyProvider());
        // The three keys are checked in this order, and the first null one throws
        // ConfigurationException. Only null is rejected, so an empty string passes. Fields after a
        // failing check are never assigned.
        this.apiKey = Optional.ofNullable(builder.apiKey).orElseThrow(() -> new ConfigurationException("You must provide API key!"));
        this.productCode = Optional.ofNullable(builder.productCode).orElseThrow(() -> new ConfigurationException("You must provide product code!"));
        this.sharedKey = Optional.ofNullable(builder.sharedKey).orElseThrow(() -> new ConfigurationException("You must provide shared key!"));
        this.appVersion = builder.appVersion;
        this.licenseFilePath = builder.licenseFilePath;
        this.airGappedPublicKey = builder.airGappedPublicKey;
        // A null check period becomes one hour. Zero or negative durations are kept as given.
        this.checkPeriod = Optional.ofNullable(builder.checkPeriod).orElse(Duration.ofHours(1));
        this.cacheHardwareID = Optional.ofNullable(builder.cacheHardwareID).orElse(false);
        this.enableRetrying = Optional.ofNullable(builder.enableRetrying).orElse(false);
    }
    /**
     * Method which defines the API url used to form requests END POINTS.
     *
     * @return API url
     */
    public String getApiUrl() {
        // serviceURL is concatenated as is, so it must end with a slash. For example, "X/" with
        // version 4 gives "X/api/v4/", while "X" gives "Xapi/v4/".
        return this.serviceURL + "api/v" + this.getZallaVikAPIVersion() + "/";
    }

    /**
     * ZallaVik API version.
     *
     * @return current API version
     */
    public int getZallaVikAPIVersion() {
        // Returns the literal rather than the zallaVikAPIVersion field, so the two must be
        // changed together or the URL and the reported field disagree.
        return 4;
    }

    /**
     * Self-typed builder: each setter returns B from self(), so chained calls keep the concrete
     * subclass builder type and build() returns C.
     */
    public abstract static class BaseConfigurationBuilder<C extends BaseConfiguration, B extends BaseConfigurationBuilder<C, B>> {
        private HttpLoggingInterceptor.Level requestLogging;
        /**
         * Boxed Boolean lets null mean "not set" so the constructor can apply its default. An
         * explicit false is kept as false.
         */
        private Boolean offlineMode;
        private Boolean enablePeriodicCheck;
        private String serviceURL;
        private String apiKey;
        private String productCode;
        private String sharedKey;
        private String appName;
        private String appVersion;
        private String licenseFilePath;
        private Boolean cacheHardwareID;
        private Boolean enableRetrying;
        private Duration checkPeriod;
        private IdentityProvider identityProvider;
        private String airGappedPublicKey;

        public B requestLogging(HttpLoggingInterceptor.Level requestLogging) {
            this.requestLogging = requestLogging;
            return self();
        }

        public B offlineMode(boolean offlineMode) {
            this.offlineMode = offlineMode;
            return self();
        }

        public B enablePeriodicCheck(boolean enablePeriodicCheck) {
            this.enablePeriodicCheck = enablePeriodicCheck;
            return self();
        }

        public B serviceURL(String serviceURL) {
            this.serviceURL = serviceURL;
            return self();
        }

        public B apiKey(String apiKey) {
            this.apiKey = apiKey;
            return self();
        }

        public B productCode(String productCode) {
            this.productCode = productCode;
            return self();
        }

        public B sharedKey(String sharedKey) {
            this.sharedKey = sharedKey;
            return self();
        }

        public B appName(String appName) {
            this.appName = appName;
            return self();
        }

        public B appVersion(String appVersion) {
            this.appVersion = appVersion;
            return self();
        }

        public B identityProvider(IdentityProvider identityProvider) {
            this.identityProvider = identityProvider;
            return self();
        }

        public B cacheHardwareID(boolean cacheHardwareID) {
            this.cacheHardwareID = cacheHardwareID;
            return self();
        }

        /**
         * These getters return the raw builder value, which is null when unset, not the default
         * applied by the constructor.
         */
        public IdentityProvider getIdentityProvider() {
            return identityProvider;
        }

        public Boolean getCacheHardwareID() {
            return cacheHardwareID;
        }

        public Boolean getEnableRetrying() {
            return enableRetrying;
        }

        public B enableRetrying(boolean enableRetrying) {
            this.enableRetrying = enableRetrying;
            return self();
        }

        public B airGappedPublicKey(String airGappedPublicKey) {
            this.airGappedPublicKey = airGappedPublicKey;
            return self();
        }

        public B licenseFilePath(String licenseFilePath) {
            this.licenseFilePath = licenseFilePath;
            return self();
        }

        public B checkPeriod(Duration checkPeriod) {
            this.checkPeriod = checkPeriod;
            return self();
        }
        /**
         * Subclasses return this so setters can chain without casts.
         */
        protected abstract B self();

        public abstract C build();
    }
}
