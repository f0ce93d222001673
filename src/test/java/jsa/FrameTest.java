/*
 * Starts the program on the loopback address, so there is no device, and drives it through its
 * menus. Most tests build .trc files with record, play them with File > Play Trace File..., and
 * watch the trace array, the settings fields or the files written. One program instance is shared
 * by all tests, so stopPlayback restores it after each one: playback off, continuous sweep and
 * Clear Write. It then waits for settings_pushed to return to 0 before the next test starts.
 */
package jsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The window, bands, centre and span, trace modes, sweeps, playback, report, display line and status through a started program, with no device. */
public class FrameTest extends JSATest {

	@BeforeClass
	public static void startProgram() throws Exception {
		start("127.0.0.1");
	}

	@After
	public void stopPlayback() throws Exception {
		click("File", "Stop Playback");
		click("Sweep", "Continuous");
		click("Trace", "Trace A", "Clear Write");
		// Until settings_pushed is 0 again the played file's settings may still be in force, and
		// the next test would start from them.
		waitFor("the live settings", 5000, () -> settings.settings_pushed == 0);
	}

	@Test
	public void windowStartsAndBuildsTheVectorFont() throws Exception {
		assertTrue(frame.isShowing());
		// The font is built after the window shows, so it gets up to 20 s.
		waitFor("the VectorFont", 20000, () -> frame.glcomp.font != null);
	}

	@Test
	public void playbackShowsTheFileThenTheLiveSettingsComeBack() throws Exception {
		// The 450 MHz band gives a live centre unlike the file's 2437, so the switch in both
		// directions can be seen.
		click("Band", "450 MHz");
		double[] t = steps(1800, 300, 300);
		// The 800 spike at index 900 marks the file's trace apart from any live one.
		t[900] = 800;
		File f = record(2437.0, 36.0, 3, 0, t);
		play(f);
		waitFor("the recorded trace", 10000, () -> frame.glcomp.trace1 != null && frame.glcomp.trace1.length == 1800 && frame.glcomp.trace1[900] == 800);
		assertEquals(2437.0, settings.center_freq_mhz, 0);
		assertEquals(36.0, settings.span_mhz, 0);
		assertEquals(3, settings.scans);
		assertEquals(45.5, settings.latitude, 0);

		click("File", "Stop Playback");
		// After stopping, the live centre 450 returns, and span 36 and one scan are expected with
		// it.
		waitFor("the live settings", 5000, () -> settings.center_freq_mhz == 450.0);
		assertEquals(36.0, settings.span_mhz, 0);
		assertEquals(1, settings.scans);
	}

	@Test
	public void singleSweepTakesOneSweepAndContinuousGoesOn() throws Exception {
		click("Sweep", "Single");
		play(record(915.0, 36.0, 1, 100, steps(600, 100, 100), steps(600, 700, 700)));
		Thread.sleep(2000);
		double[] before = frame.glcomp.trace1;
		Thread.sleep(500);
		// assertSame compares the array itself, so a new sweep with equal values would still fail
		// this check.
		assertSame("no sweep while single", before, frame.glcomp.trace1);
		// each Take Sweep takes its sweep: the waterfall task leaves the trigger to the trace task
		for (int i = 0; i < 20; i++) {
			double[] last = frame.glcomp.trace1;
			click("Sweep", "Take Sweep");
			// Each click must replace the trace1 array within 5 s.
			waitFor("sweep " + i, 5000, () -> frame.glcomp.trace1 != last);
		}
		double[] one = frame.glcomp.trace1;
		Thread.sleep(500);
		assertSame("only one sweep", one, frame.glcomp.trace1);
		click("Sweep", "Continuous");
		waitFor("the next sweep", 5000, () -> frame.glcomp.trace1 != one);
	}

	@Test
	public void maxHoldAndMinHoldOverTwoRecords() throws Exception {
		// The two records are 300 ms apart with their halves swapped, 200/600 then 600/200. The
		// maximum is therefore 600 at every point and the minimum 200, which all checks point by
		// point.
		File f = record(915.0, 36.0, 1, 300, steps(600, 200, 600), steps(600, 600, 200));
		play(f);
		click("Trace", "Trace A", "Max Hold");
		waitFor("the maximum of both records", 10000, () -> all(frame.glcomp.trace1, 600));
		click("Trace", "Trace A", "Min Hold");
		waitFor("the minimum of both records", 10000, () -> all(frame.glcomp.trace1, 200));
	}

