/*
 * Lays out an install folder holding the older jars, with an update package beside it, and drives
 * the update tool as a child process. Each test writes an update manifest into the tool folder
 * through UpdateManifest. It then runs the tool with arguments and scripted answers through
 * runTool, checks the captured console output, and reads back the installed jars' versions through
 * VersionCheck. The temporary folder is new for each test, so state carries over only between runs
 * inside one test, such as the backups made by earlier runs in the uninstall test.
 */
package com.lanteza.updatetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.updatetool.manifest.UpdateManifest;
import com.lanteza.updatetool.manifest.UpdateManifestEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs UpdateInstaller.main in a child JVM, as a user runs the tool from the tool folder of an
 * update package: INSTALL/updates/PACKAGE/updatetool beside INSTALL/updates/PACKAGE/files.
 */
public class UpdateInstallerTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * install is the simulated installation root, and files holds the package's new copies at the
	 * same relative paths. tool is both the child's working directory and its last classpath
	 * entry.
	 */
	private File install, files, tool;

	@Before
	public void layOutPackage() throws Exception
	{
		install = temp.newFolder("INSTALL");
		files = new File(install, "updates/PACKAGE/files");
		tool = new File(install, "updates/PACKAGE/updatetool");
		tool.mkdirs();
		// The installed jars carry the old versions (bootstrap implementation 12300, core 4.0.6),
		// while the copies under files carry the newer ones that a successful update must leave
		// installed.
		makeJar(new File(install, "lib/wms-bootstrap.jar"), "4.0.6", "12300");
		makeJar(new File(install, "lib/core.jar"), "4.0.6", "4.0.6");
		makeJar(new File(files, "lib/wms-bootstrap.jar"), "4.0.6.01", "12338");
		makeJar(new File(files, "lib/core.jar"), "4.0.6.01", "4.0.6.01");
		makeJar(new File(files, "lib/plugin/new.jar"), "1", "1.0");
		// new File("src/main/dist") resolves against the test JVM's working directory, so these
		// tests expect to run from the project root.
		for (String name : new String[] {"ManifestBuilderConfig.json", "updatepermissions.sh"})
			Files.copy(new File("src/main/dist", name).toPath(), new File(tool, name).toPath());
	}

	/**
	 * Writes an empty jar whose manifest holds the given versions; the tests compare installed()
	 * against implVersion, e.g. 12338 for the new bootstrap jar. Missing parent folders are
	 * created and an existing jar is overwritten.
	 */
	static void makeJar(File jar, String specVersion, String implVersion) throws Exception
	{
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.SPECIFICATION_TITLE, "Sample Server");
		mf.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, specVersion);
		mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, implVersion);
		jar.getParentFile().mkdirs();
		// Closing at once leaves a jar that contains only its manifest.
		new JarOutputStream(new FileOutputStream(jar), mf).close();
	}

	private String installed(String name)
	{
		return VersionCheck.getJarOrWarFileVersion(new File(install, name));
	}

	private void writeManifest(UpdateManifestEntry... entries)
	{
		UpdateManifest umf = new UpdateManifest();
		for (UpdateManifestEntry entry : entries)
			umf.addManifestEntry(entry);
		umf.writeManifest(new File(tool, "updatemanifest.umf"));
	}

	/**
	 * Source and destination are the same relative path; VersionCheckTest reuses this builder, and
	 * there a null minimumVersion still passes.
	 */
	static UpdateManifestEntry entry(String action, String path, String minimumVersion)
	{
		UpdateManifestEntry entry = new UpdateManifestEntry();
		entry.setAction(action);
		entry.setDestination(path);
		entry.setSourceFile(path);
		entry.setMinimumVersion(minimumVersion);
		return entry;
	}

	private void writeBasicManifest()
	{
		// Both update minimums equal the installed implementation versions, and the install entry
		// names a jar the install folder lacks.
		writeManifest(entry("update", "lib/wms-bootstrap.jar", "12300"), entry("update", "lib/core.jar", "4.0.6"),
				entry("install", "lib/plugin/new.jar", null));
	}

	private String output;
	/**
	 * Passed to the child as java.io.tmpdir; updateStopsWhenNoBackupCanBeMade points it at a
	 * folder that does not exist.
	 */
	private String tmpDir = System.getProperty("java.io.tmpdir");

	/**
	 * Runs the tool in the tool folder, with that folder on the classpath. promptsAndAnswers are
	 * pairs: each answer is typed once the output shows its prompt after the previous one.
	 */
	private int runTool(String[] promptsAndAnswers, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-Dcom.lanteza.wms.native.base=linux-x64");
		command.add("-Djava.io.tmpdir=" + tmpDir);
		command.add("-cp");
		// Appending the tool folder puts the updatemanifest.umf and META-INF/MANIFEST.MF written
		// there on the child's classpath.
		command.add(System.getProperty("java.class.path") + File.pathSeparator + tool.getAbsolutePath());
		command.add(UpdateInstaller.class.getName());
		for (String arg : args)
			command.add(arg);
		// stderr is merged into the captured output. Because the working directory is
		// INSTALL/updates/PACKAGE/updatetool, the relative argument -d ../../.. resolves to
		// INSTALL.
		final Process process = new ProcessBuilder(command).directory(tool).redirectErrorStream(true).start();
		final StringBuffer out = new StringBuffer();
		// Output is drained on its own thread so the child cannot stall on a full pipe while this
		// thread waits for prompts; StringBuffer is synchronized, so both threads may use it.
		Thread reader = new Thread() {
			public void run()
			{
				try (InputStream in = process.getInputStream())
				{
					for (int c; (c = in.read()) != -1;)
						out.append((char) c);
				}
				catch (Exception e)
				{
				}
			}
		};
		reader.start();
		OutputStream in = process.getOutputStream();
		int from = 0;
		for (int i = 0; i < promptsAndAnswers.length; i += 2)
		{
			// Each prompt gets up to 30 seconds, and the wait also ends if the child exits. The
			// answer is written either way, so a missing prompt shows up later in the exit code or
			// output assertions.
			long end = System.currentTimeMillis() + 30000;
			while (out.indexOf(promptsAndAnswers[i], from) < 0 && process.isAlive() && System.currentTimeMillis() < end)
				Thread.sleep(20);
			// Moving from one past the match makes a repeated prompt such as (y/n) appear again
			// before its next answer goes out. If the prompt never appeared, indexOf gives -1 and
			// from falls back to 0.
			from = out.indexOf(promptsAndAnswers[i], from) + 1;
			in.write((promptsAndAnswers[i + 1] + "\n").getBytes());
			in.flush();
		}
		// Closing stdin gives the tool end of input once the scripted answers run out, which the
		// uninstall test relies on.
		in.close();
		// The child is killed after 60 seconds, and destroying a process that has already ended
		// does nothing. exitValue is read only after the assertion that the process ended.
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		process.destroyForcibly();
		assertTrue("tool did not end", ended);
		// Joining waits for the reader to reach end of stream, so output is complete.
		reader.join();
		output = out.toString();
		return process.exitValue();
	}

	@Test
	public void helpPrintsUsageWithVersion() throws Exception
	{
		// the tool jar's manifest, the last one on the classpath
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, ReleaseInfo.getVersion());
		new File(tool, "META-INF").mkdir();
		try (OutputStream os = new FileOutputStream(new File(tool, "META-INF/MANIFEST.MF")))
		{
			mf.write(os);
		}
		assertEquals(0, runTool(new String[0], "-h"));
		assertTrue(output, output.startsWith("Update tool 4.0.6.01"));
		assertTrue(output, output.contains("-noninteractive"));
	}

	@Test
	public void createManifestScansInstallThenMergesWithPackagedOne() throws Exception
	{
		// Scanning the fresh install yields one update entry per installed jar, with its installed
		// implementation version as the minimum.
		assertEquals(0, runTool(new String[0], "-c"));
		File umf = new File(tool, "updatemanifest.umf");
		UpdateManifest manifest = UpdateManifest.readManifest(new FileInputStream(umf));
		assertEquals(2, manifest.getEntries().size());	// the updates folder is ignored
		assertTrue(manifest.contains(entry("update", "lib/wms-bootstrap.jar", "12300")));
		assertTrue(manifest.contains(entry("update", "lib/core.jar", "4.0.6")));

		// the manifest just written lies on the classpath: the next scan merges with it
		new File(install, "lib/core.jar").delete();
		// Between the scans core.jar is removed and new.jar appears. Merging with the packaged
		// manifest therefore turns them into a delete entry and an install entry, while bootstrap
		// keeps its update entry.
		makeJar(new File(install, "lib/plugin/new.jar"), "1", "1.0");
		assertEquals(0, runTool(new String[0], "-c", "-d", install.getPath()));
		manifest = UpdateManifest.readManifest(new FileInputStream(umf));
		assertEquals(manifest.toString(), 3, manifest.getEntries().size());
		assertTrue(manifest.contains(entry("update", "lib/wms-bootstrap.jar", "12300")));
		assertTrue(manifest.contains(entry("install", "lib/plugin/new.jar", null)));
		assertTrue(manifest.contains(entry("delete", "lib/core.jar", null)));
	}

	@Test
	public void interactiveUpdateShowsNoticesAndEulaThenBacksUpAndCopies() throws Exception
	{
		writeBasicManifest();
		Files.write(new File(tool, "notices.txt").toPath(), "Sample notice".getBytes());
		Files.write(new File(tool, "eula.txt").toPath(), "Sample EULA".getBytes());
		// The script answers y, then Enter, then y; without from advancing, both identical (y/n)
		// prompts would match the first occurrence.
		assertEquals(0, runTool(new String[] {"(y/n)", "y", "Press Enter", "", "(y/n)", "y"}, "-d", "../../.."));
		assertTrue(output, output.contains("Sample notice"));
		assertTrue(output, output.contains("Sample EULA"));
		assertTrue(output, output.contains("The update completed successfully."));
		assertEquals("12338", installed("lib/wms-bootstrap.jar"));
		assertEquals("4.0.6.01", installed("lib/core.jar"));
		assertEquals("1.0", installed("lib/plugin/new.jar"));
		// The backup zip lands under INSTALL/updates/backup and is named 4.0.6.01.zip.
		assertTrue(new File(install, "updates/backup/4.0.6.01.zip").isFile());
	}

	@Test
	public void declinedEulaChangesNothing() throws Exception
	{
		writeBasicManifest();
		Files.write(new File(tool, "eula.txt").toPath(), "Sample EULA".getBytes());
		// Answering n at the second (y/n) ends the tool with exit code 255 and leaves the
		// bootstrap jar at 12300.
		assertEquals(255, runTool(new String[] {"(y/n)", "y", "Press Enter", "", "(y/n)", "n"}, "-d", "../../.."));
		assertTrue(output, output.contains("not accepted"));
		assertEquals("12300", installed("lib/wms-bootstrap.jar"));
	}

	@Test
	public void uninstallRestoresTheBackupChosenByNumber() throws Exception
	{
		writeBasicManifest();
		assertEquals(0, runTool(new String[0], "-noninteractive"));
		assertEquals(0, runTool(new String[0], "-noninteractive"));	// a second backup, of the new builds
		assertTrue(new File(install, "updates/backup/4.0.6.01-1.zip").isFile());
		assertEquals(255, runTool(new String[0], "-u"));	// no answer: input ends at the choice

		// Choice 1 of the two offered restores the backup taken before any update, and restoring
		// it also removes the installed new.jar.
		assertEquals(0, runTool(new String[] {"(1 to 2", "1", "(y/n)", "y"}, "-u"));
		assertTrue(output, output.contains("The installation was restored."));
		assertEquals("12300", installed("lib/wms-bootstrap.jar"));
		assertEquals("4.0.6", installed("lib/core.jar"));
		assertFalse(new File(install, "lib/plugin/new.jar").exists());
	}

	@Test
	public void failedCopyRollsBackFromBackup() throws Exception
	{
		makeJar(new File(install, "lib/old.jar"), "1", "1.0");
		makeJar(new File(install, "lib/kept.jar"), "1", "0.9");	// an install entry that is already there
		// The package copy is 1.0, so after the rollback kept.jar must read 0.9 again rather than
		// 1.0 or be missing.
		makeJar(new File(files, "lib/kept.jar"), "1", "1.0");
		// the copy of old.jar fails: the package lacks it
		writeManifest(entry("install", "lib/plugin/new.jar", null), entry("install", "lib/kept.jar", null),
				entry("update", "lib/wms-bootstrap.jar", "12300"), entry("update", "lib/core.jar", "4.0.6"),
				entry("update", "lib/old.jar", "1.0"));
		// The exit code is still 0 here; the failure shows only in the message and in the restored
		// files.
		assertEquals(0, runTool(new String[0], "-noninteractive"));
		assertTrue(output, output.contains("could not be completed"));
		assertFalse(output, output.contains("completed successfully"));
		assertFalse(new File(install, "lib/plugin/new.jar").exists());
		assertEquals("12300", installed("lib/wms-bootstrap.jar"));
		assertEquals("4.0.6", installed("lib/core.jar"));
		assertEquals("0.9", installed("lib/kept.jar"));
	}

	@Test
	public void updateStopsWhenNoBackupCanBeMade() throws Exception
	{
		writeBasicManifest();
		// With java.io.tmpdir pointing at a missing folder, the tool must exit with 255 before
		// changing any jar.
		tmpDir = new File(temp.getRoot(), "missing").getPath();
		assertEquals(255, runTool(new String[0], "-noninteractive"));
		assertFalse(output, output.contains("completed successfully"));
		assertEquals("4.0.6", installed("lib/core.jar"));
	}

	@Test
	public void refusesWhenInstalledBuildIsNewer() throws Exception
	{
		writeBasicManifest();
		// The installed bootstrap becomes 12400, above the manifest's 12300, so the tool refuses
		// before touching jars or creating the backup folder.
		makeJar(new File(install, "lib/wms-bootstrap.jar"), "4.0.7", "12400");
		assertEquals(255, runTool(new String[0], "-noninteractive"));
		assertTrue(output, output.contains("The installed build is newer than this update."));
		assertEquals("4.0.6", installed("lib/core.jar"));
		assertFalse(new File(install, "updates/backup").exists());
	}
}
