package com.lanteza.updatetool.manifest.builder;

import com.lanteza.updatetool.VersionCheck;
import com.lanteza.updatetool.manifest.UpdateManifest;
import com.lanteza.updatetool.manifest.UpdateManifestEntry;

import java.io.File;
import java.io.IOException;

public class ManifestBuilder
{
	/**
	 * Builds an UpdateManifest from the files found under the given directory
	 * @param srcDir location of the top level jars directory
	 * @throws IOException 
	 */
	public static UpdateManifest buildManifest(File srcDir, ManifestBuilderConfig config) throws IOException
	{
		UpdateManifest umf = new UpdateManifest();
		
		getManifestEntries(umf, srcDir, null,config);
		
		return umf;
	}
	
	/**
	 * Method to recursively scan the input directory and all its children directories
	 * and add the found files with the configured extensions and their respective versions
	 *  
	 * @param umf
	 * @param srcDir
	 * @param relativeRoot
	 * @throws IOException
	 */
	private static void getManifestEntries(UpdateManifest umf, File srcDir, String relativeRoot, ManifestBuilderConfig config) throws IOException
	{
		// The path is lowercased and uses forward slashes, so ignore-directory names only match
		// when given in lowercase with "/" separators.
		String dirName = srcDir.getCanonicalPath().replaceAll("\\\\", "/").toLowerCase();
		
		System.out.println("Checking: " + dirName);
		
		for (String skipDirName : config.getIgnoreDirectories())
		{
			// This is a suffix match, so "lib" also skips a directory named "mylib".
			if (dirName.toLowerCase().endsWith(skipDirName))
			{
				return;
			}
		}
		
		String[] files = srcDir.list();
		
		if (files != null)
		{
			for (String file : files)
			{
				File temp = new File(srcDir.getAbsoluteFile() + "/" + file);
				
				if (temp.isFile() == true)
				{
					String fileName = temp.getCanonicalPath().toLowerCase().replaceAll("\\\\", "/");
					
					if (config.isIgnoreFile(fileName))
					{
						continue;
					}
					
					for (String ext : config.getExtensions())
					{
						if (fileName.endsWith(ext))
						{		
							// Top-level files get no prefix. Deeper files get their "/"-joined
							// subdirectory path.
							String name = (relativeRoot == null ? "" : relativeRoot + "/") + temp.getName();
							
							UpdateManifestEntry entry = new UpdateManifestEntry();
							
							entry.setDestination(name);
							entry.setSourceFile(name);
							entry.setMinimumVersion(VersionCheck.getJarOrWarFileVersion(new File(srcDir.getCanonicalPath() + "/" + temp.getName())));
							entry.setAction(UpdateManifestEntry.ACTION_UPDATE);
							
							// Only files below the top level get an OS dependency, looked up by
							// their directory's relative path.
							if (relativeRoot != null)
							{
								entry.setOsDepenency(config.getDirOsDependency(relativeRoot));
							}
							
							umf.addManifestEntry(entry);
		
							System.out.println("Added: " + entry);
							
							// Stops at the first matching extension so that each file is added
							// once.
							break;
						}
					}
				}
				else
				{
					// The name comes from the canonical path, so a symbolic link contributes its
					// target's name.
					int lastSlash = temp.getCanonicalPath().replaceAll("\\\\", "/").lastIndexOf("/");
					String subDirName = temp.getCanonicalPath().substring(lastSlash + 1, temp.getCanonicalPath().length());
		
					getManifestEntries(umf, temp, (relativeRoot == null ? subDirName : relativeRoot + "/" + subDirName),config);
				}
			}
		}
	}
}
