/*
 * Starts the engine, binds a JMS adapter by a fixed id, takes the first destination it discovers,
 * and opens a started connection with an auto-acknowledge session. It then blocks until one text
 * message arrives, prints its text, closes consumer, session and connection, and shuts the server
 * down.
 */
package com.evvalio.bpms.cc.test;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.design.jms.DestinationModel;
import com.evvalio.bpms.server.ShutdownAWSServer;
import com.evvalio.sdk.local.SDK;

import java.util.Collection;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

public class JMSTestR {
    
    public static void main(String[] args) {
        try {

        	SDK.getPlatformAPI().getAWSEngine().startup(null);
            Adapter.JMS srvr = Adapter.JMS.binding("fedb8f957012b59c554cec140fb4220c");
            Collection<DestinationModel> db = srvr.discoverDestination();
            Adapter.JMS srvr1 = Adapter.JMS.binding("fedb8f957012b59c554cec140fb4220c");
            Connection con = srvr1.open();
            con.start();
            Session sess = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Destination dd = srvr1.resolveDestination(sess, db.iterator().next());// 远程服务器地址获得
            MessageConsumer messageConsumer = sess.createConsumer(dd);
            // receive() without a timeout waits indefinitely, and a message that is not a
            // TextMessage fails the cast.
            TextMessage message = (TextMessage) messageConsumer.receive();
            System.out.println(message.getText());
            messageConsumer.close();
            sess.close();
            con.stop();
            con.close();
            
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        // This sits outside the try, so shutdown runs even after an exception.
        com.evvalio.bpms.server.ShutdownAWSServer.infoDown("");
    }
}
