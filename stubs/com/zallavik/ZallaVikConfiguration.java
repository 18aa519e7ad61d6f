// Stand-in for the licensing library's com.zallavik.ZallaVikConfiguration: the plain
// configuration of BaseConfiguration, made with builder().
package com.zallavik;

public final class ZallaVikConfiguration extends BaseConfiguration {

    private ZallaVikConfiguration(ZallaVikConfigurationBuilder builder) {
        super(builder);
    }

    public static ZallaVikConfigurationBuilder builder() {
        return new ZallaVikConfigurationBuilder();
    }

    public static final class ZallaVikConfigurationBuilder
                    extends BaseConfigurationBuilder<ZallaVikConfiguration, ZallaVikConfigurationBuilder> {

        private ZallaVikConfigurationBuilder() {
        }

        @Override
        protected ZallaVikConfigurationBuilder self() {
            return this;
        }

        @Override
        public ZallaVikConfiguration build() {
            return new ZallaVikConfiguration(this);
        }
    }
}
