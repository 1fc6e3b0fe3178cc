/*
 * Called once per message by MessageExecutor tasks; an exception sends the message to the file
 * queue.
 */
package com.pingan.isc.core;

/**
 * 类功能和业务描述：消息处理的接口类
 * 
 * 系统其余模块有新的消费者时，并且有此消费者消费时，需要调用此函数。
 */
public interface MessageHandler {

	public void messageReceived(Object message) throws Exception;
}
