/*
 * Decodes bitmaps from a byte array or a drawable resource, downsampling so the image fits within
 * the given maximum width and height. Each overload decodes twice. The first pass reads only the
 * bounds to choose inSampleSize, and the second decodes the pixels with it.
 */
package com.obdalia.gasvisor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class Helper {
	
	private Helper() {}
	
	public static Bitmap shrinkBitmap(byte[] streamData, int maxWidth, int maxHeight) {
		
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		// Only when both maxima are 0 or less is the bounds pass skipped and the image decoded at
		// full size.
		if(maxWidth > 0 || maxHeight > 0) {
			bmpFactoryOptions.inJustDecodeBounds = true;
			
			BitmapFactory.decodeByteArray(streamData, 0, streamData.length, bmpFactoryOptions);
			
			// Example: a 1000x600 image with maxima 200x200 gives heightRatio ceil(3.0)=3 and
			// widthRatio ceil(5.0)=5, so inSampleSize is 5, the larger ratio; images already
			// within bounds keep the default of 1.
			int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight / (float)maxHeight);
			int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth / (float)maxWidth);
			
			if (heightRatio > 1 || widthRatio > 1)
			{
			    if (heightRatio > widthRatio)
			    {
			        bmpFactoryOptions.inSampleSize = heightRatio;
			    }
			    else
			    {
			        bmpFactoryOptions.inSampleSize = widthRatio;
			    }
			}

			// Must be reset, or the second decode would again read only bounds and return no
			// bitmap.
			bmpFactoryOptions.inJustDecodeBounds = false;
		}
			
		Bitmap result = BitmapFactory.decodeByteArray(streamData, 0, streamData.length, bmpFactoryOptions);
		
		return result;
		
	}
	
	
	public static Bitmap shrinkBitmap(Context context, int drawableId, int maxWidth, int maxHeight) {
		
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		if(maxWidth > 0 || maxHeight > 0) {
			bmpFactoryOptions.inJustDecodeBounds = true;
			
			BitmapFactory.decodeResource(context.getResources(), drawableId, bmpFactoryOptions);
			
			int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight / (float)maxHeight);
			int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth / (float)maxWidth);
			
			if (heightRatio > 1 || widthRatio > 1)
			{
			    if (heightRatio > widthRatio)
			    {
			        bmpFactoryOptions.inSampleSize = heightRatio;
			    }
			    else
			    {
			        bmpFactoryOptions.inSampleSize = widthRatio;
			    }
			}

			bmpFactoryOptions.inJustDecodeBounds = false;
		}
			
		Bitmap result = BitmapFactory.decodeResource(context.getResources(), drawableId, bmpFactoryOptions);
		return result;
	}

}
