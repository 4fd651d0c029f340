/*
 * Entry point that loads the parser configuration, wraps it in a DirectoryListener, and runs a
 * FileParser with that same reader, logging each returned result string at debug level.
 */
package it.telecom.convergenzatop.parser;

import it.telecom.convergenzatop.parser.conf.ConfigurationReader;
import it.telecom.convergenzatop.parser.listener.DirectoryListener;

import org.apache.log4j.Logger;

public class LaunchParser{
	protected static Logger log = Logger.getLogger(LaunchParser.class); 

	public static void main(String[] args) {
		try {
			doParse();
			
		} catch (Exception e) {
			log.error(e);
		}
	}
	
	public static void doParse()
	{
		try{
			log.debug("Launch Parser doParse() START");
			// Construction throws IllegalStateException when the properties file cannot load; the
			// catch below logs it and the run ends.
			ConfigurationReader cr=new ConfigurationReader();	
			DirectoryListener dl=new DirectoryListener(cr);		
			FileParser fp=new FileParser(dl);
			fp.setConfigurationReader(cr);
			String[] results=fp.parseFileDelimited(false, true);
			for(int i=0; i<results.length; i++)
				log.debug("Result "+i+": "+results[i]);
			
			log.debug("Launch Parser doParse() STOP");
		}catch (Exception e){
			log.error("Registrata eccezione: ",e);
		}
	}
}
