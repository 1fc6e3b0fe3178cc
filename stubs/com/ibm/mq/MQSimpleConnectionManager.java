/*
 * Stand-in for the IBM MQ client class of this name (stubs/): takes the pool settings and keeps
 * none of them; the stand-in does not pool, every MQQueueManager opens its own connection.
 */
package com.ibm.mq;

public class MQSimpleConnectionManager {

    public void setActive( int active ) {
    }

    public void setTimeout( long timeout ) {
    }

    public void setMaxConnections( int maxConnections ) {
    }

    public void setMaxUnusedConnections( int maxUnusedConnections ) {
    }
}
