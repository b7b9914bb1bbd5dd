package com.evlevex.vkMusic3.model;

/**
 * One friend, group or member row. isFriend picks the user's or the group's profile.
 */
public class FriendsGroupsListItem {
	String header;
	String subHeader;
	String id;
	String avatarUrl;
	boolean isFriend;

	public FriendsGroupsListItem(String header, String subHeader, String id, String avatarUrl, boolean isFriend) {
		super();
		this.header = header;
		this.subHeader = subHeader;
		this.id = id;
		this.avatarUrl = avatarUrl;
		this.isFriend = isFriend;
	}

	public String getHeader() {
		return header;
	}
	public String getSubHeader() {
		return subHeader;
	}
	public String getID() {
		return id;
	}
	public String getAvatarUrl() {
		return avatarUrl;
	}
	public boolean isFriend() {
		return isFriend;
	}
}
