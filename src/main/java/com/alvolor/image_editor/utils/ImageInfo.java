/*
 * Holds an image path with its date value, an optional section header and a tag, and creates the
 * File object only on first use.
 */
package com.alvolor.image_editor.utils;

import java.io.File;

public class ImageInfo {
	private File file;
	public String filePath;
	public long dateAdded;
	public SectionHeader sectionHeader;
	Object tag;
		
	public ImageInfo(String filePath, String unixDateCreatedOrAdded) {
		super();
		this.filePath = filePath;
		// The string is parsed as seconds and turned into milliseconds, so "120" becomes 120000; a
		// non-numeric string throws NumberFormatException.
		this.dateAdded = Long.parseLong(unixDateCreatedOrAdded)*1000;
	}
	
	public ImageInfo(String filePath, long macMilliSecondsFromJan2001) {
		super();
		this.filePath = filePath;
		this.dateAdded = macMilliSecondsFromJan2001;
	}

	public File getFile(){
		if (file==null){
			file=new File(filePath);
		}
		return file;
	}


	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	
	
	
}
