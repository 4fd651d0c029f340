/*
 * Stand-in, not the Flatpack library: part of the small replacement in stubs/ (see
 * DefaultParserFactory).
 */
package net.sf.flatpack;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The records of one parsed file, read one at a time with next().
 */
public class DataSet {

    /** One record: the layout it matched, its values by column, its physical lines (1-based). */
    static class Row {
        final String recordId;
        final Map<String, String> values;
        final int startLine;
        final int endLine;

        Row(String recordId, Map<String, String> values, int startLine, int endLine) {
            this.recordId = recordId;
            this.values = values;
            this.startLine = startLine;
            this.endLine = endLine;
        }
    }

    private final String[] columns;
    private final List<Row> rows;
    private final List<DataError> errors;
    private int index = -1;

    DataSet(String[] columns, List<Row> rows, List<DataError> errors) {
        this.columns = columns;
        this.rows = rows;
        this.errors = errors;
    }

    /** Moves to the next record; false when there is none left. */
    public boolean next() {
        if (index + 1 >= rows.size()) {
            return false;
        }
        index++;
        return true;
    }

    /** Value of a column of the current record's layout. */
    public String getString(String column) {
        Row row = current();
        if (!row.values.containsKey(column)) {
            throw new NoSuchElementException("Column " + column + " is not in record " + row.recordId);
        }
        return row.values.get(column);
    }

    /** Value as an int; an empty value gives 0. */
    public int getInt(String column) {
        String value = getString(column).trim();
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    /** Columns of the detail layout. */
    public String[] getColumns() {
        return columns.clone();
    }

    /** 0-based position of the current record among the rows. */
    public int getIndex() {
        return index;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Last physical line of the current record. */
    public int getRowNo() {
        return current().endLine;
    }

    /** First physical line of the current record; it differs from getRowNo when a qualified value holds line breaks. */
    public int getRowStartNo() {
        return current().startLine;
    }

    /** True when the current record matched the RECORD layout with this id. */
    public boolean isRecordID(String recordId) {
        return current().recordId.equals(recordId);
    }

    public List<DataError> getErrors() {
        return errors;
    }

    public int getErrorCount() {
        return errors.size();
    }

    private Row current() {
        if (index < 0) {
            throw new IllegalStateException("next() has not been called");
        }
        return rows.get(index);
    }
}
