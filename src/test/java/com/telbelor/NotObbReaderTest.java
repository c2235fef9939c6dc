package com.telbelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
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

	private final byte[] first = "first entry of the pack".getBytes(StandardCharsets.UTF_8);
	private final byte[] second = new byte[300000];

	/** Packs entries as the game's data file holds them: (path, length) lines, an empty line, then the data. */
	private File pack(int extraBytes) throws Exception
	{
		for (int i = 0; i < second.length; i++)
		{
			second[i] = (byte) (i * 7);
		}
		File file = folder.newFile("main.obb");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(("data/first.txt\n" + first.length + "\nsounds/second.ogg\n" + second.length + "\n\n").getBytes(StandardCharsets.US_ASCII));
			out.write(first);
			out.write(second);
			out.write(new byte[extraBytes]);
		}
		return file;
	}

	private static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void twoEntriesReadWholeFromStreamsOpenedTogether() throws Exception
	{
		NotObbReader reader = new NotObbReader(pack(0).getPath());
		assertTrue(reader.exists());
		assertTrue(reader.isValid());

		InputStream firstStream = reader.getInputStream("data/first.txt");
		InputStream secondStream = reader.getInputStream("sounds/second.ogg");

		assertArrayEquals(first, readAll(firstStream));
		assertArrayEquals(second, readAll(secondStream));
		assertNull(reader.getInputStream("no/such/entry"));
	}

	@Test
	public void fileLongerThanItsEntriesIsNotValidAndMissingFileDoesNotExist() throws Exception
	{
		assertFalse(new NotObbReader(pack(5).getPath()).isValid());
		assertFalse(new NotObbReader(new File(folder.getRoot(), "absent.obb").getPath()).exists());
	}
}
