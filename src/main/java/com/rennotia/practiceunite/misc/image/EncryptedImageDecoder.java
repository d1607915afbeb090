package com.rennotia.practiceunite.misc.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rennotia.practiceunite.model.AesCrypto;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;

/**
 * Decoder for images stored encrypted: each stream is decrypted before it is read.
 */
public class EncryptedImageDecoder extends b.e.a.b.k.a_2 {
    public EncryptedImageDecoder(boolean loggingEnabled) {
        super(loggingEnabled);
    }

    @Override
    public Bitmap a(b.e.a.b.k.c_2 imageDecodingInfo) throws IOException {
        Bitmap decodedBitmap;
        BitmapFactory.Options decodingOptions;
        b.e.a.b.k.a_2.b_2 specialObj;

        InputStream imageStream = f(imageDecodingInfo);
        InputStream decodingImageStream;
        try {
            // If the cipher can't be created, the decode ends with null.
            decodingImageStream = new CipherInputStream(imageStream, AesCrypto.newDecryptCipher());
        } catch (Exception e) {
            e.printStackTrace();
            b.e.a.c.c_2.b("No stream for image [%s]", new Object[] { imageDecodingInfo.g() });
            return null;
        }

        if (imageStream == null) {
            b.e.a.c.c_2.b("No stream for image [%s]", new Object[] { imageDecodingInfo.g() });
            return null;
        }
        try {
            // The size info is read from the first decrypting stream. The stream used for the
            // decode gets a new decrypting cipher, because the first cipher has already consumed
            // bytes.
            specialObj = e(decodingImageStream, imageDecodingInfo);
            decodingImageStream = new CipherInputStream(h(decodingImageStream, imageDecodingInfo), AesCrypto.newDecryptCipher());

            b.e.a.b.j.e_2 targetSize = specialObj.a;
            decodingOptions = g(targetSize, imageDecodingInfo);

            decodedBitmap = BitmapFactory.decodeStream(decodingImageStream, null, decodingOptions);
        } catch (Exception e) {
            b.e.a.c.c_2.b("Image can't be decoded [%s]", new Object[] { imageDecodingInfo.g() });
            return null;
        } finally {
            // Closes the decoding stream on every path, including the failure return.
            b.e.a.c.b_2.a(decodingImageStream);
        }

        // A null from BitmapFactory is logged and passed back as null.
        if (decodedBitmap == null) {
            b.e.a.c.c_2.b("Image can't be decoded [%s]", new Object[] { imageDecodingInfo.g() });
            return decodedBitmap;
        }

        decodedBitmap = c(decodedBitmap, imageDecodingInfo, specialObj.b.a, specialObj.b.b);
        return decodedBitmap;
    }
}
