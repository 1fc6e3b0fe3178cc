/*
 * Runs send and recv with sendrecv.properties against QM1 on port 15101 and QM2 on port 15102,
 * both started once for the whole class. The tests check the frame laid out as a fixed HEADLEN
 * header followed by a body, and recv stripping the header and uncompressing only when told to.
 * They also cover CompositeData packed to XML and a frame kept while QM1 is down. qm1 is kept in a
 * field because that last test closes it and starts a new one.
 */
package com.pingan.isc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.pingan.isc.core.MessageHandler;
import com.pingan.isc.core.RejectedSendHandler;
import com.pingan.isc.util.ZipUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.QueueManagerServer;

/**
 * WorkMode C against the queue-manager stand-ins QM1 and QM2.
 */
public class SendRecvTest {

    static {
        System.setProperty( "paisc.client.config", "src/test/resources/sendrecv.properties" );
    }

    /**
     * Replaced when frameIsKeptInFileQueueWhileQueueManagerIsDownAndForwardedAfter restarts QM1.
     */
    private static QueueManagerServer qm1;

    @BeforeClass
    public static void startQueueManagers() throws Exception {
        qm1 = new QueueManagerServer( "QM1", 15101 );
        qm1.start();
        new QueueManagerServer( "QM2", 15102 ).start();
    }

    @Test
    public void sendPutsHeaderAndGzipBodyOnIscQueue() throws Exception {
        ISCMessageBroker.send( "01", "SUB01", "APPSEQ-1", "APP-ID", "body".getBytes() );

        // recvFrame reads the raw frame, header included, as it stands on Q.SEND.
        byte[] frame = TestSupport.recvFrame( "QM1", 15101, "Q.SEND", 2000 );
        Hashtable head = ISCMessageBroker.parseHeadByte( frame );
        assertEquals( "ISCAPP", head.get( "ISCAPP.HEAD.MAGIC" ) );
        assertEquals( "01", head.get( "ISCAPP.HEAD.MAINTOPIC" ) );
        assertEquals( "SUB01", head.get( "ISCAPP.HEAD.SUBTOPIC" ) );
        // 36 characters is the length of a standard UUID string.
        assertEquals( 36, ( (String)head.get( "ISCAPP.HEAD.SEQNO" ) ).length() );
        assertEquals( "APPSEQ-1", head.get( "ISCAPP.HEAD.APPSEQNO" ) );
        assertEquals( "APP-ID", head.get( "ISCAPP.HEAD.APPID" ) );
        // The part after the bar, here Y, marks the body as compressed.
        assertEquals( "J(1.0.0)|Y", head.get( "ISCAPP.HEAD.APPINFO" ) );
        byte[] body = Arrays.copyOfRange( frame, ISCMessageBroker.HEADLEN, frame.length );
        // LEN holds the length of the compressed body, not of the original five bytes.
        assertEquals( String.valueOf( body.length ), head.get( "ISCAPP.HEAD.LEN" ) );
        assertArrayEquals( "body".getBytes(), ZipUtil.uncompress( body ) );
    }

    @Test
    public void recvStripsHeaderAndUncompressesOnlyWhenFlaggedY() throws Exception {
        // A queue that receives nothing gives null once the 1 s wait is over.
        assertNull( TestSupport.recv( "NO.SUCH", "QM1", 1000 ) );

        ISCMessageBroker.send( "01", "SUB01", "APPSEQ-2", "zipped".getBytes() );
        // recv returns the uncompressed body because send set the Y flag.
        assertEquals( "zipped", new String( TestSupport.recv( "Q.SEND", "QM1", 2000 ) ) );

        // The flag is N, so the body is stored and returned as plain bytes.
        TestSupport.put( "QM1", 15101, "Q.SEND", TestSupport.frame( "plain", "N" ) );
        assertEquals( "plain", new String( TestSupport.recv( "Q.SEND", "QM1", 2000 ) ) );
    }

    @Test
    public void recvOnOneThreadGivesNullWhenEmptyAndReadsEachQueueAsked() throws Exception {
        // An empty queue gives null on this thread rather than an exception.
        assertNull( ISCMessageBroker.recv( "Q.SEND", "QM1", "M" ) );
        TestSupport.put( "QM2", 15102, "Q.KEY", TestSupport.frame( "asked next", "Y" ) );

        // The same thread next reads another queue on another queue manager and gets that queue's
        // message.
        assertEquals( "asked next", new String( ISCMessageBroker.recv( "Q.KEY", "QM2", "M" ) ) );
    }

