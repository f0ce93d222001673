/*
 * Writes spectrum traces to one new file per instance, together with the analyzer settings and a
 * position fix, either as comma-separated text or as fixed-layout binary records. The constructor
 * picks a stream from mode and opens the file. Each saveTrace call appends one record, and close
 * ends the file. mode must not change after construction, because every method only touches the
 * stream that matches it. ReportGen reads both layouts back, and it finds binary records by the
 * VER1_SYNC word.
 */
package jsa;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Recorder {
	final static int MODE_ASCII = 0;
	final static int MODE_BIN	= 1;
	private File out;
	private hp8566b_settings settings;
	private SimpleDateFormat date_format;
	private Date curDate;
	private String date_time;
	public int mode;
	
	private PrintWriter pw;
	private DataOutputStream dsout;
	
	/**
	 * Written before every binary record, so a reader can scan the byte stream for it to find
	 * where each record starts.
	 */
	public static final long VER1_SYNC =	1897704145133050900L;
	
	public Recorder(hp8566b_settings settings, int mode) {
		try {
			this.settings = settings;
			this.mode = mode;
			
			curDate = new Date();
			date_format = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSSS");
			date_time = date_format.format(curDate);
			
			// The timestamp in the name goes down to milliseconds, so recorders started at
			// different milliseconds get different files.
			out = new File(settings.record_filename + "-" + date_time + ".trc");
			if (mode == MODE_ASCII) {
				if (pw == null) { try {pw = new PrintWriter(out); } catch (Exception e) {  e.printStackTrace(); } }
			} else if (mode == MODE_BIN) {
				dsout = new DataOutputStream(new FileOutputStream(out));
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	public void saveTrace(double [] trace, double latitude, double longitude, float alt, int nsats) {
		try {
			if (trace == null) return;
			if (trace.length == 0) return;
			// For example, 1200 points are written, while 1000 points are dropped without any
			// message.
			if (trace.length % 600 != 0) return; // bail out not multiple of 600 points
			curDate = new Date();
			
			if (mode == MODE_ASCII) {
				
				date_time = Long.toString(curDate.getTime());
			
				// Each record starts with a line break, so the file begins with an empty line and
				// every record sits on its own line, ending in a comma.
				pw.printf("\r\n" + date_time + ",");
				
				// center_freq, span, ref, atten, trigger_en, current_band, npoints, lat, lon, alt, nsats
				pw.format("%4.3f,", settings.center_freq_mhz);
				// The stored span is the total over all scans. For example, 36 MHz times 3 scans
				// gives 108.000, and ReportGen divides by 36 to get 3 back.
				pw.format("%3.3f,", settings.span_mhz * settings.scans);
				pw.format("%3.1f,", settings.ref_level_dbm);
				pw.format("%3.1f,", settings.atten_db);
				pw.format("%d,", settings.trigger_enable);
				pw.format("%d,", settings.current_band);
				pw.format("%d,", trace.length);
				pw.format("%f,", latitude);
				pw.format("%f,", longitude);
				pw.format("%4.2f,", alt);
				pw.format("%d,", nsats);
				
				for (int i = 0; i < trace.length; ++i) {
					pw.format("%3.1f,", trace[i]);
				}
				pw.flush();
			} else if (mode == MODE_BIN) {
				// The layout is big-endian, with 68 bytes before the points: sync and time (8
				// bytes each), four floats, three ints, latitude and longitude (8 bytes each),
				// then the altitude float and the satellite int. Each point adds 4 bytes, so 600
				// points make a 2468-byte record.
				dsout.writeLong(VER1_SYNC); // sync value
				dsout.writeLong(curDate.getTime());
				dsout.writeFloat((float)settings.center_freq_mhz);
				dsout.writeFloat((float)settings.span_mhz * (float)settings.scans);
				dsout.writeFloat((float)settings.ref_level_dbm);
				dsout.writeFloat((float)settings.atten_db);
				dsout.writeInt(settings.trigger_enable);
				dsout.writeInt(settings.current_band);
				dsout.writeInt(trace.length);
				dsout.writeDouble(latitude);
				dsout.writeDouble(longitude);
				dsout.writeFloat(alt);
				dsout.writeInt(nsats);
				
				for (int i = 0; i < trace.length; ++i) {
					dsout.writeFloat((float)trace[i]);
				}
				dsout.flush();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes only the stream that belongs to the current mode.
	 */
	public void close() {
		try {
			if (mode == MODE_ASCII) {
				pw.close();
				pw = null;
			} else if (mode == MODE_BIN) {
				dsout.close();
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
}
