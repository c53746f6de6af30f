/*
 * Encodes a Bitmap, or an image file decoded into one, as printer bytes with
 * BitmapEncoder.writeCompressed and returns them, keeping the latest result in a public field.
 * Failures in decoding or encoding are reported through ErrorReporter and turn into a null return
 * instead of an exception.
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
 * 用 BitmapEncoder.writeCompressed 将图片编码为打印数据
 */
public class CompressedImage extends ImageCommand {
    /**
     * Declared in this class, so both encode methods write this field; it holds the last
     * successful output, or null once a call has failed.
     */
    public byte[] data=null;

    public CompressedImage(VAR.TransType transType, String address) {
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
    public byte[] encode(Bitmap bm)
    {
        int result=0;
        data=null;

        BitmapEncoder encoder=new BitmapEncoder(bm);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try{
            result=encoder.writeCompressed(output);
        }catch(Exception ex)
        {
            ErrorReporter.report(16387);
            return null;
        }
        // Only a return value of 1 counts as success; other values report 16387 and return null.
        if(result==1)
            data=output.toByteArray();
        else
            ErrorReporter.report(16387);
        return data;
    }
    /**
     *  将 图片文件 编码为打印数据，失败时返回 null
     */
    @Override
    public byte[] encodeFile(String fileName) {
        int result=0;
        data=null;

        if(FileUtils.isFile(fileName))
        {
            Bitmap bm = null;
            try{
                bm=BitmapFactory.decodeFile(fileName);
            }catch(Exception ex)
            {
                ErrorReporter.report(16385);
                return null;
            }
            // A file that exists but cannot be decoded as an image yields a null Bitmap here,
            // reported as 16385 like a decode exception.
            if(bm==null)
            {
                ErrorReporter.report(16385);
                return null;
            }
            BitmapEncoder encoder=new BitmapEncoder(bm);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try{
                result=encoder.writeCompressed(output);
            }catch(Exception ex)
            {
                ErrorReporter.report(16387);
                return null;
            }
            if(result==1)
                data=output.toByteArray();
            else
                ErrorReporter.report(16387);
        }
        else
            ErrorReporter.report(16386);
        return data;
    }

}
