/*
 * Holds a fixed number of image-view slots, all created in the constructor, so indexed get and set
 * never meet a null slot; isValid tells whether the cache was built for a given count.
 */
package com.drameria.qpz.bean;

import com.drameria.qpz.view.AutoImageView;

public class ListGridItemViewCache2 {
	private SubItemViewCacheObjext[] mSubItemViewCacheObjexts;
	private int mCount = 0;
	public ListGridItemViewCache2(int num) {
		mCount = num;
		mSubItemViewCacheObjexts = new SubItemViewCacheObjext[mCount];
		for(int i = 0;i<mCount;i++){
			mSubItemViewCacheObjexts[i] = new SubItemViewCacheObjext();
		}
	}
	public boolean isValid(int count) {
		return count==mCount;
	}
	public AutoImageView getImageView(int i) {
		return mSubItemViewCacheObjexts[i].getImageView();
	}
	public void setImageView(int i,AutoImageView imageView) {
		mSubItemViewCacheObjexts[i].setImageView(imageView);
	}
}
