/*
 * Runs a command-and-reply exchange over UDP port 8988 with a remote receiver. send_command first
 * makes sure firmware and FPGA loading have been done. Then, for each scan, it packs a 128-byte
 * little-endian command from this object's tuning fields and the shared hp8566b_settings, sends
 * it, and parses reply frames carrying GPS position, trace statistics and 1024-byte trace slices.
 * Finally it trims each 4096-byte scan to its middle 2400 bytes. setProfile sets the tuning fields
 * that later commands send, and the smoothing averages and agc_toggle carry over between calls.
 */
package jsa;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class udp_command {

  /**
   * Centre frequency that send_command spreads the scans around; each scan is shifted from it by
   * freq_offset.
   */
  public long freq_val;
  long next_freq_val;
  double freq_correction = 0.0;
  long channel_bw = 61440000;
  int pll_sleep_time = 30;
  public byte rx_gain = (byte) 0x49, bp_gain = 0;
  public int bp_n_samples = 2048, sweep_inc = 537;
  public double ref_level = -65.0, trace_offset = 0.34,
      trace_offset_auto_agc = 0.34;
  public long freq_offset = 518000;
  public int sweep_phase_inc_h = 64, sweep_phase_inc_l = 5120,
      channel_filter_bw = 2800000, audio_dds_pinc = 3550;
  public double freq_span = 2000000, rbw = 48000.0;
  public int squelch_level = 0;
  public int audio_bw = 3;
  public int dc_offset_lock = 0;
  public int modulation_mode = 1;
  public long tx_offset = 0;
  /**
   * Counts consecutive receive failures across calls; a successful receive resets it.
   */
  int error_count = 0;
  private firmware_updater fu;
  private short cap_r, cap_i;
  private double latitude, longitude;
  private float altitude;
  private short n_sats;

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public float getAltMeters() {
    return altitude;
  }

  public short getNSats() {
    return n_sats;
  }

  private short trace_valid;
  private float trace_mean, trace_stddev;
  /**
   * Smoothing factor for the running average of trace_mean: avg = avg*(1-a) + x*a, so from 0 with
   * a steady input of 100 the first step gives 2.85.
   */
  private double ALPHA_D = 0.028500000014901161193847656250, d_alpha=ALPHA_D;
  private double d_beta = 1.0 - ALPHA_D;
  private double d_avg = 0.;
  /**
   * Same smoothing, applied to trace_stddev for d2_avg.
   */
  private double ALPHA_D2 = 0.028500000014901161193847656250, d2_alpha=ALPHA_D2;
  private double d2_beta = 1.0 - ALPHA_D2;
  private double d2_avg = 0.;

  public byte radio_on = 0;
  final int UDP_CMD_PORT = 8988;
  byte[] out_buffer = new byte[1500];

  DatagramSocket socket;
  DatagramPacket out_packet, in_packet;
  byte[] in_buffer = new byte[1500];
  public ByteBuffer bb_in, bb_out;
  public int profile = 0;

  public int scans = 1;
  public int agc_toggle = 0;
  hp8566b_settings settings;

  /**
   * Each scan takes four 1024-byte frames (4096 bytes), of which 2400 are returned; send_command
   * reallocates both arrays when scans changes.
   */
  byte[] tracevals = new byte[1024 * 4 * scans];
  byte[] tracevals_ret = new byte[600 * 4 * scans];

  /**
   * Binds local port 8988 with a 130 ms receive timeout. Failures are only printed, which leaves
   * socket null.
   */
  public udp_command(hp8566b_settings s) {
    try {
      settings = s;
      this.socket = new DatagramSocket(UDP_CMD_PORT);
      this.socket.setSoTimeout(130);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  short frame_number = 0;

  /**
   * args[0] is the host and args[2] is a command string whose first four bytes become the packet
   * header; a string shorter than four bytes throws, and the outer catch turns that into null.
   * Null is also returned on FPGA load failure, repeated timeouts or an invalid trace.
   */
  public byte[] send_command(String args[], int trace_index) {
    try {
      // send firmware update if not yet checked
      if (!settings.firmware_checked) {
        if (fu == null)
          fu = new firmware_updater();
        settings.firmware_checked = fu.send_firmware(settings.host_ip,
            "", "7ff4164f", "201601271533", settings);
      } else if (!settings.fpga_loaded) {
        udp_firmware_update ufu = new udp_firmware_update(settings);
        if (ufu.send_fpga(args[0], socket) != 1)
          return null;
        settings.fpga_loaded = true;
      }
      String ip_address = args[0];
      String command = args[2];
      out_buffer = command.getBytes();
      byte[] out_buffer_ex = new byte[128];
      if (tracevals.length != 1024 * 4 * scans)
        tracevals = new byte[1024 * 4 * scans];
      if (tracevals_ret.length != 600 * 4 * scans)
        tracevals_ret = new byte[600 * 4 * scans];

      for (int count = 0; count < scans; count++) {
        bb_in = ByteBuffer.wrap(out_buffer);
        bb_in.order(ByteOrder.LITTLE_ENDIAN);
        bb_out = ByteBuffer.wrap(out_buffer_ex);
        bb_out.order(ByteOrder.LITTLE_ENDIAN);
        bb_out.put(bb_in.get());
        bb_out.put(bb_in.get());
        bb_out.put(bb_in.get());
        bb_out.put(bb_in.get());
        // radio_on is cleared on each scan, so the transmit word is always the fixed 6000000000L.
        radio_on = 0;
        if (radio_on == 1)
          bb_out.put((byte) 1);
        else
          bb_out.put((byte) 0);
        // Example: freq_val 100 MHz, scans 2, channel_bw 2 MHz, freq_offset 518000 gives
        // 97,482,000; after adding count*channel_bw and half a channel, scan 0 is 98,482,000 and
        // scan 1 is 100,482,000.
        next_freq_val = freq_val - scans * channel_bw / 2 - freq_offset;
        next_freq_val += count * channel_bw;
        next_freq_val += channel_bw / 2;
        // Frame buffer bank cycles 0..3 with the scan index.
        settings.fb_bank = count & 3;
        bb_out.putLong(next_freq_val);
        if (radio_on == 1)
          bb_out.putLong(next_freq_val + freq_offset + tx_offset);
        else
          bb_out.putLong(6000000000L);
        bb_out.putShort((short) (count * 4)); // trace address inc by 4
        bb_out.put((byte) 12);
        bb_out.put((byte) (settings.agc_rf_gain + settings.init));
        bb_out.put((byte) 0);
        bb_out.put(bp_gain);
        bb_out.putInt(bp_n_samples);
        bb_out.putInt(sweep_phase_inc_h);
        bb_out.putInt(sweep_phase_inc_l);
        bb_out.putInt(sweep_inc);
        bb_out.putInt(channel_filter_bw);
        bb_out.putInt(audio_dds_pinc);
        bb_out.putInt(squelch_level);

        bb_out.putInt(audio_bw);
        bb_out.putInt(settings.agc_mode);
        bb_out.putInt(dc_offset_lock);
        // Audio stream mode: 1 multicast, 2 unicast, 0 off; it is sent only while squelch_level is
        // 0.
        if (settings.enable_audio_broadcast && settings.squelch_level == 0) {
          if (settings.enable_multicast == 1 && settings.squelch_level == 0)
            bb_out.putInt(1);
          else if (settings.enable_unicast == 1 && settings.squelch_level == 0)
            bb_out.putInt(2);
          else
            bb_out.putInt(0);
        } else
          bb_out.putInt(0);
        bb_out.putInt(modulation_mode);
        bb_out.putInt(settings.dc_lock_int);
        bb_out.putInt(settings.bw);
        bb_out.putInt(settings.fft_win);
        // A nonzero init restarts both running averages from zero before they are updated.
        if (settings.init > 0) {
          d_avg = 0;
          d2_avg = 0;
        }
        d_avg = d_avg * d_beta + trace_mean * d_alpha;
        d2_avg = d2_avg * d2_beta + trace_stddev * d2_alpha;
        // Threshold = averaged mean + 0.9 × averaged stddev, each truncated separately; d_avg 50.7
        // and d2_avg 10 give 50 + 9 = 59.
        int thresh_calc = (int) d_avg + (int) (d2_avg*0.9);
        settings.thresh_calc = thresh_calc;
        // The trigger threshold and delay go only in the first scan's packet.
        if (settings.trigger_enable == 1 && count == 0) {
          bb_out.putInt(thresh_calc);
          bb_out.putInt(settings.sweep_trigger_delay);
        } else {
          bb_out.putInt(0);
          bb_out.putInt(0);
        }
        bb_out.putShort(settings.capture_bin_addr);
        bb_out.putInt(settings.fb_bank);
        // Only the first scan can carry the value 4, and it alternates between successive calls
        // because agc_toggle persists.
        if (count > 0)
          bb_out.putInt(0);
        else if (agc_toggle == 0) {
          agc_toggle = 1;
          bb_out.putInt(4);
        } else {
          agc_toggle = 0;
          bb_out.putInt(0);
        }
        bb_out.putShort(settings.update_offsets);
        bb_out.putShort(settings.real_offset);
        bb_out.putShort(settings.imag_offset);
        // Offsets are flagged for exactly one outgoing packet and then cleared.
        settings.update_offsets = 0;
        out_packet = new DatagramPacket(out_buffer_ex, out_buffer_ex.length,
            InetAddress.getByName(ip_address), UDP_CMD_PORT);
        // With more than one scan the packet is sent an extra time and up to four replies are
        // drained unparsed before the main send.
        if (scans > 1) {
          socket.send(out_packet);
          for (int i = 0; i < 4; i++) {
            try {
              in_packet = new DatagramPacket(in_buffer, in_buffer.length);
              socket.receive(in_packet);
              error_count = 0;
            } catch (Exception e) {
              // Because the test is error_count++ > 15, the 17th consecutive failure clears
              // fpga_loaded, sets init to 2 and aborts, which forces an FPGA reload on the next
              // call.
              if (error_count++ > 15) {
                error_count = 0;
                settings.fpga_loaded = false;
                settings.init = 2;
                return null;
              }
            }
          }
          // Settle time scales with bp_n_samples: 2048 samples × 0.025 = 51.
          if (settings.span_mhz <= 0.250)
            pll_sleep_time = (int) (bp_n_samples * 0.025);
          else if (settings.span_mhz <= 2.000)
            pll_sleep_time = (int) (bp_n_samples * 0.025);
          else if (settings.span_mhz <= 4.000)
            pll_sleep_time = (int) (bp_n_samples * 0.017);
          else
            pll_sleep_time = 150;
        }
        socket.send(out_packet);
        for (int i = 0; i < 4; i++) {
          try {
            in_packet = new DatagramPacket(in_buffer, in_buffer.length);
            socket.receive(in_packet);
            // Only replies from port 8988 are parsed. The header is 42 bytes
            // (2+4+2+2+8+8+4+2+4+4+2), and the trace bytes start at offset 42.
            if (in_packet.getPort() == UDP_CMD_PORT) {
              byte[] bin = in_packet.getData();
              ByteBuffer bb_frame = ByteBuffer.wrap(bin);
              bb_frame.order(ByteOrder.LITTLE_ENDIAN);
              frame_number = bb_frame.getShort();
              settings.rx1_rf_gain = bb_frame.getInt();
              cap_r = bb_frame.getShort();
              cap_i = bb_frame.getShort();
              latitude = bb_frame.getDouble();
              longitude = bb_frame.getDouble();
              altitude = bb_frame.getFloat();
              n_sats = bb_frame.getShort();
              trace_mean = bb_frame.getFloat();
              trace_stddev = bb_frame.getFloat();
              trace_valid = bb_frame.getShort();
              // drop fixed point bits to integer..
              trace_mean /= 16.f;
              trace_stddev /= 16.f;
              if (trace_valid > 0)
                settings.trace_stddev = trace_stddev;
              else
                settings.trace_stddev = 0.f;
              // During playback the settings keep their position so live GPS does not overwrite
              // it.
              if (!settings.is_playing) {
                settings.latitude = latitude;
                settings.longitude = longitude;
                settings.alt_meters = altitude;
                settings.nsats = n_sats;
              }
              // Frame k fills bytes k*1024 to k*1024+1023; frames outside the buffer, such as
              // frame 4 when scans is 1, are dropped.
              if (frame_number >= 0
                  && (frame_number + 1) * 1024 <= tracevals.length)
                for (int j = 0; j < 1024; j++)
                  tracevals[frame_number * 1024 + j] = bin[42 + j];
              settings.trace_mean = trace_mean;
              error_count = 0;
            }
          } catch (Exception e) {
            if (error_count++ > 15) {
              error_count = 0;
              settings.fpga_loaded = false;
              settings.init = 2;
              return null;
            }
          }
        }
        // trace_valid comes from the last parsed reply, so one invalid reply discards the whole
        // sweep.
        if (trace_valid <= 0)
          return null;
      }
      // keep the middle 2400 bytes of each 4096-byte scan
      int ioff = 212 * 4, icnt = 0;

      for (int i = 0; i < scans * 2400; i++) {
        tracevals_ret[i] = tracevals[ioff++];
        if (++icnt == 2400) {
          icnt = 0;
          ioff += 424 * 4;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return tracevals_ret;
  }

  /**
   * The switch loads a preset per profile number, and any other number leaves the fields as they
   * were. Every field it sets is then reassigned after the switch.
   */
  public void setProfile(int profile) {
    switch (profile) {
    case 0:
      // 250 kHz
      channel_bw = 250000;
      rx_gain = (byte) 73;
      bp_gain = 0;
      bp_n_samples = 32768;
      sweep_inc = 67;
      ref_level = -75.0;
      trace_offset = 0.36;
      trace_offset_auto_agc = 0.4;
      freq_offset = -357000;
      sweep_phase_inc_h = 0x00000040;
      sweep_phase_inc_l = 0x00001400;
      channel_filter_bw = 800000;
      audio_dds_pinc = 4475;
      freq_span = 250000.0;
      rbw = 3000.0;
      break;
    case 1:
      // 2 MHz
      channel_bw = 2000000;
      rx_gain = (byte) 0x49;
      bp_gain = 0;
      bp_n_samples = 2048;
      sweep_inc = 537;
      ref_level = -65.0;
      trace_offset = 0.34;
      trace_offset_auto_agc = 0.34;
      freq_offset = 518000;
      sweep_phase_inc_h = 0x00000040;
      sweep_phase_inc_l = 0x00001400;
      channel_filter_bw = 2800000;
      audio_dds_pinc = 3550;
      freq_span = 2000000.0;
      rbw = 48000.0;
      break;
    case 2:
      // 4 MHz
      channel_bw = 4000000;
      rx_gain = (byte) 0x37;
      bp_gain = 0;
      bp_n_samples = 2048;
      sweep_inc = 1074;
      ref_level = -45.0;
      trace_offset = 0.375;
      trace_offset_auto_agc = 0.315;
      freq_offset = 1513900;
      sweep_phase_inc_h = 0x00000040;
      sweep_phase_inc_l = 0x00001400;
      channel_filter_bw = 10000000;
      audio_dds_pinc = 2500;
      freq_span = 4000000;
      rbw = 48000.0;
      break;
    case 3:
      channel_bw = 250000;
      rx_gain = (byte) 0x49;
      bp_gain = 0;
      bp_n_samples = 2048;
      sweep_inc = 67;
      ref_level = -70;
      trace_offset = 0.30;
      trace_offset_auto_agc = 0.38;
      freq_offset = -355500;
      sweep_phase_inc_h = 0x00000040;
      sweep_phase_inc_l = 0x00001400;
      channel_filter_bw = 1300000;
      audio_dds_pinc = 4475;
      freq_span = 250000.0;
      rbw = 48000.0;
      break;
    case 4:
      // 4 MHz
      channel_bw = 4000000;
      rx_gain = (byte) 0x3b;
      bp_gain = 0;
      bp_n_samples = 512;
      sweep_inc = 1074;
      ref_level = -40.0;
      trace_offset = 0.35;
      trace_offset_auto_agc = 0.26;
      freq_offset = 1513900;
      sweep_phase_inc_h = 0x00000040;
      sweep_phase_inc_l = 0x00001400;
      channel_filter_bw = 10000000;
      audio_dds_pinc = 2500;
      freq_span = 4000000;
      rbw = 196000.0;
      break;
    case 5:
      // 2 MHz
      channel_bw = 2000000;
      rx_gain = (byte) 0x3b;
      bp_gain = 0;
      bp_n_samples = 512;
      sweep_inc = 537;
      ref_level = -40.0;
      trace_offset = 0.35;
      trace_offset_auto_agc = 0.26;
      freq_offset = 518000;
      sweep_phase_inc_h = 0x00000040;
      sweep_phase_inc_l = 0x00001400;
      channel_filter_bw = 2800000;
      audio_dds_pinc = 3550;
      freq_span = 2000000;
      rbw = 196000.0;
      break;
    case 6:
      // 4 MHz
      channel_bw = 4000000;
      rx_gain = (byte) 0x3b;
      bp_gain = 0;
      bp_n_samples = 128;
      sweep_inc = 1074;
      ref_level = -40.0;
      trace_offset = 0.23;
      trace_offset_auto_agc = 0.26;
      freq_offset = 1513900;
      sweep_phase_inc_h = 0x00000040;
      sweep_phase_inc_l = 0x00001400;
      channel_filter_bw = 10000000;
      audio_dds_pinc = 2500;
      freq_span = 4000000;
      rbw = 784000.0;
      break;
    case 7:
      // 2 MHz
      channel_bw = 2000000;
      rx_gain = (byte) 0x3b;
      bp_gain = 0;
      bp_n_samples = 128;
      sweep_inc = 538;
      ref_level = -40.0;
      trace_offset = 0.23;
      trace_offset_auto_agc = 0.26;
      freq_offset = 518000;
      sweep_phase_inc_h = 0x00000040;
      sweep_phase_inc_l = 0x00001400;
      channel_filter_bw = 2800000;
      audio_dds_pinc = 3550;
      freq_span = 2000000;
      rbw = 784000.0;
      break;
    }
    // Span from settings sets the channel width: 2.0 MHz gives 2,000,000. Widths over 36 MHz are
    // split across settings.scans, so 60 MHz with 2 scans gives 30,000,000 per scan.
    channel_bw = (int) (settings.span_mhz * 1000000);
    if (channel_bw > 36000000)
      channel_bw /= settings.scans;
    // Filter is 1.4 × channel width, e.g. 2.8 MHz for a 2 MHz channel.
    channel_filter_bw = (int) (channel_bw * 1.4);

    rx_gain = (byte) 0x41;
    bp_gain = 0;
    bp_n_samples = 128;
    sweep_inc = 538;
    ref_level = -77.0;
    trace_offset = 0.23;
    trace_offset_auto_agc = 0.26;
    freq_offset = -44500;
    sweep_phase_inc_h = 0x00000040;
    sweep_phase_inc_l = 0x00001400;
    audio_dds_pinc = 4100;
    freq_span = channel_bw;
    // Resolution bandwidth is 1.66 channel widths over 1024 bins: 2,000,000 gives 3242.1875.
    rbw = channel_bw * 1.66 / 1024;
  }
}
