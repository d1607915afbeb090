/*
 * Shows a one-entry list; selecting it writes a blank one-page PDF to the temp directory under a
 * time-stamped name and opens it in the PDF viewer. The document is closed before the viewer
 * starts, and an IOException is printed without opening the viewer.
 */
package com.rennotia.practiceunite;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rennotia.practiceunite.misc.TempFileManager;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.File;
import java.io.IOException;

public class SignatureFieldsActivity extends PracticeUniteActivity {

    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



    }


    /**
     * Opens the signing screen on a one-page document made for the demo.
     */
    public void onSelectionChanged(int position){
        // The millisecond timestamp gives each selection its own file unless two selections fall
        // in the same millisecond.
        File file = new File(TempFileManager.getTempDir(this), "demo_" + System.currentTimeMillis() + ".pdf");
        try {
            PDDocument document = new PDDocument();
            try {
                document.addPage(new PDPage());
                document.save(file);
            } finally {
                document.close();
            }
            PdfViewerActivity_.intentBuilder(this).withTempPdfFile(file).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }//end of onSelectionChanged

    void populateList(){

        String[] signedQuestions = {"Digital Signature"};

        // Binds the single entry using the platform one-line layout and its text1 view.
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,android.R.id.text1,signedQuestions);

        list.setAdapter(aa);

    }//end of populateList


}//end of class
