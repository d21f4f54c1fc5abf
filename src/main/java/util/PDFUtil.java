/*
 * Extracts plain text from a PDF with PDFBox. `main` prints the text of `test.pdf` from the
 * working directory, and `getTextOfPDF` returns the text of a given file.
 */
package util;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

public class PDFUtil
{
    public static void main(String args[]) {
        String text = "";
        PDFTextStripper stripper;
        try {
            stripper = new PDFTextStripper();
            PDDocument doc = PDDocument.load(new File("test.pdf"));
            text = stripper.getText(doc.getDocument());
            System.out.println(text);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The process exits with status 1 whether extraction succeeded or failed.
        System.exit(1);
    }

    /**
     * Loads the file, strips text from its low-level COS document and closes that document before
     * returning. Load or extraction errors propagate to the caller.
     */
    public static String getTextOfPDF(File file) throws Exception {
        PDFTextStripper stripper = new PDFTextStripper();
        PDDocument inputDoc;
        inputDoc = PDDocument.load(file);
        COSDocument doc = inputDoc.getDocument();
        String text = stripper.getText(doc);
        doc.close();
        return text;
    }
}
