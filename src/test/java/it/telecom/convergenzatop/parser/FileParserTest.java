/*
 * Runs the whole import against the H2 database and folders set up by ImportTestSupport. Each test
 * writes files into the import folder with waiting, starts the parser through LaunchParser.main or
 * runImport, then checks the tables with count and the archived copies in the backup folder with
 * codes. Keys changed with setting live only in this test's ConfigurationReader, so they affect
 * runImport but not a fresh LaunchParser. The two data-source tests bind objects into a shared
 * in-memory JNDI tree and unbind them in finally. tracking wraps a DataSource in proxies so the
 * last of those tests can check that every connection and statement the run opened was closed.
 */
package it.telecom.convergenzatop.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import it.telecom.convergenzatop.parser.entity.FileInformations;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/**
 * Start, activation flags, descriptors, file-name rules and the two ways to the database.
 */
public class FileParserTest extends ImportTestSupport {

    /**
     * The name has a PRM prefix, a type, a 14-digit timestamp and a lowercase .csv extension; the
     * naming test below breaks each of these parts in turn.
     */
    private static final String TEMPLATE_FILE = "PRM.TEMPLATE_CATALOG.20261217100000.csv";

    @Test
    public void launchParserImportsTheWaitingFiles() throws Exception {
        waiting(TEMPLATE_FILE, template("C", "20261217100000", "Traffico", "Report del traffico"));

        // main reads its own configuration, so it has to load the same test properties as cr for
        // the count below to see the imported row.
        LaunchParser.main(new String[0]);

        assertEquals(1, count("DO_TEMPLATE_CATALOG WHERE NOME_REPORT = ?", "Traffico"));
        // One archived line, with 00 appended after its last ##.
        assertEquals(list("00"), codes(TEMPLATE_FILE));
    }

    @Test
    public void onlyTheExactTextTrueActivatesAType() throws Exception {
        // Four values are tried: FALSE, lowercase true, an empty string and FALSE again.
        setting("FILESYSTEM.REPORTISTICA_PERIODICA_ACTIVATION", "FALSE");
        setting("FILESYSTEM.TEMPLATE_CATALOG_ACTIVATION", "true");
        setting("FILESYSTEM.REPORT_ITEM_ACTIVATION", "");
        setting("FILESYSTEM.REPORT_FILE_ACTIVATION", "FALSE");
        waiting(TEMPLATE_FILE, template("C", "20261217100000", "Traffico", "Report del traffico"));

        // All four results are INACTIVE, so lowercase true and the empty value switch a type off
        // just as FALSE does.
        assertArrayEquals(new String[] { "INACTIVE", "INACTIVE", "INACTIVE", "INACTIVE" }, runImport());
        assertEquals(0, count("DO_TEMPLATE_CATALOG"));
        // An inactive type leaves its waiting file where it is; nothing is archived.
        assertFalse(new File(BACKUP, "PRM.TEMPLATE_CATALOG.20261217100000_ARCH.csv").exists());
    }

    @Test
    public void aMissingDescriptorGivesKo() throws Exception {
        // Only the fourth result turns KO when its descriptor file does not exist, so each type
        // reports its own result and a failing type does not stop the others.
        setting("FILESYSTEM.XML_REPORT_FILE_DESCRIPTOR", "missing.xml");

        assertArrayEquals(new String[] { "OK", "OK", "OK", "KO" }, runImport());
    }

    @Test
    public void filesOutsideTheNamingRulesAreNotImported() throws Exception {
        String row = template("C", "20261217100000", "Traffico", "Report del traffico");
        // These files break one rule each: an uppercase extension, an extra dotted segment, a
        // non-numeric timestamp and a BSM prefix on a PRM type.
        waiting("PRM.TEMPLATE_CATALOG.20261217100000.CSV", row);
        waiting("PRM.TEMPLATE_CATALOG.X.20261217100000.csv", row);
        waiting("PRM.TEMPLATE_CATALOG.ieri.csv", row);
        waiting("BSM.TEMPLATE_CATALOG.20261217100000.csv", row);

        runImport();

        assertEquals(0, count("DO_TEMPLATE_CATALOG"));
        // An empty backup folder shows that none of the four files was even archived.
        assertEquals(0, BACKUP.list().length);
    }

    /** simple-jndi's in-memory context plays the container's JNDI. */
    private static void memoryJndi() {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        // With sharing on, every new InitialContext sees the same memory tree, so a binding made
        // here is visible to the parser's own lookup.
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        System.setProperty("org.osjava.sj.root", "convergenzatop");
    }

