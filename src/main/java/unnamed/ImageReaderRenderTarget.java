/*
 * Renders into an ImageReader surface whose frames feed a Flutter image texture. resize creates a
 * reader of the requested size that produces PRIVATE, GPU-sampled images, and the shared listener
 * receives new images on the handler. release closes the reader and drops the texture entry.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

/** {@link ViewRenderTarget} implementation using {@link ImageReader}. */
public final class ImageReaderRenderTarget implements ViewRenderTarget {
  /**
   * Null until the first resize and again after release. getSurface dereferences it, so resize
   * must run first.
   */
  public ImageReader reader;
  public int width = 0;
  public int height = 0;

  public final Handler handler = new Handler();
  public TextureRegistry.ImageTextureEntry entry;

  /**
   * A single listener instance is reused by every reader this target creates.
   */
  public final ReaderImageListener listener=new ReaderImageListener(this);

  public ImageReaderRenderTarget(TextureRegistry.ImageTextureEntry entry) {
    if (Build.VERSION.SDK_INT < 29) {
      LogUtils.logError("ImageReaderPlatformViewRenderTarget requires API version 29+");
      // On API levels below 29 the constructor logs and then throws, because throw null raises a
      // NullPointerException.
      throw null;
    }
    this.entry=entry;
  }

  @Override
  public void resize(int width, int height) {
    if (reader != null && this.width == width && this.height == height) {
      // The size hasn't changed, don't resize.
      return;
    }

    // The entry's image is cleared before the old reader is closed, and release uses the same
    // order.
    if (reader != null) {
      entry.pushImage((Image) null);
      reader.close();
      reader = null;
    }

    // The size is stored before the reader is created, so the early return below leaves the new
    // width and height recorded with no reader.
    this.width = width;
    this.height = height;
    final ImageReader newReader;

    // API 33 and later use the builder. Both paths request 4 images, the PRIVATE format and
    // GPU-sampled usage, and attach the same listener.
    if (Build.VERSION.SDK_INT >= 33) {
      ApiCompat.checkImageReaderBuilder();
      @SuppressWarnings("deprecation")
      ImageReader.Builder builder = ApiCompat.newImageReaderBuilder(this.width,
              this.height);
      builder.setMaxImages(4);
      builder.setImageFormat(ImageFormat.PRIVATE);
      builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
      newReader = builder.build();
      newReader.setOnImageAvailableListener(listener, handler);
    } else {
      if (Build.VERSION.SDK_INT < 29) {
        LogUtils.logError("ImageReaderPlatformViewRenderTarget requires API version 29+");
        return;
      }

      newReader =
          ImageReader.newInstance(
              width,
              height,
              ImageFormat.PRIVATE,
              4,
              HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
      newReader.setOnImageAvailableListener(listener, handler);
    }

    this.reader = newReader;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public long getId() {
    return entry.id();
  }

  @Override
  public Surface getSurface() {
    return reader.getSurface();
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public void release() {
    if (reader != null) {
      entry.pushImage((Image) null);
      reader.close();
      reader = null;
    }

    entry = null;
  }

}
