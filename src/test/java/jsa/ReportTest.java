/*
 * Runs ReportGen as a separate java process on a .trc made by joining two binary recordings. It
 * expects exit status 0 and one PDF per centre frequency, each with its text fields and a 1024 by
 * 1024 inline image. A second test puts a directory where the PDF would go and expects exit status
 * 1. A third drives ReportGen inside the test's own process on an ASCII recording and reads the
 * PDF it leaves in the working directory.
 */
package jsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/** The ReportGen command writes one PDF per centre frequency of a recorded file, then ends; a text recording reports too. */
public class ReportTest extends JSATest {

	@Test
	public void reportCommandWritesOnePdfPerCentreFrequencyAndEnds() throws Exception {
		File dir = Files.createTempDirectory("jsa").toFile();
		File f915 = record(915.0, 36.0, 1, 0, steps(600, 300, 700), steps(600, 300, 700));
		File f2437 = record(2437.0, 36.0, 1, 0, steps(600, 700, 300));
		File trc = new File(dir, "two.trc");
		// The joined file holds two 915 MHz records followed by one 2437 MHz record.
		Files.write(trc.toPath(), concat(Files.readAllBytes(f915.toPath()), Files.readAllBytes(f2437.toPath())));

		assertEquals(0, reportCommand(trc));
		for (double mhz : new double[] { 915.0, 2437.0 }) {
			// Concatenating a double gives "915.0" and "2437.0", the form the file names use.
			File pdf = dir.listFiles((d, n) -> n.startsWith("two.trc_600_" + mhz + "_") && n.endsWith(".pdf"))[0];
			String text = pdfText(pdf);
			assertTrue(text.contains("Center Frequency: " + mhz + " MHz"));
			// The recorded longitude -73.25 is expected as -73.3, to one decimal.
			assertTrue(text.contains("Latitude: 45.5") && text.contains("Longitude: -73.3"));
			// ISO-8859-1 maps every byte to one character, so the raw PDF can be searched for the
			// BI inline-image operator with its width and height.
			assertTrue("density image", new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("BI\n/W 1024\n/H 1024"));
		}
	}

	@Test
	public void reportCommandEndsWithAnErrorWhenAPdfCannotBeWritten() throws Exception {
		File dir = Files.createTempDirectory("jsa").toFile();
		File trc = new File(dir, "one.trc");
		Files.copy(record(915.0, 36.0, 1, 0, steps(600, 300, 700)).toPath(), trc.toPath());
		// This is the exact name the command would write for this recording, so a directory there
		// makes the write fail.
		File pdf = new File(dir, "one.trc_600_915.0_36.0_1_10.0.pdf");
		pdf.mkdir(); // a folder where the PDF would go
		assertEquals(1, reportCommand(trc));
	}

	@Test
	public void reportFromATextRecording() throws Exception {
		hp8566b_settings s = new hp8566b_settings();
		s.record_filename = new File(Files.createTempDirectory("jsa").toFile(), "text");
		s.center_freq_mhz = 915.0;
		s.span_mhz = 36.0;
		s.scans = 1;
		Recorder r = new Recorder(s, Recorder.MODE_ASCII);
		r.saveTrace(steps(600, 300, 700), 45.5, -73.25, 120.0f, 7);
		r.close();
		// Takes the one file the recorder wrote in its new directory and starts from fresh
		// settings.
		ReportGen report = new ReportGen(null, s.record_filename.getParentFile().listFiles()[0], new hp8566b_settings(), ReportGen.MODE_ASCII);
		report.setVisible(true);
		File pdf = null;
		try {
			// The report window hides itself when done.
			waitFor("the report", 60000, () -> !report.isVisible());
			// The ASCII report's name has no file prefix and three decimals, and it lands in the
			// working directory, hence the delete below.
			pdf = new File(".").listFiles((d, n) -> n.startsWith("_600_915.000_36.000_") && n.endsWith(".pdf"))[0];
			String text = pdfText(pdf);
			assertTrue(text.contains("Center Frequency: 915.0 MHz"));
			assertTrue(text.contains("Latitude: 45.5") && text.contains("Longitude: -73.3"));
		} finally {
			if (pdf != null) pdf.delete();
		}
	}

	/** Runs the command as a user does, java -cp ... jsa.ReportGen file.trc, in the file's directory; its exit status. */
	static int reportCommand(File trc) throws Exception {
		// The child uses the same JVM and class path and runs in the file's directory, so its PDFs
		// land beside the .trc. inheritIO sends its output to the test's console.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "jsa.ReportGen", trc.getName())
				.directory(trc.getParentFile()).inheritIO().start();
		// The child gets up to 120 s. destroyForcibly stops one that hung, and the assertion fails
		// before exitValue could throw.
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue("the command ends", ended);
		return p.exitValue();
	}

	static String pdfText(File pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf.getPath());
		// Only the first page's text is read.
		String text = PdfTextExtractor.getTextFromPage(reader, 1);
		reader.close();
		return text;
	}

	static byte[] concat(byte[] a, byte[] b) {
		// copyOf pads a to the joint length, and b is copied in after it.
		byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
