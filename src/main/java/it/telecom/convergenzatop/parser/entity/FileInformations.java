package it.telecom.convergenzatop.parser.entity;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds the base name and extension of a file; mall, flow and mimeType are never set here, so
 * getMall and getFlow return null.
 */
public class FileInformations {

	private String fileName;
	private String fileExt;
	private String mall;
	private String flow;
	private String mimeType;
	

	public FileInformations(File fd) {		
		// getBaseName and getExtension split at the last dot, e.g. a.b.csv gives a.b and csv; no
		// dot gives an empty extension.
		this.fileName=FilenameUtils.getBaseName(fd.getName());
		this.fileExt=FilenameUtils.getExtension(fd.getName());
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileExt() {
		return fileExt;
	}

	public String getMall() {
		return mall;
	}

	public String getFlow() {
		return flow;
	}
}
