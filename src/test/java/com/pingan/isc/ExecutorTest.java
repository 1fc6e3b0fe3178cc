/*
 * Runs ISCMessageBroker.MessageExecutor against two queue manager servers, both named QM1, on
 * ports 15201 and 15202. The handler records every message in a copy-on-write list, which the test
 * threads read while handler threads write it. It throws for "always fails" while rejecting is
 * true, and for the first delivery of "fail once". Each test sends or puts a message and then
 * waits, for up to 10 s, until the list holds the expected number of deliveries.
 */
package com.pingan.isc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pingan.isc.core.MessageExecutor;
import com.pingan.isc.core.MessageHandler;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.QueueManagerServer;

/**
 * MessageExecutor over every main receiver: Q.A on QM1, and Q.B whose main entry has no queue
 * manager behind it, so its backup entry on the second QM1 serves.
 */
public class ExecutorTest {

    static {
        // Set in a static block so the broker reads this file when first used, before
        // startExecutor runs.
        System.setProperty( "paisc.client.config", "src/test/resources/executor.properties" );
    }

    private static final List received = new CopyOnWriteArrayList();

    /**
     * Volatile because the test thread clears it while handler threads read it.
     */
    private static volatile boolean rejecting = true;

    @BeforeClass
    public static void startExecutor() throws Exception {
        new QueueManagerServer( "QM1", 15201 ).start();
        new QueueManagerServer( "QM1", 15202 ).start();
        ISCMessageBroker.MessageExecutor( 2, 4, 60, 10, new MessageHandler() {
            public void messageReceived( Object message ) throws Exception {
                received.add( message );
                if ( "always fails".equals( message ) && rejecting
                        || "fail once".equals( message ) && Collections.frequency( received, message ) == 1 ) {
                    throw new Exception( "handler failed" );
                }
            }
        } );
    }

    @Test
    public void handlerRunsForSentMessage() throws Exception {
        ISCMessageBroker.send( "01", "SUB01", "APPSEQ-1", "hello".getBytes() );

        assertEquals( 1, count( "hello", 1 ) );
    }

    @Test
    public void messageWhoseHandlerThrowsIsRunAgainFromFileQueue() throws Exception {
        ISCMessageBroker.send( "01", "SUB01", "APPSEQ-2", "fail once".getBytes() );

        // A second delivery can only be the rerun after the handler threw the first time.
        assertEquals( 2, count( "fail once", 2 ) );
    }

    @Test
    public void messageWhoseHandlerAlwaysThrowsIsRunAgainOnlyAfterAPause() throws Exception {
        ISCMessageBroker.send( "01", "SUB01", "APPSEQ-3", "always fails".getBytes() );
        count( "always fails", 1 );
        Thread.sleep( 2000 );
        // Runs in the 2 s pause; if reruns came every 100 ms this would be about 20, above the
        // limit of 10 checked below.
        int runs = Collections.frequency( received, "always fails" );
        // let it through, so that it leaves the file queue
        rejecting = false;
        // With rejecting cleared, the next run succeeds, so exactly one more delivery is awaited.
        count( "always fails", runs + 1 );

        assertTrue( String.valueOf( runs ), runs <= 10 );
    }

    @Test
    public void backupReceiverServesWhenMainFails() throws Exception {
        // Puts the frame straight on Q.B at port 15202 so that only the receiver on that port can
        // deliver it.
        TestSupport.put( "QM1", 15202, "Q.B", TestSupport.frame( "via backup", "Y" ) );

        assertEquals( 1, count( "via backup", 1 ) );
    }

    @Test
    public void mainThatFailsAgainAfterRecoveringStartsNoSecondBackup() throws Exception {
        // A QM1 on port 15209 serves Q.B for the main receiver until it is closed again below.
        QueueManagerServer main = new QueueManagerServer( "QM1", 15209 );
        main.start();
        TestSupport.put( "QM1", 15209, "Q.B", TestSupport.frame( "main back", "Y" ) );
        assertEquals( 1, count( "main back", 1 ) );
        main.close();
        Thread.sleep( 2000 );

        // Counts live MsgConsume threads among all JVM threads; after the second failure of 15209
        // the count must still be 3, with no extra consumer started.
        int consumers = 0;
        for ( Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext(); ) {
            if ( it.next() instanceof MessageExecutor.MsgConsume ) {
                consumers++;
            }
        }
        assertEquals( 3, consumers );
    }

    /**
     * Waits until the message has been delivered at least expected times, or until waitFor gives
     * up, and returns the actual count so callers can also catch extra deliveries.
     */
    private static int count( final Object message, final int expected ) throws Exception {
        TestSupport.waitFor( new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf( Collections.frequency( received, message ) >= expected );
            }
        } );
        return Collections.frequency( received, message );
    }
}
