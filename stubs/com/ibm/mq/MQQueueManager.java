/*
 * Stand-in for the IBM MQ client class of this name (stubs/): one TCP connection to the
 * queue-manager stand-in (standin.QueueManagerServer) at the "hostname" and "port" of the
 * properties. Each request is: op byte, UTF text, options, wait, data length and data; each
 * answer: reason code, data length and data.
 */
package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

public class MQQueueManager {

    private Socket socket;

    private DataInputStream in;

    private DataOutputStream out;

    public MQQueueManager( String name, Hashtable props ) throws MQException {
        try {
            socket = new Socket( (String)props.get( "hostname" ), ( (Integer)props.get( "port" ) ).intValue() );
            in = new DataInputStream( socket.getInputStream() );
            out = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream() ) );
        } catch ( IOException e ) {
            throw new MQException( MQConstants.MQCC_FAILED, MQConstants.MQRC_Q_MGR_NOT_AVAILABLE );
        }
        try {
            request( 'N', name, 0, 0, new byte[0] );
        } catch ( MQException e ) {
            disconnect();
            throw e;
        }
    }

    public MQQueueManager( String name, Hashtable props, MQSimpleConnectionManager connMan ) throws MQException {
        this( name, props );
    }

    public MQQueue accessQueue( String name, int openOptions ) throws MQException {
        return new MQQueue( this, name );
    }

    public void commit() throws MQException {
        request( 'C', "", 0, 0, new byte[0] );
    }

    public void backout() throws MQException {
        request( 'B', "", 0, 0, new byte[0] );
    }

    // The queue manager backs out what this connection left uncommitted when it closes.
    public void disconnect() throws MQException {
        try {
            socket.close();
        } catch ( IOException e ) {
            throw new MQException( MQConstants.MQCC_FAILED, MQConstants.MQRC_CONNECTION_BROKEN );
        }
    }

    synchronized byte[] request( char op, String text, int options, int wait, byte[] data ) throws MQException {
        int reason = 0;
        byte[] reply = null;
        try {
            out.writeByte( op );
            out.writeUTF( text );
            out.writeInt( options );
            out.writeInt( wait );
            out.writeInt( data.length );
            out.write( data );
            out.flush();
            reason = in.readInt();
            reply = new byte[in.readInt()];
            in.readFully( reply );
        } catch ( IOException e ) {
            throw new MQException( MQConstants.MQCC_FAILED, MQConstants.MQRC_CONNECTION_BROKEN );
        }
        if ( reason != 0 ) {
            throw new MQException( MQConstants.MQCC_FAILED, reason );
        }
        return reply;
    }
}
