package com.lanteza.updatetool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

	/**
	 * Copies src's bytes over dst, creating dst's missing parent directories. A missing or
	 * unreadable src throws IOException.
	 */
	public static boolean copyFile(File src, File dst) throws IOException {
		File dstDir = dst.getAbsoluteFile().getParentFile();
		if (dstDir != null && !dstDir.exists())
			dstDir.mkdirs();
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}
}
