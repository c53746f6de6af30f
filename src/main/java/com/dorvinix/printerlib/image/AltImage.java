/*
 * Turns an Android Bitmap, or an image file decoded into one, into printer bytes through
 * BitmapEncoder.writeAlt, storing the bytes in the inherited data field and returning them. Both
 * encode and encodeFile report a numeric code through ErrorReporter on each failure and return
 * null instead of throwing.
 */
package com.dorvinix.printerlib.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvinix.printerlib.ErrorReporter;
import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.util.BitmapEncoder;
import com.dorvinix.printerlib.util.FileUtils;

import java.io.ByteArrayOutputStream;

/**
 * 用 BitmapEncoder.writeAlt 将图片编码为打印数据
 */
public class AltImage extends ImageCommand {

    public AltImage(VAR.TransType transType, String address) {
        super(transType, address);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     *  将 Bitmap 编码为打印数据，失败时返回 null
     */
    @Override
    public byte[] encode(Bitmap bm) {
        int result = 0;
        // Clearing data first means any failure path returns null rather than bytes left from an
        // earlier call.
        data = null;

        BitmapEncoder encoder = new BitmapEncoder(bm);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // writeAlt returns 1 on success; any other value, or an exception, reports 16387 and
            // leaves null as the result.
            result = encoder.writeAlt(output);
        } catch (Exception ex) {
            ErrorReporter.report(16387);
            return null;
        }
        if (result == 1)
            data = output.toByteArray();
        else
            ErrorReporter.report(16387);

        return data;
    }

    /**
     *  将 图片文件 编码为打印数据，失败时返回 null
     */
    @Override
    public byte[] encodeFile(String fileName) {
        int result = 0;
        data = null;

        // A path that FileUtils.isFile rejects skips decoding, reports 16386 and returns the
        // still-null data.
        if (FileUtils.isFile(fileName)) {
            Bitmap bm = null;
            try {
                // A failed decode (an exception or no image) reports 16385, kept apart from the
                // 16387 used for encoding errors.
                bm = BitmapFactory.decodeFile(fileName);
            } catch (Exception ex) {
                ErrorReporter.report(16385);
                return null;
            }
            // decodeFile can return null without throwing, so both outcomes are checked and both
            // report 16385.
            if (bm == null) {
                ErrorReporter.report(16385);
                return null;
            }
            BitmapEncoder encoder = new BitmapEncoder(bm);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                result = encoder.writeAlt(output);
            } catch (Exception ex) {
                ErrorReporter.report(16387);
                return null;
            }
            if (result == 1)
                data = output.toByteArray();
            else
                ErrorReporter.report(16387);
        } else
            ErrorReporter.report(16386);
        return data;
    }

}
