/*
 * Records an incoming phone call under the name of the matching physician when one is found. The
 * number from the broadcast is encrypted and compared with the office and cell phone columns, and
 * at most one match is taken. With no match, the number itself is used as the name and the id is
 * 0.
 */
package com.rennotia.practiceunite.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.Phonecall;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.orm.DatabaseHelper;

import java.util.List;

public class IncommingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The helper opened here is closed in finally, so it is released even when the lookup or
        // the recording throws.
        DatabaseHelper helper = new DatabaseHelper(context);
        try {
            String incommingNo = intent.getStringExtra("incoming_number");
            Physician p = null;
            List<Physician> physicians = helper.getPhysicianDao().queryBuilder().limit(Long.valueOf("1")).where()
                    .eq("office_phone", AesCrypto.encryptBase64(incommingNo)).or().eq("cell_phone", AesCrypto.encryptBase64(incommingNo)).query();
            if(physicians.size()>0) p = physicians.get(0);
            if(p!=null){
                String phyName = p.first_name+" "+p.last_name;
                Phonecall.recordCall(incommingNo, phyName, p.id, true);
            }
            else{
                Phonecall.recordCall(incommingNo, incommingNo, 0, true);
            }
        } catch (Exception e) {
            Log.e("IncommingCallReceiver", "Could not record incoming call", e);
        } finally {
            helper.close();
        }
    }
}
