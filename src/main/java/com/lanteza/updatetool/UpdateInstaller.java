package com.lanteza.updatetool;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.lanteza.updatetool.manifest.UpdateManifest;
import com.lanteza.updatetool.manifest.UpdateManifestEntry;
import com.lanteza.updatetool.manifest.builder.ManifestBuilder;
import com.lanteza.updatetool.manifest.builder.ManifestBuilderConfig;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Installer program that applies an update.
 * 
 */
public class UpdateInstaller
{
	/** Jar containing update information. */
	private static final String WMS_VERSION_JAR = "lib/wms-bootstrap.jar";
	/** Flag indicating we are doing an uninstall instead of an update. */
	private boolean isUninstall = false;
	/** Console object used for console I/O. */
	private final Console console = System.console();
	/** Update manifest with details about update package. */
	private UpdateManifest updateManifest = null;
	/** Directory where software is installed. */
	private String installDir   = "../../..";
	/** Directory where files to be installed are located. */
	private String sourceDir    = "../files";
	/** Filename of general notices file. */
	private static final String NOTICES_TXT_FILENAME = "/notices.txt";
	/** Filename of EULA file. */
	private static final String EULA_TXT_FILENAME = "/eula.txt";
	/** Filename of update manifest file. */
	private static final String UPDATE_MANIFEST_FILENAME = "/updatemanifest.umf";

	/* ====================================================================== */
	/** Logger. */
	private static final Logger LOG;

	static
	{
		// Logging is configured before the logger is obtained, so configureLogging must not use
		// LOG.
		configureLogging();
		LOG = Logger.getLogger(UpdateInstaller.class);
	}
	
