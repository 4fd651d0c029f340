/*
 * Applies rows of fixed-format import files to report catalog tables, one row per call, over a
 * JDBC connection supplied by the caller. For each kind of file there is a validate method and a
 * store method. The validate method checks the row's required fields and answers "OK" or "01". The
 * store method switches on TIPOLOGIA_OPERAZIONE ("C", "M", "E") and answers "00" or a two-digit
 * error code. The store methods write DO_TEMPLATE_CATALOG, DO_REPORT_CATALOG, its service bridge
 * table, DO_REPORT_FILE and DO_BLOB_FILE, and take new ids from FileParser.getSequenceValue. No
 * method here commits or rolls back, so transaction handling stays with whoever owns the
 * connection.
 */
package it.telecom.convergenzatop.parser;

import it.telecom.convergenzatop.parser.conf.ConfigurationReader;
import it.telecom.convergenzatop.parser.listener.DirectoryListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.sf.flatpack.DataSet;

import org.apache.log4j.Logger;

/**
 * Holds only static members, so callers use it without an instance. The static fields below are
 * built once, when the class is loaded.
 */
public class Utils {

	/**
	 * Shared by every method. Debug messages trace which branch a row took, and error messages
	 * carry the numeric code that is then returned.
	 */
	protected static Logger log = Logger.getLogger(Utils.class);

	/**
	 * Built at class load and handed to the DirectoryListener below; in this class it has no other
	 * use. A failure in either constructor surfaces as ExceptionInInitializerError on the first
	 * use of Utils.
	 */
	static ConfigurationReader cr = new ConfigurationReader();

	/**
	 * Supplies the repository directory that repositoryFile reads each time a physical file name
	 * is resolved; that is its only use in this class.
	 */
	static DirectoryListener dl = new DirectoryListener(cr);

