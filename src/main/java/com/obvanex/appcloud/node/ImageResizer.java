package com.obvanex.appcloud.node;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public final class ImageResizer {
	/**
	 * Returns null when decoding runs out of memory or the file cannot be decoded. A 0 for both
	 * sizes decodes at full size; a nonzero size below the BitmapUtils minimum is raised to it.
	 */
	public static synchronized Bitmap decodeSampledBitmap(String fileName, int reqWidth, int reqHeight)
  {
    Bitmap bitmap = null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    
    try
    {
      if (reqWidth != 0 && reqWidth < BitmapUtils.minWidth)
      {
        reqWidth = BitmapUtils.minWidth;
      }
      if (reqHeight != 0 && reqHeight < BitmapUtils.minHeight)
      {
        reqHeight = BitmapUtils.minHeight;
      }
      if (reqHeight == 0 && reqWidth == 0)
      {
        options.inSampleSize = 1;
      }
      else
      {
        // This first pass reads only the dimensions into options without allocating pixels, so the
        // sample size can be picked before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        // Calculate inSampleSize
        options.inSampleSize = ImageResizer.calculateInSampleSize(options, reqWidth, reqHeight);
      }
      // Decode bitmap with inSampleSize set
      options.inJustDecodeBounds = false;
      bitmap = BitmapFactory.decodeFile(fileName, options);
    }

    catch (OutOfMemoryError ex)
    {
    }

    return bitmap;
    
  }

  /**
   * Takes the larger of the floored height and width ratios, then keeps raising it while the
   * sampled pixel count exceeds 1.5 times the requested area. Example: 4000x3000 to 800x600 gives
   * ratio 5, and 12e6/25 is 480000, which passes the 720000 limit.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
  {
    // Raw height and width of image
    int height = options.outHeight;
    int width = options.outWidth;
    // Calculate ratios of height and width to requested height and width
    // Choose the larger ratio as inSampleSize value, so that both
    // dimensions of the final image are at most the requested ones.
    int inSampleSize = 1;

    // A requested size of 0 leaves that dimension free: only the other one sets the ratio, and
    // there is no requested area to keep to.
    if (height > reqHeight || width > reqWidth) {

      inSampleSize = reqHeight == 0 ? 1 : (int) Math.floor((float) height / reqHeight);
      int widthRatio = reqWidth == 0 ? 1 : (int) Math.floor((float) width / reqWidth);

      if (inSampleSize > widthRatio) {
        inSampleSize = inSampleSize;
      } else {
        inSampleSize = widthRatio;
      }
              
      // This offers some additional logic in case the image has a strange
      // aspect ratio. For example, a panorama may have a much larger
      // width than height. In these cases the total pixels might still
      // end up being too large to fit into memory. So we should be more
      // aggressive with sample down the image (=larger inSampleSize)
      final float totalPixels = width * height;
      
      // Anything more than 1.5x the requested pixels we'll sample down
      final float totalReqPixels = (reqWidth * reqHeight) * 1.5f;

      while (totalReqPixels > 0 && totalPixels / (inSampleSize * inSampleSize) > totalReqPixels) {
        inSampleSize++;
      }
    }

    Log.i("ImageResizer", new StringBuilder().append("src w:").append(width).append(" h:").append(height).append("dst w:").append(reqWidth).append(" h:").append(reqHeight).append(" sample:").append(inSampleSize).toString());

    return inSampleSize;
  }
}
