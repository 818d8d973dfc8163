/*
 * Mutable single slot for one AutoImageView, null until setImageView is called.
 */
package com.drameria.qpz.bean;

import com.drameria.qpz.view.AutoImageView;

public class SubItemViewCacheObjext{
	private AutoImageView imageView;

	public AutoImageView getImageView() {
		return imageView;
	}

	public void setImageView(AutoImageView imageView) {
		this.imageView = imageView;
	}
}
