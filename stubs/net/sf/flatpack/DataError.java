/*
 * Stand-in, not the Flatpack library: part of the small replacement in stubs/ (see
 * DefaultParserFactory).
 */
package net.sf.flatpack;

/**
 * A record that could not be read; it is not returned as a row.
 */
public class DataError {

    private final String errorDesc;
    private final int lineNo;

    DataError(String errorDesc, int lineNo) {
        this.errorDesc = errorDesc;
        this.lineNo = lineNo;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    /** First physical line (1-based) of the record. */
    public int getLineNo() {
        return lineNo;
    }
}
