/*
 * The first send, made with the configuration from proxymq.properties, must arrive on Q.ISC of QM1
 * at port 15401. After reInit with a ProxyMq property, the next send must arrive on Q.PROXY of the
 * same queue manager. Each read goes through TestSupport.recv, which waits up to 2 s.
 */
package com.pingan.isc;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

import standin.QueueManagerServer;

/**
 * Started without ProxyMq (WorkMode C), then reInit with ProxyMq, which forces WorkMode A.
 */
public class ProxyMqTest {

    static {
        System.setProperty( "paisc.client.config", "src/test/resources/proxymq.properties" );
    }

    @Test
    public void reInitWithProxyMqRoutesSendsToProxyQueue() throws Exception {
        new QueueManagerServer( "QM1", 15401 ).start();
        ISCMessageBroker.send( "01", "SUB01", "APPSEQ-1", "direct".getBytes() );
        assertEquals( "direct", new String( TestSupport.recv( "Q.ISC", "QM1", 2000 ) ) );

        Properties prop = new Properties();
        // The value names the queue manager, then host, port and queue in parentheses, separated
        // by colons.
        prop.setProperty( "ProxyMq", "QM1(127.0.0.1:15401:Q.PROXY)" );
        ISCMessageBroker.reInit( prop );
        ISCMessageBroker.send( "01", "SUB01", "APPSEQ-2", "proxied".getBytes() );

        assertEquals( "proxied", new String( TestSupport.recv( "Q.PROXY", "QM1", 2000 ) ) );
    }
}
