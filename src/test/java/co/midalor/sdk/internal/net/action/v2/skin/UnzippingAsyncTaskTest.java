package co.midalor.sdk.internal.net.action.v2.skin;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class UnzippingAsyncTaskTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File[] unzipped;

	private File zip(String... namesAndTexts) throws Exception
	{
		File file = folder.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			for (int i = 0; i < namesAndTexts.length; i += 2)
			{
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}

	private File[] unzip(File skin, File skinDirectory) throws Exception
	{
		UnzippingAsyncTask task = new UnzippingAsyncTask(RuntimeEnvironment.getApplication(), skinDirectory);
		task.setOnUnzipFinishListener(files -> unzipped = files);
		task.execute(skin).get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return unzipped;
	}

	@Test
	public void skinZipIsUnzippedIntoTheSkinDirectoryAndTheListenerToldItsFiles() throws Exception
	{
		File skinDirectory = folder.newFolder("skin");
		File[] files = unzip(zip("scenes/login.xml", "<scene/>", "skin.css", "body { color: red }"), skinDirectory);

		assertEquals(2, files.length);
		assertEquals("<scene/>", new String(Files.readAllBytes(new File(skinDirectory, "scenes/login.xml").toPath()), StandardCharsets.UTF_8));
		assertEquals("body { color: red }", new String(Files.readAllBytes(new File(skinDirectory, "skin.css").toPath()), StandardCharsets.UTF_8));
	}
}
