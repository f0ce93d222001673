// Stand-in for the jSA radio (the network FPGA receiver): not the device, a plain
// replacement that lets jSA's code run. It answers jSA's UDP commands from what it
// is asked: firmware commands on port 8889, FPGA load and sweeps ("dosa") on 8988.
//
//   java stubs/device/Device.java --bind ADDR [--release YYYYMMDDhhmm]
//        [--carrier MHZ]... [--gps lat,lon,alt,sats]
//
// stubs/device/start.sh starts two of them in a network namespace.

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.CRC32;

public class Device
{
	static final int FPGA_LOADED = 6;

	String release = "201601271533";
	List<Double> carriers_mhz = new ArrayList<>();
	double latitude, longitude;
	float altitude;
	short satellites;
	int serial;

	// firmware flash: sector data written since the last erase
	Map<Integer, byte[]> flash = new TreeMap<>();
	boolean header_expected = false;
	byte header[] = null;

	// FPGA
	int fpga_state = 0;
	int fpga_loads = 0;
	int fpga_length = 0;
	int fpga_received = 0;

	Random random = new Random();

	public static void main( String args[] ) throws Exception
	{
		Device d = new Device();
		String bind = null;
		for( int i = 0; i < args.length - 1; i += 2 )
		{
			switch( args[i] )
			{
				case "--bind": bind = args[i + 1]; break;
				case "--release": d.release = args[i + 1]; break;
				case "--carrier": d.carriers_mhz.add( Double.valueOf( args[i + 1] ) ); break;
				case "--gps":
				{
					String gps[] = args[i + 1].split( "," );
					d.latitude = Double.parseDouble( gps[0] );
					d.longitude = Double.parseDouble( gps[1] );
					d.altitude = Float.parseFloat( gps[2] );
					d.satellites = Short.parseShort( gps[3] );
					break;
				}
				default: throw new IllegalArgumentException( "unknown option " + args[i] );
			}
		}
		if( bind == null ) throw new IllegalArgumentException( "--bind ADDR is needed" );
		InetAddress addr = InetAddress.getByName( bind );
		// the serial number is the device's IPv4 address as an int
		d.serial = ByteBuffer.wrap( addr.getAddress() ).getInt();

		DatagramSocket firmware = new DatagramSocket( new InetSocketAddress( addr, 8889 ) );
		DatagramSocket command = new DatagramSocket( new InetSocketAddress( addr, 8988 ) );
		System.out.println( "device " + bind + " release " + d.release + " carriers " + d.carriers_mhz );
		Thread t = new Thread( () -> d.serve( firmware, true ) );
		t.start();
		d.serve( command, false );
	}

