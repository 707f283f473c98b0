/*
 * Converts a bottom-up RGBA byte buffer into an ARGB bitmap, writes it as a PNG into a share_image
 * folder under the app cache directory, and reports the outcome to native code through
 * WrapJNI.onResultSaveToCacheImage. On success it passes the file path; on a failed directory
 * creation or a failed write it passes Failed with an empty path.
 */
package dalnorix;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public final class ImageSaveTask  implements Runnable
{
  public final int width;
  public final int height;
  public final byte[] pixels;

  public ImageSaveTask( int width, int height, byte[] pixels )
  {
    this.width = width;
    this.height = height;
    this.pixels = pixels;
  }
  
  @Override
  public final void run()
  {
    // Bitmap変換
    Bitmap bitmap;
    {
      Bitmap.Config config = Bitmap.Config.ARGB_8888; 
      bitmap = Bitmap.createBitmap( width, height, config );
      for ( int j = 0; j < height; ++j )
      {
        int startIndex = j * width;
        for ( int i = 0; i < width; ++i )
        {
          // Four bytes per pixel, in R, G, B, A order; for width 10, row j=2, column i=3 the pixel
          // starts at (20+3)*4 = 92.
          int index = ( startIndex + i ) * 4;
          int r = pixels[index + 0] & 0xff;
          int g = pixels[index + 1] & 0xff;
          int b = pixels[index + 2] & 0xff;
          int a = pixels[index + 3] & 0xff;
          // Rows are flipped: source row 0 lands on bitmap row height-1.
          bitmap.setPixel( i, height - ( j + 1 ), ( ( a << 24 ) | ( r << 16 ) | ( g << 8 ) | b ) );
        }
      }
    }
    
    String directoryPath = spActivity.ms_spActivity.getCacheDir().getPath() + "/share_image";
    File file = new File( directoryPath );

    if ( !file.exists() && !file.mkdirs() )
    {
      WrapJNI.onResultSaveToCacheImage( WrapJNI.ESaveCacheImageResult.Failed.Value(), "" );
      return;
    }
      
    // Each run writes to the same file name, so it replaces the image left by the previous run.
    File outputFile = new File( file, "tweet_test_image.png" );
    
    // Stays false if opening the stream or compressing throws, so those errors end in the Failed
    // callback.
    boolean isSuccess = false;
    try ( final FileOutputStream out = new FileOutputStream( outputFile ) )
    { 
      isSuccess = bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
    }
    catch ( Exception e )
    {
    }

    if ( isSuccess )
    {
      WrapJNI.onResultSaveToCacheImage( WrapJNI.ESaveCacheImageResult.Succeeded.Value(), outputFile.getPath() );
    }
    else
    {
      WrapJNI.onResultSaveToCacheImage( WrapJNI.ESaveCacheImageResult.Failed.Value(), "" );
    }    
  }
}
