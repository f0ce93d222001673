/*
 * Reads a trace file written by Recorder and groups its records by point count, frequency, span,
 * scan count and attenuation. Each group becomes one report_object, and each report_object becomes
 * one PDF. The constructor builds a small progress window and schedules updateTask on a daemon
 * timer. That task calls parseNextLine until done is set, moving the progress bar with the file
 * position, then renders each group with reportPDF and hides the window. The open file, the parsed
 * fields and the group table all live in instance fields that parseNextLine shares between calls.
 */
package jsa;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class ReportGen extends javax.swing.JFrame {
	
	private jSAFrame parent;
	private File infile;
	private hp8566b_settings settings;
	private RandomAccessFile raf;
	private long time_ms = -1;
	private long prev_time_ms = -1;
	private double trace_data[];
	private SimpleDateFormat date_format;
	private String date_time;
	private int record_count;
	/**
	 * Maps each group key to its report_object. parseNextLine fills it, and updateTask reads it
	 * once every record has been parsed.
	 */
	private Hashtable report_objects_ht;
	private String key;
	private Object obj;
	private report_object robj;
	/**
	 * parseNextLine sets this to 1 at end of file or when opening or reading fails, which stops
	 * the loop in updateTask.
	 */
	private int done;
	private int mode;
	public final static int MODE_ASCII = 0;
	public final static int MODE_BIN = 1;
	
	public static final long VER1_SYNC = Recorder.VER1_SYNC;
	private long time_msl;
	private ByteBuffer bb;
	private byte sync_buffer[];
	
	private long file_length;
	
	/**
	 * Text fields from the latest ASCII record, kept so a report_object can be built when that
	 * record's key is new.
	 */
	private int ascii_ro_scans_i;
	private String ascii_ro_scans;
	private String ascii_ro_center_freq_mhz;
	private String ascii_ro_span_mhz_f;
	private String ascii_ro_ref_level_dbm;
	private String ascii_ro_atten_db;
	
	
	private double center_freq_mhz;
	private float span_mhz_f;
	private double ref_level_dbm;
	private double atten_db;
	private int trigger_en;
	private int current_band;
	private int npoints;
	
	private double latitude;
	private double longitude;
	private float alt_meters;
	private int nsats;
	private int bin_scans;
	/**
	 * Set when the file cannot be opened or a PDF fails; main turns it into exit status 1.
	 */
	private boolean failed;
	
	/** Creates new form ReportGen */
	public ReportGen(jSAFrame parent, File infile, hp8566b_settings settings, int mode) {
		
		try {
						
			initComponents();
			this.parent = parent;
			this.settings = settings;
			this.infile = infile;
			this.mode = mode;
			this.date_format = new SimpleDateFormat("MM/dd/yyy HH:mm:ss:SSSS");
			this.setTitle("Report Generator");
			filename.setText("Working on file: " + infile.getName());
			this.sync_buffer = new byte[8];
			report_objects_ht = new Hashtable();
			record_count=0;
						
			done = 0;
			
			/* Launch Update Task */
			this.setSize(640,320);			
			Timer utimer = new Timer(true);						
			// Runs once, one second after construction, on the timer's daemon thread, and parses
			// the whole file there.
			utimer.schedule(new updateTask(), 1000);			
			this.setSize(1024,100);
			
		} catch (Exception e) {
		}
	}
	
	
	class updateTask extends TimerTask {		
		double trace[];
		public updateTask() {		
		}		
		public void run() {
			while (done == 0) {
				try {
					trace = parseNextLine();
					// Progress is scaled to at most 95; for example, 500 of 1000 bytes read shows
					// 47.
					int file_pos = (int) (((double)raf.getFilePointer() / (double)raf.length()) * 95.0);
					jProgressBar1.setValue(file_pos);
					Thread.yield();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// This runs only after parsing ends. Each group is written to key plus ".pdf" with the
			// shared settings, whose position fields then hold the last record's fix.
			Enumeration e = report_objects_ht.keys();
			while ((e != null) && (e.hasMoreElements())) {
				try {
					String name = (String)e.nextElement();
					robj = (report_object)report_objects_ht.get(name);
					reportPDF pdf = new reportPDF(name + ".pdf", robj);
					pdf.writePDF(name, settings);
				} catch (Exception e1) {
					e1.printStackTrace();
					failed = true;
				}
			}
			// Hiding the window fires componentHidden, which main uses to end the process.
			setVisible(false);
			System.out.println("report gen " + (failed ? "failed" : "complete") + ", records: " + record_count);
		}
	}
	
	public double [] add_trace() {
		return null;
	}
	
	/**
	 * Reads one record, adds its trace to its group and returns the trace. It returns null for
	 * skipped records and at end of file, where it also closes the file and sets done. The file is
	 * opened on the first call.
	 */
	public double [] parseNextLine() {
		try {
			if (raf == null) { 
				raf = new RandomAccessFile(infile, "r"); 
				file_length = raf.length();
			}
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
			done = 1;
			return null;
		}
		try {
			if (mode == MODE_ASCII) {
				String line = raf.readLine();
				if (line == null) {
					done = 1;
					raf.close();
					raf = null;
					return null;
				}
								
				StringTokenizer st = new StringTokenizer(line, ",");
				if (st == null) return null;
				// Records with fewer than 600 fields are skipped, and this includes the empty
				// first line that Recorder writes.
				if (st.countTokens() < 600) return null;
				
				String time_ms = st.nextToken();
				date_time = date_format.format(Long.valueOf(time_ms));
				
				String freq_mhz = st.nextToken();
				String span_mhz = st.nextToken();
				String ref_dbm = st.nextToken();
				String atten_db = st.nextToken();
				String trigger = st.nextToken();
				String current_band = st.nextToken();
				String npoints = st.nextToken();

				String latitude = st.nextToken();
				String longitude = st.nextToken();
				String alt_meters = st.nextToken();
				String nsats = st.nextToken();
				
				double span_mhz_d = Double.valueOf(span_mhz);
				int scans = 1;
				// The scan count comes from the total span and rounds down. For example, 108 gives
				// 3, 90 gives 2 and 20 gives 1.
				if (span_mhz_d >= 36) scans = (int) (span_mhz_d / 36.0);
				else scans = 1;
				ascii_ro_scans_i = scans;
				ascii_ro_center_freq_mhz = freq_mhz;
				ascii_ro_span_mhz_f = span_mhz;
				ascii_ro_ref_level_dbm = ref_dbm;
				ascii_ro_atten_db = atten_db;
				// The position goes into the shared settings, so after parsing they hold the last
				// record's fix.
				settings.latitude = Double.valueOf(latitude);
				settings.longitude = Double.valueOf(longitude);
				settings.alt_meters = Double.valueOf(alt_meters);
				
				try {
					// The point-count field decides how many values are read. A missing or bad
					// value drops the record before it is counted.
					int n = Integer.valueOf(npoints);					
					trace_data = new double[n];
					for (int i = 0; i < n; ++i) {
						trace_data[i] = Double.valueOf(st.nextToken());
					}
				} catch (Exception e) { e.printStackTrace(); return null; }
				record_count++;
				
				// Records share a group only when these fields match as text, so "100.000" and
				// "100.0" would form different groups.
				key = "_" + npoints + "_" + freq_mhz + "_" + span_mhz + "_" + Integer.toString(settings.scans) + "_" + atten_db;
				
			} else if (mode == MODE_BIN) {
	
				// Scans byte by byte for the first sync byte, then compares all eight bytes as a
				// big-endian long. On a mismatch those eight bytes are used up and the scan
				// carries on after them. Any read error, such as end of file, ends the parse.
				next_sync:
				while(true) {						
					boolean error=false;
					try {
						sync_buffer[0] = (byte) 0x1A; // first byte of VER1_SYNC
						while (true) {
							if (raf.readByte() == sync_buffer[0])
							{
								break;
							}
						}
						for (int i=1; i<=7; ++i) {
							sync_buffer[i] = raf.readByte();
						}
						this.bb = ByteBuffer.wrap(sync_buffer);
						this.bb.order(ByteOrder.BIG_ENDIAN);
						
						if (bb.getLong() == VER1_SYNC) break next_sync;
					} catch (Exception e) {
						error = true;
					}
					if (error) {
						done = 1;
						raf.close();
						raf = null;						
						return null;
					}
				}
				// Fields are read in the same order Recorder writes them, and the span read here
				// is already the total over all scans.
				time_msl = raf.readLong();
				center_freq_mhz = raf.readFloat();
				span_mhz_f = raf.readFloat();
				ref_level_dbm = raf.readFloat();
				atten_db = raf.readFloat();
				trigger_en = raf.readInt();
				current_band = raf.readInt();
				npoints = raf.readInt();
				settings.latitude = raf.readDouble();
				settings.longitude = raf.readDouble();
				settings.alt_meters = raf.readFloat();
				nsats = raf.readInt();
				
				bin_scans = 1;				
				if (span_mhz_f >= 36) bin_scans = (int) (span_mhz_f / 36F);
				else bin_scans = 1;
			
				try {					
					this.trace_data = new double[npoints];
					for (int i = 0; i < npoints; ++i) {
						trace_data[i] = raf.readFloat();
					}
				} catch (Exception e) {
					return null; // a cut or corrupt record: the next one is found by its sync word
				}
				
				record_count++;
				
				// The binary key starts with the file name, with slashes replaced, and renders the
				// numbers as Java double text.
				key = infile.getName().replace("/", "_") + "_" + Integer.toString(npoints) + "_" + Double.toString(center_freq_mhz) + "_" + Double.toString(span_mhz_f) + "_" + Integer.toString(bin_scans) + "_" + Double.toString(atten_db);
			}
			// A new key builds its report_object from the current record. In text mode its point
			// count is scans times 600, so 3 scans give 1800; binary mode uses the stored count.
			obj = report_objects_ht.get(key);
			if (obj == null) {
				if (mode == MODE_ASCII) {
					report_objects_ht.put(key, new report_object(key, settings, ascii_ro_scans_i*600, Double.valueOf(ascii_ro_center_freq_mhz), Double.valueOf(ascii_ro_span_mhz_f), Double.valueOf(ascii_ro_ref_level_dbm), ascii_ro_scans_i, Double.valueOf(ascii_ro_atten_db)));
				} else if (mode == MODE_BIN) {
					report_objects_ht.put(key, new report_object(key, settings, npoints, center_freq_mhz, span_mhz_f, ref_level_dbm, bin_scans, atten_db));
				}
				System.out.println("adding new report object: " + key);
				obj = report_objects_ht.get(key);
			} 
			
			robj = (report_object)obj;
			// Every parsed record is appended to its group, whether the key is new or not.
			robj.addTrace(trace_data);
			
		} catch (Exception e) {		
			e.printStackTrace();
		}		
		return trace_data;
	}
	
	
	
	/**
	 * Puts the progress bar at the bottom and the title and file label at the top.
	 */
	private void initComponents() {
		
		jPanel1 = new JPanel();
		jProgressBar1 = new JProgressBar();
		jPanel2 = new JPanel();
		jLabel2 = new JLabel();
		jSeparator1 = new JSeparator();
		filename = new JLabel();
		
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		
		// TODO: replace hardcoded values with relative sizes
		jProgressBar1.setPreferredSize(new Dimension(800, 14));
		
		jPanel1.add(jProgressBar1);
		
		getContentPane().add(jPanel1, BorderLayout.SOUTH);
		
		jLabel2.setFont(new Font("Dialog", Font.BOLD, 18));
		jLabel2.setText("Report Generator");
		jPanel2.add(jLabel2);
		
		jSeparator1.setMinimumSize(new java.awt.Dimension(0, 0));
		jSeparator1.setPreferredSize(new java.awt.Dimension(50, 0));
		jPanel2.add(jSeparator1);
		
		filename.setText("Working On File: filename");
		jPanel2.add(filename);
		
		getContentPane().add(jPanel2, BorderLayout.PAGE_START);
		
		pack();
	}
	
	public static void main(String args[]) {
		try {
			// Switches to Nimbus when it is installed; if that fails the error is logged and the
			// default look stays.
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(ReportGen.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			Logger.getLogger(ReportGen.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(ReportGen.class.getName()).log(Level.SEVERE, null, ex);
		} catch (UnsupportedLookAndFeelException ex) {
			Logger.getLogger(ReportGen.class.getName()).log(Level.SEVERE, null, ex);
		}
		// args[0] must name a binary trace file, and there is no parent frame.
		ReportGen report = new ReportGen(null, new File(args[0]), new hp8566b_settings(), MODE_BIN);
		// the command ends once the report is written and its window hidden, with status 1 if a PDF was not
		report.addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				System.exit(report.failed ? 1 : 0);
			}
		});
		report.setVisible(true);
	}
	
	
	// Variables declaration - do not modify
	private JLabel filename;
	private JLabel jLabel2;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JProgressBar jProgressBar1;
	private JSeparator jSeparator1;
	// End of variables declaration
	
}
