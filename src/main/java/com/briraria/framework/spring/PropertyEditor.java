/*
 * Holds one Properties object that setProp fills from a file and outPutPropFile writes back, so
 * callers load, edit getProperties(), then store; any I/O failure is rethrown as
 * UncheckedIOException.
 */
package com.briraria.framework.spring;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * 读写属性文件，供ServerPropertEditor修改配置
 *
 */
public class PropertyEditor {

	/**
	 * Kept across calls: Properties.load adds or overwrites keys without clearing, so a second
	 * setProp merges files.
	 */
	private final Properties properties = new Properties();

	/**
	 * @return 已读入的属性，修改后由outPutPropFile写回
	 */
	public Properties getProperties() {
		// The field itself, so edits made here are exactly what outPutPropFile stores.
		return properties;
	}

	/**
	 * 读取属性文件
	 *
	 * @param filePath 配置文件的路径
	 */
	public void setProp(String filePath) {
		try (InputStream in = new BufferedInputStream(new FileInputStream(filePath))) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 将属性写回文件
	 *
	 * @param filePath 配置文件的路径
	 */
	public void outPutPropFile(String filePath) {
		try (OutputStream out = new FileOutputStream(filePath)) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
