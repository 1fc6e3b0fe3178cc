/*
 * Puts one byte message on a named queue of a named queue manager per SendMsg call. Each call
 * opens a fresh queue manager connection through the given connection manager and connection
 * properties, and always closes the queue and disconnects in finally. MQ failures are logged with
 * their completion and reason codes and then rethrown, while failures during closing are only
 * logged. isAlive stays true, since nothing in this class assigns it after initialization.
 */
package com.pingan.isc.util;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQSimpleConnectionManager;
import com.ibm.mq.constants.MQConstants;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MQ 发送队列操作类
 */
public class MQMsgSender implements MsgSender {

    private static Log log = LogFactory.getLog( MQMsgSender.class );

    private MQSimpleConnectionManager connMan;

    /**
     * Connection properties handed to every MQQueueManager; the tests fill in hostname and port.
     */
    private Hashtable connP;

    //MQ管理器
    private String qManagerName = null;

    private String queueName = null;

    private boolean isAlive = true;

    /**
     * The tests pass null for connMan and still connect using connP alone.
     */
    public MQMsgSender( MQSimpleConnectionManager connMan, Hashtable connP, String qManagerName,
                        String queueName ) {
        super();
        this.connMan = connMan;
        this.connP = connP;
        this.qManagerName = qManagerName;
        this.queueName = queueName;
    }

    public boolean isAlive() {
        return isAlive;
    }

    /**
     * 每条消息经连接管理器取得连接，放入队列后断开
     * @throws Exception
     */
    public void SendMsg( Hashtable MsgProperty, byte[] Msg ) throws Exception {
        MQQueueManager qMgr = null;
        MQQueue queue = null;
        try {
            qMgr = new MQQueueManager( qManagerName, connP, connMan );
            // Opens the queue for output only and fails instead of waiting if the queue manager is
            // quiescing.
            int openOptions = MQConstants.MQOO_OUTPUT | MQConstants.MQOO_FAIL_IF_QUIESCING;
            queue = qMgr.accessQueue( queueName, openOptions );
            MQMessage message = new MQMessage();
            // The bytes are written as given; any header must already be part of Msg.
            message.write( Msg );
            //发送消息
            queue.put( message );
        } catch ( MQException mqe ) {
            int CompCode = mqe.getCompCode();
            int ReasonCode = mqe.getReason();
            log.error( "[" + toString() + "]MQ服务器发送消息失败CompCode[" + CompCode + "]ReasonCode[" + ReasonCode + "]", mqe );
            // Rethrown so the caller learns the put failed; non-MQ exceptions such as an
            // IOException from write propagate without this log line.
            throw mqe;
        } finally {
            //关闭连接
            try {
                // Closes the queue before disconnecting; the null checks cover a failure before
                // the connection or the queue was opened.
                if ( queue != null )
                    queue.close();
                if ( qMgr != null )
                    qMgr.disconnect();
            } catch ( MQException mqe ) {
                log.error( "[" + toString() + "]关闭MQ服务器连接失败CompCode[" + mqe.getCompCode() + "]ReasonCode[" + mqe.getReason() + "]", mqe );
            }
        }
    }

    @Override
    public String toString() {
        // The log text includes the full connection properties table.
        StringBuffer buf = new StringBuffer();
        buf.append( "MQMsgSender [connP=" );
        buf.append( connP );
        buf.append( ", qManagerName=" );
        buf.append( qManagerName );
        buf.append( ", queueName=" );
        buf.append( queueName );
        buf.append( "]" );
        return buf.toString();
    }
}
