/*
 * Stand-in for the IBM MQ client class of this name (stubs/).
 */
package com.ibm.mq;

public class MQGetMessageOptions {

    public int options = 0;

    public int waitInterval = 0;
}
