/*
 * Checks that installed jar and war files meet the minimum versions of manifest entries whose
 * action is update or delete for the configured OS filter. A caller sets the install directory,
 * manifest and OS filter, runs checkVersions, then reads the error and warning lists. A file below
 * its minimum, or any exception on an entry, adds an error. A listed file that doesn't exist adds
 * only a warning.
 */
package com.lanteza.updatetool;

import com.lanteza.updatetool.manifest.UpdateManifest;
import com.lanteza.updatetool.manifest.UpdateManifestEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class VersionCheck {

	private String installDir;
	private UpdateManifest manifest;
	/**
	 * Both lists stay null until the first add, so the getters may return null; they are never
	 * cleared, so repeated checkVersions calls keep earlier entries.
	 */
	private ArrayList<String> errors;
	private ArrayList<String> warnings;
	private String osFilter;
	
	
	private void addError(String error) {
		if (errors == null)
			errors = new ArrayList<>();
		errors.add(error);
	}

	private void addWarning(String warning) {
		if (warnings == null)
			warnings = new ArrayList<>();
		warnings.add(warning);
	}
	
	public boolean checkVersions() {
		boolean retVal = true;
		ArrayList<String> actionFilters = new ArrayList<>();
		actionFilters.add(UpdateManifestEntry.ACTION_UPDATE);
		actionFilters.add(UpdateManifestEntry.ACTION_DELETE);
		Iterator<UpdateManifestEntry> itr = manifest.iteratorByActionAndOS(osFilter, actionFilters);
		while (itr.hasNext()) {
			try {
				UpdateManifestEntry entry = itr.next();
				File file = new File(installDir + File.separator + entry.getDestination());
				if (file.exists()) {
					// Only jar and war names, matched case-insensitively, are version-checked;
					// other existing files pass.
					if (file.getName().toLowerCase().endsWith(".jar")
							|| file.getName().toLowerCase().endsWith(".war")) {
						String impVer = getJarOrWarFileVersion(file);
						if (!checkVersion(entry.getMinimumVersion(), impVer))
							addError(String.format(Messages.get("versionCheck.incorrectVersion"), file.getCanonicalPath(), impVer, entry.getMinimumVersion()));
					}
				} else {
					addWarning(String.format(Messages.get("update.fileNotFound"), file.getCanonicalPath()));
				}
			} catch (Exception e) {
				addError("checkVersions() Unexpected error: " + e);
			}
		}
		// False exactly when at least one error has ever been added.
		if (errors != null)
			retVal = false;
		return retVal;
	}

	/**
	 * Reads Implementation-Version from the archive's main manifest attributes; a missing
	 * manifest, a missing attribute or an unreadable file all give null.
	 */
	public static String getJarOrWarFileVersion(File file) {
		String retVal = null;
		try (JarFile jar = new JarFile(file)) {
			Manifest fileMan = jar.getManifest();
			Attributes fileAtr = fileMan.getMainAttributes();
			retVal = fileAtr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		} catch (Exception e) {
			retVal = null;
		}
		return retVal;
	}

	/**
	 * Compares one version string with another.  If both are integers, compares as numbers.  If both have periods, compares part by part.
	 * @param minimumVersion
	 * @param currentVersion
	 * @return true if version is greater than or equal to minimum
	 */
	private boolean checkVersion(String minimumVersion, String currentVersion) {
		boolean retVal = false;
		if (minimumVersion == null) {
			retVal = true;
		} else {
			try {
				// Whole-number strings compare numerically, e.g. minimum 12 and current 15 passes;
				// if either fails to parse, the dotted comparison below runs.
				Long minVer = Long.parseLong(minimumVersion);
				Long curVer = Long.parseLong(currentVersion);
				if (minVer <= curVer)
					retVal = true;
			} catch (Exception e) {
				String[] minVer = minimumVersion.split("\\.");
				String[] curVer = currentVersion.split("\\.");
				// Only as many parts as the shorter version has are compared, so minimum 4.0.6
				// against current 4.0 passes.
				int dots = Math.min(minVer.length, curVer.length);
				// Parts compare left to right: 4.0.6 against 4.1.0 passes at the second part, 4.2
				// against 4.1.9 fails there.
				for (int idx=0; idx<dots;idx++) {
					retVal = true;
					try {
						int minDigit = Integer.parseInt(minVer[idx]);
						int curDigit = Integer.parseInt(curVer[idx]);
						if (minDigit > curDigit) {
							retVal = false;
							break;
						}
						// a higher part decides; lower parts no longer matter
						if (minDigit < curDigit)
							break;
					} catch (Exception ex) {
						// A non-numeric part ends the comparison, which then passes only if the
						// two full strings are equal.
						if (!minimumVersion.equals(currentVersion))
							retVal = false;
						break;
					}
				}
			}
		}
		return retVal;
	}
	
	public String getInstallDir() {
		return installDir;
	}

	public void setInstallDir(String installDir) {
		this.installDir = installDir;
	}

	public UpdateManifest getManifest() {
		return manifest;
	}

	public void setManifest(UpdateManifest manifest) {
		this.manifest = manifest;
	}

	public String getOsFilter() {
		return osFilter;
	}

	public void setOsFilter(String osFilter) {
		this.osFilter = osFilter;
	}

	public ArrayList<String> getErrors() {
		return errors;
	}

	public ArrayList<String> getWarnings() {
		return warnings;
	}
}
