/*
 * Runs the program against a live device, connecting through the Device menu once for the class,
 * and checks everything through the trace it draws. The checks cover a carrier at the sweep's
 * middle after a band choice, a retune when the band changes, and a recording that Playback parses
 * back with its frequency and GPS fields. Each test first picks the 900 MHz band and waits for
 * that carrier, so it never starts from another test's band.
 */
package jsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Live sweep, band change and recording against the device stand-in at 10.231.0.2 (stubs/device/start.sh). */
public class DeviceTest extends JSATest {

	@BeforeClass
	public static void connect() throws Exception {
		start("10.231.0.2");
		click("Device", "Connect");
	}

	/** True when trace t shows the carrier at its middle, well above the noise. */
	static boolean carrierAtMiddle(double[] t, int points) {
		// A null trace or one of another length gives false, so waitFor keeps polling while no
		// trace or the previous band's trace is shown. For 600 points the peak must lie at index
		// 298 to 302 and stand more than 500 above the mean.
		if (t == null || t.length != points) return false;
		int peak = 0;
		double sum = 0;
		for (int i = 0; i < t.length; i++) {
			// The strict comparison keeps the first index of a tied maximum.
			if (t[i] > t[peak]) peak = i;
			sum += t[i];
		}
		return Math.abs(peak - points / 2) <= 2 && t[peak] - sum / t.length > 500;
	}

	@Test
	public void liveSweepShowsThe915MHzCarrierAtTheMiddle() throws Exception {
		click("Band", "900 MHz ISM");
		waitFor("the carrier at 915 MHz", 30000, () -> carrierAtMiddle(frame.glcomp.trace1, 600));
		assertTrue(settings.fpga_loaded);
	}

	@Test
	public void switchingTo2400RetunesTheDevice() throws Exception {
		click("Band", "900 MHz ISM");
		waitFor("the carrier at 915 MHz", 30000, () -> carrierAtMiddle(frame.glcomp.trace1, 600));
		click("Band", "2400 MHz ISM");
		// The 2400 MHz band's trace is expected with 1800 points, three times the 900 MHz band's
		// 600, matching the three scans that band item sets.
		waitFor("the carrier at 2437 MHz", 10000, () -> carrierAtMiddle(frame.glcomp.trace1, 1800));
	}

	@Test
	public void recordingWritesATrcThatPlaybackReadsBack() throws Exception {
		click("Band", "900 MHz ISM");
		waitFor("the carrier at 915 MHz", 30000, () -> carrierAtMiddle(frame.glcomp.trace1, 600));
		File dir = Files.createTempDirectory("jsa").toFile();
		clickAndChoose(new File(dir, "live"), "File", "Record");
		// The directory is new, so its one file is the recording. The size check waits until some
		// sweeps have been written.
		waitFor("records", 10000, () -> dir.listFiles().length == 1 && dir.listFiles()[0].length() > 20000);
		// The second click on the same item ends the recording.
		click("File", "Record");
		assertTrue(dir.listFiles()[0].getName().matches("live-.*\\.trc"));

		hp8566b_settings s = new hp8566b_settings();
		s.play_filename = dir.listFiles()[0];
		Playback p = new Playback(s, s.play_filename, Playback.MODE_BIN);
		// The first parsed record is skipped and the second is the trace checked.
		p.parseNextLine();
		double[] t = p.parseNextLine();
		assertTrue(carrierAtMiddle(t, 600));
		// Playback fills s from the record, so these values come from what was captured live.
		assertEquals(915.0, s.center_freq_mhz, 0);
		assertEquals(45.4215, s.latitude, 1e-9);
		assertEquals(-75.6972, s.longitude, 1e-9);
		assertEquals(9, s.nsats);
	}
}