	@Test
	public void displayLineAtTheMeanOfTraceA() throws Exception {
		// The item toggles, so the finally block clicks it again to turn the line off.
		click("Display", "Display Line at Mean");
		try {
			// With 300 points at 100 and 300 at 500, the mean is (300×100 + 300×500) / 600 = 300.
			play(record(915.0, 36.0, 1, 0, steps(600, 100, 500)));
			waitFor("the display line at the mean", 10000, () -> settings.display_line_pos == 300.0);
			assertTrue(settings.display_line_on);
		} finally {
			click("Display", "Display Line at Mean");
		}
	}

	@Test
	public void bandItemSetsCentreSpanAndScans() throws Exception {
		click("Band", "2400 MHz ISM");
		assertEquals(2437.0, settings.center_freq_mhz, 0);
		assertEquals(36.0, settings.span_mhz, 0);
		assertEquals(3, settings.scans);
		assertEquals(1, settings.current_band);
		assertEquals(2, settings.init);
		click("Band", "900 MHz ISM");
		assertEquals(915.0, settings.center_freq_mhz, 0);
		assertEquals(1, settings.scans);
	}

	@Test
	public void centreFrequencyAndSpanEntry() throws Exception {
		click("Band", "900 MHz ISM");
		// init is cleared so the check after the entry shows that the entry itself set it to 2.
		settings.init = 0;
		clickAndAnswer("2450", "Frequency", "Center Frequency...");
		assertEquals(2450.0, settings.center_freq_mhz, 0);
		assertEquals(2, settings.init);
		// An entry of 108 becomes span 36 with 3 scans (3 × 36 = 108), while 10 stays one scan of
		// 10.
		clickAndAnswer("108", "Frequency", "Span...");
		assertEquals(36.0, settings.span_mhz, 0);
		assertEquals(3, settings.scans);
		clickAndAnswer("10", "Frequency", "Span...");
		assertEquals(10.0, settings.span_mhz, 0);
		assertEquals(1, settings.scans);
	}

	@Test
	public void reportFromTheMenuWritesItsPdfAndTheProgramGoesOn() throws Exception {
		File trc = record(915.0, 36.0, 1, 0, steps(600, 300, 700));
		clickAndChoose(trc, "File", "Generate Report...");
		File[][] pdfs = new File[1][];
		try {
			waitFor("the PDF and the report window hidden", 60000, () -> {
				// The PDF is written to the working directory, named after the .trc file, the
				// point count 600 and the centre 915.0.
				pdfs[0] = new File(".").listFiles((d, n) -> n.startsWith(trc.getName() + "_600_915.0_") && n.endsWith(".pdf"));
				for (java.awt.Frame f : java.awt.Frame.getFrames()) if (f instanceof ReportGen && f.isShowing()) return false;
				return pdfs[0].length == 1;
			});
			// Drains the event queue so the window check sees the state after the report has
			// finished.
			javax.swing.SwingUtilities.invokeAndWait(() -> { });
			assertTrue(frame.isShowing());
		} finally {
			// pdfs is a one-element holder so the lambda can set it. Only PDFs matched by the last
			// poll are deleted.
			for (File f : pdfs[0]) f.delete();
		}
	}

	@Test
	public void statusMessageShowsForItsFrames() throws Exception {
		frame.setStatus("Switched to 900 MHz ISM Band", 3);
		assertEquals("Switched to 900 MHz ISM Band", settings.status_message);
		waitFor("the status to count down", 10000, () -> {
			// Each repaint counts draw_status down, so the test drives the repaints itself until
			// it reaches 0.
			frame.glcomp.doRepaint();
			return settings.draw_status == 0;
		});
	}

	@Test
	public void bandScanSkipsABandWhosePreferenceIsOff() throws Exception {
		// The item toggles the analyze_24 preference, and the finally block toggles it back.
		click("Band", "Scan While Recording", "2400 MHz ISM");
		try {
			assertFalse(frame.getPrefs().getBoolean("analyze_24", true));
			settings.init = 0;
			// init is cleared before each call. The first call moves to 915 MHz and returns true,
			// the second returns false without retuning, and the third lands on 4970 MHz as band
			// 2. The 2400 MHz band is never tuned.
			assertTrue(frame.network.do_next_band());
			assertEquals(915.0, settings.center_freq_mhz, 0);
			settings.init = 0;
			assertFalse(frame.network.do_next_band());
			assertEquals(915.0, settings.center_freq_mhz, 0);
			settings.init = 0;
			assertTrue(frame.network.do_next_band());
			assertEquals(4970.0, settings.center_freq_mhz, 0);
			assertEquals(2, settings.current_band);
		} finally {
			click("Band", "Scan While Recording", "2400 MHz ISM");
		}
	}
}
