/*
 * Imports '##'-delimited CSV files of four kinds (periodic BSM report, template catalog, report
 * items and report files) into the database. parseFileDelimited opens one connection from the
 * static dbConf settings and, for each type the listener marks active, calls that type's parseFile
 * method. That method lists the matching files in the import folder through
 * readListFilesFromFolder and validateImportFileName, parses each one with a flatpack delimited
 * parser driven by an XML descriptor, and passes the DataSet to a stores method. The stores method
 * validates and stores each record through Utils and writes an archived copy of the file with each
 * record's outcome appended. setConfigurationReader must run before parseFileDelimited, and dl
 * must be set, since both supply paths, flags and connection settings.
 */
package it.telecom.convergenzatop.parser;

import it.telecom.convergenzatop.parser.conf.ConfigurationReader;
import it.telecom.convergenzatop.parser.listener.DirectoryListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import net.sf.flatpack.DataError;
import net.sf.flatpack.DataSet;
import net.sf.flatpack.DefaultParserFactory;
import net.sf.flatpack.Parser;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

/**
 * 
 * Legge i file CSV delimitati da ## per inserire i dati contenuti al loro interno nel database.
 */
public class FileParser
{

    /**
     * Static, so it is shared by every instance and by the static getSequenceValue.
     */
    protected static Logger log = Logger.getLogger(FileParser.class);
    /**
     * Used twice: as the field delimiter given to the parser, and as the separator placed before
     * each record's outcome in the archive, so a line a##b stored with OK is archived as a##b##OK.
     */
    private final String CSVDelimiter = "##";
    /**
     * Text qualifier handed to the parser, so a field wrapped in double quotes may hold the
     * delimiter.
     */
    private final char CSVQualifier = '"';
    /**
     * Set only through setConfigurationReader, which also copies its database configuration into
     * dbConf.
     */
    private ConfigurationReader cr = null;
    /**
     * Supplies the import and backup paths, the XML descriptor names and the active flag of each
     * type; parseFileDelimited reads it without a null check, so it must be set first.
     */
    private DirectoryListener dl = null;
    /**
     * Static, yet assigned from an instance setter: whichever instance last called
     * setConfigurationReader decides the connection settings that getDBConnection uses for all
     * instances.
     */
    private static Configuration dbConf = null;

    /**
     * Costruttore vuoto.
     */
    public FileParser(File xmlFile, File folderCsv, String nameXMLFile)
    {

    }

    /**
     * Costruttore.
     * 
     * @param dl
     *            - listener della directory di importazione
     */
    public FileParser(DirectoryListener dl) throws Exception
    {
        // Only the listener is stored; dbConf stays as it was until setConfigurationReader is
        // called, and getDBConnection reads it.
        this.dl = dl;
    }

    /**
     * @return Returns the cr.
     */
    public ConfigurationReader getConfigurationReader()
    {
        return cr;
    }

    /**
     * @param cr
     *            The cr to set.
     */
    public void setConfigurationReader(ConfigurationReader cr)
    {
        this.cr = cr;
        // Because dbConf is static, this assignment replaces the database settings seen by every
        // FileParser; a null cr throws NullPointerException here.
        this.dbConf = cr.getDbConf();
    }

    /**
     * @return Returns the dl.
     */
    public DirectoryListener getDirectoryListener()
    {
        return dl;
    }

    /**
     * @param dl
     *            The dl to set.
     */
    public void setDirectoryListener(DirectoryListener dl)
    {
        this.dl = dl;
    }

    /**
     * Parsa nella directory di importazione i file delimitati (da ## ) dei tipi attivi.
     * 
     * @param boolean verbose- modalità batch
     * @param boolean traverse- modalità traverse l'oggetto
     * @return String[] esito per ogni tipo: OK, KO oppure INACTIVE
     * @throws Exception
     */
    public String[] parseFileDelimited(boolean verbose, boolean traverse) throws Exception
    {
        log.debug("Launch parsing CSV files");
        Connection con = null;
        // One slot per type, in fixed order: 0 BSM periodic report, 1 template catalog, 2 report
        // item, 3 report file; each ends as OK, KO or INACTIVE unless an exception other than
        // SQLException escapes.
        String[] results = new String[4];
        try
        {
            // One connection is opened for the whole run and shared by the four imports; it is
            // null when the configuration selects neither connection mode, and that null is passed
            // on to the parse methods.
            con = getDBConnection();

            // Parser for reportistica periodica BSM
            if (dl.isReportisticaPeriodicaActive())
            {
                // Types run one after another on the same connection; a type gives OK once its
                // folder was listed and its XML descriptor opened, whatever happens to the single
                // files.
                results[0] = parseFileREPORTISTICA_PERIODICA_BSM(con, verbose, traverse);
            }
            else
            {
                results[0] = "INACTIVE";
            }
            // Parser for reportistica periodica Template Catalog
            if (dl.isTemplateCatalogActive())
            {
                results[1] = parseFileTEMPLATE_CATALOG(con, verbose, traverse);
            }
            else
            {
                results[1] = "INACTIVE";
            }
            // Parser for reportistica periodica Report Item
            if (dl.isReportItemActive())
            {
                results[2] = parseFileREPORT_ITEM(con, verbose, traverse);
            }
            else
            {
                results[2] = "INACTIVE";
            }
            // Parser for reportistica periodica Report File
            if (dl.isReportFileActive())
            {
                results[3] = parseFileREPORT_FILE(con, verbose, traverse);
            }
            else
            {
                results[3] = "INACTIVE";
            }

        }
        catch (SQLException e)
        {
            // When the connection fails with SQLException, the slots not yet filled give KO. Any
            // other exception propagates to the caller.
            log.error("Error: " + e.getMessage(), e);
            // Example: if getDBConnection throws, no slot is filled yet and all four become KO;
            // slots already set to OK or INACTIVE keep their value.
            for (int i = 0; i < results.length; i++)
                if (results[i] == null)
                    results[i] = "KO";
        }
        finally
        {
            // The connection is released however the run ends.
            if (con != null)
                con.close();
        }

        // Returned even after an SQLException, because the catch logs it and does not rethrow.
        return results;
    }

