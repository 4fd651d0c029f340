/*
 * Stand-in, not the Flatpack library: a small replacement of the Flatpack build this importer was
 * written for (String delimiter, DataSet.getRowStartNo), holding only the members the importer
 * calls. No served Flatpack version has that API.
 */
package net.sf.flatpack;

import java.io.Reader;

/**
 * Hands out parsers of delimited files described by a pzmap XML descriptor.
 */
public class DefaultParserFactory {

    private static final DefaultParserFactory INSTANCE = new DefaultParserFactory();

    public static DefaultParserFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param pzmapXML descriptor of the layouts; read once, by parse()
     * @param dataSource the delimited data
     * @param delimiter text between two fields, e.g. "##"
     * @param qualifier character that encloses a value, which may then hold delimiters and line
     *            breaks; a doubled qualifier inside it stands for one
     * @param ignoreFirstRecord true to skip the first record
     */
    public Parser newDelimitedParser(Reader pzmapXML, Reader dataSource, String delimiter, char qualifier,
            boolean ignoreFirstRecord) {
        return new Parser(pzmapXML, dataSource, delimiter, qualifier, ignoreFirstRecord);
    }
}
