package com.pingan.isc.core;

/**
 * 类功能和业务描述： 
 * 发送消息拒绝策略
 */
public interface RejectedSendHandler {
	
	/**
	 * 当消息送发失败时，进行相关消息处理，消息进入到队列管理器中
	 * @param queueName
	 * @param queueManager
	 * @param type
	 * @param message
	 */
	public void rejectedException(String queueName,String queueManager,String type,Object message);

}
