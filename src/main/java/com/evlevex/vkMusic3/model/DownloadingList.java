/*
 * Wraps a single file name that can be read and replaced; it holds no collection of entries.
 */
package com.evlevex.vkMusic3.model;

public class DownloadingList {
	String fileName;
	
	public DownloadingList(String fileName) {
		super();
		this.fileName = fileName;
		
	}

	public void setfileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileName() {
		return fileName;
	}
}
