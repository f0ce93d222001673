package jsa;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/** Job 12: the ReportGen command writes one PDF per centre frequency of a recorded file. */
public class ReportTest extends JSATest {

	File[] pdfs = new File[0];

	@After
	public void removePdfs() {
		for (File f : pdfs) f.delete();
	}

	@Test
	public void reportWritesOnePdfPerCentreFrequency() throws Exception {
		File dir = Files.createTempDirectory("jsa").toFile();
		File f915 = record(915.0, 36.0, 1, 0, steps(600, 300, 700), steps(600, 300, 700));
		File f2437 = record(2437.0, 36.0, 1, 0, steps(600, 700, 300));
		File trc = new File(dir, "two.trc");
		Files.write(trc.toPath(), concat(Files.readAllBytes(f915.toPath()), Files.readAllBytes(f2437.toPath())));

		ReportGen.main(new String[] { trc.getPath() });
		File cwd = new File(".");
		waitFor("two PDFs", 60000, () -> {
			pdfs = cwd.listFiles((d, n) -> n.startsWith("two.trc_") && n.endsWith(".pdf"));
			return pdfs.length == 2 && !reportWindowShowing();
		});
		for (double mhz : new double[] { 915.0, 2437.0 }) {
			File pdf = cwd.listFiles((d, n) -> n.startsWith("two.trc_600_" + mhz + "_") && n.endsWith(".pdf"))[0];
			PdfReader reader = new PdfReader(pdf.getPath());
			assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("Center Frequency: " + mhz + " MHz"));
			reader.close();
			assertTrue("density image", new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("BI\n/W 1024\n/H 1024"));
		}
	}

	static boolean reportWindowShowing() {
		for (java.awt.Frame f : java.awt.Frame.getFrames()) if (f instanceof ReportGen && f.isShowing()) return true;
		return false;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
