/*
 * Declares an empty final class with no members or behavior.
 */
package com.evvalio.bpms.server.conf.server;

public final class AWSServerDao{
}