    /**
     * Parser for reportistica periodica BSM
     * 
     * @param con
     * @param verbose
     * @param traverse
     * @return
     * @throws Exception
     */
    private String parseFileREPORTISTICA_PERIODICA_BSM(Connection con, boolean verbose, boolean traverse) throws Exception
    {
        Reader rXmlFile = null;
        Reader rfileCsv = null;
        File xmlFile = null;
        File csvFile = null;
        // The folder is listed before the descriptor is opened; the list holds only names of the
        // form BSM.DOC_REP_PERIODICA_NW.<timestamp>.csv.
        List<String> listFilenames = readListFilesFromFolder(dl.getPathFileImport(), "BSM");

        try
        {
            // If the descriptor cannot be opened, the type gives KO before any CSV is read.
            xmlFile = new File(dl.getReportisticaPeriodicaFileNameXml());
            rXmlFile = new FileReader(xmlFile);
        }
        catch (Exception e)
        {
            log.error("Error while reading the files XML, " + e.getMessage(), e);
            // If the FileReader constructor threw, rXmlFile is still null, so this close fails
            // into the inner catch and is only logged.
            try
            {
                rXmlFile.close();
            }
            catch (Exception eee)
            {
                log.error("Error while closing the files XML, " + eee.getMessage(), eee);
            }

            return "KO";
        }
        // A null list means the import folder is missing or unreadable: the type gives KO.
        if (listFilenames == null)
        {
            rXmlFile.close();
            return "KO";
        }
        // Files are handled in the order File.listFiles returned them, and that order is not
        // guaranteed to be sorted.
        for (int counter = 0; counter < listFilenames.size(); counter++)
        {

            try
            {
                // The file name is appended to the import path as it is, so the configured path
                // has to end with a separator.
                csvFile = new File(dl.getPathFileImport() + listFilenames.get(counter));
                // This reader feeds the parser; the store method opens the same file again to copy
                // its raw lines.
                rfileCsv = new FileReader(csvFile);
                // A fresh descriptor reader for each file: a parse reads it to its end.
                rXmlFile.close();
                rXmlFile = new FileReader(xmlFile);
                // The descriptor defines the columns and record ids; parse reads the whole CSV
                // into a DataSet before any record is stored.
                Parser pzparser = DefaultParserFactory.getInstance().newDelimitedParser(rXmlFile, rfileCsv, CSVDelimiter, CSVQualifier, false);
                DataSet ds = pzparser.parse();
                log.debug("Launch Parser of " + xmlFile.getName() + " using XML descriptor " + csvFile.getName());
                log.debug("  Rows Number : " + ds.getRowCount());
                log.debug("Errors Number : " + ds.getErrorCount());

                // Storing and archiving run before the parse errors are logged; an IOException
                // from them lands in the catch below and the loop goes on with the next file.
                storesREPORTISTICA_PERIODICA_BSM_InDatabase(csvFile, ds, con, verbose, traverse);

                // Rows listed here were left out of the DataSet, so the store method skips their
                // lines and they do not appear in the archive.
                if ((ds.getErrors() != null) && (ds.getErrors().size() > 0))
                {
                    log.debug("Found errors in file....");

                    for (int i = 0; i < ds.getErrors().size(); i++)
                    {
                        DataError de = ds.getErrors().get(i);

                        log.debug("Error: " + de.getErrorDesc() + " Line: " + de.getLineNo());
                    }
                }
            }
            catch (Exception e)
            {
                // A failing file is logged and skipped; the type still returns OK when the loop
                // ends.
                log.error("Error while processing CSV, " + e.getMessage(), e);
            }
            finally
            {
                try
                {
                    // If opening this file failed, rfileCsv still refers to the previous file's
                    // reader, or is null on the first file; either case ends in this catch or
                    // closes an already closed reader.
                    rfileCsv.close();
                }
                catch (Exception e8)
                {
                    log.error("Error while closing CSV, " + e8.getMessage(), e8);
                }
            }
        }
        // XML fileReader closing
        try
        {
            rXmlFile.close();
        }
        catch (Exception e)
        {
            log.error("Error while closing the fileReader on  XML, " + e.getMessage(), e);
        }
        // OK only means the type ran; failures of single files or records show up in the logs and
        // in the archived outcomes.
        return "OK";
    }

