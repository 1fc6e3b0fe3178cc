/*
 * A ThreadGroup that doubles as a task queue with its own workers: execute appends a Runnable and
 * wakes a worker, and getTask hands tasks out under the same monitor. corePoolSize workers start
 * in the constructor; when the queue exceeds queueSize, execute adds workers up to
 * maximumPoolSize, and workers above corePoolSize retire after keepAliveTime seconds idle.
 * closePool drains the queue, saving MessageExecutor messages, and waits for the workers to
 * finish.
 */
package com.pingan.isc.core;

import com.pingan.isc.util.UUID;

import java.util.LinkedList;

public class ThreadPoolExecutor extends ThreadGroup {
	// 队列线程池是否关闭
	private boolean isClosed = false;
	// 工作队列
	private LinkedList workQueue;

	// 线程池的标识
	private static int threadPoolID = 1;

	// 核心线程数
	private int corePoolSize;

	private int maximumPoolSize;

	private int keepAliveTime;

	private int queueSize;

	private Object lock = new Object();

	public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
			int keepAliveTime, int queueSize) {
		super(threadPoolID + "");

		this.corePoolSize = corePoolSize;
		this.maximumPoolSize = maximumPoolSize;
		this.keepAliveTime = keepAliveTime;
		this.queueSize = queueSize;

		// Daemon group: it is destroyed once its last worker ends.
		setDaemon(true);

		workQueue = new LinkedList();

		for (int i = 0; i < corePoolSize; i++) {
			String name = UUID.randomUUID().toString();
			new WorkThread(name).start();
		}
	}

	public synchronized int getSize(){
		return workQueue.size();
	}
	
	/**
	 * Full means strictly more than queueSize waiting: with queueSize 100, 100 waiting tasks is
	 * not full and 101 is.
	 */
	public synchronized boolean isFull(){
		int size=workQueue.size();
		if(size>queueSize)
			return true;
		else
			return false;
	}
	
	public synchronized void execute(Runnable task) {
		if (isClosed) {
			throw new IllegalStateException();
		}

		if (task != null) {
			workQueue.add(task);
			notify();
		}
		
		// Growth happens only under full load; activeCount estimates the live threads in this
		// group, so with maximumPoolSize 8 and 8 workers alive no thread is added and the task
		// just waits.
		if(isFull()){
			int active=activeCount();
			if(active<maximumPoolSize){ 
				String name = UUID.randomUUID().toString();
				new WorkThread(name).start(); //这个线程可以根据指定时间等待，然后根据参数corePoolSize 决定是否退出
			} 	
		}
	}

	private synchronized Runnable getTask(String threadname) throws InterruptedException {
		while (workQueue.size() == 0) {
			if (isClosed)
				return null;
			try {
				// Waits up to 10 s. A queue still empty then returns null, so that run can retire a
				// worker idle past keepAliveTime; so does an interrupt from closePool.
				wait(10 * 1000);
				if (workQueue.size() == 0)
					return null;
			} catch (Exception e) {
				if (workQueue.size() == 0){ //还是没有新消息,也没有别的系统消息,直接退出
					return null;
				}
			}
		}
		return (Runnable) workQueue.removeFirst();
	}
	
    public synchronized void closePool(){
    	if(!isClosed){
    	   isClosed = true;
    	   // Only MessageTask entries are saved; any other queued Runnable is discarded.
    	   while(workQueue.size() != 0){
    		  Runnable task = (Runnable)workQueue.removeFirst();
    		  if(task instanceof MessageExecutor.MessageTask){
    		     MessageExecutor.MessageTask mtask = (MessageExecutor.MessageTask)task;
    		     mtask.SaveMsg();
    		 }
    	   }
    	   // ThreadGroup.interrupt reaches every worker, waking those waiting in getTask so they
    	   // return null and then see isClosed.
    	   interrupt();
    	   this.waitFinish();
    	}
    }

	private class WorkThread extends Thread {
		private String name;
		private long lastWorkTime;

		public WorkThread(String name) {
			super(ThreadPoolExecutor.this, name);
			this.name = name;
		}

		public void run() {
			while (true) {
				if (isClosed || isInterrupted())
					break;
				Runnable task =null;
				try {
					task = getTask(name);
				} catch (Exception e) {
				}
				if (task != null) {
					try {
						lastWorkTime = System.currentTimeMillis();
						task.run();
					} catch (Throwable t) {
					} 
				} else {
					if (isClosed || isInterrupted())
						break;
					synchronized(lock){
					   int active=activeCount();
					   if(active>corePoolSize){ //线程数量大于框架设定数量继续判断线程是否需要关闭
					     // idleTime is in seconds: with keepAliveTime 60 and the last task 70 s
					     // ago, a worker above the core count returns. A worker that has never run
					     // a task still has lastWorkTime 0, so above corePoolSize it retires on
					     // its first empty 10 s wait.
					     long idleTime = (System.currentTimeMillis() - lastWorkTime) / 1000l;
					     if(idleTime > keepAliveTime){
						     return;
					     }
				       }
					}
				  }
				}
			}
		}
	
	/**
	 * Must run while holding this pool's monitor, as closePool does; otherwise notifyAll throws
	 * IllegalMonitorStateException. Its pauses are waits, which release the monitor so that the
	 * workers can leave getTask and end; with 4 workers it takes about 4 s.
	 */
	public void waitFinish() {
		isClosed = true;
		notifyAll();
		Thread[] threads = new Thread[this.activeCount()];
			int count = this.enumerate(threads);
			for (int i = 0; i < count; i++) {
				this.notifyAll();
				try {
					this.wait(1000);
				} catch (InterruptedException ex) {
				  ex.printStackTrace();
				}
			}
		    for (int i = 0; i < count; i++) {
			   this.notifyAll();
			try {
			   threads[i].join(1000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

}
