/*
 * Receives messages from one IBM MQ queue under syncpoint and opens the connection only when it is
 * needed. connect opens the queue manager and the queue and sets isConnect. recv connects if
 * needed, gets one message with a bounded wait, copies it into a byte array and commits. On any
 * failure, or when the wait ends with no message, recv backs out the unit of work and close drops
 * both handles, so the next recv reconnects.
 */
package com.pingan.isc.util;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MQ 接收队列操作类
 */
public class MQMsgReceiver {

    private static Log log = LogFactory.getLog( MQMsgReceiver.class );

    //MQ管理器
    private String qManagerName = null;

    private String queueName = null;

    /**
     * Connection properties passed unchanged to the MQQueueManager constructor; newInstance hands
     * the same table reference to the copy.
     */
    private Hashtable connP;

    /**
     * Copied into MQGetMessageOptions.waitInterval, which is the longest time in milliseconds that
     * a get blocks waiting for a message.
     */
    private int waitInterval;// 等待时间间隔

    // MQ队列管理器
    private MQQueueManager qMgr = null;

    // MQ队列接收队列
    private MQQueue queue = null;

    /**
     * Compared with "B" in recv: when equal, MQ errors other than no-message are rethrown without
     * being logged.
     */
    private String type;

    /**
     * True only between a successful connect and the next close; recv reads it to decide whether
     * to reconnect first.
     */
    private boolean isConnect = false;

    private int thread = 1;

    public MQMsgReceiver( String qManagerName, String queueName, Hashtable connP, int waitInterval,
                          String type, int thread ) {
        super();
        this.qManagerName = qManagerName;
        this.waitInterval = waitInterval;
        this.queueName = queueName;
        this.connP = connP;
        this.type = type;
        this.thread = thread;
        this.isConnect = false;
    }

    public String getqManagerName() {
        return qManagerName;
    }

