/*
 * Checks the periodic-report file: a header record, one detail record per report and a trailer. A
 * single detail carries template, catalog and report-file fields together, so one valid row
 * creates or updates all three plus the blob. Setup registers CL001/CT001/42 and places the report
 * body in the repository. The tests compare the whole archived text, because header and trailer
 * are copied while each detail gets its own code.
 */
package it.telecom.convergenzatop.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * BSM.DOC_REP_PERIODICA_NW files (header, details, trailer) through FileParser.parseFileDelimited.
 */
public class ReportisticaPeriodicaImportTest extends ImportTestSupport {

    private static final String FILE = "BSM.DOC_REP_PERIODICA_NW.20261217100000.csv";
    /**
     * Header record 00 with the BSM source and a timestamp; the tests use 99##count as the
     * trailer.
     */
    private static final String HEADER = "00##BSM##20261217100000";
    private static final byte[] REPORT = { '%', 'P', 'D', 'F', 0, 1, 2, (byte) 255 };

    @Before
    public void dlrAndRepositoryFile() throws Exception {
        dlr("CL001", "CT001", 42);
        FileUtils.writeByteArrayToFile(new File(REPOSITORY, "traffico_202611.pdf"), REPORT);
    }

    /**
     * The detail starts with record id 01 and the operation. The field after pdf is left empty, so
     * the approval date is blank. PROFILO_BASE and periodicita are the values the tests read back.
     */
    private static String detail(String operation, String nomeReport, String cliente, String descrizione, String nomeFile,
            String periodicita) {
        return "01##" + operation + "##20261217100000##CONVERGENZA##" + nomeReport + "##" + descrizione + "##FONTE1##PDF##"
                + periodicita + "##PORTALE##" + cliente + "##CT001##42##PROFILO_BASE##5##LAVORATIVO##S##101##3##20260101000000"
                + "##20271231000000##12##24##201##" + nomeFile + "##pdf####Mario Rossi##20261201000000##PUBBLICATO"
                + "##20261101000000##20261130000000##STANDARD##301";
    }

    @Test
    public void createDetailStoresTemplateCatalogBlobAndFile() throws Exception {
        String detail = detail("C", "Traffico", "CL001", "Report del traffico", "traffico_202611.pdf", "MENSILE");
        // The trailer count 1 matches the single detail.
        importOnly(FILE, HEADER, detail, "99##1");

        // The header and trailer are archived unchanged, and only the detail line gets ##00.
        assertEquals(HEADER + "\n" + detail + "##00\n99##1", archive(FILE));
        Object template = query("SELECT ID_TEMPLATE_CATALOG FROM DO_TEMPLATE_CATALOG WHERE NOME_REPORT = ?", "Traffico");
        // The catalog is found by template, client and contract together, since one detail creates
        // all of them.
        Object catalog = query("SELECT ID_REPORT_CATALOG FROM DO_REPORT_CATALOG WHERE ID_TEMPLATE_CATALOG = ? AND ID_CLIENTE = ? AND ID_CONTRATTO = ?",
                template, "CL001", "CT001");
        // PROFILO_BASE, the field after the service id, is stored as ID_SERVIZIO_GESTITO.
        assertEquals("PROFILO_BASE", query("SELECT ID_SERVIZIO_GESTITO FROM DO_REPORT_CATALOG WHERE ID_REPORT_CATALOG = ?", catalog));
        assertEquals(1, count("DO_REPORT_CATALOG_HAS_SRVCNT WHERE FK_ID_REPORT_CATALOG = ? AND FK_ID_SERVIZIO_CONTR = 42", catalog));
        assertEquals(catalog, query("SELECT ID_REPORT_CATALOG FROM DO_REPORT_FILE WHERE NOME_REPORT_FILE_FISICO = ?", "traffico_202611.pdf"));
        assertArrayEquals(REPORT, blob(query("SELECT ID_BLOB_FILE FROM DO_REPORT_FILE")));
    }

    @Test
    public void detailRules() throws Exception {
        // The detail set covers the error cases. One file is missing and a modify names an unknown
        // report. Another has an empty report name, one an unknown client, one a date that is not
        // a number, and one a quoted description spanning two lines.
        String[] details = {
                detail("C", "Traffico", "CL001", "Report del traffico", "traffico_202611.pdf", "MENSILE"),
                detail("C", "Traffico", "CL001", "Report del traffico", "assente.pdf", "MENSILE"),
                detail("M", "Traffico", "CL001", "Descrizione nuova", "traffico_202611.pdf", "SETTIMANALE"),
                detail("M", "Sconosciuto", "CL001", "Descrizione nuova", "traffico_202611.pdf", "MENSILE"),
                detail("C", "", "CL001", "Senza nome", "traffico_202611.pdf", "MENSILE"),
                detail("C", "Fatture", "CLX", "Cliente sconosciuto", "traffico_202611.pdf", "MENSILE"),
                detail("C", "Data errata", "CL001", "Data errata", "traffico_202611.pdf", "MENSILE").replace("##20261217100000##", "##ieri##"),
                detail("C", "Su due righe", "CL001", "\"Report su\ndue righe\"", "traffico_202611.pdf", "MENSILE") };
        // This array runs parallel to details, giving each one its expected code in order.
        String[] codes = { "00", "02", "00", "07", "01", "04", "KO", "00" };
        // The short record is rejected by the parser: it is left out of the archive.
        importOnly(FILE, HEADER, details[0], "01##C##20261217100000", details[1], details[2], details[3], details[4], details[5], details[6], details[7], "99##8");

        StringBuilder expected = new StringBuilder(HEADER);
        for (int i = 0; i < details.length; i++) {
            // The quoted value's line break comes back as \r\n in the archive, while the database
            // keeps a bare \n.
            expected.append('\n').append(details[i].replace("\n", "\r\n")).append("##").append(codes[i]);
        }
        assertEquals(expected.append("\n99##8").toString(), archive(FILE));
        // The M detail with SETTIMANALE updates the periodicity on the existing template.
        assertEquals("SETTIMANALE", query("SELECT PERIODICITA FROM DO_TEMPLATE_CATALOG WHERE NOME_REPORT = ?", "Traffico"));
        assertEquals("Descrizione nuova", query("SELECT R.DESCRIZIONE FROM DO_REPORT_CATALOG R JOIN DO_TEMPLATE_CATALOG T"
                + " ON R.ID_TEMPLATE_CATALOG = T.ID_TEMPLATE_CATALOG WHERE T.NOME_REPORT = ?", "Traffico"));
        assertEquals("Report su\ndue righe", query("SELECT DESCRIZIONE FROM DO_TEMPLATE_CATALOG WHERE NOME_REPORT = ?", "Su due righe"));
        // Two files are stored: the one from the first detail, which the M then overwrites, and
        // the one for the two-line template.
        assertEquals(2, count("DO_REPORT_FILE"));
        // The KO row stores nothing, not even its template.
        assertEquals(0, count("DO_TEMPLATE_CATALOG WHERE NOME_REPORT = ?", "Data errata"));
    }
}
