/*
 * Stand-in for the device's image decoding of a file URI: Robolectric's ImageDecoder can't read
 * an image through a file descriptor, so ImageView.setImageURI of a file:// URI decodes the file
 * with BitmapFactory instead. Given to Robolectric with @Config(shadows = FileImageShadow.class).
 */
package stubs;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

@Implements(ImageView.class)
public class FileImageShadow extends ShadowView {
    @RealObject
    private ImageView image;

    @Implementation
    protected void setImageURI(Uri uri) {
        image.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
    }
}
