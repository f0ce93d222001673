/*
 * Reads recorded traces back one record per call from the file named by settings.play_filename.
 * Records are either comma-separated text or binary records that begin with Recorder's sync word.
 * Each record also writes its frequency, span, levels and position into the shared settings, so
 * Network.getTrace sees the recorded setup. The first call, and any call made after
 * restart_playback is set, only opens the file and returns null. Progress is kept as a percentage
 * in settings.play_pos; in real-time mode the reader sleeps for the gap between record timestamps.
 */
package jsa;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

public class Playback
{
    public static final int MODE_ASCII = 0;
    public static final int MODE_BIN = 1;
    
    /**
     * Marker at the start of each binary record, compared as a big-endian long.
     */
    public static final long VER1_SYNC = Recorder.VER1_SYNC;
	private hp8566b_settings settings;
    private long time_ms = -1;
    /**
     * Timestamp of the previous record. It is -1 before the first record and after a seek, so no
     * gap is measured across a jump.
     */
    private long prev_time_ms = -1;
    private File infile;
	/**
	 * The last points parsed; while paused they are returned again.
	 */
	private double trace_data[];
	private SimpleDateFormat date_format;
	private String date_time;
	private int line_count;
	private ByteBuffer bb;
	private RandomAccessFile raf;
	private int mode;
	private byte sync_buffer[];
	private long time_msl;

	public Playback( hp8566b_settings settings, File infile, int mode )
	{
		try
		{
			this.settings = settings;
	    	this.infile = infile;
	    	this.mode = mode;
	    	date_format = new SimpleDateFormat( "MM/dd/yyy HH:mm:ss:SSSS" );
	    	line_count = -1;
	    	sync_buffer = new byte[8];
			
		}
		catch( Exception e )
		{
			
		}
	}//ends constructor
	
	/**
	 * Seeks to a percentage of the file length, e.g. 50 on a 10,000-byte file gives offset 5000,
	 * and forgets the previous timestamp. Errors, such as raf not yet being open, are ignored.
	 */
	void setPosition( int percent )
	{
		try
		{
			long len = raf.length();
			double pos = len * ( (double)percent / 100.0 );
			
		    raf.seek( (long)pos );
		    
		    if( mode == MODE_ASCII ) raf.readLine(); // a binary record is found by its sync word

		    time_ms = -1;
		    prev_time_ms = -1;
			
		}
		catch( Exception e )
		{
			
		}
	}//ends setPosition
	
