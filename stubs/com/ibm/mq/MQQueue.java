/*
 * Stand-in for the IBM MQ client class of this name (stubs/): puts and gets through the
 * connection of its MQQueueManager.
 */
package com.ibm.mq;

public class MQQueue {

    private MQQueueManager qMgr;

    private String name;

    MQQueue( MQQueueManager qMgr, String name ) {
        this.qMgr = qMgr;
        this.name = name;
    }

    public void put( MQMessage message ) throws MQException {
        qMgr.request( 'P', name, 0, 0, message.data.toByteArray() );
    }

    public void get( MQMessage message, MQGetMessageOptions gmo ) throws MQException {
        message.write( qMgr.request( 'G', name, gmo.options, gmo.waitInterval, new byte[0] ) );
    }

    // The stand-in keeps no open handle per queue, so there is nothing to release.
    public void close() throws MQException {
    }

    public String toString() {
        return name;
    }
}
