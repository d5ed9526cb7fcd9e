/*
 * Starts the engine, binds a JMS adapter by a fixed id, and resolves the first destination it
 * discovers in a new auto-acknowledge session. It sends one text message "Hello demo!" there,
 * closes producer, session and connection, and shuts the server down.
 */
package com.evvalio.bpms.cc.test;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.design.jms.DestinationModel;
import com.evvalio.bpms.server.ShutdownAWSServer;
import com.evvalio.sdk.local.SDK;

import java.util.Collection;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

public class JMSTestS {

    public static void main(String[] args) {

        try {
            SDK.getPlatformAPI().getAWSEngine().startup(null);
            Adapter.JMS srvr = Adapter.JMS.binding("fedb8f957012b59c554cec140fb4220c");
            Collection<DestinationModel> db = srvr.discoverDestination();
            Adapter.JMS srvr1 = Adapter.JMS.binding("fedb8f957012b59c554cec140fb4220c");
            Connection con = srvr1.open();
            con.start();
            Session sess = con.createSession(false, Session.AUTO_ACKNOWLEDGE);

            // If discovery returns no destinations, next() throws NoSuchElementException, which
            // the catch prints before shutdown.
            Destination dd = srvr1.resolveDestination(sess, db.iterator().next());//远程服务器地址获得
            
            TextMessage msg = sess.createTextMessage();
            msg.setText("Hello demo!");
            MessageProducer producer = sess.createProducer(dd);
            producer.send(msg);
            producer.close();
            sess.close();
            con.stop();
            con.close();
            
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        // Reached after success or a caught exception alike.
        com.evvalio.bpms.server.ShutdownAWSServer.infoDown("");
    }
}