    @Test
    public void withUseDataSourceTheConnectionComesFromJndi() throws Exception {
        memoryJndi();
        setting("DB.USEDATASOURCE", "Y");
        // A driver that can't load: only the JNDI path can reach the database.
        setting("DB.DRIVER", "no.such.Driver");
        waiting(TEMPLATE_FILE, template("C", "20261217100000", "Traffico", "Report del traffico"));
        // This first run happens before anything is bound, so the lookup has to throw
        // NamingException and no row may be stored.
        try {
            runImport();
            fail("the data source is not bound yet");
        } catch (NamingException expected) {
            assertEquals(0, count("DO_TEMPLATE_CATALOG"));
        }

        JdbcDataSource dataSource = new JdbcDataSource();
        // The data source uses cr's H2 URL, so the rows it writes land in the database that count
        // reads.
        dataSource.setURL(cr.getDbConf().getString("URL"));
        dataSource.setUser("sa");
        Context context = new InitialContext();
        context.createSubcontext("java:comp/env/jdbc");
        // This is the name the parser looks up under this configuration when DB.USEDATASOURCE is
        // Y.
        context.bind("java:comp/env/jdbc/ConvergenzaTop", dataSource);
        try {
            assertArrayEquals(new String[] { "OK", "OK", "OK", "OK" }, runImport());
        } finally {
            context.unbind("java:comp/env/jdbc/ConvergenzaTop");
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        }
        assertEquals(1, count("DO_TEMPLATE_CATALOG WHERE NOME_REPORT = ?", "Traffico"));
    }

    /**
     * A proxy of target that records each connection and statement it hands out, with a
     * description (the SQL of a statement), in opened.
     */
    private static <T> T tracking(final Object target, Class<T> type, final Map<Object, String> opened) {
        // Each call is forwarded to target. A returned Connection is recorded and wrapped again,
        // so statements created from it are caught too. A returned Statement is recorded with the
        // call's first argument, which is the SQL for prepareStatement. The real objects are the
        // keys, so isClosed is later asked of them directly.
        return type.cast(Proxy.newProxyInstance(FileParserTest.class.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> {
                    Object result;
                    try {
                        result = method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Rethrowing the cause lets callers see the original SQLException rather
                        // than the reflection wrapper.
                        throw e.getCause();
                    }
                    if (result instanceof Connection) {
                        opened.put(result, "connection");
                        return tracking(result, Connection.class, opened);
                    }
                    if (result instanceof Statement) {
                        opened.put(result, String.valueOf(args[0]));
                    }
                    return result;
                }));
    }

    @Test
    public void aRunLeavesNoStatementOrConnectionOpen() throws Exception {
        dlr("CL001", "CT001", 42);
        FileUtils.writeByteArrayToFile(new File(REPOSITORY, "traffico.pdf"), new byte[] { 1, 2, 3 });
        // The rows mix successful and rejected operations across all three file types. Later the
        // test asserts that no connection or statement is left open after the run.
        waiting(TEMPLATE_FILE, template("C", "20261217100000", "Traffico", "Report del traffico"),
                template("M", "20261217110000", "Traffico", "Descrizione nuova"),
                template("M", "20261217110000", "Sconosciuto", "Descrizione nuova"));
        waiting("PRM.REPORT_CATALOG.20261217100000.csv",
                item("C", "20261217100000", "Traffico", "CL001", "CT001", "42", "Traffico di CL001"),
                item("M", "20261217110000", "Traffico", "CL001", "CT001", "42", "Descrizione nuova"),
                item("M", "20261217110000", "Traffico", "CL001", "CT002", "42", "Catalogo mancante"),
                item("M", "20261217110000", "Sconosciuto", "CL001", "CT001", "42", "Template sconosciuto"));
        waiting("PRM.REPORT_FILE.20261217100000.csv", reportFile("C", "Traffico", "CL001", "traffico.pdf", "PUBBLICATO"),
                reportFile("M", "Traffico", "CL001", "traffico.pdf", "RETTIFICATO"));
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL(cr.getDbConf().getString("URL"));
        h2.setUser("sa");
        Map<Object, String> opened = new LinkedHashMap<Object, String>();
        memoryJndi();
        setting("DB.USEDATASOURCE", "Y");
        // DB.DATASOURCE sets the name to look up; here it is bound at the root of the memory
        // context.
        setting("DB.DATASOURCE", "TrackedDataSource");
        Context context = new InitialContext();
        context.bind("TrackedDataSource", tracking(h2, DataSource.class, opened));
        try {
            runImport();
        } finally {
            context.unbind("TrackedDataSource");
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        }

        // These codes show that the run really went through the tracked data source and handled
        // both accepted and rejected rows.
        assertEquals(list("00", "00", "07"), codes(TEMPLATE_FILE));
        assertEquals(list("00", "00", "07", "03"), codes("PRM.REPORT_CATALOG.20261217100000.csv"));
        assertEquals(list("00", "00"), codes("PRM.REPORT_FILE.20261217100000.csv"));
        List<String> open = new ArrayList<String>();
        for (Map.Entry<Object, String> entry : opened.entrySet()) {
            Object jdbc = entry.getKey();
            // Every key is either a Connection or a Statement, so the ternary checks isClosed on
            // whichever it is.
            if (jdbc instanceof Connection ? !((Connection) jdbc).isClosed() : !((Statement) jdbc).isClosed()) {
                open.add(entry.getValue());
            }
        }
        // Comparing with an empty list makes a failure print the SQL of each statement left open,
        // in the order it was opened.
        assertEquals(new ArrayList<String>(), open);
    }

    @Test
    public void fileInformationsSplitsAtTheLastDot() {
        // The path has three dots, and only the last one separates the name from the extension.
        FileInformations info = new FileInformations(new File("/tmp/PRM.REPORT_FILE.20261217100000.csv"));

        assertEquals("PRM.REPORT_FILE.20261217100000", info.getFileName());
        assertEquals("csv", info.getFileExt());
    }
}
