package jsa;

import java.io.File;

/**
 * Shared mutable state: the fields are public and other classes read and write them directly, as
 * the firmware updater does with status_message and draw_status. Only trigger and sweep_single are
 * volatile, so only their writes are guaranteed visible across threads without other
 * synchronization.
 */
public class hp8566b_settings {
        // current settings for global access
        public int     rx1_rf_gain = 77;
        public int     connect_to_device = 0;         // 0=none,1=csv playback,2=tcp,3=udp,4=ftdi,5=seetek, 6=automatic selection, 7=fpga stream
        public int     switched_band_count = 0; // used to prevent screen dropouts when center freq changed
        public int     play_real_time = 1; // defaults to realtime playback
        public int		test_slider = 0;
        public int 		agc_mode=0; //0-normal mode 1-rapid response mode (attack time 10dB/sec)
        public int 		agc_rf_gain=65; // 0-93dB AGCRFGain
		public int		high_performance=0; //0-low power mode, 1-high perf mode
		public int		fb_bank=0; //0-fall back rx1, 1 = fall back rx2
		public int		sweep_thresh=800;
		public int		sweep_trigger_delay=100;

        public boolean waterfall_select=true;    //just for programmin
        public boolean density_select=false;
        // update offsets
        public short   update_offsets = 0;
        public short   real_offset = 0;
        public short   imag_offset = 0;

        public boolean area_fill = false;

        // band settings
        public int     current_band = 0;      // 0=900mhz

        // post processing density map
        public int     reset_density_map = 0;
        public int     reset_all_density_maps = 0;

        /**
         * Allocated for every instance: 1024 × 1024 doubles take 8,388,608 bytes (8 MiB) before
         * any map is used.
         */
        public double[][] density_map = new double[1024][1024];

        // playback settings
        public int     settings_pushed = 0;   // have to push settings 2x to force bandwidth to update
        public int     restart_playback = 0; // allows us to catch the change to fpga_playback
        public int     play_pos = 0;          // playback mode file position
        public int     update_play_pos = 0; // this is used to force a update of the play position

        // GPS settings
        public String  date_time = "";        // current date and time
        public double  latitude = 0.0;        // latitude of gps coordinate
        public double  longitude = 0.0;       // longitude of gps coord
        public double  alt_meters = 0.0;      // alt above mean sea level
        public int     nsats = 0;             // number of satellites in view

        // stats from m7 control
        public float   trace_mean = 0;            // estimated mean of the noise floor
        public float   trace_stddev = 0;          // estimated std dev of the noise floor
        public long    time_delta_ms = 0;           // time from last scan
        public int     thresh_calc = 0;           // 0 = no calc, 1 = corr, 2 = linear dsp
        
        /**
         * No initializer, so these stay null until assigned; readers must check.
         */
        public File play_filename,record_filename;
        public int 	agc_lock=0; //used to lock the agc setting
        public long 	band_dwell_time=10;
        public int  do_set_sweep_thresh=0; //used to force calculation of sweep thresh
        public short capture_bin_addr=400;
        public int 	trigger_enable=0; //used to enable/disabl the triggered sweep
        
        public int 	serial_number=0;
        
        public int     profile = 0;           // 0-need to identify profile
        public int     scans = 18;            // number of scans per switch
        public int     fps = 100;
        public int     modulation_mode=0;    //0=bypass, 1=am, 2=fm, 3=stop mode 0db
        public boolean firmware_checked=false;  //flag to control firmware updating
        public int	bw = 0; //0=5mhz,1=25mhz
     	public boolean is_recording=false;
     	public boolean is_playing=false;
     	public boolean is_paused=false;
     	public int 	fft_win=0; //0=no window, 1=hamming
     	public double window_offset=25.0;
     	/**
     	 * The firmware updater sets this to 1 when it starts and puts its text in status_message.
     	 */
     	public int	draw_status=0;	//used to draw one-off status messages in a time slot on the screen
     	public String status_message ="";
     	//rec_st_hr_entry,rec_end_hr_entry
   		public boolean record_period=false;
   		public String rec_st_hr = "1200";	//default 12 noon
   		public String rec_end_hr = "1300"; //default 1 PM
   		
