/*
 * Writes small pack files to a temporary folder and checks that NotObbReader refuses three cases:
 * a lookup of an entry the pack does not hold, a file with bytes left over past its last entry,
 * and a path where no file exists.
 */
package com.telbelor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotObbReaderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Packs one entry as the game's data file holds them: (path, length) lines, an empty line, then the data. */
	private String pack(int extraBytes) throws Exception
	{
		byte[] entry = "first entry of the pack".getBytes(StandardCharsets.UTF_8);
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// The header line gives the entry's byte count, 23 for this UTF-8 text, and the empty
			// line ends the header.
			out.write(("data/first.txt\n" + entry.length + "\n\n").getBytes(StandardCharsets.US_ASCII));
			out.write(entry);
			// With extraBytes of 5 the file runs 5 zero bytes past the 23 its header accounts for.
			out.write(new byte[extraBytes]);
		}
		return file.getPath();
	}

	@Test
	public void missingEntryFileLongerThanItsEntriesAndMissingFileAreRefused() throws Exception
	{
		assertNull(new NotObbReader(pack(0)).getInputStream("no/such/entry"));
		assertFalse(new NotObbReader(pack(5)).isValid());
		assertFalse(new NotObbReader(new File(folder.getRoot(), "absent.obb").getPath()).exists());
	}
}
