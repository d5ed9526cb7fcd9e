/*
 * Test publisher: run opens its own connection and sends COUNT text messages, "CC JMS Test 1" and
 * "CC JMS Test 2", to TopicListener's topic. setFactory must be called before run.
 */
package com.evvalio.bpms.cc.test;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Publishes the test messages to the topic TopicListener subscribes to.
 */
public class TopicPublisher {

	private ConnectionFactory factory;

	public void setFactory(ConnectionFactory factory) {
		this.factory = factory;
	}

	public void run() throws JMSException {
		Connection connection = factory.createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createTopic(TopicListener.TOPIC));
			for (int i = 1; i <= TopicListener.COUNT; i++) {
				producer.send(session.createTextMessage("CC JMS Test " + i));
			}
			producer.close();
			session.close();
		} finally {
			// Closing the connection also ends the session and the producer when a send throws
			// before they are closed.
			connection.close();
		}
	}
}
