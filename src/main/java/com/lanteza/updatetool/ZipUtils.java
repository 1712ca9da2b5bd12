/*
 * Zips every regular file under a directory tree into one archive. Entry names are relative to the
 * source directory or, optionally, prefixed with its last path element. buildZipList collects
 * those names recursively, and zipDirectory reopens each one from a base path matched to the
 * prefix.
 */
package com.lanteza.updatetool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class ZipUtils {
	
	private static final Logger LOG = Logger.getLogger(ZipUtils.class);

	/**
	 * Defaults to including the source directory's own name in each entry path.
	 */
	public static boolean zipDirectory(final String srcDir, final String destDir, final String zipFileName) {
		return zipDirectory(srcDir, destDir, zipFileName, true);
	}

	public static boolean zipDirectory(final String srcDir, final String destDir, final String zipFileName, final boolean includeParentDirInName) {
        boolean retVal = false;
        List<String> zipFileList = null;
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        FileInputStream in = null;
        
        try {
			File srcFile = new File(srcDir);
			if (srcFile.exists() && srcFile.isDirectory()) {
				String rootDir = null;
				// Backslashes become forward slashes so the last-separator search also works on
				// Windows-style paths.
				final String temp = srcDir.replaceAll("\\\\", "/");
				if (includeParentDirInName) {
					final int start = temp.lastIndexOf("/");
					if (start >= 0 && start < temp.length()) {
						rootDir = temp.substring(start + 1, temp.length());
					}
				}
		    	zipFileList = buildZipList(srcFile, rootDir);
				// Directories add no entries, so a tree with no regular files yields false and no
				// archive.
				if (zipFileList != null && zipFileList.size() > 0) {
					File test = new File(destDir);	// make sure output dir exists
					if (!test.exists())
						test.mkdirs();
			    	fos = new FileOutputStream(destDir + "/" + zipFileName);
			    	zos = new ZipOutputStream(fos);
					byte[] buff = new byte[1024];
					// Without a prefix the read base is the source directory; with one it is its
					// parent, e.g. C:/tmp/data gives entry data/a.txt read from C:/tmp.
					if (rootDir == null)
						rootDir = temp;
					else
						rootDir = temp.substring(0, temp.lastIndexOf("/"));
					int len;
					for (String file : zipFileList) {
			    		LOG.debug("Adding file " + file);
			    		ZipEntry ze = new ZipEntry(file);
			    		// putNextEntry closes the previous entry, so only the last needs
			    		// closeEntry in the finally block.
			    		zos.putNextEntry(ze);
			    		in = new FileInputStream(rootDir + "/" + file);
			    		while ((len = in.read(buff)) > 0) {
			    			zos.write(buff, 0, len);
			    		}
			    		in.close();
			    		in = null;
					}
		            retVal = true;
				}
			}
		} catch (Exception e) {
			LOG.error(String.format(Messages.get("zipUtils.error"), srcDir, destDir + "/" + zipFileName), e);
		} finally {
    		// Close failures are swallowed so each stream still gets closed and the result is
    		// unchanged.
    		try {
    			if (zos != null) {
    				zos.closeEntry();
    				zos.close();
    			}
    		} catch (Exception e) {
    		}
            try { 
    			if (fos != null)
            		fos.close();
            } catch (Exception e) {
            }
            try { 
    			if (in != null)
            		in.close();
            } catch (Exception e) {
            }	
        }
        return retVal;
	}
	
	
	/**
	 * Recursion extends the prefix with each subdirectory name, so with no prefix sub/b.txt is
	 * listed for file b.txt in subdirectory sub.
	 */
	private static List<String> buildZipList(final File srcDir, final String rootDir) {
		List<String> fileList = new ArrayList<String>();
		final String[] files = srcDir.list();
		if (files != null) {
			for (final String file : files) {
				File temp = new File(srcDir.getAbsoluteFile() + "/" + file);
				if (temp.isFile()) {
					final String name = (rootDir == null ? "" : rootDir + "/") + temp.getName();
					fileList.add(name);
				} else {
					fileList.addAll(buildZipList(temp, (rootDir == null ? "" : rootDir + "/") + temp.getName()));
				}
			}
		}
		return fileList;
	}

}
