/*
 * One test checks that Config.init takes the file named by paisc.client.config when it exists.
 * When that file is missing, it falls back to a configuration whose WorkMode is C. The other test
 * sends under store.properties (WorkMode B) before any queue manager is up, so the frame stays
 * stored. A child JVM running ISCMessageBroker's main with forward.properties must then put that
 * frame on Q.FWD of QM1 at port 15701 within 15 s.
 */
package com.pingan.isc;

import static org.junit.Assert.assertEquals;

import com.pingan.isc.util.ZipUtil;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import standin.QueueManagerServer;

/**
 * This JVM stores a frame in WorkMode B with no sender; the standalone start of another JVM,
 * over the same folder, forwards it.
 */
public class StandaloneTest {

    private static final String STORE = "src/test/resources/store.properties";

    static {
        // Set before any broker code runs, so this JVM starts in WorkMode B.
        System.setProperty( "paisc.client.config", STORE );
    }

    @Test
    public void configPrefersNamedFileElseClasspathRoot() {
        System.setProperty( "paisc.client.config", "target/no-such.properties" );
        // Config.init rereads the property, so each call sees the value set just before it.
        Config.init();
        assertEquals( "C", Config.getConfigProperty().getProperty( "WorkMode" ) );

        System.setProperty( "paisc.client.config", STORE );
        Config.init();
        assertEquals( "B", Config.getConfigProperty().getProperty( "WorkMode" ) );
    }

    @Test
    public void standaloneStartForwardsFrameStoredByEarlierRun() throws Exception {
        // No queue manager is listening yet, so this frame can only be stored.
        ISCMessageBroker.send( "01", "SUB01", "APPSEQ-1", "stored".getBytes() );
        new QueueManagerServer( "QM1", 15701 ).start();

        // The child uses the same java binary and class path, and its output goes to
        // target/standalone.log.
        Process main = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java",
                "-Dpaisc.client.config=src/test/resources/forward.properties", "-cp",
                System.getProperty( "java.class.path" ), "com.pingan.isc.ISCMessageBroker" )
                .redirectErrorStream( true ).redirectOutput( new File( "target/standalone.log" ) ).start();
        try {
            byte[] frame = TestSupport.recvFrame( "QM1", 15701, "Q.FWD", 15000 );
            // The body after the HEADLEN header is still GZIP data, so it is uncompressed before
            // comparing.
            byte[] body = Arrays.copyOfRange( frame, ISCMessageBroker.HEADLEN, frame.length );
            assertEquals( "stored", new String( ZipUtil.uncompress( body ) ) );
        } finally {
            // The child is killed whether or not the frame arrived.
            main.destroy();
        }
    }
}