   		//enable/disable for decoders
   		public boolean decoder_est195nb = true;
   		public boolean decoder_pocsag = true;
   		public boolean decoder_flex = true;
   		public boolean decoder_rc_ppm = true;
   		
   		/**
   		 * Null until assigned.
   		 */
   		public short[] transitions;
   		
   		public boolean fpga_loaded=false;
   		public String fpga_stage="FPGA Initialize 0";
		
		public int channel_mask_bw_mhz = 5;
		/**
		 * The default gives 16 × 256 = 4096 samples.
		 */
		public int audio_zoom=16;  //audio time zoom, multiple by 256 to get samples
		public boolean pause_decode = false;
		public float audio_dig_gain = 1.0f; 
		public float audio_dig_offset = 0.0f;
		public int	max_hold_reset=0;
		public boolean clear_waterfall = false;
		public boolean resend_audio = true;
		public boolean enable_audio_to_speakers=true;
		public int enable_multicast = 0;
		public int enable_unicast = 1;
		public boolean draw_900_overlay=false;
		public boolean draw_24_overlay=false;
		public boolean draw_49_overlay=false;
		public boolean draw_58_overlay=false;
		//settings for audio broadcast
		public boolean enable_audio_broadcast = false;
	
		public boolean draw_channel_overlays = false;
		public boolean draw_audio_peaks = false;

		//enable/disable for each trace		
		public boolean trace1 = true;
		public boolean trace2 = false;
		public boolean trace3 = false;
		
		public boolean trace1_maxhold = false;
		public boolean trace2_maxhold = false;
		public boolean trace3_maxhold = false;
		
		public boolean trace1_minhold = false;
		public boolean trace2_minhold = false;
		public boolean trace3_minhold = false;
		
		public boolean trace1_write = true;
		public boolean trace2_write = true;
		public boolean trace3_write = true;
		public boolean clear_all_traces=false;
		//local tx gen enable
		public boolean tx_gen = false;
		
		public int init=0;  //flag to find out if things are initting or not
		
		public boolean tried_network=false;
		public boolean found_hp=false;
		
		public boolean do_center_span = true; //defaults to center span entry
		/**
		 * Null until assigned.
		 */
		public String host_ip;
		public volatile boolean trigger = false; // read by the sweep threads while they wait
		public boolean audio_trigger = false;
		public boolean abort_connection = false;
		public boolean getting_trace = false;
		public boolean do_peak_search = false;
		public boolean do_marker_cf = false;
		public double roffset = 0;
		public double freq_offset = 0;                         // used to tune to a + or - of the center frequency
		public double center_freq_mhz = 931.2125;
		public double span_mhz = 50;
		public double start_freq_mhz = 902;
		public double stop_freq_mhz = 928;
		public double ref_level_dbm = -65;
		public double atten_db = 10;
		public double rbw_khz = 100;                 //rbw bandwidth
		public double vbw_khz = 300;
		public long txoffset=0;
		
		public int squelch_level=0; //0=auto, other value used as squelch level
		/**
		 * 00 is an octal literal whose value is 0.
		 */
		public int audio_bw=00; //0=5mhz,1=25mhz ... period doesnt line up with a multiple
		public int dc_offset_lock=0; //flag used to track if dc was measured locally or not
		public int dc_lock_int=16384;
		public double auto_level_offset = 12.5;   
		public double display_line_pos; //used to control a display line for different applications
		public String cf_units= "MHZ";
		public String span_units= "MHZ";
		
		public String device_addr = "172.18.9.15";
		
		public int max_hold_count=0;
		public boolean marker_on=false;
		public boolean marker_delta_on=false;
		public boolean display_line_on=false;
		public boolean move_marker=false;
		public boolean move_marker_delta=false;
		public boolean move_display_line=false;
		
		public double marker1_y=0;
		public double marker2_y=0;
		public double marker3_y=0;
		public double marker4_x=0;
		public double marker4_y=0;
		/**
		 * Volatile like trigger; defaults to single sweep.
		 */
		public volatile boolean sweep_single = true;
		public double sweep_time;
		public long prev_sweep_t;
		public long sweep_t;
		
		public double marker_pos = 512.0;
		public double marker_freq = 100.0;
		public double marker_delta_pos = 512.0;
		public double marker_delta_freq = 100.0;
		public double marker_level_dbm = 100.0;

}
