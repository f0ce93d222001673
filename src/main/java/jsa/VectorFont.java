/*
 * Draws text in OpenGL from triangle meshes, using one display list per printable ASCII character
 * from 32 to 126. The constructor reads charmap.txt to map each character to a mesh resource,
 * reserves 95 list ids from the CallList and compiles each mesh into its list. drawString and
 * drawStringWithHandle then call one list per byte of the string and step one unit right after
 * each. Because the lists are compiled at construction, the constructor needs a current GL context
 * and must run before any draw call.
 */
package jsa;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import com.jogamp.opengl.GL2;

public class VectorFont {
	int list_start = 0;
	Vector char_model_map = new Vector(95); // charmap.txt [int index:name string]
	int char_model_index[] = new int[95]; // generate display list index mapping
	
	public VectorFont(CallList cl, GL2 gl) {
		try {
			list_start = cl.getNext();
			BufferedReader br = null;
			
			String char_map_name = "/jsa/vectorfont/charmap.txt";
			
			br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream(char_map_name)));
			
			String line = "";
			while (true) {
				line = br.readLine();
				if (line == null) break;
				StringTokenizer st = new StringTokenizer(line, ",");
				int index = Integer.parseInt(st.nextToken());
				String name = st.nextToken();
				// char map starts at space (32) so take away 32
				char_model_map.add(index-32, name);
			}
			br.close();
			
			for (int i = 0; i < 95; ++i) {
				char_model_index[i] = cl.getNext();
			}
						
			for (int i = 0; i < 95; ++i) {
				// Each list saves and restores all attributes, so enabling multisample does not
				// carry over into later drawing.
				gl.glNewList(char_model_index[i], gl.GL_COMPILE);
					gl.glPushAttrib(gl.GL_ALL_ATTRIB_BITS);
					gl.glEnable(gl.GL_MULTISAMPLE);
					try {
						gl.glBegin(gl.GL_TRIANGLES);
						String char_string = (String)char_model_map.elementAt(i);
						String char_model_name = "/jsa/vectorfont/" + char_string + ".tri";
						InputStream si = this.getClass().getResourceAsStream(char_model_name);
						// Vertices are doubled when the list is compiled, while the draw methods
						// advance one unit per character.
						load_triangles(gl, si, 2.0);
						gl.glEnd();
					} catch (Exception e) {
						e.printStackTrace();
					}
					gl.glPopAttrib();
				gl.glEndList();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void drawString(GL2 gl, String str, double x, double y, double scale, double rotate) {
		gl.glPushMatrix();
		gl.glTranslated(x, y, 0.0);		
		// Z is scaled to 0, which flattens the glyphs, and the rotation turns the string about its
		// start point.
		gl.glScaled(scale, scale, 0.0);
		gl.glRotated(rotate, 0.0, 0.0, 1.0);		
		byte[] bytes = str.getBytes();
		for (int i = 0; i < bytes.length; ++i) {			
			// Bytes outside 32..126, including the negative bytes of non-ASCII characters, fall
			// back to index 0, which is the space glyph. For example, 'A' (65) maps to 33.
			int b = bytes[i]-32;
			if ((b < 0) || (b > 94)) b = 0;
			int cindex = char_model_index[b];
			gl.glCallList(cindex);
			// The advance happens in the scaled, rotated frame, so characters sit scale units
			// apart along the rotated baseline.
			gl.glTranslated(1.0, 0.0, 0.0);
		}
		gl.glPopMatrix();
	}
	
	public void drawStringWithHandle(GL2 gl, String str, double x, double y, double scale, double rotate) {
		// draw the handle to center the string
		gl.glPushMatrix();
			gl.glLineWidth(1.0F);
		    // The cross is drawn before the transform, so its arms reach 0.25*scale around (x, y)
		    // in the caller's own units.
		    double offset = 0.25*scale;
			gl.glBegin(gl.GL_LINES);
				gl.glVertex2d(x - offset, y);
				gl.glVertex2d(x + offset, y);
			gl.glEnd();
			gl.glBegin(gl.GL_LINES);
				gl.glVertex2d(x, y - offset);
				gl.glVertex2d(x, y + offset);
			gl.glEnd();
		gl.glPopMatrix();
		// draw the string
		gl.glPushMatrix();
		gl.glTranslated(x, y, 0.0);		
		gl.glScaled(scale, scale, 0.0);
		gl.glRotated(rotate, 0.0, 0.0, 1.0);		
		byte[] bytes = str.getBytes();
		for (int i = 0; i < bytes.length; ++i) {			
			int b = bytes[i]-32;
			if ((b < 0) || (b > 94)) b = 0;
			int cindex = char_model_index[b];
			gl.glCallList(cindex);
			gl.glTranslated(1.0, 0.0, 0.0);
		}
		gl.glPopMatrix();
	}
	
	/**
	 * Each line must hold nine numbers separated by spaces, giving the x y z of a triangle's three
	 * vertices. The caller must already have called glBegin(GL_TRIANGLES). A short or bad line
	 * stops the reading of the rest of the stream.
	 */
	public void load_triangles(GL2 gl, InputStream stream, double scale) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(stream));
			String line = "";
			int line_count = 0;
			
			while (true) {
				line = br.readLine();
				if (line == null) break;
				StringTokenizer st = new StringTokenizer(line, " ");
								
				double f1 = Double.parseDouble(st.nextToken());
				double f2 = Double.parseDouble(st.nextToken());
				double f3 = Double.parseDouble(st.nextToken());
				double f4 = Double.parseDouble(st.nextToken());
				double f5 = Double.parseDouble(st.nextToken());
				double f6 = Double.parseDouble(st.nextToken());
				double f7 = Double.parseDouble(st.nextToken());
				double f8 = Double.parseDouble(st.nextToken());
				double f9 = Double.parseDouble(st.nextToken());
				
				f1 *= scale;
				f2 *= scale;
				f3 *= scale;
				f4 *= scale;
				f5 *= scale;
				f6 *= scale;
				f7 *= scale;
				f8 *= scale;
				f9 *= scale;
				
				gl.glVertex3d(f1,f2,f3);
				gl.glVertex3d(f4,f5,f6);
				gl.glVertex3d(f7,f8,f9);
				
				++line_count;
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
