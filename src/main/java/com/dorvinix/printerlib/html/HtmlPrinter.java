/*
 * Turns a small XHTML-style markup into a byte stream of printer commands and text for a thermal
 * printer. convertHtml reads the markup with an XmlPullParser and builds an HtmlElement for each
 * tag inside body, kept on a stack. It converts each element when the element closes, so a child's
 * bytes come before its parent's. convertTag picks the line break for the tag and calls
 * convertElement, which parses the inline style into a CssStyle and hands off to alignText,
 * printImage, convertBarcode or convertQrCode. The shared currentWidth is reset by every
 * conversion, can be changed by a body width, and is read by hr rules, percentage widths and
 * alignment.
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
import java.io.StringReader;
import java.net.URL;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The constructor is private, so the one instance comes from getInstance; convertHtml is the only
 * public entry and the other methods are helpers it drives.
 */
public class HtmlPrinter {

    private static HtmlPrinter instance;

    /**
     * Print width in dots at the start of every conversion: 384 / 12 gives 32 normal characters
     * per line. It must stay declared above currentWidth, whose initializer reads it.
     */
    private int defaultWidth = 384;

    /**
     * Holds the width for hr rules, percentage widths and text-align without a width. A body width
     * replaces it until the next convertHtml resets it.
     */
    private int currentWidth = defaultWidth;

    private HtmlPrinter(){
    }

    /**
     * The shared instance also holds currentWidth, which each convertHtml call starts at
     * defaultWidth; the calls take turns.
     */
    public static HtmlPrinter getInstance() {
        if(instance == null){
            synchronized (HtmlPrinter.class){
                if(instance == null){
                    instance = new HtmlPrinter();
                }
            }
        }
        return instance;
    }

    /**
     * Matches the tag name in any case and decides what follows the element's own bytes. br never
     * calls convertElement, so its style and text are ignored. Unknown tags get no line break.
     */
    private byte[] convertTag(HtmlElement element) throws IOException {
        if (element == null) {
            return null;
        }
        byte[] order = null;
        switch (element.tagName.toLowerCase()) {
            case "tr":
                // A row is converted when it closes, after its cells have been emitted, so this
                // CRLF ends the whole row rather than a single cell.
                order = ByteArrayUtils.twoToOne(ByteArrayUtils.twoToOne(null,convertElement(element)),ByteArrayUtils.stringToByte("\r\n"));
                break;
            case "img":
                order = ByteArrayUtils.twoToOne(null,convertElement(element));
                break;
            case "p":
                order = ByteArrayUtils.twoToOne(convertElement(element),ByteArrayUtils.stringToByte("\r\n"));
                break;
            case "br":
                order = ByteArrayUtils.twoToOne(null,ByteArrayUtils.stringToByte("\r\n"));
                break;
            case "h1":
                // The added declarations go through the same parsing in convertElement as inline
                // ones and come last, so they override an inline font-size or font-weight. With no
                // style attribute, string concatenation gives "null;..." and that first segment
                // has no colon, so it is skipped.
                element.style += ";font-weight:bold;font-size:48px";
                order = ByteArrayUtils.twoToOne(null,convertElement(element));
                order = ByteArrayUtils.twoToOne(order,ByteArrayUtils.stringToByte("\r\n"));
                break;
            case "h2":
            case "h3":
            case "h4":
            case "h5":
            case "h6":
                // Smaller headings only turn bold and keep normal size; as with h1, the added
                // style sends them down the styled path, which prints only when there is text.
                element.style += ";font-weight:bold";
                order = ByteArrayUtils.twoToOne(null,convertElement(element));
                order = ByteArrayUtils.twoToOne(order,ByteArrayUtils.stringToByte("\r\n"));
                break;
            case "hr":
                // convertElement fills a whole line with the rule character, and the CRLF then
                // moves past it.
                order = ByteArrayUtils.twoToOne(convertElement(element),ByteArrayUtils.stringToByte("\r\n"));
                break;
            default:

                order = ByteArrayUtils.twoToOne(null,convertElement(element));
                break;
        }
        return order;
    }

