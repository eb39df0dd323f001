/*
 * Holds a list section's label and item count; the label is either given directly or formatted
 * from a date as the day and full month name, such as "05 March" in the default locale.
 */
package com.alvolor.image_editor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SectionHeader {

	static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM");
	
	protected Date date;
	protected String displayName;
	protected int numberOfItems;

	public SectionHeader(Date date, int numberOfItems) {
		super();
		this.date = date;
		this.numberOfItems = numberOfItems;
		this.displayName = simpleDateFormat.format(date);
	}
	
	public SectionHeader(String sectionName, int numberOfItems) {
		super();
		this.displayName = sectionName;
		this.numberOfItems = numberOfItems;
	}

	public Date getDate() {
		return date;
	}
	/**
	 * Returns the label from either constructor; date stays null when the header was built from a
	 * name.
	 */
	public String getDateString() {
		return displayName;
	}
	public int getNumberOfItems() {
		return numberOfItems;
	}
}
