/*
 * Loads ParserConfig.properties once per instance and answers path and flag queries from its
 * FILESYSTEM and DB sections. Directory paths join ROOT_FOLDER and a folder key with the platform
 * separator, and file paths append a descriptor or CSV name to those directories. A flag counts as
 * active only for the exact text TRUE.
 */
package it.telecom.convergenzatop.parser.conf;

import java.io.File;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class ConfigurationReader {

	private static final String CONFIG_FILE = "ParserConfig.properties";
	private Configuration config = null;
	private Configuration fileSys = null;
	private Configuration dbConf = null;

	/**
	 * If loading fails, the constructor throws IllegalStateException naming the file.
	 */
	public ConfigurationReader() {
		try {
			config = new PropertiesConfiguration(CONFIG_FILE);
			// subset strips the prefix, so a property FILESYSTEM.ROOT_FOLDER is read below as
			// ROOT_FOLDER; the DB subset is only handed out through getDbConf.
			fileSys = config.subset("FILESYSTEM");
			dbConf = config.subset("DB");
		} catch (ConfigurationException ce) {
	    	throw new IllegalStateException("Cannot load "+CONFIG_FILE+": "+ce.getMessage(), ce);
		}
	}
	
	public String getRootDirectory(){
		return fileSys.getString("ROOT_FOLDER");
	}

	public String getReportisticaPeriodicaFileNameXml(){
		// getXmlDirectory has no trailing separator, so one is added here; e.g. ROOT_FOLDER=/data,
		// XML_FOLDER=xml and descriptor rp.xml give /data/xml/rp.xml on Unix.
		return getXmlDirectory()+File.separatorChar+fileSys.getString("XML_REPORTISTICA_PERIODICA_DESCRIPTOR");
	}
	
	public String getTemplateCatalogFileNameXml(){
		return getXmlDirectory()+File.separatorChar+fileSys.getString("XML_TEMPLATE_CATALOG_DESCRIPTOR");
	}
	
	public String getReportItemFileNameXml(){
		return getXmlDirectory()+File.separatorChar+fileSys.getString("XML_REPORT_ITEM_DESCRIPTOR");
	}
	
	public String getReportFileFileNameXml(){
		return getXmlDirectory()+File.separatorChar+fileSys.getString("XML_REPORT_FILE_DESCRIPTOR");
	}

	public String getReportisticaPeriodicaFileNameCsv(){
		// No separator is added because getPathFileImport already ends with one, e.g. /data/csv/
		// plus items.csv gives /data/csv/items.csv.
		return getPathFileImport()+fileSys.getString("CSV_REPORTISTICA_PERIODICA");
	}
	
	public String getTemplateCatalogFileNameCsv(){
		return getPathFileImport()+fileSys.getString("CSV_TEMPLATE_CATALOG");
	}
	
	public String getReportItemFileNameCsv(){
		return getPathFileImport()+fileSys.getString("CSV_REPORT_ITEM");
	}
	
	public String getReportFileFileNameCsv(){
		return getPathFileImport()+fileSys.getString("CSV_REPORT_FILE");
	}
	
	public String getBkpDirectory(){
		return fileSys.getString("ROOT_FOLDER")+File.separatorChar+fileSys.getString("BKP_FOLDER");
	}
	
	public String getErrDirectory(){
		return fileSys.getString("ROOT_FOLDER")+File.separatorChar+fileSys.getString("ERR_FOLDER");
	}
	
	public String getXmlDirectory(){
		return fileSys.getString("ROOT_FOLDER")+File.separatorChar+fileSys.getString("XML_FOLDER");
	}
	
	public String getRepositoryDirectory(){
		// Unlike the backup, error and XML directories, this path ends with a separator so callers
		// can append a file name directly.
		return fileSys.getString("ROOT_FOLDER")+File.separatorChar+fileSys.getString("REPOSITORY_FOLDER")+File.separatorChar;
	}
	
	public String getPathFileImport(){
		return fileSys.getString("ROOT_FOLDER")+File.separatorChar+fileSys.getString("CSV_FOLDER")+File.separatorChar;
	}

	public Configuration getDbConf() {
		return dbConf;
	}
	
	public boolean isReportisticaPeriodicaActive(){
		boolean isActive=false;
		String bool=fileSys.getString("REPORTISTICA_PERIODICA_ACTIVATION");
		// The comparison is case-sensitive with the constant first, so a null value or a lowercase
		// true both yield false.
		if ("TRUE".equals(bool))
		{
			isActive=true;
		}
		return isActive;
	}
	
	public boolean isTemplateCatalogActive(){
		boolean isActive=false;
		String bool=fileSys.getString("TEMPLATE_CATALOG_ACTIVATION");
		if ("TRUE".equals(bool))
		{
			isActive=true;
		}
		return isActive;
	}
	
	public boolean isReportItemActive(){
		boolean isActive=false;
		String bool=fileSys.getString("REPORT_ITEM_ACTIVATION");
		if ("TRUE".equals(bool))
		{
			isActive=true;
		}
		return isActive;
	}
	
	public boolean isReportFileActive(){
		boolean isActive=false;
		String bool=fileSys.getString("REPORT_FILE_ACTIVATION");
		if ("TRUE".equals(bool))
		{
			isActive=true;
		}
		return isActive;
	}
	
}