    /**
     * Reads the image from the src URL on the calling thread and emits alignment, raster data,
     * then a reset to left alignment so later content is not shifted.
     */
    private byte[] printImage(HtmlElement element, CssStyle style) throws IOException {
        byte[] ret = null;
        // Any text-align other than left, center or right leaves ret null, so no alignment command
        // is sent and the current one applies.
        if (!TextUtils.isEmpty(style.textAlign)) {
            switch (style.textAlign) {
                case "left":
                    ret = EscCommand.setAlign(0);
                    break;
                case "center":
                    ret = EscCommand.setAlign(1);
                    break;
                case "right":
                    ret = EscCommand.setAlign(2);
                    break;
            }
        }
        //打印图片
        URL imgUrl = new URL(element.src);
        Bitmap bitmap;
        // try-with-resources closes the connection stream once decoding finishes, even if decoding
        // throws.
        try (InputStream is = imgUrl.openConnection().getInputStream()) {
            bitmap = BitmapFactory.decodeStream(is);
        }
        // decodeStream returns null when the bytes are not an image format it can read.
        if (bitmap == null) {
            throw new IOException("image parsing errors");
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Pictures larger than 360 on either side are rejected, while those between 129 and 360
        // are shrunk below.
        if (w>360 || h>360){
            throw new IOException("The maximum size of image is 360 x 360");
        }
        if (w>128 || h>128){
            Matrix matrix = new Matrix();
            //按比例缩放到 128 x 128 以内
            float scale = Math.min(128.0F/w,128.0F/h);
            matrix.setScale(scale,scale);
            bitmap =  Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix,true);
        }
        byte [] imgData = RemotePrinter.ConvertImage(VAR.PrinterType.PT_THERMAL,bitmap);
        return ByteArrayUtils.twoToOne(ByteArrayUtils.twoToOne(ret,imgData),EscCommand.setAlign(0));
    }

