package it.telecom.convergenzatop.parser.listener;

import it.telecom.convergenzatop.parser.conf.ConfigurationReader;
import it.telecom.convergenzatop.parser.entity.FileInformations;

/**
 * Delegates each path and activation flag to the shared ConfigurationReader, with no caching or
 * checks of its own.
 */
public class DirectoryListener implements IDirectoryListener {
	private FileInformations myFile=null;
	private ConfigurationReader cfg=null; 

	/**
	 * cfg is not checked; a null reader fails only at the first getter call.
	 */
	public DirectoryListener(
			ConfigurationReader cfg
	) {
		this.cfg = cfg;
	}
	
	/**
	 * These methods declare Exception though the reader throws no checked one, so callers must
	 * still catch or declare it.
	 */
	public String getXmlDirectory() throws Exception
	{
		String pathXmlDirectory=cfg.getXmlDirectory();
		return pathXmlDirectory;
	}

	public String getReportisticaPeriodicaFileNameXml() throws Exception
	{
		String reportisticaPeriodicaFileNameXml=cfg.getReportisticaPeriodicaFileNameXml();
		return reportisticaPeriodicaFileNameXml;
	}
	
	/**
	 * Returns the reader's getTemplateCatalogFileNameXml value despite the shorter name.
	 */
	public String getTemplateCatalogFileXml() throws Exception
	{
		String templateCatalogFileNameXml=cfg.getTemplateCatalogFileNameXml();
		return templateCatalogFileNameXml;
	}
	
	public String getReportItemFileNameXml() throws Exception
	{
		String reportItemFileNameXml=cfg.getReportItemFileNameXml();
		return reportItemFileNameXml;
	}

	/**
	 * Returns the reader's getReportFileFileNameXml value.
	 */
	public String getReportFileNameXml() throws Exception
	{
		String reportFileFileNameXml=cfg.getReportFileFileNameXml();
		return reportFileFileNameXml;
	}
	
	public String getReportisticaPeriodicaFileNameCsv() throws Exception
	{
		String reportisticaPeriodicaFileNameCsv=cfg.getReportisticaPeriodicaFileNameCsv();
		return reportisticaPeriodicaFileNameCsv;
	}
	
	public String getTemplateCatalogFileNameCsv() throws Exception
	{
		String templateCatalogFileNameCsv=cfg.getTemplateCatalogFileNameCsv();
		return templateCatalogFileNameCsv;
	}
	
	public String getReportItemFileNameCsv() throws Exception
	{
		String reportItemFileNameCsv=cfg.getReportItemFileNameCsv();
		return reportItemFileNameCsv;
	}

	public String getReportFileNameCsv() throws Exception
	{
		String reportFileFileNameCsv=cfg.getReportFileFileNameCsv();
		return reportFileFileNameCsv;
	}

	public boolean isReportisticaPeriodicaActive() throws Exception
	{
		return cfg.isReportisticaPeriodicaActive();
	}
	
	public boolean isTemplateCatalogActive() throws Exception
	{
		return cfg.isTemplateCatalogActive();
	}
	
	public boolean isReportItemActive() throws Exception
	{
		return cfg.isReportItemActive();
	}
	
	public boolean isReportFileActive() throws Exception
	{
		return cfg.isReportFileActive();
	}
	
	public String getPathFileImport() throws Exception {
		String returnPath=cfg.getPathFileImport();
		return returnPath;
	}
	
	/**
	 * This path ends with a separator; the backup path below does not, and that method declares no
	 * exception.
	 */
	public String getRepositoryDirectory() throws Exception {
		String returnPath=cfg.getRepositoryDirectory();
		return returnPath;
	}

	public String getBackupDirectory(){
		String bkDir = cfg.getBkpDirectory();
		return bkDir;
	}
	
	public void backupErrors(){
		
	}
}
