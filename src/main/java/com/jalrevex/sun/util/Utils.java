package com.jalrevex.sun.util;

import java.util.Map;
import java.util.TreeMap;

public class Utils {

    /**
     * Signs request parameters: the MD5 of "key=value&" pairs in key order.
     */
    public static String sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        return MD5.compile(sb.toString());
    }

    /**
     * Subject ids are the stage (1 primary, 2 junior, 3 senior) in the tens digit and the subject
     * in the ones digit; see SharedConstants.
     */
    private static boolean isSubject(int subjectId, int subject) {
        return subjectId >= 10 && subjectId < 40 && subjectId % 10 == subject;
    }

    public static boolean isMath(int subjectId) {
        return isSubject(subjectId, 0);
    }

    public static boolean isPhysics(int subjectId) {
        return isSubject(subjectId, 1);
    }

    public static boolean isChemistry(int subjectId) {
        return isSubject(subjectId, 2);
    }

    public static boolean isBiology(int subjectId) {
        return isSubject(subjectId, 3);
    }

    public static boolean isChinese(int subjectId) {
        return isSubject(subjectId, 4);
    }

    public static boolean isGeography(int subjectId) {
        return isSubject(subjectId, 5);
    }

    public static boolean isEnglish(int subjectId) {
        return isSubject(subjectId, 6);
    }

    public static boolean isPolitics(int subjectId) {
        return isSubject(subjectId, 7);
    }

    public static boolean isHistory(int subjectId) {
        return isSubject(subjectId, 8);
    }

    public static boolean isComposition(int subjectId) {
        return subjectId == SharedConstants.COMPOSITION_SUBJECT;
    }
}
