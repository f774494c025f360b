/*
 * Round-trips settings through MMDSettingHolder. The test initializes, changes the held MMDSetting
 * and saves, then initializes again and expects a new object carrying the same window bounds and
 * paths. It works on setting.xml in the working directory.
 */
package mmd.option;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MMDSettingHolderTest {

	/** 終了時に保存した設定が次の起動で読み戻される(./setting.xml) */
	@Test
	public void saveAndInitialize() throws Exception {
		File file = new File("setting.xml");
		// Keeps the existing file's bytes so the finally block can put them back, or delete the
		// file when none existed before.
		byte[] kept = file.exists() ? Files.readAllBytes(file.toPath()) : null;
		try {
			MMDSettingHolder.initialize();
			MMDSetting saved = MMDSettingHolder.get();
			saved.setWindowBounds(new Rectangle(10, 20, 300, 200));
			saved.setLastSelectedPMDPath("model/a.pmd");
			saved.setLastSelectedDirectory("model");
			MMDSettingHolder.save();

			MMDSettingHolder.initialize();
			MMDSetting read = MMDSettingHolder.get();
			// A new instance shows that initialize read the file again instead of keeping the
			// saved object.
			assertNotSame(saved, read);
			assertEquals(new Rectangle(10, 20, 300, 200), read.getWindowBounds());
			assertEquals("model/a.pmd", read.getLastSelectedPMDPath());
			assertEquals("model", read.getLastSelectedDirectory());
		} finally {
			if (kept != null) {
				Files.write(file.toPath(), kept);
			} else {
				file.delete();
			}
		}
	}
}
