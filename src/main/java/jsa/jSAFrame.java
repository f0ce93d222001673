/*
 * Main window: builds the menus, the GL display, a playback position slider and a pause button,
 * and turns each user action into writes on the shared hp8566b_settings object that the GL
 * component and Network also hold. Frequency, span, band and connect changes also set
 * settings.init to 2, and span or band changes call network.updateSpanMult. Per-band
 * scan-while-recording choices persist in user Preferences. main takes an optional device address
 * from the arguments and builds the frame on the event dispatch thread, after which a 500 ms Swing
 * timer keeps the slider in step with playback.
 */
package jsa;

import java.awt.BorderLayout;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.Timer;

public class jSAFrame extends javax.swing.JFrame {
	
	/**
	 * Shared with glcomp and network; the frame talks to them mostly by writing its fields.
	 */
	hp8566b_settings settings;
	GLComponent glcomp;
	Network network;
	private Preferences prefs;
	
	/** Creates new form jSAFrame */
	public jSAFrame(hp8566b_settings settings) {
		this.settings = settings;
		// Holds the analyze_* keys written by the Scan While Recording items.
		this.prefs = Preferences.userNodeForPackage(jSAFrame.class);
		glcomp = new GLComponent(settings);
		// glcomp has to exist first because initComponents adds it to the content pane.
		initComponents();
		this.setTitle("jSA - " + settings.device_addr);
		// Created after the menus; the handlers that call network.updateSpanMult only run later,
		// on user action.
		network = new Network(glcomp, settings, this);
		
		// the position slider follows the file while playing
		new Timer(500, e -> {
			// Skipped while the user drags; setting play_pos makes the change listener see an
			// equal value, so the timer does not trigger a seek.
			if (settings.is_playing && !positionSlider.getValueIsAdjusting()) positionSlider.setValue(settings.play_pos);
		}).start();
	}
	
	public Preferences getPrefs() {
		return prefs;
	}
	
	/**
	 * Each preset is center MHz, scan count and band index, e.g. 2437 MHz with 3 scans of 36 MHz
	 * gives a 108 MHz total span.
	 */
	public void doISM900() {
		setBand(915.0, 1, 0);
	}
	
	public void doISM24() {
		setBand(2437.0, 3, 1);
	}
	
	public void do49() {
		setBand(4970.0, 2, 2);
	}
	
	public void doISM58() {
		setBand(5785.0, 4, 3);
	}
	
	public void do150() {
		setBand(150.0, 1, 4);
	}
	
	public void do220() {
		setBand(220.0, 1, 5);
	}
	
	public void do450() {
		setBand(450.0, 1, 6);
	}
	
	/**
	 * Span per scan is fixed at 36 MHz, so total span is 36 × scans; updateSpanMult runs after
	 * span and scans are set, and init is set last.
	 */
	private void setBand(double center_freq_mhz, int scans, int band) {
		settings.center_freq_mhz = center_freq_mhz;
		settings.span_mhz = 36.0;
		settings.scans = scans;
		settings.current_band = band;
		network.updateSpanMult();
		settings.init = 2;
	}
	
	/**
	 * count is the number of frames the message stays up, since GLComponent decrements it per
	 * frame.
	 */
	public void setStatus(String msg, int count) {
		settings.status_message = msg;
		settings.draw_status = count;
	}
	
	public void resetPlayPos() {
		positionSlider.setValue(0);
	}
	
	/**
	 * Reports whether the Display Line at Mean item is checked.
	 */
	public boolean get_dl_avg() {
		return displayLineItem.isSelected();
	}
	
	/**
	 * Opens in the working directory and returns null on cancel or error.
	 */
	private File chooseFile(boolean save) {
		JFileChooser fc = new JFileChooser(".");
		int ret = save ? fc.showSaveDialog(this) : fc.showOpenDialog(this);
		return ret == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}
	
