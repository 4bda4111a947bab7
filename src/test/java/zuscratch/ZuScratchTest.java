package zuscratch;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import androidx.test.core.app.ApplicationProvider;
import com.ralravel.zalo.zalosdk.core.helper.BitmapHelper;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ZuScratchTest {
    @Test
    public void exif() throws Exception {
        Context c = ApplicationProvider.getApplicationContext();
        File f = new File(c.getCacheDir(), "a.jpg");
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Bitmap b = BitmapHelper.handleSamplingAndRotationBitmap(c, Uri.fromFile(f), 512, 512);
        System.out.println("ZU plain " + b.getWidth() + "x" + b.getHeight());
        ExifInterface e = new ExifInterface(f.getPath());
        e.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        e.saveAttributes();
        b = BitmapHelper.handleSamplingAndRotationBitmap(c, Uri.fromFile(f), 512, 512);
        System.out.println("ZU rot " + b.getWidth() + "x" + b.getHeight());
        assertNull(BitmapHelper.toByteArray(null));
    }
}
