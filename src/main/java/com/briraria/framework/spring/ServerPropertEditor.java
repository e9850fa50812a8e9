/*
 * Rewrites chosen keys of a properties file from key=value arguments: the filePath entry names the
 * file, every other entry is set into the loaded properties, and the file is then written back to
 * the same path.
 */
package com.briraria.framework.spring;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ServerPropertEditor {

	public static void main(String[] args) {
		
		Map<String,String> propertisMap = new HashMap<String,String>();
		
		if(args == null || args.length == 0){
			return;
		}
		for(String str : args){
			
			// Splits at the first '=', so values may themselves contain '='; an argument without
			// '=' makes substring throw, and a repeated key keeps its last value.
			String key = str.substring(0, str.indexOf('='));
			String value = str.substring(str.indexOf('=')+1);
			propertisMap.put(key, value);
		}
		
		PropertyEditor propertyEditor = new PropertyEditor();
		
		// 这句可以省，但为了方便您使用时修改
		Properties properties = null; 
		// 读取属性文件
		if(propertisMap.size() > 1){
			// Runs only with at least two distinct keys, e.g. filePath plus serverAddoress;
			// filePath alone writes nothing.
			properties = propertyEditor.getProperties();
			String filePath = propertisMap.get("filePath");
			propertyEditor.setProp(filePath); //配置文件的路径
			
			properties = propertyEditor.getProperties();
			properties = changePropertiesFile(propertisMap,properties);
			propertyEditor.outPutPropFile(filePath);
		}
	}
	
	/**
	 * 更改配置文件的属性
	 *
	 * @param propertisMap  修改项
	 * @param properties 配置文件
	 * @return 修改后的配置
	 */
	private static Properties changePropertiesFile(Map<String,String> propertisMap,Properties properties){
		
		Set<String> keySet = propertisMap.keySet();
		Iterator<String> iterator = keySet.iterator();
		
		while (iterator.hasNext()) {
			String key = iterator.next();
			
			// filePath only selects the file and is never stored as a property.
			if(key.equals("filePath")){
				continue;
			}
			
			String value = propertisMap.get(key);
			properties.setProperty(key, value);
		}
		
		return properties;
	}
}
