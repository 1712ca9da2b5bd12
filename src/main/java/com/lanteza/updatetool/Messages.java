/*
 * Loads messages.properties from this class's package once, at class initialization, and answers
 * key lookups from it; an IOException while loading only prints a stack trace.
 */
package com.lanteza.updatetool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Messages {

	private final static Properties properties = new Properties();
	static {
		try (InputStream inStream = Messages.class.getResourceAsStream("messages.properties")) {
			properties.load(inStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public static String get(String name) {
		// Unknown keys get a fixed fallback string instead of null.
		String retVal = properties.getProperty(name);
		if (retVal == null)
			retVal = "SNO - Wowza update tool Messages.get";
		
		return retVal;
	}

}
