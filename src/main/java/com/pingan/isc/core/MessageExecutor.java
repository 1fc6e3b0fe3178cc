/*
 * Receives text messages from MQ queues and from a local file queue, and runs each through a
 * MessageHandler on a bounded custom thread pool. One MsgConsume thread per non-backup receiver
 * polls MQ while the pool is not full, and a FileQueueCustomer thread replays messages saved to
 * the local FQueue. A message that cannot be handed to the pool, or whose handler throws, is
 * written back to that file queue as UTF-8 bytes, so the consumers and the tasks share Recvqueue
 * and threadPool. startExecutor must run before execute, and exit stops the readers first, then
 * the pool, then the file queue.
 */
package com.pingan.isc.core;

import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;
import com.pingan.fqueue.FQueue;
import com.pingan.isc.ISCMessageBroker;
import com.pingan.isc.util.MQMsgReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageExecutor {

	private static Log log = LogFactory.getLog(MessageExecutor.class);
	/**
	 * These four values are read when initPool first builds the ThreadPoolExecutor, where
	 * keepAliveTime counts seconds.
	 */
	private int corePoolSize;

	private int maximumPoolSize;
	
	private int keepAliveTime;
	
	private int queueSize; 
	
	private MessageHandler handler = null;

	private ThreadPoolExecutor threadPool = null;
	
	private Map msgReceiver;
	
	/**
	 * Synchronized because MsgConsume threads add their backup consumers to it while exit may be
	 * reading it.
	 */
	private List ConsumeList=Collections.synchronizedList(new ArrayList());
	
	/**
	 * File-backed queue, created by startQueue, that holds undeliverable or failed messages until
	 * FileQueueCustomer replays them.
	 */
	private FQueue Recvqueue=null;
	
	FileQueueCustomer filequeuecustomer = null;

	public MessageExecutor() {
	}

	public MessageExecutor(int corePoolSize,
			int maximumPoolSize, int keepAliveTime, int queueSize,
			MessageHandler handler, Map msgReceiver) {
		this.corePoolSize = corePoolSize;
		this.maximumPoolSize = maximumPoolSize;
		this.keepAliveTime = keepAliveTime;
		this.queueSize = queueSize;
		this.handler = handler;
		this.msgReceiver = msgReceiver; 
	}

	public int getCorePoolSize() {
		return corePoolSize;
	}

	public void setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
	}

	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
	}

	public int getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}

	public MessageHandler getHandler() {
		return handler;
	}

	public void setHandler(MessageHandler handler) {
		this.handler = handler;
	}

	/**
	 * Throws NullPointerException before startExecutor has built the pool and
	 * IllegalStateException once the pool is closed; both callers treat any exception as a signal
	 * to store the message locally.
	 */
	public void execute(Object message) throws Exception {
		MessageTask task = new MessageTask(message,handler,this) ;  
		threadPool.execute(task);
	}
	
	/**
	 * The cause is not used, and the message must be a String, since it is cast before being
	 * stored as UTF-8 bytes.
	 */
	public void exceptionCaught(Object message, Throwable cause)
			throws Exception {
		String msg=(String)message;
		try {
			Recvqueue.add(msg.getBytes("UTF-8"));
		} catch (Exception e) {
			log.error("保全消息到本地文件出错", e);
		}
	}

	/**
	 * The pool and the local file queue must exist before the receivers start, because MsgConsume
	 * calls threadPool.isFull on its first pass and saves a failed message to Recvqueue.
	 */
	public void startExecutor() throws Exception {
		this.initPool();
		this.startQueue(); //开始消费本地文件队列
		this.startRecvMsg(); //开始接受消息
	}

	
	private void initPool() throws Exception {
		if(threadPool == null){
			threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,keepAliveTime,queueSize);
		}
	}
	
	/**
	 * 消费队列
	 * @throws Exception
	 */
    private void startQueue() throws Exception {
    	// Recvqueue must be assigned before FileQueueCustomer is constructed, because the consumer
    	// copies the reference in its constructor.
    	String filedir=ISCMessageBroker.getFileQueueDir()+File.separator+ISCMessageBroker.getRECVQUEUEDIR();
    	Recvqueue=new FQueue(filedir);
    	filequeuecustomer=new FileQueueCustomer(this);
    	
    	filequeuecustomer.start();    	   	
    }
    
	
	public int getTaskTransSize() {
		if(threadPool != null){
			return threadPool.getSize();
		}else{
			return 0;
		}
	}
	
	/**
	 * 开始从MQ中接受消息
	 * @throws Exception
	 */
	public void startRecvMsg() throws Exception {
	  //处理接受消息
	  Iterator it=msgReceiver.entrySet().iterator();
	  while(it.hasNext()){
		 Map.Entry e=(Map.Entry)it.next();
		 String key=(String) e.getKey();
		
		 MQMsgReceiver recv=(MQMsgReceiver) e.getValue();
		 String queueName = recv.getQueueName(); //接收消息队列
		 String queueManager =recv.getqManagerName(); //队列管理器
		 String type =recv.getType();
		 // Type B receivers are not started here; a B consumer is created by an M consumer after a
		 // receive error.
		 if("B".equals(type))
			 continue;
		 log.info(key+"开始接受队列管理器["+queueManager+"]队列["+queueName+"]type["+type+"]的消息");
		 MsgConsume consume=new MsgConsume(queueName,queueManager,type,this);
		 ConsumeList.add(consume);
		 consume.start();
	  }
	}
	
	public static class MessageTask implements Runnable{
		private Object TaskData = null;
		
		private MessageHandler handler = null;
		
		private MessageExecutor executor = null;
		
	     MessageTask(Object taskData,MessageHandler handler,MessageExecutor executor){
	    	 this.TaskData = taskData;
	    	 this.handler = handler;	
	    	 this.executor = executor;
	     }	
	     
		/**
		 * A handler exception sends the message to the file queue after a 300 ms pause, so a message
		 * the handler keeps rejecting is not run again at once. TaskData is then cleared, so
		 * getTask returns null after the task has run.
		 */
		public void run() {
			try{
				handler.messageReceived(TaskData);
			}catch(Exception e){
				try {
					Thread.sleep(300);
				} catch (InterruptedException ie) {
				}
				try {
					executor.exceptionCaught(TaskData, e);
				} catch (Exception e1) {
				}
			}
			TaskData = null;
		}
		
		public Object getTask(){
			return TaskData;
		}
		
	     /**
	     * 保存消息
	     * 
	     */	    
	     public void SaveMsg(){
		     // Used by closePool for tasks still queued at shutdown; like exceptionCaught, it
		     // needs TaskData to be a String.
		     String data = (String)TaskData;
			 try {
				 executor.Recvqueue.add(data.getBytes("UTF-8"));
			 } catch (Exception e) {
				log.error("保全消息到本地文件出错", e);
			 }
	     }
		
	}
	
	
		
	/**
	 * Polling thread for one MQ queue: it reads while the pool is not full and hands each message
	 * to execute. On a receive error other than an empty queue it waits 5 s, and an M consumer
	 * also starts a B consumer on the same queue and manager if none is alive.
	 */
	public static class MsgConsume extends Thread {
		private String queueName = null; //接收消息队列
		private String queueManager = null; //队列管理器
		private String type=null;
		private volatile boolean keepRunning=true;
		private MessageExecutor executor=null;
		private MsgConsume backup=null; //已启动的备份队列管理器的接收线程
		private int trytimes=0;
		
		public MsgConsume(String queueName,String queueManager,String type,MessageExecutor executor){
			this.queueName = queueName;
			this.queueManager = queueManager;
			this.type=type;
			this.executor=executor;					
		}
		
	    public void exit() {
	        keepRunning = false; //通知消费线程退出
	    }
		
		public void run(){
			while(true){
				try{
				  if(!this.keepRunning){
					  return;
				  }
				  // Back-pressure: while the pool queue holds more than queueSize tasks, nothing
				  // is taken from MQ and the check repeats every 100 ms.
				  boolean isFull=executor.threadPool.isFull();
				  if(isFull){ //线程池满，等待
					try {
						Thread.sleep(100);					
					} catch (InterruptedException e) {
						
					}
				  }else{
					byte[] msg=null;
					try {
						msg=ISCMessageBroker.recv(queueName,queueManager,type);	
						trytimes=0;
					} catch (MQException mqe) {
						int ReasonCode = mqe.getReason();
							// No message is available. The loop retries at once,
							// without sleeping and without counting an error.
							if (ReasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE)
							    continue;
							int sleeptime=5000;
							   
							trytimes++;
							// A backup consumer ends on its 11th consecutive error, after about 50
							// s of 5 s pauses; any successful recv resets the count, and the M
							// consumer starts a new backup on its next error.
							if("B".equals(type)&&trytimes>10)
								return;
							
							//主通道接收出错时，启动备份通道接收
							if("M".equals(type)&&(backup==null||!backup.isAlive())){
							  // The isAlive check keeps at most one live backup per main consumer;
							  // each backup is kept in ConsumeList so exit can stop it.
							  backup=new MsgConsume(this.queueName,this.queueManager,"B",this.executor);
							  this.executor.ConsumeList.add(backup);
							  backup.start();
							}
							try{
							  Thread.sleep(sleeptime);				
							}catch(InterruptedException e){
							
							}
					    msg=null;
					    continue;
					
					}
				    if(msg==null){
				    	try {
							Thread.sleep(1000);				
						} catch (InterruptedException e) {
                           continue;
						}
				    }else{      
				        try{
				            // If decoding or execute fails, the original bytes, not the string, go
				            // to the file queue.
				            String msgstr=new String(msg,"UTF-8");          
				            this.executor.execute(msgstr);
				        }catch(Exception e){
				        	//处理失败时保存到本地文件队列
				            executor.Recvqueue.add(msg);
				        }				    					   					 
				   }
				 }
					
				}catch(Exception e){
					// Other failures, such as Recvqueue.add throwing, are logged and the loop
					// resumes after 1 s.
					log.error("接收消息处理失败", e);
					try{
						sleep(1000);
					}catch(InterruptedException ie){
						
					}
				}
		}
		    
		
		}
	}
	
	/**
	 * Replays messages saved in the local file queue through execute, calling queue.waitMsg
	 * whenever poll finds it empty.
	 */
	public static class FileQueueCustomer extends Thread{
		private MessageExecutor executor = null;
		
		private FQueue queue = null;
        private volatile boolean keepRunning=true;		
		
		public FileQueueCustomer(MessageExecutor executor){
			this.executor = executor;

			this.queue = executor.Recvqueue;
		}
		
	    public void exit() {
	        keepRunning = false; //通知消费线程退出
	    }
		
		public void run(){

			while(true){
				try {
				  // A null queue, which is what a consumer built before Recvqueue is set would
				  // see, ends the thread on its first pass.
				  if(!this.keepRunning || queue == null){
				  	return;
				  }
			  
				  byte[] b = queue.poll();
				  if(b == null){
					 queue.waitMsg();
				  }else{
					  try{
						  String message = new String(b,"UTF-8");
						  executor.execute(message);
					  }catch(Exception e){	
						  queue.add(b);  //消息根本不可能出错，除非线程池关闭，那么只能把消息重新再放回去
						  try {
							  Thread.sleep(300); //这个地方可以肯定线程池关闭了，稍微休息一下
						  } catch (InterruptedException exception) {
						  }
					  }
				  }
			  
				} catch (Exception e1) {
					try{
						sleep(100);
					}catch(InterruptedException ie){
						
					}
				}
			}
		
		}
	}	
	
    /**
     * The readers are told to stop first so new messages stop arriving; closePool then saves
     * still-queued tasks through SaveMsg into Recvqueue, and only after that is Recvqueue closed.
     * Each consumer gets up to a 1 s join plus a fixed 1 s pause, so three consumers take up to 6
     * s, followed by a final 10 s sleep.
     */
    public void exit(){
        try{
        	log.info("开始停止从MQ服务器接收消息");
        	filequeuecustomer.exit(); //停止消费本地消息
            for(int i=0;i<ConsumeList.size();i++){
            	MsgConsume c=(MsgConsume)ConsumeList.get(i);
            	c.exit();
            }
            
            //每个消费线程最多等待1秒退出
            for(int i=0;i<ConsumeList.size();i++){
            	MsgConsume c=(MsgConsume)ConsumeList.get(i);
            	c.join(1000);
            	try{
					Thread.sleep(1000);				
				}catch(InterruptedException e){
					e.printStackTrace();
				}
            }
            log.info("结束从MQ服务器接收消息");
            
            log.info("开始停止消费者处理线程池");
            if(threadPool!=null)
            	threadPool.closePool();
            log.info("关闭本地文件队列文件");
            if(Recvqueue!=null)
            	Recvqueue.close();
            try{
            	Thread.sleep(10*1000);            	
            }catch(InterruptedException iex){
            	
            }
        }catch(Exception e){
        	log.error("退出消息接收服务失败",e);
        }
        log.info("退出消息接收服务");
    }	
	
}
