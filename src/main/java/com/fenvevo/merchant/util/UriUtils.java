/*
 * Reads the EXIF orientation of an image, taking the URI's last path segment as a file name inside
 * the app's images folder. ORIENTATION_NORMAL is returned when the tag is absent, and read
 * failures surface as IOException.
 */
package com.fenvevo.merchant.util;

import android.media.ExifInterface;
import android.net.Uri;

import com.fenvevo.merchant.CoreState;

import java.io.File;
import java.io.IOException;

public class UriUtils {

    public static int getOrientation(Uri selectedImageUri) throws IOException {
        String fileNameSegment = selectedImageUri.getPathSegments().get(selectedImageUri.getPathSegments().size() - 1);
        String filePath = CoreState.Instance().getImagesFolder() + File.separator + fileNameSegment;
        ExifInterface ei = new ExifInterface(filePath);

        return ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }
}
