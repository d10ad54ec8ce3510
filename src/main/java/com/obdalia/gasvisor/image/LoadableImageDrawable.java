/*
 * Draws a default bitmap until an image fetched from a URL is ready, then draws that image. All
 * instances share a static cache keyed by the URL with size parameters added. Each CacheEntry goes
 * from pending to loading to loaded, holds the drawables waiting on it, and stores its bitmap
 * through the utils Helper rather than in a field. checkLoading starts downloads for pending
 * entries, at most five at once, and each finished download updates its waiting drawables and
 * calls checkLoading again. When summed bitmap sizes pass 10 MB, the least recently used loaded
 * entries are recycled and removed.
 */
package com.obdalia.gasvisor.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.obdalia.gasvisor.app.GasVisorApp;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public final class LoadableImageDrawable extends Drawable {
	
	private static final class CacheEntry {
		
		static final int PENDING_STATE = 0;
		
		static final int LOADING_STATE = 1;
		
		static final int LOADED_STATE = 2;
		
		/**
		 * Bytes of the stored bitmap, added to CACHE_SIZE when a download finishes; 0 when none is
		 * held.
		 */
		int mSize;
		
		int mLoadingState;
		
		/**
		 * Drawables waiting for this entry; set to null once the download completes and recreated
		 * by reloadBitmap.
		 */
		Set<LoadableImageDrawable> mSet;
		
		String mUrl;

		/**
		 * Never assigned, so downloads pass -1 for both sides, which Helper.shrinkBitmap treats as
		 * no limit.
		 */
		int mWidth = -1, mHeight = -1;

		int getSize() {
			return mSize;
		}
		
		/**
		 * The constructor and reloadBitmap treat a null result as a bitmap that is gone.
		 */
		Bitmap getBitmap() {
			return com.obdalia.gasvisor.utils.Helper.findBitmap(GasVisorApp.getInstance().getApplicationContext(), com.obdalia.gasvisor.utils.Helper.getUrlId(mUrl), false);
		}
		
		void setBitmap(Bitmap bitmap) {
			// Example: a 100x50 ARGB_8888 bitmap has 400 row bytes, so mSize is 20000.
			mSize = bitmap == null? 0 : bitmap.getRowBytes() * bitmap.getHeight();
			
			com.obdalia.gasvisor.utils.Helper.saveBitmap(GasVisorApp.getInstance().getApplicationContext(), com.obdalia.gasvisor.utils.Helper.getUrlId(mUrl), bitmap, false);
		}
		
		void recycle() {
			com.obdalia.gasvisor.utils.Helper.findBitmap(GasVisorApp.getInstance().getApplicationContext(), com.obdalia.gasvisor.utils.Helper.getUrlId(mUrl), true).recycle();
			// Zeroing mSize makes later eviction passes treat the entry as holding nothing.
			mSize = 0;
		}
		
	}

	private static final Map<String, CacheEntry> BITMAP_CACHE = new HashMap<String, CacheEntry>();

	/**
	 * URLs from least to most recently used; hits and finished downloads move a URL to the tail,
	 * and eviction polls from the head.
	 */
	private static final Queue<String> CACHE_QUEUE = new LinkedList<String>();
	
	private static final int MAX_LOADABLE_NUM = 5;
	
	/**
	 * Downloads in flight, kept below MAX_LOADABLE_NUM by checkLoading.
	 */
	private static int LOADING_NUM = 0;
	
	private static int CACHE_SIZE = 0;
	
	/**
	 * 10 MB, that is 10485760 bytes.
	 */
	private static long MAX_CACHE_SIZE = 10 * 1024 * 1024;
	
	/**
	 * Scans every entry and starts a download for each pending one while fewer than five are
	 * loading. An entry whose URL cannot be parsed is marked loaded, so it is never tried again.
	 */
	private static void checkLoading() {
		
		for(final Map.Entry<String, CacheEntry> entry : BITMAP_CACHE.entrySet()) {
			if(LOADING_NUM < MAX_LOADABLE_NUM && entry.getValue().mLoadingState == CacheEntry.PENDING_STATE) {
				try {
					URI uri = new URI(entry.getKey());
					
					new DownloadImageTask(uri, entry.getValue().mWidth, entry.getValue().mHeight) {

						@Override
						public void onImageDownloaded(Bitmap bitmap) {
							
							// The result is applied only while the queue holds at least one URL.
							if(!CACHE_QUEUE.isEmpty()) {
								entry.getValue().setBitmap(bitmap);
								
								CACHE_SIZE += entry.getValue().getSize();
								
								// Moves the URL to the tail as most recently used.
								CACHE_QUEUE.remove(entry.getKey());
								CACHE_QUEUE.add(entry.getKey());
								
								if(CACHE_SIZE > MAX_CACHE_SIZE) {
				
									// evict least recently used bitmaps until the cache fits
									for(int n = CACHE_QUEUE.size(); n > 0; --n) {
										String imgUrl = CACHE_QUEUE.poll();
										CacheEntry ce = BITMAP_CACHE.get(imgUrl);
										// A queued URL with no entry ends eviction early.
										if(ce == null) {
											break;
										} else {
											// Entries with no bitmap yet free nothing, so they go
											// back to the tail and the loop continues; the loop
											// ends when the queue empties, the size fits or every
											// queued url has been visited once.
											if(ce.getSize() > 0) {
												CACHE_SIZE -= ce.getSize();
												ce.recycle();
												BITMAP_CACHE.remove(imgUrl);
											} else {
												CACHE_QUEUE.add(imgUrl);
											}
										}
										
										if(CACHE_SIZE <= MAX_CACHE_SIZE) {
											break;
										}
									}
									
									System.gc();
								}
								
								
								
								// Each waiting drawable gets the bitmap, sized to its own bounds,
								// and redraws.
								for(LoadableImageDrawable loadableImageDrawable : entry.getValue().mSet) {
									loadableImageDrawable.mLoadedBitmapDrawable = new BitmapDrawable(bitmap);
									loadableImageDrawable.mLoadedBitmapDrawable.setBounds(loadableImageDrawable.getBounds());
									loadableImageDrawable.invalidateSelf();
								}
								
								entry.getValue().mSet.clear();
								entry.getValue().mSet = null;
								
								entry.getValue().mLoadingState = CacheEntry.LOADED_STATE;
								// Frees a download slot; the recursive call then starts the next
								// pending entries.
								--LOADING_NUM;
								
								checkLoading();
							}
								
							
						}
						
					}.execute();
					
					
					// Set in the same call that started the task, so the next loop iterations
					// already count it and never start this entry twice.
					entry.getValue().mLoadingState = CacheEntry.LOADING_STATE;
					++LOADING_NUM;
				} catch (URISyntaxException e) {
					entry.getValue().mLoadingState = CacheEntry.LOADED_STATE;
				}
			}
		}
	}
	
	/**
	 * Passing this for a side adds no size parameter for it.
	 */
	public static final int DEFAULT_IMAGE_SIZE = -1;
	
	private Drawable mDefaultDrawable;
	private String mImageUrl;
	private BitmapDrawable mLoadedBitmapDrawable;
	
	
	public LoadableImageDrawable(String imageUrl, int preferedWidth, int preferedHeight, Bitmap defaultBitmap) {
		
		// Throws IllegalStateException when called off the main thread.
		if(Thread.currentThread() != Looper.getMainLooper().getThread()) {
			throw new IllegalStateException();
		}

		mDefaultDrawable = new BitmapDrawable(defaultBitmap);
		
		mImageUrl = imageUrl;
		
		if(mImageUrl != null) {
			
			// Example: a.png with width 80 and height 60 becomes a.png?width=80&height=60, which
			// is also the cache key.
			if(preferedWidth != DEFAULT_IMAGE_SIZE) {
				if(mImageUrl.contains("?")) {
					mImageUrl += "&width=" + preferedWidth;
				} else {
					mImageUrl += "?width=" + preferedWidth;
				}
			}
			
			if(preferedHeight != DEFAULT_IMAGE_SIZE) {
				if(mImageUrl.contains("?")) {
					mImageUrl += "&height=" + preferedHeight;
				} else {
					mImageUrl += "?height=" + preferedHeight;
				}
			}
			
			
			
			// A cached entry is reused when loaded, or this drawable joins its waiting set when
			// pending or loading.
			if(BITMAP_CACHE.containsKey(mImageUrl)) {
				
				
				CacheEntry entry = BITMAP_CACHE.get(mImageUrl);
				if(entry.mLoadingState == CacheEntry.LOADED_STATE) {
					Bitmap b = entry.getBitmap();
					if(b == null) {
						// bitmap was recycled
						addEntry(b);
					} else {
						mLoadedBitmapDrawable = new BitmapDrawable(b);
						invalidateSelf();
						CACHE_QUEUE.remove(mImageUrl);
						CACHE_QUEUE.add(mImageUrl);					
					}
					
				} else {
					entry.mSet.add(this);
				}
				
				
			} else {
				
				// For an unknown URL, a bitmap already stored under its id is shown at once, and
				// addEntry records it as loaded so no download starts.
				Bitmap bitmap = com.obdalia.gasvisor.utils.Helper.findBitmap(GasVisorApp.getInstance().getApplicationContext(), com.obdalia.gasvisor.utils.Helper.getUrlId(mImageUrl), false);
				
				if(bitmap != null) {
					mLoadedBitmapDrawable = new BitmapDrawable(bitmap);
					invalidateSelf();
				}

				addEntry(bitmap);
			}
			

		}

	}
	
	/**
	 * Creates and registers an entry with this drawable waiting on it, enqueues the URL and runs
	 * checkLoading; a null value leaves the entry pending so a download can start.
	 */
	private void addEntry(Bitmap value) {
		CacheEntry entry = new CacheEntry();
		
		entry.mSet = new HashSet<LoadableImageDrawable>();
		entry.mSet.add(this);
		
		entry.mUrl = mImageUrl;
		
		if(value != null) {
			entry.setBitmap(value);
			entry.mLoadingState = CacheEntry.LOADED_STATE;
		}
		
		BITMAP_CACHE.put(mImageUrl, entry);
		CACHE_QUEUE.add(mImageUrl);
		
		
		checkLoading();
	}
	
	public LoadableImageDrawable(String imageUrl, Bitmap defaultBitmap) {
		this(imageUrl, DEFAULT_IMAGE_SIZE, DEFAULT_IMAGE_SIZE, defaultBitmap);
	}
	
	public LoadableImageDrawable(String imageUrl) {
		this(imageUrl, DEFAULT_IMAGE_SIZE, DEFAULT_IMAGE_SIZE, null);
	}
	
	public Bitmap getBitmap() {
		return mLoadedBitmapDrawable != null? mLoadedBitmapDrawable.getBitmap() : null;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// A bitmap recycled by eviction is dropped and reloaded, and the default is drawn in the
		// meantime.
		if(mLoadedBitmapDrawable != null && mLoadedBitmapDrawable.getBitmap() != null) {
			if(mLoadedBitmapDrawable.getBitmap().isRecycled()) {
				mLoadedBitmapDrawable = null;
				reloadBitmap();
				mDefaultDrawable.draw(canvas);
			} else {
				mLoadedBitmapDrawable.draw(canvas);
			}
		} else {
			mDefaultDrawable.draw(canvas);
		}
	}

	@Override
	public int getIntrinsicHeight() {
		// Follows the loaded image only while its bitmap is usable, else the default's size.
		return mLoadedBitmapDrawable != null && mLoadedBitmapDrawable.getBitmap() != null && !mLoadedBitmapDrawable.getBitmap().isRecycled() ? mLoadedBitmapDrawable.getIntrinsicHeight() : mDefaultDrawable.getIntrinsicHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return mLoadedBitmapDrawable != null && mLoadedBitmapDrawable.getBitmap() != null && !mLoadedBitmapDrawable.getBitmap().isRecycled() ? mLoadedBitmapDrawable.getIntrinsicWidth() : mDefaultDrawable.getIntrinsicWidth();
	}

	@Override
	public int getOpacity() {
		// Always reports opaque; setAlpha and setColorFilter ignore their arguments.
		return PixelFormat.OPAQUE;
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// Both inner drawables get the bounds so whichever is drawn fills the same area; a bitmap
		// loaded later receives them in checkLoading or reloadBitmap.
		super.setBounds(left, top, right, bottom);
		mDefaultDrawable.setBounds(left, top, right, bottom);
		if(mLoadedBitmapDrawable != null) {
			mLoadedBitmapDrawable.setBounds(left, top, right, bottom);
		}
	}
	
	@Override
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
		mDefaultDrawable.setBounds(bounds);
		if(mLoadedBitmapDrawable != null) {
			mLoadedBitmapDrawable.setBounds(bounds);
		}
	}
	
	@Override
	public void invalidateSelf() {
		super.invalidateSelf();
	}
	
	
	/**
	 * Called from draw once the bitmap was recycled. A loaded entry whose stored bitmap is gone
	 * returns to pending with this drawable waiting, and its download starts on the next
	 * checkLoading call. An evicted URL gets a fresh entry through addEntry.
	 */
	private void reloadBitmap() {
		if(BITMAP_CACHE.containsKey(mImageUrl)) {
			CacheEntry entry = BITMAP_CACHE.get(mImageUrl);
			if(entry.mLoadingState == CacheEntry.LOADED_STATE) {
				Bitmap b = entry.getBitmap();
				if(b == null) {
					// bitmap was recycled
					
					entry.mLoadingState = CacheEntry.PENDING_STATE;
					if(entry.mSet == null) {
						entry.mSet = new HashSet<LoadableImageDrawable>();
					}
					entry.mSet.add(this);
				} else {
					mLoadedBitmapDrawable = new BitmapDrawable(b);
					mLoadedBitmapDrawable.setBounds(getBounds());
					invalidateSelf();
					CACHE_QUEUE.remove(mImageUrl);
					CACHE_QUEUE.add(mImageUrl);		
				}
				
			} else {
				entry.mSet.add(this);
			}
		} else {
			addEntry(null);
		}
	}

}
