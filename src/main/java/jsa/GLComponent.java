/*
 * Draws a spectrum display with OpenGL: a 10 by 10 graticule, up to three traces plotted in
 * 0..1024 vertical units, an optional horizontal display line, a scrolling waterfall built from
 * trace A, and text readouts taken from the shared settings object. The setTraceData methods copy
 * incoming arrays, and setTraceData1 also flags new data so the next updateWaterfall call pushes
 * exactly one row. The waterfall byte array is written by updateWaterfall and resetWaterfall and
 * uploaded by display, each under a lock on that array. display also decrements
 * settings.draw_status, so a status message stays up for that many frames.
 */
package jsa;

import java.awt.Color;
import java.awt.Dimension;
import java.nio.ByteBuffer;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;

public class GLComponent extends GLJPanel implements GLEventListener
{
	/**
	 * The waterfall texture is 600 columns wide, one per sampled trace point, and keeps 128 rows
	 * of history.
	 */
	private static final int WF_ROWS = 128;
	private static final int WF_COLS = 600;

	private hp8566b_settings settings;
	VectorFont font;

	double trace1[];
	double trace2[];
	double trace3[];
	/**
	 * Set by setTraceData1 and cleared by updateWaterfall, so each trace A delivery adds at most
	 * one waterfall row.
	 */
	private boolean new_trace1 = false;

	/**
	 * RGB bytes, 128 × 600 × 3 = 230400, with row 0 (the first 1800 bytes) the newest; the array
	 * is also the lock shared with display.
	 */
	private byte waterfall[] = new byte[WF_ROWS * WF_COLS * 3];
	private int waterfall_tex[] = new int[1];

	public GLComponent( hp8566b_settings s )
	{
		super( new GLCapabilities( GLProfile.get( GLProfile.GL2 ) ) );
		settings = s;
		setPreferredSize( new Dimension( 1024, 768 ) );
		addGLEventListener( this );
	}

	public void init( GLAutoDrawable drawable )
	{
		GL2 gl = drawable.getGL().getGL2();
		// Reserves 96 display lists for the vector font; this has to happen here, where the GL
		// context is current.
		font = new VectorFont( new CallList( gl.glGenLists( 96 ) ), gl );
		gl.glGenTextures( 1, waterfall_tex, 0 );
		gl.glBindTexture( GL.GL_TEXTURE_2D, waterfall_tex[0] );
		gl.glTexParameteri( GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST );
		gl.glTexParameteri( GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST );
		// Tells GL the waterfall rows are tightly packed bytes with no row padding.
		gl.glPixelStorei( GL.GL_UNPACK_ALIGNMENT, 1 );
	}

	public void dispose( GLAutoDrawable drawable )
	{
	}

	public void reshape( GLAutoDrawable drawable, int x, int y, int width, int height )
	{
		GL2 gl = drawable.getGL().getGL2();
		// Width and height are ignored, so the same fixed coordinate range is stretched over any
		// window size.
		gl.glMatrixMode( GL2.GL_PROJECTION );
		gl.glLoadIdentity();
		// x: the whole span, y: 0..1024 display units (100 dB), the waterfall below
		gl.glOrtho( -20, 1044, -460, 1200, -1, 1 );
		gl.glMatrixMode( GL2.GL_MODELVIEW );
		gl.glLoadIdentity();
	}

	public void display( GLAutoDrawable drawable )
	{
		GL2 gl = drawable.getGL().getGL2();
		gl.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f );
		gl.glClear( GL.GL_COLOR_BUFFER_BIT );

		// graticule, 10 x 10
		gl.glColor3d( 0.3, 0.3, 0.3 );
		gl.glBegin( GL.GL_LINES );
		for( int i = 0; i <= 10; i++ )
		{
			// 102.4 is 1024 / 10, so 11 lines each way cover 0..1024.
			gl.glVertex2d( i * 102.4, 0 );
			gl.glVertex2d( i * 102.4, 1024 );
			gl.glVertex2d( 0, i * 102.4 );
			gl.glVertex2d( 1024, i * 102.4 );
		}
		gl.glEnd();

		if( settings.trace1 ) drawTrace( gl, trace1, 1.0, 1.0, 0.0 );
		if( settings.trace2 ) drawTrace( gl, trace2, 0.0, 1.0, 1.0 );
		if( settings.trace3 ) drawTrace( gl, trace3, 1.0, 0.0, 1.0 );

		if( settings.display_line_on )
		{
			gl.glColor3d( 0.0, 1.0, 0.0 );
			gl.glBegin( GL.GL_LINES );
			gl.glVertex2d( 0, settings.display_line_pos );
			gl.glVertex2d( 1024, settings.display_line_pos );
			gl.glEnd();
		}

