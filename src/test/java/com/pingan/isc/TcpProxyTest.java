package com.pingan.isc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pingan.isc.util.ZipUtil;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;

import org.junit.Test;

/**
 * No MQ sender: the forwarding thread sends stored frames to the TCP proxy, here a socket that
 * answers its 8 bytes in two pieces, and then one that never answers.
 */
public class TcpProxyTest {

    static {
        System.setProperty( "paisc.client.config", "src/test/resources/tcpproxy.properties" );
    }

    @Test
    public void storedFrameGoesToTcpProxyWhichIsReadToTheWholeReply() throws Exception {
        ServerSocket server = new ServerSocket( 15601 );
        server.setSoTimeout( 10000 );
        ISCMessageBroker.send( "01", "SUB01", "APPSEQ-1", "over tcp".getBytes() );

        Socket socket = server.accept();
        DataInputStream in = new DataInputStream( socket.getInputStream() );
        assertEquals( "over tcp", readBody( in ) );

        OutputStream out = socket.getOutputStream();
        out.write( "000".getBytes() );
        out.flush();
        socket.setSoTimeout( 300 );
        try {
            in.read();
            fail( "the sender closed after 3 of the 8 reply bytes" );
        } catch ( SocketTimeoutException e ) {
            // still reading
        }
        out.write( "00012".getBytes() );
        out.flush();
        socket.setSoTimeout( 5000 );
        assertEquals( -1, in.read() );
        socket.close();

        // no reply: the sender closes the connection once TcpTimeOut (2 s) has passed
        ISCMessageBroker.send( "01", "SUB01", "APPSEQ-2", "no reply".getBytes() );
        socket = server.accept();
        in = new DataInputStream( socket.getInputStream() );
        assertEquals( "no reply", readBody( in ) );
        socket.setSoTimeout( 5000 );
        assertEquals( -1, in.read() );
        socket.close();
        // the frame is sent again; this reply takes it off the file queue
        socket = server.accept();
        in = new DataInputStream( socket.getInputStream() );
        assertEquals( "no reply", readBody( in ) );
        socket.getOutputStream().write( "00000008".getBytes() );
        assertEquals( -1, in.read() );
        socket.close();
        server.close();
    }

    private static String readBody( DataInputStream in ) throws Exception {
        byte[] head = new byte[ISCMessageBroker.HEADLEN];
        in.readFully( head );
        Hashtable property = ISCMessageBroker.parseHeadByte( head );
        byte[] body = new byte[Integer.parseInt( (String)property.get( "ISCAPP.HEAD.LEN" ) )];
        in.readFully( body );
        return new String( ZipUtil.uncompress( body ) );
    }
}
