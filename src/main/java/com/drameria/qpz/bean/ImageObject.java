/*
 * Plain holder for an image's name, id and url as public fields.
 */
package com.drameria.qpz.bean;

public class ImageObject {
	
	public String name;
	
	public String id;
	
	public String url;
}
