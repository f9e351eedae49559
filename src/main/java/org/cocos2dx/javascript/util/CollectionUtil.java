/*
 * Null-tolerant helpers for arrays, lists and maps. Most methods treat a null container like an
 * empty one and answer with null, false, 0 or -1 instead of throwing. Lookups scan linearly from
 * index 0, or in the map's iteration order, and return the first hit. They take their tests from
 * Filter, Comparator, Comparator2, Picker and Executor callbacks, and a compare result of 0 counts
 * as a match. Predicates such as isValidPos, get, first and last are built on isEmpty and size, so
 * changing those changes the rest.
 */
package org.cocos2dx.javascript.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.common.lang.Comparator2;
import org.cocos2dx.javascript.common.lang.Executor;
import org.cocos2dx.javascript.common.lang.Filter;
import org.cocos2dx.javascript.common.lang.Picker;

public class CollectionUtil {
    public static boolean isEmpty(int[] arr) {
        return arr == null || arr.length == 0;
    }

    public static <T> boolean isEmpty(T[] arr) {
        return arr == null || arr.length == 0;
    }

    public static <T> boolean isNotEmpty(T[] arr) {
        return !isEmpty(arr);
    }

    /**
     * Returns null both for an empty array and when arr[0] is itself null, so a null result
     * doesn't tell the two apart.
     */
    public static <T> T first(T[] arr) {
        return isEmpty(arr) ? null : arr[0];
    }

    /**
     * A null filter returns null without scanning, the same as finding no match.
     */
    public static <T> T first(T[] arr, Filter<T> filter) {
        if (!isEmpty(arr) && filter != null) {
            for (int i = 0; i < arr.length; ++i) {
                if (filter.pick(arr[i])) {
                    return arr[i];
                }
            }
        }

        return null;
    }

    public static <T> T last(T[] arr) {
        return isEmpty(arr) ? null : arr[arr.length - 1];
    }

    public static <T> int size(T[] arr) {
        return arr == null ? 0 : arr.length;
    }

    public static int size(long[] o) {
        return o == null ? 0 : o.length;
    }

    /**
     * True only for 0 <= pos < length; a null or empty array makes every position invalid.
     */
    public static <T> boolean isValidPos(T[] list, int pos) {
        return isNotEmpty(list) && pos >= 0 && pos < list.length;
    }

    /**
     * Negative or out-of-range positions return null instead of throwing
     * ArrayIndexOutOfBoundsException.
     */
    public static <T> T get(T[] arr, int pos) {
        return !isValidPos(arr, pos) ? null : arr[pos];
    }

