package com.rennotia.practiceunite;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class SignatureFieldsActivity extends PracticeUniteActivity {

    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



    }


    public void onSelectionChanged(int position){

    }//end of onSelectionChanged

    /**
     * Fills the list with a single fixed "Digital Signature" entry. list must be bound before this
     * is called.
     */
    void populateList(){

        String[] signedQuestions = {"Digital Signature"};

        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,android.R.id.text1,signedQuestions);

        list.setAdapter(aa);

    }//end of populateList


}//end of class
