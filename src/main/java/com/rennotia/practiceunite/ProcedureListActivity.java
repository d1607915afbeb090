/*
 * Runs a query for procedures whose department equals the department field, sorted by type
 * ascending, and shows each one's type string as a row. The rows stay in the same order as
 * procedures, which is how openProcedure maps a tapped position back to a Procedure.
 */
package com.rennotia.practiceunite;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.Procedure;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the procedures of one department, by type. A tap opens the scheduling form for that
 * procedure.
 */
public class ProcedureListActivity extends PUListActivity {
    String department;
    List<Procedure> procedures = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * If the query throws, the error is reported and procedures keeps its earlier contents: an
     * empty list on first load, so only the empty view shows.
     */
    void initList() {
        getListView().setEmptyView(findViewById(R.id.empty));
        try {
            QueryBuilder<Procedure, Integer> qb = getDatabaseHelper().getProcedureDao().queryBuilder();
            // SelectArg passes department as a bound query argument instead of text written into
            // the SQL.
            qb.where().eq("department", new SelectArg(department));
            qb.orderBy("type", true);
            procedures = qb.query();
        } catch (SQLException e) {
            App.reportError("ProcedureListActivity", e, "Error loading procedures");
        }
        // The labels are added in the same order as procedures, so adapter row i is
        // procedures.get(i).
        List<String> types = new ArrayList<>();
        for (Procedure procedure : procedures) {
            types.add(procedure.type);
        }
        getListView().setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, types));
    }

    /**
     * position must be a row index of the adapter built in initList; a position past the end of
     * procedures throws.
     */
    void openProcedure(int position) {
        ScheduleProcedureActivity_.intentBuilder(this).withProcedure(procedures.get(position)).start();
    }

    void close() {
        finish();
    }
}
