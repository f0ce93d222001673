package jsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/** Job 12: the ReportGen command writes one PDF per centre frequency of a recorded file, then ends. */
public class ReportTest extends JSATest {

	@Test
	public void reportCommandWritesOnePdfPerCentreFrequencyAndEnds() throws Exception {
		File dir = Files.createTempDirectory("jsa").toFile();
		File f915 = record(915.0, 36.0, 1, 0, steps(600, 300, 700), steps(600, 300, 700));
		File f2437 = record(2437.0, 36.0, 1, 0, steps(600, 700, 300));
		File trc = new File(dir, "two.trc");
		Files.write(trc.toPath(), concat(Files.readAllBytes(f915.toPath()), Files.readAllBytes(f2437.toPath())));

		// as a user runs it: java -cp ... jsa.ReportGen two.trc, in the file's directory
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "jsa.ReportGen", trc.getName())
				.directory(dir).inheritIO().start();
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue("the command ends", ended);
		assertEquals(0, p.exitValue());
		for (double mhz : new double[] { 915.0, 2437.0 }) {
			File pdf = dir.listFiles((d, n) -> n.startsWith("two.trc_600_" + mhz + "_") && n.endsWith(".pdf"))[0];
			PdfReader reader = new PdfReader(pdf.getPath());
			String text = PdfTextExtractor.getTextFromPage(reader, 1);
			reader.close();
			assertTrue(text.contains("Center Frequency: " + mhz + " MHz"));
			assertTrue(text.contains("Latitude: 45.5") && text.contains("Longitude: -73.3"));
			assertTrue("density image", new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("BI\n/W 1024\n/H 1024"));
		}
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