    /**
     * Parser for reportistica periodica Template Catalog
     * 
     * @param con
     * @param verbose
     * @param traverse
     * @return
     * @throws Exception
     */
    private String parseFileTEMPLATE_CATALOG(Connection con, boolean verbose, boolean traverse) throws Exception
    {
        Reader rXmlFile = null;
        Reader rfileCsv = null;
        File xmlFile = null;
        File csvFile = null;
        // Accepts only names of the form PRM.TEMPLATE_CATALOG.<timestamp>.csv.
        List<String> listFilenames = readListFilesFromFolder(dl.getPathFileImport(), "TEMPLATE_CATALOG");

        try
        {
            // The descriptor comes from the template catalog setting of the listener; if it cannot
            // be opened, this type gives KO.
            xmlFile = new File(dl.getTemplateCatalogFileXml());
            rXmlFile = new FileReader(xmlFile);
        }
        catch (Exception e)
        {
            log.error("Error while reading the files XML, " + e.getMessage(), e);
            try
            {
                rXmlFile.close();
            }
            catch (Exception eee)
            {
                log.error("Error while closing the files XML, " + eee.getMessage(), e);
            }

            return "KO";
        }
        // A null list means the import folder is missing or unreadable: the type gives KO.
        if (listFilenames == null)
        {
            rXmlFile.close();
            return "KO";
        }
        // Same per-file rules as the BSM import: a failing file is logged and skipped.
        for (int counter = 0; counter < listFilenames.size(); counter++)
        {

            try
            {
                // The name is appended to the import path directly, as in the BSM import.
                csvFile = new File(dl.getPathFileImport() + listFilenames.get(counter));
                rfileCsv = new FileReader(csvFile);
                // A fresh descriptor reader for each file: a parse reads it to its end.
                rXmlFile.close();
                rXmlFile = new FileReader(xmlFile);

                // Same delimiter and qualifier as every other type, with this type's own XML
                // descriptor.
                Parser pzparser = DefaultParserFactory.getInstance().newDelimitedParser(rXmlFile, rfileCsv, CSVDelimiter, CSVQualifier, false);
                DataSet ds = pzparser.parse();

                log.debug("Launch Parser of " + xmlFile.getName() + " using XML descriptor " + csvFile.getName());

                // The archived copy with per-row outcomes is written here, before the parse errors
                // are logged.
                storesTEMPLATE_CATALOG_InDatabase(csvFile, ds, con, verbose, traverse);

                if ((ds.getErrors() != null) && (ds.getErrors().size() > 0))
                {
                    log.debug("FOUND ERRORS IN FILE....");

                    for (int i = 0; i < ds.getErrors().size(); i++)
                    {
                        DataError de = ds.getErrors().get(i);

                        log.debug("Error: " + de.getErrorDesc() + " Line: " + de.getLineNo());
                    }
                }
            }
            catch (Exception e)
            {
                log.error("Error while processing CSV, " + e.getMessage(), e);
            }
            finally
            {
                try
                {
                    rfileCsv.close();
                }
                catch (Exception e8)
                {
                    log.error("Error while closing CSV, " + e8.getMessage(), e8);
                }
            }
        }
        // XML fileReader closing
        try
        {
            rXmlFile.close();
        }
        catch (Exception e)
        {
            log.error("Error while closing the fileReader on XML, " + e.getMessage(), e);
        }
        // OK even when single files failed; those failures are only in the logs.
        return "OK";
    }

    /**
     * Parser for reportistica periodica Report Item
     * 
     * @param con
     * @param verbose
     * @param traverse
     * @return
     * @throws Exception
     */
    private String parseFileREPORT_ITEM(Connection con, boolean verbose, boolean traverse) throws Exception
    {
        Reader rXmlFile = null;
        Reader rfileCsv = null;
        File xmlFile = null;
        File csvFile = null;
        // Report items are taken from files named PRM.REPORT_CATALOG.<timestamp>.csv: the type key
        // REPORT_CATALOG, not REPORT_ITEM, selects that pattern in validateImportFileName.
        List<String> listFilenames = readListFilesFromFolder(dl.getPathFileImport(), "REPORT_CATALOG");

        try
        {
            // The descriptor comes from the report item setting of the listener; if it cannot be
            // opened, this type gives KO.
            xmlFile = new File(dl.getReportItemFileNameXml());
            rXmlFile = new FileReader(xmlFile);
        }
        catch (Exception e)
        {
            log.error("Error while reading the files XML, " + e.getMessage(), e);
            try
            {
                rXmlFile.close();
            }
            catch (Exception eee)
            {
                log.error("Error while closing the files XML, " + eee.getMessage(), eee);
            }

            return "KO";
        }
        // A null list means the import folder is missing or unreadable: the type gives KO.
        if (listFilenames == null)
        {
            rXmlFile.close();
            return "KO";
        }
        for (int counter = 0; counter < listFilenames.size(); counter++)
        {

            try
            {
                csvFile = new File(dl.getPathFileImport() + listFilenames.get(counter));
                rfileCsv = new FileReader(csvFile);
                // A fresh descriptor reader for each file: a parse reads it to its end.
                rXmlFile.close();
                rXmlFile = new FileReader(xmlFile);
                // The report item descriptor defines the columns that Utils.validateReportItemRow
                // and Utils.storeItem read from the DataSet.
                Parser pzparser = DefaultParserFactory.getInstance().newDelimitedParser(rXmlFile, rfileCsv, CSVDelimiter, CSVQualifier, false);
                DataSet ds = pzparser.parse();
                log.debug("Launch Parser of " + xmlFile.getName() + " using XML descriptor " + csvFile.getName());
                log.debug("  Rows Number : " + ds.getRowCount());
                log.debug("Errors Number : " + ds.getErrorCount());

                // An IOException while archiving ends up in the catch below, so only this file is
                // skipped.
                storesREPORT_ITEM_InDatabase(csvFile, ds, con, verbose, traverse);

                if ((ds.getErrors() != null) && (ds.getErrors().size() > 0))
                {
                    log.debug("FOUND ERRORS IN FILE....");

                    for (int i = 0; i < ds.getErrors().size(); i++)
                    {
                        DataError de = ds.getErrors().get(i);
                        log.debug("Error: " + de.getErrorDesc() + " Line: " + de.getLineNo());
                    }
                }
            }
            catch (Exception e)
            {
                log.error("Error while processing CSV, " + e.getMessage(), e);
            }
            finally
            {
                try
                {
                    rfileCsv.close();
                }
                catch (Exception e8)
                {
                    log.error("Error while closing CSV, " + e8.getMessage(), e8);
                }
            }
        }
        // XML fileReader closing
        try
        {
            rXmlFile.close();
        }
        catch (Exception e)
        {
            log.error("Error while closing the fileReader on XML, " + e.getMessage(), e);
        }
        // OK even when single files failed; those failures are only in the logs.
        return "OK";
    }

