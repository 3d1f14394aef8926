/*
 * Builds semicolon-separated text row by row: add appends one escaped field and puts a separator
 * before every field except the first of a row, and endRow closes the row with CRLF and resets
 * that state.
 */
package app.util;

public class CsvWriter {
    
    public StringBuilder buffer = new StringBuilder();
    private boolean first = true;
    private int rowCount;

    /**
     * A null field becomes empty; a field holding a semicolon, quote, CR or LF is wrapped in
     * quotes with its inner quotes doubled, so a"b becomes "a""b".
     */
    public static String escapeField(String str) {
        String escaped = "";
        if (str != null) {
            if (str.contains(";") || str.contains("\"") || str.contains("\r") || str.contains("\n")) {
                escaped = "\""+str.replace("\"", "\"\"")+"\"";
            } else {
                escaped = str;
            }
        }
        return escaped;
    }

    public CsvWriter add(String str) {
        if (!first) {
            buffer.append(";");
        }
        buffer.append(CsvWriter.escapeField(str));
        first = false;
        return this;
    }

    public CsvWriter endRow() {
        buffer.append("\r\n");
        first = true;
        rowCount++;
        return this;
    }

    public int getRowCount() {
        return rowCount;
    }
    
    public int length() {
        return buffer.length();
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
