/*
 * Stores and reads the fuel prices of each station in a local SQLite table named fuel, keyed by
 * station row id (id_geoObject), fuel name and tag, and reads fuel groups from fuel_group.
 * Approval data is flattened into text columns, with the approver and rejecter lists saved as
 * comma-joined strings that selectFuel splits back into arrays. The writers update the matching
 * row first and insert only when nothing changed and no such row exists. Callers holding a station
 * key get its row id from GeoObjectDao.getIdOf first.
 */
package com.obdalia.gasvisor.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdalia.gasvisor.db.ServiceOpenDB;
import com.obdalia.gasvisor.model.Action;
import com.obdalia.gasvisor.model.Approval;
import com.obdalia.gasvisor.model.FilterItem;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.model.GeoObject;

import java.util.ArrayList;

public class FuelDao {
    /**
     * Every helper DAO created inside this class (GeoObjectDao, UserDao) gets this same handle.
     */
    private SQLiteDatabase sqLiteDatabase;

    public FuelDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }


    /**
     * Fills every fuel column except id_geoObject, so callers add the station id themselves before
     * inserting. is_trusted is written as 1 or -1, and selectFuel counts only 1 as trusted.
     */
    private ContentValues fullContentValues(Fuel fuel){
        ContentValues cv = new ContentValues();
        cv.put("price", fuel.getPrice());
        cv.put("name", fuel.getName());
        cv.put("is_trusted", fuel.isTrusted() ? 1 : -1);
        cv.put("tag", fuel.getTag());
        cv.put("id_fuel_group", getGroupId(fuel.getTag()));
        cv.put("update_date", fuel.getUpdateDate());
        cv.put("item_id", fuel.getItemId());
        if (fuel.getApproval() != null) {
            cv.put("approval_id", fuel.getApproval().getId());
            cv.put("action", fuel.getApproval().getAction().toString());
            cv.put("created_by", fuel.getApproval().getCreatedBy());
            // Strips brackets and whitespace from the list text, so "[a, b]" is stored as "a,b",
            // the form selectFuel splits on commas.
            cv.put("approved_by", fuel.getApproval().getApprovedBy().toString().replace("[", "").
                    replace("]", "").replaceAll("\\s", ""));
            cv.put("rejected_by", fuel.getApproval().getRejectedBy().toString().replace("[", "").
                    replace("]", "").replaceAll("\\s", ""));
        } else {
            // Without an approval the columns hold empty strings, not NULL. selectFuel reads an
            // empty action as no approval.
            cv.put("approval_id", "");
            cv.put("action", "");
            cv.put("created_by", "");
            cv.put("approved_by", "");
            cv.put("rejected_by", "");
        }
        return cv;
    }
    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert failed.
     */
    public long insert(Fuel fuel, int gasStationId) {
        ContentValues cv = fullContentValues(fuel);
        cv.put("id_geoObject", gasStationId);
        return sqLiteDatabase.insert("fuel", null, cv);
    }
    /**
     * Matches rows with LIKE, which in SQLite ignores ASCII case and treats % and _ in a name or
     * tag as wildcards.
     */
    public void saveItemChanges(String geoKey, ArrayList<Fuel> fuelList) {
        int gasStationId = new GeoObjectDao(sqLiteDatabase).getIdOf(geoKey);
        for (Fuel fuel : fuelList) {
            ContentValues cv = fullContentValues(fuel);
            int updateResult = sqLiteDatabase.update("fuel", cv, "id_geoObject =?" + " AND name LIKE(?)" + "AND tag LIKE(?)", new String[]{String.valueOf(gasStationId), String.valueOf(fuel.getName()), String.valueOf(fuel.getTag())});
            // exists compares with exact equality, so an insert happens only when no row has the
            // same name and tag. The station id is added here because fullContentValues leaves it
            // out.
            if (updateResult == 0 && !exists(fuel, gasStationId)) {
                int geoObjId = new GeoObjectDao(sqLiteDatabase).getIdOf(geoKey);
                cv.put("id_geoObject", geoObjId);
                sqLiteDatabase.insert("fuel", null, cv);
            }
        }
    }

    /**
     * A null email from UserDao means no user is signed in, and every row then takes the unguarded
     * update.
     */
    public void update(GeoObject geoObject) {
        String user = new UserDao(sqLiteDatabase).getAuthorizedUserEmail();
        boolean isUserAuthorized = true;
        if (user == null) {
            isUserAuthorized = false;
        }
        int gasStationId = new GeoObjectDao(sqLiteDatabase).getIdOf(geoObject.getKey());
        for (Fuel fuel : geoObject.getFuelList()) {
            ContentValues cv = fullContentValues(fuel);
            int result;
            // The guarded update is used only for an untrusted fuel with an approval created by
            // someone other than the signed-in user. With user a@x and approved_by "b@x,a@x", the
            // pattern %a@x% matches, so the row is left alone. The result is 0, but exists is
            // true, so nothing is inserted either.
            if (!fuel.isTrusted() && isUserAuthorized && fuel.getApproval() != null && !fuel.getApproval().getCreatedBy().equals(user)) {
                // Skip rows the current user has already created, approved or rejected
                String userPattern = "%" + user + "%";
                result = sqLiteDatabase.update("fuel", cv, "id_geoObject =" + gasStationId + " AND name =? AND tag=?" + " AND (created_by IS NULL OR created_by NOT LIKE(?))" + " AND (approved_by IS NULL OR approved_by NOT LIKE(?))" + " AND (rejected_by IS NULL OR rejected_by NOT LIKE(?))", new String[]{fuel.getName(), fuel.getTag(), userPattern, userPattern, userPattern});
            } else {
                // Rows are overwritten whatever their approval columns hold.
                result = sqLiteDatabase.update("fuel", cv, "id_geoObject =" + gasStationId + " AND name =?  AND tag=?", new String[]{fuel.getName(), fuel.getTag()});
            }
            if (result == 0 && !exists(fuel, gasStationId)) {
                insert(fuel, gasStationId);
            }
        }
        // Runs after the loop and removes station rows whose names are missing from the incoming
        // list. Tags are not compared.
        deleteFuel(gasStationId, geoObject.getFuelList());
    }

    /**
     * Returns false when the cursor is null or empty.
     */
    public boolean exists(Fuel fuel, int id) {
        boolean isRow = false;
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT id FROM fuel WHERE id_geoObject =" + id + " AND name =? AND tag =?", new String[]{fuel.getName(), fuel.getTag()});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isRow = true;
            } else {
                isRow = false;
            }
            cursor.close();
        }
        return isRow;
    }

    /**
     * For an untrusted fuel, only the approver and rejecter columns change. rejected_by keeps its
     * whitespace, because only the brackets are removed. For a trusted fuel, the approval columns
     * are cleared and is_trusted becomes 1.
     */
    public void approve(long gasStationId, Fuel fuel, boolean isConfirm) {
        ContentValues cv = new ContentValues();
        if (!fuel.isTrusted()) {
            cv.put("approved_by", fuel.getApproval().getApprovedBy().toString().replace("[", "").
                    replace("]", "").replaceAll("\\s", ""));
            cv.put("rejected_by", fuel.getApproval().getRejectedBy().toString().replace("[", "").
                    replace("]", ""));
        } else {
            cv.put("approval_id", "");
            cv.put("action", "");
            cv.put("created_by", "");
            cv.put("approved_by", "");
            cv.put("rejected_by", "");
            cv.put("is_trusted", 1);
        }
        // A trusted fuel whose approval either confirms a remove or rejects an add is deleted, not
        // updated. With isConfirm true and action remove, the row goes away.
        if (fuel.isTrusted() && fuel.getApproval() != null &&
                (isConfirm && fuel.getApproval().getAction() == Action.remove ||
                        (!isConfirm && fuel.getApproval().getAction() == Action.add))) {
            deleteFuel(gasStationId, fuel);
        } else
            sqLiteDatabase.update("fuel", cv, "id_geoObject =? AND name =? AND tag =?", new String[]{String.valueOf(gasStationId), String.valueOf(fuel.getName()), String.valueOf(fuel.getTag())});
    }

    /**
     * Writes only one column: approved_by when isAdd is true, otherwise rejected_by. In both cases
     * brackets are stripped but spaces are kept.
     */
    public void approveIfError(long gasStationId, Fuel fuel, boolean isAdd) {
        ContentValues cv = new ContentValues();
        if (isAdd) {
            String approvedBy = fuel.getApproval().getApprovedBy().toString().replace("[", "").
                    replace("]", "");
            cv.put("approved_by", approvedBy);
        } else {
            String rejectedBy = fuel.getApproval().getRejectedBy().toString().replace("[", "").
                    replace("]", "");
            cv.put("rejected_by", rejectedBy);
        }
        sqLiteDatabase.update("fuel", cv, "id_geoObject =? AND name =? AND tag =?", new String[]{String.valueOf(gasStationId), String.valueOf(fuel.getName()), String.valueOf(fuel.getTag())});
    }

    /**
     * Deletes rows of the station whose name is not in the list. With an empty list the clause
     * becomes NOT IN (), which SQLite treats as true, so every row of the station is deleted.
     */
    public void deleteFuel(long gasStationId, ArrayList<Fuel> fuelList) {
        StringBuilder placeholders = new StringBuilder();
        // Holds the names first and the station id last, matching the order of the ? marks. For
        // names A and B at station 7 the clause is "name NOT IN (?,?) AND id_geoObject =?" with
        // args A, B, 7.
        String[] args = new String[fuelList.size() + 1];
        for (int i = 0; i < fuelList.size(); i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
            args[i] = String.valueOf(fuelList.get(i).getName());
        }
        args[fuelList.size()] = String.valueOf(gasStationId);

        sqLiteDatabase.delete("fuel", "name NOT IN (" + placeholders + ") AND id_geoObject =? ", args);
    }

    /**
     * Removes the rows that match name and tag with LIKE, so the match ignores ASCII case.
     */
    public void deleteFuel(long gasStationId, Fuel fuel) {
        sqLiteDatabase.delete("fuel", "name LIKE(?)" + "  AND tag LIKE(?)" + "AND id_geoObject =? ", new String[]{String.valueOf(fuel.getName()), String.valueOf(fuel.getTag()), String.valueOf(gasStationId)});
    }

    /**
     * The subquery turns the key into a station id. If more than one key matches, SQLite uses the
     * first row's id. Returns the number of deleted rows.
     */
    public int deleteAllFor(String geoObjectKey) {
        return sqLiteDatabase.delete("fuel", "id_geoObject =" + "(SELECT id FROM geo_object WHERE geo_object_key LIKE(?))", new String[]{String.valueOf(geoObjectKey)});
    }

    /**
     * Rebuilds one Fuel per row of the station, and returns an empty list when there are no rows.
     */
    public ArrayList<Fuel> selectFuel(int gasStationId) {
        ArrayList<Fuel> fuelList = new ArrayList<>();
        Cursor fuelCursor = sqLiteDatabase.rawQuery("SELECT * FROM fuel WHERE id_geoObject =?", new String[]{String.valueOf(gasStationId)});
        if (fuelCursor != null && fuelCursor.moveToFirst()) {
            do {
                String name = fuelCursor.getString(fuelCursor.getColumnIndex("name"));
                    String tag = fuelCursor.getString(fuelCursor.getColumnIndex("tag"));
                double price = fuelCursor.getDouble(fuelCursor.getColumnIndex("price"));
                long updateDate = fuelCursor.getLong(fuelCursor.getColumnIndex("update_date"));
                // Only 1 counts as trusted, and fullContentValues writes -1 for false.
                boolean trusted = fuelCursor.getInt(fuelCursor.getColumnIndex("is_trusted")) == 1;

                String action = fuelCursor.getString(fuelCursor.getColumnIndex("action"));

                String approvalId = fuelCursor.getString(fuelCursor.getColumnIndex("approval_id"));

                String createdBy = fuelCursor.getString(fuelCursor.getColumnIndex("created_by"));

                String approvedBy = fuelCursor.getString(fuelCursor.getColumnIndex("approved_by"));

                String rejectedBy = fuelCursor.getString(fuelCursor.getColumnIndex("rejected_by"));

                String itemId = fuelCursor.getString(fuelCursor.getColumnIndex("item_id"));
                Approval approval = null;
                // An approval is built only when action is non-empty. The approved_by and
                // rejected_by strings are split on commas, so "a,b" becomes two entries and an
                // empty string becomes a single empty entry.
                if (action != null && !action.isEmpty()) {
                    approval = new Approval(action, createdBy, approvalId,
                            approvedBy.replaceAll("\\s", "").split(","),
                            rejectedBy.replaceAll("\\s", "").split(","));
                }
                Fuel fuel = new Fuel(itemId,name,price, updateDate,tag, trusted, approval);
                fuelList.add(fuel);
            } while (fuelCursor.moveToNext());
        }
        if (fuelCursor != null)
            fuelCursor.close();
        return fuelList;
    }


    /**
     * GROUP BY name merges groups that share a name into one item, whose id and is_filter come
     * from one of those rows. Filter groups come first, then the rest sorted by name.
     */
    public ArrayList<FilterItem> getFuelTypes() {

        ArrayList<FilterItem> fuelTypes = new ArrayList<>();
        Cursor fuelCursor = sqLiteDatabase.rawQuery("SELECT name, id, is_filter FROM fuel_group GROUP BY name ORDER BY is_filter DESC, name ASC", null);
        if (fuelCursor != null && fuelCursor.moveToFirst()) {
            do {
                int id = fuelCursor.getInt(fuelCursor.getColumnIndex("id"));
                String name = fuelCursor.getString(fuelCursor.getColumnIndex("name"));
                boolean isFilter = fuelCursor.getInt(fuelCursor.getColumnIndex("is_filter")) == 1;
                fuelTypes.add(new FilterItem(id, name, isFilter));
            } while (fuelCursor.moveToNext());
        }
        if (fuelCursor != null) {
            fuelCursor.close();
        }
        return fuelTypes;
    }
    /**
     * Returns each group name once, sorted.
     */
    public ArrayList<String> getFuelTags() {

        ArrayList<String> fuelTypes = new ArrayList<>();
        Cursor fuelCursor = sqLiteDatabase.rawQuery("SELECT DISTINCT name FROM fuel_group ORDER BY name", null);
        if (fuelCursor != null && fuelCursor.moveToFirst()) {
            do {
                String name = fuelCursor.getString(fuelCursor.getColumnIndex("name"));
                fuelTypes.add(name);
            } while (fuelCursor.moveToNext());
        }
        if (fuelCursor != null) {
            fuelCursor.close();
        }
        return fuelTypes;
    }

    /**
     * The tag is used as a LIKE pattern, so % or _ in it act as wildcards.
     */
    public ArrayList<String> getFuelNames(String tag) {

        ArrayList<String> fuelTypes = new ArrayList<>();
        Cursor fuelCursor = sqLiteDatabase.rawQuery("SELECT DISTINCT name FROM fuel WHERE tag LIKE(?) " +
                " ORDER BY name", new String[]{tag});
        if (fuelCursor != null && fuelCursor.moveToFirst()) {
            do {
                String name = fuelCursor.getString(fuelCursor.getColumnIndex("name"));
                fuelTypes.add(name);
            } while (fuelCursor.moveToNext());
        }
        if (fuelCursor != null) {
            fuelCursor.close();
        }
        return fuelTypes;
    }


    /**
     * Lists the groups whose is_filter is 1, each marked active.
     */
    public ArrayList<FilterItem> getActiveFuelFilter() {

        ArrayList<FilterItem> fuelFilter = new ArrayList<>();
        Cursor fuelCursor = sqLiteDatabase.rawQuery("SELECT * FROM fuel_group WHERE is_filter =?", new String[]{String.valueOf(1)});
        if (fuelCursor != null && fuelCursor.moveToFirst()) {
            do {
                String name = fuelCursor.getString(fuelCursor.getColumnIndex("name"));
                int typeId = fuelCursor.getInt(fuelCursor.getColumnIndex("id"));
                fuelFilter.add(new FilterItem(typeId, name, true));
            } while (fuelCursor.moveToNext());
        }
        if (fuelCursor != null) {
            fuelCursor.close();
        }
        return fuelFilter;
    }

    /**
     * If several groups match, the loop keeps the last id. It returns 0 when none match or the
     * cursor is null, and that 0 is written to id_fuel_group.
     */
    private int getGroupId(String groupName) {
        int groupId = 0;
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT id FROM fuel_group WHERE name LIKE(?)", new String[]{groupName});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    groupId = cursor.getInt(cursor.getColumnIndex("id"));
                } while (cursor.moveToNext());
            }
            ServiceOpenDB.closeCursor(cursor);
        }
        return groupId;
    }
}
