// Stand-in for the workflow host's BaseMessages (the host is not in this repo): reads
// <package>/messages/messages_en_US.properties of the given class's package, then the host's own bundle
// (com/ixbenex/ps/workflow/step/messages), and gives !key! when neither has the key. {0}, {1}... take the arguments.
package com.ixbenex.ps.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class BaseMessages {
	private static final String HOST_PACKAGE = "com.ixbenex.ps.workflow.step";
	private static final Map<String, Properties> BUNDLES = new ConcurrentHashMap<>();

	public static String getString(Class<?> packageClass, String key, Object... parameters) {
		String text = bundle(packageClass.getPackage().getName(), packageClass.getClassLoader()).getProperty(key);
		if (text == null) {
			text = bundle(HOST_PACKAGE, BaseMessages.class.getClassLoader()).getProperty(key);
		}
		if (text == null) {
			return "!" + key + "!";
		}
		for (int i = 0; parameters != null && i < parameters.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(parameters[i]));
		}
		return text;
	}

	/** A key of the host's own bundle, or the text itself when it is no key. */
	public static String getString(String key) {
		return bundle(HOST_PACKAGE, BaseMessages.class.getClassLoader()).getProperty(key, key);
	}

	public static Properties bundle(String packageName, ClassLoader loader) {
		return BUNDLES.computeIfAbsent(packageName, name -> {
			Properties properties = new Properties();
			String path = name.replace('.', '/') + "/messages/messages_en_US.properties";
			try (InputStream in = (loader == null ? ClassLoader.getSystemClassLoader() : loader).getResourceAsStream(path)) {
				if (in != null) {
					properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				// an unreadable bundle is an empty one
			}
			return properties;
		});
	}
}