	/* ====================================================================== */
	/**
	 * Main method, invoked by runtime.
	 * 
	 * @param args Command-line arguments.
	 */
	public static void main(String[] args)
	{
		if (args.length > 0)
		{
			boolean displayEULA = true;
			boolean interactive = true;
			boolean createManifest = false;
			UpdateInstaller installer = new UpdateInstaller();
			// Options match by prefix, so "-dir" acts as "-d", and unmatched arguments are
			// ignored. "-d" and "-i" consume the following argument.
			for(int argc = 0; argc < args.length; argc++)
			{
				if (args[argc].startsWith("-d"))
				{
					installer.setInstallDir(args[++argc]);
				}
				else if (args[argc].startsWith("-u"))
				{
					installer.setUninstall(true);
				}
				else if (args[argc].startsWith("-c"))
				{
					createManifest = true;
				}
				else if (args[argc].toLowerCase().startsWith("-noeula"))
				{
					displayEULA = false;
					LOG.info(Messages.get("update.skipEula"));
				}
				else if (args[argc].toLowerCase().startsWith("-noninteractive"))
				{
					interactive = false;
					LOG.info(Messages.get("update.skipNonInteractive"));
				}
				else if (args[argc].toLowerCase().startsWith("-i"))
				{
					// The regex "\\\\" matches one backslash, so "C:\a\b" becomes "C:/a/b", the
					// same normalization setInstallDir applies.
					installer.setSourceDir(args[++argc].replaceAll("\\\\", "/"));
					LOG.info("Using source dir: " + (new File(installer.getSourceDir()).getAbsolutePath()));
				}
				else if (args[argc].startsWith("-h"))
				{
					printUsage();
					System.exit(0);
				}
			}
			
			// Manifest creation runs before any version check, so it needs no update jar in the
			// source directory.
			if (createManifest)
			{
				LOG.info("Creating Manifest new manifest from " + installer.getInstallDir() + " and exiting.");
				installer.createManifest();
				System.exit(0);
			}
			
			String versionFileName = installer.getInstallDir()+"/"+WMS_VERSION_JAR;
			String updateVersionFileName = installer.getSourceDir()+"/"+WMS_VERSION_JAR;
			validateUpdateVersionGreaterThanInstalledVersion(versionFileName, updateVersionFileName);
			
			String installDirName = null;
			String installedVersionStr = null;
			try
			{
				// An IOException here may come from resolving the directory or from reading either
				// version jar; all of them are reported as a bad install directory.
				File test = new File(installer.getInstallDir());
				installDirName = test.getCanonicalFile().toString();
				installedVersionStr = UpdateInstaller.getVersionString(versionFileName);
				
				LOG.info("");
				if (installer.isUninstall)
				{
					LOG.info(String.format(Messages.get("update.uninstallVersion"), installedVersionStr));	// current version
					LOG.info("");
					LOG.info(String.format(Messages.get("update.uninstallationDir"), installDirName));
				}
				else
				{
					LOG.info(String.format(Messages.get("update.updateInstallDir"), installDirName));
					LOG.info("");
					LOG.info(String.format(Messages.get("update.currentVersion"), installedVersionStr));
					LOG.info("");
					LOG.info(String.format(Messages.get("update.newVersion"), UpdateInstaller.getVersionString(updateVersionFileName)));
				}
				LOG.info("");
			}
			catch (IOException e)
			{
				LOG.error(String.format(Messages.get("update.installDirDNE"), installer.getInstallDir()));
				System.exit(-1);				// bad install dir
			}
			
			// Uninstall skips these prompts because rollback asks for confirmation itself.
			if (interactive && !installer.isUninstall)
			{
				if (installer.userWantsToAbort())
				{
					LOG.info(Messages.get("update.userAborted"));
					System.exit(-1);
				}
	
				// The notices and EULA are shown only in interactive mode, so -noninteractive
				// skips them even without -noeula.
				if (displayEULA)
				{
					installer.displayNotices();
					if (!installer.acceptEULAIfPresent())
					{
						LOG.info(Messages.get("update.userDeclinedEULA"));
						System.exit(-1);
					}
				}
			}

			String osFilter = null;
			// The platform comes from this system property, not from os.name. Its prefix is mapped
			// to the OS names used to filter manifest entries. A missing or unknown value stops
			// the run before any file changes.
			String os = System.getProperty("com.lanteza.wms.native.base");
			if (os != null)
			{
				if (os.startsWith("win"))
					osFilter = UpdateManifestEntry.OS_DEPENDENCY_WINDOWS;
				else if (os.startsWith("linux"))
					osFilter = UpdateManifestEntry.OS_DEPENDENCY_LINUX;
				else if (os.startsWith("osx"))
					osFilter = UpdateManifestEntry.OS_DEPENDENCY_OSX;
				else
				{
					LOG.error(Messages.get("update.unknownOS"));
					System.exit(-1);
				}
			}
			else
			{
				// system not recognized, nothing was uninstalled
				LOG.error(Messages.get("update.unknownOS"));
				System.exit(-1);
			}
			
			LOG.info(String.format(Messages.get("update.detectedOS"), osFilter));
			installer.run(osFilter);
		}
		else
			printUsage();
	}

	
	/* ====================================================================== */
	/**
	 * Determined if the installed version is newer than the update version and prevents the user
	 * from continuing the install/update if that's the case.
	 * 
	 * @param versionFileName Name of file used to determine installed version.
	 * @param updateVersionFileName Name of file used to determine update version.
	 */
	private static void validateUpdateVersionGreaterThanInstalledVersion(String versionFileName, String updateVersionFileName)
	{
		/* Is the WMS major version at least 4? If not, it's too old to upgrade to this version.
		 * If the version cannot be read, the update is stopped.
		 */
		try
		{
			String wowzaVersion = UpdateInstaller.getJarManifestProperty(versionFileName, Attributes.Name.IMPLEMENTATION_VERSION);
			// The dot is escaped because split takes a regex. The first field is read as the major
			// version: "3.5" gives 3 and stops the update. A null attribute throws here and ends
			// the run in the catch below.
			String[] versionBits = wowzaVersion.split("\\.");
			if (versionBits.length >= 0)
			{
				int majorVersion = Integer.parseInt(versionBits[0]);
				if (majorVersion < 4)
				{
					LOG.error(Messages.get("update.oldVersionWMS"));
					System.exit(-1);							// Wowza major version too old
				}
			}
			
			
			int installedBuild = getBuildNumber(versionFileName);
			int updateBuild = getBuildNumber(updateVersionFileName);
			
			if (updateBuild < installedBuild)
			{
				LOG.error(Messages.get("update.installedNewerThanUpdateVersion"));
				LOG.info(String.format(Messages.get("update.installedVersion"), installedBuild));
				LOG.info(String.format(Messages.get("update.updateVersion"), updateBuild));
				System.exit(-1);
			}
		}
		catch (Exception e)
		{
			LOG.warn(Messages.get("update.errorDetectingVersion"));
			LOG.debug(Messages.get("update.debugErrorDetectingVersion"), e);
			System.exit(-1);
		}
	}
	
