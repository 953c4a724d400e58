// Stand-in for the library class br.com.telein.androidframework.util.Util, written for this project.
package br.com.telein.androidframework.util;

import java.util.Collection;
import java.util.Locale;

public final class Util {

    private static final Locale BR = new Locale("pt", "BR");

    private Util() {
    }

    /** True for null or empty. */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** Null-safe inequality: two nulls are equal. */
    public static boolean isNotEquals(Object a, Object b) {
        return a == null ? b != null : !a.equals(b);
    }

    public static Locale getBRLocale() {
        return BR;
    }
}
