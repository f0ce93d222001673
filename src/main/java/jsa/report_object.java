/*
 * Builds up repeated spectrum traces into a per-point histogram and renders it as a usage picture.
 * Each addTrace call turns every trace point into a level from 0 to 100 and counts, for each
 * bucket, how many traces reached it. getPUsageScaled turns a count into a percentage of all
 * accepted traces and resamples the npoints-by-100 grid to any requested size. get_image,
 * copy_density_map, update_density_map and dump_pgm all read through that method, so traces must
 * be added before any output carries data. freqToPosition and positionToFreq relate frequency to
 * pixels across the 1024-pixel width, and the band overlays use them to place channel markers.
 */
package jsa;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class report_object
{
    /**
     * Used as the file name stem in dump_pgm and returned by get_key.
     */
    private String key;
    public int npoints;
    /**
     * Together with span_mhz, sets the linear mapping between MHz and the 0..1024 pixel range used
     * by freqToPosition and positionToFreq.
     */
    public double freq_mhz;
    public double span_mhz;
    public double ref_level;
    public int scans;
    public double atten_db;
    private stats ts;
    /**
     * density_map[i][j] counts traces whose value at point i reached above bucket j. Each trace
     * increments a prefix of the column, so counts never rise with j and never exceed
     * density_map_samples.
     */
    private int [][] density_map;
    /**
     * Number of accepted traces; the divisor for every percentage.
     */
    private int density_map_samples;
    /**
     * Only its length, which equals npoints, is read, as the loop bound in addTrace.
     */
    private double [] rf_levels;
    private double dl;
    /**
     * Largest count seen in any cell; get_max scales it to a percentage.
     */
    private int max_level;
    /**
     * Starts at 9999 and is lowered only when a cell is incremented, so it becomes 1 the first
     * time any cell is hit.
     */
    private int min_level;
    /**
     * Receives the resampled 1024x1024 percentage grid written by update_density_map.
     */
    private hp8566b_settings settings;
    
   
    public report_object(String key,hp8566b_settings settings,int npoints,double freq_mhz,double span_mhz,double ref_level,int scans,double atten_db)
    {
        this.key=key;
        this.settings=settings;
        this.npoints=npoints;
        this.freq_mhz=freq_mhz;
        this.span_mhz=span_mhz;
        this.ref_level=ref_level;
        this.scans=scans;
        this.atten_db=atten_db;
        // One 100-bucket column per trace point; npoints fixes this width for the life of the
        // object.
        this.density_map=new int[npoints][100];
        this.density_map_samples=0;
        this.rf_levels=new double[npoints];
        this.max_level=0;
        this.min_level=9999;
    }
   
    /**
     * Records the reported reference level even when the trace is then rejected as null or of the
     * wrong length. Each value is divided by 10.24, so 0..1024 maps onto levels 0..100. For
     * example, 512 gives level 50 and increments buckets 0 through 49, while 30 gives level 2 and
     * increments buckets 0 and 1.
     */
    public void addTrace(double [] trace_data,double ref_level)
    {
        this.ref_level=ref_level;
        if (trace_data == null) return;
        if (trace_data.length != this.npoints) return;
        
        for(int i=0;i<this.rf_levels.length;i++)
        {
            // trace value scaled to one of 100 density buckets
            int level = (int)(trace_data[i]/10.24);
            // Clamping keeps j below 100, so the inner loop stays inside the bucket array; a
            // negative value gives an empty loop.
            if(level>100) level=100;
            if(level<0) level=0;
           for(int j=0;j<level;j++)
           {
                try
                {
                   this.density_map[i][j]++; 
                  if(this.density_map[i][j]>this.max_level) this.max_level=this.density_map[i][j];
                  if(this.density_map[i][j]<this.min_level) this.min_level=this.density_map[i][j];
                }
                catch(Exception e){}
           }
        }
        // Counted once per accepted trace, which keeps every percentage within 0..100.
        this.density_map_samples++;
    }
    
    /**
     * Same accumulation, but it leaves ref_level alone and does not clamp. A level above 100
     * drives j to 100 and beyond, and each resulting index exception is caught per cell, so the
     * counts end up as if the level had been clamped. Negative levels skip the loop.
     */
    public void addTrace(double [] trace_data)
    {
        if (trace_data == null) return;
        if (trace_data.length != this.npoints) return;
        
        for(int i=0;i<this.rf_levels.length;i++)
        {
            int level = (int)(trace_data[i]/10.24);
            
           for(int j=0;j<level;j++)
           {
                try
                {
                   this.density_map[i][j]++; 
                  if(this.density_map[i][j]>this.max_level) this.max_level=this.density_map[i][j];
                  if(this.density_map[i][j]<this.min_level) this.min_level=this.density_map[i][j];
                }
                catch(Exception e){}
           }
        }
        this.density_map_samples++;
    }
    
    /**
     * Peak cell count as a percentage of traces; for example, a max_level of 5 after 10 traces
     * gives 50. Returns 1 when no trace has been added.
     */
    public double get_max()
    {
        if(this.density_map_samples<1) return 1;
        return ((double)this.max_level)/this.density_map_samples*100;
    }
    
    /**
     * Same scaling for min_level. Returns 0 with no traces; if traces were added but none
     * incremented a cell, min_level is still 9999 and the result is far above 100.
     */
    public double get_min()
    {
        if(this.density_map_samples<1) return 0;
        return ((double)this.min_level)/this.density_map_samples*100;
    }
    
    /**
     * Renders the histogram as a 1024x1024 ARGB image: it resamples the counts, picks a colour
     * band and transparency for each pixel, then draws the band overlays on top.
     */
    public BufferedImage get_image()
    {
        BufferedImage bi = new BufferedImage(1024, 1024,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        double [][] map = new double[1024][1024];
        try
            {   
                // Fills map[x][y] with percentages, with x along the frequency axis and y counting
                // up from the lowest bucket.
                this.copy_density_map(map);
                g.setColor(Color.black);
                g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                for(int i=0;i<1024;i++)
                {
                    for(int j=0;j<1024;j++)
                    {
                        // Reading index 1023-j flips the grid vertically, so the lowest bucket
                        // lands on the bottom row of the image.
                        double v = map[i][1023-j];
                        float color []  = new float[4];
                        double actual_high=1;
                        double actual_low=0;
                        double meas_high=100;
                        double meas_low=0;
                        double slope=1;
                        double intercept=0;
                        
                        try
                        {
                            // With the fixed ranges 0..100 to 0..1, the slope is 0.01 and the
                            // intercept is 0.5 - 0.01*50 = 0, so this only divides the percentage
                            // by 100.
                            slope=(actual_high-actual_low)/(meas_high-meas_low);
                            intercept=(actual_high+actual_low)/2-slope*((meas_high+meas_low)/2);
                        }
                        catch(Exception e){}
                        float dv   = (float)v;
                        
                        dv=(float)(dv*slope);
                        dv=(float)(dv+intercept);
                        
                        // The factor 1.5 stretches 0..100 percent to dv 0..1.5.
                        double sv=1.5;
                        
                        dv = (float)(dv*sv);
                        
                        // Band limits in percent are: up to 0.67 grey, below 6.67 purple, below
                        // 13.3 blue, below 26.7 green, below 53.3 yellow, otherwise red. For
                        // example, 50 percent gives dv 0.75, which is yellow.
                        if(dv<=.01f)
                        {
                            color[0] = .7f;
                            color[1] = .7f;
                            color[2] = .7f;
                        }
                        else if (dv<.1f)
                        {
                            color[0] = 0.5f;
                            color[1] = 0;
                            color[2] = 1;
                            
                        }
                        else if(dv< .2f)
                        {
                            color[0]=0;
                            color[1]=0;
                            color[2]=1;
                        }
                        else if(dv< .4f)
                        {
                            color[0]=0;
                            color[1]=1;
                            color[2]=0;
                        }
                        else if(dv< .8f)
                        {
                            color[0]=1;
                            color[1]=1;
                            color[2]=0;
                        }
                        else
                        {
                            color[0]=1;
                            color[1]=0;
                            color[2]=0;
                            
                        }
                        
                        
                        // Alpha falls as usage rises. At 0 percent it is 1.0, at 50 percent it is
                        // 1 - 0.75/1.6 ≈ 0.53, and at 100 percent it is 0.0625, so busy cells
                        // blend heavily with the black fill drawn first. Alpha is not clamped and
                        // stays within range only while percentages stay within 0..100.
                        color[3]=1.0f -  dv/1.6f;
                        
                        if(color[0]<0) color[0]=0;
                        if(color[0]>1) color[0]=1;
                        
                        if(color[1]<0) color[1]=0;
                        if(color[1]>1) color[1]=1;
                        
                        
                        if(color[2]<0) color[2]=0;
                        if(color[2]>1) color[2]=1;
                        
                        g.setColor(new Color(color[0],color[1],color[2],color[3]));
                       // Each pixel is a separate 1x1 fill, about a million calls per image.
                       g.fillRect(i, j, 1, 1);
                    }
                }
                
                
                // Overlays are drawn after every pixel so their lines and labels sit on top. Each
                // overlay draws only the channels that fit strictly inside the current span.
                this.draw900Overlay(g);
                this.draw24Overlay(g);
                this.draw4960Overlay(g);
                this.draw5800Overlay(g);
                
            }
        catch(Exception e)
        {
            // A failure is printed, and the partly drawn image is still returned.
            e.printStackTrace();
        }
        
        
        
        return bi;
        
    }
    
    /**
     * Marks four 5 MHz channels centred at 907, 912, 917 and 922 MHz, labelled CH4 to CH7. Each
     * channel's edges are converted to pixels, and the channel is drawn only when its start is
     * above 0 and its end is below 1024. Because freqToPosition clamps, any edge outside the span
     * comes back as exactly 0 or 1024 and fails that test.
     */
    public void draw900Overlay(Graphics2D g2d)
    {
        try
            {   
                double spacing=5;
                int nchannels=4;
                double ch1_freq=907;
                double band_start = 915 - this.span_mhz/2;
                double display_start = (this.freq_mhz - this.span_mhz/2);
                
                int start_channel_number=4;
                double grid = 1024 / 10.0;
                
                g2d.setFont(new Font("default",Font.BOLD,16));
                
                
                
                for(int i=0;i<nchannels;i++)
                {
                    g2d.setColor(Color.white);
                    double st=i*5+ch1_freq - spacing/2;
                    double st_pos = this.freqToPosition(st);
                    double end_pos = this.freqToPosition(st+spacing);
                    
                    // One eighth of the channel width in pixels, so diff*4 below is the channel's
                    // centre.
                    double diff = (end_pos-st_pos)/8d;
                    
                    double offset = 0;
                    
                    if(st_pos>0 && end_pos<1024)
                    {
                        
                        
                        if(i==0)
                        {
                            g2d.setColor(Color.white);
                            // White strip across the bottom 114 pixels behind the labels. It is
                            // painted only when the band's first channel is visible, so when the
                            // view starts past that channel, later labels have no strip behind
                            // them.
                            g2d.fillRect(10,900,1004,114);
                            
                        }
                        g2d.setColor(Color.white);
                        // Full-height white lines at both channel edges; grid*10 equals 1024.
                        g2d.drawLine((int)(offset+ st_pos), (int)(grid*0),(int)(offset+ st_pos),(int)( grid*10));
                        g2d.drawLine((int)(offset+ end_pos), (int)(grid*0),(int)(offset+ end_pos),(int)( grid*10));
                        g2d.setColor(Color.black);
                        
                        
                        AffineTransform orig = g2d.getTransform();
                        
                        // Moves to the channel centre 20 pixels above the bottom edge, then
                        // rotates by -90 degrees so text runs upward. The channel name sits at the
                        // origin inside the strip, and the white frequency text starts 150 pixels
                        // higher, near y 854, above the strip.
                        g2d.translate((float)(st_pos+diff * 4), 1024-20);
                        g2d.rotate(-Math.PI / 2);
                        
                        g2d.drawString(String.format("CH%d", i+start_channel_number),0,0);
                        
                        g2d.setColor(Color.white);
                        g2d.drawString(String.format("%3.0f MHz",ch1_freq+i*spacing),150,0);
                        
                        
                        // Restoring the saved transform stops the next channel's translate and
                        // rotate from stacking on this one.
                        g2d.setTransform(orig);
                        
                    }
                    
                }
            }
        catch(Exception e)
        {
        }
    }

/**
 * Same layout for two 20 MHz channels centred at 4960 and 4980 MHz. Their numbers step by ch_inc
 * from 192, giving CH192 and CH196.
 */
public void draw4960Overlay(Graphics2D g2d)
    {
        try
            {   
                double spacing=20;
                int nchannels=2;
                double ch1_freq=4960;
                double band_start = 4970 - this.span_mhz/2;
                double display_start = (this.freq_mhz - this.span_mhz/2);
                
                int start_channel_number=192;
                int ch_inc=4;
                double grid = 1024 / 10.0;
                
                g2d.setFont(new Font("default",Font.BOLD,16));
                
                
                
                for(int i=0;i<nchannels;i++)
                {
                    g2d.setColor(Color.white);
                    double st=i*20+ch1_freq - spacing/2;
                    double st_pos = this.freqToPosition(st);
                    double end_pos = this.freqToPosition(st+spacing);
                    
                    double diff = (end_pos-st_pos)/8d;
                    
                    double offset = 0;
                    
                    if(st_pos>0 && end_pos<1024)
                    {
                        
                        
                        if(i==0)
                        {
                            g2d.setColor(Color.white);
                            g2d.fillRect(10,900,1004,114);
                            
                        }
                        g2d.setColor(Color.white);
                        g2d.drawLine((int)(offset+ st_pos), (int)(grid*0),(int)(offset+ st_pos),(int)( grid*10));
                        g2d.drawLine((int)(offset+ end_pos), (int)(grid*0),(int)(offset+ end_pos),(int)( grid*10));
                        g2d.setColor(Color.black);
                        
                        
                        AffineTransform orig = g2d.getTransform();
                        
                        g2d.translate((float)(st_pos+diff * 4), 1024-20);
                        g2d.rotate(-Math.PI / 2);
                        
                        g2d.drawString(String.format("CH%d", i*ch_inc+start_channel_number),0,0);
                        
                        g2d.setColor(Color.white);
                        g2d.drawString(String.format("%3.0f MHz",ch1_freq+i*spacing),150,0);
                        
                        
                        g2d.setTransform(orig);
                        
                    }
                    
                }
            }
        catch(Exception e)
        {
        }
    }



/**
 * Same layout for seventeen 5 MHz channels centred from 5745 to 5825 MHz and numbered CH149 to
 * CH165.
 */
public void draw5800Overlay(Graphics2D g2d)
    {
        try
            {   
                double spacing=5;
                int nchannels=17;
                double ch1_freq=5745;
                double band_start = 5785 - this.span_mhz/2;
                double display_start = (this.freq_mhz - this.span_mhz/2);
                
                int start_channel_number=149;
                double grid = 1024 / 10.0;
                
                g2d.setFont(new Font("default",Font.BOLD,16));
                
                
                
                for(int i=0;i<nchannels;i++)
                {
                    g2d.setColor(Color.white);
                    double st=i*5+ch1_freq - spacing/2;
                    double st_pos = this.freqToPosition(st);
                    double end_pos = this.freqToPosition(st+spacing);
                    
                    double diff = (end_pos-st_pos)/8d;
                    
                    double offset = 0;
                    
                    if(st_pos>0 && end_pos<1024)
                    {
                        
                        
                        if(i==0)
                        {
                            g2d.setColor(Color.white);
                            g2d.fillRect(10,900,1004,114);
                            
                        }
                        g2d.setColor(Color.white);
                        g2d.drawLine((int)(offset+ st_pos), (int)(grid*0),(int)(offset+ st_pos),(int)( grid*10));
                        g2d.drawLine((int)(offset+ end_pos), (int)(grid*0),(int)(offset+ end_pos),(int)( grid*10));
                        g2d.setColor(Color.black);
                        
                        
                        AffineTransform orig = g2d.getTransform();
                        
                        g2d.translate((float)(st_pos+diff * 4), 1024-20);
                        g2d.rotate(-Math.PI / 2);
                        
                        g2d.drawString(String.format("CH%d", i+start_channel_number),0,0);
                        
                        g2d.setColor(Color.white);
                        g2d.drawString(String.format("%3.0f MHz",ch1_freq+i*spacing),150,0);
                        
                        
                        g2d.setTransform(orig);
                        
                    }
                    
                }
            }
        catch(Exception e)
        {
        }
    }







/**
 * Same layout for eleven 5 MHz channels centred from 2412 to 2462 MHz, CH1 to CH11. With freq_mhz
 * 2437 and span_mhz 100, CH1 spans 2409.5..2414.5 MHz, which maps to pixels 230.4..281.6, so its
 * label is centred near x 256.
 */
public void draw24Overlay(Graphics2D g2d)
    {
        try
            {   
                double spacing=5;
                int nchannels=11;
                double ch1_freq=2412;
                double band_start = 2437 - this.span_mhz/2;
                double display_start = (this.freq_mhz - this.span_mhz/2);
                
                int start_channel_number=1;
                double grid = 1024 / 10.0;
                
                g2d.setFont(new Font("default",Font.BOLD,16));
                
                
                
                for(int i=0;i<nchannels;i++)
                {
                    g2d.setColor(Color.white);
                    double st=i*5+ch1_freq - spacing/2;
                    double st_pos = this.freqToPosition(st);
                    double end_pos = this.freqToPosition(st+spacing);
                    
                    double diff = (end_pos-st_pos)/8d;
                    
                    double offset = 0;
                    
                    if(st_pos>0 && end_pos<1024)
                    {
                        
                        
                        if(i==0)
                        {
                            g2d.setColor(Color.white);
                            g2d.fillRect(10,900,1004,114);
                            
                        }
                        g2d.setColor(Color.white);
                        g2d.drawLine((int)(offset+ st_pos), (int)(grid*0),(int)(offset+ st_pos),(int)( grid*10));
                        g2d.drawLine((int)(offset+ end_pos), (int)(grid*0),(int)(offset+ end_pos),(int)( grid*10));
                        g2d.setColor(Color.black);
                        
                        
                        AffineTransform orig = g2d.getTransform();
                        
                        g2d.translate((float)(st_pos+diff * 4), 1024-20);
                        g2d.rotate(-Math.PI / 2);
                        
                        g2d.drawString(String.format("CH%d", i+start_channel_number),0,0);
                        
                        g2d.setColor(Color.white);
                        g2d.drawString(String.format("%3.0f MHz",ch1_freq+i*spacing),150,0);
                        
                        
                        g2d.setTransform(orig);
                        
                    }
                    
                }
            }
        catch(Exception e)
        {
        }
    }

  /**
   * Writes a plain-text PGM (P2) that is npoints wide and 100 high, with maximum value 100. Rows
   * run from bucket 99 down to 0 so high levels appear at the top, and each sample is 100 minus
   * the usage percentage, so often-reached cells come out dark.
   */
  public void dump_pgm()
  {
      try
      {
          System.out.println("dump pgm");
          // The path is the key with .pgm appended; a relative key resolves against the working
          // directory.
          PrintWriter pw = new PrintWriter(new FileOutputStream(this.key + ".pgm"));
          
         
          pw.print("P2");
          pw.print(String.format("\n%d 100", this.npoints));
          pw.print("\n100");
          
          
          for(int index = 99;index>=0;index--)
          {
              pw.print("\n");
              
              for(int i=0;i<this.npoints;i++)
              {
                  // Passing npoints and 100 as the target size makes both steps exactly 1, so each
                  // sample reads one histogram cell; the cast truncates the percentage.
                  int percent_util = (int)getPUsageScaled(i,index,this.npoints,100);
                  pw.print(String.format("%3d ",100-percent_util));
              }
              
              
          }
          pw.close();
      }
      catch(Exception e)
      {
          e.printStackTrace();
      }
  } 
    
    /**
     * Writes into settings.density_map the same [frequency pixel][bucket pixel] percentage grid
     * that copy_density_map builds. The descending row order does not change the result, and an
     * exception is printed with the grid left partly updated.
     */
    public void update_density_map()
    {
        try
        {
          for(int index = 1023;index>=0;index--)
          {
              for(int i=0;i<1024;i++)
              {
                  double pu = getPUsageScaled(i,index,1024,1024);
                  settings.density_map[i][index]=pu;
              }
              
              
          } 
        }
      catch(Exception e)
      {
          e.printStackTrace();
      }  
    }
    
    /**
     * The caller's array must be at least 1024 by 1024. A smaller one throws partway, and the
     * exception is printed with the array partly filled.
     */
    public void copy_density_map(double [][] map)
    {
        try
        {
          for(int index = 0;index<1024;index++)
          {
              for(int i=0;i<1024;i++)
              {
                  double pu = getPUsageScaled(i,index,1024,1024);
                  map[i][index]=pu;
              }
              
              
          } 
        }
      catch(Exception e)
      {
          e.printStackTrace();
      }  
    }
    
    /**
     * Resamples by truncation: x maps to column floor(x*npoints/width) and y to bucket
     * floor(y*100/height). For example, with npoints 601 and width 1024, x 1023 gives 600.4, so
     * column 600; y 1023 with height 1024 gives bucket 99. The result is count/samples*100, so 3
     * hits in 12 traces gives 25. An out-of-range index returns 0 through the catch, and with no
     * traces the double division 0/0 gives NaN.
     */
    public double getPUsageScaled(int x, int y, double width, double height)
    {
      double percent_util = 0;
        try
        {
      
      double stepx = this.npoints/width;
      double stepy = 100/height;

      
      int xx = (int)(x * stepx);
      int yy = (int)(y * stepy);

      double level = this.density_map[xx][yy];
      
      percent_util = level/this.density_map_samples * 100;
        
        }
        catch(Exception e)
        {
            
        }
      
      return percent_util;
    }  

     
    
    
    public String get_key()
    {
        return this.key;
    }
        

    /**
     * Inverse of freqToPosition for positions below 1030: start + position/1024*span. For example,
     * with centre 2437 and span 100, position 512 gives 2437. Positions above 1034 are first
     * shifted down by 1034, positions 1030 through 1034 return 0, and positions from 1024 up to
     * 1030 extrapolate past the stop frequency without clamping.
     */
    public double positionToFreq(double position)
    {
        double d = 0;
        if(position <1022+8)
        {
          double freq = position/1024.0;
          freq*=this.span_mhz;
          double start = this.freq_mhz - this.span_mhz/2;
          return start+freq;
        }
        
        if(position >1022+12)
        {
          position-=(1022+12);
          double freq = position/1024.0;
          freq*=this.span_mhz;
          double start = this.freq_mhz - this.span_mhz/2;
          return start+freq;
        }
        
        return d;
    }
    
    /**
     * Linear map that puts the span start at 0, the centre at 512 and the stop at 1024, i.e.
     * position = 512 + (freq - centre)*1024/span. Results are clamped to 0..1024, which the
     * overlays rely on to reject off-screen channels.
     */
    public double freqToPosition(double freq)
    {
        double start = this.freq_mhz - this.span_mhz/2;
        double stop = start + this.span_mhz;
        double slope=1024/(stop-start);
        double intercept = 512-slope * ((start+stop)/2);
        
        double position = freq*slope;
        position = position + intercept;
        
        if(position>1024) position=1024;
        if(position<0) position=0;
        
        return position;
    }
   
}
