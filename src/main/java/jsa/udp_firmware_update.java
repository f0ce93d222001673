/*
 * Uploads an FPGA image, bundled as a class-path resource, to a device over UDP through a staged
 * exchange of commands on port 8988. send_fpga first asks for status with "fpga_stat" and returns
 * 1 at once if the reply shows the image is already loaded. Otherwise it sends a reset that
 * carries the image length, streams the image in acknowledged 512-byte blocks, asks for activation
 * and then polls status again. Progress text and the reported serial number go into the shared
 * settings object. The caller's socket is kept in a field so that close can release it afterwards.
 */
package jsa;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class udp_firmware_update
{
  String new_firmware_crc = "";
  String firmware_release_date = "";
  DatagramSocket socket = null;
  /**
   * Last state reported by an fpga_stat reply; the value 6 is taken to mean the image is loaded.
   */
  int fpga_state = 0;
  /**
   * Byte length of the image, measured by a full read of the resource in send_fpga. During the
   * upload it drops by 512 for each acknowledged block, and the upload ends once it reaches zero
   * or below.
   */
  int fpga_image_len= 0;
  
  hp8566b_settings settings;
  
  public udp_firmware_update(hp8566b_settings s)
  {
    settings = s;
  } 

  /**
   * Returns 1 when a status reply, before or after the upload, shows state 6 or count 2. It
   * returns 0 on every other outcome: no reply to the first status query, a wrong block ack, too
   * many receive timeouts, or a final poll that never shows the image loaded. It uses the caller's
   * socket and changes its receive timeout.
   */
  public int send_fpga(String host_ip, DatagramSocket s)
  {
    String response = "";
    String firmware_filename = "/jsa/fpga.bin";
    
    try {
      int UDP_CMD_PORT = 8988;
      socket = s;

      // The resource is read through once here only to measure its length; it is opened again
      // later for the upload.
      InputStream fis = getClass().getResourceAsStream(firmware_filename);      
      
      byte[] buffer = new byte[512];
      fpga_image_len = 0;
          
      while(true) {
        int readlen = fis.read(buffer, 0, buffer.length);
        if (readlen < 0) break;
        fpga_image_len += readlen;
      }
      fis.close();
                                        
      System.out.println("fpga image len " + fpga_image_len);                                    
        
      // Every receive below waits at most 500 ms and then throws; all the retry loops count on
      // this timeout.
      socket.setSoTimeout(500);

      // The first status packet goes out as the full 128 bytes, zero after the command name. Later
      // commands are written over this same buffer.
      byte[] out_buffer = new byte[128];    // send payload
      byte[] in_buffer = new byte[1500];
      
      System.out.println("host " + host_ip);
      System.out.println("socket " + s);
      
      String cmd = "fpga_stat";
          
      ByteBuffer bb = ByteBuffer.wrap(out_buffer);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      bb.put(cmd.getBytes());
      
      try
      {
        DatagramPacket out_packet = new DatagramPacket(out_buffer, out_buffer.length, InetAddress.getByName(host_ip), UDP_CMD_PORT);
        DatagramPacket in_packet = new DatagramPacket(in_buffer, in_buffer.length);
        
        System.out.println("requesting fpga state...");
            
        socket.send(out_packet);     
        
        try
        {
          // If the first status query gets no reply, the method returns 0 before anything is sent
          // to the device.
          socket.receive(in_packet);
        } catch(Exception e)
        {
          e.printStackTrace();
          return 0;
        }
    
        if(in_packet.getPort() == UDP_CMD_PORT)
          {                                                
            byte[] bin = in_packet.getData();            
            response = new String(bin);
            
            // look for input echo
            if(response.indexOf(cmd) == 0)
            {
              bb = ByteBuffer.wrap(bin);
              bb.order(ByteOrder.LITTLE_ENDIAN);
              
              // After the 9-byte echo come three 4-byte little-endian ints, at offsets 9, 13 and
              // 17: state, count and serial number.
              bb.position(cmd.length()); // past the echoed command
              fpga_state = bb.getInt();
              int fpga_count = bb.getInt();
              settings.serial_number = bb.getInt();

              System.out.println("serial #  " + settings.serial_number);
              
              // settings.fpga_stage is given a progress text at each step of the exchange.
              settings.fpga_stage = "FPGA State " + fpga_count;
              
              System.out.println("fpga state " + fpga_state);
              System.out.println("fpga count " + fpga_count);
              
              if(fpga_state == 6 || fpga_count == 2)
              {
                // already loaded?
                return 1;
              }
              
              
            } else {
              System.out.println("response " + response);
            }
           
          }
          
          Thread.sleep(150);
      } catch(Exception e)
      {
        e.printStackTrace();
        return 0;   // return error
      }
      
      /////////////////////////////////////////////////////////////////////////////////
      
      Thread.sleep(150);
      
      try
      {
        cmd = "fpga_1";
        bb = ByteBuffer.wrap(out_buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(cmd.getBytes());
        // The reset header is the 6 bytes "fpga_1" followed by the image length at offset 6.
        bb.putInt(fpga_image_len);                
        
        DatagramPacket out_packet = new DatagramPacket(out_buffer, out_buffer.length, InetAddress.getByName(host_ip), UDP_CMD_PORT);
        DatagramPacket in_packet = new DatagramPacket(in_buffer, in_buffer.length);
        
        String stage = "sending fpga reset...";
        System.out.println(stage);
                    
        settings.fpga_stage = stage;
             
        socket.send(out_packet);
        
        // Exactly three receives are made whether or not an ack arrives. A missing ack is only
        // logged, and the upload goes on because errors in this step are caught and printed.
        for(int trys=0; trys<3; trys++)
        {
          try
          {
            socket.receive(in_packet);
          } catch(Exception e)
          {
            e.printStackTrace();
          }
        
          if(in_packet.getPort() == UDP_CMD_PORT)
          {                                                
            byte[] bin = in_packet.getData();            
            response = new String(bin);
            if(response.indexOf("fpga_ack1") == 0)
            {
              stage = "fpga reset ok.";
              System.out.println(stage);
              settings.fpga_stage = stage;
            }
        
          }
        }        
      } catch(Exception e)
      {
        e.printStackTrace();
      }
      
      Thread.sleep(150);
      
      try
      {
        int block = 0;
        
        // Each block packet is 640 bytes: a 128-byte header followed by 512 image bytes.
        out_buffer = new byte[512 + 128];    // send payload
        byte[] image_buffer = new byte[512];    // send payload
    
        fis = getClass().getResourceAsStream(firmware_filename);      
        boolean block_acked = true;
        int readlen = 0;
        int error_count = 0;
        
        while(true)
        {
          cmd = "fpga_2";
              
          bb = ByteBuffer.wrap(out_buffer);
          bb.order(ByteOrder.LITTLE_ENDIAN);
          bb.put(cmd.getBytes());       // 6
          bb.putInt(block);      // 10
          
          // Zero-fills the header from offset 10, just past the command and block number, up to
          // offset 128.
          for(int i=0; i<(128-10); i++)
            bb.put((byte)0);         
          
          // New data is read only after an ack. Otherwise image_buffer still holds the previous
          // block, and it is sent again with the same block number.
          if(block_acked)
          {
            readlen = 0;
            while(readlen < image_buffer.length) // a stream may return fewer bytes than asked: fill the block
            {
              int n = fis.read(image_buffer, readlen, image_buffer.length - readlen);
              if(n < 0) break;
              readlen += n;
            }
          }
          
          for(int i=0; i<image_buffer.length; i++)
            bb.put(image_buffer[i]);
            
          if(readlen > 0)
          {                      
            DatagramPacket out_packet = new DatagramPacket(out_buffer, out_buffer.length, InetAddress.getByName(host_ip), UDP_CMD_PORT);
            DatagramPacket in_packet = new DatagramPacket(in_buffer, in_buffer.length);
            
            String stage = "sending fpga image block: " + block;
            System.out.println(stage);
            settings.fpga_stage = stage;
                
                 
            socket.send(out_packet);
                  
            // Makes up to three receives for each block and stops at the first one that succeeds.
            for(int i=0; i<3; i++)
            {
              try
              {
                socket.receive(in_packet);
              } catch(Exception e)
              {
                e.printStackTrace();
                // error_count is never reset, so timeouts add up across all blocks. The
                // post-increment compares before it adds, so the twelfth failed receive overall
                // returns 0.
                if(error_count++ > 10)
                  return 0; // error
                Thread.sleep(1);
                continue;
              }
        
              break;
            } 
            
            // Stays false until a matching ack arrives. A reply from another port leaves it false,
            // so the loop sends the same block again.
            block_acked = false;
            
            if(in_packet.getPort() == UDP_CMD_PORT)
            {                                                
              byte[] bin = in_packet.getData();
                
              bb = ByteBuffer.wrap(bin);
              bb.order(ByteOrder.LITTLE_ENDIAN);
              
              // The ack is the 9 ASCII bytes "fpga_ack2" followed by the acknowledged block number
              // at offset 9.
              byte[] resp = new byte[9];
              bb.get(resp, 0, resp.length);
              response = new String(resp);
                        
              int acked_block = bb.getInt();  
              
              // Any other reply, or an ack for a different block, ends the whole upload with 0.
              if(response.indexOf("fpga_ack2") == 0 && acked_block == block)
              {
                System.out.println("sent block " + block);
                ++block;
                // Example: a 1300-byte image goes to 788, 276 and then -236 after blocks 0, 1 and
                // 2. The loop ends after the third block, which is still sent as 512 bytes
                // although only 276 of them are new.
                fpga_image_len -= image_buffer.length;
                block_acked = true;
                
                if(fpga_image_len <= 0)
                  break;
                  
                
              } else {
                System.out.println(response + " " + acked_block);
                return 0;   // invalid response, exit
              }
            }
          }          
        }
        fis.close();
      } catch(Exception e)
      {
        e.printStackTrace();
        return 0;   // the image was not sent whole: no activate
      }
      
      Thread.sleep(200);      
      
      try
      {
        // Sends the activation command; byte 9 of its reply is 1 when activation succeeded.
        cmd = "fpga_3";
              
        bb = ByteBuffer.wrap(out_buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(cmd.getBytes());       
                
        DatagramPacket out_packet = new DatagramPacket(out_buffer, out_buffer.length, InetAddress.getByName(host_ip), UDP_CMD_PORT);
        DatagramPacket in_packet = new DatagramPacket(in_buffer, in_buffer.length);
        
        System.out.println("sending fpga activate...");
             
        socket.send(out_packet);
          
        // Makes up to five receives, pausing 1 s after each timeout.
        for(int i=0; i<5; i++)
        {
          try
          {
            socket.receive(in_packet);
          } catch(Exception e)
          {
            e.printStackTrace();
            Thread.sleep(1000);
            continue;
          }
    
          break;
        }
        
        if(in_packet.getPort() == UDP_CMD_PORT)
        {                                                
          byte[] bin = in_packet.getData();            
          response = new String(bin);
          if(response.indexOf("fpga_ack3") == 0)
          {
            // The activation result is only printed; the return value comes from the final status
            // poll.
            if(bin[9] == 1)
            {
               System.out.println("fpga activate ok.");
             
            } else {
               System.out.println("fpga did not activate");
             
            }
          }
        }
        
        Thread.sleep(3000);      
        
      } catch(Exception e)
      {
        e.printStackTrace();
      }
              
      Thread.sleep(100);      
      
      ///////////////////////////////////////////////////////////////////////////////////////
      
      cmd = "fpga_stat";
          
      bb = ByteBuffer.wrap(out_buffer);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      bb.put(cmd.getBytes());
      
      try
      {
        DatagramPacket out_packet = new DatagramPacket(out_buffer, out_buffer.length, InetAddress.getByName(host_ip), UDP_CMD_PORT);
        DatagramPacket in_packet = new DatagramPacket(in_buffer, in_buffer.length);
        
        // Sends up to six status queries 150 ms apart. The first reply showing state 6 or count 2
        // returns 1.
        for(int trys=0; trys<6; trys++)
        {
          System.out.println("requesting fpga state...");
              
          socket.send(out_packet);     
          
          try
          {
            socket.receive(in_packet);
          } catch(Exception e)
          {
            // A timeout here is only logged; the loop still checks in_packet and then tries again.
            e.printStackTrace();
          }
      
          if(in_packet.getPort() == UDP_CMD_PORT)
          {                                                
            byte[] bin = in_packet.getData();            
            response = new String(bin);
            
            // look for input echo
            if(response.indexOf(cmd) == 0)
            {
              bb = ByteBuffer.wrap(bin);
              bb.order(ByteOrder.LITTLE_ENDIAN);
              
              bb.position(cmd.length()); // past the echoed command
              fpga_state = bb.getInt();
              int fpga_count = bb.getInt();
              settings.serial_number = bb.getInt();
              System.out.println("fpga state " + fpga_state);
              System.out.println("fpga count " + fpga_count);
              settings.fpga_stage = "FPGA State " + fpga_count;
              
              if(fpga_state == 6 || fpga_count == 2)
              {
                // already loaded?
                return 1;
              }
              
              
            } else {
              System.out.println("response " + response);
            }
           
          }
          
          Thread.sleep(150);
        }
          
        
      } catch(Exception e)
      {
        e.printStackTrace();
      }        
      
    } catch (Exception e) 
    {
      e.printStackTrace();
      return 0;   // return error
    } 
    
    
    
    // Reached when the final poll never shows the image as loaded.
    return  0;    
  }
  
  public void close()
  {
    try
    {
      // Closes the socket that was given to send_fpga. Before any send_fpga call the field is
      // null, and the resulting exception is caught and ignored.
      socket.close();      
    } catch(Exception e)
    {}
  }
  
}
