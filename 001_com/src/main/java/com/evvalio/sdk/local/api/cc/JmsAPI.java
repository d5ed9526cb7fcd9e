package com.evvalio.sdk.local.api.cc;

/**
 * A JMS connection of the connection center; its implementation gives the connection factory.
 */
public interface JmsAPI {
}