    /**
     * Parser for reportistica periodica Report File
     * 
     * @param con
     * @param verbose
     * @param traverse
     * @return
     * @throws Exception
     */
    private String parseFileREPORT_FILE(Connection con, boolean verbose, boolean traverse) throws Exception
    {
        Reader rXmlFile = null;
        Reader rfileCsv = null;
        File xmlFile = null;
        File csvFile = null;
        // Accepts only names of the form PRM.REPORT_FILE.<timestamp>.csv.
        List<String> listFilenames = readListFilesFromFolder(dl.getPathFileImport(), "REPORT_FILE");

        try
        {
            // The descriptor comes from the report file setting of the listener; if it cannot be
            // opened, this type gives KO.
            xmlFile = new File(dl.getReportFileNameXml());
            rXmlFile = new FileReader(xmlFile);
        }
        catch (Exception e)
        {
            log.error("Error while reading the files XML, " + e.getMessage(), e);
            try
            {
                rXmlFile.close();
            }
            catch (Exception eee)
            {
                log.error("Error while closing the files XML, " + eee.getMessage(), e);
            }

            return "KO";
        }
        // A null list means the import folder is missing or unreadable: the type gives KO.
        if (listFilenames == null)
        {
            rXmlFile.close();
            return "KO";
        }
        for (int counter = 0; counter < listFilenames.size(); counter++)
        {

            try
            {
                csvFile = new File(dl.getPathFileImport() + listFilenames.get(counter));
                rfileCsv = new FileReader(csvFile);
                // A fresh descriptor reader for each file: a parse reads it to its end.
                rXmlFile.close();
                rXmlFile = new FileReader(xmlFile);
                Parser pzparser = DefaultParserFactory.getInstance().newDelimitedParser(rXmlFile, rfileCsv, CSVDelimiter, CSVQualifier, false);
                DataSet ds = pzparser.parse();
                log.debug("Launch Parser of " + xmlFile.getName() + " using XML descriptor " + csvFile.getName());
                log.debug("  Rows Number : " + ds.getRowCount());
                log.debug("Errors Number : " + ds.getErrorCount());

                // The archived copy of this file is written here, one outcome per record.
                storesREPORT_FILE_InDatabase(csvFile, ds, con, verbose, traverse);

                if ((ds.getErrors() != null) && (ds.getErrors().size() > 0))
                {
                    log.debug("FOUND ERRORS IN FILE....");

                    for (int i = 0; i < ds.getErrors().size(); i++)
                    {
                        DataError de = ds.getErrors().get(i);
                        // Unlike the other three types, this one logs each parse error at error
                        // level.
                        log.error("Error: " + de.getErrorDesc() + " Line: " + de.getLineNo());
                    }
                }
            }
            catch (Exception e)
            {
                log.error("Error while processing CSV, " + e.getMessage(), e);
            }
            finally
            {
                try
                {
                    rfileCsv.close();
                }
                catch (Exception e8)
                {
                    log.error("Error while closing CSV, " + e8.getMessage(), e8);
                }
            }
        }
        // XML fileReader closing
        try
        {
            rXmlFile.close();
        }
        catch (Exception e)
        {
            log.error("Error while closing the fileReader on XML, " + e.getMessage(), e);
        }
        // OK even when single files failed; those failures are only in the logs.
        return "OK";
    }

