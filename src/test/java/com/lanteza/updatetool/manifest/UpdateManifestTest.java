/*
 * Checks that UpdateManifest's iterators select entries by OS and by action while keeping
 * insertion order. An entry with no OS dependency is returned for every OS, and an entry with
 * several dependencies matches each of them.
 */
package com.lanteza.updatetool.manifest;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

public class UpdateManifestTest
{
	private static UpdateManifestEntry entry(String action, String destination, String... os)
	{
		UpdateManifestEntry entry = new UpdateManifestEntry();
		entry.setAction(action);
		entry.setDestination(destination);
		// Each call adds one OS, so unix.so depends on both linux and mac.
		for (String dep : os)
			entry.setOsDepenency(dep);
		return entry;
	}

	private static String destinations(Iterator<UpdateManifestEntry> itr)
	{
		StringBuilder sb = new StringBuilder();
		while (itr.hasNext())
			sb.append(itr.next().getDestination()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void iteratorsFilterByOsAndAction()
	{
		UpdateManifest manifest = new UpdateManifest();
		manifest.addManifestEntry(entry("update", "all.jar"));
		manifest.addManifestEntry(entry("update", "win.dll", "windows"));
		manifest.addManifestEntry(entry("install", "unix.so", "linux", "mac"));
		manifest.addManifestEntry(entry("delete", "old-linux.so", "linux"));

		assertEquals("all.jar unix.so old-linux.so", destinations(manifest.iteratorByOS("linux")));
		// old-linux.so is a delete entry but depends only on linux, so the windows iteration
		// leaves it out.
		assertEquals("all.jar win.dll", destinations(manifest.iteratorByActionAndOS("windows", Arrays.asList("update", "delete"))));
		assertEquals("unix.so", destinations(manifest.iteratorByActionAndOS("mac", "install")));
		assertEquals("old-linux.so", destinations(manifest.iteratorByAction("delete")));
	}
}
