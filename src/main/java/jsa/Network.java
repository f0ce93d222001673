/*
 * Runs three endless loops, each started by the constructor on its own Timer: one repeatedly calls
 * getTrace, one refreshes the waterfall, and one steps through bands while recording. getTrace
 * takes each trace either from a Playback file or from the device through udp_command. It converts
 * the values, keeps a per-point maximum and minimum hold for three traces, and hands the selected
 * arrays to glcomp. The loops and the user interface coordinate through flags on the shared
 * settings object, such as sweep_single, trigger, is_playing, init and max_hold_reset. Every trace
 * array has trace_len times settings.scans points, and updateSpanMult resizes them before use.
 */
package jsa;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;

public class Network
{
	/**
	 * When set to 1, getTrace clamps readings above 1100 to 1100 instead of copying the previous
	 * point.
	 */
	private int DEBUG = 0;
	/**
	 * Index of the next band that do_next_band tries, from 0 to 6; after 6 it wraps to 0.
	 */
	private int band_count;
	private jSAFrame parent;

	/**
	 * Latest trace 1 values and their running maximum and minimum since the last clear.
	 */
	private double trace1[];
	private double max_trace1[];
	private double min_trace1[];
	
	/**
	 * Trace 2 receives the same values as trace 1 but keeps its own holds and display mode.
	 */
	private double trace2[];
	private double max_trace2[];
	private double min_trace2[];
	
	private double trace3[];
	private double max_trace3[];
	private double min_trace3[];
	
	private hp8566b_settings settings;
	private GLComponent glcomp;
	private udp_command udp_c;
	private int trace_index;
	private double trace_count;
	private double trace_offset;
	private int offset;
	private int scans;
	/**
	 * Raw 32-bit counts from the device reply, one per trace point, before the log conversion.
	 */
	private long ibuffer[];
	private int loop_count = 0;
	/**
	 * Epoch-millisecond deadline after which bandScanTask may move to the next band.
	 */
	private long switch_band_time;
	private long current_time;
	private int trace_len;
	
	/**
	 * Read from the parent the first time do_next_band runs; holds the per-band enable flags.
	 */
	private Preferences prefs;
    private Playback playback;
    private double channel_eq_coef[];
	private Recorder recorder;
	/**
	 * Settings captured when playback starts and restored when it stops, because playback records
	 * overwrite span, centre, scans and attenuation.
	 */
	private double span_backup;
	private int scans_backup;
	private double center_freq_backup;
	private double atten_db_backup;

	public Network( GLComponent g, hp8566b_settings s, jSAFrame parent )
	{
		span_backup = 0.0;
		scans_backup = 0;
		center_freq_backup = 0.0;
		atten_db_backup = 0.0;

		channel_eq_coef = new double[3];
		channel_eq_coef[0] = 3.0;
		channel_eq_coef[1] = -0.020033;
		channel_eq_coef[2] = 0.000033445;
		// Points per scan. With three scans, for example, every trace array holds 600 * 3 = 1800
		// points.
		trace_len = 600;
		trace_index = 0;
		trace_count = 1.0;
		offset = 0;
		glcomp = g;
		settings = s;
		this.parent = parent;

		// udp_c must exist before updateSpanMult runs, because that method writes udp_c.scans.
		udp_c = new udp_command( s );

		// The arrays must exist before the timers start, since getTrace and the clear methods
		// index them.
		updateSpanMult();

		// The trace and waterfall loops start after one second and the band loop after 1 ms. Each
		// run method never returns, so each Timer thread serves a single task.
		new Timer().schedule( new traceTask(), 1000 );
		new Timer().schedule( new waterfallTask(), 1000 );
		new Timer().schedule( new bandScanTask(), 1 );
		
		current_time = new Date().getTime();
		// No band switch is allowed until ten seconds after construction.
		switch_band_time = current_time + 10000;

	}//ends constructor

