/*
 * Builds framed messages and routes them to IBM MQ or TCP senders, with a local FQueue file queue
 * as the fallback, and reads framed messages back from configured MQ receive queues. Class loading
 * runs init(), which loads Config properties and fills, in order, the ISC MQ senders, the proxy MQ
 * senders and WorkMode, the proxy TCP senders, the file queue with its Customer thread, and the
 * receiver table. send wraps a body in a fixed 185-byte header from getHeadByte, compresses the
 * body and picks a sender by WorkMode; in modes A and C a failed or unroutable message goes to the
 * file queue, and mode B queues every message. Customer drains that queue through whichever sender
 * is alive. recv strips the header with parseHeadByte and uncompresses, and the MessageExecutor
 * overloads start thread pools over the receiver table, with all broker state held in static
 * fields shared by every caller.
 */
package com.pingan.isc;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dcfs.esb.client.converter.PackUtil;
import com.ibm.mq.MQSimpleConnectionManager;
import com.pingan.fqueue.FQueue;
import com.pingan.isc.core.MessageExecutor;
import com.pingan.isc.core.MessageHandler;
import com.pingan.isc.core.RejectedSendHandler;
import com.pingan.isc.util.MQMsgReceiver;
import com.pingan.isc.util.MQMsgSender;
import com.pingan.isc.util.MsgSender;
import com.pingan.isc.util.TcpMsgSender;
import com.pingan.isc.util.UUID;
import com.pingan.isc.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ISCMessageBroker {
	private static Log log = LogFactory.getLog(ISCMessageBroker.class);
	private static boolean isInit = false;

	/**
	 * Set only by initProxyMq: it is forced to A when ProxyMq is configured, otherwise it comes
	 * from the WorkMode property or defaults to C. The private send acts only on A, B or C, so
	 * with any other value a message is neither sent nor queued.
	 */
	private static String WorkMode = "A"; //A :通过代理中心发送 B：默认优先文件队列C：直接发送到分布式总线

	/**
	 * Holds each calling thread's own MQMsgReceiver, created by initMqRecv through newInstance, so
	 * threads calling recv do not share one receiver.
	 */
	private static ThreadLocal ThreadMsgReceiver = new ThreadLocal();
	/**
	 * Pools are only ever appended to, by initProxyTcp, initProxyMq and initIscSender; the
	 * matching get*Sender method picks from each pool round-robin by a send count.
	 */
	private static List ProxyTcp = Collections.synchronizedList(new ArrayList());
	private static List ProxyMq = Collections.synchronizedList(new ArrayList());
	private static List MsgSenders = Collections.synchronizedList(new ArrayList());
	/**
	 * Configured receivers keyed as queueManager_queueName_type, the same key initMqRecv builds;
	 * an entry with a repeated key replaces the earlier one.
	 */
	private static Map MsgReceiver = Collections.synchronizedMap(new HashMap());

	private static RejectedSendHandler rejectHandle;//拒绝消息发送处理

	/**
	 * Running executors keyed "exeALL" for the all-queue executor or "exe" plus the queue index;
	 * destroyed stops every entry.
	 */
	private static Map exeMap = Collections.synchronizedMap(new HashMap());
	/**
	 * Maps a RecvQueue property key to the queue name parsed from its value, so an executor can be
	 * started per queue index.
	 */
	private static Map queueMap = Collections.synchronizedMap(new HashMap());

	private static MessageExecutor exe;

	/**
	 * Created only when FileQueue is set and SendFlag is not FALSE; while it is null,
	 * saveToFileQueue's catch logs the failure and the message is dropped.
	 */
	private static FQueue queue =null;

	/**
	 * Header size in bytes: the last slot, APPINFO, starts at offset 121 and is 64 bytes wide, so
	 * 121 + 64 = 185; getHeadByte, recv and parseHeadByte all depend on it.
	 */
	public static int HEADLEN =185;

	/**
	 * Set true as soon as the ProxyMq or ProxyTcp property exists; Customer consults those pools
	 * only when the matching flag is set.
	 */
	private static boolean ProxyMqFlag =false;
	private static boolean ProxyTcpFlag =false;

	private static String SENDQUEUEDIR ="sendqueue";
	private static String RECVQUEUEDIR ="recvqueue";

	private static String FileQueueDir ="";

	/**
	 * Round-robin counter shared by send and every pass of Customer's loop; each value modulo a
	 * pool size gives the first sender tried.
	 */
	private static volatile long SendMsgCount = 0;

	private static Customer FileQueueCustomer =null;

	//创建一个FQueue customer的线程
	private static Thread customerthread =null;

	//类加载时即完成初始化
	static
	{
		// Runs at class load, so touching any static member first loads the configuration and
		// starts the Customer thread.
		isInit = false;
		init();
	}

	private static void initMq(Properties prop, String name, List MqSender)
	{
		String mqconfig = prop.getProperty(name);
		if(mqconfig!=null)
		{
			mqconfig = mqconfig.trim();
			log.info(name +" = "+mqconfig);
			String[] mqlist = mqconfig.split("\\|");
			for(int i=0;i<mqlist.length;i++)
			{
				String mq = mqlist[i].trim();
				int index = mq.indexOf("(");
				String qManagerName = "";
				String hostName="127.0.0.1";
				int port = 1414;
				String queueName = "Q_INPUT";
				// index > 0 needs a manager name before '('; an entry that starts with '(' falls
				// to the else branch and is used whole as the manager name.
				if(index>0)
				{
					// With no ')' the substring call throws StringIndexOutOfBoundsException, which
					// propagates out of init; a non-numeric port likewise throws
					// NumberFormatException.
					int indexend = mq.indexOf(")");
					qManagerName = mq.substring(0,index).trim();
					String value = mq.substring(index+1,indexend).trim();
					String[] values = value.split("\\:");
					if(values.length>2)
					{
						hostName = values[0].trim();
						port = Integer.parseInt(values[1].trim());
						queueName = values[2].trim();
					}
					else if(values.length>1)
					{
						hostName = values[0].trim();
						port  = Integer.parseInt(values[1].trim());
					}
					else
					{
						hostName = values[0].trim();
					}
				}
				else
				{
					qManagerName = mq;
				}
				// Each sender gets its own connection manager with these pool limits and timeout.
				MQSimpleConnectionManager myConnMan = new MQSimpleConnectionManager();
				myConnMan.setActive(1);
				myConnMan.setTimeout(60000L);
				myConnMan.setMaxConnections(50);
				myConnMan.setMaxUnusedConnections(10);

				// channel and charSet come from the shared properties, so every entry in the list
				// uses the same values.
				String channel = "CLIENT.CHANNEL";
				String cha = prop.getProperty("channel");
				if(cha!=null)
				{
					cha = cha.trim();
					if(!"".equals(cha))
					{
						channel = cha;
					}
				}
				int charSet = 1208;
				String chas = prop.getProperty("charSet");
				if(chas!=null)
				{
					chas = chas.trim();
					if(!"".equals(chas))
					{
						charSet = Integer.parseInt(chas);
					}
				}

				// The string keys are the IBM MQ Java client's connection property names;
				// initMsgReceiver builds the same table with a different value under the numeric
				// key.
				Hashtable hashtable = new Hashtable();
				hashtable.put("hostname", hostName);
				hashtable.put("port", new Integer(port));
				hashtable.put("channel", channel);
				hashtable.put("CCSID", new Integer(charSet));
				hashtable.put(new Integer(262144), new Integer(400));
				hashtable.put("userID", "mqm");
				hashtable.put("password", "");

				MQMsgSender sender = new MQMsgSender(myConnMan,hashtable,qManagerName,queueName);
				MqSender.add(sender);
			}
		}
	}
	/**
	 * IscMq entries feed MsgSenders, the pool send uses in mode C and the one Customer tries
	 * second.
	 */
	private static void initIscSender(Properties prop)
	{
		log.info("start initIscSender mq");
		initMq(prop,"IscMq",MsgSenders);
		log.info("end initIscSender mq");
	}

	/**
	 * Uses initMq's entry syntax, but only host and port are taken and a third ':' value is
	 * ignored. ProxyTcpFlag is set once the property exists, even if no sender results. Only
	 * Customer draws from this pool.
	 */
	private static void initProxyTcp(Properties prop)
	{
		log.info("start initProxyTcp");
		String name ="ProxyTcp";
		String tcpconfig = prop.getProperty(name);
		if(tcpconfig!=null)
		{
			ProxyTcpFlag =true;
			tcpconfig = tcpconfig.trim();
			log.info(name +" = "+tcpconfig);
			String[] tcplist = tcpconfig.split("\\|");
			for(int i=0;i<tcplist.length;i++)
			{
				String mq = tcplist[i].trim();
				int index = mq.indexOf("(");
				String qManagerName = "";
				String hostName="127.0.0.1";
				int port = 1414;
				if(index>0)
				{
					int indexend = mq.indexOf(")");
					qManagerName = mq.substring(0,index).trim();
					String value = mq.substring(index+1,indexend).trim();
					String[] values = value.split("\\:");
					if(values.length>2)
					{
						hostName = values[0].trim();
						port = Integer.parseInt(values[1].trim());
					}
					else if(values.length>1)
					{
						hostName = values[0].trim();
						port  = Integer.parseInt(values[1].trim());
					}
					else
					{
						hostName = values[0].trim();
					}
				}
				else
				{
					qManagerName = mq;
				}
				// TcpTimeOut is read again for each entry but is the same for all; it defaults to
				// 5000.
				int timeout = 5000;
				String TcpTimeOut = prop.getProperty("TcpTimeOut");
				if(TcpTimeOut!=null)
				{
					TcpTimeOut = TcpTimeOut.trim();
					if(!"".equals(TcpTimeOut))
					{
						timeout = Integer.parseInt(TcpTimeOut);
					}
				}
				log.info(name +" qManagerName="+qManagerName);
				log.info(name +" hostName="+hostName);
				log.info(name +" port="+port);
				log.info(name +" timeout="+timeout);

				// TcpMsgSender receives Port and TimeOut as strings, not Integers.
				Hashtable hashtable = new Hashtable();
				hashtable.put("Host", hostName);
				hashtable.put("Port", new StringBuffer().append(port).toString());
				hashtable.put("TimeOut", new StringBuffer().append(timeout).toString());

				TcpMsgSender sender = new TcpMsgSender(hashtable);

				ProxyTcp.add(sender);
			}
			log.info("end initProxyTcp");
		}
	}

	/**
	 * The presence of ProxyMq decides WorkMode: when present, mode A applies whatever WorkMode
	 * says; when absent, the trimmed WorkMode value is used, or C. send compares the mode
	 * case-sensitively.
	 */
	private static void initProxyMq(Properties prop)
	{
		log.info("start initProxyMq");
		String mqconfig = prop.getProperty("ProxyMq");
		if(mqconfig!=null)
		{
			mqconfig = mqconfig.trim();
			ProxyMqFlag =true;
			WorkMode = "A";
			initMq(prop,"ProxyMq",ProxyMq);
			log.info("end initProxyMq");
		}
		else
		{
			String workmode = prop.getProperty("WorkMode");
			if(workmode!=null)
			{
				workmode = workmode.trim();
				WorkMode = workmode;
			}
			else
			{
				WorkMode = "C";
			}
		}
	}
	/**
	 * The queue directory is the FileQueue value plus a separator and SENDQUEUEDIR, so "q" gives
	 * "q/sendqueue" on Unix. Any exception, including one from the FQueue constructor, is logged;
	 * it leaves the earlier queue and Customer in place when the failure happens before they are
	 * replaced.
	 */
	private static void initFileQueue(Properties prop)
	{
		log.info("start initFileQueue");
		try
		{
			String filedir = prop.getProperty("FileQueue");
			if(filedir!=null)
			{
				FileQueueDir = filedir;
				boolean issend =true;
				String SendFlag = prop.getProperty("SendFlag");
				//是否存在发送队列，默认存在,FALSE:不存在
				if("FALSE".equalsIgnoreCase(SendFlag))
				{
					issend =false;
				}
				if(issend)
				{
					//内部路径+sendqueue 一个程序拥有一个队列目录
					filedir = new StringBuffer(filedir).append(File.separator).append(SENDQUEUEDIR).toString();

					log.info(new StringBuffer("开始初始化本地发送文件队列fileque配置[").append(filedir).append("]").toString());
					queue = new FQueue(filedir);

					//再次初始化时先停止原来的转发线程
					if(FileQueueCustomer!=null)
					{
						FileQueueCustomer.exit();
					}
					FileQueueCustomer = new Customer(queue);

					customerthread = new Thread(FileQueueCustomer);
					customerthread.start();

					log.info(new StringBuffer("结束初始化本地发送文件队列fileque配置[").append(filedir).append("]").toString());
				}
			}
			else
			{
				log.info("开始初始化本地队列fileque路径为空");
			}
		}
		catch(Exception e)
		{
			log.error("初始化本地队列失败",e);
		}
		log.info("end initFileQueue");
	}
	/**
	 * Read by initFileQueue when it builds the queue path.
	 */
	public static String getSENDQUEUEDIR() {
		return SENDQUEUEDIR;
	}
	/**
	 * Calling this loads the class and so runs init first; a new value only affects a later
	 * reinit, reInit or init(Properties).
	 */
	public static void setSENDQUEUEDIR(String sENDQUEUEDIR) {
		SENDQUEUEDIR = sENDQUEUEDIR;
	}

	public static String getRECVQUEUEDIR() {
		return RECVQUEUEDIR;
	}
	public static void setRECVQUEUEDIR(String rECVQUEUEDIR) {
		RECVQUEUEDIR = rECVQUEUEDIR;
	}
	public static String getFileQueueDir() {
		return FileQueueDir;
	}
	public static void setFileQueueDir(String fileQueueDir) {
		FileQueueDir = fileQueueDir;
	}
	/**
	 * Scans properties whose key starts with RecvQueue, with values of the form
	 * queue|[qm(host:port:type,...),...]|threads. For example, key RecvQueue_1 with
	 * "Q_IN|[QM1(h1:1414:r,h2:1415:w),QM2(h3:1414:r)]|4" registers receivers QM1_Q_IN_r,
	 * QM1_Q_IN_w and QM2_Q_IN_r, each with 4 threads. An empty value is skipped.
	 */
	private static void initMsgReceiver(Properties prop)
	{
		log.info("start initMsgReceiver");

		Iterator it =prop.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String key = entry.getKey().toString();
			String value = entry.getValue().toString().trim();
			String queueName = null;
			String qms = null;
			int thread = 1;
			if(key.startsWith("RecvQueue"))
			{
				log.info("接收队列配置"+key +" = "+value);
				//queue_name|[qm(host1:port:w|r,host2:port:w|r),qm(host1:port:w|r,host2:port:w|r)]|thread
				if("".equals(value))
				{
					continue;
				}
				String[] vs = value.split("\\|");
				if(vs.length>2)
				{
					queueName= vs[0].trim();
					qms = vs[1].trim();
					try
					{
						// A non-numeric thread count is logged and the count stays 1.
						thread = Integer.parseInt(vs[2].trim());
					}
					catch(Exception e)
					{
						e.printStackTrace();
						log.error("解析处理线程数失败", e);
					}
				}
				else if(vs.length>1)
				{
					queueName= vs[0].trim();
					qms = vs[1].trim();
					thread = 1;
				}
				else
				{
					// With only the bracketed part, the queue name is the key text after its first
					// '_', so RecvQueue_Q_IN gives Q_IN; a key with no '_' yields the whole key.
					int i =key.indexOf("_");
					queueName = key.substring(i+1);
					qms = vs[0].trim();
					thread = 1;
				}
				// MessageExecutor with a queue index looks up "RecvQueue_" plus the index here, so
				// only keys of that form can be started per index.
				queueMap.put(key, queueName);
				int start = qms.indexOf("[");
				int end = qms.indexOf("]");
				// Only the text between the first '[' and the first ']' is parsed as the manager
				// list.
				qms = qms.substring(start+1,end).trim();
				start=0;
				int len = qms.length();
				// Each pass reads one manager group: the name up to '(', its host list up to ')',
				// then moves start past the ')' and the following ','.
				while(start<len)
				{
					log.info("接收队列配置star = "+start+" len="+len);
					int s = qms.indexOf("(",start);
					int e = qms.indexOf(")",start);
					if(s>0)
					{
						String queueManager = qms.substring(start,s).trim();
						String tmpqmconfig = qms.substring(s+1,e).trim();
						String[] tmpconfigs= tmpqmconfig.split("\\,");
						for(int i=0;i<tmpconfigs.length;i++)
						{
							// Each host item needs three ':' parts (host, port, type); fewer throw
							// ArrayIndexOutOfBoundsException out of init.
							String[] tmpconfigvs = tmpconfigs[i].split("\\:");
							String hostName = tmpconfigvs[0].trim();
							int port = Integer.parseInt(tmpconfigvs[1].trim());
							String type = tmpconfigvs[2].trim();

							String channel = "CLIENT.CHANNEL";
							String cha = prop.getProperty("channel");
							if(cha!=null)
							{
								cha = cha.trim();
								if(!"".equals(cha))
								{
									channel = cha;
								}
							}
							int charSet = 1208;
							String chas = prop.getProperty("charSet");
							if(chas!=null)
							{
								chas = chas.trim();
								if(!"".equals(chas))
								{
									charSet = Integer.parseInt(chas);
								}
							}

							// Passed to MQMsgReceiver as its wait time, 300000 by default.
							int waitInterval = 300000;
							String waits = prop.getProperty("WaitInterval");
							if(waits!=null)
							{
								waits = waits.trim();
								if(!"".equals(waits))
								{
									waitInterval = Integer.parseInt(waits);
								}
							}

							log.info("接收队列配置"+"queueName = "+queueName);
							log.info("接收队列配置"+"qmName = "+queueManager);
							log.info("接收队列配置"+"hostName = "+hostName);
							log.info("接收队列配置"+"port = "+port);
							log.info("接收队列配置"+"channel = "+channel);
							log.info("接收队列配置"+"charSet = "+charSet);
							log.info("接收队列配置"+"type = "+type);
							log.info("接收队列配置"+"waitInterval = "+waitInterval);
							log.info("接收队列配置"+"thread = "+thread);

							Hashtable hashtable = new Hashtable();
							hashtable.put("hostname", hostName);
							hashtable.put("port", new Integer(port));
							hashtable.put("channel", channel);
							hashtable.put("CCSID", new Integer(charSet));
							hashtable.put(new Integer(262144), new Integer(20));
							hashtable.put("userID", "mqm");
							hashtable.put("password", "");

							MQMsgReceiver recv = new MQMsgReceiver(queueManager,queueName,hashtable,waitInterval,type,thread);
							MsgReceiver.put(new StringBuffer(String.valueOf(queueManager)).append("_").append(queueName).append("_").append(type).toString(), recv);
						}
						// For "QM1(...),QM2(...)" start moves just past QM1's ')', and the ','
						// search below moves it to the start of "QM2".
						start=e+1;
						if(start>=len)
						{
							break;
						}
						int tmpi =qms.indexOf(",",start);
						log.info("接收队列配置star = "+start+" tmpi="+tmpi);
						if(tmpi>=start)
						{
							start = tmpi+1;
						}
					}
					else
					{
						//剩余配置中没有可解析的队列管理器
						break;
					}
				}
			}
		}

		log.info("end initMsgReceiver");
	}

	/**
	 * isInit makes the static initializer's call run once, and the same guard keeps the shutdown
	 * hook from being registered twice. Exceptions from destroyed inside the hook are swallowed.
	 */
	public static void init()
	{
		if(isInit)
		{
			return;
		}
		Config.init();
		Properties prop = Config.getConfigProperty();
		init(prop);

		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					System.out.println("ISCMessageBroker.destroyed()");
					log.info("ISCMessageBroker.destroyed()");
					destroyed();
				} catch (Exception e) {

				}
			}

		});

		isInit =true;
	}
	/**
	 * Does not check isInit. Sender lists are appended to, not replaced, and a configured file
	 * queue starts another consumer thread in place of the earlier one.
	 */
	public static void reinit()
	{
		Config.init();
		Properties prop = Config.getConfigProperty();
		init(prop);
		isInit =true;
	}
	/**
	 * The sender pools and proxy flags are filled before initFileQueue starts the Customer thread,
	 * so Customer finds them on its first pass. No guard is kept here: each call appends more
	 * senders and re-parses receivers.
	 */
	public static void init(Properties prop)
	{
		initIscSender(prop);
		initProxyMq(prop);
		initProxyTcp(prop);
		initFileQueue(prop);
		initMsgReceiver(prop);
		isInit =true;
	}
	/**
	 * Performs the same steps as init(Properties).
	 */
	public static void reInit(Properties prop)
	{
		initIscSender(prop);
		initProxyMq(prop);
		initProxyTcp(prop);
		initFileQueue(prop);
		initMsgReceiver(prop);
		isInit =true;
	}
	public static void regRejectedSendHandl(RejectedSendHandler handle)
	{
		rejectHandle=handle;
	}
	public static RejectedSendHandler getRejectHandle()
	{
		return rejectHandle;
	}

	/**
	 * Needs ISC_SYS_HEAD with MAIN_TOPIC and SUB_TOPIC and an ISC_PUB_HEAD struct, or a
	 * NullPointerException follows. A missing MSG_DATE becomes yyyyMMdd and a missing
	 * MSG_TIMESTAMP becomes HHmmssSSS, so 14:03:07.250 gives "140307250". The method always adds a
	 * fresh ISC_MSG_SEQ_NO and sets VER_ID and MODE_ID from Config, then packs the whole struct as
	 * XML.
	 */
	public static void send(CompositeData msgData)
	{
		CompositeData iscSysData = msgData.getStruct("ISC_SYS_HEAD");
		CompositeData iscPubData = msgData.getStruct("ISC_PUB_HEAD");
		Field topicField = iscSysData.getField("MAIN_TOPIC");
		Field subTopicField = iscSysData.getField("SUB_TOPIC");

		Field dateField = iscSysData.getField("MSG_DATE");
		Field timeField = iscSysData.getField("MSG_TIMESTAMP");

		String topic = topicField.strValue();
		String subTopic = subTopicField.strValue();
		String dateStr = null;

		if (dateField == null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			Date now = new Date();
			// The first eight characters, yyyyMMdd, are the default MSG_DATE.
			String date = format.format(now).substring(0, 8);
			dateField = new Field(new FieldAttr(FieldType.FIELD_STRING, 42, 0));
			dateField.setValue(date);
			iscSysData.addField("MSG_DATE", dateField);
		}
		if (timeField == null) {
			String time = null;
			if (dateStr != null) {
				time = dateStr.substring(7);
			} else {
				SimpleDateFormat format = new SimpleDateFormat("HHmmssSSS");
				Date now = new Date();
				time = format.format(now);
			}
			timeField = new Field(new FieldAttr(FieldType.FIELD_STRING, 42, 0));
			timeField.setValue(time);
			iscSysData.addField("MSG_TIMESTAMP", timeField);
		}

		// The same sequence number goes into the XML body and the header's SEQNO slot, so the two
		// can be matched.
		String iscSeq = UUID.randomUUID().toString();
		Field iscSeqField = new Field(new FieldAttr(FieldType.FIELD_STRING, 42, 0));

		iscSeqField.setValue(iscSeq);
		iscSysData.addField("ISC_MSG_SEQ_NO", iscSeqField);

		Field iscVerField = new Field(new FieldAttr(FieldType.FIELD_STRING, 6, 0));

		iscVerField.setValue(Config.APPINFO);
		iscSysData.addField("VER_ID", iscVerField);

		Field iscModeField = new Field(new FieldAttr(FieldType.FIELD_STRING, 6, 0));

		iscModeField.setValue(Config.MODEID);
		iscSysData.addField("MODE_ID", iscModeField);

		// A missing APP_MSG_SEQ_NO or MSG_PRODUCER_ID gives an empty header slot, not an error.
		Field appSeqNoField = iscSysData.getField("APP_MSG_SEQ_NO");
		Field appIdField = iscPubData.getField("MSG_PRODUCER_ID");

		String appid = "";
		String appseq = "";

		if (appSeqNoField != null) {
			appseq = appSeqNoField.strValue();
		}

		if(appIdField != null)
		{
			appid = appIdField.strValue();
		}


		String date = dateField.strValue();
		String time = timeField.strValue();

		String msg = PackUtil.packXmlStr(msgData);
		byte[] buf = null;
		try
		{
			// Every JVM must support UTF-8, so the default-charset branch is not expected to run.
			buf = msg.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			buf = msg.getBytes();
		}
		send(topic,subTopic,date,time,iscSeq,appseq,appid,buf);
	}
	/**
	 * Round-robin with failover: it starts at count % size and, if that sender is not alive, steps
	 * forward with wrap-around through all entries. With 3 senders and count 7 it tries index 1,
	 * then 2, 0 and 1. It returns null for an empty pool or when none is alive.
	 */
	private static TcpMsgSender getProxyTcpSender(long count)
	{
		TcpMsgSender sender = null;
		long size = ProxyTcp.size();
		if(size>1)
		{
			long index = count%size;
			sender = (TcpMsgSender)ProxyTcp.get((int)index);
			if(sender.isAlive())
			{
				return sender;
			}
			else
			{
				for(int i=0;i<size;i++)
				{
					index++;
					if(index>=size)
					{
						index=0;
					}
					sender = (TcpMsgSender)ProxyTcp.get((int)index);
					if(sender.isAlive())
					{
						return sender;
					}
				}
			}
			return null;
		}
		else if(size == 1)
		{
			sender = (TcpMsgSender)ProxyTcp.get(0);
			if(sender.isAlive())
			{
				return sender;
			}
		}
		return null;
	}
	/**
	 * Same selection rule as getProxyTcpSender, applied to the ISC MQ senders.
	 */
	private static MQMsgSender getIscMqSender(long count)
	{
		MQMsgSender sender = null;
		long size = MsgSenders.size();
		if(size>1)
		{
			long index = count%size;
			sender = (MQMsgSender)MsgSenders.get((int)index);
			if(sender.isAlive())
			{
				return sender;
			}
			else
			{
				for(int i=0;i<size;i++)
				{
					index++;
					if(index>=size)
					{
						index=0;
					}
					sender = (MQMsgSender)MsgSenders.get((int)index);
					if(sender.isAlive())
					{
						return sender;
					}
				}
			}
			return null;
		}
		else if(size == 1)
		{
			sender = (MQMsgSender)MsgSenders.get(0);
			if(sender.isAlive())
			{
				return sender;
			}
		}
		return null;
	}
	/**
	 * Same selection rule as getProxyTcpSender, applied to the proxy MQ senders.
	 */
	private static MQMsgSender getProxyMqSender(long count)
	{
		MQMsgSender sender = null;
		long size = ProxyMq.size();
		if(size>1)
		{
			long index = count%size;
			sender = (MQMsgSender)ProxyMq.get((int)index);
			if(sender.isAlive())
			{
				return sender;
			}
			else
			{
				for(int i=0;i<size;i++)
				{
					index++;
					if(index>=size)
					{
						index=0;
					}
					sender = (MQMsgSender)ProxyMq.get((int)index);
					if(sender.isAlive())
					{
						return sender;
					}
				}
			}
			return null;
		}
		else if(size == 1)
		{
			sender = (MQMsgSender)ProxyMq.get(0);
			if(sender.isAlive())
			{
				return sender;
			}
		}
		return null;
	}
	/**
	 * Any failure is logged and the message is dropped; nothing is thrown to the caller.
	 */
	private static void saveToFileQueue(byte[] msg)
	{
		try
		{
			queue.add(msg);
		}
		catch(Exception e)
		{
			log.error("保存消息到本地文件队列失败", e);
		}
	}
	/**
	 * Date and time are left empty and appId is empty; the header gets a fresh random sequence
	 * number.
	 */
	public static void send(String topic,String subTopic,String appSeqNo,byte[] msg)
	{
		String date = "";
		String time = "";
		String iscSeq = UUID.randomUUID().toString();
		String appId = "";
		send(topic,subTopic,date,time,iscSeq,appSeqNo,appId,msg);

	}
	/**
	 * Same as the four-argument overload but carries the caller's appId.
	 */
	public static void send(String topic,String subTopic,String appSeqNo,String appId,byte[] msg)
	{
		String date = "";
		String time = "";
		String iscSeq = UUID.randomUUID().toString();
		send(topic,subTopic,date,time,iscSeq,appSeqNo,appId,msg);

	}
	/*
	 * 发送消息
	 */
	private static void send(String topic,
			String subTopic,
			String date,
			String time,
			String seqno,
			String appseqno,
			String appid,byte[] bodymsg)
	{
		// The frame is the 185-byte header followed by the body, compressed when ZipUtil succeeds.
		// On IOException the raw body is sent and APPINFO ends in N, so recv knows not to
		// uncompress. The count is taken once and used for sender selection.
		String compress = "Y";
		long count = SendMsgCount++;
		byte[] sendmsg = null;
		//数据压缩 
		try
		{
			sendmsg = ZipUtil.compress(bodymsg);
		}
		catch(IOException e1)
		{
			sendmsg = bodymsg;
			compress ="N";
		}

		//消息头
		Hashtable msgProperty = new Hashtable();
		msgProperty.put("ISCAPP.HEAD.MAGIC",Config.MAGIC); 
		// The length is padded with ten spaces and is longer than its 8-byte slot at offset 6;
		// getHeadByte writes topic at 14 and subTopic at 16 afterwards, so those writes cover the
		// spill. For 1234 the text spans offsets 6 to 19.
		msgProperty.put("ISCAPP.HEAD.LEN", new StringBuffer().append(sendmsg.length).append("          ").toString());
		msgProperty.put("ISCAPP.HEAD.MAINTOPIC",topic);
		msgProperty.put("ISCAPP.HEAD.SUBTOPIC", subTopic);
		msgProperty.put("ISCAPP.HEAD.SEQNO", seqno);
		msgProperty.put("ISCAPP.HEAD.APPSEQNO", appseqno);
		msgProperty.put("ISCAPP.HEAD.APPID", appid);
		//消息内容格式 + 消息是否压缩Y/N
		msgProperty.put("ISCAPP.HEAD.APPINFO", new StringBuffer().append(Config.APPINFO).append("|").append(compress).toString());

		// The same msgProperty table is passed to SendMsg next to the framed bytes, which already
		// contain the header.
		byte[] headbuf = getHeadByte(msgProperty);
		byte[] msg = new byte[headbuf.length+sendmsg.length];

		System.arraycopy(headbuf, 0, msg, 0, headbuf.length);
		System.arraycopy(sendmsg, 0, msg,  headbuf.length, sendmsg.length);

		// Mode A uses only the proxy MQ pool and mode C only the ISC MQ pool; the TCP pool is
		// reached only through Customer. Frames queued in mode B are forwarded later by Customer,
		// whatever the mode.
		if("A".equals(WorkMode))
		{
			MQMsgSender sender= getProxyMqSender(count);
			if(sender!=null)
			{
				try
				{
					sender.SendMsg(msgProperty,msg);
				}
				catch(Exception e)
				{
					//发送异常
					saveToFileQueue(msg);
				}
			}
			else
			{
				//无可用发送对象
				saveToFileQueue(msg);
			}
		}
		else if("B".equals(WorkMode))
		{
			saveToFileQueue(msg);
		}
		else if("C".equals(WorkMode))
		{
			MQMsgSender sender= getIscMqSender(count);
			if(sender!=null)
			{
				try
				{
					sender.SendMsg(msgProperty,msg);
				}
				catch(Exception e)
				{
					//发送异常
					saveToFileQueue(msg);
				}
			}
			else
			{
				//无可用发送对象
				saveToFileQueue(msg);
			}
		}

	}

	/**
	 * 从指定队列接收一条消息，去掉消息头并按需解压后返回消息体
	 */
	public static byte[] recv(String queueName,String queueManager,String type) throws Exception
	{
		// The first call on a thread binds that thread's receiver. Later calls on the same thread
		// reuse it while they pass the same queue, manager and type; another one replaces it.
		MQMsgReceiver recv = (MQMsgReceiver)ThreadMsgReceiver.get();
		// A receiver bound to another queue, manager or type is closed before a new one is bound.
		if(recv!=null && !(recv.getQueueName().equals(queueName) && recv.getqManagerName().equals(queueManager) && recv.getType().equals(type)))
		{
			recv.close();
			recv = null;
		}
		if(recv==null)
		{
			recv = initMqRecv(queueName, queueManager, type);
			ThreadMsgReceiver.set(recv);
		}
		// No receiver is configured under queueManager_queueName_type.
		if(recv==null)
		{
			return null;
		}
		byte[] buf = recv.recv();
		// null when no message came within WaitInterval
		if(buf==null)
		{
			return null;
		}

		// Needs at least 6 bytes. Only frames that start with Config.MAGIC and are longer than
		// HEADLEN are unwrapped; anything else, including a frame of exactly 185 bytes, is
		// returned as received.
		String head = new String(buf,0,6);
		if(head.equals(Config.MAGIC) && buf.length>HEADLEN)
		{
			byte[] headbuf = new byte[HEADLEN];
			System.arraycopy(buf, 0, headbuf, 0, HEADLEN);
			Hashtable msgProperty = parseHeadByte(headbuf);
			log.info(new StringBuffer("接收到消息[").append(msgProperty).append("]").toString());
			//消息内容格式 + 消息是否压缩Y/N
			String appinfo = (String)msgProperty.get("ISCAPP.HEAD.APPINFO");
			String[] appinfos = appinfo.split("\\|");
			String compress ="N";
			// An APPINFO without '|' leaves compress at N, so the body is returned as it arrived.
			if(appinfos.length>=2)
			{
				compress = appinfos[1];
			}
			byte[] body = new byte[buf.length-HEADLEN];
			// For example, a 1000-byte frame yields an 815-byte body.
			System.arraycopy(buf, HEADLEN, body, 0, body.length);
			if("Y".equals(compress))
			{
				return ZipUtil.uncompress(body);
			}
			else
			{
				return body;
			}
		}
		else
		{
			return buf;
		}
	}


	/**
	 * Starts at most one executor over all receivers and hands it the shared MsgReceiver map
	 * itself. Later calls only log, even with other arguments, and a failed start is logged while
	 * the executor stays registered.
	 */
	public static void MessageExecutor(int corePoolSize,int maximumPoolSize,int keepAliveTime,int queueSize,MessageHandler handler)
	{
		if(exe ==null)
		{
			exe = new MessageExecutor(corePoolSize,maximumPoolSize,keepAliveTime,queueSize,handler,MsgReceiver);
			exeMap.put("exeALL", exe);
			try
			{
				exe.startExecutor();
			}
			catch(Exception e)
			{
				log.error("启动消息接收线程失败",e);
			}
		}
		else
		{
			log.info("消息接收线程已经启动");
		}
	}
	/**
	 * 按接收队列序号启动只处理该队列消息的执行器
	 */
	public static void MessageExecutor(int corePoolSize,int maximumPoolSize,int keepAliveTime,int queueSize,MessageHandler handler,int queueIndex)
	{
		// If RecvQueue_ plus the index is not in queueMap, nothing is started and nothing is
		// logged. Every registered receiver whose queue name matches is included, including ones
		// that came from other RecvQueue keys naming the same queue.
		String key ="exe"+queueIndex;
		String queueKey = "RecvQueue_"+queueIndex;
		MessageExecutor exe = (MessageExecutor)exeMap.get(key);
		if(exe ==null)
		{
			Map receiver = Collections.synchronizedMap(new HashMap());
			Iterator it =MsgReceiver.entrySet().iterator();
			String queuename = (String)queueMap.get(queueKey);
			if(queuename!=null)
			{
				while(it.hasNext())
				{
					Map.Entry e =(Map.Entry)it.next();
					MQMsgReceiver recv =(MQMsgReceiver) e.getValue();
					String qname = recv.getQueueName();
					if(queuename.equals(qname))
					{
						receiver.put(e.getKey(), recv);
					}
				}
				exe = new MessageExecutor(corePoolSize,maximumPoolSize,keepAliveTime,queueSize,handler,receiver);
				exeMap.put(key, exe);
				try
				{
					exe.startExecutor();
				}
				catch(Exception e)
				{
					log.error("启动消息接收线程失败",e);
				}
			}
		}
		else
		{
			log.info("消息接收线程已经启动");
		}
	}
	/**
	 * Returns a new instance made from the registered receiver, so the registered one stays in
	 * MsgReceiver for the executors; null when the key is not configured.
	 */
	private static MQMsgReceiver initMqRecv(String queueName,String queueManager,String type)
	{
		MQMsgReceiver recv = (MQMsgReceiver)MsgReceiver.get(new StringBuffer(String.valueOf(queueManager)).append("_").append(queueName).append("_").append(type).toString());
		if(recv==null)
		{
			return null;
		}
		return recv.newInstance();
	}

	public static void main(String[] args) throws Exception{
		//设置Broker业务集群配置文件路径，加载配置文件
		String config ="C:\\ConfigFile\\A_IscConfig.properties";
		System.getProperties().put("paisc.client.config", config);
	}
	/**
	 * Slots as offset/width: MAGIC 0/6, LEN 6/8, MAINTOPIC 14/2, SUBTOPIC 16/5, SEQNO 21/42,
	 * APPSEQNO 63/42, APPID 105/16, APPINFO 121/64, matching parseHeadByte. Every value must be
	 * non-null. Each copy uses String.length(), so a value longer than its slot runs into the next
	 * slot, and one reaching past 185 throws.
	 */
	public static byte[] getHeadByte(Hashtable msgProperty)
	{
		byte[] buf = new byte[HEADLEN];
		StringBuffer sBuffer = new StringBuffer(1024);
		// 200 spaces are built and only the first 185 are copied, so any slot not written stays
		// space-filled and trims to empty on parse.
		for(int i=0;i<200;i++)
		{
			sBuffer.append(" ");
		}
		String len = (String)msgProperty.get("ISCAPP.HEAD.LEN");
		String topic = (String)msgProperty.get("ISCAPP.HEAD.MAINTOPIC");
		String subTopic = (String)msgProperty.get("ISCAPP.HEAD.SUBTOPIC");
		String seqno = (String)msgProperty.get("ISCAPP.HEAD.SEQNO");
		String appseqno = (String)msgProperty.get("ISCAPP.HEAD.APPSEQNO");
		String appid = (String)msgProperty.get("ISCAPP.HEAD.APPID");
		String appinfo = (String)msgProperty.get("ISCAPP.HEAD.APPINFO");

		System.arraycopy(sBuffer.toString().getBytes(), 0, buf, 0, HEADLEN);
		// Assumes MAGIC yields at least 6 bytes; the writes after it run in ascending offset
		// order, so a later slot wins where an earlier value runs over.
		System.arraycopy(Config.MAGIC.getBytes(), 0, buf, 0, 6);
		System.arraycopy(len.getBytes(), 0, buf, 6, len.length());
		System.arraycopy( topic.getBytes(), 0, buf, 14, topic.length());
		System.arraycopy( subTopic.getBytes(), 0, buf, 16, subTopic.length());
		System.arraycopy( seqno.getBytes(), 0, buf, 21, seqno.length());
		System.arraycopy( appseqno.getBytes(), 0, buf, 63, appseqno.length());
		System.arraycopy( appid.getBytes(), 0, buf, 105, appid.length());
		System.arraycopy( appinfo.getBytes(), 0, buf,121, appinfo.length());
		return buf;

	}
	/**
	 * Reads each slot at the offsets getHeadByte writes and trims the padding. Customer passes a
	 * whole frame here; only its first 185 bytes are read.
	 */
	public static Hashtable parseHeadByte(byte[] buf)
	{
		Hashtable msgProperty = new Hashtable();
		byte[] magicbuf = new byte[6];

		System.arraycopy(buf, 0, magicbuf, 0, 6);
		String magic = new String(magicbuf).trim();
		msgProperty.put("ISCAPP.HEAD.MAGIC", magic);

		byte[] lenbuf = new byte[8];
		System.arraycopy(buf, 6, lenbuf, 0, 8);
		String len = new String(lenbuf).trim();
		msgProperty.put("ISCAPP.HEAD.LEN", len);

		byte[] topicbuf = new byte[2];
		System.arraycopy(buf, 14, topicbuf, 0, 2);
		String topic = new String(topicbuf).trim();
		msgProperty.put("ISCAPP.HEAD.MAINTOPIC", topic);

		byte[] subTopicbuf = new byte[5];
		System.arraycopy(buf, 16, subTopicbuf, 0, 5);
		String subTopic = new String(subTopicbuf).trim();
		msgProperty.put("ISCAPP.HEAD.SUBTOPIC", subTopic);

		byte[] seqnobuf = new byte[42];
		System.arraycopy(buf, 21, seqnobuf, 0, 42);
		String seqno = new String(seqnobuf).trim();
		msgProperty.put("ISCAPP.HEAD.SEQNO", seqno);

		byte[] appseqnobuf = new byte[42];
		System.arraycopy(buf, 63, appseqnobuf, 0, 42);
		String appseqno = new String(appseqnobuf).trim();
		msgProperty.put("ISCAPP.HEAD.APPSEQNO", appseqno);

		byte[] appidbuf = new byte[16];
		System.arraycopy(buf, 105, appidbuf, 0, 16);
		String appid = new String(appidbuf).trim();
		msgProperty.put("ISCAPP.HEAD.APPID", appid);

		byte[] appinfobuf = new byte[64];
		System.arraycopy(buf, 121, appinfobuf, 0, 64);
		String appinfo = new String(appinfobuf).trim();
		msgProperty.put("ISCAPP.HEAD.APPINFO", appinfo);

		return msgProperty;
	}

	/**
	 * Stops the consumer loop, closes the file queue and stops every executor, ignoring their
	 * exceptions. Sender connections and per-thread receivers are not closed here.
	 */
	public static void destroyed()
	{
		if(FileQueueCustomer!=null)
		{
			FileQueueCustomer.exit();
		}
		try
		{
			queue.close();
		}
		catch(Exception e){}
		Iterator it = exeMap.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry e = (Map.Entry)it.next();
			MessageExecutor ex = (MessageExecutor)e.getValue();
			try
			{
				if(ex!=null)
				{
					ex.exit();
				}
			}
			catch(Exception e1){}
		}
	}

	/**
	 * Drains the send file queue. It prefers a live proxy MQ sender when ProxyMqFlag is set, then
	 * an ISC MQ sender, then a proxy TCP sender when ProxyTcpFlag is set. With none alive it
	 * sleeps 50 ms without polling, so queued frames stay on disk. When the queue is empty it
	 * blocks in waitMsg.
	 */
	public static class Customer implements Runnable
	{
		private FQueue queue = null;

		/**
		 * volatile so that exit, called from another thread, is seen by the loop.
		 */
		private volatile boolean keepRunning = true;
		public Customer(FQueue queue)
		{
			this.queue = queue;
		}
		public void exit()
		{
			keepRunning =false;
		}
		public void run()
		{
			while(keepRunning)
			{
				try
				{
					// Shares the counter with send, so queued and direct messages rotate through
					// the same sender order.
					long count=SendMsgCount++;
					MsgSender send = null;

					if(ProxyMqFlag)
					{
						send= getProxyMqSender(count);
					}
					if(send==null)
					{
						send= getIscMqSender(count);
					}
					if(send==null)
					{
						if(ProxyTcpFlag)
						{
							send= getProxyTcpSender(count);
						}
					}
					if(send==null)
					{
						try
						{
							//睡眠50毫秒
							Thread.sleep(50);
						}catch(InterruptedException e){}
					}
					else
					{
						byte[] b = queue.poll();
						if(b==null)
						{
							queue.waitMsg();
						}
						else
						{
							//发送消息
							Hashtable msgProperty = parseHeadByte(b);
							try
							{
								// The frame is sent whole, header included, together with the
								// properties parsed back from that header.
								send.SendMsg(msgProperty,b);
							}
							catch(Exception e)
							{
								//防止异常丢失消息再次放入到队列尾部
								saveToFileQueue(b);
								try
								{
									//睡眠50毫秒
									Thread.sleep(50);
								}catch(InterruptedException e1){}
							}
						}
					}
				}
				catch(Exception e)
				{
					//系统内部异常休息50毫秒
					try
					{
						// Any unexpected error, such as from poll or parseHeadByte, only pauses
						// the loop; it keeps running until exit clears keepRunning.
						Thread.sleep(50);
					}
					catch(InterruptedException e1){}
				}
			}
		}
	}

}
