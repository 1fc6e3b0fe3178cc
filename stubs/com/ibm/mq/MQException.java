/*
 * Stand-in for the IBM MQ client class of this name (stubs/): carries the completion and reason
 * codes that the queue-manager stand-in (standin.QueueManagerServer) answers.
 */
package com.ibm.mq;

public class MQException extends Exception {

    private int compCode;

    private int reason;

    public MQException( int compCode, int reason ) {
        super( "CompCode[" + compCode + "]ReasonCode[" + reason + "]" );
        this.compCode = compCode;
        this.reason = reason;
    }

    public int getCompCode() {
        return compCode;
    }

    public int getReason() {
        return reason;
    }
}