	/**
	 * Stores one detail row of the periodic report file. "C" upserts the template by NOME_REPORT,
	 * then upserts the report catalog by template, client and contract; insertion is allowed only
	 * after DLR validation. It then stores the physical file as a blob and adds a DO_REPORT_FILE
	 * row. Returns "00" on success, "02" for a missing file, "07" for an "M" target that is
	 * absent, "03" for an unknown operation, or a DLR code. Writes made before an early return or exception are not undone here.
	 */
	public static String storeReportisticaPeriodica(DataSet ds,
			Connection con) throws Exception {

		// Every date field in these rows is parsed with this 14-digit pattern: four digits for the
		// year, then two each for month, day, hour, minute and second. A new formatter is made per
		// call because SimpleDateFormat keeps mutable state. It is lenient by default, so an
		// out-of-range part rolls over rather than failing, while text that does not fit throws
		// ParseException out of the method.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

		// Declared up front because they are used across branches. pstmtReportFile is assigned
		// twice: first for the blob insert, then for the DO_REPORT_FILE insert.
		PreparedStatement pstmtTemplateCatalog = null;
		PreparedStatement pstmtReportCatalog = null;
		PreparedStatement pstmtReportFile = null;

		// Only "C" stores a physical file. "M" updates template and catalog rows that must already
		// exist, and "E" writes nothing and returns "00". The constant sits on the left of equals,
		// so a null operation code falls through to "03" instead of throwing.
		if ("C".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
			// query per leggere id template
			StringBuffer queryFindTemplate = new StringBuffer(
					"SELECT ID_TEMPLATE_CATALOG FROM DO_TEMPLATE_CATALOG where NOME_REPORT = ?");

			// Filled by one of the two branches below, either with the id found for NOME_REPORT or
			// with a fresh sequence value. The catalog lookup that follows needs it in both cases.
			Long idTemplateCatalog = null;

			// prepared statement to verify if template already exists
			pstmtTemplateCatalog = con.prepareStatement(queryFindTemplate
					.toString());
			// NOME_REPORT is the only key used to find a template. next() is called once, so if
			// several rows shared a name only the first returned row would be used.
			pstmtTemplateCatalog.setString(1, ds.getString("NOME_REPORT"));
			ResultSet resultQuery = pstmtTemplateCatalog.executeQuery();

			/* Section to verify if template is already present */
			// if true the template is already present and gets updated,
			// otherwise a new one is inserted
			if (resultQuery.next()) {
				// the template already exist
				log.debug("il template esiste già, Update Template Catalog");

				// get the id of the template from the result set
				idTemplateCatalog = resultQuery
						.getLong("ID_TEMPLATE_CATALOG");

				// DATA becomes DATA_MODIFICA here and DATA_CREAZIONE in the insert branch. A
				// template's timestamps therefore come from the file, not from the clock.
				Timestamp data = new Timestamp(df.parse(
                        ds.getString("DATA")).getTime());

				// Eleven placeholders: ten SET columns plus the key. NOME_REPORT and DESCRIZIONE
				// are not among the SET columns, so an existing template keeps its name and
				// description. The bind positions below must follow this column order.
				StringBuffer queryTemplateUpdate = new StringBuffer(
						"UPDATE DO_TEMPLATE_CATALOG SET "
								+ "ID_FONTE_REPORT = ?, "
								+ "PERIODICITA = ?, "
								+ "PIATTAFORMA_EROGANTE = ?, "
								+ "DATA_MODIFICA = ?, "
								+ "TIPOLOGIA_REPORT = ?, "
								+ "FLAG_PUBBLICAZIONE_AUTOMATICA = ?, "
								+ "ID_TEMPLATE_ESTERNO = ?, "
								+ "NUMERO_GIORNI_PREAPPROVAZIONE = ?, "
								+ "GIORNO_PUBB_CONTRATTUALIZZATO = ?,  "
								+ "TIPOLOGIA_GIORNO = ? "
								+ "WHERE ID_TEMPLATE_CATALOG = ?");

				PreparedStatement pstmtTemplateUpdate = con
						.prepareStatement(queryTemplateUpdate.toString());
				pstmtTemplateUpdate.setString(1, ds
						.getString("ID_FONTE_REPORT"));
				pstmtTemplateUpdate.setString(2, ds.getString("PERIODICITA"));
				pstmtTemplateUpdate.setString(3, ds
						.getString("PIATTAFORMA_EROGANTE"));
				pstmtTemplateUpdate.setTimestamp(4, data);
				pstmtTemplateUpdate.setString(5, ds
						.getString("TIPOLOGIA_REPORT"));
				// Input field FLAG_PUBBLICAZIONE feeds column FLAG_PUBBLICAZIONE_AUTOMATICA, and
				// every table in this class uses the same mapping.
				pstmtTemplateUpdate.setString(6, ds
						.getString("FLAG_PUBBLICAZIONE"));
				// This file names the fields ID_TEMPLATE_ESTERNO and NUMERO_GIORNO_PREAPPROVAZIONE
				// (singular GIORNO). storeTemplate reads ID_TEMPLATE_CATALOG_ESTERNO and
				// NUMERO_GIORNI_PREAPPROVAZIONE for the same columns.
				pstmtTemplateUpdate.setInt(7, ds.getInt("ID_TEMPLATE_ESTERNO"));
				pstmtTemplateUpdate.setInt(8, ds
						.getInt("NUMERO_GIORNO_PREAPPROVAZIONE"));
				// The contractual publication day is stored as text in the shortened column
				// GIORNO_PUBB_CONTRATTUALIZZATO.
				pstmtTemplateUpdate.setString(9, ds
						.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO"));
				pstmtTemplateUpdate.setString(10, ds
						.getString("TIPOLOGIA_GIORNO"));
				pstmtTemplateUpdate.setLong(11,
                        idTemplateCatalog);

				// The count of changed rows is not checked; the key was read from the table just
				// above.
				pstmtTemplateUpdate.execute();
				pstmtTemplateUpdate.close();
				// Closing the lookup statement also closes its result set, as JDBC does for a
				// statement's current result. The insert branch does the same.
				pstmtTemplateCatalog.close();
			} else {
				// the template not exist
				log
						.debug("il template non esiste, creazione nuovo Template Catalog");

				StringBuffer queryTemplateInsert = new StringBuffer(
						"INSERT INTO DO_TEMPLATE_CATALOG "
								+ "(ID_TEMPLATE_CATALOG, "
								+ "NOME_REPORT, "
								+ "DESCRIZIONE, "
								+ "ID_FONTE_REPORT, "
								+ "PERIODICITA, "
								+ "PIATTAFORMA_EROGANTE, "
								+ "DATA_CREAZIONE, "
								+ "TIPOLOGIA_REPORT,"
								+ "FLAG_PUBBLICAZIONE_AUTOMATICA, "
								+ "ID_TEMPLATE_ESTERNO, "
								+ "NUMERO_GIORNI_PREAPPROVAZIONE, "
								+ "GIORNO_PUBB_CONTRATTUALIZZATO, "
								+ "TIPOLOGIA_GIORNO) "
								+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

				PreparedStatement pstmtTemplateInsert = con
						.prepareStatement(queryTemplateInsert.toString());
				// The new template id comes from FileParser.getSequenceValue, the same source this
				// class uses for catalog, blob and file ids.
				idTemplateCatalog = FileParser.getSequenceValue(con);
				pstmtTemplateInsert.setLong(1, idTemplateCatalog);
				pstmtTemplateInsert.setString(2, ds.getString("NOME_REPORT"));
				pstmtTemplateInsert.setString(3, ds.getString("DESCRIZIONE"));
				pstmtTemplateInsert.setString(4, ds.getString("ID_FONTE_REPORT"));
				pstmtTemplateInsert.setString(5, ds.getString("PERIODICITA"));
				pstmtTemplateInsert.setString(6, ds
						.getString("PIATTAFORMA_EROGANTE"));
				// The same DATA value is parsed again, this time as the creation timestamp.
				pstmtTemplateInsert.setTimestamp(7, new Timestamp(df.parse(
						ds.getString("DATA")).getTime()));
				pstmtTemplateInsert.setString(8, ds
						.getString("TIPOLOGIA_REPORT"));
				pstmtTemplateInsert.setString(9, ds.getString("FLAG_PUBBLICAZIONE"));
				pstmtTemplateInsert.setInt(10, ds.getInt("ID_TEMPLATE_ESTERNO"));
				pstmtTemplateInsert.setInt(11, ds
						.getInt("NUMERO_GIORNO_PREAPPROVAZIONE"));
				pstmtTemplateInsert.setString(12, ds
						.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO"));
				pstmtTemplateInsert.setString(13, ds.getString("TIPOLOGIA_GIORNO"));
				pstmtTemplateInsert.execute();
				pstmtTemplateInsert.close();
				pstmtTemplateCatalog.close();
			}

			// if is present the report catalog script will update it,
			// otherwise, additional check will done: validate dlr. in case of
			// positive check the report catalog will inserted, otherwise the
			// error code of the validation will returned

			// query per leggere id report catalog
			StringBuffer queryFindReport = new StringBuffer(
					"SELECT ID_REPORT_CATALOG FROM DO_REPORT_CATALOG WHERE ID_TEMPLATE_CATALOG = ? AND ID_CLIENTE = ? AND ID_CONTRATTO = ?");
			// Set either from the lookup or from a new sequence value. It becomes the foreign key
			// of both the bridge row and the DO_REPORT_FILE row inserted later.
			Long idReportCatalog = null;

			// prepared statement to verify if report catalog already exists
			pstmtReportCatalog = con.prepareStatement(queryFindReport
        .toString());
			// A catalog is identified by three values: the template id, ID_CLIENTE and
			// CODICE_CONTRATTO, the last stored in column ID_CONTRATTO. For example, two rows with
			// the same report name and client but different contracts produce two catalogs under
			// one template.
			pstmtReportCatalog.setLong(1, idTemplateCatalog);
			pstmtReportCatalog.setString(2, ds.getString("ID_CLIENTE"));
			pstmtReportCatalog.setString(3, ds.getString("CODICE_CONTRATTO"));
			ResultSet resultReportQuery = pstmtReportCatalog.executeQuery();

			// An existing catalog is updated with no DLR check, while a new catalog must first
			// pass validateDataDlr. A template written above stays in place in either case.
			if (resultReportQuery.next()) {
				// the report catalog already exist
				log.debug("il report catalog esiste già, Update Report Catalog");

				// get the id of the report catalog from the result set
				idReportCatalog = resultReportQuery
						            .getLong("ID_REPORT_CATALOG");

				// Fourteen placeholders: thirteen SET columns plus the key. ID_CLIENTE,
				// ID_CONTRATTO and ID_TEMPLATE_CATALOG form the lookup and are not rewritten.
				StringBuffer queryReportUpdate = new StringBuffer(
						"UPDATE DO_REPORT_CATALOG SET "
								+ "DESCRIZIONE = ?, "
								+ "GIORNO_PUBB_CONTRATTUALIZZATO = ?, "
								+ "TIPOLOGIA_GIORNO = ?, "
								+ "FLAG_PUBBLICAZIONE_AUTOMATICA = ?, "
								+ "DATA_MODIFICA = ?, "
								+ "FLAG_IMPORT = ?, "
								+ "ID_SERVIZIO_GESTITO = ?, "
								+ "START_DATE = ?, "
								+ "END_DATE = ?, "
								+ "NUMERO_MESI_ARCHIVIAZIONE = ?, "
								+ "NUMERO_MESI_SVECCHIAMENTO = ?, "
								+ "ID_REPORT_CATALOG_ESTERNO = ?, "
								+ "NUMERO_GIORNI_PREAPPROVAZIONE = ? "
								+ "WHERE ID_REPORT_CATALOG = ?");

				PreparedStatement pstmtReportUpdate = con
						.prepareStatement(queryReportUpdate.toString());
				pstmtReportUpdate.setString(1, ds.getString("DESCRIZIONE"));
				pstmtReportUpdate
						.setString(2, ds
								.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO"));
				pstmtReportUpdate.setString(3, ds
						.getString("TIPOLOGIA_GIORNO"));
				pstmtReportUpdate.setString(4, ds
						.getString("FLAG_PUBBLICAZIONE"));
				pstmtReportUpdate.setTimestamp(5, new Timestamp(df.parse(ds
						.getString("DATA")).getTime()));
				// FLAG_IMPORT is always "SI" for rows written from a file. Every catalog insert
				// and update in this class sets it the same way.
				pstmtReportUpdate.setString(6, "SI");
				// The offer profile text goes to ID_SERVIZIO_GESTITO. OFFERTA, by contrast, is
				// used as the numeric service id in the bridge table.
				pstmtReportUpdate.setString(7, ds
						.getString("PROFILO_OFFERTA"));
				// START_DATE and END_DATE use the same 14-digit pattern as DATA. An empty value
				// makes parse throw ParseException, which the periodic validator prevents by
				// requiring both fields.
				pstmtReportUpdate.setTimestamp(8, new Timestamp(df.parse(ds
						.getString("START_DATE")).getTime()));
				pstmtReportUpdate.setTimestamp(9, new Timestamp(df.parse(ds
						.getString("END_DATE")).getTime()));
				pstmtReportUpdate.setInt(10, ds
						.getInt("NUMERO_MESI_ARCHIVIAZIONE"));
				pstmtReportUpdate.setInt(11, ds
						.getInt("NUMERO_MESI_SVECCHIAMENTO"));
				pstmtReportUpdate.setInt(12, ds
						.getInt("ID_REPORT_CATALOG_ESTERNO"));
				pstmtReportUpdate
						.setInt(13, ds
								.getInt("NUMERO_GIORNO_PREAPPROVAZIONE"));
				pstmtReportUpdate.setLong(14, idReportCatalog);

				pstmtReportUpdate.execute();
				pstmtReportUpdate.close();

				// RELATIONSHIP BETWEEN REPORT CATALOG AND SRV CONTR.
				// verificare se una combinazione
				// del genere esiste già, in caso contrario inserirla
				PreparedStatement pstmtReportUpdateServ = con
						.prepareStatement("SELECT * FROM DO_REPORT_CATALOG_HAS_SRVCNT WHERE FK_ID_REPORT_CATALOG = ? AND FK_ID_SERVIZIO_CONTR = ?");
				// The pair (catalog id, OFFERTA) is looked up first, so an updated catalog gains
				// the link only once. Long.parseLong throws NumberFormatException on a non-numeric
				// OFFERTA, and by then the catalog update has already run.
				pstmtReportUpdateServ.setLong(1, idReportCatalog);
				pstmtReportUpdateServ.setLong(2, Long.parseLong(ds.getString("OFFERTA")));
				ResultSet rsServContr = pstmtReportUpdateServ.executeQuery();
				// se non esiste fare insert in DO_REPORT_CATALOG_HAS_SRVCNT
				if (!rsServContr.next()) {
					PreparedStatement pstmtReportInsertServ = con
							.prepareStatement("INSERT INTO DO_REPORT_CATALOG_HAS_SRVCNT (FK_ID_REPORT_CATALOG, FK_ID_SERVIZIO_CONTR) VALUES (?, ?)");
					pstmtReportInsertServ.setLong(1, idReportCatalog);
					pstmtReportInsertServ.setLong(2, Long.parseLong(ds.getString("OFFERTA")));
					pstmtReportInsertServ.execute();
					pstmtReportInsertServ.close();

				}

				rsServContr.close();
				pstmtReportUpdateServ.close();
				pstmtReportCatalog.close();
			} else {
				// the report catalog not exist, inserting it
				log
						.debug("il report catalog non esiste, Insert Report Catalog");

				// Before a new catalog is created, the client, the contract and the offer must all
				// appear in the DLR lookup tables. On failure the template write above has already
				// been done.
				String resultDlr = validateDataDlr(con, ds.getString("ID_CLIENTE"),
						ds.getString("CODICE_CONTRATTO"), ds.getString("OFFERTA"));

				// if no errors occurs, add the row in DO_REPORT_CATALOG
				if ("OK".equals(resultDlr)) {
					// The id is drawn only after validation passed, so a rejected row takes no
					// catalog id.
					idReportCatalog = FileParser
							.getSequenceValue(con);
					// Seventeen columns. The report name is not repeated here; the link to the
					// template is the id bound in position 2.
					StringBuffer queryReportCatalog = new StringBuffer(
							"INSERT INTO DO_REPORT_CATALOG"
									+ "("
                  + "ID_REPORT_CATALOG, "
									+ "ID_TEMPLATE_CATALOG, "
									+ "DESCRIZIONE, "
									+ "ID_CLIENTE, "
									+ "ID_CONTRATTO, "
									+ " GIORNO_PUBB_CONTRATTUALIZZATO, "
									+ "TIPOLOGIA_GIORNO, "
									+ "FLAG_PUBBLICAZIONE_AUTOMATICA, "
									+ "DATA_CREAZIONE, "
									+ "FLAG_IMPORT, "
									+ " ID_SERVIZIO_GESTITO, "
									+ "START_DATE, "
									+ "END_DATE, "
									+ "NUMERO_MESI_ARCHIVIAZIONE, "
									+ "NUMERO_MESI_SVECCHIAMENTO,  "
									+ "ID_REPORT_CATALOG_ESTERNO, "
									+ "NUMERO_GIORNI_PREAPPROVAZIONE"
									+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

					PreparedStatement pstmtReportInsert = con
							.prepareStatement(queryReportCatalog.toString());
					pstmtReportInsert.setLong(1, idReportCatalog);
					pstmtReportInsert.setLong(2, idTemplateCatalog);
					pstmtReportInsert.setString(3, ds.getString("DESCRIZIONE"));
					pstmtReportInsert.setString(4, ds.getString("ID_CLIENTE"));
					pstmtReportInsert.setString(5, ds.getString("CODICE_CONTRATTO"));
					pstmtReportInsert.setString(6, ds
							.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO"));
					pstmtReportInsert.setString(7, ds
							.getString("TIPOLOGIA_GIORNO"));
					pstmtReportInsert.setString(8, ds
							.getString("FLAG_PUBBLICAZIONE"));
					pstmtReportInsert.setTimestamp(9, new Timestamp(df.parse(ds
							.getString("DATA")).getTime()));
					pstmtReportInsert.setString(10, "SI");
					// On insert, ID_SERVIZIO_GESTITO also takes PROFILO_OFFERTA, matching the
					// update branch.
					pstmtReportInsert.setString(11,ds.getString("PROFILO_OFFERTA"));
					pstmtReportInsert.setTimestamp(12, new Timestamp(df.parse(ds
							.getString("START_DATE")).getTime()));
					pstmtReportInsert.setTimestamp(13, new Timestamp(df.parse(ds
							.getString("END_DATE")).getTime()));
					pstmtReportInsert.setInt(14, ds
							.getInt("NUMERO_MESI_ARCHIVIAZIONE"));
					pstmtReportInsert.setInt(15, ds
							.getInt("NUMERO_MESI_SVECCHIAMENTO"));
					pstmtReportInsert.setInt(16, ds
							.getInt("ID_REPORT_CATALOG_ESTERNO"));
					pstmtReportInsert.setInt(17, ds
							.getInt("NUMERO_GIORNO_PREAPPROVAZIONE"));
					pstmtReportInsert.execute();
					pstmtReportInsert.close();

					// INSERT RELATIONSHIP BETWEEN REPORT CATALOG AND SRV CONTR.
					// (TABLE
					// BRIDGE)
					PreparedStatement pstmtReportInsertServ = con
							.prepareStatement("INSERT INTO DO_REPORT_CATALOG_HAS_SRVCNT (FK_ID_REPORT_CATALOG, FK_ID_SERVIZIO_CONTR) VALUES (?, ?)");
					// The catalog row was inserted just above, so the link is written without
					// first looking for the pair.
					pstmtReportInsertServ.setLong(1, idReportCatalog);
					pstmtReportInsertServ.setLong(2, Long.parseLong(ds.getString("OFFERTA")));
					pstmtReportInsertServ.execute();
					pstmtReportInsertServ.close();

					pstmtReportCatalog.close();
				} else {
					pstmtReportCatalog.close();
					// The DLR code ("04", "05" or "06") is returned unchanged. The template write
					// made earlier in this call remains.
					return resultDlr;
				}

			}

			// inserting the BLOB file
			StringBuffer queryInsertBlobFile = new StringBuffer(
					"INSERT INTO DO_BLOB_FILE (ID_BLOB_FILE, BLOB_FILE) VALUES (? , ?)");
			// The blob and file rows written below both belong to the catalog id found or created
			// above.
			long idBlobFile = FileParser.getSequenceValue(con);
			File file = null;
			FileInputStream fis = null;

			try {
				// repositoryFile throws FileNotFoundException for a name that resolves outside the
				// repository directory, and FileInputStream throws it for a file that does not
				// exist. Both become "02", while the template and catalog writes made above stay
				// in place.
				file = repositoryFile(ds.getString("NOME_REPORT_FILE_FISICO"));
				fis = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				log
						.error("File non presente nella directory, codice errore 02",
								e);
				return "02";
			}

			pstmtReportFile = con.prepareStatement(queryInsertBlobFile
					.toString());
			pstmtReportFile.setLong(1, idBlobFile);
			// The length argument is an int, so the stored file must be smaller than 2,147,483,648
			// bytes.
			pstmtReportFile.setBinaryStream(2, fis, (int) (file.length()));

			// The finally closes both the statement and the stream even when the insert throws;
			// the exception still reaches the caller.
			try {
				pstmtReportFile.executeUpdate();
			} finally {
				pstmtReportFile.close();
				fis.close();
			}

			// INSERT INTO REPORT FILE TABLE
			StringBuffer queryReportFile = new StringBuffer(
					"INSERT INTO DO_REPORT_FILE"
							+ "(ID_REPORT_FILE, "
							+ "ID_REPORT_CATALOG, "
							+ "NOME_REPORT_FILE_FISICO, "
							+ "ESTENSIONE_REPORT, "
							+ "DATA_IMPORT_CREAZIONE, "
							+ "DATA_PUBB_CONTRATTUALIZZATA, "
							+ "DATA_APPROVAZIONE, "
							+ "RESPONSABILE_APPROVATORE, "
							+ "DATA_PRODUZIONE_REPORT, "
							+ "STATO_REPORT, "
							+ "DATA_REPORT_DA, "
							+ "DATA_REPORT_A, "
							+ "TIPO_SALVATAGGIO, "
							+ "ID_REPORT_FILE_ESTERNO, "
							+ "FLAG_PUBBLICAZIONE_AUTOMATICA, "
							+ "ID_BLOB_FILE) VALUES "
							+ "( ?, ?, ?, ?, ?, ?, ?, ?, ?,"
							+ " ?, ?, ?, ?, ?, ?, ?)");

			// The same variable is reused for the file row; the blob statement was already closed
			// in the finally above.
			pstmtReportFile = con.prepareStatement(queryReportFile.toString());
			long idReportFile = FileParser.getSequenceValue(con);
			pstmtReportFile.setLong(1, idReportFile);
			pstmtReportFile.setLong(2, idReportCatalog);
			pstmtReportFile.setString(3, ds.getString("NOME_REPORT_FILE_FISICO"));
			pstmtReportFile.setString(4, ds.getString("ESTENSIONE_REPORT"));
			// The import time and the contractual publication date both take the current clock,
			// not values from the row.
			pstmtReportFile.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			pstmtReportFile.setTimestamp(6, new Timestamp(System.currentTimeMillis()));

      // DATA_APPROVAZIONE is optional: an empty string binds SQL NULL, and any other value is
      // parsed with the same pattern. The field must be non-null, because equals is called on it
      // directly.
      pstmtReportFile.setTimestamp(7, 	(!(ds.getString("DATA_APPROVAZIONE")).equals("")) ? new Timestamp(df.parse(ds.getString("DATA_APPROVAZIONE")).getTime()) : null);
			pstmtReportFile.setString(8, ds.getString("RESPONSABILE_APPROVATORE"));
			pstmtReportFile.setTimestamp(9, new Timestamp(df.parse(ds
					.getString("DATA_PRODUZIONE_REPORT")).getTime()));
			pstmtReportFile.setString(10, ds.getString("STATO_REPORT"));
			pstmtReportFile.setTimestamp(11, new Timestamp(df.parse(ds
					.getString("DATA_REPORT_DA")).getTime()));
			pstmtReportFile.setTimestamp(12, new Timestamp(df.parse(ds
					.getString("DATA_REPORT_A")).getTime()));
			// TIPO_SALVATAGGIO comes from the row here, whereas storeFile writes the constant
			// "STANDARD".
			pstmtReportFile.setString(13, ds.getString("TIPO_SALVATAGGIO"));
			pstmtReportFile.setInt(14, ds.getInt("ID_REPORT_FILE_ESTERNO"));
			pstmtReportFile.setString(15, ds.getString("FLAG_PUBBLICAZIONE"));
			pstmtReportFile.setLong(16, idBlobFile);

			// On success, control falls through to the final "00".
			pstmtReportFile.execute();
			pstmtReportFile.close();

		} else if ("M".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
			// query per leggere id template
			StringBuffer queryFindTemplate = new StringBuffer(
					"SELECT ID_TEMPLATE_CATALOG FROM DO_TEMPLATE_CATALOG where NOME_REPORT = ?");

			// The "M" branch repeats the "C" lookups but treats any missing row as error "07"
			// instead of creating it. No DLR check, blob or DO_REPORT_FILE write happens on this
			// path.
			Long idTemplateCatalog = null;

			// prepared statement to verify if template already exists
			pstmtTemplateCatalog = con.prepareStatement(queryFindTemplate.toString());
			pstmtTemplateCatalog.setString(1, ds.getString("NOME_REPORT"));
			ResultSet resultQuery = pstmtTemplateCatalog.executeQuery();

			/* Section to verify if template is already present */
			// if true the template is already present and gets updated,
			// otherwise error code 07 is returned
			if (resultQuery.next()) {
				// the template already exist
				log.debug("il template esiste già, Update Template Catalog");

				// get the id of the template from the result set
				idTemplateCatalog = resultQuery
						            .getLong("ID_TEMPLATE_CATALOG");

				// The same template update as in the "C" branch, with the same eleven parameters
				// in the same order.
				Timestamp data = new Timestamp(df.parse(
                        ds.getString("DATA")).getTime());

				StringBuffer queryMTemplateUpdate = new StringBuffer(
						"UPDATE DO_TEMPLATE_CATALOG SET "
								+ "ID_FONTE_REPORT = ?, "
								+ "PERIODICITA = ?, "
								+ "PIATTAFORMA_EROGANTE = ?, "
								+ "DATA_MODIFICA = ?, "
								+ "TIPOLOGIA_REPORT = ?, "
								+ "FLAG_PUBBLICAZIONE_AUTOMATICA = ?, "
								+ "ID_TEMPLATE_ESTERNO = ?, "
								+ "NUMERO_GIORNI_PREAPPROVAZIONE = ?, "
								+ "GIORNO_PUBB_CONTRATTUALIZZATO = ?,  "
								+ "TIPOLOGIA_GIORNO = ? "
								+ "WHERE ID_TEMPLATE_CATALOG = ?");

				PreparedStatement pstmtMTemplateUpdate = con.prepareStatement(queryMTemplateUpdate.toString());
				pstmtMTemplateUpdate.setString(1, ds.getString("ID_FONTE_REPORT"));
				pstmtMTemplateUpdate.setString(2, ds.getString("PERIODICITA"));
				pstmtMTemplateUpdate.setString(3, ds	.getString("PIATTAFORMA_EROGANTE"));
				pstmtMTemplateUpdate.setTimestamp(4, data);
				pstmtMTemplateUpdate.setString(5, ds.getString("TIPOLOGIA_REPORT"));
				pstmtMTemplateUpdate.setString(6, ds.getString("FLAG_PUBBLICAZIONE"));
				pstmtMTemplateUpdate.setInt(7, ds.getInt("ID_TEMPLATE_ESTERNO"));
				pstmtMTemplateUpdate.setInt(8, ds.getInt("NUMERO_GIORNO_PREAPPROVAZIONE"));
				pstmtMTemplateUpdate.setString(9, ds.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO"));
				pstmtMTemplateUpdate.setString(10, ds.getString("TIPOLOGIA_GIORNO"));
				pstmtMTemplateUpdate.setLong(11, idTemplateCatalog);

        pstmtMTemplateUpdate.execute();
        pstmtMTemplateUpdate.close();
        pstmtTemplateCatalog.close();

			} else {
				// the template not exist
				log.error("Errore, il template catalog ricercato non esiste, codice errore 07 ");
				pstmtTemplateCatalog.close();
				// Nothing has been written yet when this code is returned.
				return "07";
			}

			// if is present the report catalog script will update it,
			// otherwise error code 07 will returned

			// query per leggere id report catalog
			StringBuffer queryFindReport = new StringBuffer("SELECT ID_REPORT_CATALOG FROM DO_REPORT_CATALOG WHERE ID_TEMPLATE_CATALOG = ? AND ID_CLIENTE = ? AND ID_CONTRATTO = ?");
			// A missing catalog also returns "07", but only after the template update above has
			// run.
			Long idReportCatalog = null;

			// prepared statement to verify if report catalog already exists
			pstmtReportCatalog = con.prepareStatement(queryFindReport.toString());
			pstmtReportCatalog.setLong(1, idTemplateCatalog);
			pstmtReportCatalog.setString(2, ds.getString("ID_CLIENTE"));
			pstmtReportCatalog.setString(3, ds.getString("CODICE_CONTRATTO"));
			ResultSet resultReportQuery = pstmtReportCatalog.executeQuery();

			if (resultReportQuery.next()) {
				// the report catalog already exist
				log.debug("il report catalog esiste già, Update Report Catalog");

				// get the id of the report catalog from the result set
				idReportCatalog = resultReportQuery
						            .getLong("ID_REPORT_CATALOG");

        // The same fourteen-placeholder update as in the "C" branch; keep the two in step if a
        // column changes.
        StringBuffer queryReportUpdate = new StringBuffer(
            "UPDATE DO_REPORT_CATALOG SET "
            + "DESCRIZIONE = ?, "
            + "GIORNO_PUBB_CONTRATTUALIZZATO = ?, "
            + "TIPOLOGIA_GIORNO = ?, "
            + "FLAG_PUBBLICAZIONE_AUTOMATICA = ?, "
            + "DATA_MODIFICA = ?, "
            + "FLAG_IMPORT = ?, "
            + "ID_SERVIZIO_GESTITO = ?, "
            + "START_DATE = ?, "
            + "END_DATE = ?, "
            + "NUMERO_MESI_ARCHIVIAZIONE = ?, "
            + "NUMERO_MESI_SVECCHIAMENTO = ?, "
            + "ID_REPORT_CATALOG_ESTERNO = ?, "
            + "NUMERO_GIORNI_PREAPPROVAZIONE = ? "
            + "WHERE ID_REPORT_CATALOG = ?");

        PreparedStatement pstmtReportUpdate = con
            .prepareStatement(queryReportUpdate.toString());
				pstmtReportUpdate.setString(1, ds.getString("DESCRIZIONE"));
				pstmtReportUpdate.setString(2, ds.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO"));
				pstmtReportUpdate.setString(3, ds.getString("TIPOLOGIA_GIORNO"));
				pstmtReportUpdate.setString(4, ds.getString("FLAG_PUBBLICAZIONE"));
				pstmtReportUpdate.setTimestamp(5, new Timestamp(df.parse(ds.getString("DATA")).getTime()));
        pstmtReportUpdate.setString(6, "SI");				
        pstmtReportUpdate.setString(7, ds.getString("PROFILO_OFFERTA"));
				pstmtReportUpdate.setTimestamp(8, new Timestamp(df.parse(ds.getString("START_DATE")).getTime()));
				pstmtReportUpdate.setTimestamp(9, new Timestamp(df.parse(ds.getString("END_DATE")).getTime()));
				pstmtReportUpdate.setInt(10, ds.getInt("NUMERO_MESI_ARCHIVIAZIONE"));
				pstmtReportUpdate.setInt(11, ds.getInt("NUMERO_MESI_SVECCHIAMENTO"));
				pstmtReportUpdate.setInt(12, ds.getInt("ID_REPORT_CATALOG_ESTERNO"));
				pstmtReportUpdate.setInt(13, ds.getInt("NUMERO_GIORNO_PREAPPROVAZIONE"));
				pstmtReportUpdate.setLong(14, idReportCatalog);

				pstmtReportUpdate.execute();
				pstmtReportUpdate.close();

				// RELATIONSHIP BETWEEN REPORT CATALOG AND SRV CONTR.
				// verificare se una combinazione
				// del genere esiste già, in caso contrario inserirla
				PreparedStatement pstmtReportUpdateServ = con
						.prepareStatement("SELECT * FROM DO_REPORT_CATALOG_HAS_SRVCNT WHERE FK_ID_REPORT_CATALOG = ? AND FK_ID_SERVIZIO_CONTR = ?");
				pstmtReportUpdateServ.setLong(1, idReportCatalog);
				// As in "C", the pair is looked up first so the bridge link is not duplicated.
				pstmtReportUpdateServ.setLong(2, Long.parseLong(ds.getString("OFFERTA")));
				ResultSet rsServContr = pstmtReportUpdateServ.executeQuery();
				// se non esiste fare insert in DO_REPORT_CATALOG_HAS_SRVCNT
				if (!rsServContr.next()) {
					PreparedStatement pstmtReportInsertServ = con
							.prepareStatement("INSERT INTO DO_REPORT_CATALOG_HAS_SRVCNT (FK_ID_REPORT_CATALOG, FK_ID_SERVIZIO_CONTR) VALUES (?, ?)");
					pstmtReportInsertServ.setLong(1, idReportCatalog);
					pstmtReportInsertServ.setLong(2, Long.parseLong(ds.getString("OFFERTA")));
					pstmtReportInsertServ.execute();
					pstmtReportInsertServ.close();
				}

				rsServContr.close();
				pstmtReportUpdateServ.close();
  			pstmtReportCatalog.close();
			} else {
				// the report catalog not exist
				log.error("il report catalog non esiste, CODICE ERRORE 07");
				pstmtReportCatalog.close();
				return "07";

			}
			
		} else if ("E".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
			// no deletion is performed for operation 'E'
			log.debug("Status Delete query : ");
		} else {
			// An unrecognised operation type returns "03", as in storeTemplate and storeItem.
			log.error("Errore: tipologia di operazione non corretta");
			return "03";
		}

		// Reached by "C" after the file row is inserted, by "M" after both updates, and by "E"
		// without any write.
		return "00";
	}

	/**
	 * Resolves a name from the row against the repository directory and rejects any result outside
	 * it. Base and name are joined by plain concatenation, so the directory string must end with a
	 * separator for a bare name to land inside it. getCanonicalFile removes "." and ".." parts and
	 * resolves links before the prefix test. For example, with base "/srv/repo/" the name "a.pdf"
	 * gives "/srv/repo/a.pdf", which starts with "/srv/repo/" and is returned. The name "../x"
	 * gives "/srv/x", which throws FileNotFoundException, and the callers turn that into "02".
	 */
	private static File repositoryFile(String name) throws Exception {
		String base = dl.getRepositoryDirectory();
		File file = new File(base + name).getCanonicalFile();
		// Appending "x" and taking the parent yields the directory itself when base ends in a
		// separator: "/srv/repo/x" has parent "/srv/repo". Without a trailing separator,
		// "/srv/repo" plus "x" is "/srv/repox", whose parent is "/srv", so the check would run
		// against the enclosing directory.
		String basePath = new File(base + "x").getAbsoluteFile().getParentFile()
				.getCanonicalPath();
		// The separator is appended so that a sibling such as "/srv/repository2" cannot pass a
		// prefix test for "/srv/repo". A root path already ends with a separator and is left as it
		// is.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!file.getPath().startsWith(prefix)) {
			throw new FileNotFoundException(name);
		}
		return file;
	}

	/**
	 * Checks, in this order, that the client, the contract and the contracted service each exist
	 * by ID in TMP_DO_CLIENTE, TMP_DO_CONTRATTO and TMP_DO_SERVIZIO_CONTRATTUALIZ. It stops at the
	 * first miss and returns "04", "05" or "06"; only when all three are found does it return
	 * "OK". For example, a known client with an unknown contract returns "05", and the service
	 * table is never queried. The method only reads.
	 */
	private static String validateDataDlr(Connection con, String cliente, String contratto, 
	    String servizioContrattualizzato) throws SQLException, InstantiationException, 
	      IllegalAccessException, ClassNotFoundException {

	      StringBuffer queryCliente = new StringBuffer("SELECT ID FROM TMP_DO_CLIENTE WHERE ID = ?");
	      StringBuffer queryContratto = new StringBuffer("SELECT ID FROM TMP_DO_CONTRATTO WHERE ID = ?");
	      StringBuffer queryServizioContrattualizzato = new StringBuffer("SELECT ID FROM TMP_DO_SERVIZIO_CONTRATTUALIZ WHERE ID = ?");
        
	      // Client and contract are bound as strings. Each statement and its result set are closed
	      // before the next query is prepared.
	      PreparedStatement pstmtDlrCliente = con.prepareStatement(queryCliente.toString());
        pstmtDlrCliente.setString(1, cliente);
        ResultSet rsCliente = pstmtDlrCliente.executeQuery();
        if (rsCliente.next()) {
          // Cliente esistente
          
          log.debug("Il cliente esiste nel DLR");
          
          rsCliente.close();
          pstmtDlrCliente.close();
          
          PreparedStatement pstmtDlrContratto = con.prepareStatement(queryContratto.toString());
          pstmtDlrContratto.setString(1, contratto);
          ResultSet rsContratto = pstmtDlrContratto.executeQuery();
          if (rsContratto.next()) {
              // Contratto esistente
              log.debug("Il contratto esiste nel DLR");
              
              rsContratto.close();
              pstmtDlrContratto.close();
              
              PreparedStatement pstmtDlrServizioContrattualizzato = con.prepareStatement(queryServizioContrattualizzato.toString());
              // The service id is bound as an int, so it must be a decimal that fits an int.
              // Otherwise Integer.parseInt throws NumberFormatException, which is unchecked and
              // not among the declared exceptions, so it propagates. The store methods later parse
              // the same value with Long.parseLong for the bridge table.
              pstmtDlrServizioContrattualizzato.setInt(1, Integer.parseInt(servizioContrattualizzato));
              ResultSet rsServizioContrattualizzato = pstmtDlrServizioContrattualizzato.executeQuery();
              if (rsServizioContrattualizzato.next()) {
                // Servizio contrattualizzato esistente
                log.debug("Il Servizio Contrattualizzato esiste nel DLR");
                
                rsServizioContrattualizzato.close();
                pstmtDlrServizioContrattualizzato.close();
                
              } else {
                // Servizio contrattualizzato non esistente
                
                log.error("Il Servizio Contrattualizzato non esiste nel DLR, codice errore 06");
                
                rsServizioContrattualizzato.close();
                pstmtDlrServizioContrattualizzato.close();
                
                return "06";
              }
              
          } else {
              // Contratto non esistente
              
              log.error("Il contratto non esiste nel DLR, codice errore 05");
              
              rsContratto.close();
              pstmtDlrContratto.close();
              
              return "05";
          }
          						
        } else {
            // cliente non esistente
            
            log.error("Il cliente non esiste nel DLR, codice errore 04");
            
            rsCliente.close();
            pstmtDlrCliente.close();
            
            return "04";
        }

		    // Reached only when all three lookups found a row.
		    return "OK";

	}

	/**
	 * Applies one template-file row to DO_TEMPLATE_CATALOG. "C" inserts a template only if
	 * NOME_REPORT is not yet used, and otherwise returns "09". "M" updates the template found by
	 * NOME_REPORT, or returns "07". "E" deletes by the numeric id carried in DATA, or returns
	 * "08"; any other operation returns "03". It touches no catalog, file or bridge rows, and
	 * unlike storeReportisticaPeriodica it never turns "C" into an update.
	 */
	public static String storeTemplate(DataSet ds, Connection con) throws SQLException, ParseException {
	  
	  PreparedStatement pstmtTemplateCatalog = null;

		// The same 14-digit pattern as elsewhere; in this method only DATA is parsed.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

		if ("C".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
      // query per leggere id template
      StringBuffer queryFindTemplate = new StringBuffer(
          "SELECT ID_TEMPLATE_CATALOG FROM DO_TEMPLATE_CATALOG where NOME_REPORT = ?");

      Long idTemplateCatalog = null;

      // prepared statement to verify if template already exists
      pstmtTemplateCatalog = con.prepareStatement(queryFindTemplate.toString());
      pstmtTemplateCatalog.setString(1, ds.getString("NOME_REPORT"));
      ResultSet resultQuery = pstmtTemplateCatalog.executeQuery();

      // An existing name is an error here, so "C" never overwrites a template.
      if (resultQuery.next()) {
        // the template already exist
        log.error("il template esiste, codice errore inventato 09");
        
        pstmtTemplateCatalog.close();
        return "09";
      } else {
        // the template not exist
        log.debug("il template non esiste, creazione nuovo Template Catalog");

        StringBuffer queryTemplateInsert = new StringBuffer(
            "INSERT INTO DO_TEMPLATE_CATALOG (ID_TEMPLATE_CATALOG, NOME_REPORT, DESCRIZIONE, ID_FONTE_REPORT, PERIODICITA, PIATTAFORMA_EROGANTE, DATA_CREAZIONE, TIPOLOGIA_REPORT,FLAG_PUBBLICAZIONE_AUTOMATICA, ID_TEMPLATE_ESTERNO, NUMERO_GIORNI_PREAPPROVAZIONE, GIORNO_PUBB_CONTRATTUALIZZATO, TIPOLOGIA_GIORNO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        PreparedStatement pstmtTemplateInsert = con
            .prepareStatement(queryTemplateInsert.toString());

        // The new id is drawn only after the name was found to be free.
        idTemplateCatalog = FileParser.getSequenceValue(con);
        
        pstmtTemplateInsert.setLong(1, idTemplateCatalog);
        pstmtTemplateInsert.setString(2, ds.getString("NOME_REPORT"));
        pstmtTemplateInsert.setString(3, ds.getString("DESCRIZIONE"));
        pstmtTemplateInsert.setString(4, ds.getString("ID_FONTE_REPORT"));
        pstmtTemplateInsert.setString(5, ds.getString("PERIODICITA"));
        pstmtTemplateInsert.setString(6, ds.getString("PIATTAFORMA_EROGANTE"));
        pstmtTemplateInsert.setTimestamp(7, new Timestamp(df.parse(ds.getString("DATA")).getTime()));
        pstmtTemplateInsert.setString(8, ds.getString("TIPOLOGIA_REPORT"));
        pstmtTemplateInsert.setString(9, ds.getString("FLAG_PUBBLICAZIONE"));
        // This file names the external id ID_TEMPLATE_CATALOG_ESTERNO and the pre-approval count
        // NUMERO_GIORNI_PREAPPROVAZIONE. validateTemplateCatalogRow requires both.
        pstmtTemplateInsert.setInt(10, ds.getInt("ID_TEMPLATE_CATALOG_ESTERNO"));
        pstmtTemplateInsert.setInt(11, ds.getInt("NUMERO_GIORNI_PREAPPROVAZIONE"));
        pstmtTemplateInsert.setString(12, ds.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO"));
        pstmtTemplateInsert.setString(13, ds.getString("TIPOLOGIA_GIORNO"));
        
        pstmtTemplateInsert.execute();
        pstmtTemplateInsert.close();
        pstmtTemplateCatalog.close();
      }
    } else if ("M".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
      // Only existence is checked. The update below keys on NOME_REPORT itself, so no id is read.
      StringBuffer queryFind = new StringBuffer("SELECT NOME_REPORT FROM DO_TEMPLATE_CATALOG WHERE NOME_REPORT = ?"); 
      PreparedStatement pstmtFind = con.prepareStatement(queryFind.toString());
      pstmtFind.setString(1, ds.getString("NOME_REPORT"));
      ResultSet rsFind = pstmtFind.executeQuery();
      if (rsFind.next()) {
        // Template presente
        StringBuffer queryUpdate = new StringBuffer("UPDATE  DO_TEMPLATE_CATALOG SET  DESCRIZIONE = ?, " +
            " ID_FONTE_REPORT  = ?, " +
            " PERIODICITA = ?, " +
            " PIATTAFORMA_EROGANTE = ?, " +
            " DATA_MODIFICA = ?, " +
            " TIPOLOGIA_REPORT = ?, " +
            " FLAG_PUBBLICAZIONE_AUTOMATICA = ?, " +
            " ID_TEMPLATE_ESTERNO = ?, " +
            " NUMERO_GIORNI_PREAPPROVAZIONE = ?, " +
            " GIORNO_PUBB_CONTRATTUALIZZATO = ?, " +
            " TIPOLOGIA_GIORNO = ? " +
            " WHERE NOME_REPORT = ?");

        // Twelve placeholders: eleven SET columns, including DESCRIZIONE, plus the name in the
        // WHERE clause. If several rows shared the name, all of them would be updated.
        PreparedStatement pstmt = con.prepareStatement(queryUpdate.toString());
        
        pstmt.setString(1, ds.getString("DESCRIZIONE"));
        pstmt.setString(2, ds.getString("ID_FONTE_REPORT"));
        pstmt.setString(3, ds.getString("PERIODICITA"));
        pstmt.setString(4, ds.getString("PIATTAFORMA_EROGANTE"));
        // DATA is stored as DATA_MODIFICA; DATA_CREAZIONE keeps the value written at insert.
        pstmt.setTimestamp(5, new Timestamp(df.parse(ds.getString("DATA")).getTime()));
        pstmt.setString(6, ds.getString("TIPOLOGIA_REPORT"));
        pstmt.setString(7, ds.getString("FLAG_PUBBLICAZIONE"));
        pstmt.setInt(8, ds.getInt("ID_TEMPLATE_CATALOG_ESTERNO"));
        pstmt.setInt(9, ds.getInt("NUMERO_GIORNI_PREAPPROVAZIONE"));
        pstmt.setString(10, ds.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO"));
        pstmt.setString(11, ds.getString("TIPOLOGIA_GIORNO"));
        pstmt.setString(12, ds.getString("NOME_REPORT"));
        
        pstmt.execute();
        pstmt.close();
        pstmtFind.close();
        
      } else {
        // Template non presente
        log.error("Il template da modificare non esiste, codice errore 07");
        pstmtFind.close();
        return "07";
      }
      
      
    } else if ("E".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
      
      // verify the ID of the item for deletion
      
      StringBuffer queryFindTemplate = new StringBuffer(
          "SELECT NOME_REPORT FROM DO_TEMPLATE_CATALOG WHERE ID_TEMPLATE_CATALOG = ?");
      
      // For "E" the DATA field carries the template id, read as an int and widened to long.
      // validateTemplateCatalogRow requires only this field for "E".
      long idTemplateCatalog = ds.getInt("DATA");
      PreparedStatement pstmtFind = con.prepareStatement(queryFindTemplate
          .toString());
      pstmtFind.setLong(1, idTemplateCatalog);
      ResultSet rsFind = pstmtFind.executeQuery();
      // Existence is checked first so that a missing id yields "08" rather than a delete of zero
      // rows that reports nothing.
      if (rsFind.next()) {
        // il template esiste
        StringBuffer queryDelete = new StringBuffer(
            "DELETE FROM DO_TEMPLATE_CATALOG WHERE ID_TEMPLATE_CATALOG = ?");
        
        PreparedStatement pstmt = con.prepareStatement(queryDelete
            .toString());
        pstmt.setLong(1, idTemplateCatalog);
        
        // Only the template row is deleted; this code removes no DO_REPORT_CATALOG rows itself.
        pstmt.execute();
        pstmt.close();
        rsFind.close();
        pstmtFind.close();
      } else {
        // warning template missing for deletion
        log.error("Errore nell'eliminazione del template, ID non presente");
        pstmtFind.close();
        rsFind.close();
        return "08";
      }
      

    } else {
      //tipo di operazione non esistente
      log.error("Errore: tipologia di operazione non corretta");
      return "03";
    }
    
		// Reached after a successful insert, update or delete.
		return "00";
	}
  
  /**
   * Applies one report-item row, where an item is a DO_REPORT_CATALOG row for a template, client
   * and contract. "C" needs the template ("03"), a passing DLR check (its code) and no existing
   * catalog ("09"), then inserts the catalog and its service link. "M" updates the existing
   * catalog and adds the link if missing, otherwise returning "07" or "03". "E" deletes the
   * catalog whose id is in DATA, returning "08" if it is absent or "03" if the delete fails. Any
   * other operation returns "03".
   */
  public static String storeItem(DataSet ds, Connection con) throws SQLException, ParseException, InstantiationException, IllegalAccessException, ClassNotFoundException {
    
    PreparedStatement pstmtTemplate;
    
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    
    if ("C".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
      StringBuffer queryIdTemplate = new StringBuffer(
      "SELECT ID_TEMPLATE_CATALOG FROM DO_TEMPLATE_CATALOG WHERE NOME_REPORT =  ?");
      pstmtTemplate = con.prepareStatement(queryIdTemplate.toString());
      pstmtTemplate.setString(1, ds.getString("NOME_REPORT"));
      ResultSet rsIdTemplate = pstmtTemplate.executeQuery();
      // The template is found by name only. Without it, no DLR check or catalog lookup is made.
      if (rsIdTemplate.next()) {
        // ok here I have the id of the template for the item
        long idTemplateCatalog = rsIdTemplate.getLong("ID_TEMPLATE_CATALOG");
  
        // verifying the data in the DLR
        
        String resultDlr = validateDataDlr(con, ds.getString("ID_CLIENTE"), ds.getString("CODICE_CONTRATTO"), ds.getString("BUSINESS_SERVICE"));
        
        // BUSINESS_SERVICE takes the role that OFFERTA has in the periodic file: it is the service
        // checked in the DLR and the id written to the bridge table. Validation runs before the
        // duplicate check, so a row that both fails the DLR and repeats a catalog returns the DLR
        // code.
        if ("OK".equals(resultDlr)) {
          
          StringBuffer queryFindReport = new StringBuffer(
              "SELECT ID_REPORT_CATALOG FROM DO_REPORT_CATALOG WHERE ID_TEMPLATE_CATALOG = ? AND ID_CLIENTE = ? AND ID_CONTRATTO = ?");
          PreparedStatement pstmtSearch = con.prepareStatement(queryFindReport.toString());
          
          pstmtSearch.setLong(1, idTemplateCatalog);
          
          pstmtSearch.setString(2, ds.getString("ID_CLIENTE"));
          
          pstmtSearch.setString(3, ds.getString("CODICE_CONTRATTO")); 
          
          ResultSet rsReport = pstmtSearch.executeQuery();
          // An existing catalog for the same template, client and contract makes "C" fail with
          // "09" instead of updating it.
          if (rsReport.next()) { 
             log.error("Errore, il report catalog esiste, codice errore inventato 09");
          
             pstmtSearch.close();
           
             pstmtTemplate.close();
           
             return "09";
          } else {
          
              // INSERIMENTO REPORT CATALOG
              
              // Let's have the id report catalog for the items
              long idReportCatalog = FileParser.getSequenceValue(con);
              
              // report catalog row creation
              StringBuffer queryReportCatalog = new StringBuffer(
                  "INSERT INTO DO_REPORT_CATALOG"
                      + "("
                      + "ID_REPORT_CATALOG, "
                      + "ID_TEMPLATE_CATALOG, "
                      + "DESCRIZIONE, "
                      + "ID_CLIENTE, "
                      + "ID_CONTRATTO, "
                      + " GIORNO_PUBB_CONTRATTUALIZZATO, "
                      + "TIPOLOGIA_GIORNO, "
                      + "FLAG_PUBBLICAZIONE_AUTOMATICA, "
                      + "DATA_CREAZIONE, "
                      + "FLAG_IMPORT, "
                      + " START_DATE, "
                      + "END_DATE, "
                      + "NUMERO_MESI_ARCHIVIAZIONE, "
                      + "NUMERO_MESI_SVECCHIAMENTO,  "
                      + "ID_REPORT_CATALOG_ESTERNO, "
                      + "NUMERO_GIORNI_PREAPPROVAZIONE"
                      + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
              
              // Sixteen columns. Compared with the periodic insert, ID_SERVIZIO_GESTITO is absent,
              // so that column is not set by this path.
              PreparedStatement pstmtReportInsert = con.prepareStatement(queryReportCatalog.toString());
              
              pstmtReportInsert.setLong(1, idReportCatalog);
              
              pstmtReportInsert.setLong(2, idTemplateCatalog);
              
              pstmtReportInsert.setString(3, ds.getString("DESCRIZIONE"));
              
              pstmtReportInsert.setString(4, ds.getString("ID_CLIENTE"));
              
              pstmtReportInsert.setString(5, ds.getString("CODICE_CONTRATTO"));
              
              pstmtReportInsert.setString(6, ds.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO"));
              
              pstmtReportInsert.setString(7, ds.getString("TIPOLOGIA_GIORNO"));
              
              pstmtReportInsert.setString(8, ds.getString("FLAG_PUBBLICAZIONE"));
              
              pstmtReportInsert.setTimestamp(9, new Timestamp(df.parse(ds.getString("DATA")).getTime())); // data creazione
              
              pstmtReportInsert.setString(10, "SI"); //Flag import, valorizzo a SI
              
              pstmtReportInsert.setTimestamp(11, new Timestamp(df.parse(ds.getString("START_DATE")).getTime()));
              
              pstmtReportInsert.setTimestamp(12, new Timestamp(df.parse(ds.getString("END_DATE")).getTime()));
              
              pstmtReportInsert.setInt(13, ds.getInt("NUMERO_MESI_ARCHIVIAZIONE"));
              
              pstmtReportInsert.setInt(14, ds.getInt("NUMERO_MESI_SVECCHIAMENTO"));
              
              // Column ID_REPORT_CATALOG_ESTERNO takes the row's ID_REPORT_ITEM_ESTERNO on insert.
              // The "M" branch reads ID_REPORT_CATALOG_ESTERNO instead, and validateReportItemRow
              // requires both fields.
              pstmtReportInsert.setInt(15, ds.getInt("ID_REPORT_ITEM_ESTERNO"));
              
              pstmtReportInsert.setInt(16, ds.getInt("NUMERO_GIORNI_PREAPPROVAZIONE"));
              
              pstmtReportInsert.execute();
              pstmtReportInsert.close();
              
              // INSERT RELATIONSHIP BETWEEN REPORT CATALOG AND SRV CONTR.
              // (TABLE
              // BRIDGE)
              PreparedStatement pstmtReportInsertServ = con.prepareStatement("INSERT INTO DO_REPORT_CATALOG_HAS_SRVCNT (FK_ID_REPORT_CATALOG, FK_ID_SERVIZIO_CONTR) VALUES (?, ?)");
              pstmtReportInsertServ.setLong(1, idReportCatalog);
              // BUSINESS_SERVICE is parsed as a long here after the DLR check parsed it as an int,
              // so any value that passed that check also parses here.
              pstmtReportInsertServ.setLong(2, Long.parseLong(ds.getString("BUSINESS_SERVICE")));
              pstmtReportInsertServ.execute();
              pstmtReportInsertServ.close();
              pstmtSearch.close();
              pstmtTemplate.close();
              
              // The "C" branch returns from here on success; it never reaches the end of the
              // method.
              return "00";
              
          }
          
        } else {// validazione dlr fallita
          
          pstmtTemplate.close();
          
          // The DLR code ("04", "05" or "06") is returned, and nothing has been written.
          return resultDlr;
        }
        
      } else {
        // template catalog not present due error insering the report catalog related
        log.error("Errore nell'inserimento del report catalog, il Template associato non  è censito");
        // A missing template is reported as "03", the same code used for an unknown operation.
        return "03";
      }
      
    } else if ("M".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
      
      StringBuffer queryIdRTemplate = new StringBuffer(
          "SELECT ID_TEMPLATE_CATALOG FROM DO_TEMPLATE_CATALOG WHERE NOME_REPORT =  ?");
      PreparedStatement pstmtRTemplate = con.prepareStatement(queryIdRTemplate.toString());
      
      pstmtRTemplate.setString(1, ds.getString("NOME_REPORT"));
      
      ResultSet rsIdTemplate = pstmtRTemplate.executeQuery();
      if (rsIdTemplate.next()) {
        // ok here I have the id of the template for the item
        long idTemplateCatalog = rsIdTemplate.getLong("ID_TEMPLATE_CATALOG");
        
        // query per leggere id report catalog
        StringBuffer queryFindReport = new StringBuffer("SELECT ID_REPORT_CATALOG FROM DO_REPORT_CATALOG WHERE ID_TEMPLATE_CATALOG = ? AND ID_CLIENTE = ? AND ID_CONTRATTO = ?");
        Long idReportCatalog = null;
        
        // prepared statement to verify if report catalog already exists
        PreparedStatement pstmtReportCatalog = con.prepareStatement(queryFindReport.toString());
        pstmtReportCatalog.setLong(1, idTemplateCatalog);
        pstmtReportCatalog.setString(2, ds.getString("ID_CLIENTE"));
        pstmtReportCatalog.setString(3, ds.getString("CODICE_CONTRATTO"));
        ResultSet resultReportQuery = pstmtReportCatalog.executeQuery();
        
        // Only an existing catalog can be modified, and this path makes no DLR check.
        if (resultReportQuery.next()) {
          // the report item already exist
          log.debug("il report catalog esiste, Update Report Catalog");
          
          // get the id of the report catalog from the result set
          idReportCatalog = resultReportQuery.getLong("ID_REPORT_CATALOG");
          
          StringBuffer queryReportUpdate = new StringBuffer(
              "UPDATE DO_REPORT_CATALOG SET "
                  + "DESCRIZIONE = ?, "
                  + "GIORNO_PUBB_CONTRATTUALIZZATO = ?, "
                  + "TIPOLOGIA_GIORNO = ?, "
                  + "FLAG_PUBBLICAZIONE_AUTOMATICA = ?, "
                  + "DATA_MODIFICA = ?, "
                  + "FLAG_IMPORT = ?, "
                  + "START_DATE = ?, "
                  + "END_DATE = ?, "
                  + "NUMERO_MESI_ARCHIVIAZIONE = ?, "
                  + "NUMERO_MESI_SVECCHIAMENTO = ?, "
                  + "ID_REPORT_CATALOG_ESTERNO = ?, "
                  + "NUMERO_GIORNI_PREAPPROVAZIONE = ? "
                  + "WHERE ID_REPORT_CATALOG = ?");

          // Thirteen placeholders. Unlike the periodic update, ID_SERVIZIO_GESTITO is not set, and
          // the external id comes from ID_REPORT_CATALOG_ESTERNO.
          PreparedStatement pstmtReportUpdate = con.prepareStatement(queryReportUpdate.toString());
          
          pstmtReportUpdate.setString(1, ds.getString("DESCRIZIONE"));
          
          pstmtReportUpdate.setString(2, ds.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO"));
          
          pstmtReportUpdate.setString(3, ds.getString("TIPOLOGIA_GIORNO"));
          
          pstmtReportUpdate.setString(4, ds.getString("FLAG_PUBBLICAZIONE"));
          
          pstmtReportUpdate.setTimestamp(5, new Timestamp(df.parse(ds.getString("DATA")).getTime()));
          
          pstmtReportUpdate.setString(6, "SI");
          
          pstmtReportUpdate.setTimestamp(7, new Timestamp(df.parse(ds.getString("START_DATE")).getTime()));
          
          pstmtReportUpdate.setTimestamp(8, new Timestamp(df.parse(ds.getString("END_DATE")).getTime()));
          
          pstmtReportUpdate.setInt(9, ds.getInt("NUMERO_MESI_ARCHIVIAZIONE"));
          
          pstmtReportUpdate.setInt(10, ds.getInt("NUMERO_MESI_SVECCHIAMENTO"));
          
          pstmtReportUpdate.setInt(11, ds.getInt("ID_REPORT_CATALOG_ESTERNO"));
          
          pstmtReportUpdate.setInt(12, ds.getInt("NUMERO_GIORNI_PREAPPROVAZIONE"));
          
          pstmtReportUpdate.setLong(13, idReportCatalog);

          pstmtReportUpdate.execute();
          pstmtReportUpdate.close();

          // RELATIONSHIP BETWEEN REPORT CATALOG AND SRV CONTR.
          // verificare se una combinazione
          // del genere esiste già, in caso contrario inserirla
          PreparedStatement pstmtReportUpdateServ = con
              .prepareStatement("SELECT * FROM DO_REPORT_CATALOG_HAS_SRVCNT WHERE FK_ID_REPORT_CATALOG = ? AND FK_ID_SERVIZIO_CONTR = ?");
          pstmtReportUpdateServ.setLong(1, idReportCatalog);
          // The link is added only if the pair is absent, so repeated "M" rows with the same
          // service leave one link. A different service adds a second link and leaves the old one
          // in place.
          pstmtReportUpdateServ.setLong(2, Long.parseLong(ds.getString("BUSINESS_SERVICE")));
          ResultSet rsServContr = pstmtReportUpdateServ.executeQuery();
          // se non esiste fare insert in DO_REPORT_CATALOG_HAS_SRVCNT
          if (!rsServContr.next()) {
            PreparedStatement pstmtReportInsertServ = con
                .prepareStatement("INSERT INTO DO_REPORT_CATALOG_HAS_SRVCNT (FK_ID_REPORT_CATALOG, FK_ID_SERVIZIO_CONTR) VALUES (?, ?)");
            pstmtReportInsertServ.setLong(1, idReportCatalog);
            pstmtReportInsertServ.setLong(2, Long.parseLong(ds.getString("BUSINESS_SERVICE")));
            pstmtReportInsertServ.execute();
            pstmtReportInsertServ.close();
          }

          rsServContr.close();
          pstmtReportUpdateServ.close();
          pstmtReportCatalog.close();
          pstmtRTemplate.close();
          return "00";
          
          
        } else {
          // report catalog not present for the specific item
          
          log.error("il report catalog non esiste, CODICE ERRORE 07");
          pstmtReportCatalog.close();
          pstmtRTemplate.close();
          // Nothing is written when the catalog is missing.
          return "07";
        }
        
      } else {
        // Template non censito
        
        log.error("il template catalog non esiste, CODICE ERRORE 03");
        pstmtRTemplate.close();
        return "03";
      }
      
    } else if ("E".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
      
      // verifico l'id del report da eliminare
      StringBuffer queryFindReport = new StringBuffer("SELECT ID_REPORT_CATALOG FROM DO_REPORT_CATALOG WHERE ID_REPORT_CATALOG = ?");
      PreparedStatement pstmtFind;
      
      // As in storeTemplate, DATA carries the id of the row to delete, read with getInt.
      long idReportCatalog = ds.getInt("DATA");
      pstmtFind = con.prepareStatement(queryFindReport.toString());
      pstmtFind.setLong(1, idReportCatalog);
      ResultSet rsFind = pstmtFind.executeQuery();
      
      if (rsFind.next()) {
          // il report esiste
          StringBuffer queryDelete = new StringBuffer("DELETE FROM DO_REPORT_CATALOG WHERE ID_REPORT_CATALOG = ?");
          PreparedStatement pstmt = con.prepareStatement(queryDelete.toString());
          pstmt.setLong(1, idReportCatalog);
          // A SQLException from the delete is logged and turned into "03". The other deletes in
          // this class let such exceptions propagate.
          try {
            pstmt.execute();
          } catch(SQLException e) {
            log.error("Eccezione: ", e);
            pstmt.close();
            pstmtFind.close();
            return "03";
          }
         
          pstmt.close();
          rsFind.close();
          pstmtFind.close();
      } else {
        // warning report missing
        log.error("Errore nell'eliminazione del REPORT, ID non presente");
        pstmtFind.close();
        rsFind.close();
        return "08";
      }
      // Reached only after a successful delete.
      return "00";
    } else {
      //tipo di operazione non esistente
      log.error("Errore: tipologia di operazione non corretta");
      return "03";
    }
    
  }

  /**
   * Applies one report file row. "C" needs an existing template and catalog ("03") and no file row
   * yet ("09"), then inserts a blob and a file row. "M" overwrites the blob and the file metadata
   * of the existing row, or returns "07". "E" deletes the file row whose id is in DATA, or returns "08".
   */
  public static String storeFile(DataSet ds, Connection con) throws Exception {
    
    // On "C" the parsed dates are bound as java.sql.Date values; on "M" they are bound as
    // Timestamps.
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    
    PreparedStatement pstmtTemplate;
    
    // "C" returns inside its branch. "M" and "E" fall through to the final "00" on success.
    if ("C".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
      
      StringBuffer queryIdTemplate = new StringBuffer("SELECT ID_TEMPLATE_CATALOG FROM DO_TEMPLATE_CATALOG WHERE NOME_REPORT =  ?");
      pstmtTemplate = con.prepareStatement(queryIdTemplate.toString());
      pstmtTemplate.setString(1, ds.getString("NOME_REPORT"));
      ResultSet rsIdTemplate = pstmtTemplate.executeQuery();
      
      // Template, then catalog by template, client and contract, then file row by catalog: each
      // level must exist before the next is looked up. A missing template or catalog gives "03".
      if (rsIdTemplate.next()) {
        // ok here I have the id of the template for the item
        long idTemplateCatalog = rsIdTemplate.getLong("ID_TEMPLATE_CATALOG");
        
        StringBuffer queryFindReport = new StringBuffer(
            "SELECT ID_REPORT_CATALOG FROM DO_REPORT_CATALOG WHERE ID_TEMPLATE_CATALOG = ? AND ID_CLIENTE = ? AND ID_CONTRATTO = ?");
        
        PreparedStatement pstmtSearch = con.prepareStatement(queryFindReport.toString());
        pstmtSearch.setLong(1, idTemplateCatalog);
        pstmtSearch.setString(2, ds.getString("ID_CLIENTE"));
        pstmtSearch.setString(3, ds.getString("CODICE_CONTRATTO")); 
        
        ResultSet rsReport = pstmtSearch.executeQuery();
        
        if (rsReport.next()) {
          // Il report catalog esiste
          
          long idReportCatalog = rsReport.getLong("ID_REPORT_CATALOG");
          // c'e' gia' un report file ? in caso si restituisce errore
          
          StringBuffer queryFindReportFile = new StringBuffer("SELECT ID_REPORT_FILE FROM DO_REPORT_FILE WHERE ID_REPORT_CATALOG = ?");
          
          // Any DO_REPORT_FILE row for the catalog blocks "C" with "09", so this path keeps at
          // most one file row per catalog. storeReportisticaPeriodica, by contrast, adds a file
          // row on every "C" without this check.
          PreparedStatement pstmtReportFind = con.prepareStatement(queryFindReportFile.toString());
          pstmtReportFind.setLong(1, idReportCatalog);
          
          ResultSet rsReportFile = pstmtReportFind.executeQuery();
          
          if (rsReportFile.next()) {
            
            // il report file esiste
            log.error("il report file esiste, codice errore inventato 09");
            pstmtReportFind.close();
            rsReportFile.close();
            return "09";
            
          } else {
            // inserting the BLOB file
            StringBuffer queryInsertBlobFile = new StringBuffer(
            "INSERT INTO DO_BLOB_FILE (ID_BLOB_FILE, BLOB_FILE) VALUES (? , ?)");
            // This format names the field NOME_FILE_REPORT_FISICO rather than
            // NOME_REPORT_FILE_FISICO.
            long idBlobFile = FileParser.getSequenceValue(con);
            File file = null;
            FileInputStream fis = null;
            
            try {
              file = repositoryFile(ds.getString("NOME_FILE_REPORT_FISICO"));
              fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
              log
              .error("File non presente nella directory, codice errore 02",
                  e);
              // Returns "02" with nothing inserted, since the blob insert comes after this point.
              return "02";
            }
            
            PreparedStatement pstmtReportFileBlob = con.prepareStatement(queryInsertBlobFile
                .toString());
            pstmtReportFileBlob.setLong(1, idBlobFile);
            // The same int length rule as the periodic path. The finally below closes both the
            // statement and the stream whether or not the insert succeeds.
            pstmtReportFileBlob.setBinaryStream(2, fis, (int) (file.length()));
            
            try {
              pstmtReportFileBlob.execute();
            } finally {
              pstmtReportFileBlob.close();
              fis.close();
            }
            
            // inserimento report file
            long idReportFile = FileParser.getSequenceValue(con);
            
            // Fifteen columns. There is no DATA_IMPORT_CREAZIONE, and DATA_PUBB_CONTRATTUALIZZATA
            // takes the row's DATA instead of the clock.
            StringBuffer queryInsertReportFile = new StringBuffer("INSERT INTO DO_REPORT_FILE (ID_REPORT_FILE, ID_REPORT_CATALOG, NOME_REPORT_FILE_FISICO, ESTENSIONE_REPORT, DATA_PUBB_CONTRATTUALIZZATA, DATA_APPROVAZIONE, RESPONSABILE_APPROVATORE, DATA_PRODUZIONE_REPORT, STATO_REPORT, DATA_REPORT_DA, DATA_REPORT_A, TIPO_SALVATAGGIO, FLAG_PUBBLICAZIONE_AUTOMATICA, ID_REPORT_FILE_ESTERNO, ID_BLOB_FILE) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            PreparedStatement pstmtReportFile = con.prepareStatement(queryInsertReportFile.toString());
  
            pstmtReportFile.setLong(1, idReportFile);
            pstmtReportFile.setLong(2, idReportCatalog);
            pstmtReportFile.setString(3, ds.getString("NOME_FILE_REPORT_FISICO"));
            pstmtReportFile.setString(4, ds.getString("ESTENSIONE_REPORT"));
            pstmtReportFile.setDate(5, new Date(df.parse(ds.getString("DATA")).getTime()));
            // An empty DATA_APPROVAZIONE, which validation allows, is stored as NULL, as in the
            // "M" branch.
            pstmtReportFile.setDate(6, (!(ds.getString("DATA_APPROVAZIONE")).equals("")) ? new Date(df.parse(ds.getString("DATA_APPROVAZIONE")).getTime()) : null);
            pstmtReportFile.setString(7, ds.getString("RESPONSABILE_APPROVATORE"));
            pstmtReportFile.setDate(8, new Date(df.parse(ds.getString("DATA_PRODUZIONE_REPORT")).getTime()));
            pstmtReportFile.setString(9, ds.getString("STATO_REPORT"));
            pstmtReportFile.setDate(10, new Date(df.parse(ds.getString("DATA_REPORT_DA")).getTime()));
            pstmtReportFile.setDate(11, new Date(df.parse(ds.getString("DATA_REPORT_A")).getTime()));
            // The save type is fixed to "STANDARD" rather than read from the row.
            pstmtReportFile.setString(12, "STANDARD");
            pstmtReportFile.setString(13, ds.getString("FLAG_PUBBLICAZIONE"));
            // The external id is bound as a string here but as an int on "M".
            pstmtReportFile.setString(14, ds.getString("ID_REPORT_FILE_ESTERNO"));
            pstmtReportFile.setLong(15, idBlobFile);
            
            pstmtReportFile.execute();
            pstmtReportFile.close();
            pstmtReportFind.close();
            pstmtSearch.close();
            pstmtTemplate.close();
            return "00";
          }
          
        } else {

          log.error("Errore, il report catalog non esiste, codice errore 03");
          pstmtSearch.close();
          pstmtTemplate.close();

          return "03";
        }
        
      } else {
        // Template catalog non censito
        
        log.error("Errore, il template catalog non esiste, codice 03");
        
        return "03";
      }
      
    } else if ("M".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
      
      // OPERAZIONE DI UPDATE: si cerca il report file associato e se ne
      // aggiornano il file fisico (BLOB) e le informazioni
      
      StringBuffer queryIdTemplate = new StringBuffer(
          "SELECT ID_TEMPLATE_CATALOG FROM DO_TEMPLATE_CATALOG WHERE NOME_REPORT =  ?");
      
      pstmtTemplate = con.prepareStatement(queryIdTemplate.toString());
      pstmtTemplate.setString(1, ds.getString("NOME_REPORT"));
      ResultSet rsIdTemplate = pstmtTemplate.executeQuery();
      
      if (rsIdTemplate.next()) {
        // ok here I have the id of the template for the item
        long idTemplateCatalog = rsIdTemplate.getLong("ID_TEMPLATE_CATALOG");

        StringBuffer queryFindReport = new StringBuffer(
            "SELECT ID_REPORT_CATALOG FROM DO_REPORT_CATALOG WHERE ID_TEMPLATE_CATALOG = ? AND ID_CLIENTE = ? AND ID_CONTRATTO = ?");
        
        PreparedStatement pstmtSearch = con.prepareStatement(queryFindReport.toString());
        pstmtSearch.setLong(1, idTemplateCatalog);
        pstmtSearch.setString(2, ds.getString("ID_CLIENTE"));
        pstmtSearch.setString(3, ds.getString("CODICE_CONTRATTO")); 
        
        ResultSet rsReport = pstmtSearch.executeQuery();

        if (rsReport.next()) {
          // Report catalog presente
          
          long idReportCatalog = rsReport.getLong("ID_REPORT_CATALOG");
          
          // Both ids come from the file row, and "M" rewrites that row's blob in place instead of
          // creating a new one.
          StringBuffer queryFindReportFile = new StringBuffer("SELECT ID_REPORT_FILE, ID_BLOB_FILE FROM DO_REPORT_FILE WHERE ID_REPORT_CATALOG = ?");
          
          PreparedStatement pstmtReportFind = con.prepareStatement(queryFindReportFile.toString());
          pstmtReportFind.setLong(1, idReportCatalog);

          ResultSet rsReportFile = pstmtReportFind.executeQuery();
          
          // Only the first returned file row is used; any other file rows of the catalog stay
          // unchanged.
          if (rsReportFile.next()) {
            /********************
             * UPDATE BlobFILE
             ********************/
            StringBuffer queryUpdateBlobFile = new StringBuffer("UPDATE DO_BLOB_FILE SET BLOB_FILE = ? WHERE ID_BLOB_FILE = ?");
            long idBlobFile = rsReportFile.getLong("ID_BLOB_FILE");
            
            File file = null;

            FileInputStream fis = null;
            
            try {
              // The file is resolved before any update, so a missing file or one outside the
              // directory returns "02" with the blob and the file row unchanged.
              file = repositoryFile(ds.getString("NOME_FILE_REPORT_FISICO"));
              fis = new FileInputStream(file);
              
            } catch (FileNotFoundException e) {
              log.error("File non presente nella directory, codice errore 02", e);
              return "02";
            }
            
            PreparedStatement pstmtReportFileBlob = con.prepareStatement(queryUpdateBlobFile.toString());
            
            // Parameters are bound by index, so setting 2 before 1 is harmless: BLOB_FILE is
            // placeholder 1 and the key is placeholder 2.
            pstmtReportFileBlob.setLong(2, idBlobFile);
            
            pstmtReportFileBlob.setBinaryStream(1, fis, (int) (file.length()));
            
            pstmtReportFileBlob.execute();
            
            pstmtReportFileBlob.close();
            fis.close();
            
            /************************
             * UPDATE DATI REPORT FILE
             ************************/
            StringBuffer queryUpdateReportFile = new StringBuffer(
                "UPDATE DO_REPORT_FILE SET " +
                    "NOME_REPORT_FILE_FISICO = ?, " +
                    "ESTENSIONE_REPORT = ?, " +
                    "DATA_MODIFICA = ?, " +
                    "DATA_PUBB_CONTRATTUALIZZATA = ?, " +
                    "DATA_APPROVAZIONE = ?, " +
                    "RESPONSABILE_APPROVATORE = ?, " +
                    "DATA_PRODUZIONE_REPORT = ?, " +
                    "STATO_REPORT = ?, " +
                    "DATA_REPORT_DA = ?, " +
                    "DATA_REPORT_A = ?, " +
                    "ID_REPORT_FILE_ESTERNO = ?, " +
                    "FLAG_PUBBLICAZIONE_AUTOMATICA = ? " +
                    "WHERE ID_REPORT_FILE = ?");
            
            // Twelve SET columns plus the key. ID_REPORT_CATALOG, ID_BLOB_FILE and
            // TIPO_SALVATAGGIO keep their values.
            PreparedStatement pstmtReportFile = con.prepareStatement(queryUpdateReportFile.toString());
            
            long idReportFile = rsReportFile.getLong("ID_REPORT_FILE");
            
            pstmtReportFile.setString(1, ds.getString("NOME_FILE_REPORT_FISICO"));
            pstmtReportFile.setString(2, ds.getString("ESTENSIONE_REPORT"));
            // The modification date and the contractual publication date both take the current
            // clock; the row's DATA is not used on this path.
            pstmtReportFile.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            pstmtReportFile.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            // An empty DATA_APPROVAZIONE clears the column to NULL on update.
            pstmtReportFile.setTimestamp(5, (!(ds.getString("DATA_APPROVAZIONE")).equals("")) ? new Timestamp(df.parse(ds.getString("DATA_APPROVAZIONE")).getTime()) : null);
            pstmtReportFile.setString(6, ds.getString("RESPONSABILE_APPROVATORE"));
            pstmtReportFile.setTimestamp(7, new Timestamp(df.parse(ds.getString("DATA_PRODUZIONE_REPORT")).getTime()));
            pstmtReportFile.setString(8, ds.getString("STATO_REPORT"));
            pstmtReportFile.setTimestamp(9, new Timestamp(df.parse(ds.getString("DATA_REPORT_DA")).getTime()));
            pstmtReportFile.setTimestamp(10, new Timestamp(df.parse(ds.getString("DATA_REPORT_A")).getTime()));
            pstmtReportFile.setInt(11, ds.getInt("ID_REPORT_FILE_ESTERNO"));
            pstmtReportFile.setString(12, ds.getString("FLAG_PUBBLICAZIONE")); 
            
            pstmtReportFile.setLong(13, idReportFile);
            
            pstmtReportFile.execute();
            pstmtReportFile.close();
            pstmtReportFind.close();
            pstmtSearch.close();
            pstmtTemplate.close();
            
          } else {
            // Non esiste. operazione M errata
            log.error("Errore, il report FILE non esiste, codice errore 07");
            pstmtSearch.close();
            pstmtTemplate.close();

            return "07";
          }
          
        } else {
          // Report catalog non presente
          
          log.error("Errore, il report catalog non esiste, codice 03");

          // On "M" a missing catalog is "03", the same as a missing template; "07" is kept for a
          // missing file row.
          return "03";
        }
        
      } else {
        // Template non censito
        
        log.error("Errore, il template catalog non esiste, codice 03");
        
        return "03";
      }
      
    } else if ("E".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
      
      StringBuffer queryDelete = new StringBuffer(
      "DELETE FROM DO_REPORT_FILE WHERE ID_REPORT_FILE = ?");
      
      PreparedStatement pstmt = con.prepareStatement(queryDelete
          .toString());
      // DATA is parsed with Integer.parseInt, so a non-numeric id throws NumberFormatException out
      // of the method instead of returning a code.
      pstmt.setInt(1, Integer.parseInt(ds.getString("DATA")));
      
      // The number of rows deleted: none means the id is missing, "08" as in the other deletes.
      int result = pstmt.executeUpdate();
      
      pstmt.close();
      
      log.debug("Status Delete query : " + result);
      if (result == 0) {
        return "08";
      }
      
    } else {
      // An unknown operation type is only logged and the method still returns "00";
      // validateReportFileRow has already turned such a row into "01".
      log.error("Errore: tipologia di operazione non corretta");
    }
    
    
    // Reached after "M", after an "E" that deleted at least one row, and for unknown operation
    // codes.
    return "00";
  }

  /**
   * Checks one line of the periodic file by its TIPO_RECORD: "00" is the header, "01" a detail row
   * and "99" the trailer. Any other or missing record type returns "01". It returns "OK" when
   * every required field is non-null and non-empty, and "01" at the first missing field, so the
   * answer never says which field failed. The error code "01" is unrelated to record type "01",
   * and success is "OK" here while the store methods use "00".
   */
  public static String validateReportisticaPeriodicaRow(DataSet ds) {
    
    // validate header
    if ("00".equals(ds.getString("TIPO_RECORD"))) {
      // Validate sender
      if (ds.getString("SISTEMA_EMITTENTE") == null || "".equals(ds.getString("SISTEMA_EMITTENTE"))) {
        // The header needs only the sender and the system date; nothing else in it is checked.
        return "01";
      } else {
        // Validate creation date
        if (ds.getString("DATA_SISTEMA") == null || "".equals(ds.getString("DATA_SISTEMA"))) {
          return "01";
        } else {
          //All fields present
          return "OK";
        }
      }
      
      // validate data
    } else if ("01".equals(ds.getString("TIPO_RECORD"))) {
      // validate the tipologia operazione
      if (ds.getString("TIPOLOGIA_OPERAZIONE") == null || "".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
        // The operation code must be present, but its value is not checked here. An unknown value
        // passes, and storeReportisticaPeriodica answers "03".
        return "01";
      } else {
        // validate data operation
        if (ds.getString("DATA") == null || "".equals(ds.getString("DATA"))) {
          return "01";
        } else {
                                                      
                                                      // validate fields for inserting or updating
                                                      if (ds.getString("DOMINIO") == null || "".equals(ds.getString("DOMINIO"))) {
                                                        return "01";
                                                      }
                                                      
                                                      // The same required list applies to "C", "M" and "E"
                                                      // alike, even though "M" and "E" use fewer of these
                                                      // fields when stored. DOMINIO is required but is not
                                                      // stored by storeReportisticaPeriodica.
                                                      if (ds.getString("NOME_REPORT") == null || "".equals(ds.getString("NOME_REPORT"))) {
                                                        return "01";
                                                      } 
                                                      
                                                      if (ds.getString("ID_FONTE_REPORT") == null || "".equals(ds.getString("ID_FONTE_REPORT"))) {
                                                        return "01";
                                                      }
                                                      
                                                      if (ds.getString("TIPOLOGIA_REPORT") == null || "".equals(ds.getString("TIPOLOGIA_REPORT"))) {
                                                        return "01";
                                                      } 
                                                      
                                                      if (ds.getString("PERIODICITA") == null || "".equals(ds.getString("PERIODICITA"))) {
                                                        return "01";
                                                      }
                                                      
                                                      if (ds.getString("PIATTAFORMA_EROGANTE") == null || "".equals(ds.getString("PIATTAFORMA_EROGANTE"))) {
                                                        return "01";
                                                      } 
                                                      
                                                      if (ds.getString("ID_CLIENTE") == null || "".equals(ds.getString("ID_CLIENTE"))) {
                                                        return "01";
                                                      }
                                                      
                                                      if (ds.getString("CODICE_CONTRATTO") == null || "".equals(ds.getString("CODICE_CONTRATTO"))) {
                                                        return "01";
                                                      } 
                                                      
                                                      if (ds.getString("OFFERTA") == null || "".equals(ds.getString("OFFERTA"))) {
                                                        return "01";
                                                      }
                                                      
                                                      if (ds.getString("PROFILO_OFFERTA") == null || "".equals(ds.getString("PROFILO_OFFERTA"))) {
                                                        return "01";
                                                      } 
                                                      
                                                      if (ds.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO") == null || "".equals(ds.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO"))) {
                                                        return "01";
                                                      }
                                                      
                                                      if (ds.getString("TIPOLOGIA_GIORNO") == null || "".equals(ds.getString("TIPOLOGIA_GIORNO"))) {
                                                        return "01";
                                                      } 
                                                      
                                                      if (ds.getString("FLAG_PUBBLICAZIONE") == null || "".equals(ds.getString("FLAG_PUBBLICAZIONE"))) {
                                                        return "01";
                                                      }
                                                      
                                                      // Required because the "C" store resolves this name
                                                      // inside the repository directory before reading the
                                                      // file.
                                                      if (ds.getString("NOME_REPORT_FILE_FISICO") == null || "".equals(ds.getString("NOME_REPORT_FILE_FISICO"))) {
                                                        return "01";
                                                      } 
                                                      
                                                      if (ds.getString("DATA_PRODUZIONE_REPORT") == null || "".equals(ds.getString("DATA_PRODUZIONE_REPORT"))) {
                                                        return "01";
                                                      }
                                                      
                                                      if (ds.getString("STATO_REPORT") == null || "".equals(ds.getString("STATO_REPORT"))) {
                                                        return "01";
                                                      } 
                                                      
                                                      if (ds.getString("DATA_REPORT_DA") == null || "".equals(ds.getString("DATA_REPORT_DA"))) {
                                                        return "01";
                                                      }
                                                      
                                                      if (ds.getString("DATA_REPORT_A") == null || "".equals(ds.getString("DATA_REPORT_A"))) {
                                                        return "01";
                                                      } 
                                                      
                                                      if (ds.getString("TIPO_SALVATAGGIO") == null || "".equals(ds.getString("TIPO_SALVATAGGIO"))) {
                                                        return "01";
                                                      }
                                                      
                                                      if (ds.getString("START_DATE") == null || "".equals(ds.getString("START_DATE"))) {
                                                        return "01";
                                                      } 
                                                      
                                                      if (ds.getString("END_DATE") == null || "".equals(ds.getString("END_DATE"))) {
                                                        return "01";
                                                      }
                                                      
                                                      // Fields the store reads but this list leaves out,
                                                      // such as DESCRIZIONE, ESTENSIONE_REPORT,
                                                      // DATA_APPROVAZIONE and the NUMERO_MESI fields, can
                                                      // reach storeReportisticaPeriodica empty.
                                                      if (ds.getString("ID_REPORT_FILE_ESTERNO") == null || "".equals(ds.getString("ID_REPORT_FILE_ESTERNO"))) {
                                                        return "01";
                                                      }
                                                      
                                                      if (ds.getString("NUMERO_GIORNO_PREAPPROVAZIONE") == null || "".equals(ds.getString("NUMERO_GIORNO_PREAPPROVAZIONE"))) {
                                                        return "01";
                                                      } 
                                                      
                                                      
                                                      // All fields present
                                                      return "OK";                                        
                                                      
                                                      
                                                      
        }
      }
      // validate trailer
    } else if ("99".equals(ds.getString("TIPO_RECORD"))) {
      // validate the total records
      if (ds.getString("TOTALE_RECORD") == null || "".equals(ds.getString("TOTALE_RECORD"))) {
        // Only the presence of TOTALE_RECORD is checked; whether it matches the number of detail
        // rows is not checked here.
        return "01";
      } else {
        
          //All fields present
          return "OK";
      }
    } else {
      // An unknown or missing record type.
      return "01";
    }
    
  }
  
  
  /**
   * Checks a template-file row before storeTemplate. "C" and "M" need DATA plus the descriptive
   * fields that storeTemplate binds. "E" needs only DATA, which storeTemplate reads as the
   * template id. Any other or missing operation returns "01". The method answers "OK" or "01" and
   * stops at the first missing field.
   */
  public static String validateTemplateCatalogRow(DataSet ds) {
    
    if ("C".equals(ds.getString("TIPOLOGIA_OPERAZIONE")) ||"M".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
      // validate data operation
      if (ds.getString("DATA") == null || "".equals(ds.getString("DATA"))) {
        return "01";
      } else {
        
        // validate fields for inserting or updating
        if (ds.getString("DOMINIO") == null || "".equals(ds.getString("DOMINIO"))) {
          return "01";
        }
        
        if (ds.getString("NOME_REPORT") == null || "".equals(ds.getString("NOME_REPORT"))) {
          return "01";
        } 
        
        if (ds.getString("TIPOLOGIA_REPORT") == null || "".equals(ds.getString("TIPOLOGIA_REPORT"))) {
          return "01";
        } 
        
        if (ds.getString("ID_FONTE_REPORT") == null || "".equals(ds.getString("ID_FONTE_REPORT"))) {
          return "01";
        } 
        
        if (ds.getString("PERIODICITA") == null || "".equals(ds.getString("PERIODICITA"))) {
          return "01";
        } 
        
        if (ds.getString("PIATTAFORMA_EROGANTE") == null || "".equals(ds.getString("PIATTAFORMA_EROGANTE"))) {
          return "01";
        } 
        
        if (ds.getString("TIPOLOGIA_GIORNO") == null || "".equals(ds.getString("TIPOLOGIA_GIORNO"))) {
          return "01";
        }
        
        if (ds.getString("FLAG_PUBBLICAZIONE") == null || "".equals(ds.getString("FLAG_PUBBLICAZIONE"))) {
          return "01";
        } 
        
        if (ds.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO") == null || "".equals(ds.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO"))) {
          return "01";
        }
        
        if (ds.getString("NUMERO_GIORNI_PREAPPROVAZIONE") == null || "".equals(ds.getString("NUMERO_GIORNI_PREAPPROVAZIONE"))) {
          return "01";
        } 
        
        if (ds.getString("ID_TEMPLATE_CATALOG_ESTERNO") == null || "".equals(ds.getString("ID_TEMPLATE_CATALOG_ESTERNO"))) {
          return "01";
        }                         
        
        // DESCRIZIONE is not required even though storeTemplate writes it, so an empty value
        // passes.
        log.debug("Validate Template Catalog Row Successfull ");
        // All fields present
        return "OK";                                        
        
      }
      
    } else if ("E".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
      
      if (ds.getString("DATA") == null || "".equals(ds.getString("DATA"))) {
        return "01";
      } else {
        log.debug("Validate Template Catalog Row Successfull ");
        return "OK";
        
      }
      
    } else {
      return "01";
    }
    
  }

  /**
   * Checks a report-item row before storeItem. "C" and "M" require DATA and the identifying
   * template name, client and contract. They also require BUSINESS_SERVICE, which storeItem checks
   * in the DLR and parses as a number, and the catalog settings, including both external id
   * fields. "E" requires only DATA, the id of the catalog to delete, and any other operation
   * returns "01".
   */
  public static String validateReportItemRow(DataSet ds) {
    
    if ("C".equals(ds.getString("TIPOLOGIA_OPERAZIONE")) ||
        "M".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
      // validate data operation
      if (ds.getString("DATA") == null || "".equals(ds.getString("DATA"))) {
        return "01";
      } else {
        
        // validate fields for inserting or updating
        if (ds.getString("DOMINIO") == null || "".equals(ds.getString("DOMINIO"))) {
          return "01";
        }
        
        if (ds.getString("NOME_REPORT") == null || "".equals(ds.getString("NOME_REPORT"))) {
          return "01";
        } 
        
        if (ds.getString("ID_CLIENTE") == null || "".equals(ds.getString("ID_CLIENTE"))) {
          return "01";
        } 
        
        if (ds.getString("CODICE_CONTRATTO") == null || "".equals(ds.getString("CODICE_CONTRATTO"))) {
          return "01";
        } 
        
        if (ds.getString("BUSINESS_SERVICE") == null || "".equals(ds.getString("BUSINESS_SERVICE"))) {
          return "01";
        } 
        
        
        if (ds.getString("TIPOLOGIA_GIORNO") == null || "".equals(ds.getString("TIPOLOGIA_GIORNO"))) {
          return "01";
        }
        
        if (ds.getString("FLAG_PUBBLICAZIONE") == null || "".equals(ds.getString("FLAG_PUBBLICAZIONE"))) {
          return "01";
        } 
        
        
        if (ds.getString("START_DATE") == null || "".equals(ds.getString("START_DATE"))) {
          return "01";
        }
        
        if (ds.getString("END_DATE") == null || "".equals(ds.getString("END_DATE"))) {
          return "01";
        } 
        
        if (ds.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO") == null 
            || "".equals(ds.getString("GIORNO_PUBBLICAZIONE_CONTRATTUALIZZATO"))) {
          return "01";
        }
        
        if (ds.getString("NUMERO_MESI_ARCHIVIAZIONE") == null || "".equals(ds.getString("NUMERO_MESI_ARCHIVIAZIONE"))) {
          return "01";
        }
        
        if (ds.getString("NUMERO_MESI_SVECCHIAMENTO") == null || "".equals(ds.getString("NUMERO_MESI_SVECCHIAMENTO"))) {
          return "01";
        }
        
        if (ds.getString("ID_REPORT_CATALOG_ESTERNO") == null || "".equals(ds.getString("ID_REPORT_CATALOG_ESTERNO"))) {
          return "01";
        } 
        
        if (ds.getString("NUMERO_GIORNI_PREAPPROVAZIONE") == null || "".equals(ds.getString("NUMERO_GIORNI_PREAPPROVAZIONE"))) {
          return "01";
        }
        
        if (ds.getString("ID_REPORT_ITEM_ESTERNO") == null || "".equals(ds.getString("ID_REPORT_ITEM_ESTERNO"))) {
          return "01";
        }
        
        // DESCRIZIONE is not in the list, so storeItem binds whatever the row holds.
        log.debug("Validate Report Item Row Successfull ");
        // All fields present
        return "OK";                                        
        
      }
      
    } else if ("E".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
      
      if (ds.getString("DATA") == null || "".equals(ds.getString("DATA"))) {
        return "01";
      } else {
        //All fields present
        log.debug("Validate Report Item Row Successfull ");

        return "OK";
      }
      
    } else {
      return "01";
    }
    
  }
  
  
  /**
   * "C" and "M" require these fields and "E" requires only DATA. DATA_APPROVAZIONE is not
   * required: storeFile stores an empty one as NULL.
   */
  public static String validateReportFileRow(DataSet ds) {
    
    // DOMINIO and BUSINESS_SERVICE are required here although storeFile reads neither.
    // ESTENSIONE_REPORT and RESPONSABILE_APPROVATORE are written by storeFile but are not
    // required.
    if ("C".equals(ds.getString("TIPOLOGIA_OPERAZIONE")) ||
        "M".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
      // validate data operation insert e update
      if (ds.getString("DATA") == null || "".equals(ds.getString("DATA"))) {
        return "01";
      } else {
        
        // validate fields for inserting or updating
        if (ds.getString("DOMINIO") == null || "".equals(ds.getString("DOMINIO"))) {
          return "01";
        }
        
        if (ds.getString("NOME_REPORT") == null || "".equals(ds.getString("NOME_REPORT"))) {
          return "01";
        } 
        
        if (ds.getString("ID_CLIENTE") == null || "".equals(ds.getString("ID_CLIENTE"))) {
          return "01";
        } 
        
        if (ds.getString("CODICE_CONTRATTO") == null || "".equals(ds.getString("CODICE_CONTRATTO"))) {
          return "01";
        } 
        
        if (ds.getString("BUSINESS_SERVICE") == null || "".equals(ds.getString("BUSINESS_SERVICE"))) {
          return "01";
        } 
        
        if (ds.getString("FLAG_PUBBLICAZIONE") == null || "".equals(ds.getString("FLAG_PUBBLICAZIONE"))) {
          return "01";
        } 
        
        if (ds.getString("NOME_FILE_REPORT_FISICO") == null || "".equals(ds.getString("NOME_FILE_REPORT_FISICO"))) {
          return "01";
        }
        
        if (ds.getString("DATA_PRODUZIONE_REPORT") == null || "".equals(ds.getString("DATA_PRODUZIONE_REPORT"))) {
          return "01";
        } 
        
        if (ds.getString("STATO_REPORT") == null || "".equals(ds.getString("STATO_REPORT"))) {
          return "01";
        } 
        
        if (ds.getString("DATA_REPORT_DA") == null || "".equals(ds.getString("DATA_REPORT_DA"))) {
          return "01";
        } 
        
        if (ds.getString("DATA_REPORT_A") == null || "".equals(ds.getString("DATA_REPORT_A"))) {
          return "01";
        }
        
        if (ds.getString("ID_REPORT_FILE_ESTERNO") == null || "".equals(ds.getString("ID_REPORT_FILE_ESTERNO"))) {
          return "01";
        } 
        
        log.debug("Validate Report Item Row Successfull ");

        // All fields present
        return "OK";                                        
        
      }
      
    } else if ("E".equals(ds.getString("TIPOLOGIA_OPERAZIONE"))) {
      
      // Only presence is checked. storeFile then parses DATA with Integer.parseInt, so a
      // non-numeric value passes here and throws there.
      if (ds.getString("DATA") == null || "".equals(ds.getString("DATA"))) {
        return "01";
      } else {
        //All fields present
        log.debug("Validate Report Item Row Successfull ");

        return "OK";
      }
      
    } else {
      return "01";
    }
  }
  
}
