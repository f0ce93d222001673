package jsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Firmware update and FPGA load against the device stand-in with the older firmware at 10.231.0.3,
 * called as udp_command calls them.
 */
public class UpdateTest {

	/**
	 * Not a JSATest: no program starts, and the updater classes are called directly.
	 */
	static final String DEVICE = "10.231.0.3";

	@Test
	public void olderFirmwareIsUpdatedThenFoundUpToDate() {
		hp8566b_settings s = new hp8566b_settings();
		firmware_updater fu = new firmware_updater();
		// The device keeps its release between calls, so the second identical call finds it up to
		// date. This also changes the device for later tests and runs.
		assertTrue("the update succeeded", fu.send_firmware(DEVICE, "", "7ff4164f", "201601271533", s));
		assertEquals("done", s.status_message);
		assertTrue(fu.send_firmware(DEVICE, "", "7ff4164f", "201601271533", s));
		assertEquals("firmware already up-to-date.", s.status_message);
	}

	@Test
	public void wrongCrcStopsBeforeTheBootload() {
		hp8566b_settings s = new hp8566b_settings();
		// a release that the device never has, so the update runs whatever ran before
		assertFalse(new firmware_updater().send_firmware(DEVICE, "", "00000000", "209901010000", s));
		assertEquals("firmware crc check failed", s.status_message);
	}

	@Test
	public void unloadedFpgaGetsLoaded() {
		hp8566b_settings s = new hp8566b_settings();
		udp_command u = new udp_command(s);
		// udp_command is made only for its socket.
		assertEquals(1, new udp_firmware_update(s).send_fpga(DEVICE, u.socket));
		assertEquals("FPGA State 1", s.fpga_stage);
		assertEquals(0x0AE70003, s.serial_number);
	}
}