	/* ====================================================================== */
	/**
	 * Uninstalls the old version prior to installing the update.
	 * 
	 * @param osFilter OS filter to only return applicable entries for the current OS.
	 */
	private void uninstall(String osFilter)
	{
		// verify install version same as uninstall version
		if (!installedVersionSameAsUpdateVersion())
		{
			LOG.error(Messages.get("update.uninstallVersionDoesNotMatch"));
			return;
		}
		
		// Backups are probed as <version>.zip, then <version>-1.zip, <version>-2.zip and so on,
		// stopping at the first missing name. Map key 0 is the unsuffixed file and key n is "-n",
		// so a gap hides any later files.
		String backupDir = installDir+"/"+"updates"+"/"+"backup"+"/";
		String name = backupDir+ReleaseInfo.getVersion()+BackupCreator.BACKUPFILE_EXTENSION;
		File restoreFrom = new File(name);
		Map<Integer, File> indexToFile = new HashMap<Integer, File>();
		int attempt = 0;
		while (restoreFrom.exists())
		{
			LOG.info(String.format(Messages.get("update.detectedBackupFile"), restoreFrom.getName()));
			indexToFile.put(attempt, restoreFrom);
			++attempt;
			name = backupDir+ReleaseInfo.getVersion()+"-"+attempt+BackupCreator.BACKUPFILE_EXTENSION;
			restoreFrom = new File(name);
		}
		
		if (indexToFile.size() == 1)
		{
			try
			{
				LOG.info(String.format(Messages.get("update.restoreFromFile"), indexToFile.get(0).getCanonicalPath()));
				LOG.info(String.format(Messages.get("update.restoreToVersion"), getVersionFromFile(indexToFile.get(0))));
				if (rollback(indexToFile.get(0).getCanonicalPath(), osFilter, true))
				{
					LOG.info(Messages.get("update.restoreComplete"));
				}
			}
			catch (IOException e)
			{
				LOG.error(String.format(Messages.get("update.errorRestoring"), indexToFile.get(0).getAbsolutePath()), e);
			}
		}
		else if (indexToFile.size() > 1)
		{
			try
			{
				restoreFrom = getFileFromUser(indexToFile);
				LOG.info(String.format(Messages.get("update.restoreFromFile"), restoreFrom.getCanonicalPath()));
				LOG.info(String.format(Messages.get("update.restoreToVersion"), getVersionFromFile(restoreFrom)));
				if (rollback(restoreFrom.getCanonicalPath(), osFilter, true))
				{
					LOG.info(Messages.get("update.restoreComplete"));
				}
			}
			catch (IOException e)
			{
				LOG.error(String.format(Messages.get("update.errorRestoring"), restoreFrom.getAbsolutePath()), e);
			}
		}
		else
		{
			LOG.warn(Messages.get("update.noBackupFilesFound"));
		}
	}
	
	/* ====================================================================== */
	/**
	 * Perform the update installation.
	 * 
	 * @param osFilter OS filter to only return applicable entries for the current OS.
	 */
	private void run(String osFilter)
	{
		// If the manifest cannot be read, nothing is done and the process still exits normally.
		if (loadManifest())
		{
			if (isUninstall)
			{
				uninstall(osFilter);
				return;
			}
			
			LOG.info(Messages.get("update.checkVersions"));
			VersionCheck checker = new VersionCheck();
			checker.setOsFilter(osFilter);
			checker.setInstallDir(installDir);
			checker.setManifest(updateManifest);
			// Errors and warnings are logged only at debug level, and no file has been changed at
			// this point.
			if (!checker.checkVersions())
			{
				ArrayList<String> errors = checker.getErrors();
				if (errors != null)
				{
					for(String error : errors)
					{
						LOG.debug("Error: " + error);
					}
				}
				ArrayList<String> warnings = checker.getWarnings();
				if (warnings != null)
				{
					for(String warning : warnings)
					{
						LOG.debug("Warning: " + warning);
					}
				}
				LOG.error(Messages.get("update.failedVersionCheck"));
			}
			
			else
			{
				// The backup is taken before any change; backupFiles ends the process if it fails.
				String backupName = backupFiles(osFilter);
				
				try
				{
					LOG.info(Messages.get("update.updateProceeding"));
					// Copies come before deletes. An exception from either step restores the
					// backup without prompting, and the success steps below are skipped.
					updateOrCreateFiles(osFilter);
					deleteFiles(osFilter);
				}
				catch (Exception e)
				{
					LOG.error(Messages.get("update.cannotComplete"));
					LOG.debug(Messages.get("update.generalError"), e);
					rollback(backupName, osFilter, false);
					return;
				}
				
				// Permissions are applied only after a successful update; a failure here is logged
				// and does not undo anything.
				updateFileOwnerAndPermissions(osFilter);
				
				LOG.info(Messages.get("update.completedSuccessfully"));
				LOG.info(Messages.get("update.dontlosethis").replaceAll("%n",System.getProperty("line.separator"))); // decode %n into line separators
			}
		}
	}

