/*
 * Decodes AES-encrypted image bytes for Universal Image Loader. The raw stream from the base class
 * is wrapped in a decrypting CipherInputStream and read once to learn the image size and EXIF
 * rotation. It is then decrypted again from the start and decoded with sampling options computed
 * from that size. The bitmap is finally scaled and rotated. Cipher and decoding failures are
 * logged with the image key and return null rather than an exception.
 */
package com.rennotia.practiceunite.misc.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rennotia.practiceunite.model.AesCrypto;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;

public class EncryptedImageDecoder extends BaseImageDecoder {
    public EncryptedImageDecoder(boolean loggingEnabled) {
        super(loggingEnabled);
    }

    @Override
    public Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException {
        Bitmap decodedBitmap;
        BitmapFactory.Options decodingOptions;
        BaseImageDecoder.ImageFileInfo specialObj;

        InputStream imageStream = getImageStream(imageDecodingInfo);
        InputStream decodingImageStream;
        try {
            decodingImageStream = new CipherInputStream(imageStream, AesCrypto.newDecryptCipher());
        } catch (Exception e) {
            // A cipher setup failure closes the raw stream and returns null instead of throwing.
            e.printStackTrace();
            IoUtils.closeSilently(imageStream);
            L.e("No stream for image [%s]", new Object[] { imageDecodingInfo.getImageKey() });
            return null;
        }

        if (imageStream == null) {
            L.e("No stream for image [%s]", new Object[] { imageDecodingInfo.getImageKey() });
            return null;
        }
        try {
            specialObj = defineImageSizeAndRotation(decodingImageStream, imageDecodingInfo);
            // The size probe used up the decrypted stream and its cipher state, and a cipher
            // stream cannot be rewound. So the stream is reset through the base class and wrapped
            // in a fresh decrypt cipher, which decrypts from the start again.
            decodingImageStream = new CipherInputStream(resetStream(decodingImageStream, imageDecodingInfo), AesCrypto.newDecryptCipher());

            ImageSize targetSize = specialObj.imageSize;
            decodingOptions = prepareDecodingOptions(targetSize, imageDecodingInfo);

            decodedBitmap = BitmapFactory.decodeStream(decodingImageStream, null, decodingOptions);
        } catch (Exception e) {
            L.e("Image can't be decoded [%s]", new Object[] { imageDecodingInfo.getImageKey() });
            return null;
        } finally {
            // Runs on both success and failure, closing whichever decrypting stream is current.
            IoUtils.closeSilently(decodingImageStream);
        }

        if (decodedBitmap == null) {
            L.e("Image can't be decoded [%s]", new Object[] { imageDecodingInfo.getImageKey() });
            return decodedBitmap;
        }

        // Applies exact scaling plus the EXIF rotation and flip read in the first pass.
        decodedBitmap = considerExactScaleAndOrientatiton(decodedBitmap, imageDecodingInfo, specialObj.exif.rotation, specialObj.exif.flipHorizontal);
        return decodedBitmap;
    }
}
