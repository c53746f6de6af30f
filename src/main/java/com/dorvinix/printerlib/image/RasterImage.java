/*
 * Produces printer bytes from a Bitmap or an image file by the same writeCompressed call that the
 * Javadoc names, storing them in the inherited data field. encodeFile first checks the path and
 * decodes it with BitmapFactory, then runs the same encoding steps as encode. Every failure is
 * reported once through ErrorReporter and returned as null.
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
public class RasterImage extends ImageCommand{

    /**
     * The transport type and address are only passed on to ImageCommand.
     */
    public RasterImage(VAR.TransType transType, String address) {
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
        int result=0;
        // Resetting data before encoding keeps a failed call from returning bytes from an earlier
        // one.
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
        // For example, writeCompressed returning 0 reports 16387 and returns null, while 1 copies
        // the stream into data.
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

        // A non-file path reports 16386, a failed decode reports 16385, and an encoding failure
        // reports 16387. Each of these returns null.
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
            // Checked separately because decodeFile can return null without throwing.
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