    /**
     * Builds one line of padding plus text. style is "center", "right", or anything else for left.
     * width uses the same dots as the character widths below. Returns null when there is no text,
     * as for a styled body or row whose text was dropped for its children.
     */
    private byte[] alignText(String text, String style,boolean bigFont,int width) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        //获得字符
        byte[] line = null;
        int bigWordWidth ;
        int smallWordWidth;
        // At normal size a CJK glyph takes 24 dots and any other character 12. Char size 17
        // doubles both, to 48 and 24.
        if (bigFont) {
            bigWordWidth = 48;
            smallWordWidth = 24;
        } else {
            bigWordWidth = 24;
            smallWordWidth = 12;
        }
        int bigWordCount = 0;
        int smallWordCount = 0;
        for (int i = 0; i < text.length(); i++) {
            char word = text.charAt(i);
            // Only the basic CJK range counts as wide, so full-width punctuation and other scripts
            // are measured as 12 dots.
            if (word >= '\u4e00' && word<= '\u9fa5') {
                ++ bigWordCount;
            }else {
                smallWordCount++;
            }
        }
        // For example "Total" at normal size is 5 narrow chars, so 5 * 12 = 60 dots.
        int totalWidth = bigWordCount * bigWordWidth + smallWordCount * smallWordWidth;
        if (style.equals("center")){
            // With width 384 and "Total", (384 - 60) / 2 = 162, so 162 / 12 = 13 spaces go on each
            // side. A text wider than width gives a negative count and no padding.
            int w = (width - totalWidth)/2;
            // Padding is always counted in 12-dot spaces because the spaces are written at normal
            // size, even around big text.
            int totalLength = w/12;
            StringBuilder sb = new StringBuilder();
            for (int i = 0 ;i < totalLength ;i++){
                sb.append(" ");
            }
            // The caller already switched to double size, so size goes back to normal for the
            // spaces, to double for the text, then to normal for the trailing spaces.
            if (bigFont){
                line = ByteArrayUtils.twoToOne(line,EscCommand.setCharSize(0));
            }
            line = ByteArrayUtils.twoToOne(line,ByteArrayUtils.stringToByte(sb.toString()));
            if (bigFont){
                line = ByteArrayUtils.twoToOne(line,EscCommand.setCharSize(17));
            }
            line = ByteArrayUtils.twoToOne(line,ByteArrayUtils.stringToByte(text));
            if (bigFont){
                line = ByteArrayUtils.twoToOne(line,EscCommand.setCharSize(0));
            }
            line = ByteArrayUtils.twoToOne(line,ByteArrayUtils.stringToByte(sb.toString()));
        }else if (style.equals("right")){
            int w = (width - totalWidth);
            int totalLength = w/12;
            StringBuilder sb = new StringBuilder();
            for (int i = 0 ;i < totalLength ;i++){
                sb.append(" ");
            }
            if (bigFont){
                line = ByteArrayUtils.twoToOne(line,EscCommand.setCharSize(0));
            }
            line = ByteArrayUtils.twoToOne(line,ByteArrayUtils.stringToByte(sb.toString()));
            if (bigFont){
                line = ByteArrayUtils.twoToOne(line,EscCommand.setCharSize(17));
            }
            line = ByteArrayUtils.twoToOne(line,ByteArrayUtils.stringToByte(text));
        }else {
            int w = (width - totalWidth);
            int totalLength = w/12;
            StringBuilder sb = new StringBuilder();
            for (int i = 0 ;i < totalLength ;i++){
                sb.append(" ");
            }
            line = ByteArrayUtils.twoToOne(line,ByteArrayUtils.stringToByte(text));
            if (bigFont){
                line = ByteArrayUtils.twoToOne(line,EscCommand.setCharSize(0));
            }
            line = ByteArrayUtils.twoToOne(line,ByteArrayUtils.stringToByte(sb.toString()));
        }
        return line;
    }

    /**
     * 转换二维码
     */
    private byte[] convertQrCode(HtmlElement element,CssStyle style){
        byte[] qrcode = null;
        // The label's text is the QR payload; an empty text prints nothing, not even the
        // alignment.
        if (!TextUtils.isEmpty(element.text)) {
            if (!TextUtils.isEmpty(style.textAlign)){
                switch (style.textAlign){
                    case "left":
                        qrcode = ByteArrayUtils.twoToOne(qrcode,EscCommand.setAlign(0));
                        break;
                    case "center":
                        qrcode = ByteArrayUtils.twoToOne(qrcode,EscCommand.setAlign(1));
                        break;
                    case "right":
                        qrcode = ByteArrayUtils.twoToOne(qrcode,EscCommand.setAlign(2));
                        break;
                }
            }
            // Callers reach this only after finding element.qrcode non-empty, which the call on it
            // here relies on.
            switch (element.qrcode.toLowerCase()){
                case "qrcode":
                    break;
            }
            // The code is drawn as a fixed 128 by 128 bitmap whatever the payload length, the same
            // bound printImage shrinks pictures to.
            Bitmap bitmap = QrCodeUtils.createQrCode(element.text, 128,128);
            byte [] imgData = RemotePrinter.ConvertImage(VAR.PrinterType.PT_THERMAL,bitmap);
            return ByteArrayUtils.twoToOne(ByteArrayUtils.twoToOne(qrcode,imgData),EscCommand.setAlign(0));
        }
        return null;
    }

    /**
     * Styled elements go through the parsed CssStyle and always end with margin, print mode and
     * char size reset. Unstyled ones go straight to an hr rule, a label's code or text, an image,
     * or raw text.
     */
    private byte[] convertElement(HtmlElement element) throws IOException {
        //获取样式解析
        CssStyle style = new CssStyle();
        byte[] order = null;
        if (!TextUtils.isEmpty(element.style)) {
            // Declarations are split on ';' then ':' with no trimming, so "text-align:center"
            // works, but "text-align: center" keeps " center" and falls back to left. Only the
            // part before any second colon is kept.
            String[] styles = element.style.split(";");
            for (String s : styles) {
                if (!TextUtils.isEmpty(s)) {
                    String[] declaration = s.split(":");
                    if (declaration.length > 1) {
                        // Keys must match exactly and in lower case; a repeated key overwrites the
                        // earlier value.
                        switch (declaration[0]) {
                            case "font-weight":
                                style.fontWeight = declaration[1];
                                break;
                            case "font-size":
                                style.fontSize = declaration[1];
                                break;
                            case "text-align":
                                style.textAlign = declaration[1];
                                break;
                            case "width":
                                style.width = declaration[1];
                                break;
                            case "margin-left":
                                style.marginLeft = declaration[1];
                                break;
                            case "display":
                                // Any display declaration, whatever its value, drops the whole
                                // element as soon as it is reached.
                                return null;
                            case "print-char":
                                // On hr, the first character of the value is repeated currentWidth
                                // / 12 times (print-char:= at 384 gives 32 '='), and the remaining
                                // declarations are ignored. On other tags it has no effect.
                                if(element.tagName.equalsIgnoreCase("hr")){
                                    int count = currentWidth/12;
                                    StringBuilder sb =  new StringBuilder();
                                    char c = declaration[1].charAt(0);
                                    for(int i=0;i<count;i++){
                                        sb.append(c);
                                    }
                                    return ByteArrayUtils.stringToByte(sb.toString());
                                }
                                break;
                            default:
                                break;

                        }
                    }
                }
            }
            // From here on, output needs text, except for body and img; a styled element whose
            // text was cleared because it had children yields null.
            if (!TextUtils.isEmpty(element.text) || element.tagName.equalsIgnoreCase("body") || element.tagName.equalsIgnoreCase("img")) {
                //解析
                if (!TextUtils.isEmpty(style.marginLeft)) {
                    Pattern p = Pattern
                            .compile("[0-9]+");
                    Matcher m = p.matcher(style.marginLeft);
                    if (m.find()) {
                        order = ByteArrayUtils.twoToOne(order, EscCommand.setLeftMargin(Integer.parseInt(m.group(0))));
                    }
                }

                if (!TextUtils.isEmpty(style.fontWeight)) {
                    // Only the exact value "bold" turns emphasis on; "700" or " bold" do not.
                    if (style.fontWeight.equals("bold")) {
                        order = ByteArrayUtils.twoToOne(order, EscCommand.setPrintMode(8));
                    }
                }
                //字号为 48 时使用倍宽倍高
                boolean bigFont = false;
                if (!TextUtils.isEmpty(style.fontSize)) {
                    Pattern p = Pattern.compile("[0-9]+");
                    Matcher m = p.matcher(style.fontSize);
                    // Only a size of 48 switches to double width and height; "36px" or "24px"
                    // leave normal size.
                    if (m.find() && Integer.parseInt(m.group(0)) == 48) {
                        order = ByteArrayUtils.twoToOne(order, EscCommand.setCharSize(17));
                        bigFont = true;
                    }
                }
                //未按宽度或对齐方式输出时，直接输出文本
                boolean plainText = false;
                if (!TextUtils.isEmpty(style.width)) {
                    Pattern p = Pattern.compile("[0-9]+");
                    Matcher m = p.matcher(style.width);
                    if (m.find()) {
                        // On body, the width goes both to the printer and to currentWidth. Body is
                        // converted at its start tag, before any text is read, so the plain-text
                        // step adds nothing for it.
                        int width = Integer.parseInt(m.group(0));
                        //宽度是body，则，设置标签打印宽度
                        if(element.tagName.equalsIgnoreCase("body")){
                            // This width stays in effect for later elements of the same document.
                            currentWidth = width;
                            order = ByteArrayUtils.twoToOne(order, EscCommand.setPrintWidth(width));
                            plainText = true;
                        }else{
                            // convertHtml fills barcode and qrcode only for label tags and src
                            // only for img, so these branches serve those tags.
                            if (!TextUtils.isEmpty(element.barcode)) {
                                order = ByteArrayUtils.twoToOne(order, convertBarcode(element, style));
                            } else if (!TextUtils.isEmpty(element.qrcode)) {
                                order = ByteArrayUtils.twoToOne(order, convertQrCode(element,style));
                            } else if (!TextUtils.isEmpty(element.src)) {
                                order = ByteArrayUtils.twoToOne(order, printImage(element, style));
                            } else {
                                if(style.width.contains("%")){
                                    // A percentage is taken of currentWidth: "50%" at 384 gives
                                    // 192 dots, while "50" without % means 50 dots.
                                    width = (int)((width/100.0)*currentWidth);
                                }
                                if (!TextUtils.isEmpty(style.textAlign)) {
                                    order = ByteArrayUtils.twoToOne(order, alignText(element.text,style.textAlign, bigFont, width));
                                }else {
                                    order = ByteArrayUtils.twoToOne(order, alignText(element.text,"left", bigFont, width));
                                }
                            }
                        }
                    } else {
                        // A width with no digits falls back to printing the text as is.
                        plainText = true;
                    }
                } else if (!TextUtils.isEmpty(style.textAlign)){
                    if (!TextUtils.isEmpty(element.barcode)) {
                        order = ByteArrayUtils.twoToOne(order, convertBarcode(element, style));
                    } else if (!TextUtils.isEmpty(element.qrcode)) {
                        order = ByteArrayUtils.twoToOne(order, convertQrCode(element,style));
                    } else if (!TextUtils.isEmpty(element.src)) {
                        order = ByteArrayUtils.twoToOne(order, printImage(element, style));
                    } else {
                        // Alignment without a width spans the current print width.
                        order = ByteArrayUtils.twoToOne(order, alignText(element.text,style.textAlign, bigFont, this.currentWidth));
                    }
                } else {
                    plainText = true;
                }
                // The plain route also needs non-empty text, so an element with no text prints
                // only the style and reset commands here.
                if (!TextUtils.isEmpty(element.text) && plainText) {
                    if (!TextUtils.isEmpty(element.barcode)) {
                        order = ByteArrayUtils.twoToOne(order, convertBarcode(element, style));
                    } else if (!TextUtils.isEmpty(element.qrcode)) {
                        order = ByteArrayUtils.twoToOne(order, convertQrCode(element,style));
                    } else if (!TextUtils.isEmpty(element.src)) {
                        order = ByteArrayUtils.twoToOne(order, printImage(element, style));
                    } else {
                        order = ByteArrayUtils.twoToOne(order, ByteArrayUtils.stringToByte(element.text));
                    }
                }
                // These resets keep margin, bold and size from carrying into the next element; for
                // body it means only its print width outlasts its own conversion.
                order = ByteArrayUtils.twoToOne(order, EscCommand.setLeftMargin(0));
                order = ByteArrayUtils.twoToOne(order, EscCommand.setPrintMode(0));
                return ByteArrayUtils.twoToOne(order, EscCommand.setCharSize(0));
            }
        } else {
            //水平分割线
            if(element.tagName.equalsIgnoreCase("hr")){
                // The rule spans the line in 12-dot dashes: 384 gives 32 '-'.
                int count = currentWidth/12;
                StringBuilder sb =  new StringBuilder();
                for(int i=0;i<count;i++){
                    sb.append("-");
                }
                return ByteArrayUtils.stringToByte(sb.toString());
            }else if(element.tagName.equalsIgnoreCase("label")){
                // On an unstyled label a barcode wins over a QR code, which wins over plain text.
                if (!TextUtils.isEmpty(element.barcode)) {
                    return convertBarcode(element, style);
                }
                if (!TextUtils.isEmpty(element.qrcode)) {
                    return convertQrCode(element,style);
                }
                if (!TextUtils.isEmpty(element.text)) {
                    return ByteArrayUtils.stringToByte(element.text);
                }
            }else if (element.tagName.equalsIgnoreCase("img")){
                if (!TextUtils.isEmpty(element.src)) {
                        // The style here is an empty CssStyle, so printImage sends no alignment
                        // command before the image.
                        return printImage(element, style);
                }
            }else
            if (!TextUtils.isEmpty(element.text)) {
                return ByteArrayUtils.stringToByte(element.text);
            }
        }
        return null;
    }

    /**
     * Emits optional alignment, the barcode command for the label's text, and a reset to left
     * alignment; empty text gives null.
     */
    private byte[] convertBarcode(HtmlElement element,CssStyle style) {
        if (TextUtils.isEmpty(element.text)) {
            return null;
        }
        byte[] barcode = null;
        if (style != null && !TextUtils.isEmpty(style.textAlign)){
            switch (style.textAlign){
                case "left":
                    barcode = ByteArrayUtils.twoToOne(barcode,EscCommand.setAlign(0));
                    break;
                case "center":
                    barcode = ByteArrayUtils.twoToOne(barcode,EscCommand.setAlign(1));
                    break;
                case "right":
                    barcode = ByteArrayUtils.twoToOne(barcode,EscCommand.setAlign(2));
                    break;
            }
        }
        int type = 0;
        // Names are matched lowercased, "en8" is taken as ean8, and any other name falls back to
        // the code used for code39.
        switch (element.barcode.toLowerCase()){
            case "upc-a":
                type = 0;
                break;
            case "upc-e":
                type = 1;
                break;
            case "ean13":
                type = 2;
                break;
            case "ean8":
            case "en8":
                type = 3;
                break;
            case "code39":
                type = 4;
                break;
            case "itf":
                type = 5;
                break;
            case "codabar":
                type = 6;
                break;
            default:
                type = 4;
        }
        // The label text's bytes are the barcode data, passed with the type number 0 to 6 chosen
        // above.
        barcode = ByteArrayUtils.twoToOne(barcode,EscCommand.printBarcode(type, ByteArrayUtils.stringToByte(element.text)));
        return ByteArrayUtils.twoToOne(barcode,EscCommand.setAlign(0));
    }

    /**
     * Synchronized because the conversion reads and writes the shared currentWidth.
     */
    public synchronized byte[] convertHtml(String html) throws XmlPullParserException, IOException {
        // Without this reset, a width set by an earlier document's body would carry into this one.
        currentWidth = defaultWidth;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Attributes are then looked up with a null namespace, by their plain names.
        factory.setNamespaceAware(false);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(html));
        int eventType = xpp.getEventType();
        byte[] html2Byte = null;
        boolean parsing = false;
        HtmlElement currentElement = null;
        Stack<HtmlElement> elementStack = new Stack<HtmlElement>();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String tagName = xpp.getName();
                    // Opening a child discards the parent's text so far, so a parent with children
                    // prints only its children and its own line break.
                    if (!elementStack.isEmpty()){
                        elementStack.peek().text = null;
                    }
                    currentElement = new HtmlElement();
                    currentElement.tagName = tagName;
                    currentElement.style = xpp.getAttributeValue(null, "style");
                    if (tagName.equalsIgnoreCase("body")) {
                        // body is converted at its start tag, before its contents, and never
                        // pushed; tags before it, such as html or head, are skipped entirely.
                        html2Byte = ByteArrayUtils.twoToOne(html2Byte, convertTag(currentElement));
                        parsing = true;
                    } else if (parsing) {
                        if(tagName.equalsIgnoreCase("label")){
                            currentElement.barcode = xpp.getAttributeValue(null, "barcode");
                            currentElement.qrcode = xpp.getAttributeValue(null, "qrcode");
                        }else if (tagName.equalsIgnoreCase("img")){
                            currentElement.src = xpp.getAttributeValue(null, "src");
                        }
                        elementStack.push(currentElement);
                    }
                    break;
                case XmlPullParser.TEXT:
                    if(currentElement != null){
                        // Text goes to the element most recently opened; after a child closes,
                        // currentElement is null, so text between that close and the next tag is
                        // lost.
                        currentElement.text = xpp.getText();
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // The end tags of body and of anything outside it find an empty stack and
                    // produce nothing.
                    if (parsing && !elementStack.isEmpty()) {
                        currentElement = null;
                        html2Byte = ByteArrayUtils.twoToOne(html2Byte, convertTag(elementStack.pop()));
                    }
                    break;
            }
            eventType = xpp.next();
        }
        // An element still on the stack at document end means its closing tag never came, and the
        // partial output is discarded.
        if (!elementStack.isEmpty()){
            throw new XmlPullParserException("html parsing errors");
        }
        // This stays null when nothing inside body produced any bytes.
        return html2Byte;
    }

    /**
     * One open tag: its name and style, plus attributes read for label and img only.
     */
    class HtmlElement {

        String tagName;

        /**
         * Holds the last text read after the tag opened; cleared once a child tag opens.
         */
        String text;
        String style;
        String barcode;
        String qrcode;
        String src;

    }

    /**
     * Raw declaration values from the style attribute, untrimmed and with units such as px still
     * attached.
     */
    class CssStyle {
        String fontWeight;
        String fontSize;
        String extra;
        String width;
        String textAlign;
        String display;
        String marginLeft;
    }

}
