/*
 * Holds one audio track's display text, URL, ids, duration and genre as plain strings, plus two
 * flags: addButton is fixed at construction, while added starts false and is flipped only by
 * changeAdded.
 */
package com.evlevex.vkMusic3.model;

public class AudioListItem {
	String header;
	String subHeader;
	String audioUrl;
	String ownerID;
	String audioID;
	String genre;
	String duration;
	boolean addButton;
	boolean added = false;
	
	/**
	 * The argument order puts audioID before ownerID, unlike the field order; swapping them at a
	 * call site still compiles.
	 */
	public AudioListItem(String header, String subHeader,
			String audioUrl, String audioID, String ownerID, boolean addButton, String duration, String genre) {
		super();
		this.header = header;
		this.subHeader = subHeader;
		this.audioUrl = audioUrl;
		this.ownerID = ownerID;
		this.audioID = audioID;
		this.addButton = addButton;
		this.duration = duration;
		this.genre = genre;
	}
	
	/**
	 * Each call inverts added, so two calls restore it.
	 */
	public void changeAdded(){
		if (added)
			added = false;
		else
			added = true;
	} 
	
	public boolean getAdded() {
		return added;
	}
	
	public String getGenre() {
		return genre;
	}

	public String getDuration(){
		return duration;
	}
	
	public String getHeader() {
		return header;
	}
	public String getOwnerID() {
		return ownerID;
	}
	public String getAudioID() {
		return audioID;
	}
	public boolean getAddButton() {
		return addButton;
	}
	public void setHeader(String header) {
		this.header = header;
	}
	public String getSubHeader() {
		return subHeader;
	}
	public void setSubHeader(String subHeader) {
		this.subHeader = subHeader;
	}

	public String getUrl() {
		return audioUrl;
	}
}