    public void setqManagerName( String qManagerName ) {
        this.qManagerName = qManagerName;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName( String queueName ) {
        this.queueName = queueName;
    }

    public String getType() {
        return type;
    }

    public void setType( String type ) {
        this.type = type;
    }

    public int getThread() {
        return thread;
    }

    public void setThread( int thread ) {
        this.thread = thread;
    }

    /**
     * 连接mq服务器，已连接时直接返回
     * @throws Exception
     */
    public boolean connect() throws Exception {
        try {
            if ( isConnect ) {
                return true;
            }
            //初始化连接
            qMgr = new MQQueueManager( qManagerName, connP );
            // INPUT_AS_Q_DEF opens the queue for getting with the queue's default sharing, INQUIRE
            // allows attribute queries, and FAIL_IF_QUIESCING makes calls fail while the manager
            // is shutting down.
            int openOptions = MQConstants.MQOO_INPUT_AS_Q_DEF | MQConstants.MQOO_INQUIRE
                    | MQConstants.MQOO_FAIL_IF_QUIESCING;
            queue = qMgr.accessQueue( queueName, openOptions );
            //设置连接已建立
            isConnect = true;
            return isConnect;
        } catch ( MQException mqe ) {
            int CompCode = mqe.getCompCode();
            int ReasonCode = mqe.getReason();
            log.error( "连接MQ服务器失败CompCode[" + CompCode + "]ReasonCode[" + ReasonCode + "]", mqe );
            // Clears partly built state, for example a connected manager whose queue failed to
            // open, so a retry starts from nothing.
            close();
            throw mqe;
        } catch ( Exception ex ) {
            log.error( "连接MQ服务器失败", ex );
            close();
            throw ex;
        }
    }

    /**
     * 接收消息，无消息时返回null
     * @throws Exception
     */
    public byte[] recv() throws Exception {
        try {
            //未连接时先连接
            if ( !isConnect ) {
                //重新连接
                connect();
            }
            //创建获取消息的参数结构对象
            MQGetMessageOptions gmo = new MQGetMessageOptions();
            //在同步点下获取消息
            gmo.options += MQConstants.MQGMO_SYNCPOINT;
            //等待获取消息
            gmo.options += MQConstants.MQGMO_WAIT;
            //设置等待时长
            gmo.waitInterval = waitInterval;
            // The options add syncpoint and wait, so the message stays uncommitted until
            // qMgr.commit and the get blocks for up to waitInterval.
            MQMessage message = new MQMessage();
            //获取消息
            queue.get( message, gmo );

            // Length of the retrieved data; a zero-length message yields an empty array, not null,
            // so null only means the wait timed out.
            int len = message.getMessageLength();
            byte[] buf = new byte[len];
            // The commit runs only after this read succeeds; if readFully throws, the catch backs
            // out instead and the message stays on the queue.
            message.readFully( buf );
            //提交事务
            qMgr.commit();
            return buf;
        } catch ( MQException mqe ) {
            int CompCode = mqe.getCompCode();
            int ReasonCode = mqe.getReason();
            //正常没有消息
            if ( ReasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE ) {
                //timeout, no message so backout GET
                backout();
                // Even an empty wait closes the connection, so the next recv reconnects before its
                // get.
                close();
                //return to report no message
                return ( null );
            }
            //异步接收 接收失败不报错
            if ( !"B".equals( type ) ) {
                // Logging is the only step that depends on type; backout, close and rethrow happen
                // in every case.
                log.error( "[" + toString() + "]MQ服务器接收消息失败CompCode[" + CompCode + "]ReasonCode[" + ReasonCode + "]", mqe );
            }
            //从错误中恢复
            //回滚未提交消息
            backout();
            //关闭连接
            close();
            //抛出异常
            throw mqe;
        } catch ( Exception ex ) {
            log.error( "[" + toString() + "]MQ服务器接收消息失败", ex );
            //从错误中恢复
            //回滚未提交消息
            backout();
            //关闭连接
            close();
            // Non-MQ failures, such as from readFully, are always logged and rethrown after the
            // same backout and close.
            throw ex;
        }
    }

    /**
     * Back out unit of work
     */
    private void backout() {
        // Skipped when no manager exists; a backout failure is logged and swallowed so that recv
        // still closes and rethrows the original exception.
        if ( qMgr != null ) {
            try {
                qMgr.backout();
            } catch ( MQException mqe ) {
                int CompCode = mqe.getCompCode();
                int ReasonCode = mqe.getReason();
                log.error( "[" + toString() + "]回滚消息失败CompCode[" + CompCode + "]ReasonCode[" + ReasonCode + "]", mqe );
            }
        }
    }

    /**
     * 关闭连接
     */
    public void close() {
        // Cleared first so that even if closing throws, the next recv reconnects.
        isConnect = false;
        //关闭队列连接
        try {
            // Both handles end up null on every path, so a second close does nothing and connect
            // builds new ones.
            if ( queue != null )
                queue.close();
            if ( qMgr != null )
                qMgr.disconnect();
            queue = null;
            qMgr = null;
        } catch ( MQException mqe ) {
            int CompCode = mqe.getCompCode();
            int ReasonCode = mqe.getReason();
            log.error( "[" + toString() + "]关闭MQ服务器连接失败CompCode[" + CompCode + "]ReasonCode[" + ReasonCode + "]", mqe );
            queue = null;
            qMgr = null;
        } catch ( Exception e ) {
            log.error( "[" + toString() + "]关闭MQ服务器连接失败", e );
            queue = null;
            qMgr = null;
        }
    }

    /**
     * 复制一个对象用于下一次连接
     */
    public MQMsgReceiver newInstance() {
        // The copy starts disconnected with the same settings and does not share this instance's
        // queue or manager handles.
        return new MQMsgReceiver( qManagerName, queueName, connP, waitInterval, type, thread );
    }

    @Override
    public String toString() {
        // Used in log messages; queue prints null once the receiver is closed.
        StringBuffer buf = new StringBuffer();
        buf.append( "MQMsgReceiver [connP=" );
        buf.append( connP );
        buf.append( ", qManagerName=" );
        buf.append( qManagerName );
        buf.append( ", queue=" );
        buf.append( queue );
        buf.append( ", queueName=" );
        buf.append( queueName );
        buf.append( ", type=" );
        buf.append( type );
        buf.append( "]" );
        return buf.toString();
    }

}
