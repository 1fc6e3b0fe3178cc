/*
 * Locates and loads a properties file into static state when init is called, and exposes fixed
 * client identifiers. The path comes from the paisc.client.config system property when that names
 * an existing file; otherwise IscConfig.properties is looked up as a resource. getConfigProperty
 * returns whatever the last load produced, so it is null until init has run.
 */
package com.pingan.isc;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 类功能和业务描述：配置文件加载类
 */
public class Config {
	
    private static Log log = LogFactory.getLog(Config.class);
	
    private static final String ApiVersion = "1.0.0";
    
    public static String getApiversion() {
		return ApiVersion;
	}

	private static URL cfgFileUrl = null;
	
	private static Properties properties = null;
	
    private static final String FILEPATH="paisc.client.config";

    private static final String ISC_CLIENT_PROP = "IscConfig.properties";
    
    /**
     * Built from ApiVersion, so it reads J(1.0.0).
     */
    public static final String APPINFO ="J("+ApiVersion+")";
    
    public static final String MAGIC = "ISCAPP";
    
    public static final String MODEID = "XML";

    public Config() {
        super();
    }
      
    /**
     * Failures are logged and not rethrown, so a caller can tell a failed load from a good one
     * only by inspecting the properties.
     */
    public static void init(){
  	  try {
  		 load();
  		 checkConfig();
  	  } catch (Exception ex) {
  		  log.error("加载配置文件出错", ex);
  	  }
    }

    private static void checkConfig() throws Exception {
   
		
	}

	/**
	 * load
	 */
	private static void load() {
		try{
			cfgFileUrl = null;
	        String fileName = (String)System.getProperties().get(FILEPATH);

	        if(fileName != null && !"".equals(fileName)){

	            File cfgFile = new File(fileName);
	            if(cfgFile.exists()){
	                cfgFileUrl = cfgFile.toURL();
	            }else{
	            	log.error("配置文件不存在[" + fileName + "]");
	            }
	        }
	        
	        if(cfgFileUrl==null){
	        	cfgFileUrl = Config.class.getResource("/" + ISC_CLIENT_PROP);
	        }
	        
	        if(cfgFileUrl==null){
	        	cfgFileUrl = System.class.getResource(ISC_CLIENT_PROP);
	        }
	        
	        // A fresh, empty Properties is installed before any reading, so when no file is found
	        // getConfigProperty returns an empty set rather than null.
	        properties = new Properties();
	        if(cfgFileUrl!=null){
	            InputStream in = cfgFileUrl.openStream();
	            try{
	                properties.load(in);
	            }finally{
	                in.close();
	            }
	            log.info(properties);
	        }else{
	        	log.error("加载配置信息失败");
	        }
	        
		}catch(Exception e){
			e.printStackTrace();
			log.error("加载配置文件出错",e);
		}
	}
	
	public static Properties getConfigProperty() {
        return properties;
	}
}
