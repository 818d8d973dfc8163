/*
 * Shows an image fetched from a URL: a placeholder first, then the image, looked up in turn in a
 * memory cache shared by every instance, in a file under FileManager.CACHEPATH, and over HTTP with
 * up to three tries. setUrl starts a background ImageDowmload task and cancels any earlier one.
 * The task's doInBackground does the lookups and the download, and its onPostExecute puts the
 * result in the view, rounded if a corner size is set, and tells the OnCompleteListener. Cache
 * keys come from the last path segment of the URL, so URLs ending in the same file name share one
 * entry and one file. clear and recycle free the bitmap only when the cache does not hold it.
 */
package com.drameria.qpz.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.drameria.qpz.R;
import com.drameria.qpz.utils.BitmapUtils;
import com.drameria.qpz.utils.FileManager;
import com.drameria.qpz.utils.NetUtil;
import com.drameria.qpz.utils.UserTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AutoImageView extends ImageView {

    public interface OnCompleteListener {
        void onComplete(BitmapDrawable download);
    }

    /**
     * Keyed by getImageKey. Soft references let the garbage collector reclaim bitmaps under memory
     * pressure, so a key can still be present after its drawable is gone. Only a network download
     * adds entries; a bitmap decoded from the file cache is not stored here.
     */
    private static Map<String, SoftReference<BitmapDrawable>> mem = new HashMap<String, SoftReference<BitmapDrawable>>();

    private static final int RETRY_NUM = 3;
    private final static String TAG = "AutoImageView";

    /**
     * URL of the current or last requested image. "" means none, and a failed load sets it back to
     * "" so the same URL can be requested again.
     */
    private String url = "";
    /**
     * Height-to-width ratio used by onMeasure, and applied only once setAspect has set isset.
     */
    private float mAspect = 1;
    private boolean isset = false;
    private OnCompleteListener onCompleteListener;
    private boolean animationable;
    private Animation fadeinAnimation;
    /**
     * Drawn over the image in onDraw, stretched to the view's measured size.
     */
    private Drawable foregroundDrawable;
    private int roundedCornerSize = 0;
    /**
     * The drawable the view holds when init runs, rounded if a corner size is set. setUrl shows it
     * while loading, and a failed load restores it.
     */
    private Drawable placeHoldDrawable;

    private ImageSize imageSize;

    public enum ImageSize {
        MINI, SMALL, MID, ORIGIN
    }

    public AutoImageView(Context context) {
        super(context);
        init();
    }

    public AutoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AutoImageView);
        animationable = array.getBoolean(R.styleable.AutoImageView_animationable, false);
        foregroundDrawable = array.getDrawable(R.styleable.AutoImageView_foreground);
        // The imageSize attribute is taken as an ImageSize ordinal. Any value outside 0..3,
        // including the default -1, leaves imageSize null.
        int sizeIndex = array.getInt(R.styleable.AutoImageView_imageSize, -1);
        if (sizeIndex >= 0 && sizeIndex <= 3) {
            imageSize = ImageSize.values()[sizeIndex];
        } else {
            imageSize = null;
        }
        roundedCornerSize = array.getDimensionPixelSize(R.styleable.AutoImageView_roundedCornerSize, 0);

        array.recycle();
        init();
    }

    public AutoImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    private void init() {
        // Rounding needs roundedCornerSize, so the three-argument constructor calls init only
        // after reading the attributes. With the one-argument constructor the size is still 0 and
        // the placeholder is left as it is.
        placeHoldDrawable = getRoundedCornerBitmapFromDrawable(getDrawable());
        this.setImageDrawable(placeHoldDrawable);
        fadeinAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
    }

    public void setAnimationable(boolean animationable) {
        this.animationable = animationable;
    }

    public void setAspect(float aspect) {
        this.mAspect = aspect;
        isset = true;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDownload() {
        // Compares by identity with the placeholder, so any other drawable, including one set
        // directly, counts as downloaded.
        return getDrawable() != null && getDrawable() != placeHoldDrawable;
    }

    public void clear() {
        BitmapDrawable bd = (BitmapDrawable) getDrawable();
        this.setImageDrawable(null);
        if (bd != null && !isCached(bd)) {
            bd.getBitmap().recycle();
        }
    }

    /** True when drawable is the memory cache's, which other views may be showing too. */
    private boolean isCached(Drawable drawable) {
        // The key comes from the current url, so a drawable cached under an earlier URL counts as
        // not cached. Before any task exists, nothing counts as cached.
        SoftReference<BitmapDrawable> cached = download == null ? null : mem.get(download.getImageKey(url));
        return cached != null && cached.get() == drawable;
    }

    private ImageDowmload download;

    public void setUrl(String url) {
        // Null, empty and unchanged URLs are ignored, so setting the URL already shown does not
        // reload it. The null check runs before url.equals, so a null argument never reaches
        // equals.
        if (!"".equals(url) && url != null && !url.equals(this.url)) {
            this.url = url;
            // The placeholder goes up at once, so the old image is not shown under the new URL
            // while it loads.
            this.setImageDrawable(placeHoldDrawable);
            if (download == null) {
                download = new ImageDowmload();
            } else {
                // downloadImage checks for cancellation between chunks and then deletes its
                // partial file.
                download.cancel(true);
                download = new ImageDowmload();
            }
            download.execute(this.url);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        // Stops any fade-in still running from an earlier image. This is why onPostExecute sets
        // the drawable before starting the animation; in the reverse order the fade would be
        // cancelled at once.
        if (animationable) {
            clearAnimation();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (onCompleteListener != null) {
            // ImageView wraps the bitmap in a BitmapDrawable, so this cast holds. The listener
            // hears about bitmaps set directly as well as about downloads.
            onCompleteListener.onComplete((BitmapDrawable) getDrawable());
        }
    }

    private Drawable getRoundedCornerBitmapFromDrawable(Drawable drawable) {
        Drawable result = drawable;
        Bitmap bitmap;
        // Returns the input unchanged unless the corner size is positive and the input is a
        // BitmapDrawable with a bitmap. In that case it wraps the bitmap from
        // BitmapUtils.getRoundedCornerBitmap in a new drawable.
        if (roundedCornerSize > 0 && drawable != null && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = BitmapUtils.getRoundedCornerBitmap(((BitmapDrawable) drawable).getBitmap(), roundedCornerSize);
            result = new BitmapDrawable(getResources(), bitmap);

        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (foregroundDrawable != null) {
            // Bounds are set on every draw, so the foreground follows size changes.
            foregroundDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            foregroundDrawable.draw(canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isset) {
            // The spec size is used whatever its mode, and height is width times the aspect: 720
            // px with aspect 0.5 gives 720 by 360.
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) (width * mAspect);
            this.setMeasuredDimension(width, height);
        }
    }

    private class ImageDowmload extends UserTask<String, Void, BitmapDrawable> {

        private String getImageKey(String url) {
            String key;
            String strings[] = url.split("/");
            if (strings.length > 0 && !strings[0].equals("")) {
                key = strings[strings.length - 1];
            } else {
                key = url;
            }
            return key;
        }

        private File getSaveFile(String key, String... param) {
            // Returns null when no URL was passed or the key is empty, which makes doInBackground
            // skip the file cache.
            if (param.length == 0 || key == null || "".equals(key)) {
                return null;
            }
            return new File(FileManager.CACHEPATH + File.separator + key);
        }

        @Override
        protected BitmapDrawable doInBackground(String... param) {

            if (param.length == 0) {
                return null;
            }
            BitmapDrawable drawable = null;
            String key = getImageKey(param[0]);
            // Memory comes first, then the file, then the network. A key whose soft reference was
            // cleared falls through to the file.
            if (mem.containsKey(key)) {
                drawable = mem.get(key).get();
                if (drawable != null) {
                    return drawable;
                }
            }
            File file = getSaveFile(key, param);
            if (file != null && file.exists()) {
                FileInputStream is = null;
                boolean imageError = false;
                try {
                    is = new FileInputStream(file);
                    Bitmap bitmap = null;
                    try {
                        bitmap = BitmapFactory.decodeStream(is);
                        // A null decode means the file is not a readable image. The file is
                        // deleted below so the network can supply a fresh one; a decode that only
                        // runs out of memory keeps the file.
                        if (bitmap == null) {
                            imageError = true;
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = false;
                        // Decodes at half width and height, a quarter of the pixels: 2000 by 1000
                        // becomes 1000 by 500. If this also runs out of memory the bitmap stays
                        // null and the network is tried.
                        opts.inSampleSize = 2;
                        try {
                            bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
                        } catch (OutOfMemoryError outOfMemoryError) {
                            outOfMemoryError.printStackTrace(); // 如果再出现异常，就不理它了
                        }
                    }
                    is.close();
                    if (bitmap != null) {
                        drawable = new BitmapDrawable(getResources(), bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (imageError) { // /如果有异常，中断，这个文件
                    file.delete();
                }
                if (drawable != null) {
                    return drawable;
                }
            }
            int count = RETRY_NUM;
            // count-- > 0 compares before decrementing, so there are at most RETRY_NUM = 3
            // attempts, stopping at the first non-null result.
            while (drawable == null && count-- > 0) {
                drawable = downloadImage(param[0], file, key);
            }
            return drawable;
        }

        /**
         * Writes the response to savedFile and to a byte buffer at the same time, so the bitmap
         * decodes from memory without reading the file back. Any status other than 200 gives null
         * and writes no file.
         */
        private BitmapDrawable downloadImage(String imageurl, File savedFile, String key) {
            BitmapDrawable drawable = null;
            HttpURLConnection connection = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(imageurl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(NetUtil.CONNECTTIMEOUT);
                connection.setReadTimeout(NetUtil.READTIMEOUT);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = connection.getInputStream();
                    fos = new FileOutputStream(savedFile);
                    int len;
                    // -1 when the server sends no length, as with a chunked reply.
                    int size = connection.getContentLength();
                    // Math.max keeps a -1 length away from the constructor, which rejects negative
                    // sizes; the buffer then starts empty and grows.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(size, 0));
                    byte data[] = new byte[4096];
                    while ((len = is.read(data)) > 0) {
                        // Checked between 4096-byte chunks. A cancelled task closes its streams,
                        // deletes the partial file and returns null, so no half image is left in
                        // the file cache.
                        if (isCancelled()) {
                            is.close();
                            fos.close();
                            bos.close();
                            connection.disconnect();
                            if (savedFile.exists()) { // 中断了
                                savedFile.delete();
                            }
                            return null;
                        }
                        fos.write(data, 0, len);
                        bos.write(data, 0, len);
                    }
                    is.close();
                    fos.flush();
                    fos.close();
                    bos.flush();
                    bos.close();
                    connection.disconnect();
                    Bitmap bitmap = null;
                    byte[] array = bos.toByteArray();
                    try {
                        // Uses the same half-size fallback as the file path when memory runs out.
                        bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = false;
                        opts.inSampleSize = 2;
                        try {
                            bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, opts);
                        } catch (OutOfMemoryError e1) {
                            e1.printStackTrace();
                        }
                    }
                    if (bitmap != null) {
                        drawable = new BitmapDrawable(getResources(), bitmap);
                        // An existing entry for this key is not replaced.
                        if (!mem.containsKey(key)) {
                            mem.put(key, new SoftReference<BitmapDrawable>(drawable));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed read, too, closes what it opened and removes the partial file.
                try {
                    if (fos != null) {
                        fos.close();
                        savedFile.delete();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable result) {
            // On success the view shows the result, rounded when configured, and fades it in. On
            // failure url is cleared so setUrl can retry the same address. The listener gets the
            // unrounded result, or null.
            if (result != null) {
                setImageDrawable(getRoundedCornerBitmapFromDrawable(result));
                if (animationable) {
                    startAnimation(fadeinAnimation);
                }
            } else {
                url = "";
                setImageDrawable(placeHoldDrawable);
            }
            if (onCompleteListener != null) {
                onCompleteListener.onComplete(result);
            }
            super.onPostExecute(result);
        }
    }

    public OnCompleteListener getOnCompleteListener() {
        return onCompleteListener;
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    /**
     * Recycles the current bitmap before detaching it, unless the memory cache shares it.
     */
    public void recycle() {
        if (getDrawable() != null && getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) getDrawable()).getBitmap() != null && !isCached(getDrawable())) {
            ((BitmapDrawable) getDrawable()).getBitmap().recycle();
        }
        this.setImageDrawable(null);
    }
}
