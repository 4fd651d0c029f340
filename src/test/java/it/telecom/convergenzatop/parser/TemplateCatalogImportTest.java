/*
 * Checks template-catalog rows: how a created row's fields land in DO_TEMPLATE_CATALOG, the code
 * each operation gets, deletes by id, and importing more than one waiting file in a single run.
 */
package it.telecom.convergenzatop.parser;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;

import org.junit.Test;

/**
 * PRM.TEMPLATE_CATALOG files through FileParser.parseFileDelimited.
 */
public class TemplateCatalogImportTest extends ImportTestSupport {

    private static final String FILE = "PRM.TEMPLATE_CATALOG.20261217100000.csv";
    private static final String DELETE_FILE = "PRM.TEMPLATE_CATALOG.20261218100000.csv";

    @Test
    public void createStoresTheTemplate() throws Exception {
        // DATA is 20261217120000, which is read back below as DATA_CREAZIONE 2026-12-17 12:00:00.
        importOnly(FILE, template("C", "20261217120000", "Traffico", "Report del traffico"));

        assertEquals(list("00"), codes(FILE));
        assertEquals("Report del traffico", query("SELECT DESCRIZIONE FROM DO_TEMPLATE_CATALOG WHERE NOME_REPORT = ?", "Traffico"));
        // 101 and 3 are the last two fields of the template row.
        assertEquals(101, ((Number) query("SELECT ID_TEMPLATE_ESTERNO FROM DO_TEMPLATE_CATALOG")).intValue());
        assertEquals(3, ((Number) query("SELECT NUMERO_GIORNI_PREAPPROVAZIONE FROM DO_TEMPLATE_CATALOG")).intValue());
        assertEquals(Timestamp.valueOf("2026-12-17 12:00:00"), query("SELECT DATA_CREAZIONE FROM DO_TEMPLATE_CATALOG"));
    }

    @Test
    public void operationRules() throws Exception {
        // Codes trace as follows: C gives 00, a repeated C gives 09, and M gives 00. An M on an
        // unknown name gives 07, an empty name and operation X both give 01, and a date that is
        // not a number gives KO.
        importOnly(FILE,
                template("C", "20261217100000", "Traffico", "Report del traffico"),
                template("C", "20261217100000", "Traffico", "Di nuovo"),
                template("M", "20261217110000", "Traffico", "Descrizione nuova"),
                template("M", "20261217110000", "Sconosciuto", "Descrizione nuova"),
                template("C", "20261217100000", "", "Senza nome"),
                template("X", "20261217100000", "Altro", "Operazione sconosciuta"),
                template("C", "ieri", "Altro", "Data errata"));

        assertEquals(list("00", "09", "00", "07", "01", "01", "KO"), codes(FILE));
        assertEquals(1, count("DO_TEMPLATE_CATALOG"));
        assertEquals("Descrizione nuova", query("SELECT DESCRIZIONE FROM DO_TEMPLATE_CATALOG WHERE NOME_REPORT = ?", "Traffico"));

        Object id = query("SELECT ID_TEMPLATE_CATALOG FROM DO_TEMPLATE_CATALOG");
        // A template delete row has 14 fields; the unknown id 999999 gets 08.
        importOnly(DELETE_FILE, delete(id, 14), delete(999999, 14));

        assertEquals(list("00", "08"), codes(DELETE_FILE));
        assertEquals(0, count("DO_TEMPLATE_CATALOG"));
    }

    @Test
    public void everyWaitingFileIsImported() throws Exception {
        waiting(FILE, template("C", "20261217100000", "Traffico", "Report del traffico"));
        waiting(DELETE_FILE, template("C", "20261218100000", "Fatture", "Report delle fatture"));

        runImport();

        assertEquals(2, count("DO_TEMPLATE_CATALOG WHERE NOME_REPORT IN ('Traffico', 'Fatture')"));
        assertEquals(list("00"), codes(FILE));
        assertEquals(list("00"), codes(DELETE_FILE));
    }
}
