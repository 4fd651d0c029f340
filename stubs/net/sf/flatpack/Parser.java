/*
 * Stand-in, not the Flatpack library: part of the small replacement in stubs/ (see
 * DefaultParserFactory).
 */
package net.sf.flatpack;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a delimited file against a pzmap descriptor: COLUMN elements directly under PZMAP give the
 * detail layout; each RECORD element (id, indicator, elementNumber) gives the layout of the records
 * whose field number elementNumber (1-based) equals the indicator. A record whose field count
 * differs from its layout becomes a DataError.
 */
public class Parser {

    private static final String DETAIL_ID = "detail";

    /** A record layout of the descriptor. */
    private static class Layout {
        final String id;
        final String indicator;
        final int elementNumber;
        final List<String> columns = new ArrayList<String>();

        Layout(String id, String indicator, int elementNumber) {
            this.id = id;
            this.indicator = indicator;
            this.elementNumber = elementNumber;
        }
    }

    private final Reader pzmapXML;
    private final Reader dataSource;
    private final String delimiter;
    private final char qualifier;
    private final boolean ignoreFirstRecord;

    Parser(Reader pzmapXML, Reader dataSource, String delimiter, char qualifier, boolean ignoreFirstRecord) {
        this.pzmapXML = pzmapXML;
        this.dataSource = dataSource;
        this.delimiter = delimiter;
        this.qualifier = qualifier;
        this.ignoreFirstRecord = ignoreFirstRecord;
    }

    public DataSet parse() throws Exception {
        Layout detail = new Layout(DETAIL_ID, null, 0);
        List<Layout> records = new ArrayList<Layout>();
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(pzmapXML)).getDocumentElement();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            if ("COLUMN".equals(element.getTagName())) {
                detail.columns.add(element.getAttribute("name"));
            } else if ("RECORD".equals(element.getTagName())) {
                Layout record = new Layout(element.getAttribute("id"), element.getAttribute("indicator"),
                        Integer.parseInt(element.getAttribute("elementNumber")));
                for (Node column = element.getFirstChild(); column != null; column = column.getNextSibling()) {
                    if (column instanceof Element && "COLUMN".equals(((Element) column).getTagName())) {
                        record.columns.add(((Element) column).getAttribute("name"));
                    }
                }
                records.add(record);
            }
        }

        List<DataSet.Row> rows = new ArrayList<DataSet.Row>();
        List<DataError> errors = new ArrayList<DataError>();
        BufferedReader in = new BufferedReader(dataSource);
        boolean first = true;
        int lineNo = 0;
        String line;
        while ((line = in.readLine()) != null) {
            lineNo++;
            if (line.trim().length() == 0) {
                continue;
            }
            int startLine = lineNo;
            StringBuilder text = new StringBuilder(line);
            List<String> fields = split(text);
            // An open qualifier at the end of the line: the value goes on in the next line.
            while (fields == null && (line = in.readLine()) != null) {
                lineNo++;
                fields = split(text.append('\n').append(line));
            }
            if (first && ignoreFirstRecord) {
                first = false;
                continue;
            }
            first = false;
            if (fields == null) {
                errors.add(new DataError("Qualifier " + qualifier + " not closed", startLine));
                continue;
            }
            Layout layout = detail;
            for (Layout record : records) {
                if (record.elementNumber <= fields.size() && record.indicator.equals(fields.get(record.elementNumber - 1))) {
                    layout = record;
                    break;
                }
            }
            if (fields.size() != layout.columns.size()) {
                errors.add(new DataError("Record " + layout.id + " has " + fields.size() + " fields, "
                        + layout.columns.size() + " expected", startLine));
                continue;
            }
            Map<String, String> values = new LinkedHashMap<String, String>();
            for (int i = 0; i < fields.size(); i++) {
                values.put(layout.columns.get(i), fields.get(i));
            }
            rows.add(new DataSet.Row(layout.id, values, startLine, lineNo));
        }
        return new DataSet(detail.columns.toArray(new String[0]), rows, errors);
    }

    /**
     * Splits one record on the delimiter; a value that starts with the qualifier runs to the next
     * lone qualifier. Returns null while a qualified value is still open.
     */
    private List<String> split(CharSequence text) {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean fieldStart = true;
        boolean quoted = false;
        int i = 0;
        String record = text.toString();
        while (i < record.length()) {
            char c = record.charAt(i);
            if (quoted) {
                if (c == qualifier && i + 1 < record.length() && record.charAt(i + 1) == qualifier) {
                    field.append(c);
                    i += 2;
                    continue;
                }
                if (c == qualifier) {
                    quoted = false;
                } else {
                    field.append(c);
                }
                i++;
            } else if (record.startsWith(delimiter, i)) {
                fields.add(field.toString());
                field.setLength(0);
                fieldStart = true;
                i += delimiter.length();
            } else {
                if (c == qualifier && fieldStart) {
                    quoted = true;
                } else {
                    field.append(c);
                }
                fieldStart = false;
                i++;
            }
        }
        if (quoted) {
            return null;
        }
        fields.add(field.toString());
        return fields;
    }
}
