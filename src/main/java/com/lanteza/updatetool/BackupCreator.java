/*
 * Backs up the installed files listed by manifest entries into a zip archive under the install
 * home's updates/backup folder. backup() picks an unused archive name, makes a temporary
 * directory, copies the existing listed files into it by relative path, zips it and deletes it.
 * Each step runs only if the one before it succeeded. outputName is changed in place, so
 * getBackupFileName gives the final path only after backup() has run.
 */
package com.lanteza.updatetool;

import com.lanteza.updatetool.manifest.UpdateManifestEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BackupCreator {
	
	
	private static final Logger LOG = Logger.getLogger(BackupCreator.class);

	
	public final static String BACKUPFILE_EXTENSION = ".zip";

	/**
	 * Filled by copying the constructor's list, so later changes to the caller's list don't change
	 * what is backed up.
	 */
	private final List<UpdateManifestEntry> filesToBackup = new ArrayList<UpdateManifestEntry>();
	/**
	 * Stays null if backup() fails before a temporary directory exists, which the cleanup check
	 * relies on.
	 */
	private File backupDir;
	private final String installHome, outputDir;
	private String outputName;
	
	public BackupCreator(List<UpdateManifestEntry> filesToBackup, String installHome, String outputName) 
	{
		this.filesToBackup.addAll(filesToBackup);
		this.installHome = installHome;
		this.outputName = outputName;
		// Ends in a slash, which getBackupFileName relies on when it appends outputName directly.
		this.outputDir = installHome + "/" + "updates" + "/" + "backup" + "/";
	}
 
	/**
	 * Perform the file backup
	 */
	public boolean backup() {
		boolean success = false;
		try {
			File backupFile = new File(outputDir + "/" + outputName + BACKUPFILE_EXTENSION);
			// Numbered names are tried from 1 upward: with name.zip and name-1.zip present, the
			// loop stops at name-2.zip and outputName becomes name-2.
			if (backupFile.exists())  {
				int attempt = 0;
				do {
					attempt++;
					backupFile = new File(outputDir + "/" + outputName + "-" + attempt + BACKUPFILE_EXTENSION);
				} while (backupFile.exists());
				outputName += "-" + attempt;
			}
			// From here outputName carries the extension, as zipBackupDirectory and
			// getBackupFileName expect.
			outputName += BACKUPFILE_EXTENSION;

			LOG.debug("Attempting to create temporary backup directory");
			success = createBackupDirectory();
			LOG.debug("Created temporary backup directory " + backupDir);

			if (success) {
				success = copyFilesToBackupDirectory(backupDir.getAbsolutePath());
				if (!success) {
					LOG.error(Messages.get("backupCreator.errorCopyingToBackupDir"));
				}
			}
			LOG.debug("Zipping backup directory");
			if (success) {
				success = zipBackupDirectory(backupDir.getAbsolutePath(), outputDir, outputName);
				if (!success) {
					LOG.error(Messages.get("backupCreator.errorCreatingZipArchive"));
				}
			}
			// Runs even after a failed copy or zip so the temporary directory is removed; a failed
			// delete only warns and leaves the result unchanged.
			if (backupDir != null) {
				if (!deleteBackupDirectory()) {
					LOG.warn(String.format(Messages.get("backupCreator.errorDeletingTempBackupDir"), backupDir));
				}
			}
			
			if (success)
				LOG.info(String.format(Messages.get("backupCreator.success"), backupFile.getCanonicalPath()));
			
		} catch (Exception e) {
			// Any unexpected exception becomes a false result instead of reaching the caller.
			LOG.error(Messages.get("update.backupFailed"), e);
			success = false;
		}
		return success;
	}
	
	
	/**
	 * Makes a directory in the temporary location  
	 */
	private boolean createBackupDirectory() throws IOException {
		boolean result = true;
		try {
			// createTempFile reserves a unique name; deleting that file and making a directory at
			// the same path reuses the name for a directory.
			backupDir = File.createTempFile("temp", Long.toString(System.nanoTime()));
			result = backupDir.delete();
			if (result) {
				result &= backupDir.mkdir();
			}
		} catch (Exception e) {
			LOG.debug(Messages.get("update.backupFailed"), e);
			result = false;
		}
		return result;
	}

	/**
	 * Copy all backup files to the temporary backup directory 
	 */
	private boolean copyFilesToBackupDirectory(final String backupDir)
			throws IOException {
		boolean success = true;
		try {
			// Each destination is a path relative to the install home and is rebuilt under the
			// temporary directory, so the zip keeps the install layout.
			for (UpdateManifestEntry file : filesToBackup ) {
				File srcFile = new File(installHome + "/" + file.getDestination());
				// Files absent from the install home are skipped without failing; a missing
				// required entry is only logged at debug level.
				if(srcFile.exists()) {
					File dstFile = new File(backupDir + "/" + file.getDestination());
					File dstDir = new File(dstFile.getParent());
					if (!dstDir.exists()) {
						success &= dstDir.mkdirs();
					}
					success &= FileUtil.copyFile(srcFile, dstFile);
					// The first failed mkdirs or copy ends the loop with false.
					if (!success)
						return success;
					LOG.debug("Copied " + srcFile + " from " + installHome + " to backup directory");
				} else if (file.getRequired()) {
					LOG.debug(String.format(Messages.get("backupCreator.missingSourceFile"), file.getDestination()));
				}
			}
		} catch (Exception e) {
			LOG.error(Messages.get("update.backupFailed"), e);
			success = false;
		}
		return success;
	}
	
	
	/**
	 * Zip up backed up files
	 */
	private boolean zipBackupDirectory(String srcDir, String outputDir, String outputName)
			throws IOException {
		boolean result = false;
		try {
			// Passing false keeps the temporary directory's own name out of entry paths.
			result = ZipUtils.zipDirectory(srcDir, outputDir, outputName, false);
		} catch (Exception e) {
			LOG.error(String.format(Messages.get("backupCreator.cannotZipFiles"), srcDir, outputDir + "/" + outputName));
		}
		return result;
	}
	
	
	/**
	 * Delete temporary backup directory.
	 */
	private boolean deleteBackupDirectory() throws IOException {
		return deleteDirectory(backupDir);
	}
	/**
	 * Deletes depth-first; only the final delete of path sets the result, so an undeletable inner
	 * file shows up as that delete failing.
	 */
	private static boolean deleteDirectory(File path) {
		if( path.exists() ) {
			File[] files = path.listFiles();
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		return( path.delete() );
	}
	
	public String getBackupFileName() {
		return outputDir + outputName;
	}
}
