/*
 * Bootstraps the plugin: on start it gathers Spring XML locations contributed through the
 * configurationFileName extension point, reads config/client.properties, may launch a local server
 * in a child JVM and block behind a progress dialog until a state file appears, then builds a
 * FileSystemXmlApplicationContext. The context and the remote connection settings go into
 * ObjectFactory's static fields, which later lookups read. The order matters: properties must be
 * loaded before the server check, and ObjectFactory's RMI fields are filled before any server wait
 * and again after Spring starts. The outcome is published as the system property
 * com.briraria.framework.spring.status.
 */
package com.briraria.framework.spring;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.util.BundleUtility;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Activator extends AbstractUIPlugin {
    public static final String PLUGIN_ID = "com.briraria.framework.spring";

    /**
     * Shared instance, set by the constructor and cleared in stop, so getDefault returns null once
     * the bundle has stopped.
     */
    private static Activator plugin;
    
    //服务器的安装路径
    private String SERVER_HOME;
    
    //服务器的执行文件(相对路径)
    private String serverEXE;
    
    //服务器地址
    private String centerServerHost ;
    
    //RMI服务端口
    private String centerServerNamingPort ;
    
    //RMI服务名
    private String remoteName ;
    
    //是否为试用版本true试用  false为客服定制版
    private String isTrial ;
    
    //true-官方版本
    private static final boolean isOfficial = true;

    public Activator() {
        plugin = this;
    }

    public void start(BundleContext context) throws Exception {
        super.start(context);
        List<String> configs = new ArrayList<String>();

        // Each contribution names a bundle-relative file; the contributing bundle is found from
        // the extension's namespace so that name resolves inside that bundle.
        IExtensionPoint extension = Platform.getExtensionRegistry()
                .getExtensionPoint(Activator.PLUGIN_ID,
                        "configurationFileName");
        IExtension[] extensions = extension.getExtensions();
        for (int i = 0; i < extensions.length; i++) {
            String namespace = extensions[i].getNamespace();
            IConfigurationElement[] configElements = extensions[i]
                    .getConfigurationElements();
            Bundle bundle = Platform.getBundle(namespace);

            for (int j = 0; j < configElements.length; j++) {
                String file = configElements[j].getAttribute("name");
                URL fullPathString = BundleUtility.find(bundle, file);
                // A missing file is logged and skipped, so one bad contribution does not stop the
                // others and Spring starts with whatever files were found.
                if (fullPathString == null) {
                	String errMsg = bundle.getSymbolicName()+":"+file + " not found!";
                    getLog().log(
                            new Status(IStatus.ERROR, Activator.PLUGIN_ID, IStatus.ERROR,
                                    errMsg, null));
                } else {
                    configs.add(fullPathString.toString());
                }
            }
        }
        
        //一.启动时读客户端配置文件,获取服务IP和服务名.
        this.initClientProperties();
        
		//二.如果isTrial为true,则启动服务并等待服务启动成功,失败退出.
    	if(isTrial != null && isTrial.endsWith("true")){
    		// Reached only when isTrial ends with lower-case "true", e.g. "true" but not "TRUE"; a
    		// missing isTrial key leaves the field null and skips the server launch.
    		this.validateServerStarted();
    	}

        //三.启动Spring
        try {
			// Each collected entry is the URL string of a bundle resource, passed to Spring as a
			// resource location.
			FileSystemXmlApplicationContext appContext = new FileSystemXmlApplicationContext(
					configs.toArray(new String[configs.size()]));
			
			// ObjectFactory lookups work only after this assignment; if building the context
			// throws, bf is not set here and the status property becomes false.
			ObjectFactory.bf = appContext;
			
			//设置远程服务的属性值
			setObjectFactoryProperties();
			System.setProperty("com.briraria.framework.spring.status", "true");
		} catch (Exception e) {
			e.printStackTrace();
			System.setProperty("com.briraria.framework.spring.status", "false");
		}
        
    }
    
    
    /**
     * 将远程服务的属性值设置到ObjectFactory
     *
     */
    private void setObjectFactoryProperties() {
		ObjectFactory.centerServerHost = centerServerHost;
		ObjectFactory.centerServerNamingPort = centerServerNamingPort;
		ObjectFactory.remoteName = remoteName;
	}
	
	private void validateServerStarted(){
		
		// Fills ObjectFactory's RMI fields before the wait, because the Spring context and the
		// other call to this method only come after the server is up.
		this.setObjectFactoryProperties();
		
		// With no state file yet, or any Throwable from the first wait, the server is started and
		// waited for. A throw from the second wait leaves start().
		try {
			if(!new File("./briraria_server_state").exists()){
				throw new FileNotFoundException("./briraria_server_state");
			}
			this.waitNodeServerStarted();
		} catch (Throwable e) {
			this.runNodeServer();// 启动服务
			this.waitNodeServerStarted();
		} 

	}
	
	/**
	 * 开线程，启动服务
	 *
	 */
private void runNodeServer() {
		
		
		try {
			// Launch and output echo run on their own thread so the caller can go straight on to
			// the blocking wait for the state file; this method returns as soon as the thread
			// starts.
			Thread thd = new Thread(){
				
				public void run() {
					super.run();
					
					// Changes user.dir for this whole JVM, not just for the child process.
					System.setProperty("user.dir", SERVER_HOME+"/bin");
					System.out.println("user.dir = " + System.getProperty("user.dir"));
					
			 		// The command is split on runs of whitespace into separate arguments, so
			 		// SERVER_HOME and serverEXE must contain no spaces; serverEXE is appended
			 		// right after SERVER_HOME, so it needs its own leading separator, e.g.
			 		// "/bin/server.jar".
			 		String cmd = "passtechjava " 
			 		 		+ "-Xmx256M  -XX:MaxPermSize=128m   " 
			 		 		+ "-Dserver.kind=1 " 
			 		 		+ "-Dcom.briraria.app.server=true "
			 		 		+"-Djava.security.policy=" + SERVER_HOME + "/bin/geronimo.policy"
							+ " -Djava.endorsed.dirs=\"" 
							+ SERVER_HOME + "/lib/endorsed;\"" 
							+ " -Dorg.apache.geronimo.base.dir=\""+SERVER_HOME+"/\""
							+ " -Djava.io.tmpdir="+SERVER_HOME+"/var/temp " 
							+ "-jar "+SERVER_HOME +serverEXE;
								
			 		Process p = null;
					try {
						// Merging standard error into standard output lets the single reader below
						// drain both streams of the child.
						p = new ProcessBuilder(cmd.split("\\s+")).redirectErrorStream(true).start();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// If the launch failed the thread just ends; the caller's wait for the state
					// file still runs.
					if(p == null){
						return;
					}
					
					InputStream is = p.getInputStream();
						
					while(true){						
						try {
							// Echoes the server's standard output and error byte by byte as chars. The
							// thread ends when the process closes that stream.
							while(is.available()>0){
								
								int b = is.read();
								if(b == -1){
									return;
								}
								System.out.print((char)b);
							}
							
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						try {
							// After the buffered bytes are drained, this read blocks until the
							// next byte or end of stream, which keeps the outer loop from
							// spinning.
							int b = is.read();
							if(b == -1){
								break;
							}
							System.out.print((char)b);
						} catch (IOException e) {
							e.printStackTrace();
						}
						 
					    
					}
					
					
				}
				
			};
			
			thd.start();//启动服务
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * exit system
	 */
	private void exit() {
		System.exit(0);
	}
	
	
	/**
	 * 显示启动服务进度条
	 *
	 */
	private void waitNodeServerStarted(){
		// Runs StartServerTask forked and cancellable inside the progress dialog; dialog.run
		// returns only once the task sees the state file. Must be called on the UI thread, since
		// Display.getCurrent() is null elsewhere.
		StartServerTask task = new StartServerTask();
        StartServerDialog dialog = new StartServerDialog(
                Display.getCurrent().getActiveShell());
        try {
            dialog.run(true, true, task);
        } catch (InvocationTargetException e) {
            // A failure inside the task or an interruption shows an error and ends the JVM, so
            // start never goes on without the server.
            e.printStackTrace();
            MessageDialog.openError(null, "错误信息", "启动服务错误，请联系软件安装人员!");
            this.exit();
        } catch (InterruptedException e) {
            e.printStackTrace();
            MessageDialog.openError(null, "错误信息", "启动服务错误，请联系软件安装人员!");
            this.exit();
        }
	}


	/**
	 * 启动时读客户端配置文件,获取服务IP
	 *
	 */
	private void initClientProperties() {
		 Properties properties = new Properties();
        InputStream in;
		try {	
			in = new BufferedInputStream (new FileInputStream("config/client.properties"));
			properties.load(in);
			in.close();
		}  catch (FileNotFoundException e) {
			e.printStackTrace();
			properties = null;
			MessageDialog.openError(null, "错误信息", "没有找到配置文件，请联系软件安装人员!");
			this.exit();
		}catch(IOException e){
			e.printStackTrace();
			properties = null;
			MessageDialog.openError(null, "错误信息", "读取配置文件出错，请联系软件安装人员!");
			this.exit();
		}
		
		// Both error branches above end the JVM, so these reads only run on a loaded file. Keys
		// are read exactly as spelled, including serverAddoress; an absent key yields null, while
		// the remote name is always systemService.
		centerServerHost = properties.getProperty("serverAddoress");
		centerServerNamingPort = properties.getProperty("rmiPort");
		remoteName = "systemService";
		
		SERVER_HOME = properties.getProperty("serverHome");
		serverEXE = properties.getProperty("serverEXE");
		isTrial = properties.getProperty("isTrial");
		
		
	}

	public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     * 
     */
    public static Activator getDefault() {
        return plugin;
    }
    
    
    public static boolean isOfficial() {
		return isOfficial;
	}
    
    /**
     * 修改配置文件中的服务器地址
     *
     */
    private void limitConnect(){
    	// Uses ServerPropertEditor's key=value argument format: filePath selects the file to edit
    	// and serverAddoress is the only property rewritten.
    	String[] strs = {
    			"filePath=config\\client.properties",
    			"serverAddoress=127.0.0.1"
    	};
    	
    	ServerPropertEditor.main(strs);
    }
 }
