package it.telecom.convergenzatop.parser;

import it.telecom.convergenzatop.parser.conf.ConfigurationReader;
import it.telecom.convergenzatop.parser.listener.DirectoryListener;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.SubsetConfiguration;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;

/**
 * Folders and database of the test configuration (src/test/resources/ParserConfig.properties),
 * emptied before each test, and the import run as LaunchParser joins it.
 */
public abstract class ImportTestSupport {

    protected static final File ROOT = new File("target/test-data");
    protected static final File IMPORT = new File(ROOT, "import");
    protected static final File BACKUP = new File(ROOT, "backup");
    protected static final File REPOSITORY = new File(ROOT, "repository");

    private static final String[] TABLES = { "DO_TEMPLATE_CATALOG", "DO_REPORT_CATALOG", "DO_REPORT_CATALOG_HAS_SRVCNT",
            "DO_BLOB_FILE", "DO_REPORT_FILE", "TMP_DO_CLIENTE", "TMP_DO_CONTRATTO", "TMP_DO_SERVIZIO_CONTRATTUALIZ" };

    protected ConfigurationReader cr;
    protected Connection db;

    @Before
    public void cleanFoldersAndDatabase() throws Exception {
        for (File dir : new File[] { IMPORT, BACKUP, REPOSITORY }) {
            FileUtils.deleteDirectory(dir);
            dir.mkdirs();
        }
        cr = new ConfigurationReader();
        Configuration dbConf = cr.getDbConf();
        db = DriverManager.getConnection(dbConf.getString("URL"), dbConf.getString("USERNAME"), dbConf.getString("PASSWORD"));
        Statement statement = db.createStatement();
        for (String table : TABLES) {
            statement.execute("DELETE FROM " + table);
        }
        statement.close();
    }

    @After
    public void closeDatabase() throws Exception {
        db.close();
    }

    /** Changes one key of the loaded configuration, e.g. FILESYSTEM.REPORT_FILE_ACTIVATION. */
    protected void setting(String key, String value) {
        ((SubsetConfiguration) cr.getDbConf()).getParent().setProperty(key, value);
    }

    /** The steps of LaunchParser.doParse, returning the four results. */
    protected String[] runImport() throws Exception {
        DirectoryListener dl = new DirectoryListener(cr);
        FileParser fp = new FileParser(dl);
        fp.setConfigurationReader(cr);
        return fp.parseFileDelimited(false, true);
    }

    /** Empties the import folder, puts one file in it and runs the import. */
    protected String[] importOnly(String fileName, String... lines) throws Exception {
        FileUtils.cleanDirectory(IMPORT);
        waiting(fileName, lines);
        return runImport();
    }

    protected void waiting(String fileName, String... lines) throws Exception {
        FileUtils.writeStringToFile(new File(IMPORT, fileName), String.join("\n", lines) + "\n", Charset.defaultCharset());
    }

    protected String archive(String fileName) throws Exception {
        File file = new File(BACKUP, fileName.replace(".csv", "_ARCH.csv"));
        return FileUtils.readFileToString(file, Charset.defaultCharset());
    }

    /** The status code archived at the end of each line. */
    protected List<String> codes(String fileName) throws Exception {
        List<String> codes = new ArrayList<String>();
        for (String line : archive(fileName).split("\n")) {
            codes.add(line.substring(line.lastIndexOf("##") + 2));
        }
        return codes;
    }

    protected static List<String> list(String... values) {
        return Arrays.asList(values);
    }

    /** First column of the first row, or null when there is no row. */
    protected Object query(String sql, Object... params) throws Exception {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        ResultSet rs = statement.executeQuery();
        Object value = rs.next() ? rs.getObject(1) : null;
        statement.close();
        return value;
    }

    protected long count(String sql, Object... params) throws Exception {
        return ((Number) query("SELECT COUNT(*) FROM " + sql, params)).longValue();
    }

    protected byte[] blob(Object idBlobFile) throws Exception {
        PreparedStatement statement = db.prepareStatement("SELECT BLOB_FILE FROM DO_BLOB_FILE WHERE ID_BLOB_FILE = ?");
        statement.setObject(1, idBlobFile);
        ResultSet rs = statement.executeQuery();
        rs.next();
        byte[] bytes = rs.getBytes(1);
        statement.close();
        return bytes;
    }

    /** Registers a client, a contract and a contracted service in the TMP_DO_ tables. */
    protected void dlr(String cliente, String contratto, int servizio) throws Exception {
        String[] sql = { "INSERT INTO TMP_DO_CLIENTE (ID) VALUES (?)", "INSERT INTO TMP_DO_CONTRATTO (ID) VALUES (?)",
                "INSERT INTO TMP_DO_SERVIZIO_CONTRATTUALIZ (ID) VALUES (?)" };
        Object[] ids = { cliente, contratto, servizio };
        for (int i = 0; i < sql.length; i++) {
            PreparedStatement statement = db.prepareStatement(sql[i]);
            statement.setObject(1, ids[i]);
            statement.execute();
            statement.close();
        }
    }

    /** An "E" row of the given field count that carries the id in DATA and leaves the rest empty. */
    protected static String delete(Object id, int fields) {
        StringBuilder row = new StringBuilder("E##" + id);
        for (int i = 2; i < fields; i++) {
            row.append("##");
        }
        return row.toString();
    }

    /** A template catalog row: operation, DATA, NOME_REPORT, DESCRIZIONE, the rest fixed. */
    protected static String template(String operation, String data, String nomeReport, String descrizione) {
        return operation + "##" + data + "##CONVERGENZA##" + nomeReport + "##" + descrizione
                + "##FONTE1##PDF##MENSILE##PORTALE##5##LAVORATIVO##S##101##3";
    }

    /** A report catalog row: operation, DATA, NOME_REPORT, client, contract, service, DESCRIZIONE. */
    protected static String item(String operation, String data, String nomeReport, String cliente, String contratto,
            String servizio, String descrizione) {
        return operation + "##" + data + "##CONVERGENZA##" + nomeReport + "##" + descrizione + "##" + cliente + "##"
                + contratto + "##" + servizio + "##5##LAVORATIVO##S##20260101000000##20271231000000##12##24##201##202##3";
    }

    /** A report file row for contract CT001 and service 42: operation, NOME_REPORT, client, file name, STATO_REPORT. */
    protected static String reportFile(String operation, String nomeReport, String cliente, String nomeFile, String stato) {
        return operation + "##20261217100000##CONVERGENZA##" + nomeReport + "##" + cliente + "##CT001##42##" + nomeFile
                + "##pdf##20261202000000##Mario Rossi##20261201000000##" + stato + "##20261101000000##20261130000000##S##301";
    }
}