	/* ====================================================================== */
	/**
	 * Calls an OS specific script to update the file owner & permissions of new or updated files.
	 * Setting owner & permissions is left to the platform specific installer scripts.
	 * 
	 * @param osFilter OS filter to only return applicable entries for the current OS.
	 */
	private void updateFileOwnerAndPermissions(String osFilter)
	{
		LOG.info(Messages.get("update.restoreFilePermissions"));
		try
		{
			ProcessBuilder pb = null;
			
			if (osFilter.equals(UpdateManifestEntry.OS_DEPENDENCY_WINDOWS))
			{
				if (new File("updatepermissions.bat").exists())
					pb = new ProcessBuilder("updatepermissions.bat", installDir);
				else
					LOG.error(Messages.get("update.updatePermissionsScriptNotFound"));
			}
			else
			{
				if (new File("updatepermissions.sh").exists())
					pb = new ProcessBuilder("/bin/bash", "updatepermissions.sh", osFilter, installDir);
				else
					LOG.error(Messages.get("update.updatePermissionsScriptNotFound"));
			}
			
			if (pb != null)
			{
				// Merges stderr into stdout so the child has a single output stream.
				pb.redirectErrorStream(true);
				// The scripts are looked up relative to the working directory. start() does not
				// wait for the script, and its exit status and output are never read.
				pb.start();
			}
		}
		catch (IOException e)
		{
			LOG.info(Messages.get("update.restorePermissionsFailed"));
			LOG.debug(Messages.get("update.generalError"), e);
		}
	}

	/* ====================================================================== */
	/**
	 * Rollback (undo) an update installation.
	 * 
	 * @param backupFileName Name of file to use to restore from.
	 * @param osFilter OS filter to only return applicable entries for the current OS.
	 * @param askUser If true, user is asked if they want to try to restore to previous state.
	 * @return True if restore was successful, false otherwise.
	 */
	private boolean rollback(String backupFileName, String osFilter, boolean askUser)
	{
		boolean retVal = true;
		if (askUser && userWantsToAbort())
		{
			LOG.debug(Messages.get("update.userAborted"));
			return false;
		}
		
		try
		{
			// Only "install" entries are removed here, because they may be new files. One that
			// existed before the update has a copy in the backup and is restored below.
			Iterator<UpdateManifestEntry> entries = updateManifest.iteratorByActionAndOS(osFilter, UpdateManifestEntry.ACTION_INSTALL);
			while (entries.hasNext())
			{
				UpdateManifestEntry entry = entries.next();
				String dstFileName = installDir+"/"+entry.getDestination();
				// Try to delete the new file that was installed. The source
				// file may not always be available.
				try
				{
					File dstFile = new File(dstFileName);
					// The result of delete() is ignored, and a failure on one file does not stop
					// the others.
					if (dstFile.exists())
						dstFile.delete();
				}
				catch (Exception e)
				{
					LOG.warn(String.format(Messages.get("update.couldNotRestoreFile"), dstFileName), e);
				}
			}
		
			LOG.info(String.format(Messages.get("update.restoreFromFile"), backupFileName));
			File backupFile = new File(backupFileName);
			
			if (backupFile.exists())
				retVal = restoreFromBackup(backupFile);
			else
			{
				retVal = false;
				LOG.error(Messages.get("update.noBackupFilesFound"));
			}
		}
		catch (Exception e)
		{
			retVal = false;
			LOG.error(Messages.get("update.generalError"), e);
		}
		
		return retVal;
	}
	