	/**
	 * Copies scans into udp_c on every call. It reallocates all nine trace arrays and ibuffer only
	 * when trace1 is null or its length differs from trace_len * scans, and then resets the holds;
	 * otherwise the existing holds are kept.
	 */
	public void updateSpanMult()
	{
		try
		{			
			udp_c.scans = settings.scans;
			// getTrace sets trace1 to null when it wants the arrays rebuilt.
			if( trace1 == null || trace1.length != trace_len * settings.scans )
			{
				trace1 = new double[trace_len*settings.scans];
				max_trace1 = new double[trace_len*settings.scans];
				min_trace1 = new double[trace_len*settings.scans];
				
				trace2 = new double[trace_len*settings.scans];
				max_trace2 = new double[trace_len*settings.scans];
				min_trace2 = new double[trace_len*settings.scans];
				
				trace3 = new double[trace_len*settings.scans];
				max_trace3 = new double[trace_len*settings.scans];
				min_trace3 = new double[trace_len*settings.scans];
				
				ibuffer = new long[trace_len*settings.scans];
				
				// new hold arrays start cleared, or min hold stays at 0
				clearTrace1();
				clearTrace2();
				clearTrace3();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
    /**
     * Evaluates f[0] + f[1]x + ... + f[n]x^n by Horner's rule, so f needs at least n+1 entries.
     * For example, f = {1, 2, 3}, n = 2 and x = 2 give 3, then 3*2+2 = 8, then 8*2+1 = 17.
     */
    public static double eval_poly(double x, double f[], int n)
    {
            double yval = f[n];
            for(; n != 0; --n)
                    yval = x * yval + f[n - 1];

            return yval;
    }
	
	/**
	 * Loop that takes traces one after another. In single-sweep mode it waits until
	 * settings.trigger is set and then consumes the trigger, so each trigger yields one trace.
	 */
	class traceTask extends TimerTask 
	{
		 public void run()
	      {
	    		while( true )
	    		{
	    		 try
	    	      {
	    			 if( settings.sweep_single == true && settings.trigger == false )
	    			 {
	    				 continue;
	    			 }
	    			 
	    			 settings.trigger = false;

	    			 try
	    			 {
	    				 // getTrace returns null when there is no data, the playback record is bad
	    				 // or the reply fails. The loop retries until a trace arrives and pauses 3
	    				 // ms per try only during real-time playback.
	    				 while( getTrace() == null )
	    				 {
	    					 if( settings.play_real_time == 1 )
	    					 {
	    						 Thread.sleep( 3 );
	    					 }
	    				 }//ends while
	    			 }
	    			 catch( Exception e )
	    			 {
	    				 
	    			 }
	    			 
	    			// Time between completed traces, in milliseconds.
	    			settings.sweep_t = new Date().getTime();
	    			settings.sweep_time = settings.sweep_t - settings.prev_sweep_t;
 	    			settings.prev_sweep_t = new Date().getTime();

	    			// sweep_time is in milliseconds, so it is divided by 1000 before the
	    			// comparison with fps.
	    			if( ( settings.sweep_time / 1000.0 ) > settings.fps && settings.play_real_time == 1 )
	    			{
	    				Thread.sleep( 1 );
	    			}
	    			
	    			// max_hold_reset counts down one per trace, and every trace taken while it is
	    			// positive restarts the holds and the waterfall.
	    			if( settings.max_hold_reset > 0 )
	    			{
	    				settings.max_hold_reset--;
						clearTrace1();
						clearTrace2();
						clearTrace3();
						glcomp.resetWaterfall();
	    			}

					// One-shot request; the flag is cleared as it is served.
					if( settings.clear_all_traces == true )
					{
						settings.clear_all_traces = false;
						clearTrace1();
						clearTrace2();
						clearTrace3();
					}

	    	      }
	    		 catch( Exception e )
	    		 {
	    			 e.printStackTrace( System.out );
	    		 }//ends catch
	    	      
	    		}//ends while(true)
	    	  
	      }//ends run
	}//ends class traceTask

	/**
	 * Loop that asks glcomp to update the waterfall about once per millisecond and skips while a
	 * single sweep waits for its trigger. Errors are printed and the loop continues.
	 */
	class waterfallTask extends TimerTask 
	{
		 public void run()
	      {
	    		while( true )
	    		{
	    		 try
	    	      {
	    			 if( settings.sweep_single == true && settings.trigger == false )
	    			 {
	    				 continue;
	    			 }
	    			 
	    			 // the trigger is left to traceTask: it asks for the sweep

	    			 Thread.sleep( 1 );

	    			 try
	    			 {
	    				 glcomp.updateWaterfall();
	    			 }
		    		 catch( Exception e )
		    		 {
		    			 e.printStackTrace( System.out );
		    		 }//ends catch

	    	      }
	    		 catch( Exception e )
	    		 {
	    			 e.printStackTrace( System.out );
	    		 }//ends catch
	    	      
	    		}//ends while(true)
	    	  
	      }//ends run
	}//ends class waterfallTask

	/**
	 * Loop that polls every 50 ms. While recording with a positive band_dwell_time, it tries the
	 * next band once switch_band_time has passed.
	 */
	class bandScanTask extends TimerTask 
	{
		 public void run()
	      {
	    		while( true )
	    		{
 	    		 try
	    	      {
					current_time = new Date().getTime();
					if( current_time > switch_band_time )
					{
						if( settings.is_recording == true )
						{
							if( settings.band_dwell_time > 0 )
							{
								// The deadline moves only when a band was switched; otherwise the
								// next poll tries the following band index. band_dwell_time is in
								// seconds, so 30 gives 30000 ms.
								if( do_next_band() == true )
								{
									switch_band_time = current_time + ( settings.band_dwell_time * 1000L );
								}
							}
						}
					}

					Thread.sleep( 50 );

	    	      }
	    		 catch( Exception e )
	    		 {
	    			 e.printStackTrace( System.out );
	    		 }//ends catch
	    	      
	    		}//ends while(true)
	    	  
	      }//ends run
	}//ends class bandScanTask
	
	/**
	 * Tries the band at band_count and switches to it through parent if its preference is on (the
	 * default is true); it advances band_count either way. Returns false without advancing while
	 * settings.init is nonzero, which is while getTrace is still pushing settings. If prefs cannot
	 * be obtained, the exception is swallowed and false is returned with band_count unchanged.
	 */
	public boolean do_next_band()
	{
		if( settings.init != 0 ) return false;
		boolean found_band = false;
		
		try
		{
			try
			{
				if( prefs == null )
				{
					prefs = parent.getPrefs();
				}
			}
			catch( Exception e )
			{
				
			}
				
			switch( band_count )
			{
				case 0:
		    	{
		    		if( prefs.getBoolean( "analyze_900", true ) == true )
		    		{
		    			// getTrace counts this down once per trace and records nothing until it
		    			// reaches 0, so five traces after a switch are not saved.
		    			settings.switched_band_count = 5;
		    			parent.doISM900();
						parent.setStatus( "Switched to 900 MHz ISM Band", 60 );
		    			found_band = true;
		    		}
		    		
		    		break;
		    	}//ends case ISM 900
		    	
		    	case 1:
		    	{
		    		if( prefs.getBoolean( "analyze_24", true ) == true )
		    		{
		    			settings.switched_band_count = 5;
		    			parent.doISM24();
						parent.setStatus( "Switched to 2400 MHz ISM Band", 60 );
		    			found_band = true;
		    		}
		    		
		    		break;
		    	}//ends case ISM 2400

		    	case 2:
		    	{
		    		if( prefs.getBoolean( "analyze_496", true ) == true )
		    		{
		    			settings.switched_band_count = 5;
		    			parent.do49();
						parent.setStatus( "Switched to 4960 MHz Band", 60 );
		    			found_band = true;
		    		}
		    		
		    		break;
		    	}//ends case 4960 MHz
		    	
		    	case 3:
		    	{
		    		if( prefs.getBoolean( "analyze_58", true ) == true )
		    		{
		    			settings.switched_band_count = 5;
		    			parent.setStatus( "Switched to 5800 MHz ISM Band", 60 );
		    			parent.doISM58();
		    			found_band = true;
		    		}
		    		
		    		break;
		    	}//ends case ISM 5800
		    	
		    	case 4:
		    	{
		    		if( prefs.getBoolean( "analyze_150", true ) == true )
		    		{
		    			settings.switched_band_count = 5;
		    			parent.setStatus( "Switched to 150 MHz Band", 60 );
		    			parent.do150();
		    			found_band = true;
		    		}
		    		
		    		break;
		    	}//ends case 150 MHz
		    	
		    	case 5:
		    	{
		    		if( prefs.getBoolean( "analyze_217", true ) == true )
		    		{
		    			settings.switched_band_count = 5;
		    			parent.setStatus( "Switched to 220 MHz Band", 60 );
		    			parent.do220();
		    			found_band = true;
		    		}
		    		
		    		break;
		    	}//ends case 220 MHz
		    	
		    	case 6:
		    	{
		    		if( prefs.getBoolean( "analyze_450", true ) == true )
		    		{
		    			settings.switched_band_count = 5;
		    			parent.setStatus( "Switched to 450 MHz Band", 60 );
		    			parent.do450();
		    			found_band = true;
		    		}
		    		
		    		break;
		    	}//ends case 450 MHz
	
			}//ends switch

			// Advances even when the band was disabled, so a disabled band costs one 50 ms poll
			// before the next one is tried.
			band_count++;
			if( band_count > 6 )
			{
				band_count = 0;
			}
		}
		catch( Exception e )
		{
			
		}

		return found_band;
		
	}

	/**
	 * Produces one trace and pushes it to glcomp. Returns null for no data, which callers treat as
	 * retry. Otherwise it returns the device reply, or in playback a zero-filled array of scans *
	 * trace_len bytes.
	 */
	public byte[] getTrace()
	{
		settings.getting_trace = true;
		double dtrace[] = null;
	  	byte buffer[] = null;
		try
        {
  			if( settings.is_playing == true )
  			{
  				// Saves the settings once as playback begins (settings_pushed goes from 0 to 1),
  				// because each record overwrites them.
  				if( settings.settings_pushed == 0 )
  				{
  					settings.settings_pushed = 1;
  					span_backup = settings.span_mhz;
  					center_freq_backup = settings.center_freq_mhz;
  					scans_backup = settings.scans;
  					atten_db_backup = settings.atten_db;
  				}

  				// A play_pos below 0 means the previous playback ended, so a fresh reader is
  				// created.
  				if( playback == null || settings.play_pos < 0 )
  				{
  					playback = new Playback( settings, settings.play_filename, Playback.MODE_BIN );
  					settings.play_pos = 0;
  				}//ends if
  				
  				dtrace = playback.parseNextLine();

  				// Rejects a record that is empty, is not a whole number of scans, or is shorter
  				// than the current span of scans. For example, with trace_len 600 and scans 2, a
  				// record needs a multiple of 600 and at least 1200 points. On rejection the arrays
  				// are rebuilt and playback restarts from position 0.
  				if( dtrace == null || dtrace.length == 0 || dtrace.length % trace_len != 0 || (long)trace_len * settings.scans > dtrace.length )
  				{
  					trace1 = null;
  					trace2 = null;
  					trace3 = null;
  					updateSpanMult();
  					glcomp.resetWaterfall();
  					settings.play_pos = 0;
  					settings.update_play_pos = 1;
  					parent.resetPlayPos();
  					return null;
  				}

				// Resizes the arrays if the record changed settings.scans.
				updateSpanMult();
  				
  				// Keeps the settings-push block below from running during playback.
  				settings.init = 0;
  				
  				for( int i = 0; i < dtrace.length; i++ )
  				{
  					try
  					{
  						trace1[i] = dtrace[i];
  						trace2[i] = dtrace[i];
  						trace3[i] = dtrace[i];
  						
  						// A max hold keeps the largest value since its last clear, and a min hold
  						// keeps the smallest.
  						if( trace1[i] > max_trace1[i] )
  						{
  							max_trace1[i] = trace1[i];
  						}
  						if( trace2[i] > max_trace2[i] )
  						{
  							max_trace2[i] = trace2[i];
  						}
  						if( trace3[i] > max_trace3[i] )
  						{
  							max_trace3[i] = trace3[i];
  						}

  						if( trace1[i] < min_trace1[i] )
  						{
  							min_trace1[i] = trace1[i];
  						}
  						if( trace2[i] < min_trace2[i] )
  						{
  							min_trace2[i] = trace2[i];
  						}
  						if( trace3[i] < min_trace3[i] )
  						{
  							min_trace3[i] = trace3[i];
  						}
  					}
  					catch( Exception e )
  					{
  						e.printStackTrace();
  					}
  				}//ends for
  				
  			}//ends if
  			else
  			{
  				// Leaving playback restores the saved settings once and sets init to 2, so the
  				// next two traces push them to the device.
  				if( settings.settings_pushed == 1 )
  				{
  					settings.settings_pushed = 0;
  					settings.span_mhz = span_backup;
  					settings.center_freq_mhz = center_freq_backup;
  					settings.scans = scans_backup;
  					udp_c.scans = scans_backup;
  					settings.atten_db = atten_db_backup;
  					updateSpanMult();
  					settings.init = 2;
  				}
  				
	  			// With no device connection selected, no request is made.
	  			if( settings.connect_to_device == 0 )
	  			{
	  				return null;
	  			}
	  			
  				settings.is_paused = false;
			    String args[] = new String[3];
			    args[0] = settings.device_addr;
			    args[1] = "100";
			    args[2] = "dosa";

			    buffer = udp_c.send_command( args, trace_index );
				if( buffer == null )
				{
					return null;
				}
				
				// The reply is read as little-endian 32-bit integers, one per point. A reply
				// shorter than 4 * ibuffer.length bytes throws; the outer catch turns that into a
				// null return.
				ByteBuffer bb = ByteBuffer.wrap( buffer );
				bb.order(ByteOrder.LITTLE_ENDIAN);
	        
				for( int i = 0; i < ibuffer.length; i++ )
				{
					ibuffer[i] = bb.getInt();
					trace1[i] = ibuffer[i];
				}//ends for
				
				trace_offset = udp_c.trace_offset_auto_agc;
				
				int x_step = 0;
				
				for( int i = 0; i < trace1.length; i++ )
				{
					try
					{
						// Display units are (log10(count) - AGC offset + frequency correction) *
						// 228.465 + 105 + window_offset. With offset, correction and window_offset
						// all 0, a count of 1000 gives 3 * 228.465 + 105 = 790.395. A count of 0
						// gives negative infinity, which the range check below treats as out of
						// range.
						trace1[i] = Math.log10( trace1[i] ) - trace_offset + udp_c.freq_correction;

						trace1[i] *= 228.465;
						
						trace1[i] += 105.0 + settings.window_offset;

						// Out-of-range points take the previous point's value
						if( DEBUG == 1 && trace1[i] > 1100 )
						{
							trace1[i] = 1100;
						}
						else if( trace1[i] > 1100 || trace1[i] < 0 )
						{
							// The first point has no predecessor, so an out-of-range first point
							// discards the whole trace.
							if( i <= 0 ) return null;
							trace1[i] = trace1[i-1];
						}

						// Traces 2 and 3 get the same values as trace 1; only their hold and
						// display modes differ.
						trace2[i] = trace1[i];
						trace3[i] = trace1[i];

  						if( trace1[i] > max_trace1[i] )
  						{
  							max_trace1[i] = trace1[i];
  						}
  						if( trace2[i] > max_trace2[i] )
  						{
  							max_trace2[i] = trace2[i];
  						}
  						if( trace3[i] > max_trace3[i] )
  						{
  							max_trace3[i] = trace3[i];
  						}

  						if( trace1[i] < min_trace1[i] )
  						{
  							min_trace1[i] = trace1[i];
  						}
  						if( trace2[i] < min_trace2[i] )
  						{
  							min_trace2[i] = trace2[i];
  						}
  						if( trace3[i] < min_trace3[i] )
  						{
  							min_trace3[i] = trace3[i];
  						}
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
					
				}//ends for
				
				// The recorder opens on the first recorded trace and closes once recording stops.
				if( settings.is_recording == true )
				{
					try
					{
						if( recorder == null )
						{
							recorder = new Recorder( settings, Recorder.MODE_BIN );
						}
						
						if( settings.switched_band_count > 0 )
						{
							settings.switched_band_count--;
						}

						// A trace is saved only when no settings push is pending and the
						// post-switch countdown has run out.
						if( settings.init == 0 && settings.switched_band_count == 0 )
						{
							recorder.saveTrace( trace1, udp_c.getLatitude(), udp_c.getLongitude(), udp_c.getAltMeters(), udp_c.getNSats() );
						}
					}
					catch( Exception e )
					{
						e.printStackTrace( );
					}
				}
				else
				{
					if( recorder != null )
					{
						try
						{
							recorder.close();
							recorder = null;
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
					}
				}
  			}//ends else
			
        }//ends try
		catch( Exception e )
		{
			e.printStackTrace();
			settings.getting_trace = false;
			return null;
		}

		settings.auto_level_offset = 0;

		// While init is positive, each trace pushes the current settings into udp_c, reads span
		// and RBW back converted from Hz, and decrements init; an init of 2 gives two pushes.
		if( settings.init > 0 )
		{
			udp_c.setProfile( settings.profile );
			udp_c.freq_val = (long)( settings.center_freq_mhz * 1000000 ); 
			settings.span_mhz = udp_c.freq_span / 1000000.0;
			settings.rbw_khz = udp_c.rbw / 1000.0;
			settings.freq_offset = udp_c.freq_offset;
			udp_c.squelch_level = settings.squelch_level;
			udp_c.audio_bw = settings.audio_bw;
			udp_c.tx_offset = settings.txoffset;
			udp_c.dc_offset_lock = settings.dc_offset_lock;
			udp_c.modulation_mode = settings.modulation_mode;
			udp_c.scans = settings.scans;
			
			if( settings.tx_gen )
			{
				udp_c.radio_on = 1;
			}
			else
			{
				udp_c.radio_on = 0;
			}
			
			glcomp.doRepaint();
	
			settings.init--;
			
		}//ends if
		
		// For example, rx1_rf_gain 20 and atten_db 10 at 2400 MHz give -20 + 0 + 10 + 11.6 = 1.6;
		// at 900 MHz another 6 is added, giving 7.6.
		settings.ref_level_dbm = -settings.rx1_rf_gain + settings.auto_level_offset + settings.atten_db + 11.6;
		
		if( settings.center_freq_mhz <= 1300.0 )
		{
			settings.ref_level_dbm += 6.0;
		}
		if( settings.center_freq_mhz >= 3000.0 && settings.center_freq_mhz < 4000.0 )
		{
			settings.ref_level_dbm += 6.0;
		}
		if( settings.center_freq_mhz >= 4900.0 )
		{
			settings.ref_level_dbm -= 3.0;
		}
		
	
		// In write mode the holds are cleared after every trace, so switching to a hold mode
		// starts from fresh values.
		if( settings.trace1_write )
		{
			glcomp.setTraceData1( trace1 );
			
			// Display line follows the mean of the current trace
			stats st = new stats( trace1 );
			if( parent.get_dl_avg() )
			{
				settings.display_line_pos = st.getMean();
			}
			clearTrace1();
		}
		else if( settings.trace1_maxhold )
		{
			glcomp.setTraceData1(max_trace1);
		}
		else if( settings.trace1_minhold )
		{
			glcomp.setTraceData1(min_trace1);
		}

		if( settings.trace2_write )
		{
			glcomp.setTraceData2( trace2 );
			clearTrace2();
		}
		else if( settings.trace2_maxhold )
		{
			glcomp.setTraceData2(max_trace2);
		}
		else if( settings.trace2_minhold )
		{
			glcomp.setTraceData2(min_trace2);
		}
		
		if( settings.trace3_write )
		{
			glcomp.setTraceData3( trace3 );
			clearTrace3();
		}
		else if( settings.trace3_maxhold )
		{
			glcomp.setTraceData3(max_trace3);
		}
		else if( settings.trace3_minhold )
		{
			glcomp.setTraceData3(min_trace3);
		}

		glcomp.doRepaint();

		settings.getting_trace = false;
		
		// The playback return only signals success to the caller; its contents are zeros, not
		// trace data.
		if( settings.is_playing == true )
		{
			return new byte[ settings.scans * trace_len ];
		}
		
		return buffer;
		
	}//ends getTrace

	/**
	 * Resets the holds to -9999 and 9999 so the next value replaces them. The loops run to
	 * trace1.length, so all three arrays must share a length, which updateSpanMult ensures.
	 */
	public void clearTrace1()
	{
	      for( int i = 0; i < trace1.length; i++ )
	      {
	    	  max_trace1[i] = -9999;
	      }
	      for( int i = 0; i < trace1.length; i++ )
	      {
	    	  min_trace1[i] = 9999;
	      }
	}
	
	/**
	 * Same as clearTrace1, for the trace 2 holds.
	 */
	public void clearTrace2()
	{
	      for( int i = 0; i < trace2.length; i++ )
	      {
	    	  max_trace2[i] = -9999;
	      }
	      for( int i = 0; i < trace2.length; i++ )
	      {
	    	  min_trace2[i] = 9999;
	      }
	}
	
	/**
	 * Same as clearTrace1, for the trace 3 holds.
	 */
	public void clearTrace3()
	{
	      for( int i = 0; i < trace3.length; i++ )
	      {
	    	  max_trace3[i] = -9999;
	      }
	      for( int i = 0; i < trace3.length; i++ )
	      {
	    	  min_trace3[i] = 9999;
	      }
	}

}
