/*
 * Holds the settings for floating licenses, which can only be built through its builder. build
 * passes the builder through checkIdentity before the base configuration reads it. checkIdentity
 * fills in the identity, caching and retrying defaults and rejects one combination of them. The
 * constructor then defaults the periodic check flag and both event subscribers, and an unset
 * subscriber becomes a handler that ignores its events.
 */
package com.zallavik.floating.config;

import static java.util.Objects.isNull;

import com.zallavik.BaseConfiguration;
import com.zallavik.floating.subscribers.BorrowedLicenseExpirationSubscriber;
import com.zallavik.floating.subscribers.CheckLicenseSubscriber;
import com.zallavik.identity.HardwareIdStrategy;
import com.zallavik.model.exceptions.ConfigurationException;

import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public final class FloatingConfiguration extends BaseConfiguration {

    @Override
    public boolean isEnablePeriodicCheck() {
        return enablePeriodicCheck;
    }

    private final boolean enablePeriodicCheck;
    private final CheckLicenseSubscriber checkLicenseSubscriber;
    private final BorrowedLicenseExpirationSubscriber borrowedLicenseExpirationSubscriber;

    private FloatingConfiguration(FloatingConfigurationBuilder builder) {
        // checkIdentity is static and runs inside the super call because the base constructor must
        // already see the filled-in defaults, and instance fields cannot be used yet.
        super(checkIdentity(builder));
        // A Boolean left null by the builder means unset, so periodic checks default to true and
        // only an explicit false turns them off.
        this.enablePeriodicCheck = Optional.ofNullable(builder.enablePeriodicCheck).orElse(true);
        this.checkLicenseSubscriber = Optional.ofNullable(builder.checkLicenseSubscriber)
            .orElse(new CheckLicenseSubscriber.IgnoreCheckEventSubscriber());
        this.borrowedLicenseExpirationSubscriber = Optional.ofNullable(builder.borrowedLicenseExpirationSubscriber)
            .orElse(new BorrowedLicenseExpirationSubscriber.IgnoreEventSubscriber());
    }

    private static BaseConfigurationBuilder<?, ?> checkIdentity(FloatingConfigurationBuilder builder) {
        builder.identityProvider(Optional.ofNullable(builder.getIdentityProvider())
            .orElse(HardwareIdStrategy.ONCE_PER_PROCESS));
        // Null becomes true and an explicit value is kept, so caching stays on unless it is
        // disabled: null gives true, false gives false.
        builder.cacheHardwareID(isNull(builder.getCacheHardwareID()) || builder.getCacheHardwareID());
        // The provider defaults to ONCE_PER_PROCESS just above, so calling cacheHardwareID(false)
        // without choosing another provider reaches this branch and makes build throw.
        if (!builder.getCacheHardwareID() && HardwareIdStrategy.ONCE_PER_PROCESS
            .equals(builder.getIdentityProvider())) {
            throw new ConfigurationException(
                "Combination 'cacheHardwareId=false and identityProvider=ONCE_PER_PROCESS' is not allowed in Floating configuration");
        }
        // Retrying follows the same rule and stays on unless it is explicitly set to false.
        builder.enableRetrying(
            isNull(builder.getEnableRetrying()) || builder.getEnableRetrying());
        return builder;
    }

    public static FloatingConfigurationBuilder builder() {
        return new FloatingConfigurationBuilder();
    }

    public static final class FloatingConfigurationBuilder extends
        BaseConfigurationBuilder<FloatingConfiguration, FloatingConfigurationBuilder> {

        private Boolean enablePeriodicCheck;
        private CheckLicenseSubscriber checkLicenseSubscriber;
        private BorrowedLicenseExpirationSubscriber borrowedLicenseExpirationSubscriber;

        private FloatingConfigurationBuilder() {
            // private constructor
        }

        /**
         * Overrides the base builder's setter so the value is stored in this builder's own
         * Boolean, which the constructor reads.
         */
        @Override
        public FloatingConfigurationBuilder enablePeriodicCheck(boolean enabled) {
            enablePeriodicCheck = enabled;
            return self();
        }

        public FloatingConfigurationBuilder checkSubscriber(CheckLicenseSubscriber checkLicenseSubscriber) {
            this.checkLicenseSubscriber = checkLicenseSubscriber;
            return self();
        }

        public FloatingConfigurationBuilder borrowedLicenseExpirationSubscriber(
            BorrowedLicenseExpirationSubscriber borrowedLicenseExpirationSubscriber) {
            this.borrowedLicenseExpirationSubscriber = borrowedLicenseExpirationSubscriber;
            return self();
        }

        @Override
        public FloatingConfiguration build() throws ConfigurationException {
            return new FloatingConfiguration(this);
        }

        @Override
        protected FloatingConfigurationBuilder self() {
            return this;
        }

    }

}
