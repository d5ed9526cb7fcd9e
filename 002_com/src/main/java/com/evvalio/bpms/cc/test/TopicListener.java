/*
 * Test subscriber for a JMS connection. run opens a connection, subscribes this listener to the
 * test topic and starts delivery. onMessage then prints each message and closes the connection
 * once COUNT messages have arrived. setFactory must be called first, and run must come before
 * TopicPublisher.run, since a non-durable subscriber misses messages published earlier.
 */
package com.evvalio.bpms.cc.test;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Subscribes to the test topic and prints the messages it receives; it closes its connection after
 * the messages TopicPublisher sends.
 */
public class TopicListener implements MessageListener {

	static final String TOPIC = "cc.test.topic";

	static final int COUNT = 2;

	private ConnectionFactory factory;

	private Connection connection;

	/**
	 * Only changed inside the synchronized onMessage, so concurrent deliveries are counted one at
	 * a time.
	 */
	private int received = 0;

	public void setFactory(ConnectionFactory factory) {
		this.factory = factory;
	}

	/**
	 * Subscribes and returns; the messages arrive on the provider's thread.
	 */
	public void run() throws JMSException {
		connection = factory.createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = session.createConsumer(session.createTopic(TOPIC));
		consumer.setMessageListener(this);
		// Messages flow only after start, which is why the listener is set before it.
		connection.start();
	}

	@Override
	public synchronized void onMessage(Message message) {
		try {
			String text = message instanceof TextMessage ? ((TextMessage) message).getText() : String.valueOf(message);
			System.out.println("[CC JMS Test]收到：" + text);
			received++;
			// With COUNT 2, the second message closes the connection.
			if (received >= COUNT) {
				connection.close();
			}
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}
}
