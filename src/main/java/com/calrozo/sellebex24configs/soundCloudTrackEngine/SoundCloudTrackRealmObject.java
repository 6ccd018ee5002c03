/*
 * Realm-persisted record of one track, keyed by a string id and indexed by artist id so tracks can
 * be looked up per artist. Most numeric-looking values, such as duration and playback count, are
 * stored as strings. updatedAtMs is the only long field and artistId the only int. Every field is
 * reached through plain getters and setters, and Realm builds instances through the public
 * no-argument constructor.
 */
package com.calrozo.sellebex24configs.soundCloudTrackEngine;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class SoundCloudTrackRealmObject extends RealmObject
{
	/**
	 * Primary key: Realm keeps at most one row per id, so storing a second object with an existing
	 * id needs an insert-or-update call rather than a plain insert.
	 */
	@PrimaryKey
	private String id;

	/**
	 * Indexed so equality queries on artistId run faster; as a primitive int it reads 0 until set.
	 */
	@Index
	private int artistId;

	private String kind;
	/**
	 * Kept as text, so any arithmetic on the duration has to parse it first.
	 */
	private String duration;
	private String purchase_url;
	private String title;
	private String description;
	private String label_name;
	private String original_format;
	private String uri;
	private String permalink_url;
	private String artwork_url;
	private String waveform_url;
	private String playback_count;

	/**
	 * Primitive long, so it reads 0 until setUpdatedAtMs is called.
	 */
	private long updatedAtMs;

	private String stream_url;
	private String last_modified;
	private String playlistTitle;

	/**
	 * Realm needs this public no-argument constructor to create managed instances.
	 */
	public SoundCloudTrackRealmObject() {
		super();
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getPurchase_url() {
		return purchase_url;
	}

	public void setPurchase_url(String purchase_url) {
		this.purchase_url = purchase_url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLabel_name() {
		return label_name;
	}

	public void setLabel_name(String label_name) {
		this.label_name = label_name;
	}

	public String getOriginal_format() {
		return original_format;
	}

	public void setOriginal_format(String original_format) {
		this.original_format = original_format;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getPermalink_url() {
		return permalink_url;
	}

	public void setPermalink_url(String permalink_url) {
		this.permalink_url = permalink_url;
	}

	public String getArtwork_url() {
		return artwork_url;
	}

	public void setArtwork_url(String artwork_url) {
		this.artwork_url = artwork_url;
	}

	public String getWaveform_url() {
		return waveform_url;
	}

	public void setWaveform_url(String waveform_url) {
		this.waveform_url = waveform_url;
	}

	public String getPlayback_count() {
		return playback_count;
	}

	public void setPlayback_count(String playback_count) {
		this.playback_count = playback_count;
	}

	public int getArtistId() {
		return artistId;
	}

	public void setArtistId(int artistId) {
		this.artistId = artistId;
	}

	public String getLast_modified() {
		return last_modified;
	}

	public void setLast_modified(String last_modified) {
		this.last_modified = last_modified;
	}

	public String getStream_url() {
		return stream_url;
	}

	public void setStream_url(String stream_url) {
		this.stream_url = stream_url;
	}

	public String getPlaylistTitle() {
		return playlistTitle;
	}

	public void setPlaylistTitle(String playlistTitle) {
		this.playlistTitle = playlistTitle;
	}

	public long getUpdatedAtMs() {
		return updatedAtMs;
	}

	public void setUpdatedAtMs(long updatedAtMs) {
		this.updatedAtMs = updatedAtMs;
	}
}