    @Test
    public void recvQueueKeyFormReadsQueueNameFromKeyAndEveryQueueManager() throws Exception {
        TestSupport.put( "QM2", 15102, "Q.KEY", TestSupport.frame( "on QM2", "Y" ) );

        assertEquals( "on QM2", new String( TestSupport.recv( "Q.KEY", "QM2", 2000 ) ) );
    }

    @Test
    public void sendCompositeDataPacksXmlWithGeneratedFields() throws Exception {
        CompositeData sysHead = new CompositeData();
        sysHead.addField( "MAIN_TOPIC", field( "01" ) );
        sysHead.addField( "SUB_TOPIC", field( "SUB01" ) );
        CompositeData pubHead = new CompositeData();
        pubHead.addField( "MSG_PRODUCER_ID", field( "PRODUCER" ) );
        CompositeData data = new CompositeData();
        data.addStruct( "ISC_SYS_HEAD", sysHead );
        data.addStruct( "ISC_PUB_HEAD", pubHead );

        ISCMessageBroker.send( data );

        String xml = new String( TestSupport.recv( "Q.SEND", "QM1", 2000 ), "UTF-8" );
        // The regex requires these generated fields side by side in this order: an 8-digit date, a
        // 9-digit timestamp, a 36-character sequence number, the version and the mode.
        assertTrue( xml, xml.matches( ".*<field name=\"MSG_DATE\">\\d{8}</field>"
                + "<field name=\"MSG_TIMESTAMP\">\\d{9}</field>"
                + "<field name=\"ISC_MSG_SEQ_NO\">[-0-9a-f]{36}</field>"
                + "<field name=\"VER_ID\">J\\(1\\.0\\.0\\)</field><field name=\"MODE_ID\">XML</field>.*" ) );
        // The producer ID from the public head is carried into the XML unchanged.
        assertTrue( xml, xml.contains( "<field name=\"MSG_PRODUCER_ID\">PRODUCER</field>" ) );
    }

    @Test
    public void frameIsKeptInFileQueueWhileQueueManagerIsDownAndForwardedAfter() throws Exception {
        qm1.close();
        // This send happens while QM1 is closed; the frame must survive until the new server below
        // is up.
        ISCMessageBroker.send( "01", "SUB01", "APPSEQ-5", "kept".getBytes() );
        qm1 = new QueueManagerServer( "QM1", 15101 );
        qm1.start();

        // The 10 s allowance gives forwarding time to retry after the restart.
        assertEquals( "kept", new String( TestSupport.recv( "Q.SEND", "QM1", 10000 ) ) );
    }

    @Test
    public void queueIndexExecutorRunsHandlerForItsQueue() throws Exception {
        final List received = new CopyOnWriteArrayList();
        // With the trailing 3, the handler gets only what arrives on Q.IDX, as the two assertions
        // below check.
        ISCMessageBroker.MessageExecutor( 1, 2, 60, 10, new MessageHandler() {
            public void messageReceived( Object message ) {
                received.add( message );
            }
        }, 3 );
        TestSupport.put( "QM1", 15101, "Q.SEND", TestSupport.frame( "not indexed", "Y" ) );
        TestSupport.put( "QM1", 15101, "Q.IDX", TestSupport.frame( "indexed", "Y" ) );

        TestSupport.waitFor( new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf( received.contains( "indexed" ) );
            }
        } );
        // The Q.SEND frame was not taken by the indexed executor, so recv still finds it.
        assertEquals( "not indexed", new String( TestSupport.recv( "Q.SEND", "QM1", 2000 ) ) );
        // The list must hold exactly one entry, so the Q.SEND frame never reached this handler.
        assertEquals( Arrays.asList( "indexed" ), received );
    }

    @Test
    public void rejectedSendHandlerIsKept() {
        RejectedSendHandler handler = new RejectedSendHandler() {
            public void rejectedException( String queueName, String queueManager, String type, Object message ) {
            }
        };
        ISCMessageBroker.regRejectedSendHandl( handler );
        // The registered instance itself comes back, not a copy.
        assertSame( handler, ISCMessageBroker.getRejectHandle() );
    }

    private static Field field( String value ) {
        Field field = new Field( new FieldAttr( FieldType.FIELD_STRING, 42, 0 ) );
        field.setValue( value );
        return field;
    }
}
