/*
 * Supplies a signing key string on request.
 */
package com.talvavia.network.base;

public interface SignKeyProvider {
    String getSignKey();
}
