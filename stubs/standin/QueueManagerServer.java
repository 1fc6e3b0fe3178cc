/*
 * Stand-in for an IBM MQ queue manager (stubs/), spoken to by the stand-in client classes in
 * com.ibm.mq. Named queues live in memory and are created on first use. A get under
 * MQGMO_SYNCPOINT stays uncommitted until commit; backout, or a dropped connection, puts it back
 * at the front of its queue.
 *
 * java -cp "target/classes:target/lib/*" standin.QueueManagerServer QM1 1414
 */
package standin;

import com.ibm.mq.constants.MQConstants;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class QueueManagerServer extends Thread {

    private String name;

    private ServerSocket server;

    private Map queues = new HashMap();

    private List clients = Collections.synchronizedList( new ArrayList() );

    public QueueManagerServer( String name, int port ) throws IOException {
        this.name = name;
        this.server = new ServerSocket( port, 50, InetAddress.getByName( "127.0.0.1" ) );
    }

    public static void main( String[] args ) throws IOException {
        new QueueManagerServer( args[0], Integer.parseInt( args[1] ) ).start();
        System.out.println( "queue manager " + args[0] + " listening on 127.0.0.1:" + args[1] );
    }

    public void run() {
        try {
            while ( true ) {
                final Socket socket = server.accept();
                clients.add( socket );
                new Thread() {
                    public void run() {
                        serve( socket );
                    }
                }.start();
            }
        } catch ( IOException e ) {
            //closed
        }
    }

    /**
     * Stops listening and drops every connection, as a queue manager that goes down.
     */
    public void close() throws IOException {
        server.close();
        synchronized ( clients ) {
            for ( int i = 0; i < clients.size(); i++ ) {
                ( (Socket)clients.get( i ) ).close();
            }
        }
    }

    private void serve( Socket socket ) {
        // each entry: queue name, message
        LinkedList uncommitted = new LinkedList();
        try {
            DataInputStream in = new DataInputStream( socket.getInputStream() );
            DataOutputStream out = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream() ) );
            while ( true ) {
                char op = (char)in.readByte();
                String text = in.readUTF();
                int options = in.readInt();
                int wait = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully( data );
                int reason = 0;
                byte[] reply = new byte[0];
                if ( op == 'N' && !name.equals( text ) ) {
                    reason = MQConstants.MQRC_Q_MGR_NAME_ERROR;
                } else if ( op == 'P' ) {
                    synchronized ( queues ) {
                        queue( text ).addLast( data );
                        queues.notifyAll();
                    }
                } else if ( op == 'G' ) {
                    reply = take( text, options, wait );
                    if ( reply == null ) {
                        reason = MQConstants.MQRC_NO_MSG_AVAILABLE;
                        reply = new byte[0];
                    } else if ( ( options & MQConstants.MQGMO_SYNCPOINT ) != 0 ) {
                        uncommitted.add( new Object[] { text, reply } );
                    }
                } else if ( op == 'C' ) {
                    uncommitted.clear();
                } else if ( op == 'B' ) {
                    backout( uncommitted );
                }
                out.writeInt( reason );
                out.writeInt( reply.length );
                out.write( reply );
                out.flush();
            }
        } catch ( IOException e ) {
            //connection dropped
        } finally {
            backout( uncommitted );
            clients.remove( socket );
            try {
                socket.close();
            } catch ( IOException e ) {
            }
        }
    }

    /**
     * Any queue name is accepted, because a queue that does not exist yet is created here on first
     * use; a real queue manager rejects a get or put on an undefined queue with
     * MQRC_UNKNOWN_OBJECT_NAME.
     */
    private LinkedList queue( String queueName ) {
        LinkedList queue = (LinkedList)queues.get( queueName );
        if ( queue == null ) {
            queue = new LinkedList();
            queues.put( queueName, queue );
        }
        return queue;
    }

    private byte[] take( String queueName, int options, int wait ) {
        // With a negative wait, such as MQ's MQWI_UNLIMITED of -1, end already lies in the past,
        // so the loop below stops on its first pass and the get returns at once; real MQ waits
        // without limit for that value.
        long end = System.currentTimeMillis() + wait;
        synchronized ( queues ) {
            LinkedList queue = queue( queueName );
            while ( queue.isEmpty() && ( options & MQConstants.MQGMO_WAIT ) != 0 ) {
                long left = end - System.currentTimeMillis();
                if ( left <= 0 ) {
                    break;
                }
                try {
                    queues.wait( left );
                } catch ( InterruptedException e ) {
                    break;
                }
            }
            return queue.isEmpty() ? null : (byte[])queue.removeFirst();
        }
    }

    private void backout( LinkedList uncommitted ) {
        synchronized ( queues ) {
            while ( !uncommitted.isEmpty() ) {
                Object[] entry = (Object[])uncommitted.removeLast();
                queue( (String)entry[0] ).addFirst( entry[1] );
            }
            queues.notifyAll();
        }
    }
}