    /**
     * Memorizza nel database.
     * 
     * @param ds
     * @param csvFile
     * @throws IOException
     */
    private void storesREPORTISTICA_PERIODICA_BSM_InDatabase(File csvFile, DataSet ds, Connection con, boolean verbose, boolean traverse) throws IOException
    {

        String[] colNames = null;
        // Both timestamps are taken back to back, so the first timing message measures next to
        // nothing; timeStarted is taken again before the records are walked.
        long timeStarted = System.currentTimeMillis();

        long timeFinished = System.currentTimeMillis();
        String csvFileName = csvFile.getName();
        // The last four characters are taken as the .csv extension, which validateImportFileName
        // guarantees: BSM.DOC_REP_PERIODICA_NW.T.csv becomes
        // <backup>/BSM.DOC_REP_PERIODICA_NW.T_ARCH.csv.
        String archivedFileName = dl.getBackupDirectory() + File.separatorChar + csvFileName.substring(0, csvFileName.length() - 4) + "_ARCH" + ".csv";
        File archivedFile = new File(archivedFileName);
        String result = "";
        // A second reader on the same CSV copies each record's raw text; linesRead keeps its
        // position in step with the DataSet.
        Reader rd = new FileReader(csvFile);
        // FileWriter truncates an existing archive of the same name, so handling a file again
        // rewrites its archive.
        Writer wr = new FileWriter(archivedFile);
        BufferedReader bfr = new BufferedReader(rd);
        BufferedWriter bfw = new BufferedWriter(wr);
        String timeMessage = "";
        // Example: 250 ms gives "250 Milleseconds..."; 1500 ms gives 1500 / 1000.0 = 1.5, that is
        // "1.5 Seconds...".
        if ((timeFinished - timeStarted) < 1000)
        {
            timeMessage = (timeFinished - timeStarted) + " Milleseconds...";
        }
        else
        {
            timeMessage = ((float) ((timeFinished - timeStarted) / 1000.0)) + " Seconds...";
        }
        log.debug("");
        log.debug("********FILE PARSED IN: " + timeMessage + " ******");
        // With traverse false no record is stored and the archive stays empty, though both files
        // are still opened and closed.
        if (traverse)
        {
            // verbose only adds a two-second pause before the records are walked.
            if (verbose)
            {
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    log.error(e.getMessage(), e);
                }
            }
            timeStarted = System.currentTimeMillis();
            colNames = ds.getColumns();
            int colCount = colNames.length;
            int rowCount = 0;
            // Physical lines of the CSV read so far from bfr.
            int linesRead = 0;
            log.debug(" row getRowCount =  " + ds.getRowCount());

            // Each next() moves to one logical record, which may cover several physical lines of
            // the CSV, as the line count below shows.
            while (ds.next())
            {
                String line = "";
                // Lines the parser left out of the dataset (blank or rejected) are skipped, so
                // bfr reaches the first line of this record.
                for (; linesRead < ds.getRowStartNo() - 1; linesRead++)
                    bfr.readLine();
                // a ogni lettura il dataset prende il numero di righe contenuto
                // nel report!
                int righeReport = ds.getRowNo() - ds.getRowStartNo();
                // Joins the record's lines with CRLF. Example: start 5, end 7, righeReport 2: i=0
                // gives L5; i=1 adds CRLF, L6 and, as i is 1, another CRLF; i=2 adds L7, giving L5
                // CRLF L6 CRLF L7. With righeReport 0 only the single line is read.
                for (int i = 0; i <= righeReport; i++)
                {
                    if (i != 0 && i != righeReport)
                    {
                        line = line + "\r\n";
                    }
                    line = line + bfr.readLine();
                    if (i == ((righeReport) - 1))
                        line = line + "\r\n";

                }
                // bfr now stands after the record's last line, so the next skip loop starts from
                // there.
                linesRead = ds.getRowNo();
                // The validator's string decides the path below; any value other than OK is
                // archived as the record's outcome.
                result = Utils.validateReportisticaPeriodicaRow(ds);
                log.debug(" row getIndex =  " + ds.getIndex());
                // rowCount counts every validated record, header and trailer included, and only
                // feeds the debug message.
                if ("OK".equals(result))
                {
                    rowCount++;

                    // Only detail records with TIPO_RECORD 01 are stored; the store's return value
                    // becomes the archived outcome.
                    if ("01".equals(ds.getString("TIPO_RECORD")))
                    {
                        log.debug("Validazione Reportistica Periodica OK row: " + rowCount);

                        try
                        {
                            // If the store throws, the record is archived with "KO".
                            result = Utils.storeReportisticaPeriodica(ds, con);

                        }
                        catch (Exception e)
                        {
                            log.error("Error, " + e, e);
                            result = "KO";
                        }

                    }
                    else if (ds.isRecordID("TESTATA"))
                    {
                        // A header gets an empty outcome, so its line is archived unchanged,
                        // without delimiter.
                        log.debug(">>>>TROVATA TESTATA");
                        result = "";
                    }
                    else if (ds.isRecordID("CODA"))
                    {
                        // A trailer, like a header, is archived unchanged.
                        log.debug(">>>>TROVATA CODA");
                        result = "";
                    }
                    else
                    {
                        // result is still OK at this point, so the record is archived with ##OK
                        // although nothing was stored.
                        log.error("RecordID or TIPO_RECORD is incorrect");
                    }

                }
                else
                {
                    // result keeps the validator's value and is appended below.
                    log.error("Validate Reportistica periodica failed");
                }

                // Example: a detail line stored with OK is archived as <line>##OK, while a header
                // or trailer line, whose result is empty, is archived as read.
                if (!"".equals(result))
                    line = line + CSVDelimiter + result;
                else
                    line = line + result;

                // No line break precedes the record at index 0, so records are separated by
                // exactly one break each and the archive ends without one.
                if (ds.getIndex() != 0)
                    bfw.newLine();

                bfw.append(line);

            }

            timeFinished = System.currentTimeMillis();
            if ((timeFinished - timeStarted) < 1000)
            {
                timeMessage = (timeFinished - timeStarted) + " Milleseconds...";
            }
            else
            {
                timeMessage = ((float) ((timeFinished - timeStarted) / 1000.0)) + " Seconds...";
            }
        }

