/*
 * Checks that report-file rows are imported against an existing report catalog. Before each test
 * it imports a template and a catalog row for CL001/CT001/42, then writes two report bodies into
 * the repository and one file directly under ROOT. Each test then runs a single file with
 * importOnly and checks the archived codes, the DO_REPORT_FILE row and the stored blob bytes.
 */
package it.telecom.convergenzatop.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * PRM.REPORT_FILE files through FileParser.parseFileDelimited.
 */
public class ReportFileImportTest extends ImportTestSupport {

    private static final String FILE = "PRM.REPORT_FILE.20261217100000.csv";
    private static final String DELETE_FILE = "PRM.REPORT_FILE.20261218100000.csv";
    /**
     * The body holds 0 and 255 bytes, so the blob check proves a binary round trip and not a text
     * one.
     */
    private static final byte[] REPORT = { '%', 'P', 'D', 'F', 0, 1, 2, (byte) 255 };
    private static final byte[] REPORT_V2 = { '%', 'P', 'D', 'F', 9, 8, 7 };

    @Before
    public void templateCatalogAndFilesInPlace() throws Exception {
        dlr("CL001", "CT001", 42);
        waiting("PRM.TEMPLATE_CATALOG.20261217090000.csv", template("C", "20261217090000", "Traffico", "Report del traffico"));
        waiting("PRM.REPORT_CATALOG.20261217090000.csv", item("C", "20261217090000", "Traffico", "CL001", "CT001", "42", "Traffico di CL001"));
        // This one run imports both catalog files; the next importOnly empties the import folder
        // before writing its own file.
        runImport();
        FileUtils.writeByteArrayToFile(new File(REPOSITORY, "traffico_202611.pdf"), REPORT);
        FileUtils.writeByteArrayToFile(new File(REPOSITORY, "traffico_v2.pdf"), REPORT_V2);
        // This file lies outside the repository and can only be reached by the row whose file name
        // is ../x.
        FileUtils.writeByteArrayToFile(new File(ROOT, "x"), REPORT);
    }

    @Test
    public void createStoresTheBlobAndTheFileRow() throws Exception {
        // No approval date: validation allows it to be empty.
        importOnly(FILE, reportFile("C", "Traffico", "CL001", "traffico_202611.pdf", "PUBBLICATO").replace("##20261202000000##", "####"));

        assertEquals(list("00"), codes(FILE));
        assertEquals(null, query("SELECT DATA_APPROVAZIONE FROM DO_REPORT_FILE"));
        // The file row must point at the only catalog row, the one created in the setup.
        assertEquals(query("SELECT ID_REPORT_CATALOG FROM DO_REPORT_CATALOG"), query("SELECT ID_REPORT_CATALOG FROM DO_REPORT_FILE"));
        assertEquals("traffico_202611.pdf", query("SELECT NOME_REPORT_FILE_FISICO FROM DO_REPORT_FILE"));
        assertArrayEquals(REPORT, blob(query("SELECT ID_BLOB_FILE FROM DO_REPORT_FILE")));
    }

    @Test
    public void operationRules() throws Exception {
        // Codes trace as follows: a missing file and ../x both give 02, an unknown template or
        // client gives 03, and M before any C gives 07. The first C gives 00, a repeated C gives
        // 09, and the final M gives 00.
        importOnly(FILE,
                reportFile("C", "Traffico", "CL001", "assente.pdf", "PUBBLICATO"),
                reportFile("C", "Traffico", "CL001", "../x", "PUBBLICATO"),
                reportFile("C", "Sconosciuto", "CL001", "traffico_202611.pdf", "PUBBLICATO"),
                reportFile("C", "Traffico", "CL002", "traffico_202611.pdf", "PUBBLICATO"),
                reportFile("M", "Traffico", "CL001", "traffico_v2.pdf", "RETTIFICATO"),
                reportFile("C", "Traffico", "CL001", "traffico_202611.pdf", "PUBBLICATO"),
                reportFile("C", "Traffico", "CL001", "traffico_202611.pdf", "PUBBLICATO"),
                reportFile("M", "Traffico", "CL001", "traffico_v2.pdf", "RETTIFICATO"));

        assertEquals(list("02", "02", "03", "03", "07", "00", "09", "00"), codes(FILE));
        // Only one blob remains after the M, so a modify replaces the report's body rather than
        // adding a second one.
        assertEquals(1, count("DO_BLOB_FILE"));
        assertEquals("traffico_v2.pdf", query("SELECT NOME_REPORT_FILE_FISICO FROM DO_REPORT_FILE"));
        assertEquals("RETTIFICATO", query("SELECT STATO_REPORT FROM DO_REPORT_FILE"));
        assertArrayEquals(REPORT_V2, blob(query("SELECT ID_BLOB_FILE FROM DO_REPORT_FILE")));

        Object id = query("SELECT ID_REPORT_FILE FROM DO_REPORT_FILE");
        // A report-file delete row has 17 fields, with the id taken from the DATA position.
        importOnly(DELETE_FILE, delete(id, 17));

        assertEquals(list("00"), codes(DELETE_FILE));
        assertEquals(0, count("DO_REPORT_FILE"));
    }
}