    /**
     * Compares with ==, which is reference identity for objects, so two equal but distinct strings
     * don't match. A null target matches a null element.
     */
    public static <T> boolean exists(T[] list, T target) {
        if (list != null && list.length != 0) {
            for (int i = 0; i < list.length; ++i) {
                if (list[i] == target) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Adapts a plain Comparator into a Comparator2 and delegates to the generic overload. The
     * comparator is called only when the array is non-empty.
     */
    public static <T> boolean exists(T[] list, final T target, final Comparator<T> comparator) {
        return exists(list, target, new Comparator2<T, T>() {
            public int compare(T o1, T o2) {
                return comparator.compare(o1, o2);
            }
        });
    }

    /**
     * Neither comparator nor target is null-checked, so a null target is handed straight to the
     * comparator for every element.
     */
    public static <T, M> boolean exists(T[] list, M target, Comparator2<T, M> comparator) {
        if (list != null && list.length != 0) {
            for (int i = 0; i < list.length; ++i) {
                T val = list[i];
                if (comparator.compare(val, target) == 0) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public static boolean exists(int[] list, int target) {
        if (list != null && list.length != 0) {
            for (int i = 0; i < list.length; ++i) {
                if (list[i] == target) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Null gives null rather than an empty list. The result is a new ArrayList holding the same
     * element references, so adding to or removing from it leaves the array unchanged.
     */
    public static <T> List<T> toArrayList(T[] arr) {
        if (arr == null) {
            return null;
        } else {
            List<T> list = new ArrayList<>();

            for (int i = 0; i < arr.length; ++i) {
                list.add(arr[i]);
            }

            return list;
        }
    }

    /**
     * Unlike exists, a null target returns null without consulting the comparator.
     */
    public static <T, M> T findFirstByTarget(T[] list, M target, Comparator2<T, M> comparator) {
        if (!isEmpty(list) && target != null) {
            for (int i = 0; i < list.length; ++i) {
                T current = list[i];
                if (comparator.compare(current, target) == 0) {
                    return current;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns -1 for no match, for a null target, and for a null or empty array.
     */
    public static <T, M> int findFirstIndexByTarget(T[] list, M target, Comparator2<T, M> comparator) {
        if (!isEmpty(list) && target != null) {
            for (int i = 0; i < list.length; ++i) {
                T current = list[i];
                if (comparator.compare(current, target) == 0) {
                    return i;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Null elements are still passed to the executor; only a null or empty array or a null
     * executor skips the calls.
     */
    public static <T> void execute(T[] list, Executor<T> executor) {
        if (!isEmpty(list) && executor != null) {
            for (T current : list) {
                executor.execute(current);
            }

        }
    }

    public static <T> boolean isEmpty(List<T> list) {
        return list == null || list.isEmpty();
    }

    public static <T> boolean isNotEmpty(List<T> list) {
        return !isEmpty(list);
    }

    public static <T> boolean isValidPos(List<T> list, int pos) {
        return isNotEmpty(list) && pos >= 0 && pos < list.size();
    }

    /**
     * True only when pos equals size - 1, so a list of size 3 gives true for pos 2. A null or
     * empty list returns false for every pos, including -1.
     */
    public static <T> boolean isLast(List<T> list, int pos) {
        return isEmpty(list) ? false : list.size() - 1 == pos;
    }

    public static <T> T get(List<T> list, int pos) {
        return !isValidPos(list, pos) ? null : list.get(pos);
    }

    /**
     * Ties keep the earliest element, because only compare > 0 replaces min; for [3, 1, 1] in
     * natural order the first 1 is returned.
     */
    public static <T> T getMin(List<T> list, Comparator<T> comparator) {
        if (isEmpty(list)) {
            return null;
        } else {
            T min = null;

            for (int i = 0; i < size(list); ++i) {
                T current = list.get(i);
                // Because min starts as null, the first element is taken unconditionally, and a
                // null element is replaced by whichever element follows it.
                if (min == null || comparator.compare(min, current) > 0) {
                    min = current;
                }
            }

            return min;
        }
    }

    /**
     * Same scan as getMin with the test flipped to < 0, so ties keep the earliest maximum.
     */
    public static <T> T getMax(List<T> list, Comparator<T> comparator) {
        if (isEmpty(list)) {
            return null;
        } else {
            T max = null;

            for (int i = 0; i < size(list); ++i) {
                T current = list.get(i);
                if (max == null || comparator.compare(max, current) < 0) {
                    max = current;
                }
            }

            return max;
        }
    }

    public static <T> T first(List<T> list) {
        return isEmpty(list) ? null : list.get(0);
    }

    public static <T> T first(List<T> list, Filter<T> filter) {
        if (!isEmpty(list) && filter != null) {
            for (int i = 0; i < list.size(); ++i) {
                T e = list.get(i);
                if (filter.pick(e)) {
                    return e;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    public static <T> T last(List<T> list) {
        return isEmpty(list) ? null : list.get(list.size() - 1);
    }

    public static <T> void removeLast(List<T> list) {
        if (!isEmpty(list)) {
            list.remove(list.size() - 1);
        }
    }

    public static <T> int size(List<T> list) {
        return list == null ? 0 : list.size();
    }

    /**
     * Matches with target.equals(current), so a null target returns false without scanning even if
     * the list holds null.
     */
    public static <T> boolean exists(List<T> list, T target) {
        if (!isEmpty(list) && target != null) {
            for (int i = 0; i < list.size(); ++i) {
                T current = list.get(i);
                if (target.equals(current)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public static <T> boolean exists(List<T> list, T target, Comparator<T> comparator) {
        if (!isEmpty(list) && target != null) {
            for (int i = 0; i < list.size(); ++i) {
                T current = list.get(i);
                if (comparator.compare(current, target) == 0) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Removes only the first element that compares equal to target, and the list's iterator must
     * support remove.
     */
    public static <T> boolean remove(List<T> list, T target, Comparator<T> comparator) {
        if (!isEmpty(list) && target != null) {
            Iterator<T> iterator = list.iterator();

            T cur;
            // The loop exits with false once the iterator is exhausted, or with cur pointing at
            // the first match.
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                cur = iterator.next();
            } while (comparator.compare(cur, target) != 0);

            // Iterator.remove deletes the element last returned by next, which is the match, and
            // leaves the iteration order of the rest intact.
            iterator.remove();
            return true;
        } else {
            return false;
        }
    }

    public static <T, M> boolean exists(List<T> list, M target, Comparator2<T, M> comparator) {
        if (!isEmpty(list) && target != null) {
            for (int i = 0; i < list.size(); ++i) {
                T current = list.get(i);
                if (comparator.compare(current, target) == 0) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Same first-match removal as the Comparator overload, but the target may be of a different
     * type M than the elements.
     */
    public static <T, M> boolean remove(List<T> list, M target, Comparator2<T, M> comparator) {
        if (!isEmpty(list) && target != null) {
            Iterator<T> iterator = list.iterator();

            T current;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                current = iterator.next();
            } while (comparator.compare(current, target) != 0);

            iterator.remove();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a new list of the passing elements in their original order. Null or empty input or a
     * null filter gives null, while a non-empty input with no passes gives an empty list.
     */
    public static <T> List<T> filter(List<T> list, Filter<T> filter) {
        if (!isEmpty(list) && filter != null) {
            List<T> res = new ArrayList();

            for (int i = 0; i < list.size(); ++i) {
                T e = list.get(i);
                if (filter.pick(e)) {
                    res.add(e);
                }
            }

            return res;
        } else {
            return null;
        }
    }

    public static <T, M> int findIndexByTarget(List<T> list, M target, Comparator2<T, M> comparator) {
        if (!isEmpty(list) && target != null) {
            for (int i = 0; i < list.size(); ++i) {
                T current = list.get(i);
                if (comparator.compare(current, target) == 0) {
                    return i;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    public static <T, M> T findFirstByTarget(List<T> list, M target, Comparator2<T, M> comparator) {
        if (!isEmpty(list) && target != null) {
            for (int i = 0; i < list.size(); ++i) {
                T current = list.get(i);
                if (comparator.compare(current, target) == 0) {
                    return list.get(i);
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Joins the picked values with commas and no trailing comma, so picks 1, 2, 3 give "1,2,3".
     * Each pick result must be non-null, since toString is called on it.
     */
    public static <T, M> String concat(List<T> list, Picker<T, M> picker) {
        if (!isEmpty(list) && picker != null) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < list.size(); ++i) {
                T e = list.get(i);
                sb.append(picker.pick(e).toString());
                // Returning straight after the last element is what keeps the comma off the end.
                if (i == list.size() - 1) {
                    return sb.toString();
                }

                sb.append(",");
            }

            return sb.toString();
        } else {
            return null;
        }
    }

    public static <T> void execute(List<T> list, Executor<T> executor) {
        if (!isEmpty(list) && executor != null) {
            for (int i = 0; i < list.size(); ++i) {
                T e = list.get(i);
                executor.execute(e);
            }

        }
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static <T, M> M get(Map<T, M> map, T key) {
        return get(map, key, null);
    }

    public static <T, M> M get(Map<T, M> map, T key, M defaultValue) {
        // The containsKey check means a key mapped to null returns null rather than the default;
        // only an absent key or a null map yields defaultValue.
        return null == map || !map.containsKey(key) ? defaultValue : map.get(key);
    }

    /**
     * Returns the value of the greatest key. On equal keys the entry met first in iteration order
     * stays, because only > 0 replaces it. A non-empty map guarantees that entry is set before
     * getValue.
     */
    public static <T, M> M getValueOfMaxKey(Map<T, M> map, Comparator<T> comparator) {
        if (!isEmpty(map) && comparator != null) {
            Map.Entry<T, M> entry = null;

            for (Map.Entry<T, M> e : map.entrySet()) {
                if (entry == null || comparator.compare(e.getKey(), entry.getKey()) > 0) {
                    entry = e;
                }
            }

            return entry.getValue();
        } else {
            return null;
        }
    }

    /**
     * Unlike the list lookups, key may be null here and the map may be empty; each key is offered
     * to the comparator in keySet order.
     */
    public static <T, M, K> T getKey(Map<T, M> map, K key, Comparator2<T, K> comparator) {
        if (map != null && comparator != null) {
            for (T next : map.keySet()) {
                if (comparator.compare(next, key) == 0) {
                    return next;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Same scan as getKey, followed by a map.get on the matched key, so a key mapped to null also
     * returns null.
     */
    public static <T, M, K> M getValue(Map<T, M> map, K key, Comparator2<T, K> comparator) {
        if (map != null && comparator != null) {
            for (T next : map.keySet()) {
                if (comparator.compare(next, key) == 0) {
                    return map.get(next);
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the map's own entry rather than a copy, so calling setValue on it changes the map
     * wherever the map supports that.
     */
    public static <T, M, K> Map.Entry<T, M> getEntry(Map<T, M> map, K key, Comparator2<T, K> comparator) {
        if (map != null && comparator != null) {
            for (Map.Entry<T, M> e : map.entrySet()) {
                if (comparator.compare(e.getKey(), key) == 0) {
                    return e;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * The filter sees keys only; the result is the first entry in iteration order whose key
     * passes, or null if none does.
     */
    public static <T, M> Map.Entry<T, M> first(Map<T, M> map, Filter<T> filter) {
        if (map != null && filter != null) {
            Iterator<Map.Entry<T, M>> iterator = map.entrySet().iterator();

            Map.Entry<T, M> current;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                current = iterator.next();
            } while (!filter.pick(current.getKey()));

            return current;
        } else {
            return null;
        }
    }
}
