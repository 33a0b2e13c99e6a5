package lmu.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Finds the settings files of a class: first in the working directory, then as a resource beside
 * the class (a resource inside a jar is copied to a temporary file).
 */
public class ConfigFileGetter {

	public static class ConfigFileNotFound extends Exception {
		public ConfigFileNotFound(String path) {
			super("config file not found: " + path);
		}
	}

	public static File getConfigFile(Class<?> c, String fileName) throws ConfigFileNotFound {
		return find(c, fileName);
	}

	/**
	 * dirName/fileName relative to the working directory or to the class.
	 */
	public static File getFile(Class<?> c, String dirName, String fileName) throws ConfigFileNotFound {
		return find(c, dirName + "/" + fileName);
	}

	public static File getFile(String dir, String path) throws ConfigFileNotFound {
		return find(ConfigFileGetter.class, dir.length() == 0 ? path : dir + "/" + path);
	}

	static File find(Class<?> c, String path) throws ConfigFileNotFound {
		File f = new File(path);
		if (f.exists())
			return f;
		URL url = c.getResource(path);
		if (url == null)
			throw new ConfigFileNotFound(path);
		try (InputStream in = url.openStream()) {
			if (url.getProtocol().equals("file"))
				return new File(url.toURI());
			f = File.createTempFile("config.", "." + new File(path).getName());
			f.deleteOnExit();
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return f;
		} catch (IOException | URISyntaxException e) {
			throw new ConfigFileNotFound(path);
		}
	}
}
