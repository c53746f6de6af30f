/*
 * Turns a JSON print job into one byte array of printer commands and text for a thermal printer.
 * buildPrintData reads the optional "print-width" and the required "print-body" array, then hands
 * each element to buildContent. buildContent recurses into nested child elements and tables, and
 * sends leaf elements to buildElement. buildElement turns attributes into style commands, lays out
 * text, barcodes, QR codes and images, then restores default settings. The singleton's printWidth
 * field is shared by these calls: it is set once per job and then read for padding, percentage
 * widths and divider lengths.
 */
package com.dorvinix.printerlib.html;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.dorvinix.printerlib.RemotePrinter;
import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.util.ByteArrayUtils;
import com.dorvinix.printerlib.util.QrCodeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPrintEncoder {
    /**
     * Default printable width in dots; each job starts from this value.
     */
    private int dotWidth = 384;
    /**
     * Width in dots for the current job. It can be replaced by "print-width" and is read by
     * buildText, buildRepeatedLine and percentage widths in buildElement.
     */
    private int printWidth = 384;

    /**
     * Single shared encoder. Because printWidth lives on it, jobs must not interleave, which is
     * why buildPrintData is synchronized.
     */
    private static JsonPrintEncoder instance;

    private JsonPrintEncoder(){

    }

    /**
     * Creates the instance lazily; the second null check runs under the class lock, so two racing
     * callers still end up with one encoder.
     */
    public static JsonPrintEncoder getInstance(){
        if (null == instance){
            synchronized (JsonPrintEncoder.class){
                if (null == instance){
                    instance = new JsonPrintEncoder();
                }
            }
        }
        return instance;
    }

    /* 获取元素的属性 */
    private String getAttribute(JSONObject attribute,String key) throws JSONException {
        // Returns the trimmed string value, or null when the attribute object is null, the key is
        // empty or the key is absent. Any other JSON error is rethrown with the same message.
        if (null == attribute || TextUtils.isEmpty(key)) return null;

        String value = null;
        try {
            value=attribute.getString(key);
        } catch (JSONException e) {
            String msg = e.getMessage();
            // A missing key is told apart from other failures only by the org.json message text
            // "No value for <key>".
            if (("No value for "+key).equals(msg)){
                return null;
            }else {
                throw new JSONException(e.getMessage());
            }
        }
        return value.trim();
    }

    /**
     * 创建 打印行宽 的命令
     * */
    private byte[] buildWidthCommand(String widthData){
        // Only the first run of digits counts, so "58mm" sets printWidth to 58 and "384px" to 384.
        // A value with no digits leaves printWidth unchanged and returns null.
        if (TextUtils.isEmpty(widthData)) return null;
        String regEx = "[0-9]+";
        Pattern r = Pattern.compile(regEx);
        Matcher m = r.matcher(widthData);
        if (m.find()){
            printWidth = Integer.parseInt(m.group(0));
            return PrintCommand.setPrintAreaWidth(printWidth);
        }
        return null;
    }

    /**
     * 创建图片打印命令
     * */
    private byte[] buildImage(String imageURL,String align) throws IOException {
        // An alignment command is prefixed only for "left", "center" or "right"; any other value
        // or null adds no alignment bytes.
        byte[] result = null;
        if (!TextUtils.isEmpty(align)){
            switch (align){
                case "left":
                    result = PrintCommand.selectAlignment(0);
                    break;
                case "center":
                    result = PrintCommand.selectAlignment(1);
                    break;
                case "right":
                    result = PrintCommand.selectAlignment(2);
                    break;
            }
        }

        Bitmap bitmap;
        // The image is fetched from the URL in content and decoded synchronously. The stream is
        // closed even if decoding throws.
        try (InputStream is= new URL(imageURL).openConnection().getInputStream()) {
            bitmap = BitmapFactory.decodeStream(is);
        }
        // decodeStream returns null for data it cannot decode, which is turned into an IOException
        // here.
        if (null == bitmap){
            throw new IOException("image parsing errors");
        }
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        Bitmap scaleBitmap = bitmap;
        /*360 x 360是图片最大支持尺寸，超过128时等比缩小*/
        if ((originWidth<=360)&&(originHeight<=360)){
            // Images up to 128 on both sides pass unchanged. Larger ones up to 360 are scaled by
            // the smaller ratio to keep the aspect. Example: 300x200 gives scaleX 0.4267 and
            // scaleY 0.64, so 0.4267 is used and the result is about 128x85. 400x100 fails with
            // the 360 limit.
            if ((originWidth>128)||(originHeight>128)){
                Matrix matrix = new Matrix();
                float scaleX = (float)128/originWidth;
                float scaleY = (float)128/originHeight;
                float scale  = scaleX<scaleY?scaleX:scaleY;
                matrix.setScale(scale,scale);
                scaleBitmap = Bitmap.createBitmap(bitmap,0,0,originWidth,originHeight,matrix,true);
            }
        }else {
            throw new IOException("The maximum size of image is 360 x 360");
        }
        result = ByteArrayUtils.twoToOne(result, RemotePrinter.ConvertImage(VAR.PrinterType.PT_THERMAL, scaleBitmap));
        // Alignment is reset to left after the image, so the next element does not inherit
        // centering or right alignment.
        return ByteArrayUtils.twoToOne(result,PrintCommand.selectAlignment(0));
    }

    /**
     * 创建 条形码 的命令
     * */
    private byte[] buildBarcode(String type,String content,String align) throws JSONException {
        // A barcode needs a type, so a barcode element with no attribute object or no
        // "barcode-type" fails here.
        if (TextUtils.isEmpty(type)) throw new JSONException("When printing barcode,need to specify its type");

        byte[] result = null;
        if (!TextUtils.isEmpty(align)){
            switch (align){
                case "left":
                    result = PrintCommand.selectAlignment(0);
                    break;
                case "center":
                    result = PrintCommand.selectAlignment(1);
                    break;
                case "right":
                    result = PrintCommand.selectAlignment(2);
                    break;
            }
        }
        // The type is matched case-insensitively, so "EAN13" maps to 2. "ean8" and "en8" both map
        // to 3. Unknown names throw, so the initial 2 is always overwritten.
        int barcodeTypeNum = 2;
        switch (type.toLowerCase()){
            case "code39":
                barcodeTypeNum = 4;
                break;
            case "ean8":
            case "en8":
                barcodeTypeNum = 3;
                break;
            case "upc-a":
                barcodeTypeNum = 0;
                break;
            case "upc-e":
                barcodeTypeNum = 1;
                break;
            case "ean13":
                barcodeTypeNum = 2;
                break;
            case "itf":
                barcodeTypeNum = 5;
                break;
            case "codabar":
                barcodeTypeNum = 6;
                break;
            default:
                throw new JSONException("can't support this barcode-type:"+type);
        }
        // The content string is converted to bytes and passed as the barcode data between the
        // optional alignment prefix and the left-alignment reset.
        result = ByteArrayUtils.twoToOne(result, PrintCommand.printBarcode(barcodeTypeNum, ByteArrayUtils.stringToByte(content)));
        return ByteArrayUtils.twoToOne(result, PrintCommand.selectAlignment(0));
    }

    /**
     * 创建二维码
     * */
    private byte[] buildQrCode(String content,String align){

        byte[] result = null;
        if (!TextUtils.isEmpty(align)){
            switch (align){
                case "left":
                    result = ByteArrayUtils.twoToOne(result,PrintCommand.selectAlignment(0));
                    break;
                case "center":
                    result = ByteArrayUtils.twoToOne(result,PrintCommand.selectAlignment(1));
                    break;
                case "right":
                    result = ByteArrayUtils.twoToOne(result,PrintCommand.selectAlignment(2));
                    break;
            }
        }
        // Every QR code is rendered as a fixed 128x128 bitmap and converted with the same thermal
        // image conversion as buildImage. Width attributes do not change its size.
        Bitmap bitmap = QrCodeUtils.createQrCode(content,128,128);
        result = ByteArrayUtils.twoToOne(result, RemotePrinter.ConvertImage(VAR.PrinterType.PT_THERMAL, bitmap));
        return ByteArrayUtils.twoToOne(result,PrintCommand.selectAlignment(0));
    }

    /**
     * 生成元素打印数据，如文本、条形码、二维码、图片等
     * */
    private byte[] buildElement(String type,String content,JSONObject attribute) throws JSONException, IOException {
        // Without attributes, no style commands are sent and no reset is appended. Plain content
        // is emitted as raw bytes, and content that starts with a bracket yields no bytes.
        if (null == attribute){
            if (type.equals("barcode")){
                return buildBarcode(null,content,null);
            }else if(type.equals("qrcode")){
                return buildQrCode(content,null);
            }else if(type.equals("img")){
                return buildImage(content,null);
            }else{
                if (content.startsWith("[")||content.startsWith("{")){
                    return null;
                }else {
                    return ByteArrayUtils.stringToByte(content);
                }
            }
        }
        byte[] result = null;//生成好的文本指令

        // Every attribute is read up front. getAttribute returns null for absent keys, so each
        // check below uses isEmpty.
        String marginLeft      = getAttribute(attribute,"margin-left");
        String textAlign       = getAttribute(attribute,"text-align");
        String fontWeight      = getAttribute(attribute,"font-weight");
        String fontSize        = getAttribute(attribute,"font-size");
        String textWidth       = getAttribute(attribute,"width");
        String barcodeType     = getAttribute(attribute,"barcode-type");

        /*判断margin-left*/
        if (!TextUtils.isEmpty(marginLeft)){
            String regEx = "[0-9]+";
            Pattern r = Pattern.compile(regEx);
            Matcher m = r.matcher(marginLeft);
            if (m.find()){
                int leftMargin = Integer.parseInt(m.group(0));

                // Only the first digit run is used, so "20px" sends setLeftMargin(20). Any earlier
                // bytes are not kept here, but result is still null at this point.
                result=ByteArrayUtils.twoToOne(null, PrintCommand.setLeftMargin(leftMargin));
            }
        }

        /*判断font-weight*/
        if (!TextUtils.isEmpty(fontWeight)){
            // Only the exact value "bold" turns on selectPrintMode(8); other weights add nothing.
            if (fontWeight.equals("bold")){
                result = ByteArrayUtils.twoToOne(result,PrintCommand.selectPrintMode(8));
            }
        }

        /*判断font-size，只有48时放大字体*/
        boolean bigFont = false;
        if (!TextUtils.isEmpty(fontSize)){
            String regEx = "[0-9]+";
            Pattern r = Pattern.compile(regEx);
            Matcher m = r.matcher(fontSize);
            // Only a font-size whose first number is 48 switches to selectCharacterSize(17) and
            // sets bigFont. buildText then counts double dot widths. Any other size keeps the
            // default.
            if (m.find() && Integer.parseInt(m.group(0)) == 48){
                bigFont = true;
                result = ByteArrayUtils.twoToOne(result, PrintCommand.selectCharacterSize(17));
            }
        }

        /*判断width*/
        boolean isWidth = false;
        int widthInt; //宽度，若有百分比需特殊处理
        if (!TextUtils.isEmpty(textWidth)){
            String regEx = "[0-9]+";
            Pattern r = Pattern.compile(regEx);
            Matcher m = r.matcher(textWidth);
            // A width with digits takes this path. Barcodes, QR codes and images ignore the number
            // and only use text-align. A width with no digits sets neither flag, so it falls
            // through to the plain path below.
            if (m.find()){
                isWidth = true;
                widthInt = Integer.parseInt(m.group(0));
                if (type.equals("barcode")){
                    result = ByteArrayUtils.twoToOne(result,buildBarcode(barcodeType,content,textAlign));
                }else if(type.equals("qrcode")){
                    result = ByteArrayUtils.twoToOne(result,buildQrCode(content,textAlign));
                }else if(type.equals("img")){
                    result = ByteArrayUtils.twoToOne(result,buildImage(content,textAlign));
                }else{
                    // A percentage is taken of the job's printWidth. Example: "50%" with
                    // printWidth 384 gives 50/100*384 = 192 dots. Without "%" the number is used
                    // as dots.
                    if (textWidth.contains("%")){
                        widthInt  = (int)(((double)widthInt/100)*printWidth);
                    }
                    // Text with a width but no text-align is padded as left-aligned, which appends
                    // trailing spaces up to the width.
                    if (!TextUtils.isEmpty(textAlign)){
                        result = ByteArrayUtils.twoToOne(result,buildText(content,textAlign,bigFont,widthInt));
                    }else{
                        result = ByteArrayUtils.twoToOne(result,buildText(content,"left",bigFont,widthInt));
                    }
                }
            }
        }

        /*判断align*/
        boolean isAlign = false;
        // Align is applied on its own only when no width is given; if both are given, the width
        // branch above has already applied the alignment. Text then pads against the full
        // printWidth.
        if (TextUtils.isEmpty(textWidth) && !TextUtils.isEmpty(textAlign)){
            isAlign = true;
            if (type.equals("barcode")){
                result = ByteArrayUtils.twoToOne(result,buildBarcode(barcodeType,content,textAlign));
            }else if(type.equals("qrcode")){
                result = ByteArrayUtils.twoToOne(result,buildQrCode(content,textAlign));
            }else if(type.equals("img")){
                result = ByteArrayUtils.twoToOne(result,buildImage(content,textAlign));
            }else {
                result = ByteArrayUtils.twoToOne(result,buildText(content,textAlign,bigFont,printWidth));
            }
        }


        // This path handles elements with neither a usable width nor an alignment. Text is emitted
        // as-is with no padding, and images, barcodes and QR codes get no alignment prefix.
        if (!isAlign && !isWidth){
            if (type.equals("barcode")){
                result = ByteArrayUtils.twoToOne(result,buildBarcode(barcodeType,content,textAlign));
            }else if(type.equals("qrcode")){
                result = ByteArrayUtils.twoToOne(result,buildQrCode(content,textAlign));
            }else if(type.equals("img")){
                result = ByteArrayUtils.twoToOne(result,buildImage(content,textAlign));
            }else {
                result = ByteArrayUtils.twoToOne(result,ByteArrayUtils.stringToByte(content));
            }
        }

        /*恢复原来的设置*/
        result = ByteArrayUtils.twoToOne(result,PrintCommand.setLeftMargin(0));
        // Margin, print mode and character size are reset after every element with attributes, so
        // its styling cannot carry over to the next element.
        result = ByteArrayUtils.twoToOne(result,PrintCommand.selectPrintMode(0));
        result = ByteArrayUtils.twoToOne(result,PrintCommand.selectCharacterSize(0));
        return result;
    }

    /**
     * 生成文本打印数据
     * */
    private byte[] buildText(String content,String textAlign,boolean bigFont,int width){

        int chinese_num = 0;  //中文数量
        int english_num = 0;  //英文数量
        for (int i =0;i<content.length();i++){
            char c = content.charAt(i);
            // Characters from U+4E00 to U+9FA5 (CJK ideographs) count as wide; everything else,
            // including spaces and digits, counts as narrow.
            if ((c >= 19968) && (c <= 40869)){ //汉字Unicode编码
                chinese_num++;
            }else {
                english_num++;
            }
        }
        int chineseDotNum = bigFont?48:24; //每个中文占用点数（默认24，放大时48）
        int englishDotNum = bigFont?24:12; //每个英文占用点数（默认12，放大时24）
        // Example: "abc" at normal size is 3*12 = 36 dots, and two ideographs with bigFont are
        // 2*48 = 96 dots.
        int textDotNum = chineseDotNum*chinese_num + englishDotNum*english_num; //文本宽度占用点数

        byte[] result = null;
        String space_text = "";
        if (textAlign.equals("center")){
            // Half the free dots go on each side, at 12 dots per space. Example: "abc" in 384 dots
            // gives (384-36)/2/12 = 14 spaces before and after. Text wider than width gives a
            // negative count, so no padding is added.
            int numOfSpace = (width-textDotNum)/2/12;
            space_text = "";
            for (int i = 0;i<numOfSpace;i++){
                space_text+=" ";
            }
            // Padding is sized in 12-dot spaces, so with bigFont the size is dropped to default
            // for the spaces and raised again for the content.
            if (bigFont){
                //空格按默认字体大小输出
                result = ByteArrayUtils.twoToOne(result,PrintCommand.selectCharacterSize(0));
            }
            result = ByteArrayUtils.twoToOne(result,ByteArrayUtils.stringToByte(space_text));
            if (bigFont){
                result = ByteArrayUtils.twoToOne(result,PrintCommand.selectCharacterSize(17));
            }
            result = ByteArrayUtils.twoToOne(result,ByteArrayUtils.stringToByte(content));
            if (bigFont){
                result = ByteArrayUtils.twoToOne(result,PrintCommand.selectCharacterSize(0));
            }
            result = ByteArrayUtils.twoToOne(result,ByteArrayUtils.stringToByte(space_text));
        }else if (textAlign.equals("right")){
            // All free space goes before the content. Example: "abc" in 384 dots gives (384-36)/12
            // = 29 leading spaces.
            int numOfSpace = (width-textDotNum)/12;
            space_text = "";
            for (int i = 0;i<numOfSpace;i++){
                space_text+=" ";
            }
            if (bigFont){
                //空格按默认字体大小输出
                result = ByteArrayUtils.twoToOne(result,PrintCommand.selectCharacterSize(0));
            }
            result = ByteArrayUtils.twoToOne(result,ByteArrayUtils.stringToByte(space_text));
            if (bigFont){
                result = ByteArrayUtils.twoToOne(result,PrintCommand.selectCharacterSize(17));
            }
            result = ByteArrayUtils.twoToOne(result,ByteArrayUtils.stringToByte(content));
        }else{
            // Left alignment and any other value print the content first and then trailing spaces
            // that fill the rest of the width.
            int numOfSpace = (width-textDotNum)/12;
            space_text = "";
            for (int i = 0;i<numOfSpace;i++){
                space_text+=" ";
            }
            result = ByteArrayUtils.twoToOne(result,ByteArrayUtils.stringToByte(content));
            if (bigFont){
                //空格按默认字体大小输出
                result = ByteArrayUtils.twoToOne(result,PrintCommand.selectCharacterSize(0));
            }
            result = ByteArrayUtils.twoToOne(result,ByteArrayUtils.stringToByte(space_text));
        }
        return result;
    }

    /**
     * 根据JSON数组生成元素的打印数据，可以包含p、barcode、table等元素
     * */
    private byte[] buildElements(JSONArray printBody) throws JSONException, IOException {

        if (null == printBody) return null;

        byte[] result=null;//生成好的指令

        JSONObject bodyObject;

        // Each item of print-body must be a JSON object; getJSONObject throws otherwise. Their
        // bytes are joined in array order.
        for (int i = 0; i < printBody.length(); i++) {
            bodyObject = printBody.getJSONObject(i);
            result = ByteArrayUtils.twoToOne(result, buildContent(bodyObject));
        }
        return result;
    }

    /**
     * 创建内容打印数据
     * */
    private byte[] buildContent(JSONObject elementObject) throws JSONException, IOException {
        if (null == elementObject) return null;

        byte[] result = null;

        //===================element===================
        String requestType;
        // "content-type" and "content" are required. A missing key gets a clearer message, and
        // other JSON errors keep their original message.
        try {
            requestType=elementObject.getString("content-type");
        } catch (JSONException e) {
            if ("No value for content-type".equals(e.getMessage())){
                throw new JSONException("JSON parsing errors, missing \"content-type\"");
            }else {
                throw new JSONException(e.getMessage());
            }
        }

        String content;
        try {
            content = elementObject.getString("content");
        } catch (JSONException e) {
            String msg = e.getMessage();
            if ("No value for content".equals(msg)){
                throw new JSONException("JSON parsing errors, missing \"content\"");
            }else {
                throw new JSONException(e.getMessage());
            }
        }

        //===================attribute===================
        JSONObject attribute = null;
        // "attribute" is optional. A missing one becomes null, which makes buildElement skip all
        // styling.
        try {
            attribute = elementObject.getJSONObject("attribute");
        } catch (JSONException e) {
            String msg = e.getMessage();
            if ("No value for attribute".equals(msg)){
                attribute = null;
            }else {
                throw new JSONException(e.getMessage());
            }
        }

        //判断是不是复合元素，content本身为JSON数组或对象时，这样的元素称为复合元素
        JSONArray childArray = null;
        JSONObject childObject = null;
        // Content that is a JSON array (except for tables, whose arrays are rows) or a JSON object
        // holds child elements. They are built recursively first, in order, before this element's
        // own output.
        if (content.startsWith("[")&&(!requestType.equals("table"))) {
            childArray = new JSONArray(content);
            for (int j = 0;j<childArray.length();j++){
                childObject = childArray.getJSONObject(j);
                result=ByteArrayUtils.twoToOne(result,buildContent(childObject));
            }
        }else if(content.startsWith("{")){
            childObject = new JSONObject(content);
            result=ByteArrayUtils.twoToOne(result,buildContent(childObject));
        }
        //如果以上content不是复合元素时，则在下方细化处理；复合的p、text不再把content当作文本输出
        boolean compound = null != childArray || null != childObject;
        // Only p and text skip their own content when it is compound. Barcode, img and qrcode
        // still pass the raw content string to buildElement after their children.
        switch (requestType){
            case "p":   //p 段落
                if (!compound){
                    result = ByteArrayUtils.twoToOne(result,buildElement(requestType,content,attribute));
                }
                // A paragraph always ends with CRLF, even when it is compound or empty. text adds
                // no line break, so consecutive text elements, such as table cells, share a line.
                result = ByteArrayUtils.twoToOne(result,ByteArrayUtils.stringToByte("\r\n"));
                break;
            case "barcode":  //barcode 条形码
                result = ByteArrayUtils.twoToOne(result,buildElement(requestType,content,attribute));
                break;
            case "br":  //br 换行符
                result = ByteArrayUtils.twoToOne(result, buildBlankLines(content));
                break;
            case "hr":  //hr 分割线
                result = ByteArrayUtils.twoToOne(result,buildRepeatedLine(content));
                result = ByteArrayUtils.twoToOne(result,ByteArrayUtils.stringToByte("\r\n"));
                break;
            case "img":  //img 图片
                result = ByteArrayUtils.twoToOne(result,buildElement(requestType,content,attribute));
                break;
            case "text":  //text 文本
                if (!compound){
                    result = ByteArrayUtils.twoToOne(result,buildElement(requestType,content,attribute));
                }
                break;
            case "qrcode":  //qrcode 二维码
                result = ByteArrayUtils.twoToOne(result,buildElement(requestType,content,attribute));
                break;
            case "table": //table 表格
                result = ByteArrayUtils.twoToOne(result,buildTable(content));
                break;
            default:
                throw new JSONException("can't support this content-type:"+requestType);
        }
        return result;
    }

    /**
     * 创建重复符号的分割线
     * */
    private byte[] buildRepeatedLine(String content){
        // The divider holds one character per 12 dots, e.g. 384/12 = 32 characters.
        int num = printWidth/12;
        StringBuilder strBuilder = new StringBuilder();
        // Only the first character of content is repeated, so "-=" prints dashes. Empty content
        // makes charAt throw.
        char splitChar = content.charAt(0);
        for (int i = 0; i < num; i++) {
            strBuilder.append(splitChar);
        }
        return ByteArrayUtils.stringToByte(strBuilder.toString());
    }

    /**
     * 创建表格
     * */
    private byte[] buildTable(String content) throws JSONException, IOException {
        // Table content must be a JSON array of row objects; each row is built in order.
        JSONArray tableRows = new JSONArray(content);
        JSONObject rowObject;
        byte[] result = null;

        for (int i = 0;i<tableRows.length();i++){
            rowObject = tableRows.getJSONObject(i);
            result = ByteArrayUtils.twoToOne(result,buildTableRow(rowObject));
        }
        return result;
    }

    /**
     * 创建表格的一行
     * */
    private byte[] buildTableRow(JSONObject rowObject) throws JSONException, IOException {
        if (null == rowObject) return null;

        String requestType;
        String rowContent;
        JSONArray columns;

        //===================element===================
        try {
            requestType=rowObject.getString("content-type");
            // A wrong type throws inside the try. Its message is not the missing-key text, so the
            // catch rethrows it with the same message.
            if (!requestType.equals("tr")){
                throw new JSONException("the content-type of table must be tr");
            }
        } catch (JSONException e) {
            if ("No value for content-type".equals(e.getMessage())){
                throw new JSONException("JSON parsing errors, missing \"content-type\"");
            }else {
                throw new JSONException(e.getMessage());
            }
        }

        try {
            rowContent = rowObject.getString("content");
        } catch (JSONException e) {
            String msg = e.getMessage();
            if ("No value for content".equals(msg)){
                throw new JSONException("JSON parsing errors, missing \"content\"");
            }else {
                throw new JSONException(e.getMessage());
            }
        }

        // A row's content must be a JSON array of cell elements. Each cell goes through
        // buildContent, so cells may be text, barcodes or nested structures.
        columns = new JSONArray(rowContent);
        //===================table===================
        byte[] result=null;//生成好的指令
        JSONObject columnObject;
        for (int i = 0; i < columns.length(); i++) {
            columnObject = columns.getJSONObject(i);
            result = ByteArrayUtils.twoToOne(result, buildContent(columnObject));
        }
        // Each row ends with one CRLF, after all of its cells.
        result = ByteArrayUtils.twoToOne(result,ByteArrayUtils.stringToByte("\r\n"));
        return result;
    }

    /**
     * 创建空白行
     * */
    private byte[] buildBlankLines(String content){
        // Content must be an integer line count: "3" gives three CRLF pairs, and 0 or a negative
        // count gives null. Non-numeric text throws NumberFormatException rather than
        // JSONException.
        int num     = Integer.parseInt(content);
        byte[] br   = null;
        for (int j = 0; j < num; j++) {
            br = ByteArrayUtils.twoToOne(br,ByteArrayUtils.stringToByte("\r\n"));
        }
        return br;
    }

    /**
     * 根据JSON生成打印数据
     * */
    public synchronized byte[] buildPrintData(String json) throws JSONException, IOException {
        byte[] result = null;
        // printWidth is reset here because a previous job's "print-width" stays on the shared
        // instance.
        printWidth = dotWidth; //每个任务从默认宽度开始

        byte[] widthCMD; //设置纸张可打印宽度的命令
        JSONObject printJSON = new JSONObject(json);

        String widthData;
        try {
            // "print-width" is optional: a missing key is ignored and other JSON errors are
            // rethrown. When present, its command comes first in the output.
            widthData = printJSON.getString("print-width");
            widthCMD = buildWidthCommand(widthData);
            result = ByteArrayUtils.twoToOne(null, widthCMD);
        } catch (JSONException e) {
            if (!"No value for print-width".equals(e.getMessage())){
                throw new JSONException(e.getMessage());
            }
        }

        JSONArray printBody = null;
        try {
            // "print-body" is required and must be an array. Its elements follow the width
            // command, and JSON errors raised while building them are rethrown with the same
            // message.
            printBody = printJSON.getJSONArray("print-body");
            result = ByteArrayUtils.twoToOne(result,buildElements(printBody));
        } catch (JSONException e) {
            if ("No value for print-body".equals(e.getMessage())){
                throw new JSONException("JSON parsing errors, missing \"print-body\"");
            }else {
                throw new JSONException(e.getMessage());
            }
        }
        return result;
    }
}
