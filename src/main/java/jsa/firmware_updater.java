package jsa;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// simple firmware update class


class firmware_updater
{
	/**
	 * Both fields are overwritten at the start of every send_firmware call.
	 */
	String new_firmware_crc = "";
	String firmware_release_date = "";
	hp8566b_settings settings;
	
	/**
	 * Runs the whole update over UDP: version check, flash erase, sector upload, crc check, then
	 * bootload. Returns true when the unit already reports release_date or once bootload has been
	 * sent, and false on any abort. Every command is remote_cmd followed by the command text, and
	 * only replies from port 8889 are accepted.
	 */
	public boolean send_firmware(String ip_address, String remote_cmd, String crc_to_use, String release_date, hp8566b_settings settings)
	{
		// Payload bytes per wsec packet; the upload ends after the first acknowledged block
		// shorter than this.
		int sector_len = 512;

		DatagramSocket socket =  null;
		String response = "";
		String firmware_filename = "/jsa/main_realtime.aes";
		String erase_fw_cmd = "erase_ext_flash";
		String get_flash_crc = "get_ext_flash_crc";
		String version_cmd = "ver";
		
		new_firmware_crc = crc_to_use;	
		firmware_release_date = release_date;

	
		
		String rcmd = "";
		
		try
		{
			// Assigned before the first setStatus call, which dereferences it.
			this.settings = settings;
			int UDP_CMD_PORT = 8889;
			setStatus("checking firmware.");
			InputStream fis = getClass().getResourceAsStream(firmware_filename);

			// Binds local port 8889, the same port the unit listens on. If that port is already
			// held, this throws, and the outer catch makes the method return false.
			socket = new DatagramSocket(UDP_CMD_PORT);
			settings.draw_status = 1;
			// set socket timeout to 5 sec
			socket.setSoTimeout(5000);
			
			if (remote_cmd.length() > 0) rcmd = remote_cmd;

			byte[] out_buffer = new byte[1500];
			byte[] tout_buffer = new byte[1500];
			byte[] in_buffer = new byte[1500];
			
			// send version command "ver"
			String cmd = "";
			int cmd_len=0;
			
			cmd = version_cmd;
			
			try
			{
				// shift in remote command
				if (rcmd.length() > 0)
				{
						cmd = rcmd + cmd;
				}
				cmd_len = cmd.length();
				
				// create command packet
				DatagramPacket out_packet = new DatagramPacket(cmd.getBytes(),cmd_len,InetAddress.getByName(ip_address),UDP_CMD_PORT);
				// create response packet
				DatagramPacket in_packet = new DatagramPacket(in_buffer,in_buffer.length);
			
				// send up to 6 times
				for (int trys=0; trys<6; trys++)
				{
					//set status
					setStatus("try "+trys);
					// send the packet
					socket.send(out_packet);
					
					// wait for response
					try
					{
						// wait for response
						socket.receive(in_packet);
					}
					catch (Exception e){}
					// check and see if there is a packet waiting
					if (in_packet.getPort()==UDP_CMD_PORT)
					{
						byte[] bin = in_packet.getData();
						response = new String(bin);
						// if we are up to date, exit out
						if (response.indexOf(firmware_release_date)>= 0)
						{
							System.out.println("error:"+response);
							setStatus("firmware already up-to-date.");
							setPercentDone(100.0f);
							socket.close();
							return true;
						}
						else
						{
							setStatus("firmware not up to date");
						}
												
						break; // talking has started we can move on
					}
					else
					{
						if (trys==5)
						{
							// no talking, we're done
							setStatus("no response from remote unit. aborting.");
							System.out.println("no response");
							socket.close();
							return false;
						}
					}
					// Six silent tries take about 6 × 5 s of receive timeout plus 5 × 1 s of
					// sleep, or 35 s, before the abort.
					Thread.sleep(1000);
				}
			}
			catch (Exception e)
			{
				// An error here is only printed; the erase step still runs.
				e.printStackTrace();
			}
			// send erase firmware command ("erase_ext_flash")
				
			cmd = erase_fw_cmd;
				
			// Erase is sent once with no retry; a lost packet or a missing reply aborts.
			try
			{
// shift in remote command
					if (rcmd.length() > 0)
					{
						cmd = rcmd + cmd;
					}
				cmd_len = cmd.length();
//					create command packet
				DatagramPacket out_packet = new DatagramPacket(cmd.getBytes(),cmd_len,InetAddress.getByName(ip_address),UDP_CMD_PORT);
//				create response packet
				DatagramPacket in_packet = new DatagramPacket(in_buffer,in_buffer.length);
//				 send the packet
				socket.send(out_packet);
					
// 					wait for response
				try
				{
// 						wait for response
					socket.receive(in_packet);
				}
				catch (Exception e){}
				// check and see if there is a packet waiting
				if (in_packet.getPort()==UDP_CMD_PORT)
				{
					byte[] bin = in_packet.getData();
					response = new String(bin);
					// if we don't see good response, exit out
					if (response.indexOf("erasing app spi flash") < 0)
					{
						System.out.println("error:"+response);
						setStatus("error. aborting.");
						socket.close();
						return false;
					}
					setStatus("erasing flash");
					System.out.println(response);
				}
				else
				{
					//	no talking, we're done
					setStatus("no response from remote unit. aborting.");
					System.out.println("no response");
					socket.close();
					return false;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				setStatus("error. aborting.");
				socket.close();
				return false;
				}

// at this point we should be free to upload to sectors.

int len=0;
// A wsec packet holds the remote_cmd bytes, "wsec", the sector number and the length (both
// little-endian ints), then up to 512 data bytes. With no remote_cmd a full sector is 4+4+4+512 =
// 524 bytes, which leaves room in the 1500-byte buffer for up to 976 remote_cmd bytes.
int sector_number = 0;
int want=sector_len;
int offset;
int tlen=0;
// The first file block goes out as sector 0 with length field 0. Once acknowledged, sector 0 is
// sent again with the next block, so sector n carries file block n+1 (file bytes 512 to 1023 land
// in sector 0).
boolean first_sector=true;
boolean next_sector=true;
boolean timeout=false;
// An image that is an exact multiple of 512 bytes ends with one more sector of length 0.
while ((sector_number<1024) && ((len == sector_len) || first_sector || timeout)  )// read full sectors
{
	// call wsec firmware command
	try
	{
		// Cleared on each pass and set again below when a receive fails; while set, it keeps the
		// while test true even after a short block.
		timeout=false;
		tlen=0;
		len=0;
		want=sector_len;
				
				/*
				 send firmware: [remote cmd] wsec sector_number (int) len(int)
				 typical response when sector is written successfully:
				 >>wsec,0,okay
				 */
				
				//don't read another sector until the previous one is okay
		if (next_sector)
		{
//read next file block if not full
			if (rcmd.length() > 0)
			{
				// The data must start right where the header written below ends, and rcmd.length()
				// + 12 only matches that while every rcmd character encodes to one byte.
				offset = rcmd.length()+12;
				// read may return fewer bytes than asked, so keep reading until the sector is full
				// or the stream ends.
				while (tlen!=sector_len)
				{
					len=fis.read(out_buffer,offset,want);
					if (len==-1) break;
					tlen+=len;
					offset+=len;
					want-=len;
				}
				len=tlen;
			}
			else
							{
								while (tlen != sector_len)
								{
									len=fis.read(out_buffer,12+tlen,want);
									if (len == -1) break;
									tlen += len;
									want -= len;
								}
								len=tlen;
							}
			System.out.println("len:"+len);
			next_sector=false;
		}
		if ((sector_number >300) && (len < 0)) break;
		// Progress is scaled to 380 sectors: sector 190 shows 50%, and a longer image shows over
		// 100%.
		float percent_done=((float)sector_number/380.0f)*100.0f;
		setPercentDone(percent_done);
		setStatus("sending block number "+sector_number);
		// fill in packet
		ByteBuffer bb = ByteBuffer.wrap(out_buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		if (rcmd.length() > 0)
		{
			bb.put(rcmd.getBytes());
		}
		bb.put("wsec".getBytes());
		bb.putInt(sector_number);
		// the first sector is sent with a length of 0
		if (first_sector) bb.putInt(0);
		else bb.putInt(len);
					
		//	create command packet
			DatagramPacket out_packet = new DatagramPacket(out_buffer,len+rcmd.length()+4+4+4,InetAddress.getByName(ip_address),UDP_CMD_PORT);
		//	create response packet
			in_buffer = new byte[1500];
			DatagramPacket in_packet = new DatagramPacket(in_buffer,in_buffer.length);
		//	 send the packet
			
			for (int trys=0; ; trys++) //keep sending until response or fault, up to 6 times
			{
				// Six sends per sector, each waiting up to 5 s with no pause between them; faulted
				// replies count toward the six.
				if (trys==6)
				{
					// no talking, we're done
					setStatus("no response from remote unit. aborting.");
					System.out.println("no response");
					socket.close();
					return false;
				}
				// A send error skips the inner catch and aborts through the outer one.
				socket.send(out_packet);

                try
                {
// 					wait for response
                try
                {
// 						wait for response
                	socket.receive(in_packet);
                }
                catch (Exception e)
                {
                	timeout=true;
                }
                // check and see if there is a packet waiting
                if (in_packet.getPort()==UDP_CMD_PORT)
                {
                	byte[] bin = in_packet.getData();
                	response = new String(bin);
						// if we don't see good response, send again
					if (response.indexOf("wsec,"+sector_number+",okay") < 0)
					{
							// there is a response but faulted.
					} else
						{
							// Sector 0 is only advanced after its second, data-carrying send.
							if (!first_sector) sector_number++;
							next_sector = true;						
							if (first_sector)
							{
								len=sector_len; //don't advance sectors
								first_sector=false;
							}
							System.out.println(response);							
							break;
						}															
					}
				else
				{
							timeout=true;
				}
                }
                catch (Exception e)
                {
                	timeout=true;
                	e.printStackTrace();
                }
			}
	}
	catch (Exception e)
	{
		// a read or send error: the same step would fail again
		e.printStackTrace();
		setStatus("error. aborting.");
		socket.close();
		return false;
	}
	}
	// now ask device what the crc is of the firmware image it has in program flash.
	// compare it to the expected crc
	String ext_flash_crc="";
	cmd = get_flash_crc;
	// Sent once, then the reply is awaited up to six times; any reply without "ext_app_crc:"
	// aborts at once, and only silence is retried.
	try
	{
		//	create response packet
		in_buffer = new byte[1500];
	//	 send the packet
		if (rcmd.length() > 0)
		{
			cmd = rcmd + cmd;
		}
		cmd_len = cmd.length();
		// create command packet
		DatagramPacket out_packet = new DatagramPacket(cmd.getBytes(),cmd_len,InetAddress.getByName(ip_address),UDP_CMD_PORT);
		// create response packet
		setStatus("verifying firmware crc");
		DatagramPacket in_packet = new DatagramPacket(in_buffer,in_buffer.length);
					
		// send once, then wait up to 6 times for the reply
		socket.send(out_packet);
					// wait for response
		for (int trys=0; trys<6; trys++)
		{
			try
			{
				// wait for response
				socket.receive(in_packet);
									
			}
			catch (Exception e){}
			// check and see if there is a packet waiting
			if (in_packet.getPort()==UDP_CMD_PORT)
			{
				byte[] bin = in_packet.getData();
				// The index 14 used below assumes the tag starts at index 2, as after the ">>"
				// prefix of the typical reply above, followed by its 12 characters.
				response = new String(bin);
							
				// if we see the crc reply, move on
				if (response.indexOf("ext_app_crc:")>=0)
				{
					// talking has started we can move on
					ext_flash_crc = response.substring(14,response.length());
					break;
				}
				else
				{
					System.out.println("error:"+response);
					setStatus("error: "+response+" aborting");
					socket.close();
					return false;
				}
			}
			else
			{
				if (trys==5)
				{
					// no talking, we're done
					System.out.println("no response");
					setStatus("no response. aborting");
					socket.close();
					return false;
					}
			}
					Thread.sleep(1000);
			}
	}
	catch (Exception e)
	{
				e.printStackTrace();
	}
				
	// clear the receive buffer
				
				
	in_buffer = new byte[1500];
						

	// make sure the crc is right
					
	if (!ext_flash_crc.trim().equals(new_firmware_crc))
	{
		System.out.println("incorrect ext flash crc: "+ext_flash_crc.trim());
		setStatus("firmware crc check failed");
		socket.close();
		return false;
	}
	// yes it is, send bootload with crc
	String bl_cmd = "bootload "+ext_flash_crc.trim();
	System.out.println(bl_cmd);
	//try to send command 3 times
	cmd = bl_cmd;
	// Bootload is sent three times, 3 s apart, and no reply is read; true is returned once the
	// sends go out, whatever the unit does.
	try
	{
		// create response packet
		in_buffer = new byte[1500];
	//	 send the packet
		if (rcmd.length() > 0)
		{
			cmd = rcmd + cmd;
		}
		cmd_len = cmd.length();
		// create command packet
		DatagramPacket out_packet = new DatagramPacket(cmd.getBytes(),cmd_len,InetAddress.getByName(ip_address),UDP_CMD_PORT);
		// create response packet
		DatagramPacket in_packet = new DatagramPacket(in_buffer,in_buffer.length);
		setStatus("requesting bootload");
		// send 3 times
		socket.send(out_packet);
		Thread.sleep(3000);
		socket.send(out_packet);
		Thread.sleep(3000);
		socket.send(out_packet);
		setPercentDone(100.0f);
		setStatus("done");
		socket.close();
		return true;
	}
	catch (Exception e)
	{
		e.printStackTrace();
		setStatus("bootload request failed");
	}
						}
catch (Exception e)
{
	e.printStackTrace();
}
// socket is null only when opening it failed.
if (socket != null) socket.close();
return false;
}


	/**
	 * Only the text is stored; send_firmware sets draw_status once when it starts.
	 */
	public void setStatus(String str)
	{
		settings.status_message = str;
	}
	
	public void setPercentDone(float f)
	{
	}
	}
