package com.telviro.apsdebridge;

/**
 * A row of the SDE Groups table, as synched to AP: the group's Code is its name in AP, and its
 * Comments the description.
 */
public class SDEGroup {

	/**
	 * Sequence of the Groups row; 0 for the failsafe group, which has no row.
	 */
	private long sequence;

	/**
	 * Group code, also the name of the group's team and coverage in AP
	 */
	private String name;

	/**
	 * Group comments
	 */
	private String description;

	public SDEGroup(long sequence, String name, String description) {
		this.sequence = sequence;
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
