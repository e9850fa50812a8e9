/*
 * Static access point to the Spring context and RMI settings that Activator fills at startup;
 * callers look beans up by type or name, or build an RMI proxy from the host, port and service
 * name.
 */
package com.briraria.framework.spring;

import org.eclipse.jface.dialogs.MessageDialog;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;

/**
 * 统一获取Spring中的实体类
 *
 */
public class ObjectFactory {

	 /**
	  * Null until Activator.start assigns the Spring context.
	  */
	 static ListableBeanFactory bf;
	
	/*由Activator设置此值*/
	static String centerServerHost;
	
	//Rmi端口号
	static String centerServerNamingPort;
	
	//RMI服务名
    static String remoteName;
	
	/**
	 * 通过接口获取实现类,此接口的实现类不能超过一个
	 *
	 * @param cls 接口
	 * @return 实现类
	 */
	@SuppressWarnings("unchecked")
	public  static  Object getObject(Class cls){
		// Throws unless exactly one bean of the given type exists.
		return BeanFactoryUtils.beanOfType(bf, cls);
	}
	
	/**
	 * 通过名称获取
	 *
	 * @param name 名称
	 * @return 返回对应的Object
	 */
    public static Object getObject(String name) {
        try {
            return bf.getBean(name);
        } catch (Throwable e) {
            e.printStackTrace();
            MessageDialog.openError(null, "错误信息", "服务器错误,请联系管理员");
            System.exit(0);
            return null;
        }
    }
    
    /**
     * 
     * @param serviceInterface Interface of the remote service
     * @return RMI proxy object
     * @throws Throwable Throw Throwable
     */
    @SuppressWarnings({ "unchecked", "deprecation" })
	public static Object getRmiProxyFactoryBean(Class serviceInterface) throws Throwable{
		
		RmiProxyFactoryBean rmiProxyFactoryBean = new RmiProxyFactoryBean();
		String serviceUrl = "rmi://"+centerServerHost+":"+ centerServerNamingPort+"/"+remoteName;
		
		rmiProxyFactoryBean.setServiceUrl(serviceUrl);
		
		rmiProxyFactoryBean.setServiceInterface(serviceInterface);
		
		// The stub is looked up on first call rather than here, and again after a connect failure,
		// so creating the proxy succeeds while the server is still down.
		rmiProxyFactoryBean.setLookupStubOnStartup(false);
	    rmiProxyFactoryBean.setRefreshStubOnConnectFailure(true);
	     
	    rmiProxyFactoryBean.afterPropertiesSet();
	    return rmiProxyFactoryBean.getObject();
		
	}
}
