/*
 * Filter on one table column that produces the column-and-operator part of an SQL condition and
 * the matching comparison value. toSqlCondition emits the qualified column followed by '=' or
 * 'like', while getPatternValue adds wildcards according to the compare type. Filters round-trip
 * through JSON with toJson and fromJson using the same four keys.
 */
package app.model;

import app.db.CursorHelper;
import app.db.SqlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public final class ColumnFilter {

    public enum CompareType { NONE, PRAFIX, SUFFIX, INNER };

    final String tableName;
    final String columnName;
    final CompareType compareType;
    String value;

    public ColumnFilter(String tableName, String colName, String value, CompareType compareType) {

        this.columnName=colName;
        this.value=value;
        this.compareType=compareType;
        this.tableName=tableName;
    }

    public static ColumnFilter fromJson(JSONObject obj) {

        String colName=obj.optString("colName");
        String value=obj.optString("value");
        String tableName=obj.optString("tableName");
        String compare=obj.optString("compareType");

        // optString returns an empty string for a missing key, so a missing or unknown compareType
        // makes valueOf throw IllegalArgumentException.
        return new ColumnFilter(tableName, colName, value, CompareType.valueOf(compare));
    }

    public String getColumnName() {
        return columnName;
    }

    public String getPatternValue() {

        // Example with value "ab": PRAFIX gives "ab%%", INNER "%%ab%%", SUFFIX "%%ab"; NONE
        // returns the value unchanged for the '=' comparison.
        switch(compareType) {
            case PRAFIX:
                return value+"%%";
            case INNER:
                return "%%"+value+"%%";
            case SUFFIX:
                return "%%"+value;
            default:
                return value;
        }
    }

    public String toSqlCondition() {

        SqlBuilder builder=new SqlBuilder();
        builder.token(CursorHelper.qualify(tableName, columnName));
        // The returned text ends at the operator, with no value or placeholder after it.
        builder.token(compareType==CompareType.NONE ? "=" : "like");

        return builder.toString();
    }

    public String getTableName() {
        return tableName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public JSONObject toJson() throws JSONException {

        JSONObject obj=new JSONObject();

        obj.put("colName", columnName);
        obj.put("value", value);
        obj.put("tableName", tableName);
        // Stored as the enum name so fromJson can restore it with valueOf.
        obj.put("compareType", compareType.toString());

        return obj;
    }
}
