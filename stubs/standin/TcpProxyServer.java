/*
 * Stand-in for the TCP proxy centre (stubs/). Per connection it reads one frame (the 185-byte
 * header, then the body whose length is in header bytes 6-13), prints its topic, subtopic, seqno
 * and body length, answers with the body length as 8 digits and closes.
 *
 * java -cp "target/classes:target/lib/*" standin.TcpProxyServer 7010
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpProxyServer {

    public static void main( String[] args ) throws IOException {
        ServerSocket server = new ServerSocket( Integer.parseInt( args[0] ), 50, InetAddress.getByName( "127.0.0.1" ) );
        System.out.println( "TCP proxy listening on 127.0.0.1:" + args[0] );
        while ( true ) {
            Socket socket = server.accept();
            try {
                DataInputStream in = new DataInputStream( socket.getInputStream() );
                byte[] head = new byte[185];
                in.readFully( head );
                byte[] body = new byte[Integer.parseInt( new String( head, 6, 8 ).trim() )];
                in.readFully( body );
                System.out.println( "topic[" + new String( head, 14, 2 ).trim() + "] subtopic["
                        + new String( head, 16, 5 ).trim() + "] seqno[" + new String( head, 21, 42 ).trim()
                        + "] length[" + body.length + "]" );
                OutputStream out = socket.getOutputStream();
                out.write( String.format( "%08d", body.length ).getBytes() );
                out.flush();
            } catch ( Exception e ) {
                e.printStackTrace();
            } finally {
                socket.close();
            }
        }
    }
}
