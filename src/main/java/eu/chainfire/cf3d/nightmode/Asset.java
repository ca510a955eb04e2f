/*
 * Copies a bundled app asset into the app's private files folder and returns the resulting path,
 * or an empty string if the copy fails.
 */
package eu.chainfire.cf3d.nightmode;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Asset {

    public static String assetFolder(Context ctx) {
        return ctx.getFilesDir() + File.separator;
    }

    public static String extractAssetToFile(Context ctx, String assetPath) {
        try {
            String assetName = assetPath;
            while (assetName.indexOf("/") > -1) assetName = assetName.substring(assetName.indexOf("/") + 1);
            String assetFullPath = assetFolder(ctx) + assetName;

            File file = new File(assetFullPath);
            // Any earlier copy is removed so the asset is written fresh on each call; if the
            // delete does not take, the existing file's path is returned without copying.
            if (file.exists()) file.delete();
            file = new File(assetFullPath);
            if (file.exists()) return assetFullPath;

            InputStream is = ctx.getAssets().open(assetPath);
            OutputStream os = null;

            try {
                os = new FileOutputStream(assetFullPath);
                byte[] readBuffer = new byte[4096];
                int read;
                // A read of -1 marks the end of the asset.
                while ((read = is.read(readBuffer, 0, readBuffer.length)) > -1) {
                    os.write(readBuffer, 0, read);
                }
            } finally {
                if (os != null) os.close();
                is.close();
            }

            return assetFullPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception lands here, so callers must treat an empty result as failure.
        return "";        
    }
}
