/*
 * Loads filemode.properties and reads the private static customerthread through reflection before
 * calling reinit. The first forwarding thread must end within 3 s. Twenty sends with distinct app
 * sequence numbers must then reach Q.FILE on QM1 at port 15501 as 20 frames with 20 different
 * APPSEQNO values. No 21st frame may arrive within 1.5 s, so nothing is forwarded twice.
 */
package com.pingan.isc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import standin.QueueManagerServer;

/**
 * WorkMode B: every frame goes through the send file queue. reinit opens that folder a second
 * time, with a new forwarding thread in place of the first.
 */
public class FileModeTest {

    static {
        System.setProperty( "paisc.client.config", "src/test/resources/filemode.properties" );
    }

    @Test
    public void framesAreForwardedFromFileQueueOnceEachAfterReinit() throws Exception {
        new QueueManagerServer( "QM1", 15501 ).start();
        // The thread is private, so reflection is the only way this test can reach it.
        Field customer = ISCMessageBroker.class.getDeclaredField( "customerthread" );
        customer.setAccessible( true );
        Thread first = (Thread)customer.get( null );
        ISCMessageBroker.reinit();
        first.join( 3000 );
        assertFalse( first.isAlive() );
        for ( int i = 0; i < 20; i++ ) {
            ISCMessageBroker.send( "01", "SUB01", "APPSEQ-" + i, "body".getBytes() );
        }

        Set seqNos = new HashSet();
        for ( int i = 0; i < 20; i++ ) {
            byte[] frame = TestSupport.recvFrame( "QM1", 15501, "Q.FILE", 5000 );
            assertNotNull( frame );
            // Collecting into a set means a frame forwarded twice leaves fewer than 20 entries.
            seqNos.add( ISCMessageBroker.parseHeadByte( frame ).get( "ISCAPP.HEAD.APPSEQNO" ) );
        }
        assertEquals( 20, seqNos.size() );
        // Waiting 1.5 s with no frame shows the second opening of the folder did not forward
        // anything again.
        assertNull( TestSupport.recvFrame( "QM1", 15501, "Q.FILE", 1500 ) );
    }
}
