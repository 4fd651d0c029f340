package it.telecom.convergenzatop.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import it.telecom.convergenzatop.parser.entity.FileInformations;

import java.io.File;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/**
 * Start, activation flags, descriptors, file-name rules and the two ways to the database.
 */
public class FileParserTest extends ImportTestSupport {

    private static final String TEMPLATE_FILE = "PRM.TEMPLATE_CATALOG.20261217100000.csv";

    @Test
    public void launchParserImportsTheWaitingFiles() throws Exception {
        waiting(TEMPLATE_FILE, template("C", "20261217100000", "Traffico", "Report del traffico"));

        LaunchParser.main(new String[0]);

        assertEquals(1, count("DO_TEMPLATE_CATALOG WHERE NOME_REPORT = ?", "Traffico"));
        assertEquals(list("00"), codes(TEMPLATE_FILE));
    }

    @Test
    public void onlyTheExactTextTrueActivatesAType() throws Exception {
        setting("FILESYSTEM.REPORTISTICA_PERIODICA_ACTIVATION", "FALSE");
        setting("FILESYSTEM.TEMPLATE_CATALOG_ACTIVATION", "true");
        setting("FILESYSTEM.REPORT_ITEM_ACTIVATION", "");
        setting("FILESYSTEM.REPORT_FILE_ACTIVATION", "FALSE");
        waiting(TEMPLATE_FILE, template("C", "20261217100000", "Traffico", "Report del traffico"));

        assertArrayEquals(new String[] { "INACTIVE", "INACTIVE", "INACTIVE", "INACTIVE" }, runImport());
        assertEquals(0, count("DO_TEMPLATE_CATALOG"));
        assertFalse(new File(BACKUP, "PRM.TEMPLATE_CATALOG.20261217100000_ARCH.csv").exists());
    }

    @Test
    public void aMissingDescriptorGivesKo() throws Exception {
        setting("FILESYSTEM.XML_REPORT_FILE_DESCRIPTOR", "missing.xml");

        assertArrayEquals(new String[] { "OK", "OK", "OK", "KO" }, runImport());
    }

    @Test
    public void filesOutsideTheNamingRulesAreNotImported() throws Exception {
        String row = template("C", "20261217100000", "Traffico", "Report del traffico");
        waiting("PRM.TEMPLATE_CATALOG.20261217100000.CSV", row);
        waiting("PRM.TEMPLATE_CATALOG.X.20261217100000.csv", row);
        waiting("PRM.TEMPLATE_CATALOG.ieri.csv", row);
        waiting("BSM.TEMPLATE_CATALOG.20261217100000.csv", row);

        runImport();

        assertEquals(0, count("DO_TEMPLATE_CATALOG"));
        assertEquals(0, BACKUP.list().length);
    }

    @Test
    public void withUseDataSourceTheConnectionComesFromJndi() throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        System.setProperty("org.osjava.sj.root", "convergenzatop");
        setting("DB.USEDATASOURCE", "Y");
        // A driver that can't load: only the JNDI path can reach the database.
        setting("DB.DRIVER", "no.such.Driver");
        waiting(TEMPLATE_FILE, template("C", "20261217100000", "Traffico", "Report del traffico"));
        try {
            runImport();
            fail("the data source is not bound yet");
        } catch (NamingException expected) {
            assertEquals(0, count("DO_TEMPLATE_CATALOG"));
        }

        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(cr.getDbConf().getString("URL"));
        dataSource.setUser("sa");
        Context context = new InitialContext();
        context.createSubcontext("java:comp/env/jdbc");
        context.bind("java:comp/env/jdbc/ConvergenzaTop", dataSource);
        try {
            assertArrayEquals(new String[] { "OK", "OK", "OK", "OK" }, runImport());
        } finally {
            context.unbind("java:comp/env/jdbc/ConvergenzaTop");
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        }
        assertEquals(1, count("DO_TEMPLATE_CATALOG WHERE NOME_REPORT = ?", "Traffico"));
    }

    @Test
    public void fileInformationsSplitsAtTheLastDot() {
        FileInformations info = new FileInformations(new File("/tmp/PRM.REPORT_FILE.20261217100000.csv"));

        assertEquals("PRM.REPORT_FILE.20261217100000", info.getFileName());
        assertEquals("csv", info.getFileExt());
    }
}
