package com.dormeto.util;

/**
 * One row of the record table: a word (name), its meaning (link), and the saved sound file
 * (media).
 */
public class Record {

	/**
	 * A plain holder with no checks: until set, id is 0, favorite is false and the strings are
	 * null.
	 */
	private int id;
	private String name;
	private String link;
	private boolean favorite;
	private String category;
	private String media;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}
}