		// waterfall of trace A, newest row on top
		gl.glEnable( GL.GL_TEXTURE_2D );
		gl.glBindTexture( GL.GL_TEXTURE_2D, waterfall_tex[0] );
		// The whole texture is re-uploaded every frame; the lock keeps updateWaterfall from
		// shifting rows mid-upload.
		synchronized( waterfall )
		{
			gl.glTexImage2D( GL.GL_TEXTURE_2D, 0, GL.GL_RGB, WF_COLS, WF_ROWS, 0, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap( waterfall ) );
		}
		gl.glColor3d( 1.0, 1.0, 1.0 );
		gl.glBegin( GL2.GL_QUADS );
		// Texture row 0 (newest) maps to y = -130, the top edge, and row 127 to y = -450.
		gl.glTexCoord2d( 0, 0 );
		gl.glVertex2d( 0, -130 );
		gl.glTexCoord2d( 1, 0 );
		gl.glVertex2d( 1024, -130 );
		gl.glTexCoord2d( 1, 1 );
		gl.glVertex2d( 1024, -450 );
		gl.glTexCoord2d( 0, 1 );
		gl.glVertex2d( 0, -450 );
		gl.glEnd();
		gl.glDisable( GL.GL_TEXTURE_2D );

		// font stays null until init has run.
		if( font == null ) return;
		gl.glColor3d( 1.0, 1.0, 1.0 );
		font.drawString( gl, String.format( "REF %3.1f dBm   ATTEN %3.0f dB", settings.ref_level_dbm, settings.atten_db ), 0, 1150, 20, 0 );
		// The shown span is the total over all scans, e.g. 36 MHz × 3 scans reads 108.000.
		font.drawString( gl, String.format( "CENTER %4.3f MHz   SPAN %3.3f MHz   RBW %3.1f kHz", settings.center_freq_mhz, settings.span_mhz * settings.scans, settings.rbw_khz ), 0, -50, 20, 0 );
		if( settings.is_playing )
		{
			font.drawString( gl, settings.date_time, 0, -100, 20, 0 );
		}
		if( settings.draw_status > 0 )
		{
			font.drawString( gl, settings.status_message, 0, 1090, 20, 0 );
			settings.draw_status--;
		}
	}

	private void drawTrace( GL2 gl, double trace[], double r, double g, double b )
	{
		// At least two points are needed because x divides by length - 1.
		if( trace == null || trace.length < 2 ) return;
		gl.glColor3d( r, g, b );
		gl.glBegin( GL.GL_LINE_STRIP );
		for( int i = 0; i < trace.length; i++ )
		{
			// Spreads points evenly from 0 to 1024, e.g. 601 points gives 1024 / 600 ≈ 1.707 units
			// per step.
			gl.glVertex2d( i * 1024.0 / ( trace.length - 1 ), trace[i] );
		}
		gl.glEnd();
	}

	public void setTraceData1( double data[] )
	{
		// Copying keeps later changes to the caller's array out of the drawing.
		trace1 = data.clone();
		new_trace1 = true;
	}

	public void setTraceData2( double data[] )
	{
		trace2 = data.clone();
	}

	public void setTraceData3( double data[] )
	{
		trace3 = data.clone();
	}

	public void updateWaterfall()
	{
		// Does nothing unless trace A changed since the last call.
		if( !new_trace1 ) return;
		new_trace1 = false;
		double t[] = trace1;
		synchronized( waterfall )
		{
			// Shifts rows 0..126 down one row (1800 bytes), dropping the oldest; System.arraycopy
			// handles the overlap.
			System.arraycopy( waterfall, 0, waterfall, WF_COLS * 3, ( WF_ROWS - 1 ) * WF_COLS * 3 );
			for( int i = 0; i < WF_COLS; i++ )
			{
				// Samples trace index i × length / 600, e.g. 1001 points at i = 300 gives index
				// 500; level is the value over 1024, clamped to 0..1.
				float level = (float)( t[i * t.length / WF_COLS] / 1024.0 );
				level = Math.max( 0.0f, Math.min( 1.0f, level ) );
				// Hue runs from 0.7 (blue) at level 0 to 0 (red) at full, and brightness equals
				// level, so 0 is black.
				int rgb = Color.HSBtoRGB( 0.7f * ( 1.0f - level ), 1.0f, level );
				// HSBtoRGB returns 0xAARRGGBB; the shifts pick out red, green and blue.
				waterfall[i * 3] = (byte)( rgb >> 16 );
				waterfall[i * 3 + 1] = (byte)( rgb >> 8 );
				waterfall[i * 3 + 2] = (byte)rgb;
			}
		}
		doRepaint();
	}

	public void resetWaterfall()
	{
		synchronized( waterfall )
		{
			// Zero bytes make every row black.
			java.util.Arrays.fill( waterfall, (byte)0 );
		}
		doRepaint();
	}

	public void doRepaint()
	{
		// Schedules a display call rather than drawing now.
		repaint();
	}
}
