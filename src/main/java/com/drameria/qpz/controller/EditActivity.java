/*
 * Shows a background image handed over in the launching intent and lets the user lay a tag image
 * over it, picked from a SystemTagListFragment that slides up in a list container. Preview hides
 * the title bar, add button and tag handles behind a mask, and tapping the mask or pressing Back
 * brings them back. Saving draws the panel, sized to the image by a one-shot layout listener, into
 * a bitmap on a worker thread, writes it as a JPEG and reports the result on the UI thread.
 */
package com.drameria.qpz.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drameria.qpz.R;
import com.drameria.qpz.dialog.CustomProgressDialog2;
import com.drameria.qpz.utils.FileManager;
import com.drameria.qpz.utils.IconToast;
import com.drameria.qpz.view.AutoImageView;
import com.drameria.qpz.view.TagView;
import com.thuytrinh.android.collageviews.MultiTouchListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditActivity extends FragmentActivity {
	
	/**
	 * Created by the first save and reused by later ones; the success and failure paths both
	 * dismiss it.
	 */
	private CustomProgressDialog2 progressDialog;
	
	private RelativeLayout container;
	
	private RelativeLayout titlecon;
	
	private RelativeLayout panel;
	
	private AutoImageView imageView;
	
	private SystemTagListFragment listFragment;
	
	private TagView tagView;
	
	/**
	 * Shown and hidden together with listContainer, so its visibility tells whether the tag list
	 * is open.
	 */
	private View listmaskView;
	
	/**
	 * Visible only in preview mode; dispatchKeyEvent reads it to decide whether Back leaves
	 * preview.
	 */
	private View maskView;
	
	private RelativeLayout listContainer;
	
	private Animation slideUpAnimation;
	
	private Animation slideDownAnimation;
	
	private Button addButton;
	
	private ImageView guideView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);
		maskView = findViewById(R.id.mask);
		// Tapping the mask leaves preview, undoing each visibility change preview() made.
		maskView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				titlecon.setVisibility(View.VISIBLE);
				maskView.setVisibility(View.GONE);
				addButton.setVisibility(View.VISIBLE);
				tagView.showTag();
			}
		});
		listmaskView = findViewById(R.id.listmask);
		listmaskView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listContainer.setVisibility(View.GONE);
				listmaskView.setVisibility(View.GONE);
			}
		});
		titlecon = (RelativeLayout) findViewById(R.id.titlecon);

		container = (RelativeLayout) findViewById(R.id.container);
		
		panel = (RelativeLayout) findViewById(R.id.panel);
		// Gives the panel the image's measured size so the bitmap saved from it matches the image.
		// The callback runs after onCreate returns, when imageView below is already assigned, and
		// removes itself so later layouts keep that size.
		panel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) panel.getLayoutParams();
				lParams.width = imageView.getMeasuredWidth();
				lParams.height = imageView.getMeasuredHeight();
				panel.setLayoutParams(lParams);
				panel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
			}
		});
		
		imageView = (AutoImageView) findViewById(R.id.imageView);
		imageView.setAspect(1.0f);
		imageView.setOnCompleteListener(new AutoImageView.OnCompleteListener() {
			
			@Override
			public void onComplete(BitmapDrawable drawable) {
				
			}
		});
		
		//设定初始背景图
		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		// A bitmap extra takes priority, and the path extra is used only when no bitmap came. With
		// no extras at all the user gets a failure toast and the image stays empty.
		if (data != null) {
			Bitmap bitmap = data.getParcelable("bitmapdata");
			String url = data.getString("bitmappath");
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (!url.equals("")) {				
				imageView.setUrl("http://images.example//" + url);
			}
		} else {
			IconToast.show(this, "获取图片失败");
		}
		
		tagView = (TagView) findViewById(R.id.tagView1);
		// The tag stays hidden until one is picked from the list.
		tagView.setVisibility(View.GONE);
		
		container.setOnTouchListener(new MultiTouchListener());
		
		listContainer = (RelativeLayout) findViewById(R.id.listcontainer);
		
		addButton = (Button) findViewById(R.id.addbutton);
		slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
		slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_from_bottom);
		slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		guideView = (ImageView) findViewById(R.id.guide);
		SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sPreferences.edit();
		// On the first visit the flag is missing, so it is set and the overlay shown; later visits
		// read true and leave the overlay hidden.
		if (!sPreferences.getBoolean("editguide", false)) {			
			editor.putBoolean("editguide", true);
			guideView.setVisibility(View.VISIBLE);
		}
		editor.commit();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isKeyBack = true;
		// Back closes the innermost layer first: the tag list, then preview mode, and only then
		// the default handling, which may close the activity. One press sends a down and an up
		// event, so only the down event closes a layer.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (this.listmaskView.getVisibility() == View.VISIBLE) {
				this.hideTagList();
			} else if (this.maskView.getVisibility() == View.VISIBLE){
				this.maskView.setVisibility(View.GONE);
				this.titlecon.setVisibility(View.VISIBLE);
				this.addButton.setVisibility(View.VISIBLE);
				this.tagView.showTag();
			} else {
				isKeyBack = super.dispatchKeyEvent(event);
			}
		} else {
			// Every other key event, including the up event of Back, takes the default handling.
			isKeyBack = super.dispatchKeyEvent(event);
		}
		return isKeyBack;
	}
	
	/**
	 * The list fragment is built and added only on the first tap; later taps show the same list
	 * again. Picking a tag loads its image into the tag view, closes the list and shows the tag.
	 */
	public void showTag(View view) {

		if (listFragment == null) {
			listFragment = new SystemTagListFragment();
			listFragment.setOnSelectListener(new SystemTagListFragment.onSelectListener() {
				@Override
				public void onSelect(String url) {
					tagView.setUrl("http://images.example/" + url);
					hideTagList();
					tagView.setVisibility(View.VISIBLE);
					tagView.showTag();
				}
			});
			getSupportFragmentManager().beginTransaction()
					.add(R.id.listcontainer, listFragment).commit();
		}
		showTagList();
	}

	/**
	 * The list is made visible before its slide-up animation starts; tapping the mask behind it
	 * closes it again.
	 */
	private void showTagList() {
		listContainer.setVisibility(View.VISIBLE);
		listmaskView.setVisibility(View.VISIBLE);
		listContainer.startAnimation(slideUpAnimation);
	}
	
	private void hideTagList() {
		listContainer.setVisibility(View.GONE);
		listmaskView.setVisibility(View.GONE);
	}

	/**
	 * The on-screen back button closes the tag list if it is open, and only otherwise finishes the
	 * activity.
	 */
	public void back(View view) {
		if (listContainer.getVisibility() == View.VISIBLE) {
			hideTagList();
		} else {			
			finish();
		}
	}
	
	/**
	 * Enters preview: the edit controls and tag handles go away and the mask covers the screen
	 * until it is tapped or Back is pressed. The parent is asked to lay out again so it reflows
	 * without the title bar.
	 */
	public void preview(View view) {
		titlecon.setVisibility(View.GONE);
		maskView.setVisibility(View.VISIBLE);
		titlecon.getParent().requestLayout();
		addButton.setVisibility(View.GONE);
		tagView.hideTag();
	}
	
	public void save(View view) {
		if (progressDialog == null) {			
			progressDialog = CustomProgressDialog2.show(this, "提示",  "正在保存", false, null);
		} else {
			progressDialog.show();
		}
		
		// The panel is rendered off the UI thread at its measured size in ARGB_8888, so a 720 by
		// 720 panel gives a 720 by 720 bitmap.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Bitmap bitmap = Bitmap.createBitmap(panel.getMeasuredWidth(),panel.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				panel.draw(canvas);
				saveBitmap(bitmap);
			}
		}).start();
	}
	
	/**
	 * Runs on the save worker thread. The file is named after the current time in milliseconds
	 * under FileManager.AVATORPATH and written as JPEG at quality 80; the dialog and toast are
	 * reached only through imageView.post, which runs them on the UI thread.
	 */
	public void saveBitmap(final Bitmap bitmap) {
		
		final File file = new File(FileManager.AVATORPATH + File.separator + System.currentTimeMillis() +".jpg");
		if(file.exists()){
			file.delete();
		}
		
        try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();
			imageView.post(new Runnable() {
				
				@Override
				public void run() {
					if (progressDialog != null) {						
						progressDialog.dismiss();
					}
					IconToast.show(EditActivity.this, "保存成功！");
				}
			});
		} catch (FileNotFoundException e) {
			// Both caught failures end in saveFailed, which closes the dialog.
			e.printStackTrace();
			saveFailed();
		} catch (IOException e) {
			e.printStackTrace();
			saveFailed();
		}
	}

	/**
	 * Like a save that succeeds, one that fails closes the dialog on the UI thread, and says so.
	 */
	private void saveFailed() {
		imageView.post(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				IconToast.show(EditActivity.this, "保存失败！");
			}
		});
	}
	
	/**
	 * Tapping the guide overlay hides it.
	 */
	public void guide(View view) {
		guideView.setVisibility(View.GONE);
	}
}
