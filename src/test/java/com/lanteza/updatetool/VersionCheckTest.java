/*
 * Builds a manifest whose entries each point at their own jar in a temporary install folder, then
 * asks VersionCheck whether the installed implementation versions meet each entry's minimum.
 * expect adds one entry and, unless implVersion is null, the jar it names. check wires the install
 * folder, the manifest and the linux OS filter into a new checker, and the tests then count its
 * errors and warnings.
 */
package com.lanteza.updatetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.updatetool.manifest.UpdateManifest;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionCheckTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private UpdateManifest manifest = new UpdateManifest();
	private int jars;

	private void expect(String action, String implVersion, String minimumVersion) throws Exception
	{
		// The pre-increment numbers the jars 1.jar, 2.jar and so on, so every entry gets its own
		// file.
		String name = "lib/" + ++jars + ".jar";
		if (implVersion != null)
			UpdateInstallerTest.makeJar(new File(temp.getRoot(), name), "1", implVersion);
		manifest.addManifestEntry(UpdateInstallerTest.entry(action, name, minimumVersion));
	}

	private VersionCheck check()
	{
		VersionCheck checker = new VersionCheck();
		checker.setInstallDir(temp.getRoot().getPath());
		checker.setManifest(manifest);
		checker.setOsFilter("linux");
		return checker;
	}

	@Test
	public void installedVersionsMeetingTheirMinimumPass() throws Exception
	{
		expect("update", "10", "9");				// whole numbers compare as numbers
		expect("update", "4.1", "4.0.6");			// a higher part decides
		expect("update", "4.0.6.01", "4.0.6");
		expect("delete", "4.0.6", "4.0.6");
		expect("update", "4.0", null);
		expect("install", "1.0", "2.0");			// install entries are not checked
		expect("update", null, "4.0.6");			// a missing file only warns
		VersionCheck checker = check();
		assertTrue(String.valueOf(checker.getErrors()), checker.checkVersions());
		assertEquals(1, checker.getWarnings().size());
	}

	@Test
	public void olderInstalledVersionsFail() throws Exception
	{
		expect("update", "4.0.5", "4.0.6");
		expect("delete", "9", "10");
		// A non-numeric part such as beta fails against 4.0.6, which makes three errors together
		// with the two lower versions above.
		expect("update", "4.0.beta", "4.0.6");
		VersionCheck checker = check();
		assertFalse(checker.checkVersions());
		assertEquals(String.valueOf(checker.getErrors()), 3, checker.getErrors().size());
	}
}
