/*
 * Holds one row of the APP_DATA_KEY table, a key string and four flags, which AppDataKeyDao reads
 * and writes through these getters and setters.
 */
package co.midalor.sdk.internal.dao;

/** One app data key as cached on the device, with its state (entity of AppDataKeyDao). */
public class AppDataKey {

	/**
	 * Null until the row is inserted; AppDataKeyDao then sets it to the SQLite row id.
	 */
	private Long id;
	private String key;
	private boolean selected;
	private boolean rejected;
	private boolean unresolved;
	private boolean lastSelected;

	public AppDataKey() {
	}

	/**
	 * Arguments follow the table's column order, id first.
	 */
	public AppDataKey(Long id, String key, boolean selected, boolean rejected, boolean unresolved, boolean lastSelected) {
		this.id = id;
		this.key = key;
		this.selected = selected;
		this.rejected = rejected;
		this.unresolved = unresolved;
		this.lastSelected = lastSelected;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean getRejected() {
		return rejected;
	}

	public void setRejected(boolean rejected) {
		this.rejected = rejected;
	}

	public boolean getUnresolved() {
		return unresolved;
	}

	public void setUnresolved(boolean unresolved) {
		this.unresolved = unresolved;
	}

	public boolean getLastSelected() {
		return lastSelected;
	}

	public void setLastSelected(boolean lastSelected) {
		this.lastSelected = lastSelected;
	}
}
