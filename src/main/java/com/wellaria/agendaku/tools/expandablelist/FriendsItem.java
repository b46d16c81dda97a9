/*
 * A plain, changeable holder for one row of the friend or chat lists, filled through setters by
 * the code that builds the lists and read by the adapters. Every field is a String, ids and read
 * flags included, and stays null until it is set.
 */
package com.wellaria.agendaku.tools.expandablelist;

/**
 * One row of the friend and chat lists: a friend, a friend request or a conversation.
 */
public class FriendsItem {

	/**
	 * Ids are kept as strings as they arrive, so callers that need numbers parse them themselves.
	 */
	private String avatar, datetime, name, status, thumb, type, userId, username;
	private String hasRead, message, userIdFrom;

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getHasRead() {
		return hasRead;
	}

	public void setHasRead(String hasRead) {
		this.hasRead = hasRead;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUserIdFrom() {
		return userIdFrom;
	}

	public void setUserIdFrom(String userIdFrom) {
		this.userIdFrom = userIdFrom;
	}
}
