/*
 * Runs ServerPropertEditor.main on a temporary properties file, first with only the filePath
 * argument, where the bytes must stay identical, then with key=value arguments, where those keys
 * change and the rest survive.
 */
package com.briraria.framework.spring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class ServerPropertEditorTest {

	@Test
	public void setsTheGivenKeysAndKeepsTheRest() throws Exception {
		Path file = Files.createTempFile("client", ".properties");
		Files.writeString(file, "serverAddoress=localhost\nrmiPort=1099\nisTrial=false\n");
		String filePath = "filePath=" + file;

		byte[] before = Files.readAllBytes(file);
		// No key=value arguments besides filePath, so the file must not be rewritten at all.
		ServerPropertEditor.main(new String[] { filePath });
		assertArrayEquals(before, Files.readAllBytes(file));

		// rmiPort goes from 1099 to 1100 and isTrial from false to true, while serverAddoress must
		// stay localhost.
		ServerPropertEditor.main(new String[] { filePath, "rmiPort=1100", "isTrial=true" });
		Properties properties = new Properties();
		try (Reader in = new FileReader(file.toFile())) {
			properties.load(in);
		}
		// Comparing against a Map also proves exactly three keys, so filePath is never stored.
		assertEquals(Map.of("serverAddoress", "localhost", "rmiPort", "1100", "isTrial", "true"), properties);
		Files.delete(file);
	}
}
