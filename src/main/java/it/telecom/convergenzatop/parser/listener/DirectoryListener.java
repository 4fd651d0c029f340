/*
 * Exposes ConfigurationReader paths and activation flags behind the IDirectoryListener type,
 * forwarding each call unchanged to the reader given at construction. Several method names differ
 * from the reader's, so follow the delegate call rather than the name when tracing which property
 * is read.
 */
package it.telecom.convergenzatop.parser.listener;

import it.telecom.convergenzatop.parser.conf.ConfigurationReader;
import it.telecom.convergenzatop.parser.entity.FileInformations;

public class DirectoryListener implements IDirectoryListener {
	private FileInformations myFile=null;
	/**
	 * Shared reader; LaunchParser passes the same instance to FileParser, so both see one loaded
	 * configuration.
	 */
	private ConfigurationReader cfg=null; 

	public DirectoryListener(
			ConfigurationReader cfg
	) {
		this.cfg = cfg;
	}
	
	public String getXmlDirectory() throws Exception
	{
		return cfg.getXmlDirectory();
	}

	public String getReportisticaPeriodicaFileNameXml() throws Exception
	{
		return cfg.getReportisticaPeriodicaFileNameXml();
	}
	
	/**
	 * Delegates to getTemplateCatalogFileNameXml, returning the XML directory plus separator plus
	 * the TEMPLATE_CATALOG descriptor name.
	 */
	public String getTemplateCatalogFileXml() throws Exception
	{
		return cfg.getTemplateCatalogFileNameXml();
	}
	
	public String getReportItemFileNameXml() throws Exception
	{
		return cfg.getReportItemFileNameXml();
	}

	public String getReportFileNameXml() throws Exception
	{
		return cfg.getReportFileFileNameXml();
	}
	
	public String getReportisticaPeriodicaFileNameCsv() throws Exception
	{
		return cfg.getReportisticaPeriodicaFileNameCsv();
	}
	
	public String getTemplateCatalogFileNameCsv() throws Exception
	{
		return cfg.getTemplateCatalogFileNameCsv();
	}
	
	public String getReportItemFileNameCsv() throws Exception
	{
		return cfg.getReportItemFileNameCsv();
	}

	public String getReportFileNameCsv() throws Exception
	{
		return cfg.getReportFileFileNameCsv();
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
		return cfg.getPathFileImport();
	}
	
	public String getRepositoryDirectory() throws Exception {
		return cfg.getRepositoryDirectory();
	}

	/**
	 * Maps to getBkpDirectory, i.e. ROOT_FOLDER joined with BKP_FOLDER, with no trailing
	 * separator.
	 */
	public String getBackupDirectory(){
		return cfg.getBkpDirectory();
	}
	
	public void backupErrors(){
		
	}
}
