/*
 * Checks report-catalog rows, which tie a template to a client, a contract and a contracted
 * service. Before each test it imports the Traffico template and registers CL001, CT001 and
 * service 42. The tests check the catalog row, its link row in DO_REPORT_CATALOG_HAS_SRVCNT and
 * the archived codes, including a later delete file.
 */
package it.telecom.convergenzatop.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * PRM.REPORT_CATALOG files (report items) through FileParser.parseFileDelimited.
 */
public class ReportItemImportTest extends ImportTestSupport {

    private static final String FILE = "PRM.REPORT_CATALOG.20261217100000.csv";
    private static final String DELETE_FILE = "PRM.REPORT_CATALOG.20261218100000.csv";

    @Before
    public void templateAndDlrInPlace() throws Exception {
        // The template has to exist before any catalog row; the next importOnly clears this file
        // from the import folder.
        importOnly("PRM.TEMPLATE_CATALOG.20261217090000.csv", template("C", "20261217090000", "Traffico", "Report del traffico"));
        dlr("CL001", "CT001", 42);
    }

    @Test
    public void createStoresTheCatalogAndItsServiceLink() throws Exception {
        importOnly(FILE, item("C", "20261217100000", "Traffico", "CL001", "CT001", "42", "Traffico di CL001"));

        assertEquals(list("00"), codes(FILE));
        Object id = query("SELECT ID_REPORT_CATALOG FROM DO_REPORT_CATALOG WHERE ID_CLIENTE = ? AND ID_CONTRATTO = ?", "CL001", "CT001");
        assertEquals(query("SELECT ID_TEMPLATE_CATALOG FROM DO_TEMPLATE_CATALOG"), query("SELECT ID_TEMPLATE_CATALOG FROM DO_REPORT_CATALOG"));
        assertEquals("Traffico di CL001", query("SELECT DESCRIZIONE FROM DO_REPORT_CATALOG"));
        // 202 is the sixteenth field of the item row, the one after 201.
        assertEquals(202, ((Number) query("SELECT ID_REPORT_CATALOG_ESTERNO FROM DO_REPORT_CATALOG")).intValue());
        assertEquals(1, count("DO_REPORT_CATALOG_HAS_SRVCNT WHERE FK_ID_REPORT_CATALOG = ? AND FK_ID_SERVIZIO_CONTR = 42", id));
    }

    @Test
    public void operationRules() throws Exception {
        // Codes trace as follows: an unknown template, client, contract and service give 03, 04,
        // 05 and 06 in turn, and a non-numeric date gives KO. The first valid C gives 00, its
        // repeat gives 09, the M gives 00, and an M for contract CT002, which has no catalog,
        // gives 07.
        importOnly(FILE,
                item("C", "20261217100000", "Sconosciuto", "CL001", "CT001", "42", "Template sconosciuto"),
                item("C", "20261217100000", "Traffico", "CLX", "CT001", "42", "Cliente sconosciuto"),
                item("C", "20261217100000", "Traffico", "CL001", "CTX", "42", "Contratto sconosciuto"),
                item("C", "20261217100000", "Traffico", "CL001", "CT001", "99", "Servizio sconosciuto"),
                item("C", "ieri", "Traffico", "CL001", "CT001", "42", "Data errata"),
                item("C", "20261217100000", "Traffico", "CL001", "CT001", "42", "Traffico di CL001"),
                item("C", "20261217100000", "Traffico", "CL001", "CT001", "42", "Di nuovo"),
                item("M", "20261217110000", "Traffico", "CL001", "CT001", "42", "Descrizione nuova"),
                item("M", "20261217110000", "Traffico", "CL001", "CT002", "42", "Catalogo mancante"));

        assertEquals(list("03", "04", "05", "06", "KO", "00", "09", "00", "07"), codes(FILE));
        assertEquals(1, count("DO_REPORT_CATALOG"));
        assertEquals("Descrizione nuova", query("SELECT DESCRIZIONE FROM DO_REPORT_CATALOG"));
        // The repeated C and the M add no second service link.
        assertEquals(1, count("DO_REPORT_CATALOG_HAS_SRVCNT"));

        Object id = query("SELECT ID_REPORT_CATALOG FROM DO_REPORT_CATALOG");
        // A catalog delete row has 18 fields; 999999 matches no row and is archived with 08.
        importOnly(DELETE_FILE, delete(id, 18), delete(999999, 18));

        assertEquals(list("00", "08"), codes(DELETE_FILE));
        assertEquals(0, count("DO_REPORT_CATALOG"));
    }
}
