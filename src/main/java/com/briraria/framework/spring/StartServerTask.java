/*
 * Blocks until the file ./briraria_server_state exists, polling once a second; the
 * progress-monitor entry point wraps that wait in an indeterminate busy message for
 * StartServerDialog.
 */
package com.briraria.framework.spring;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class StartServerTask implements IRunnableWithProgress {

    private static String NAME = "正在启动软件，可能需要几分钟，请您稍等！";

    public void run(IProgressMonitor monitor) throws InvocationTargetException,
            InterruptedException {

        monitor.beginTask(NAME, IProgressMonitor.UNKNOWN);
       
        this.run();
        
        monitor.done();
    }
    
    // 等待服务状态文件出现
    public void run(){
    	
    	// No timeout and no cancellation check: the loop ends only when the file is seen, and an
    	// interruption or any other Throwable just waits a second and polls again.
    	while(true){
    		
    		try {
    			 
    			File file = new File("./briraria_server_state");
    			
    			if(file.exists()){
    				break;
    			}
    			
    	        try {
    	            Thread.currentThread().sleep(1000);
    	        } catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
			} catch (Throwable e) {
				try {
    	            Thread.currentThread().sleep(1000);
    	        } catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
    	}
    }
}
