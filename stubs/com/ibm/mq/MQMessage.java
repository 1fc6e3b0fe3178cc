/*
 * Stand-in for the IBM MQ client class of this name (stubs/): the message body as bytes.
 */
package com.ibm.mq;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;

public class MQMessage {

    ByteArrayOutputStream data = new ByteArrayOutputStream();

    private int readPos = 0;

    public void write( byte[] buf ) {
        data.write( buf, 0, buf.length );
    }

    public int getMessageLength() {
        return data.size();
    }

    public void readFully( byte[] buf ) throws EOFException {
        if ( readPos + buf.length > data.size() ) {
            throw new EOFException();
        }
        System.arraycopy( data.toByteArray(), readPos, buf, 0, buf.length );
        readPos += buf.length;
    }
}
