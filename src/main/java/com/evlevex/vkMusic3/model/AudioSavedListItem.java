/*
 * Pairs a saved track's display title with its file name; either can be replaced through its
 * setter after construction.
 */
package com.evlevex.vkMusic3.model;

public class AudioSavedListItem {
	String title;
	String fileName;
	
	public AudioSavedListItem(String title, String fileName) {
		super();
		this.title = title;
		this.fileName = fileName;
		
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return title;
	}
	public void setfileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileName() {
		return fileName;
	}
}