	/**
	 * Returns the next record's points, or the last points while paused. Returns null just after
	 * opening, for a short or malformed text record, and at end of file.
	 */
	public double[] parseNextLine()
	{
		try
		{
		    if( raf == null || settings.restart_playback == 1 )
		    {
		    	settings.restart_playback = 0;
		    	if( raf != null ) raf.close();
		    	// The null return makes the caller retry, so the first record is read on the next
		    	// call.
		    	raf = new RandomAccessFile( settings.play_filename, "r" );
			    prev_time_ms = -1;
			    time_ms = -1;
			    
		    	return null;
		    }
		    
		    if( settings.is_paused ) return trace_data;

			try
			{
				if( settings.update_play_pos == 1 )
				{
					setPosition( settings.play_pos );
				    settings.update_play_pos = 0;
				}
				else
				{
					// Otherwise play_pos tracks progress; a pointer at 2500 of 10,000 bytes gives
					// 25.
					settings.play_pos = (int)( (double)raf.getFilePointer() / (double)raf.length() * 100.0 );
				}
			}
			catch( Exception e )
			{
				
			}
			
			if( mode == MODE_ASCII )
			{
				String line;
				
				line = raf.readLine();
		       
				if( line == null )
			    {
			    	// Without a device, playback loops from the start. With a device it ends, and
			    	// play_pos -1 makes Network open a new reader next time.
			    	if( settings.connect_to_device == 0 )
			    	{
				    	settings.restart_playback = 1;
				    	settings.reset_all_density_maps = 1;
				    	return null;
			    	}
			    	else
			    	{
			    		raf = null;
			    		settings.is_playing = false;
			    		settings.play_pos = -1;
				    	return null;
			    	}
			    }//ends if
				
				StringTokenizer st = new StringTokenizer( line, "," );
			    
			    // A text record needs at least 600 fields.
			    if( st == null || st.countTokens() < 600 ) return null;
			    
			    String time_ms = st.nextToken();
			    date_time = date_format.format( Long.valueOf( time_ms ) );
			    String freq_mhz = st.nextToken();
			    String span_mhz = st.nextToken();
			    String ref_level_dbm = st.nextToken();
			    String atten_db = st.nextToken();
			    st.nextToken();
			    String current_band = st.nextToken();
			    String npoints = st.nextToken();
			    String latitude = st.nextToken();
			    String longitude = st.nextToken();
			    String alt_meters = st.nextToken();
			    String nsats = st.nextToken();
			    
			    settings.center_freq_mhz = Double.valueOf( freq_mhz );
			    
			    double span_mhz_d = Double.valueOf( span_mhz );
			    // Spans of 36 MHz or more become 36 MHz per scan, and the cast truncates: 108
			    // gives 3 scans, 100 gives 2. Smaller spans are one scan.
			    if( span_mhz_d >= 36.0 )
			    {
			    	settings.scans = (int)( span_mhz_d / 36.0 );
			    	settings.span_mhz = 36.0;
			    }
			    else
			    {
			    	settings.span_mhz = span_mhz_d;
			    	settings.scans = 1;
			    }
			    
			    settings.ref_level_dbm = Double.valueOf( ref_level_dbm );
			    settings.atten_db = Double.valueOf( atten_db );
			    settings.latitude = Double.valueOf( latitude );
			    settings.longitude = Double.valueOf( longitude );
			    settings.alt_meters = Double.valueOf( alt_meters );
			    settings.current_band = Integer.valueOf( current_band );
			    if( settings.current_band == 0 )
			    {
			    	settings.reset_density_map = 1;
			    }
			    settings.nsats = Integer.valueOf( nsats );
			    settings.date_time = date_time;
			    time_msl = Long.valueOf( time_ms );
			    
			    try
			    {
			    	int n = Integer.valueOf( npoints );
			    	// npoints must not exceed the fields that remain.
			    	if( n < 0 || n > st.countTokens() ) return null;
			    	trace_data = new double[n];
			    	for( int i = 0; i < n; i++ )
				    {
					    trace_data[i] = Double.valueOf( st.nextToken() );
				    }//ends for
			    	
			    }//ends try
			    catch( Exception e )
			    {
			    	e.printStackTrace();
			    	return null;
			    }
				
			}//ends MODE_ASCII
			else if( mode == MODE_BIN )
			{
				boolean error = false;
				
				try
				{
					// Scan forward to the next record sync word
					sync_buffer[0] = (byte)0x1a;
					while( true )
					{
						// Each byte that matches the first sync byte pulls in the next seven, and
						// all eight are compared. On a mismatch the scan resumes after those
						// bytes. Reaching the end throws, which ends or restarts playback below.
						if( raf.readByte() == sync_buffer[0] )
						{
							for( int i = 1; i <= 7; i++ )
							{
								sync_buffer[i] = raf.readByte();
							}//ends for
							
							bb = ByteBuffer.wrap( sync_buffer );
							bb.order(ByteOrder.BIG_ENDIAN);
							long header_sync = bb.getLong();
				    		
				    		if( header_sync == VER1_SYNC )
				    		{
				    			break;
				    		}
						}
					}
				}
				catch( Exception e )
				{
					error = true;
				}

				if( error == true )
				{
			    	if( settings.connect_to_device == 0 )
			    	{
				    	settings.restart_playback = 1;
				    	settings.reset_all_density_maps = 1;
				    	return null;
			    	}
			    	else
			    	{
			    		raf = null;
			    		settings.is_playing = false;
			    		settings.play_pos = -1;
				    	return null;
			    	}
				}
				
		    	// Header fields after the sync word are read big-endian, as RandomAccessFile does:
		    	// timestamp, centre, span, reference level, attenuation, a skipped int, band,
		    	// point count, position and satellites.
		    	time_msl = raf.readLong();
			    settings.date_time = date_format.format( time_msl );
			    settings.center_freq_mhz = raf.readFloat();
			    float span_mhz_f = raf.readFloat();
			    settings.ref_level_dbm = raf.readFloat();
			    settings.atten_db = raf.readFloat();
			    raf.readInt();
			    int band = raf.readInt();
			    int npoints = raf.readInt();
			    settings.latitude = raf.readDouble();
			    settings.longitude = raf.readDouble();
			    settings.alt_meters = raf.readFloat();
			    settings.nsats = raf.readInt();
			    
			    if( span_mhz_f >= 36.0 )
			    {
			    	settings.scans = (int)( span_mhz_f / 36.0f );
			    	settings.span_mhz = 36.0;
			    }
			    else
			    {
			    	settings.span_mhz = span_mhz_f;
			    	settings.scans = 1;
			    }//ends else
			    
			    try
			    {
			    	// The point count is checked against the bytes left, 4 per float, before
			    	// anything is allocated.
			    	if( npoints < 0 || (long)npoints * 4L > raf.length() - raf.getFilePointer() )
			    	{
			    		throw new java.io.EOFException();
			    	}
			    	trace_data = new double[npoints];
			    	for( int i = 0; i < npoints; i++ )
				    {
					    trace_data[i] = raf.readFloat();
				    }//ends for
			    	
			    }//ends try
			    catch( Exception e )
			    {
			    	// a cut or corrupt record: go on to the next record's sync word, or the end
			    	return parseNextLine();
			    }
			    
			    settings.current_band = band;
			    
			}//ends MODE_BIN

			try
			{
			    // A gap is taken only once a previous timestamp exists. It is floored at 1 ms so
			    // the sleep below is never negative; records 40 ms apart give a 39 ms sleep.
			    if( prev_time_ms > 0 )
			    {
			    	settings.time_delta_ms = time_msl - prev_time_ms;
			    }
			    
			    prev_time_ms = time_msl;
		    }
		    catch( Exception e )
		    {
		    	e.printStackTrace();
		    }
		    
		    if( settings.time_delta_ms < 1 )
		    {
		    	settings.time_delta_ms = 1;
		    }
		    
		    if( settings.play_real_time == 1 )
		    {
			    Thread.sleep( (int)settings.time_delta_ms-1 );
		    }

		}//ends try
		catch( Exception e )
		{
			e.printStackTrace();
		}

	    return trace_data;
    	
    }//ends parseNextLine

}
