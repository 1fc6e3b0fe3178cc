/*
 * Stand-in for the IBM MQ client constants (stubs/): only the values this project uses, with
 * MQ's documented numbers.
 */
package com.ibm.mq.constants;

public interface MQConstants {

    int MQOO_INPUT_AS_Q_DEF = 1;
    int MQOO_OUTPUT = 16;
    int MQOO_INQUIRE = 32;
    int MQOO_FAIL_IF_QUIESCING = 8192;

    int MQGMO_WAIT = 1;
    int MQGMO_SYNCPOINT = 2;

    int MQCC_FAILED = 2;

    int MQRC_CONNECTION_BROKEN = 2009;
    int MQRC_NO_MSG_AVAILABLE = 2033;
    int MQRC_Q_MGR_NAME_ERROR = 2058;
    int MQRC_Q_MGR_NOT_AVAILABLE = 2059;
}
