package com.pingan.isc;

import com.pingan.isc.util.MQMsgReceiver;
import com.pingan.isc.util.MQMsgSender;
import com.pingan.isc.util.ZipUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Bounded waits shared by the tests.
 */
class TestSupport {

    /**
     * ISCMessageBroker.recv binds one receiver to each thread, so every call gets a fresh thread and
     * never reuses a connection to a queue manager that has since restarted; an empty queue gives
     * null there, so it is asked again until the timeout.
     */
    static byte[] recv( final String queue, final String qm, final long timeout ) throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        Future<byte[]> result = thread.submit( new Callable<byte[]>() {
            public byte[] call() throws Exception {
                long end = System.currentTimeMillis() + timeout;
                byte[] body = null;
                while ( body == null && System.currentTimeMillis() < end ) {
                    body = ISCMessageBroker.recv( queue, qm, "M" );
                }
                return body;
            }
        } );
        thread.shutdown();
        return result.get();
    }

    /**
     * The whole frame, header included, as it stands on the queue; null when none comes in time.
     */
    static byte[] recvFrame( String qm, int port, String queue, int wait ) throws Exception {
        MQMsgReceiver receiver = new MQMsgReceiver( qm, queue, connP( port ), wait, "M", 1 );
        byte[] frame = receiver.recv();
        receiver.close();
        return frame;
    }

    static void put( String qm, int port, String queue, byte[] frame ) throws Exception {
        new MQMsgSender( null, connP( port ), qm, queue ).SendMsg( null, frame );
    }

    /**
     * A frame as send builds it, the body compressed when compress is "Y".
     */
    static byte[] frame( String body, String compress ) throws Exception {
        byte[] data = "Y".equals( compress ) ? ZipUtil.compress( body.getBytes( "UTF-8" ) ) : body.getBytes( "UTF-8" );
        Hashtable head = new Hashtable();
        head.put( "ISCAPP.HEAD.LEN", String.valueOf( data.length ) );
        head.put( "ISCAPP.HEAD.MAINTOPIC", "01" );
        head.put( "ISCAPP.HEAD.SUBTOPIC", "SUB01" );
        head.put( "ISCAPP.HEAD.SEQNO", "SEQ" );
        head.put( "ISCAPP.HEAD.APPSEQNO", "APPSEQ" );
        head.put( "ISCAPP.HEAD.APPID", "" );
        head.put( "ISCAPP.HEAD.APPINFO", "J(1.0.0)|" + compress );
        byte[] frame = Arrays.copyOf( ISCMessageBroker.getHeadByte( head ), ISCMessageBroker.HEADLEN + data.length );
        System.arraycopy( data, 0, frame, ISCMessageBroker.HEADLEN, data.length );
        return frame;
    }

    private static Hashtable connP( int port ) {
        Hashtable connP = new Hashtable();
        connP.put( "hostname", "127.0.0.1" );
        connP.put( "port", new Integer( port ) );
        return connP;
    }

    static void waitFor( Callable<Boolean> condition ) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while ( !condition.call().booleanValue() && System.currentTimeMillis() < end ) {
            Thread.sleep( 50 );
        }
    }
}
