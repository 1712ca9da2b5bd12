package com.lanteza.updatetool.manifest.builder;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings for ManifestBuilder, read from JSON: the file extensions to list, the directories and
 * files to skip, and the OS that a directory's files belong to.
 */
public class ManifestBuilderConfig
{
	private List<String> extensions = new ArrayList<String>();
	private List<String> ignoreDirectories = new ArrayList<String>();
	@JsonProperty
	private List<String> ignoreFiles = new ArrayList<String>();
	/** Directory path relative to the scanned root, mapped to an UpdateManifestEntry OS name. */
	@JsonProperty
	private Map<String, String> dirOsDependencies = new HashMap<String, String>();

	/**
	 * Reads the config with Jackson. A read error is printed and an empty config is returned.
	 */
	public static ManifestBuilderConfig loadConfig(File file)
	{
		try
		{
			return new ObjectMapper().readValue(file, ManifestBuilderConfig.class);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return new ManifestBuilderConfig();
	}

	public List<String> getExtensions()
	{
		return extensions;
	}

	public List<String> getIgnoreDirectories()
	{
		return ignoreDirectories;
	}

	/**
	 * @param fileName lowercased canonical path with "/" separators
	 * @return true if it ends with one of the ignored files
	 */
	public boolean isIgnoreFile(String fileName)
	{
		for (String ignoreFile : ignoreFiles)
		{
			if (fileName.endsWith(ignoreFile))
			{
				return true;
			}
		}
		return false;
	}

	public String getDirOsDependency(String relativeDir)
	{
		return dirOsDependencies.get(relativeDir);
	}
}
