/*
 * Runs an executor whose handler counts its starts and then sleeps for 60 s, so no delivery ever
 * finishes. Three sends are made, and the test waits until two handlers are running at once. After
 * destroyed(), a new FQueue on the receive queue folder must hold m1, m2 and m3.
 */
package com.pingan.isc;

import static org.junit.Assert.assertEquals;

import com.pingan.fqueue.FQueue;
import com.pingan.isc.core.MessageHandler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import standin.QueueManagerServer;

/**
 * A pool of one core and two most threads whose handlers never finish, then destroyed().
 */
public class ShutdownTest {

    static {
        System.setProperty( "paisc.client.config", "src/test/resources/shutdown.properties" );
    }

    @Test
    public void poolGrowsWhenFullAndDestroyedSavesQueuedMessages() throws Exception {
        new QueueManagerServer( "QM1", 15301 ).start();
        final AtomicInteger running = new AtomicInteger();
        ISCMessageBroker.MessageExecutor( 1, 2, 60, 1, new MessageHandler() {
            public void messageReceived( Object message ) throws Exception {
                running.incrementAndGet();
                Thread.sleep( 60000 );
            }
        } );
        for ( int i = 1; i <= 3; i++ ) {
            ISCMessageBroker.send( "01", "SUB01", "APPSEQ", ( "m" + i ).getBytes() );
        }
        TestSupport.waitFor( new Callable<Boolean>() {
            public Boolean call() {
                // Two running handlers mean the pool grew past its single core thread; the third
                // message cannot start.
                return Boolean.valueOf( running.get() == 2 );
            }
        } );
        assertEquals( 2, running.get() );

        ISCMessageBroker.destroyed();

        // m3 waited in the pool; m1 and m2 were cut off in their handlers
        FQueue saved = new FQueue( "target/fq-shutdown/recvqueue" );
        Set messages = new HashSet();
        // Polls until the folder is empty, gathering every saved body.
        for ( byte[] b = saved.poll(); b != null; b = saved.poll() ) {
            messages.add( new String( b ) );
        }
        // Comparing sets checks which messages were saved but ignores duplicates and order.
        assertEquals( new HashSet( Arrays.asList( "m1", "m2", "m3" ) ), messages );
    }
}
