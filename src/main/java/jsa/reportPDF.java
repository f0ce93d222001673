/*
 * Builds a PDF report from one plot: the constructor opens a PDF template from the classpath,
 * creates the output file and opens a B2 document, and writePDF then adds text lines from
 * report_object and the GPS fields of hp8566b_settings, draws the plot image centred on the page
 * and closes everything. The constructor must succeed before writePDF runs, and writePDF closes
 * the document, so each instance writes one report.
 */
package jsa;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class reportPDF 
{

    /**
     * Source of the frequency, span, reference level, attenuation and the plot image written by
     * writePDF.
     */
    private report_object robj;

    private InputStream pdf_in;
    private PdfReader pdf_reader;
    private PdfWriter pdf_writer;
    private Document document;
    private Font pdf_font;
    
    public reportPDF(String file, report_object robj) throws Exception
    {
        FileOutputStream fos = null;

        try
        {
            this.robj = robj;
            // The path has no leading slash, so it resolves relative to this class's package,
            // under jsa/doc_template.
            pdf_in = this.getClass().getResourceAsStream("doc_template/report_template.pdf");
            pdf_reader = new PdfReader(pdf_in);
            
            fos = new FileOutputStream(file);
            // B2 page with a 100-point margin on every side.
            document = new Document(PageSize.B2, 100, 100, 100, 100);
            pdf_writer = PdfWriter.getInstance(document, fos);

            // no compression
            pdf_writer.setCompressionLevel(0);
            pdf_font = new Font();
            pdf_font.setSize(50);
            document.open();
        }
        catch (Exception ex)
        {
            // Closes only what was opened before the failure; errors while closing are swallowed
            // so the original exception is rethrown.
            try
            {     
                if (pdf_in != null) pdf_in.close();         
                if (pdf_reader != null) pdf_reader.close();
                if (pdf_writer != null) pdf_writer.close();
                if (fos != null) fos.close();
         
            }
            catch (Exception io) {}
            throw ex; // the caller is told: no report is written
        }
    }

    public void writePDF(String title, hp8566b_settings settings) throws Exception
    {
        // Holds an error raised while writing, so the streams are still closed before it is
        // rethrown.
        Exception failure = null;


        try 
        {               
            
            try
            { 

                document.add(new Paragraph("Generated From File: "+title));

                // %3.1f rounds to one decimal with a minimum width of 3, e.g. 931.2125 prints as
                // 931.2.
                document.add(new Paragraph(String.format("Center Frequency: %3.1f MHz", robj.freq_mhz)));

                document.add(new Paragraph(String.format("Frequency Span: %3.1f", robj.span_mhz)));
                document.add(new Paragraph(String.format("Ref Level: %3.0f dBm", robj.ref_level)));
                document.add(new Paragraph(String.format("Attenuation: %3.0f dB", robj.atten_db)));
                document.add(new Paragraph(String.format("Latitude: %3.1f", settings.latitude)));
                document.add(new Paragraph(String.format("Longitude: %3.1f", settings.longitude)));
                document.add(new Paragraph(String.format("Altitude: %3.1f", settings.alt_meters)));

                //get the image from the plot
                BufferedImage bi = robj.get_image();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write( bi, "png", baos );
                Image img = Image.getInstance(baos.toByteArray());
                // Centres the image: one 400 points narrower than the page starts 200 points from
                // its left edge.
                img.setAbsolutePosition( (PageSize.B2.getWidth() - img.getScaledWidth()) / 2, 
                    (PageSize.B2.getHeight() - img.getScaledHeight() ) / 2);
                pdf_writer.getDirectContent().addImage(img, true);
                document.close();

            }
            catch (Exception ex) {ex.printStackTrace(); failure = ex;}
            


            // Runs whether or not writing failed; an error while closing is only printed.
            if (pdf_in != null) pdf_in.close();         
            if (pdf_reader != null) pdf_reader.close();
            if (pdf_writer != null) pdf_writer.close();

    
            
        }
        catch (Exception ex)
            {
            ex.printStackTrace();
            }                                      
        if (failure != null) throw failure; // the report was not written whole
    }

}
