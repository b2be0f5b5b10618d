/*
 * Tests EngineAdUtil's shown-ad record and its folder helpers. The record lives at the fixed path
 * in SAME_AD_RECORD_FILE, not in the temporary folder, so each test first creates the record's
 * folder. Afterwards the record is deleted, along with only those folders the test itself created.
 */
package com.torralin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EngineAdUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Path record = Path.of(EngineAdUtil.SAME_AD_RECORD_FILE);
	/** The outermost folder of the record's path that the test made, or null. */
	private File made;

	@Before
	public void makeRecordFolder() {
		// The loop climbs to the highest missing ancestor. For example, with record /a/b/rec,
		// where /a exists and /a/b does not, made becomes /a/b. If the folder already exists, made
		// stays null and nothing is removed afterwards.
		File dir = record.getParent().toFile();
		made = dir.exists() ? null : dir;
		while (made != null && !made.getParentFile().exists()) made = made.getParentFile();
		assertTrue(EngineAdUtil.CreateFolder(dir.getPath()));
	}

	@After
	public void removeRecord() {
		record.toFile().delete();
		if (made != null) EngineAdUtil.DeleteFolder(made.getPath());
	}

	@Test
	public void recordsWhenEachAdWasShown() throws Exception {
		EngineAdUtil.WriteGlobalAdTime("adOne");
		EngineAdUtil.WriteGlobalAdTime("adTwo");
		EngineAdUtil.WriteGlobalAdTime("adOne");
		assertTrue(EngineAdUtil.IsAdShowed("adOne"));
		assertTrue(EngineAdUtil.IsAdShowed("adTwo"));
		// Each entry is key, then milliseconds, then "|". Writing adOne again moves it after adTwo
		// and leaves only one adOne entry.
		assertTrue(Files.readString(record).matches("adTwo\\d+\\|adOne\\d+\\|"));
		assertFalse(EngineAdUtil.IsAdShowed("adNever"));

		// A time one second older than SAME_AD_INTERVAL counts as not shown.
		long old = System.currentTimeMillis() - EngineAdUtil.SAME_AD_INTERVAL - 1000;
		Files.writeString(record, "adOld" + old + "|");
		assertFalse(EngineAdUtil.IsAdShowed("adOld"));

		// A longer key that starts with the key comes first.
		Files.writeString(record, "adOneX5000|adOne" + System.currentTimeMillis() + "|");
		assertTrue(EngineAdUtil.IsAdShowed("adOne"));
	}

	@Test
	public void recordClosesItsFile() {
		// Counts this process's open descriptors through /proc, so this test needs Linux.
		File fds = new File("/proc/self/fd");
		int open = fds.list().length;
		EngineAdUtil.WriteGlobalAdTime("adOne");
		EngineAdUtil.IsAdShowed("adOne");
		// No more files are open than before (a collector may close others meanwhile).
		assertTrue(fds.list().length <= open);
	}

	@Test
	public void createFolderMakesParents() {
		File dir = new File(tmp.getRoot(), "a/b");
		assertTrue(EngineAdUtil.CreateFolder(dir.getPath()));
		assertTrue(dir.isDirectory());
		// A second call on a folder that already exists still returns true.
		assertTrue(EngineAdUtil.CreateFolder(dir.getPath()));
	}

	@Test
	public void deleteFolderRemovesTree() throws Exception {
		File root = new File(tmp.getRoot(), "a");
		new File(root, "b").mkdirs();
		new File(root, "b/f").createNewFile();
		assertTrue(EngineAdUtil.DeleteFolder(root.getPath()));
		assertFalse(root.exists());
		// Deleting a folder that is no longer there returns false.
		assertFalse(EngineAdUtil.DeleteFolder(root.getPath()));
	}
}