	/* ====================================================================== */
	/**
	 * Restore files from a backup file.
	 * 
	 * @param backupFile Backup file with files to restore from.
	 * @return True if all files were restored, false on a read or write error.
	 */
	private boolean restoreFromBackup(File backupFile)
	{
		byte[] buffer = new byte[4096];
		
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(backupFile)))
		{
			ZipEntry ze = zis.getNextEntry();
			while(ze != null)
			{
				String fileName = ze.getName();
				// Entry names are paths relative to the install directory.
				File newFile = new File(installDir+"/"+fileName);
				LOG.debug(String.format(Messages.get("update.restoringFile"), newFile.getCanonicalPath()));
		           
				//create all non-exists folders else you will hit FileNotFoundException for compressed folder
		        new File(newFile.getParent()).mkdirs();
           
		        try (FileOutputStream fos = new FileOutputStream(newFile))
		        {

		        int len;
		        // read() returns only the current entry's bytes and -1 at its end; getNextEntry
		        // then moves to the next entry.
		        while ((len = zis.read(buffer)) > 0)
		        {
		        	fos.write(buffer, 0, len);
		        }
		        }
		        ze = zis.getNextEntry();
			}
			zis.closeEntry();
			zis.close();
			return true;
		}
		catch(IOException ex)
		{
		   LOG.error(String.format(Messages.get("update.errorRestoring"), backupFile.getAbsolutePath()));
		   LOG.debug(Messages.get("update.generalError"), ex);
		}
		return false;
	}
	
	/* ====================================================================== */
	/**
	 * Updates & creates files.
	 * 
	 * @param osFilter OS filter to only return applicable entries for the current OS.
	 * @throws IOException Thrown from update and create operations when error during file copy.
	 */
	private void updateOrCreateFiles(String osFilter) throws IOException
	{
		// update files that already exist or are required
		List<String> actionFilters = new ArrayList<String>()
		{{
			add(UpdateManifestEntry.ACTION_INSTALL);
			add(UpdateManifestEntry.ACTION_UPDATE);
		}};
		
		// iterate over a filtered list of updates or requires
		Iterator<UpdateManifestEntry> entries = updateManifest.iteratorByActionAndOS(osFilter, actionFilters);
		while (entries.hasNext())
		{
			UpdateManifestEntry entry = entries.next();
			String srcFileName = sourceDir+"/"+entry.getSourceFile();
			String dstFileName = installDir+"/"+entry.getDestination();
			File srcFile = new File(srcFileName);
			File dstFile = new File(dstFileName);
			
			// only update if it exists or is required
			if (!dstFile.exists() && !entry.getRequired())
				continue;
			
			LOG.debug(String.format(Messages.get("update.updatingFile"), entry.getDestination()));
			// A missing source is only logged at debug level; the copy is still attempted.
			if (! srcFile.exists())
				LOG.debug(String.format(Messages.get("update.sourceFileNotFound"), srcFileName));
			
			FileUtil.copyFile(srcFile,dstFile);
		}
	}

	/* ====================================================================== */
	/**
	 * Deletes files per manifest update actions.
	 * 
	 * @param osFilter OS filter to only return applicable entries for the current OS.
	 * @throws IOException Thrown when error during file delete.
	 */
	private void deleteFiles(String osFilter) throws IOException
	{
		// Delete entries having delete action and the correct OS
		Iterator<UpdateManifestEntry> entries = updateManifest.iteratorByActionAndOS(osFilter, UpdateManifestEntry.ACTION_DELETE);
		while (entries.hasNext())
		{
			UpdateManifestEntry entry = entries.next();
			LOG.debug(String.format(Messages.get("update.deleteFile"), entry.getDestination()));
			String dstFileName = installDir+"/"+entry.getDestination();
			File dstFile = new File(dstFileName);
			// A file that is already absent counts as deleted. A failed delete throws so that
			// run() rolls back.
			if (dstFile.exists() && !dstFile.delete())
			{
				LOG.error(String.format(Messages.get("update.cannotDeleteFile"), dstFileName));
				// stop updating if we can't delete a file
				throw new IOException("Cannot delete: " + dstFileName);
			}
		}
	}

	/* ====================================================================== */
	/**
	 * Creates a backup of existing files before starting.
	 * 
	 * @param osFilter OS filter to only return applicable entries for the current OS.
	 * @return Name of backup file created.
	 */
	private String backupFiles(String osFilter)
	{
		LOG.info(Messages.get("update.creatingBackup"));
		
		// backup files that will be deleted or updated
		List<String> actionFilters = new ArrayList<String>()
		{{
			// Only files that will be overwritten or removed are backed up. An "install" entry is
			// backed up only when its destination already exists; rollback removes the installed
			// file and then restores that copy.
			add(UpdateManifestEntry.ACTION_DELETE);
			add(UpdateManifestEntry.ACTION_UPDATE);
			add(UpdateManifestEntry.ACTION_INSTALL);
		}};
		Iterator<UpdateManifestEntry> entries = updateManifest.iteratorByActionAndOS(osFilter, actionFilters);
		List<UpdateManifestEntry> backupFiles = new ArrayList<UpdateManifestEntry>();
		while (entries.hasNext())
		{
			UpdateManifestEntry entry = entries.next();
			backupFiles.add(entry);
		}
		BackupCreator backup = new BackupCreator(backupFiles, installDir, ReleaseInfo.getVersion());
		if (!backup.backup())
		{
			LOG.error(Messages.get("update.backupFailed"));
			// The process ends here, before any file is touched, so the installation is never
			// modified without a backup to restore from.
			System.exit(-1);
		}
		
		return backup.getBackupFileName();
	}

	
	/* ====================================================================== */
	/**
	 * Loads the update manifest.
	 * 
	 * @return True if manifest loaded successfully, false otherwise.
	 */
	private boolean loadManifest()
	{
		boolean retVal = false;
		// The manifest is a classpath resource at the root, not a file under sourceDir.
		InputStream inStream = UpdateInstaller.class.getResourceAsStream(UPDATE_MANIFEST_FILENAME);

		try
		{
			updateManifest = UpdateManifest.readManifest(inStream);
			retVal = true;
		}
		catch (JsonParseException e)
		{
			updateManifest = null;
			LOG.error(Messages.get("update.manifestError"), e);
		}
		catch (JsonMappingException e)
		{
			updateManifest = null;
			LOG.error(Messages.get("update.manifestError"), e);
		}
		catch (IOException e)
		{
			updateManifest = null;
			LOG.error(Messages.get("update.manifestError"), e);
		}

		return retVal;
	}

	/**
	 * Configure log4j so we may see error and debugging statements
	 */
	private static void configureLogging()
	{
		try
		{
			Properties prop = new Properties();
			// The name has no leading slash, so it resolves inside this class's package. If the
			// resource is missing, the null stream makes load throw, and the basic console
			// configuration is used instead.
			prop.load(UpdateInstaller.class.getResourceAsStream("log4j.properties"));
	    	PropertyConfigurator.configure(prop);
		}
		catch(Exception e)
		{
			BasicConfigurator.configure();
		}
	}

	/* ====================================================================== */
	/**
	 * Prints command-line usage to console.
	 */
	public static void printUsage()
	{
		String ver = "";
		try
		{
			// Every manifest on the classpath is read, and the last one read sets ver; getValue
			// gives null when the attribute is absent.
			Enumeration<URL> resEnum = Thread.currentThread().getContextClassLoader().getResources(JarFile.MANIFEST_NAME);
			while (resEnum.hasMoreElements())
			{
				try
				{
					URL url = resEnum.nextElement();
					InputStream is = url.openStream();
					if (is != null)
					{
						Manifest manifest = new Manifest(is);
						Attributes mainAttribs = manifest.getMainAttributes();
						ver = mainAttribs.getValue("Specification-Version");
						is.close();
					}
				}
				catch (Exception e)
				{
					// Silently ignore wrong manifests on classpath
				}
			}
		}
		catch (Exception e)
		{
			ver = "";
		}
		
		System.out.println(String.format(Messages.get("usage"), ver));
	}

	/* ====================================================================== */
	/**
	 * Get the Wowza Media Server install directory.
	 * 
	 * @return Installation directory as string.
	 */
	public String getInstallDir()
	{
		return installDir;
	}

	/**
	 * Set the Wowza Media Server install directory.
	 * 
	 * @param path Installation directory as string.
	 */
	public void setInstallDir(String path)
	{
		// Backslashes become forward slashes so the paths joined with "/" elsewhere stay
		// consistent.
		installDir = path.replaceAll("\\\\", "/");
	}

	/* ====================================================================== */
	/**
	 * Gets the directory containing the update files.
	 * 
	 * @return Source directory as string.
	 */
	public String getSourceDir()
	{
		return sourceDir;
	}

	/**
	 * Sets the directory containing the update files.
	 * 
	 * @param path Source directory as string.
	 */
	public void setSourceDir(String path)
	{
		// No normalization here; main applies it before calling.
		sourceDir = path;
	}

	/* ====================================================================== */
	/**
	 * Sets flag to signal this is an uninstall.
	 * 
	 * @param uninstall True if an uninstall, otherwise false.
	 */
	public void setUninstall(boolean uninstall)
	{
		LOG.debug("uninstall set to: " + uninstall);
		isUninstall = uninstall;
	}
	
	/**
	 * Are we doing an uninstall instead of an install?
	 * 
	 * @return True if an uninstall, otherwise false.
	 */
	public boolean isUninstall()
	{
		return isUninstall;
	}

	/* ====================================================================== */
	/**
	 * Ask the user whether to abort.
	 * 
	 * @return True to abort the installation, false to continue the installation.
	 */
	private boolean userWantsToAbort()
	{
		LOG.info(Messages.get("update.continuePrompt"));
		return !yesNo();
	}

	
	/**
	 * Get yes or no response from user.
	 * 
	 * @return True for 'yes', false for anything else.
	 */
	private boolean yesNo()
	{
		// next() reads one whitespace-delimited token. Only y or yes in any letter case counts as
		// yes. End of input counts as no.
		Scanner scanner = new Scanner(System.in);
		if (scanner.hasNext())
		{
			String line = scanner.next();
			if (line.matches("([yY])|([yY][eE][sS])"))
				return true;
			return false;
		}
		return false;
	}

	
	/**
	 * Display any applicable notices file.
	 */
	private void displayNotices()
	{
		displayFile(NOTICES_TXT_FILENAME);
		LOG.info(Messages.get("update.pausePrompt"));
		readLine();
	}

	/**
	 * Reads a line of input from the console.
	 * 
	 * @return String of line read.
	 */
	private String readLine()
	{
		// Returns null at end of input or on a read error.
		if (null != console)
			return console.readLine();
		else
		{
	        // System.console() may be null; therefore, use an alternative
        	BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            try
            {
				return reader.readLine();
			}
            catch (IOException e)
            {
            	LOG.error("Error reading from console", e);
			}
		}
		return null;
	}


	/**
	 * Ask the user to accept an applicable EULA.
	 * 
	 * @return True of if the user has accepted or no EULA exists in the package.
	 */
	private boolean acceptEULAIfPresent()
	{
		if (displayFile(EULA_TXT_FILENAME))
		{
			LOG.info(Messages.get("update.acceptEula"));
			return yesNo();
		}
		// A missing EULA counts as accepted. displayFile also returns false on a read error, so
		// that case is accepted as well.
		return true;
	}

	/**
	 * Display a generic notices file if it exists in the classpath.
	 * 
	 * @param file File to display.
	 * @return True if the file was found and displayed, otherwise false.
	 */
	private boolean displayFile(String file)
	{
		try
		{
			InputStream inStream = UpdateInstaller.class.getResourceAsStream(file);
			if (inStream == null)
			{
				LOG.debug("No notices to display");
				return false;
			}
			InputStreamReader reader = new InputStreamReader(inStream, "UTF-8");
			BufferedReader br = new BufferedReader(reader);
			int outcount=0;
			// Pauses after every 25 lines: the count is checked after incrementing. ready() ends
			// the loop once no more data is immediately available.
			while(br.ready())
			{
				LOG.info(br.readLine());
				++outcount;
				if (outcount > 24)
				{
					LOG.info(Messages.get("update.pausePrompt"));
					readLine();
					outcount = 0;
				}
			}
			br.close();
			return true;
		}
		catch(Exception e)
		{
			LOG.error("Error displaying file "+file, e);
		}
		return false;
	}
	
	private void createManifest()
	{
		// The config and output files are resolved against the working directory.
		File configFile = new File("ManifestBuilderConfig.json");
		ManifestBuilderConfig config = ManifestBuilderConfig.loadConfig(configFile);
		
		File manifestFile = new File("updatemanifest.umf");
		File srcDir = new File(installDir);
		if (!srcDir.exists())
		{
			try
			{
				System.out.println("Install doesn't exists: " + srcDir.getCanonicalPath());
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return;
		}
		
		try
		{
			UpdateManifest newMF = ManifestBuilder.buildManifest(srcDir, config);

			// When a manifest is already packaged, entries are merged. Entries found both there
			// and in the install directory become "update", those only in the install directory
			// become "install", and those only in the old manifest become "delete".
			if (loadManifest())
			{
				// A clone is used so that removals do not alter updateManifest while it is being
				// iterated.
				UpdateManifest currMF = (UpdateManifest) updateManifest.clone();
				UpdateManifest installDirMF = newMF;
				newMF = new UpdateManifest();

				// update
				for(UpdateManifestEntry entry : updateManifest)
				{
					if (installDirMF.contains(entry))
					{
						entry.setAction(UpdateManifestEntry.ACTION_UPDATE);

						newMF.addManifestEntry(entry);
						installDirMF.removeEntry(entry);
						currMF.removeEntry(entry);		// leave deletes
					}
				}

				// install/new
				for(UpdateManifestEntry entry : installDirMF)
				{
					entry.setAction(UpdateManifestEntry.ACTION_INSTALL);
					// Minimum versions are cleared on new "install" and "delete" entries.
					entry.setMinimumVersion(null);
					newMF.addManifestEntry(entry);
					
					System.out.println("Changed to Install: "+entry);
				}
				
				// current extra files to delete
				for(UpdateManifestEntry entry : currMF)
				{
					entry.setAction(UpdateManifestEntry.ACTION_DELETE);
					entry.setMinimumVersion(null);
					newMF.addManifestEntry(entry);
					
					System.out.println("Added for Delete: "+entry);
				}
			}
			
			newMF.writeManifest(manifestFile);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private File getFileFromUser(Map<Integer, File> indexToFile)
	{
		//If we found multiple entries we need to ask the user to choose the version to update to.
		List<Integer> indices = new ArrayList<Integer>(indexToFile.keySet());
		// HashMap key order is unspecified, so the keys are sorted to list the backups in probe
		// order.
		Collections.sort(indices);
		for (Integer idx : indices)
		{
			File fname = indexToFile.get(idx);
			String version = getVersionFromFile(fname);
			// Choices are shown 1-based. Entering 2 picks map key 1, which is <version>-1.zip.
			LOG.info(String.format("%d: %s ( %s )", idx + 1, version, fname.getName()));
		}
		LOG.info(String.format(Messages.get("backup.selectFileToUse"), indices.size()));

		while(true)
		{
			try
			{
				String resp = readLine();
				// "q" or end of input ends the process. Anything that is not a number in range is
				// caught or ignored, and the prompt repeats.
				if (resp == null || resp.equalsIgnoreCase("q"))
				{
					LOG.info(Messages.get("update.userAborted"));
					System.exit(-1);
				}
				int idx = Integer.parseInt(resp);
				if (idx <= indices.size() && idx > 0)
					return indexToFile.get(idx - 1);
			}
			catch (Exception e)
			{
				LOG.debug("User entered invalid selection", e);
			}
		}
	}
	
	private String getVersionFromFile(File backupFile)
	{
		if (backupFile.exists() && backupFile.isFile())
		{
			String version = "Not found";
			try (ZipFile zip = new ZipFile(backupFile))
			{
				Enumeration<? extends ZipEntry> zipE = zip.entries();
				while(zipE.hasMoreElements())
				{
					ZipEntry ze = zipE.nextElement();
					// Uses the first entry whose path ends with the bootstrap jar path. "Not
					// found" is returned if the zip has none.
					if (!ze.getName().endsWith(WMS_VERSION_JAR)) continue;
					
					JarInputStream jarIn = new JarInputStream(zip.getInputStream(ze));
					
					Manifest fileMan = jarIn.getManifest();
					Attributes fileAtr = fileMan.getMainAttributes();
					
					version = UpdateInstaller.toVersionString(fileAtr.getValue(Attributes.Name.SPECIFICATION_TITLE),
							fileAtr.getValue(Attributes.Name.SPECIFICATION_VERSION),
							fileAtr.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
					jarIn.close();
					LOG.debug(String.format("Read version %s from file %s", version, backupFile));
					break;
				}
				zip.close();
				return version;
			}
			catch(IOException ex)
			{
			   LOG.error(String.format(Messages.get("update.errorReadingFileVersion"), backupFile.getAbsolutePath()));
			   LOG.debug("IOException", ex);
			}
		}
		else
		{
			LOG.error(Messages.get("backup.badBackupFile"));
		}
		// "Unknown" covers a missing file, a non-file path, or a read error.
		return "Unknown";
	}
	
	public static String toVersionString(String specTitle, String specVersion, String implVersion)
	{
		// ("Server", "4.8", "12345") gives "Server 4.8 - Build 12345"; a null attribute prints as
		// "null".
		return String.format("%s %s - Build %s", specTitle, specVersion, implVersion);
	}
	
	private boolean installedVersionSameAsUpdateVersion()
	{
		LOG.debug(Messages.get("update.verifyVersions"));
		// Distinct placeholders keep the two versions unequal if reading fails, and failure
		// returns false.
		String installedVersion="install";
		String updateVersion="update";
		String versionFileName = installDir +"/"+WMS_VERSION_JAR;
		try
		{
			installedVersion = UpdateInstaller.getVersionString(versionFileName);
			LOG.debug(String.format(Messages.get("update.installedVersion"), installedVersion));
			
			// Reassigned before reading so the error message names the jar that failed.
			versionFileName = sourceDir +"/"+WMS_VERSION_JAR;
			updateVersion = UpdateInstaller.getVersionString(versionFileName);
			LOG.debug(String.format(Messages.get("update.updateVersion"), updateVersion));
			return installedVersion.equals(updateVersion);
		}
		catch (Exception e)
		{
			LOG.error(Messages.get("update.failedVersionCheck"));
			LOG.error(String.format(Messages.get("update.errorReadingFileVersion"), versionFileName));
		}
		return false;
	}
		
	public static String getVersionString(String versionFileName) throws IOException
	{
		// read version from the jar's manifest
		JarFile instJar = new JarFile(versionFileName);
		Manifest mf = instJar.getManifest();
		Attributes fileAtr = mf.getMainAttributes();
		String version = UpdateInstaller.toVersionString(fileAtr.getValue(Attributes.Name.SPECIFICATION_TITLE),
									fileAtr.getValue(Attributes.Name.SPECIFICATION_VERSION),
									fileAtr.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
		instJar.close();
		return version;
	}
	
	public static int getBuildNumber(String versionFileName) throws IOException
	{
		// If the attribute is missing or not a plain decimal number, the result is
		// Integer.MAX_VALUE. For the installed jar this makes any numeric update build compare as
		// older and stops the update. For the update jar it always passes the check.
		int buildNumber = Integer.MAX_VALUE;
		try
		{
			// Radix 10: "12345" gives 12345. A null attribute also throws NumberFormatException
			// and falls back to the default above.
			buildNumber = Integer.parseInt(getJarManifestProperty(versionFileName, Attributes.Name.IMPLEMENTATION_VERSION), 10);
		}
		catch(NumberFormatException e)
		{
			LOG.error(String.format(Messages.get("update.errorReadingFileVersion"), versionFileName), e);
		}
		return buildNumber;
	}
	
	/**
	 * Gets a property from a jar's manifest file.
	 * @param jarFilename JAR file to read the manifest from.
	 * @param property Attribute name of property to read.
	 * @return Value of the property, or null if not present.
	 * @throws IOException Thrown when the JAR file cannot be read.
	 */
	public static String getJarManifestProperty(String jarFilename, Attributes.Name property) throws IOException
	{
		String retVal = null;
		JarFile instJar = new JarFile(jarFilename);
		Manifest mf = instJar.getManifest();
		Attributes fileAtr = mf.getMainAttributes();
		// Returns null when the attribute is absent.
		if (fileAtr.containsKey(property))
			retVal = fileAtr.getValue(property);
		instJar.close();
		return retVal;
	}
}
