/*
 * Physician group entity with a server-assigned id, mute and saved flags and a privilege bit mask.
 * It lists its member physician ids through the join table and tests privilege bits.
 */
package com.rennotia.practiceunite.model;

import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

@DatabaseTable
public class PhysicianGroup extends JsonModelBinder implements Serializable {
	
	@DatabaseField(columnName="_id", id=true) 
	public int id;
	
	@DatabaseField
	public Date created_at;
	
	@DatabaseField
	public Date updated_at;
	
	@DatabaseField
	public String name;

	@DatabaseField
	public boolean muted;	
	
	@DatabaseField
	public boolean saved;
	
	@DatabaseField
	public int physician_id; 	 
	
	@DatabaseField
	protected int privs;	
	
	public PhysicianGroup() {
		// zero-argument constructor used by ORMLite
	}	
	
	public PhysicianGroup(JSONObject jsonObject) {
		populateFrom(jsonObject);
	}

    public List<Integer> getPhysicianIds(DatabaseHelper helper) throws SQLException {
        List<Integer> physicianIds = new ArrayList<>();
        // Relies on ORMLite default naming: the PhysicianPhysicianGroup table becomes
        // physicianphysiciangroup, and its foreign fields become physician_id and
        // physicianGroup_id.
        String q = "select physician_id from physicianphysiciangroup where physicianGroup_id =" + this.id;
        GenericRawResults<String[]> rawResults =
                helper.getPhysicianPhysicianGroupDao().queryRaw(q);
        // Each raw row is a string array in select order, so index 0 is physician_id; no rows give
        // an empty list, and duplicates are kept.
        for (String[] resultArray : rawResults.getResults()) {
            physicianIds.add(Integer.valueOf(resultArray[0]));
        }
        return physicianIds;
    }

    // Privs ----------------------------------------------------------------------------------------

    public boolean hasPrivilege(int privilege) {
        // True only when privs is positive and every bit of privilege is set: with privs 6 (binary
        // 110), privilege 2 passes, but privilege 3 fails because 6 & 3 is 2.
        return (privs > 0) && ((privs & privilege) == privilege);
    }

    public static boolean hasAllFlags(int flags, int flag) {
        return (flags > 0) && ((flags & flag) == flag);
    }

    // Equals and hashcode --------------------------------------------------------------------------

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PhysicianGroup && (((PhysicianGroup) obj).id == this.id);
    }

    @Override
    public int hashCode() {
        // Every instance hashes alike, so groups equal by id always share a hash code, and
        // hash-based collections decide by equals.
        return 42;
    }

	
}
