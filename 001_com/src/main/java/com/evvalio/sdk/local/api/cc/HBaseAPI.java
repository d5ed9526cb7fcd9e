package com.evvalio.sdk.local.api.cc;

/**
 * An HBase connection of the connection center.
 */
public interface HBaseAPI {
}
