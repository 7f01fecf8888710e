package com.obvanex.appcloud.core.appui.beans;

import java.io.Serializable;

/**
 * A song or ring: id, name, artist and url (a remote song url, or the local file path once chosen).
 */
public class MusicInfo implements Serializable {
	/**
	 * Instances are Serializable; changing this value breaks reading ones written earlier.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * All fields are null until set.
	 */
	private String id;
	private String name;
	private String artist;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
