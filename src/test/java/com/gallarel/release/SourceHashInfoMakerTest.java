/*
 * Runs SourceHashInfoMaker.main with a logs directory and an application root, then reads the
 * release info file written beside the root and named after its folder. Plain files must appear in
 * the application part with their hash. Only SERVER_SCRIPT files may appear under Reports, so
 * s.jsx shows up there and o.txt nowhere. A call with only one argument must be rejected.
 */
package com.gallarel.release;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.io.TextFileHelper;

public class SourceHashInfoMakerTest {

	@Test
	public void releaseHashFileOfApplicationAndReports(@TempDir Path dir) throws Exception {
		Path root = dir.resolve("app");
		TextFileHelper.WriteTextFile(root.resolve("index.html").toString(), "hello\n");
		TextFileHelper.WriteTextFile(root.resolve("reports/SERVER_SCRIPT/s.jsx").toString(), "print(1)");
		TextFileHelper.WriteTextFile(root.resolve("reports/other/o.txt").toString(), "o");
		// Saved and restored in finally, so whatever value main leaves in this static setting does
		// not carry into later tests, even when main throws.
		int output = LogManager.OutputType;
		try {
			SourceHashInfoMaker.main(new String[] { dir.resolve("logs").toString(), root.toString() });
		} finally {
			LogManager.OutputType = output;
		}
		String xml = new String(Files.readAllBytes(dir.resolve("app_RELEASE_INFO.version")), StandardCharsets.UTF_8);
		// Everything before the first Reports tag is the application part, which is checked apart
		// from the reports part.
		String application = xml.substring(0, xml.indexOf("<Reports>"));
		assertTrue(application.contains("<File Type=\"File\" Name=\"index.html\" Hash=\"b1946ac92492d2347c6235b4d2611184\"") && !application.contains("s.jsx"), xml);
		assertTrue(xml.substring(xml.indexOf("<Reports>")).contains("<File Type=\"Folder\" Name=\"SERVER_SCRIPT\" >\n<File Type=\"File\" Name=\"s.jsx\"") && !xml.contains("o.txt"), xml);
		assertThrows(IllegalArgumentException.class, () -> SourceHashInfoMaker.main(new String[] { root.toString() }));
	}
}
