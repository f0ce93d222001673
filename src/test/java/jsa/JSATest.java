package jsa;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Starts the program as a user does and drives it through its menus. */
public abstract class JSATest {

	/**
	 * Shared by all tests of a class, and each class starts the program once.
	 */
	static jSAFrame frame;
	static hp8566b_settings settings;

	static void start(String device_addr) throws Exception {
		jSAFrame.main(new String[] { device_addr });
		// main makes and shows the frame on the event thread: wait for that
		SwingUtilities.invokeAndWait(() -> { });
		// The last jSAFrame listed is taken, so start expects only one.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof jSAFrame) frame = (jSAFrame) f;
		}
		settings = frame.settings;
		// Every test class begins in continuous sweep.
		click("Sweep", "Continuous");
	}

	static void waitFor(String what, long ms, BooleanSupplier done) throws Exception {
		// Polls every 10 ms. The condition is checked before the deadline, so one already true
		// passes at once; a timeout fails the test.
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** Clicks the menu item found by the menu texts leading to it, as a user does. */
	static void click(String... path) throws Exception {
		JMenuItem item = item(path);
		SwingUtilities.invokeAndWait(item::doClick);
	}

	static JMenuItem item(String... path) {
		Component c = frame.getJMenuBar();
		for (String name : path) {
			Component found = null;
			// A JMenu keeps its items in its popup, hence getMenuComponents. When two items share
			// a text, the last match wins.
			for (Component k : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : ((Container) c).getComponents()) {
				if (k instanceof JMenuItem && name.equals(((JMenuItem) k).getText())) found = k;
			}
			assertTrue("menu item " + name, found != null);
			c = found;
		}
		return (JMenuItem) c;
	}

	/** Clicks a menu item that asks for a file, and chooses the file in its dialog. */
	static void clickAndChoose(File file, String... path) throws Exception {
		JFileChooser fc = clickForDialog(JFileChooser.class, path);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}

	/** Clicks a menu item that asks for a value, and types the answer in its dialog. */
	static void clickAndAnswer(String answer, String... path) throws Exception {
		JOptionPane pane = clickForDialog(JOptionPane.class, path);
		SwingUtilities.invokeAndWait(() -> {
			pane.setInputValue(answer);
			pane.setValue(JOptionPane.OK_OPTION);
		});
		waitFor("the dialog to close", 10000, () -> !pane.isShowing());
		// Lets the menu action finish on the event thread after its dialog returns, before callers
		// assert.
		SwingUtilities.invokeAndWait(() -> { });
	}

	static <T> T clickForDialog(Class<T> type, String... path) throws Exception {
		JMenuItem item = item(path);
		// Uses invokeLater because a modal dialog would block doClick, and an invokeAndWait around
		// it, until the dialog closed.
		SwingUtilities.invokeLater(item::doClick);
		Object[] found = new Object[1];
		waitFor("the dialog", 10000, () -> {
			for (Window w : Window.getWindows()) {
				// The chooser or option pane is the dialog's first content component.
				if (w instanceof JDialog && w.isShowing() && type.isInstance(((JDialog) w).getContentPane().getComponent(0)))
					found[0] = ((JDialog) w).getContentPane().getComponent(0);
			}
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/** Writes a .trc file with Recorder, binary mode, one record a trace, gap_ms apart. */
	static File record(double center_freq_mhz, double span_mhz, int scans, long gap_ms, double[]... traces) throws Exception {
		// A fresh directory, so its only file is the recording.
		File dir = Files.createTempDirectory("jsa").toFile();
		hp8566b_settings s = new hp8566b_settings();
		s.record_filename = new File(dir, "rec");
		s.center_freq_mhz = center_freq_mhz;
		s.span_mhz = span_mhz;
		s.scans = scans;
		Recorder r = new Recorder(s, Recorder.MODE_BIN);
		for (double[] t : traces) {
			// Every record carries latitude 45.5 and longitude -73.25, which reports show as
			// -73.3.
			r.saveTrace(t, 45.5, -73.25, 120.0f, 7);
			Thread.sleep(gap_ms);
		}
		r.close();
		return dir.listFiles()[0];
	}

	/** A trace of n points: low in the first half, high in the second. */
	static double[] steps(int n, double low, double high) {
		double[] t = new double[n];
		// For odd n the high part is longer: n = 5 gives 2 low points and 3 high.
		for (int i = 0; i < n; i++) t[i] = i < n / 2 ? low : high;
		return t;
	}

	static void play(File f) throws Exception {
		clickAndChoose(f, "File", "Play Trace File...");
	}

	static boolean all(double[] t, double v) {
		// A null trace never matches, and an empty one always does.
		if (t == null) return false;
		for (double d : t) if (d != v) return false;
		return true;
	}
}
