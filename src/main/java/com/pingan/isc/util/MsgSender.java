/*
 * Sends a byte message described by a property table and throws on failure.
 */
package com.pingan.isc.util;

import java.util.Hashtable;

public interface MsgSender {

    //发送数据
    public void SendMsg( Hashtable MsgProperty, byte[] Msg ) throws Exception;
}
