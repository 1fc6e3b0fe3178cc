/*
 * Stand-in for the IBM MQ client class of this name (stubs/): holds the pool settings; the
 * stand-in does not pool, every MQQueueManager opens its own connection.
 */
package com.ibm.mq;

public class MQSimpleConnectionManager {

    private int active;

    private long timeout;

    private int maxConnections;

    private int maxUnusedConnections;

    public void setActive( int active ) {
        this.active = active;
    }

    public void setTimeout( long timeout ) {
        this.timeout = timeout;
    }

    public void setMaxConnections( int maxConnections ) {
        this.maxConnections = maxConnections;
    }

    public void setMaxUnusedConnections( int maxUnusedConnections ) {
        this.maxUnusedConnections = maxUnusedConnections;
    }
}