        // The buffered writer is closed first so its content is flushed; closing the two wrappers
        // also closes rd and wr.
        bfw.close();
        bfr.close();
        rd.close();
        wr.close();
    }

    /**
     * Memorizza nel database.
     * 
     * @param ds
     * @param csvFile
     * @throws IOException
     */
    private void storesTEMPLATE_CATALOG_InDatabase(File csvFile, DataSet ds, Connection con, boolean verbose, boolean traverse) throws IOException
    {

        long timeStarted = System.currentTimeMillis();

        long timeFinished = System.currentTimeMillis();
        String csvFileName = csvFile.getName();
        // Same rule as the BSM import: the .csv extension is replaced by _ARCH.csv inside the
        // backup directory.
        String archivedFileName = dl.getBackupDirectory() + File.separatorChar + csvFileName.substring(0, csvFileName.length() - 4) + "_ARCH" + ".csv";
        File archivedFile = new File(archivedFileName);
        String result = "";
        // Second reader on the CSV, kept in step with the DataSet through linesRead.
        Reader rd = new FileReader(csvFile);
        Writer wr = new FileWriter(archivedFile);
        BufferedReader bfr = new BufferedReader(rd);
        BufferedWriter bfw = new BufferedWriter(wr);
        String timeMessage = "";
        if ((timeFinished - timeStarted) < 1000)
        {
            timeMessage = (timeFinished - timeStarted) + " Milleseconds...";
        }
        else
        {
            timeMessage = ((float) ((timeFinished - timeStarted) / 1000.0)) + " Seconds...";
        }

        // With traverse false nothing is stored and the archive is created empty.
        if (traverse)
        {
            if (verbose)
            {
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    log.error(e.getMessage(), e);
                }
            }
            timeStarted = System.currentTimeMillis();

            int rowCount = 0;
            // Physical lines of the CSV read so far from bfr.
            int linesRead = 0;

            // Each next() moves to one logical record, which may cover several physical lines.
            while (ds.next())
            {
                String line = "";

                // Lines the parser left out of the dataset (blank or rejected) are skipped, so
                // bfr reaches the first line of this record.
                for (; linesRead < ds.getRowStartNo() - 1; linesRead++)
                    bfr.readLine();
                // a ogni lettura il dataset prende il numero di righe contenuto
                // nel report!
                int righeReport = ds.getRowNo() - ds.getRowStartNo();
                // Joins the record's lines with CRLF, as in the BSM import; a one-line record is
                // copied as it is.
                for (int i = 0; i <= righeReport; i++)
                {
                    if (i != 0 && i != righeReport)
                    {
                        line = line + "\r\n";
                    }
                    line = line + bfr.readLine();
                    if (i == ((righeReport) - 1))
                        line = line + "\r\n";

                }
                // bfr now stands after this record's last line.
                linesRead = ds.getRowNo();

                // Every row is handled alike here; this type has no header or trailer case.
                result = Utils.validateTemplateCatalogRow(ds);

                if ("OK".equals(result))
                {
                    rowCount++;
                    // rowCount counts validated rows and only feeds this message.
                    log.debug("Validazione Template Catalog OK row: " + rowCount);

                    try
                    {
                        // If storeTemplate throws, the row is archived with "KO".
                        result = Utils.storeTemplate(ds, con);
                    }
                    catch (Exception e)
                    {
                        log.error("Error, " + e, e);
                        result = "KO";
                    }
                }
                else
                {
                    // The failing validator's string is archived as the row's outcome.
                    log.error("Validate Template Catalog failed");
                }

                // Every row gets the delimiter and an outcome, even when the outcome is empty; a
                // store that threw gives <line>##KO.
                line = line + CSVDelimiter + result;

                // No break before the first record, one between records, none at the end.
                if (ds.getIndex() != 0)
                    bfw.newLine();

                bfw.append(line);

            }
        }

        // The buffered writer is closed first so the archive is flushed to disk.
        bfw.close();
        bfr.close();
        rd.close();
        wr.close();
    }

    /**
     * Memorizza nel database.
     * 
     * @param ds
     * @param csvFile
     * @throws IOException
     */
    private void storesREPORT_ITEM_InDatabase(File csvFile, DataSet ds, Connection con, boolean verbose, boolean traverse) throws IOException
    {

        long timeStarted = System.currentTimeMillis();

        long timeFinished = System.currentTimeMillis();
        String csvFileName = csvFile.getName();
        // The .csv extension is replaced by _ARCH.csv inside the backup directory.
        String archivedFileName = dl.getBackupDirectory() + File.separatorChar + csvFileName.substring(0, csvFileName.length() - 4) + "_ARCH" + ".csv";
        File archivedFile = new File(archivedFileName);
        String result = "";
        // Second reader on the CSV, kept in step with the DataSet through linesRead.
        Reader rd = new FileReader(csvFile);
        Writer wr = new FileWriter(archivedFile);
        BufferedReader bfr = new BufferedReader(rd);
        BufferedWriter bfw = new BufferedWriter(wr);
        String timeMessage = "";
        if ((timeFinished - timeStarted) < 1000)
        {
            timeMessage = (timeFinished - timeStarted) + " Milleseconds...";
        }
        else
        {
            timeMessage = ((float) ((timeFinished - timeStarted) / 1000.0)) + " Seconds...";
        }

        // With traverse false nothing is stored and the archive is created empty.
        if (traverse)
        {
            if (verbose)
            {
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    log.error(e.getMessage(), e);
                }
            }
            timeStarted = System.currentTimeMillis();

            int rowCount = 0;
            // Physical lines of the CSV read so far from bfr.
            int linesRead = 0;

            // Each next() moves to one logical record, which may cover several physical lines.
            while (ds.next())
            {
                String line = "";
                // Lines the parser left out of the dataset (blank or rejected) are skipped, so
                // bfr reaches the first line of this record.
                for (; linesRead < ds.getRowStartNo() - 1; linesRead++)
                    bfr.readLine();
                // a ogni lettura il dataset prende il numero di righe contenuto
                // nel report!
                int righeReport = ds.getRowNo() - ds.getRowStartNo();
                // Joins the record's lines with CRLF; a one-line record is copied as it is.
                for (int i = 0; i <= righeReport; i++)
                {
                    if (i != 0 && i != righeReport)
                    {
                        line = line + "\r\n";
                    }
                    line = line + bfr.readLine();
                    if (i == ((righeReport) - 1))
                        line = line + "\r\n";

                }
                linesRead = ds.getRowNo();

                // A result other than OK skips the store and is archived as the outcome.
                result = Utils.validateReportItemRow(ds);

                if ("OK".equals(result))
                {
                    rowCount++;
                    // rowCount counts validated rows and only feeds this message.
                    log.debug("Validazione Report Catalog OK row: " + rowCount);
                    try
                    {
                        // If storeItem throws, the row is archived with "KO".
                        result = Utils.storeItem(ds, con);
                    }
                    catch (Exception e)
                    {
                        log.error("Error, " + e, e);
                        result = "KO";
                    }

                }
                else
                {
                    log.error("Validate Report Catalog failed");
                }

                // Every row gets the delimiter and an outcome; a store that threw gives
                // <line>##KO.
                line = line + CSVDelimiter + result;

                // No break before the first record, one between records, none at the end.
                if (ds.getIndex() != 0)
                    bfw.newLine();

                bfw.append(line);

            }
        }

        // The buffered writer is closed first so the archive is flushed to disk.
        bfw.close();
        bfr.close();
        rd.close();
        wr.close();
    }

    /**
     * Memorizza nel database.
     * 
     * @param ds
     * @param csvFile
     * @throws IOException
     */
    private void storesREPORT_FILE_InDatabase(File csvFile, DataSet ds, Connection con, boolean verbose, boolean traverse) throws IOException
    {

        long timeStarted = System.currentTimeMillis();

        long timeFinished = System.currentTimeMillis();
        String csvFileName = csvFile.getName();
        // The .csv extension is replaced by _ARCH.csv inside the backup directory.
        String archivedFileName = dl.getBackupDirectory() + File.separatorChar + csvFileName.substring(0, csvFileName.length() - 4) + "_ARCH" + ".csv";
        File archivedFile = new File(archivedFileName);
        String result = "";
        // Second reader on the CSV, kept in step with the DataSet through linesRead.
        Reader rd = new FileReader(csvFile);
        Writer wr = new FileWriter(archivedFile);
        BufferedReader bfr = new BufferedReader(rd);
        BufferedWriter bfw = new BufferedWriter(wr);
        String timeMessage = "";
        if ((timeFinished - timeStarted) < 1000)
        {
            timeMessage = (timeFinished - timeStarted) + " Milleseconds...";
        }
        else
        {
            timeMessage = ((float) ((timeFinished - timeStarted) / 1000.0)) + " Seconds...";
        }

        // With traverse false nothing is stored and the archive is created empty.
        if (traverse)
        {
            if (verbose)
            {
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    log.error(e.getMessage(), e);
                }
            }
            timeStarted = System.currentTimeMillis();

            int rowCount = 0;
            // Physical lines of the CSV read so far from bfr.
            int linesRead = 0;

            // Each next() moves to one logical record, which may cover several physical lines.
            while (ds.next())
            {
                String line = "";

                // Lines the parser left out of the dataset (blank or rejected) are skipped, so
                // bfr reaches the first line of this record.
                for (; linesRead < ds.getRowStartNo() - 1; linesRead++)
                    bfr.readLine();
                // a ogni lettura il dataset prende il numero di righe contenuto
                // nel report!
                int righeReport = ds.getRowNo() - ds.getRowStartNo();
                // Joins the record's lines with CRLF; a one-line record is copied as it is.
                for (int i = 0; i <= righeReport; i++)
                {
                    if (i != 0 && i != righeReport)
                    {
                        line = line + "\r\n";
                    }

                    line = line + bfr.readLine();
                    if (i == ((righeReport) - 1))
                        line = line + "\r\n";

                }
                // bfr now stands after this record's last line.
                linesRead = ds.getRowNo();

                // A result other than OK skips Utils.storeFile and is archived as the outcome.
                result = Utils.validateReportFileRow(ds);

                if ("OK".equals(result))
                {
                    rowCount++;
                    log.debug("Validazione Report File OK row: " + rowCount);
                    try
                    {
                        // If storeFile throws, the row is archived with "KO".
                        result = Utils.storeFile(ds, con);
                    }
                    catch (Exception e)
                    {
                        log.error("Error, " + e, e);
                        result = "KO";
                    }

                }
                else
                {
                    log.error("Validate Report File failed");
                }
                // Every row gets the delimiter and an outcome; a store that threw gives
                // <line>##KO.
                line = line + CSVDelimiter + result;

                // No break before the first record, one between records, none at the end.
                if (ds.getIndex() != 0)
                    bfw.newLine();

                bfw.append(line);

            }
        }

        // The buffered writer is closed first so the archive is flushed to disk.
        bfw.close();
        bfr.close();
        rd.close();
        wr.close();
    }

    /**
     * Ottiene il prossimo valore della sequence DO_SEQ.
     * 
     * @param con
     *            - Connessione
     * @return Prossimo valore della sequence, 0 in caso di errore
     */
    public static long getSequenceValue(Connection con)
    {
        // 0 doubles as the error value, so callers cannot tell a failure from a sequence value of
        // 0.
        long idValue = 0;

        try
        {
            // Each call takes the next value from DO_SEQ through the one-row dual table, so two
            // calls never get the same number from the sequence.
            String sql = "SELECT DO_SEQ.nextval AS mysequence from dual";
            PreparedStatement pstmtSequence = con.prepareStatement(sql);
            ResultSet rsSequence = pstmtSequence.executeQuery();
            // The result of next() is not checked; if no row came back, getLong throws and the
            // catch gives 0.
            rsSequence.next();
            idValue = rsSequence.getLong("mysequence");
            // Closing the statement also closes its result set.
            pstmtSequence.close();

            return idValue;

        }

        catch (Exception e)
        {
            log.error("(getSequenceValue) --> Errore nella lettura dei valori: " + e.getMessage(), e);

        }
        // Reached only through the catch; errors are logged here and never passed to the caller.
        return 0;
    }

    /**
     * Permette la connessione al database
     * 
     * @return Connection
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     * @throws SQLException
     * @throws NamingException
     */
    private Connection getDBConnection() throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, NamingException
    {
        Connection con = null;

        // USEDATASOURCE selects the mode: Y looks up a JNDI DataSource, N loads a JDBC driver; any
        // other value, or a missing key, returns null.
        if ("Y".equals(dbConf.getString("USEDATASOURCE")))
        {
            String dsName = dbConf.getString("DATASOURCE");

            log.debug("DATASOURCE IMPIEGATO: : " + dsName);
            DataSource datasource = null;

            try
            {
                // An empty or missing DATASOURCE name also returns null, with no error.
                if (dsName != null && !"".equals(dsName))
                {
                    Context initialContext = new InitialContext();
                    // The lookup uses the default InitialContext, so the name must be bound in the
                    // environment the program runs in.
                    datasource = (DataSource) initialContext.lookup(dsName);
                    con = datasource.getConnection();
                }
            }
            catch (SQLException e)
            {
                log.error("SQL Exception ", e);
                // Rethrown after logging, so parseFileDelimited turns it into KO for every type.
                throw e;
            }
            catch (NamingException e)
            {
                log.error("Naming Exception ", e);
                // A NamingException is not an SQLException, so it escapes parseFileDelimited
                // instead of giving KO.
                throw e;
            }
        }
        else if ("N".equals(dbConf.getString("USEDATASOURCE")))
        {
            log.debug("DRIVER : " + dbConf.getString("DRIVER"));
            // The driver class named in DRIVER is instantiated by reflection; a wrong name throws
            // ClassNotFoundException, which also escapes parseFileDelimited.
            Driver sqlDriver = (Driver) Class.forName(dbConf.getString("DRIVER")).newInstance();
            // The driver is registered again on every call, and each registration adds another
            // entry to DriverManager.
            DriverManager.registerDriver(sqlDriver);
            // URL, USERNAME and PASSWORD come from dbConf and are read on every call.
            con = DriverManager.getConnection(dbConf.getString("URL"), dbConf.getString("USERNAME"), dbConf.getString("PASSWORD"));
        }

        return con;

    }

    /**
     * Permette la lettura del path per verificare la presenza di nuovi file da elaborare
     * 
     * @param folderName
     *            - Nome della directory da controllare
     * @param type
     *            - tipo di file da importare
     * @return list file - Lista dei file da importare
     */
    private List<String> readListFilesFromFolder(String folderName, String type)
    {
        File folder = new File(folderName);
        File[] listFiles = null;
        // Stays empty, not null, when the folder holds no matching file, so the caller then loops
        // zero times and returns OK.
        List<String> listFile = new ArrayList<String>();

        // null is kept for a folder that is missing, unreadable or not a directory; each parseFile
        // method turns it into KO.
        if (folder.exists())
        {

            if (folder.canRead() && folder.isDirectory())
            {
                log.debug("Folder " + folder.getName() + " exist, Verifica file per importazione");

                // Legge i file all'interno della directory scelta
                listFiles = folder.listFiles();

                // Subfolders are listed too, but their names fail the pattern check unless they
                // look like a matching CSV name.
                for (int i = 0; i < listFiles.length; i++)
                {
                    String fileName = listFiles[i].getName();
                    // Validazione del nome del file
                    if (validateImportFileName(fileName, type))
                    {

                        listFile.add(fileName);

                    }
                }

                return listFile;
            }
            else
            {
                log.error("Error to read Folder");
                // A path that exists but is unreadable or is a plain file gives null, the same as
                // a missing one.
                return null;
            }
        }
        else
        {
            log.error("Error, Folder does't exist");
            return null;
        }
    }

    /**
     * Permette la validazione dei file da importare
     * 
     * @return boolean - valore esito validazione dei file da importare
     */
    private boolean validateImportFileName(String fileName, String type)
    {
        // false is the default, so a name with the wrong number of parts falls through with no log
        // line.
        boolean result = false;

        // Splits on a literal dot: PRM.REPORT_FILE.T.csv gives four parts, while x.csv gives two
        // and is rejected.
        String[] partiFileName = fileName.split("\\.");
        // Exactly four parts, so a prefix or timestamp containing a dot never matches.
        if (partiFileName.length == 4)
        {
            // The extension check is case-sensitive: X.CSV is rejected.
            if ("csv".equals(partiFileName[3]))
            {

                // Each branch needs both the type key and the first two name parts to match; a BSM
                // file is therefore never picked up by another type.
                if (("BSM".equals(type) && "BSM".equals(partiFileName[0]) && "DOC_REP_PERIODICA_NW".equals(partiFileName[1])))
                {
                    // The third part must read as a timestamp in this pattern; hh is the 1 to 12
                    // hour field.
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddhhmmss");
                    try
                    {
                        // The format is lenient by default, so out-of-range values roll over
                        // instead of failing, and parse(String) ignores text after a readable
                        // date; a part like ABC throws and the file is skipped.
                        df.parse(partiFileName[2]);
                        log.debug("csv file per importazione: " + fileName);
                        result = true;
                    }
                    catch (ParseException e)
                    {
                        log.debug("file scartato: " + fileName);
                    }
                }
                else if (("TEMPLATE_CATALOG".equals(type) && "PRM".equals(partiFileName[0]) && "TEMPLATE_CATALOG".equals(partiFileName[1])))
                {
                    log.debug("importazione csv template catalog");

                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddhhmmss");
                    try
                    {
                        df.parse(partiFileName[2]);
                        log.debug("csv file per importazione: " + fileName);
                        result = true;
                    }
                    catch (ParseException e)
                    {
                        log.debug("file scartato: " + fileName);
                    }
                }
                else if (("REPORT_CATALOG".equals(type) && "PRM".equals(partiFileName[0]) && "REPORT_CATALOG".equals(partiFileName[1])))
                {
                    log.debug("importazione csv report catalog");

                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddhhmmss");
                    try
                    {
                        df.parse(partiFileName[2]);
                        log.debug("csv file per importazione: " + fileName);
                        result = true;
                    }
                    catch (ParseException e)
                    {
                        log.debug("file scartato: " + fileName);
                    }
                }
                else if (("REPORT_FILE".equals(type) && "PRM".equals(partiFileName[0]) && "REPORT_FILE".equals(partiFileName[1])))
                {
                    log.debug("importazione csv report file");

                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddhhmmss");
                    try
                    {
                        df.parse(partiFileName[2]);
                        log.debug("csv file per importazione: " + fileName);
                        result = true;
                    }
                    catch (ParseException e)
                    {
                        log.debug("file scartato: " + fileName);
                    }
                }
                else
                {
                    log.debug("file scartato: " + fileName);
                }
            }
            else
            {
                log.debug("file scartato: " + fileName);
            }
        }
        // true only when a branch matched and its timestamp parsed.
        return result;
    }

}
