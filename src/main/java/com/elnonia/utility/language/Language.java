/*
 * Loads translation tables from plain text into one static list and uses them to translate and
 * format messages. addFile splits the text into lines, and addFile_AnalyseLine marks each one as a
 * group header, an item or a line to skip. Items are appended to whichever group was added last.
 * translate takes the first group that matches language, kind and group code, and uses the item
 * whose original text equals the message. Otherwise it keeps the message itself, and formatMsg
 * expands escapes before String.format. clear empties the list shared by all callers.
 */
package com.elnonia.utility.language;

import java.util.ArrayList;
import java.util.Iterator;

public class Language {


    public static String LANGUAGE_DEFAULT = "default";
    public static String LANGUAGE_ENGLISH = "en";
    public static String LANGUAGE_FRENCH = "fr";
    public static String LANGUAGE_SIMPLE_CHINESE = "zhcn";
    public static String LANGUAGE_TAIWAN_CHINESE = "zhtw";
    public static String KIND_LABEL = "L";
    public static String KIND_MESSAGE = "M";
    /**
     * Order matters: translate stops at the first matching group, and addFile attaches items to
     * the last element.
     */
    private static ArrayList<LanguageGroup> mGroupList = new ArrayList<>();

    public static String translate(String languageCode, String kind, String groupCode,
                                   String message, Object... args) {

        LanguageGroup group = null;
        for (LanguageGroup i : mGroupList) {
            // All three codes are compared case-insensitively, so "EN" matches "en"; a null
            // argument throws NullPointerException.
            if ((i.getLanguageCode().toUpperCase().equals(languageCode.toUpperCase())) &&
                    (i.getKind().toUpperCase().equals(kind.toUpperCase())) &&
                    (i.getGroupCode().toUpperCase().equals(groupCode.toUpperCase()))) {
                group = i;
                break;
            }
        }

        if (group != null) {
            // Item lookup is exact and case-sensitive, unlike the group match above.
            LanguageItem item = group.getItem(message);
            if (item != null) {
                return formatMsg(item.getTransMsg(), args);
            }
        }

        // With no group or item found, the caller's message is still formatted with args.
        return formatMsg(message, args);
    }

    private static String formatMsg(String format, Object... args) {
        // "/#" is replaced last, so "/#s" yields a literal "/s" instead of a space; e.g.
        // "a/sb/e%d" with 5 gives "a b=5".
        format = format.replace("/s", " ");
        format = format.replace("/e", "=");
        format = format.replace("/1", "");
        format = format.replace("/2", "");
        format = format.replace("/3", "");

        format = format.replace("/#", "/");

        // A literal percent must be written "%%"; too few args throws
        // MissingFormatArgumentException.
        return String.format(format, args);
    }

    public static void clear() {
        mGroupList.clear();
    }

    public static void addFile(String fileData, String languageCode, String kind) {

        String[] lineList = fileData.replace("\r\n", "\n").split("\n");
        for (String line : lineList) {
            line = line.trim();
            if (!line.equals("")) {

                AnalyseLineResult result = addFile_AnalyseLine(line);
                // Status 0 lines, neither header nor item, are ignored.
                if (result.status != 0) {
                    if (result.status == 1) {
                        LanguageGroup group = new LanguageGroup();
                        group.setLanguageCode(languageCode);
                        group.setKind(kind);
                        group.setGroupCode(result.groupCode);
                        mGroupList.add(group);
                    } else if (result.status == 2) {
                        LanguageItem item = new LanguageItem(result.orgMsg, result.transMsg);
                        // Items before any header are dropped; after an earlier addFile they join
                        // that call's last group, whatever its language.
                        if (mGroupList.size() > 0) {
                            mGroupList.get(mGroupList.size() - 1).getItems().add(item);
                        }
                    }
                }
            }
        }
    }

    private static AnalyseLineResult addFile_AnalyseLine(String line) {
        AnalyseLineResult result = new AnalyseLineResult();
        String orgMsg, transMsg;

        // The separator is checked before brackets, so "[a|$~$|b]" is an item; a two-character
        // backslash-n becomes a newline.
        int p = line.indexOf("|$~$|");
        if (p != -1) {

            orgMsg = line.substring(0, p).trim();
            orgMsg = orgMsg.replace("\\n", "\n");

            // p + 5 skips the five-character separator; trimming both sides drops edge spaces.
            transMsg = line.substring(p + 5).trim();
            transMsg = transMsg.replace("\\n", "\n");

            result.status = 2;
            result.orgMsg = orgMsg;
            result.transMsg = transMsg;
        } else if ((line.startsWith("[")) && (line.endsWith("]"))) {
            result.status = 1;
            // The code inside the brackets is not trimmed, so "[ main ]" gives " main ".
            result.groupCode = line.substring(1, line.length() - 1);
        }
        return result;
    }

    /**
     * status is 0 to skip, 1 for a header with groupCode, 2 for an item with both messages.
     */
    private static class AnalyseLineResult {
        public String groupCode = "";
        public int status = 0;
        public String orgMsg = "";
        public String transMsg = "";

    }
}
