/*
 * Sends each message over a new TCP connection and then waits for an 8-byte reply header before
 * closing. The constructor reads Host, Port and TimeOut from the table once. SendMsg ignores its
 * property argument and uses those stored values. Failures are logged and rethrown, and the socket
 * is closed in every case.
 */
package com.pingan.isc.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TCP消息发送
 */
public class TcpMsgSender implements MsgSender {

    private static Log log = LogFactory.getLog( TcpMsgSender.class );

    private Hashtable hashtable;

    String Ip;
    int Port;
    int TimeOut;
    private boolean isAlive = true;

    public TcpMsgSender( Hashtable hashtable ) {
        super();
        this.hashtable = hashtable;
        this.Ip = (String)hashtable.get( "Host" );
        String portstr = (String)hashtable.get( "Port" );
        // A missing or non-numeric Port makes parseInt throw, for example on null, and the value
        // falls back to 7010.
        try {
            this.Port = Integer.parseInt( portstr );
        } catch ( Exception e ) {
            this.Port = 7010;
        }
        String timeOutstr = (String)hashtable.get( "TimeOut" );
        // TimeOut uses the same fallback, giving a 5000 ms read timeout.
        try {
            this.TimeOut = Integer.parseInt( timeOutstr );
        } catch ( Exception e ) {
            this.TimeOut = 5000;
        }
    }

    public Hashtable getHashtable() {
        return hashtable;
    }

    /**
     * Only the stored table changes; Ip, Port and TimeOut keep the values the constructor parsed.
     */
    public void setHashtable( Hashtable hashtable ) {
        this.hashtable = hashtable;
    }

    public boolean isAlive() {
        return isAlive;
    }

    /**
     * Leaves Ip null and Port and TimeOut at zero, because no table is parsed.
     */
    public TcpMsgSender() {

    }

    public boolean testAlive() {
        return true;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append( "TcpMsgSender [hashtable=" );
        buf.append( hashtable );
        buf.append( "]" );
        return buf.toString();
    }

    @Override
    //发送消息字节流
    public void SendMsg( Hashtable MsgProperty, byte[] Msg ) throws Exception {
        Socket cSocket = null;
        try {
            cSocket = new Socket( Ip, Port );
            //设置超时
            cSocket.setSoTimeout( TimeOut );
            OutputStream out = cSocket.getOutputStream();
            //发送
            out.write( Msg );
            out.flush();
            InputStream in = cSocket.getInputStream();
            // 读取8Byte的数据长度
            int lengthHeadLen = 8;
            int off = 0;
            int len = 0;
            byte[] lenHeadBuf = new byte[lengthHeadLen];
            // Loops because read may return fewer bytes than asked; reads of 3 then 5 bytes give
            // off 3 then 8. A read that waits past TimeOut throws SocketTimeoutException into the
            // catch.
            while ( off < lengthHeadLen ) {
                len = in.read( lenHeadBuf, off, lengthHeadLen - off );
                // If the stream ends before 8 bytes arrive, the wait ends without an error.
                if ( len < 0 ) {
                    // 对端已关闭连接
                    break;
                }
                off = off + len;
            }
            out.close();
            in.close();
            cSocket.close();
        } catch ( Exception e ) {
            log.error( "消息发送失败", e );
            throw e;
        } finally {
            //出错时也关闭连接
            if ( cSocket != null ) {
                // Also runs after the normal close; closing an already closed Socket has no
                // effect.
                cSocket.close();
            }
        }
    }
}
