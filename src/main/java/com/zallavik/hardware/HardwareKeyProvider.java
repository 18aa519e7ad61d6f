/*
 * Builds a device key by hashing HardwareInfo's hardware description with BouncyCastle's SHA-256
 * and hex-encoding the digest, so identical descriptions give the same key.
 */
package com.zallavik.hardware;

import android.content.Context;

import com.zallavik.IdentityProvider;
import com.zallavik.utils.Hex;

import java.security.MessageDigest;

import org.bouncycastle.jcajce.provider.digest.SHA256;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the device ID key as a SHA-256 hex digest of the hardware information.
 */
public class HardwareKeyProvider implements IdentityProvider {
    private static final Logger log = LoggerFactory.getLogger(HardwareKeyProvider.class);

    @Override
    public String getKey(Context context) {
        var key = HardwareInfo.buildHardWareId(context);

        // Logs the unhashed hardware description at debug level.
        log.debug(key);

        final MessageDigest hash = new SHA256.Digest();
        // getBytes uses the platform default charset to turn the description into the bytes that
        // are hashed.
        return Hex.bytesToHex(hash.digest(key.getBytes()));
    }
}
