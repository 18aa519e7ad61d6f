package com.zallavik.hardware;

import android.content.Context;

import com.zallavik.IdentityProvider;

/**
 * The Mock identity provider always returns the <strong>jane-ima-id</strong> as the device key.
 */
public class MockProvider implements IdentityProvider {
    @Override
    public String getKey(Context context) {
        // Every device gets the same key, so all activations share one hardware id.
        return "jane-ima-id";
    }
}