	/**
	 * Returns null on cancel or unparseable input, and callers treat null as no change.
	 */
	private Double askMHz(String what, double value) {
		String s = JOptionPane.showInputDialog(this, what + " (MHz)", Double.toString(value));
		try {
			return s == null ? null : Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * Returns the item so callers can keep a reference to it.
	 */
	private JMenuItem item(JMenu menu, JMenuItem b, java.awt.event.ActionListener l) {
		b.addActionListener(l);
		menu.add(b);
		return b;
	}
	
	/**
	 * trace is 1..3; any value other than 1 or 2 falls to trace 3. View starts checked only for
	 * trace 1, whatever the settings hold.
	 */
	private JMenu traceMenu(String name, int trace) {
		JMenu menu = new JMenu("Trace " + name);
		ButtonGroup group = new ButtonGroup();
		item(menu, new JCheckBoxMenuItem("View", trace == 1), e -> {
			boolean on = ((AbstractButton) e.getSource()).isSelected();
			if (trace == 1) settings.trace1 = on;
			else if (trace == 2) settings.trace2 = on;
			else settings.trace3 = on;
			glcomp.doRepaint();
		});
		menu.addSeparator();
		String[] modes = { "Clear Write", "Max Hold", "Min Hold" };
		for (int m = 0; m < 3; m++) {
			// A per-iteration copy, since the lambda needs an effectively final value.
			int mode = m;
			JMenuItem mi = item(menu, new JRadioButtonMenuItem(modes[m], m == 0), e -> {
				if (trace == 1) {
					// Exactly one of the three mode flags ends up true; the button group keeps the
					// menu in step.
					settings.trace1_write = mode == 0;
					settings.trace1_maxhold = mode == 1;
					settings.trace1_minhold = mode == 2;
				} else if (trace == 2) {
					settings.trace2_write = mode == 0;
					settings.trace2_maxhold = mode == 1;
					settings.trace2_minhold = mode == 2;
				} else {
					settings.trace3_write = mode == 0;
					settings.trace3_maxhold = mode == 1;
					settings.trace3_minhold = mode == 2;
				}
			});
			group.add(mi);
		}
		return menu;
	}
	
	private void initComponents() {
		
		jMenuBar1 = new JMenuBar();
		fileMenu = new JMenu("File");
		deviceMenu = new JMenu("Device");
		frequencyMenu = new JMenu("Frequency");
		bandMenu = new JMenu("Band");
		scanMenu = new JMenu("Scan While Recording");
		traceMenu = new JMenu("Trace");
		sweepMenu = new JMenu("Sweep");
		displayMenu = new JMenu("Display");
		jPanel1 = new JPanel();
		positionSlider = new JSlider(0, 100, 0);
		pauseButton = new JToggleButton("Pause");
		
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		item(fileMenu, new JMenuItem("Play Trace File..."), e -> {
			File f = chooseFile(false);
			if (f == null) return;
			settings.play_filename = f;
			settings.play_pos = -1;
			settings.is_playing = true;
		});
		item(fileMenu, new JMenuItem("Stop Playback"), e -> settings.is_playing = false);
		recordItem = item(fileMenu, new JCheckBoxMenuItem("Record"), e -> {
			// A file is asked for only once; later toggles reuse it, and cancelling unchecks the
			// item so recording stays off.
			if (recordItem.isSelected() && settings.record_filename == null) {
				settings.record_filename = chooseFile(true);
				if (settings.record_filename == null) recordItem.setSelected(false);
			}
			settings.is_recording = recordItem.isSelected();
		});
		item(fileMenu, new JMenuItem("Generate Report..."), e -> {
			File f = chooseFile(false);
			// The chosen file is opened in ReportGen's MODE_BIN.
			if (f != null) new ReportGen(this, f, settings, ReportGen.MODE_BIN).setVisible(true);
		});
		fileMenu.addSeparator();
		item(fileMenu, new JMenuItem("Exit"), e -> System.exit(0));
		
		connectItem = item(deviceMenu, new JCheckBoxMenuItem("Connect"), e -> {
			// 3 when checked, 0 when unchecked.
			settings.connect_to_device = connectItem.isSelected() ? 3 : 0;
			settings.init = 2;
		});
		
		item(frequencyMenu, new JMenuItem("Center Frequency..."), e -> {
			Double mhz = askMHz("Center Frequency", settings.center_freq_mhz);
			if (mhz == null) return;
			settings.center_freq_mhz = mhz;
			settings.init = 2;
		});
		item(frequencyMenu, new JMenuItem("Span..."), e -> {
			// The dialog shows and accepts the total span across scans.
			Double mhz = askMHz("Span", settings.span_mhz * settings.scans);
			if (mhz == null || mhz <= 0) return;
			// Spans of 36 MHz or more become whole 36 MHz scans, truncated: 100 MHz gives 2 scans
			// (72 MHz), while 20 MHz gives one 20 MHz scan; zero or less is ignored.
			if (mhz >= 36.0) {
				settings.scans = (int) (mhz / 36.0);
				settings.span_mhz = 36.0;
			} else {
				settings.span_mhz = mhz;
				settings.scans = 1;
			}
			network.updateSpanMult();
			settings.init = 2;
		});
		
		item(bandMenu, new JMenuItem("900 MHz ISM"), e -> doISM900());
		item(bandMenu, new JMenuItem("2400 MHz ISM"), e -> doISM24());
		item(bandMenu, new JMenuItem("4960 MHz"), e -> do49());
		item(bandMenu, new JMenuItem("5800 MHz ISM"), e -> doISM58());
		item(bandMenu, new JMenuItem("150 MHz"), e -> do150());
		item(bandMenu, new JMenuItem("220 MHz"), e -> do220());
		item(bandMenu, new JMenuItem("450 MHz"), e -> do450());
		bandMenu.addSeparator();
		// Pairs of preference key and label; each item starts from the stored value (default true)
		// and writes it back on every toggle.
		String[][] scan_bands = { { "analyze_900", "900 MHz ISM" }, { "analyze_24", "2400 MHz ISM" }, { "analyze_496", "4960 MHz" },
				{ "analyze_58", "5800 MHz ISM" }, { "analyze_150", "150 MHz" }, { "analyze_217", "220 MHz" }, { "analyze_450", "450 MHz" } };
		for (String[] band : scan_bands) {
			item(scanMenu, new JCheckBoxMenuItem(band[1], prefs.getBoolean(band[0], true)),
					e -> prefs.putBoolean(band[0], ((AbstractButton) e.getSource()).isSelected()));
		}
		bandMenu.add(scanMenu);
		
		traceMenu.add(traceMenu("A", 1));
		traceMenu.add(traceMenu("B", 2));
		traceMenu.add(traceMenu("C", 3));
		traceMenu.addSeparator();
		// A one-shot request flag in settings.
		item(traceMenu, new JMenuItem("Clear All"), e -> settings.clear_all_traces = true);
		
		ButtonGroup sweepGroup = new ButtonGroup();
		// Initial selection follows settings.sweep_single.
		continuousItem = item(sweepMenu, new JRadioButtonMenuItem("Continuous", !settings.sweep_single), e -> settings.sweep_single = false);
		singleItem = item(sweepMenu, new JRadioButtonMenuItem("Single", settings.sweep_single), e -> settings.sweep_single = true);
		sweepGroup.add(continuousItem);
		sweepGroup.add(singleItem);
		sweepMenu.addSeparator();
		item(sweepMenu, new JMenuItem("Take Sweep"), e -> settings.trigger = true);
		
		displayLineItem = item(displayMenu, new JCheckBoxMenuItem("Display Line at Mean"), e -> {
			settings.display_line_on = displayLineItem.isSelected();
			glcomp.doRepaint();
		});
		
		jMenuBar1.add(fileMenu);
		jMenuBar1.add(deviceMenu);
		jMenuBar1.add(frequencyMenu);
		jMenuBar1.add(bandMenu);
		jMenuBar1.add(traceMenu);
		jMenuBar1.add(sweepMenu);
		jMenuBar1.add(displayMenu);
		setJMenuBar(jMenuBar1);
		
		positionSlider.addChangeListener(e -> {
			// a move by the user, not the timer following the file
			if (positionSlider.getValue() != settings.play_pos) {
				// update_play_pos marks that the user moved to a new position.
				settings.play_pos = positionSlider.getValue();
				settings.update_play_pos = 1;
			}
		});
		pauseButton.addActionListener(e -> settings.is_paused = pauseButton.isSelected());
		jPanel1.setLayout(new BorderLayout());
		jPanel1.add(positionSlider, BorderLayout.CENTER);
		jPanel1.add(pauseButton, BorderLayout.EAST);
		
		getContentPane().add(glcomp, BorderLayout.CENTER);
		getContentPane().add(jPanel1, BorderLayout.SOUTH);
		
		// Sizes the frame from glcomp's preferred 1024 × 768 plus the menu bar and slider panel.
		pack();
	}
	
	public static void main(String args[]) {
		hp8566b_settings settings = new hp8566b_settings();
		// The first argument overrides device_addr; host_ip is copied from it either way.
		if (args.length > 0) settings.device_addr = args[0];
		settings.host_ip = settings.device_addr;
		// The frame is built on the event dispatch thread, as Swing requires.
		java.awt.EventQueue.invokeLater(() -> new jSAFrame(settings).setVisible(true));
	}
	
	
	// Variables declaration - do not modify
	private JMenuBar jMenuBar1;
	private JMenu fileMenu;
	private JMenu deviceMenu;
	private JMenu frequencyMenu;
	private JMenu bandMenu;
	private JMenu scanMenu;
	private JMenu traceMenu;
	private JMenu sweepMenu;
	private JMenu displayMenu;
	private JMenuItem recordItem;
	private JMenuItem connectItem;
	private JMenuItem continuousItem;
	private JMenuItem singleItem;
	private JMenuItem displayLineItem;
	private JSlider positionSlider;
	private JToggleButton pauseButton;
	private JPanel jPanel1;
	// End of variables declaration
	
}
