/*
 * Null-tolerant list helpers: emptiness and size checks, splitting a collection into chunks,
 * applying a consumer to each element, and wrapping varargs in a list.
 */
package com.xiaomi.smarthome.library.common.util;

import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ListUtils {
    public static boolean isEmpty(List<?> list) {
        return list == null || list.size() <= 0;
    }

    public static <E> List<E> getEmptyList() {
        return new ArrayList();
    }

    public static int size(List<?> list) {
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    /**
     * Chunks in iteration order, e.g. five items with split 2 give [[a,b],[c,d],[e]]. An empty
     * collection gives one empty chunk, and a null one gives null.
     */
    public static <E> List<List<E>> splitList(Collection<E> list, int split) {
        if (list == null) {
            return null;
        }
        ArrayList<List<E>> result = new ArrayList<>();
        List<E> middle = new ArrayList<>();
        result.add(middle);
        for (E a : list) {
            if (middle.size() >= split) {
                middle = new ArrayList<>();
                result.add(middle);
            }
            middle.add(a);
        }
        return result;
    }

    public static <E> void addItem(List<E> list, Consumer<E> action) {
        if (list != null) {
            for (E e : list) {
                action.accept(e);
            }
        }
    }

    /**
     * Arrays.asList returns a fixed-size view of the array, so add and remove throw.
     */
    public static <T> List<T> create(T... items) {
        return Arrays.asList(items);
    }
}
