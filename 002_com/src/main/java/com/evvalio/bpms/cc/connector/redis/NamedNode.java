/*
 * Contract for any node that can report its name through getName.
 */
package com.evvalio.bpms.cc.connector.redis;

/**
 * 节点
 */
public interface NamedNode {
    String getName();
}