	void serve( DatagramSocket socket, boolean firmware )
	{
		byte in[] = new byte[2048];
		while( true )
		{
			try
			{
				DatagramPacket p = new DatagramPacket( in, in.length );
				socket.receive( p );
				ByteBuffer bb = ByteBuffer.wrap( in, 0, p.getLength() ).order( ByteOrder.LITTLE_ENDIAN );
				String text = new String( in, 0, p.getLength(), StandardCharsets.ISO_8859_1 );
				List<byte[]> replies = firmware ? firmware( text, bb ) : command( text, bb );
				for( byte reply[] : replies )
				{
					socket.send( new DatagramPacket( reply, reply.length, p.getSocketAddress() ) );
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	static List<byte[]> reply( String s )
	{
		List<byte[]> l = new ArrayList<>();
		l.add( s.getBytes( StandardCharsets.ISO_8859_1 ) );
		return l;
	}

	// port 8889: ASCII commands, wsec with binary sector data
	List<byte[]> firmware( String text, ByteBuffer bb )
	{
		if( text.startsWith( "ver" ) )
		{
			return reply( ">>ver:" + release );
		}
		if( text.startsWith( "erase_ext_flash" ) )
		{
			flash.clear();
			header_expected = true;
			return reply( ">>erasing app spi flash" );
		}
		if( text.startsWith( "wsec" ) )
		{
			bb.position( 4 );
			int sector = bb.getInt();
			int len = bb.getInt();
			if( header_expected && len == 0 )
			{
				// the image's header block: not written, kept for the release it begins with
				header = new byte[bb.remaining()];
				bb.get( header );
				header_expected = false;
			}
			else if( len > 0 )
			{
				byte data[] = new byte[len];
				bb.get( data );
				flash.put( sector, data );
			}
			return reply( ">>wsec," + sector + ",okay" );
		}
		if( text.startsWith( "get_ext_flash_crc" ) )
		{
			return reply( ">>ext_app_crc:" + flash_crc() );
		}
		if( text.startsWith( "bootload" ) )
		{
			System.out.println( text.trim() );
			// restart on the new image when its CRC is that of the sectors written
			if( header != null && text.substring( 8 ).trim().equals( flash_crc() ) )
			{
				release = new String( header, StandardCharsets.ISO_8859_1 ).split( "\0" )[0];
			}
		}
		return new ArrayList<>();
	}

	String flash_crc()
	{
		CRC32 crc = new CRC32();
		for( byte data[] : flash.values() )
		{
			crc.update( data );
		}
		return String.format( "%08x", crc.getValue() );
	}

	// port 8988: 128-byte command packets
	List<byte[]> command( String text, ByteBuffer bb )
	{
		ByteBuffer out = ByteBuffer.allocate( 32 ).order( ByteOrder.LITTLE_ENDIAN );
		if( text.startsWith( "fpga_stat" ) )
		{
			out.put( "fpga_stat".getBytes() ).putInt( fpga_state ).putInt( fpga_loads ).putInt( serial );
		}
		else if( text.startsWith( "fpga_1" ) )
		{
			bb.position( 6 );
			fpga_length = bb.getInt();
			fpga_received = 0;
			fpga_state = 1;
			out.put( "fpga_ack1".getBytes() );
		}
		else if( text.startsWith( "fpga_2" ) )
		{
			bb.position( 6 );
			int block = bb.getInt();
			fpga_received += Math.max( 0, bb.limit() - 128 );
			out.put( "fpga_ack2".getBytes() ).putInt( block );
		}
		else if( text.startsWith( "fpga_3" ) )
		{
			boolean whole = fpga_length > 0 && fpga_received >= fpga_length;
			if( whole )
			{
				fpga_state = FPGA_LOADED;
				fpga_loads++;
			}
			out.put( "fpga_ack3".getBytes() ).put( (byte)( whole ? 1 : 0 ) );
		}
		else if( text.startsWith( "dosa" ) && fpga_state == FPGA_LOADED )
		{
			return sweep( bb );
		}
		else
		{
			return new ArrayList<>();
		}
		byte reply[] = new byte[out.position()];
		out.flip().get( reply );
		List<byte[]> l = new ArrayList<>();
		l.add( reply );
		return l;
	}

	// one scan of 1024 bins, sent as 4 frames of 256 int32 linear power values
	List<byte[]> sweep( ByteBuffer bb )
	{
		int gain = bb.get( 24 ) & 0xff;
		long centre_hz = bb.getLong( 5 );
		short address = bb.getShort( 21 );
		double bandwidth_hz = bb.getInt( 43 ) / 1.4;
		double bin_hz = bandwidth_hz / 600.0;

		int power[] = new int[1024];
		double sum = 0, sum2 = 0;
		for( int k = 0; k < 1024; k++ )
		{
			double f = centre_hz + ( k - 512 ) * bin_hz;
			double v = 20 + random.nextInt( 21 );
			for( double c : carriers_mhz )
			{
				double d = ( f - c * 1e6 ) / bin_hz;
				v += 20000.0 * Math.exp( -d * d );
			}
			power[k] = (int)v;
			sum += power[k];
			sum2 += (double)power[k] * power[k];
		}
		double mean = sum / 1024;
		double stddev = Math.sqrt( Math.max( 0, sum2 / 1024 - mean * mean ) );

		List<byte[]> frames = new ArrayList<>();
		for( int n = 0; n < 4; n++ )
		{
			ByteBuffer f = ByteBuffer.allocate( 42 + 1024 ).order( ByteOrder.LITTLE_ENDIAN );
			f.putShort( (short)( address + n ) );
			f.putInt( gain );
			f.putShort( (short)0 ).putShort( (short)0 );
			f.putDouble( latitude ).putDouble( longitude ).putFloat( altitude ).putShort( satellites );
			f.putFloat( (float)( mean * 16 ) ).putFloat( (float)( stddev * 16 ) ).putShort( (short)1 );
			for( int j = 0; j < 256; j++ )
			{
				f.putInt( power[n * 256 + j] );
			}
			frames.add( f.array() );
		}
		return frames;
	}
}
