/*
 * Static helpers that turn strings into numbers, dates and decimals with fallback values, pack
 * primitives into little-endian byte arrays, serialize objects, split and join strings, encode
 * UTF-8 and Base64, encrypt with AES-256 in CBC mode, binary-search sorted lists and edit URL
 * query strings. The methods keep no shared state. Several build on each other: encryptString runs
 * utf8Encode, encryptByte and the URL-safe base64Encode in turn, and decryptString runs those
 * steps backward. objectClone chains objectToByte and byteToObject to get a deep copy.
 */
package com.elnonia.utility;

import android.text.Html;

import com.elnonia.utility.base64.BASE64Decoder;
import com.elnonia.utility.base64.BASE64Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Node;

public class ComFn {
    /**
     * Convert string to int, 出錯時返回0.
     */
    public static int stringToInt(String value) {
        try {
            // Any failure, including null, non-digits or a value outside the int range such as
            // "3000000000", yields 0, so a real 0 and a bad input can't be told apart.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Convert string to int unsafe.
     */
    public static boolean stringToIntUnSafe(String value, int[] outValue) {
        // The single-element array serves as an output slot; the boolean tells a parsed 0 from a
        // failed parse, and on failure outValue[0] is left as it was.
        if (outValue == null || outValue.length != 1)
            throw new RuntimeException("value MUST be single element array in stringToIntUnSafe.");
        try {
            outValue[0] = Integer.parseInt(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Convert string to long.
     */
    public static long stringToLong(String value) {
        try {
            // Same fallback rule as stringToInt: null, malformed or out-of-range input gives 0.
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Convert string to dateTime.
     */
    public static Date stringToDateTime(String value, String dateFmt) {
        try {
            // A pattern SimpleDateFormat rejects throws IllegalArgumentException and text that
            // doesn't match throws ParseException; both give null. The default locale applies, so
            // month and day names must match it.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFmt);
            return sdf.parse(value);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Format value with dateFmt.
     */
    public static String dateTimeToString(Date value, String dateFmt) {
        try {
            // A null date or a bad pattern makes this throw, and the empty string is returned
            // instead; the default locale applies.
            SimpleDateFormat sdf =
                    new SimpleDateFormat(dateFmt);
            return sdf.format(value);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Like the two-argument form, but month and day names follow the given locale.
     */
    public static String dateTimeToString(Date value, String dateFmt, Locale locale) {
        try {
            SimpleDateFormat sdf =
                    new SimpleDateFormat(dateFmt, locale);
            return sdf.format(value);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Convert string to float.
     */
    public static float stringToFloat(String value) {
        try {
            // Unparseable or null input yields 0.
            return Float.parseFloat(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Convert string format of decimal number to BigDecimal.
     */
    public static BigDecimal stringToDecimal(String value) {
        try {
            // Going through double limits the value to double precision; BigDecimal.valueOf uses
            // the shortest decimal text of the double, so "0.1" becomes exactly 0.1. Failure
            // returns 0.
            return BigDecimal.valueOf(Double.parseDouble(value));
        } catch (Exception e) {
            return new BigDecimal(0);
        }
    }

    /**
     * Convert string format of decimal number to BigDecimal unsafe.
     */
    public static boolean stringToDecimalUnSafe(String value, BigDecimal[] outValue) {
        // Output-slot form of stringToDecimal: returns false on a bad string without touching
        // outValue[0].
        if (outValue == null || outValue.length != 1)
            throw new RuntimeException("value MUST be single element array in stringToDecimalUnSafe.");
        try {
            outValue[0] = BigDecimal.valueOf(Double.parseDouble(value));
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    public static int objectToInt(Object value) {
        // Null and non-Number objects give 0; Number.intValue narrows, so a Double 3.9 gives 3.
        if (value == null || !(value instanceof Number))
            return 0;
        else
            return ((Number) value).intValue();
    }

    public static byte[] intToByte(int value) {
        byte[] bytes = new byte[4];

        // Little-endian: bytes[0] holds the lowest 8 bits. For 0x01020304 the result is {0x04,
        // 0x03, 0x02, 0x01}.
        for (int i = 3; i >= 0; i--) {
            bytes[i] = (byte) (value >> (i * 8));
        }
        return bytes;
    }

    public static int byteToInt(byte[] value, int index) {
        int int_value = 0;
        for (int i = 3; i >= 0; i--) {
            // Masking with 0xFF stops a negative byte from sign-extending over the higher bits;
            // value[index] through value[index+3] are read, so index+3 must lie inside the array.
            int_value = int_value | (value[index + i] & 0xFF) << (i * 8);
        }
        return int_value;
    }

    public static byte[] longToByte(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) (value >> (i * 8));
        }
        return bytes;
    }

    public static long byteToLong(byte[] value, int index) {
        long long_value = 0;
        for (int i = 7; i >= 0; i--) {
            // The cast to long comes before the shift because an int shift uses only the low 5
            // bits of the distance, which would fold bytes 4 to 7 onto bytes 0 to 3.
            long_value = long_value | ((long) (value[index + i] & 0xFF)) << (i * 8);
        }
        return long_value;
    }

    public static byte[] doubleToByte(double value) {
        // The raw IEEE 754 bits travel as a little-endian long, so byteToDouble restores the same
        // value from the same byte order.
        long longBit = Double.doubleToLongBits(value);
        return longToByte(longBit);
    }

    public static double byteToDouble(byte[] value, int index) {
        long longBit = byteToLong(value, index);
        return Double.longBitsToDouble(longBit);
    }

    /**
     * 將object序列化至byte[]
     */
    public static byte[] objectToByte(Serializable value) throws Exception {
        byte[] array;

        ByteArrayOutputStream fo = null;
        ObjectOutputStream oo = null;
        try {
            fo = new ByteArrayOutputStream();
            oo = new ObjectOutputStream(fo);
            oo.writeObject(value);
            // Closing the object stream first flushes its buffered block data into fo; taking the
            // array before that could return an incomplete stream.
            oo.close();

            array = fo.toByteArray();
        } finally {
            // The finally block closes the streams when writeObject throws; the exception still
            // propagates to the caller.
            if (oo != null)
                oo.close();

            if (fo != null)
                fo.close();
        }

        return array;
    }

    /**
     * 將object從byte[]反序列化
     */
    public static Object byteToObject(byte[] bsContent) throws Exception {
        Object o;

        ByteArrayInputStream fi = null;
        ObjectInputStream oi = null;
        try {
            fi = new ByteArrayInputStream(bsContent);
            oi = new ObjectInputStream(fi);
            // Classes of the stored objects must be on the class path, or readObject throws
            // ClassNotFoundException to the caller.
            o = oi.readObject();
            oi.close();
        } finally {
            if (oi != null)
                oi.close();

            if (fi != null)
                fi.close();
        }

        return o;
    }

    /**
     * splitString by delimiter.(相同的分割字串String只能分割N-1次, 為了確保最後的欄位不遺失或其它不可預期情況, limit固定為nLenPart)
     */
    public static String[] stringSplitByFix(String source, String delimiter, int nLenPart) {
        // Exactly nLenPart slots are allocated and at most nLenPart-1 splits done, so the
        // remainder, delimiters included, lands in the last used slot. For "a,b,c,d" with "," and
        // 3 the result is {"a","b","c,d"}; for "a,b" with 3 it is {"a","b",null}, unused slots
        // staying null.
        String[] outTokens = new String[nLenPart];
        int tokenIdx = 0;
        int begin = 0;
        while (tokenIdx < outTokens.length - 1) {
            int next = source.indexOf(delimiter, begin);
            if (next < 0) break;
            outTokens[tokenIdx] = source.substring(begin, next);
            tokenIdx++;

            // Skipping the full delimiter length lets multi-character delimiters work.
            begin = next + delimiter.length();
        }
        // Whatever follows the last split, possibly empty, fills the slot at tokenIdx.
        outTokens[tokenIdx] = source.substring(begin);

        return outTokens;
    }

    /**
     * Trim and split by delimiter; a blank input gives an empty array when noEmpty is set.
     */
    public static String[] stringSplit(String inputStr, char delimiter, boolean noEmpty) {
        // Null input throws NullPointerException here.
        inputStr = inputStr.trim();
        if (inputStr.equals("") && noEmpty) return new String[]{};
        // Quoting makes a regex metacharacter such as '.' or '|' split literally. String.split
        // drops trailing empty fields, so "a,,b," gives {"a","","b"}, and blank input with noEmpty
        // false gives {""}.
        return inputStr.split(java.util.regex.Pattern.quote(delimiter + ""));
    }

    /**
     * String join.(在分隔字串中某個字串是空字串的情況下無法回復回來(會遺失欄位),有此販況最好使用log, xml
     * formatter等來輔助log, xml)
     */
    public static String stringJoin(List<String> list, String delimiter) {
        // A null list throws here, unlike the array form.
        return stringJoin(list.toArray(new String[list.size()]), delimiter);
    }

    public static String stringJoin(String[] sArray, String delimiter) {
        // Null or empty arrays give "", and a null element is appended as the text "null".
        if (sArray == null || sArray.length == 0) return "";

        StringBuilder sb = new StringBuilder();
        sb.append(sArray[0]);
        for (int i = 1; i < sArray.length; i++) {
            sb.append(delimiter).append(sArray[i]);
        }
        return sb.toString();
    }

    /**
     * append string to source, total length is orgLenVal.
     */
    public static String stringAppendBefore(String source, char element, int orgLenVal) {
        // Left-pads to orgLenVal characters: "7" with '0' and 3 gives "007"; a source already that
        // long or longer is returned unchanged, never truncated.
        int relativeLength = orgLenVal - source.length();
        if (relativeLength <= 0) return source;

        StringBuilder builder = new StringBuilder(orgLenVal);
        for (int i = 0; i < relativeLength; i++)
            builder.append(element);

        return builder.append(source).toString();
    }

    public static String stringMidSafe(String source, String begin, String end, boolean ignoreCase) {
        try {
            // A missing marker or null input makes stringMid throw, and "" is returned instead.
            return stringMid(source, begin, end, ignoreCase);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 取出source內.START文字和.START文字之後的END開始,到END文字結束的中間文字. e.g.
     * <abc>text<def>,中間的文字為abc... parameter ignoreCase 是否分大小寫
     * ======== 例如 htmResult = "<abc>text<def>" stringMid(htmResult,"<",">",false);
     * 回傳為abc
     */
    public static String stringMid(String source, String begin, String end, boolean ignoreCase) {
        int idxStart;
        // With ignoreCase both source and marker are upper-cased before searching, and the found
        // indices are then used on the original source.
        if (ignoreCase) idxStart = source.toUpperCase().indexOf(begin.toUpperCase());
        else idxStart = source.indexOf(begin);
        if (idxStart < 0) throw new RuntimeException("Invalid start String.");
        int idxEnd;
        // The end marker is searched only after the start marker, so "<abc>text<def>" with "<" and
        // ">" gives idxStart 0, fromIndex 1, idxEnd 4 and the result "abc".
        int fromIndex = idxStart + begin.length();
        if (ignoreCase) idxEnd = source.toUpperCase().indexOf(end.toUpperCase(), fromIndex);
        else idxEnd = source.indexOf(end, fromIndex);
        if (idxEnd < 0) throw new RuntimeException("Invalid end String.");
        return source.substring(idxStart + begin.length(), idxEnd);
    }

    public static byte[] utf8Encode(String content) throws Exception {
        return content.getBytes("UTF-8");
    }

    /**
     * utf8解碼
     */
    public static String utf8Decode(byte[] bsContent) throws Exception {
        return utf8Decode(bsContent, 0, bsContent.length);
    }

    /**
     * utf8解碼
     */
    public static String utf8Decode(byte[] bsContent, int offset, int length) throws Exception {
        // Null input gives "". An empty array with a zero range also gives ""; any other range
        // goes to the String constructor, which throws on bounds outside the array.
        if (bsContent == null) {
            return "";
        }

        if (bsContent.length == 0 && offset == 0 && length == 0) {
            return "";
        }

        return new String(bsContent, offset, length, "UTF-8");
    }

    public static byte[] base64Decode(String content, boolean urlSafe) throws Exception {
        // Null and empty input both decode to an empty array.
        if (content == null) return new byte[0];
        if (content.equals("")) return new byte[0];

        String strExtractBase64 = content;
        if (urlSafe) {
            // URL-safe text carries the padding count as its last character instead of '=' signs,
            // so that digit is cut off and turned back into 0 to 3 '=' characters. For "YWI1" the
            // count is 1 and the text becomes "YWI=".
            int len = Integer.parseInt(content.substring(content.length() - 1, content.length()));
            strExtractBase64 = strExtractBase64.substring(0, strExtractBase64.length() - 1) + "===".substring(0, len);
            // Undo the URL-safe alphabet, restoring '+' and '/' before standard decoding.
            strExtractBase64 = strExtractBase64.replace("-", "+");
            strExtractBase64 = strExtractBase64.replace("_", "/");
        }

        return (new BASE64Decoder()).decodeBuffer(strExtractBase64);
    }

    public static String base64DecodeToString(String content, boolean urlSafe) throws Exception {
        byte[] bsAfterDecode = base64Decode(content, urlSafe);
        // The decoded bytes are read as UTF-8; an empty input gives "".
        return utf8Decode(bsAfterDecode);
    }


    /**
     * base64encode
     */
    public static String base64Encode(String content, boolean urlSafe) {
        try {
            // Text is UTF-8 encoded first; null content throws inside the try and gives "", and ""
            // also gives "" because its byte form is empty.
            return base64Encode(utf8Encode(content), urlSafe);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * base64encode
     */
    public static String base64Encode(byte[] bsContent, boolean urlSafe) {
        if (bsContent == null) {
            return "";
        }

        if (bsContent.length == 0) {
            return "";
        }

        String strB64Encrypt = new BASE64Encoder().encode(bsContent);
        if (!urlSafe)
            return strB64Encrypt;
        else {
            // url safe: replace '+' and '/', and put the padding count in place of the '=' padding
            strB64Encrypt = strB64Encrypt.replace("+", "-");
            strB64Encrypt = strB64Encrypt.replace("/", "_");
            // The padding length is written as one digit after the '=' signs are removed. For "ab"
            // the standard text is "YWI=", paddingIndex is 3, and the result is "YWI1"; text
            // without padding gets "0", which base64Decode maps back to no padding.
            int paddingIndex = strB64Encrypt.indexOf("=");
            if (paddingIndex >= 0)
                strB64Encrypt = strB64Encrypt.substring(0, paddingIndex) + (strB64Encrypt.length() - paddingIndex);
            else
                strB64Encrypt += "0";
            return strB64Encrypt;
        }
    }

    public static String htmlDecode(String html) {
        // Html.fromHtml resolves entities and drops markup, so "a &amp; <b>b</b>" becomes "a & b".
        return Html.fromHtml(html).toString();
    }

    public static String encryptString(String content, String key) throws Exception {
        // The key string serves as both the AES key and the IV source; the ciphertext comes back
        // as URL-safe Base64 with the trailing padding digit, so decryptString must be given the
        // same key.
        byte[] bsContent = utf8Encode(content);
        byte[] bsEncryptedContent = encryptByte(bsContent, key, key);
        return base64Encode(bsEncryptedContent, true);
    }

    public static String decryptString(String content, String key) throws Exception {
        byte[] bsEncryptedContent = null;
        try {
            // A decoding failure is swallowed, so malformed input, like empty input, returns ""
            // instead of throwing; a wrong key can still throw from decryptByte.
            bsEncryptedContent = base64Decode(content, true);
        } catch (Exception ex) {
        }
        if (bsEncryptedContent == null || bsEncryptedContent.length == 0) return "";
        byte[] bsContent = decryptByte(bsEncryptedContent, key, key);
        return utf8Decode(bsContent);
    }

    public static byte[] encryptByte(byte[] bsContent, String key, String iv) throws Exception {
        // Null or empty plaintext encrypts to an empty array, which base64Encode turns into "".
        if (bsContent == null || bsContent.length == 0) return new byte[0];
        byte[] raw = key.getBytes("US-ASCII");
        // The key's ASCII bytes are fitted to exactly 32 bytes, selecting AES-256: shorter keys
        // are filled with bytes of value 0x03 and longer ones cut to their first 32. "abc" becomes
        // 3 key bytes followed by 29 fill bytes.
        if (raw.length != 32) {//補key至32 bytes
            byte[] bsNew = new byte[32];
            if (raw.length < 32) {
                System.arraycopy(raw, 0, bsNew, 0, raw.length);
                for (int i = raw.length; i < bsNew.length; i++) {
                    bsNew[i] = 0x03;
                }
            } else {
                System.arraycopy(raw, 0, bsNew, 0, 32);
            }
            raw = bsNew;
        }

        byte[] raw_iv = iv.getBytes("US-ASCII");
        // The IV is fitted to the 16-byte AES block size by the same fill-or-cut rule.
        if (raw_iv.length != 16) {//補iv至16 bytes
            byte[] bsNew = new byte[16];
            if (raw_iv.length < 16) {
                System.arraycopy(raw_iv, 0, bsNew, 0, raw_iv.length);
                for (int i = raw_iv.length; i < bsNew.length; i++) {
                    bsNew[i] = 0x03;
                }
            } else {
                System.arraycopy(raw_iv, 0, bsNew, 0, 16);
            }
            raw_iv = bsNew;
        }
        // Registering the provider makes the "BC" name resolvable below; registering an already
        // installed provider again is ignored and returns -1.
        Security.addProvider(new BouncyCastleProvider());//AES256 extension

        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

        //AES/CBC with PKCS7 padding from BouncyCastle
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
        // CBC needs the same key and IV on both sides; PKCS7 padding lets any length be encrypted,
        // so the ciphertext length is the next multiple of 16 strictly above the input length, 32
        // for a 16-byte input.
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(raw_iv)); //初始化Cipher
        return cipher.doFinal(bsContent);
    }

    public static byte[] decryptByte(byte[] bsEncrypted, String key, String iv) throws Exception {
        if (bsEncrypted == null || bsEncrypted.length == 0) return new byte[0];
        byte[] raw = key.getBytes("US-ASCII");
        // Same key and IV derivation as encryptByte; the two must stay identical or earlier
        // ciphertext can no longer be read.
        if (raw.length != 32) {//補key至32 bytes
            byte[] bsNew = new byte[32];
            if (raw.length < 32) {
                System.arraycopy(raw, 0, bsNew, 0, raw.length);
                for (int i = raw.length; i < bsNew.length; i++) {
                    bsNew[i] = 0x03;
                }
            } else {
                System.arraycopy(raw, 0, bsNew, 0, 32);
            }
            raw = bsNew;
        }

        byte[] raw_iv = iv.getBytes("US-ASCII");
        if (raw_iv.length != 16) {//補iv至16 bytes
            byte[] bsNew = new byte[16];
            if (raw_iv.length < 16) {
                System.arraycopy(raw_iv, 0, bsNew, 0, raw_iv.length);
                for (int i = raw_iv.length; i < bsNew.length; i++) {
                    bsNew[i] = 0x03;
                }
            } else {
                System.arraycopy(raw_iv, 0, bsNew, 0, 16);
            }
            raw_iv = bsNew;
        }

        Security.addProvider(new BouncyCastleProvider());//AES256 extension

        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

        //AES/CBC with PKCS7 padding from BouncyCastle
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
        // doFinal checks and strips the PKCS7 padding and throws when the padding is invalid, as
        // is usual when the key or IV differs from the one used to encrypt.
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(raw_iv)); //初始化Cipher
        return cipher.doFinal(bsEncrypted);
    }

    /**
     * Binary search over a sorted list; returns the index of a matching item or -1.
     *
     * @param listData Sorted list to search.
     * @param <T>      List data typename.
     */
    private static <T> int quickFindIndex(List<T> listData, QuickFindListener<T> listener) {
        int lowIndex;
        int highIndex;

        highIndex = listData.size() - 1;
        lowIndex = 0;

        int middleIndex;

        // The search keeps low and high inside the list; the listener must return exactly 0, 1 or
        // -1 for the bounds to move. For {1,3,5,7} seeking 5: mid 1 sees 3 and gets -1, low
        // becomes 2; mid 2 sees 5 and gets 0, so 2 is returned.
        while (lowIndex >= 0 && highIndex < listData.size() && lowIndex <= highIndex) {

            middleIndex = (highIndex + lowIndex) / 2;
            int find = listener.compare(listData.get(middleIndex));
            if (find == 0)
                return middleIndex;
            else if (find == 1)
                highIndex = middleIndex - 1;
            else if (find == -1)
                lowIndex = middleIndex + 1;
        }

        return -1;
    }

    /**
     * Implementations hold the sought value themselves, since the search passes them only the
     * item.
     */
    public interface QuickFindListener<T> {
        /**
         * Quick find data.
         *
         * @param item Item want to check value.
         * @return 0 if the item matches, 1 to search the lower half, -1 to search the upper half.
         */
        int compare(T item);
    }

    public static <T> T quickFindItem(List<T> list, QuickFindListener<T> listener) {
        int idx = quickFindIndex(list, listener);
        // A null result means no match, or a match stored as null.
        return idx >= 0 ? list.get(idx) : null;
    }

    public static <T> List<T> quickFindList(List<T> listAll,
                                            List<T> listGet, QuickFindListener<T> listener) {

        // Binary search lands on any one match; the two loops then widen to the whole run of
        // adjacent matches, which needs equal items to sit together in sort order. For {1,2,2,2,3}
        // seeking 2 the search stops at index 2 and the run grows to indices 1 through 3.
        int foundIdx = quickFindIndex(listAll, listener);
        if (foundIdx == -1) return listGet;

        int beginFound = foundIdx;
        int endFound = foundIdx;
        while (beginFound - 1 >= 0 && listener.compare(listAll.get(beginFound - 1)) == 0)
            beginFound--;

        while (endFound + 1 < listAll.size() && listener.compare(listAll.get(endFound + 1)) == 0)
            endFound++;

        if (beginFound != -1 && endFound != -1)
            for (int idxData = beginFound; idxData <= endFound; idxData++)
                listGet.add(listAll.get(idxData));

        // Matches are appended to the caller's listGet, which is also returned; with no match it
        // comes back unchanged.
        return listGet;
    }

    public static void arrayCopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    public static void arrayCopy(byte[] src, byte[] dest, int destPos) {
        // Copies all of src into dest starting at destPos; dest must have room for src.length
        // bytes from there.
        arrayCopy(src, 0, dest, destPos, src.length);
    }

    /**
     * 產生uuid32碼
     */
    public static String uuidCreate() {
        // The standard UUID text is 32 hex digits plus four hyphens, so removing the hyphens
        // leaves exactly 32 characters and the last branch returns it as is.
        String uuidOrg = UUID.randomUUID().toString().replace("-", "");
        if (uuidOrg.length() > 32) return uuidOrg.substring(0, 32);
        else if (uuidOrg.length() < 32)
            return ComFn.stringAppendBefore(uuidOrg, 'k', 32);
        else
            return uuidOrg;
    }

    /**
     * 取得xml node attribute value
     */
    public static String xmlNodeAttribute(Node node, String attribute) {
        String value = "";
        try {
            // A node without attributes, or without the named one, throws NullPointerException
            // inside the try, so a missing attribute gives "".
            value = node.getAttributes().getNamedItem(attribute).getNodeValue();
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * 透過先序列化物件在反序列化，取得深度複制物件。
     */
    public static Object objectClone(Serializable value) throws Exception {
        // The copy holds only what serialization writes: transient fields return to their
        // defaults, and every object reachable from value must be Serializable.
        return byteToObject(objectToByte(value));
    }


    /**
     * 在url裡加上一個參數。
     */
    public static String urlAddParam(String url, String strParamName, String strParamValue) {
        String urlReturn;

        // Only the text after the first '?' is treated as the query; a URL without one gets
        // "?name=value" appended.
        int idxParamBegin = url.indexOf("?");
        if(idxParamBegin<0) {
            urlReturn = url + "?" + strParamName + "=" + strParamValue;
        }else {
            String urlParam = url.substring(idxParamBegin + 1);
            String[] listParam = urlParam.split("&");

            boolean	foundParamName = false;
            for(int j = 0; j< listParam.length; ++j) {
                String strParam = listParam[j];
                int idxValueBegin = strParam.indexOf("=");

                if(idxValueBegin<0)
                    continue;

                String strParamNameInUrl = strParam.substring(0, idxValueBegin).trim();

                // Names compare case-insensitively after trimming, and the first match is replaced
                // by strParamName=strParamValue, so "x?a=1&b=2" with "B" and "3" becomes
                // "x?a=1&B=3". Pieces without '=' are kept but never match.
                if(strParamNameInUrl.toUpperCase().
                        equals(strParamName.trim().toUpperCase())) {
                    listParam[j] = strParamName + "=" + strParamValue;
                    foundParamName = true;
                    break;
                }
            }

            //update url
            StringBuilder bldUrlAfterParam = new StringBuilder();
            // The prefix up to and including '?' is kept, then all pieces are rejoined with '&' in
            // their original order.
            bldUrlAfterParam.append(url.substring(0, idxParamBegin + 1));
            for (int j = 0; j < listParam.length; j++) {
                bldUrlAfterParam.append(listParam[j]);
                if (j < listParam.length - 1)
                    bldUrlAfterParam.append("&");
            }
            // An absent parameter is appended at the end; name and value go in as given, without
            // URL encoding.
            if(!foundParamName)
                bldUrlAfterParam.append("&" + strParamName + "=" + strParamValue);
            urlReturn = bldUrlAfterParam.toString();
        }


        return urlReturn;
    }

    /**
     * 取出url裡的某一個參數。若找不到該參數回傳空字串。
     */
    public static String urlGetParam(String url, String strParamName) {
        // Returns the trimmed value of the first case-insensitive name match, so "x?A= 5 &b" with
        // "a" gives "5"; pieces without '=' are skipped and a URL without a query gives "".
        int idxParamBegin = url.indexOf("?");
        if(idxParamBegin<0)
            return "";

        //has param.
        String urlParam = url.substring(idxParamBegin + 1);
        String[] listParam = urlParam.split("&");

        for (int i = 0; i < listParam.length; i++) {
            String strParam = listParam[i];
            int idxValueBegin = strParam.indexOf("=");

            if(idxValueBegin<0)
                continue;

            String strParamNameInUrl = strParam.substring(0, idxValueBegin).trim();
            if(strParamNameInUrl.toUpperCase().
                    equals(strParamName.trim().toUpperCase()))
                return strParam.substring(idxValueBegin+1).trim();
        }

        return "";
    }

    public static String urlParent(String url) throws Exception {
        int idxParentEnd = url.lastIndexOf("/");
        if(idxParentEnd<0)
            throw new Exception("Invalid url("+url+").");

        return url.substring(0, idxParentEnd+1);
    }
}
