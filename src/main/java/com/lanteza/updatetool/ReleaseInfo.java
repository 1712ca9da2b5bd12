/*
 * Holds fixed build metadata, namely a build timestamp, build number, project name and version
 * string, returned through static getters.
 */
package com.lanteza.updatetool;

import java.util.Date;

public class ReleaseInfo {
	
	private static Date buildDate = new Date(1408370693987L);
	
	public final static Date getBuildDate() {
		return buildDate;
	}
	public final static int getBuildNumber() {return 12338;}
	
	private static String project = "Wowza Media Engine Updatetool";
	
	public final static String getProject() {
		return project;
	}

	private static String version = "4.0.6.01";

	public final static String getVersion() {
		return version;
	}
}
