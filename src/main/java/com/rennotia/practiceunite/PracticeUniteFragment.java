/*
 * Fragment base that gets its database helper from App's shared instance instead of opening and
 * releasing one itself.
 */
package com.rennotia.practiceunite;

import androidx.fragment.app.Fragment;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.orm.DatabaseHelper;

public class PracticeUniteFragment extends Fragment {

  protected DatabaseHelper getDatabaseHelper() {
    return App.getDatabaseHelper();
  }

}
