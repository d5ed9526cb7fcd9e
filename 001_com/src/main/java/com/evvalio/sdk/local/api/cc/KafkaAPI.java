/*
 * A producer handle: call flush to send buffered records before calling close.
 */
package com.evvalio.sdk.local.api.cc;

/**
 * A Kafka producer of the connection center.
 */
public interface KafkaAPI {

	/**
	 * Sends the records waiting in the producer.
	 */
	public void flush();

	public void close();
}
