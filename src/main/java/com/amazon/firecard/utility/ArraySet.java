package com.amazon.firecard.utility;

import androidx.collection.SimpleArrayMap;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Mimics the API of {@link java.util.Set} but uses {@link SimpleArrayMap} as the backing map.
 *
 * Iteration methods are unsupported. Use {@link ArraySet#valueAt(int)} to iterate over the data.
 *
 * @param <T> - the type of element in the Set.
 */
public class ArraySet<T> implements Set<T> {

    // Backing Map where boolean represents whether key is in the set.
    private SimpleArrayMap<T, Boolean> backingMap;

    public ArraySet() {
        this(new SimpleArrayMap<T, Boolean>());
    }

    public ArraySet(int capacity) {
        this(new SimpleArrayMap<T, Boolean>(capacity));
    }

    // Owns backingMap and guarantees that it is not null.
    private ArraySet(SimpleArrayMap<T, Boolean> backingMap) {
        this.backingMap = backingMap;
    }

    /**
     * @param object - element to be added to the {@link Set}
     * @return true if set changed as a result of this call, false otherwise.
     *
     * @see Map#put(Object, Object)
     */
    @Override
    public boolean add(T object) {
        // put returns the previous value, which is null for a new element and TRUE for one already
        // present, so this is true only when the element was absent.
        return !Boolean.TRUE.equals(backingMap.put(object, Boolean.TRUE));
    }

    /**
     * @param collection - all elements in {@link Collection} added to {@link Set}
     * @return true if set changed as a result of this call, false otherwise.
     */
    @Override
    public boolean addAll(Collection<? extends T> collection) {
        boolean changed = false;
        for (T element : collection) {
            // add() is evaluated before the ||, so every element is inserted even after changed
            // becomes true. Swapping the operands would short-circuit and skip the rest.
            changed = add(element) || changed;
        }

        return changed;
    }

    /**
     * @see Map#clear()
     */
    @Override
    public void clear() {
        backingMap.clear();
    }

    /**
     * @param element - element to check for membership in {@link ArraySet}
     * @return true if the element exists in the {@link ArraySet}, false otherwise.
     *
     * @see Map#get(Object)
     * @see Map#containsKey(Object)
     */
    @Override
    public boolean contains(Object element) {
        // Every stored value is Boolean.TRUE, so a present element gives true and an absent one
        // (null) gives false.
        return Boolean.TRUE.equals(backingMap.get(element));
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        for (Object elem : collection) {
            // This is equivalent to contains() because values are always TRUE. An empty collection
            // yields true.
            if (!backingMap.containsKey(elem)) {
                return false;
            }
        }

        return true;
    }

    /**
     * @param element
     * @return the index of this element in the {@link ArraySet} or a negative integer if the
     *  element is not present.
     */
    public int indexOf(T element) {
        // The index is only valid until the next add or remove, since both can shift entries.
        return backingMap.indexOfKey(element);
    }

    /**
     * @return true if {@link ArraySet}'s size is 0.
     *
     * @see Map#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return backingMap.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        // A for-each loop over this set, or any library method that walks its iterator, throws
        // UnsupportedOperationException. Callers must loop over size() with valueAt().
        throw new UnsupportedOperationException();
    }

    /**
     * @param element
     * @return true if element exists in {@link ArraySet}, prior to the removal.
     *
     * @see Map#remove(Object)
     */
    @Override
    public boolean remove(Object element) {
        // remove returns the old value, TRUE only if the element was present, so absent elements
        // report false.
        return Boolean.TRUE.equals(backingMap.remove(element));
    }

    /**
     * @param collection
     * @return true if {@link ArraySet} has changed as a result, false otherwise
     *
     * @see Map#remove(Object)
     */
    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean changed = false;
        for(Object element : collection) {
            // remove() comes first so that every element is removed and the || does not
            // short-circuit.
            changed = remove(element) || changed;
        }

        return changed;
    }

    /**
     * The element is read before removal because removeAt shifts later entries down, after which
     * the index names a different element.
     */
    public T removeAt(int index) {
        T result = valueAt(index);
        backingMap.removeAt(index);
        return result;
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public boolean retainAll(Collection<?> collection) {
        int currentSize = size();

        // If the Collection is a Set:
        // - Calculate whether removal is needed in 1 pass by looping over current backing map.
        // If the Collection is not a Set:
        // - Recreate the backing map with all elements in the Collection that are also in this
        //   set.
        // - The desired size is min(this.currentSize, collection.currentSize).
        if (collection instanceof Set) {
            // Walking from the end means removeAt only shifts entries that have already been
            // checked.
            for (int i = size() - 1; i >= 0; --i) {
                if (!collection.contains(backingMap.keyAt(i))) {
                    backingMap.removeAt(i);
                }
            }
        } else {
            // The result can hold no more than the smaller of the two sizes, so it is pre-sized to
            // that.
            SimpleArrayMap<T, Boolean> map = new SimpleArrayMap<>(Math.min(size(), collection.size()));
            for (Object obj : collection) {
                // Only elements already in this set are kept. Duplicates in the collection
                // collapse into one key.
                if (contains(obj)) {
                    @SuppressWarnings("unchecked") //A set's property is that all objects inside are instances of the set's provided T.
                            T cast_obj = (T) obj;
                    map.put(cast_obj, true);
                }
            }

            // Replacing the whole map means the index of a kept element may differ from its index
            // before this call.
            backingMap = map;
        }

        // The kept elements are always a subset of the originals, so a change in size is the only
        // way the set can change.
        return size() != currentSize;
    }

    /**
     * @return number of elements in the {@link ArraySet}.
     */
    @Override
    public int size() {
        return backingMap.size();
    }

    /**
     * Return an array containing all of the elements in this set.
     * If the set makes any guarantees as to what order its elements
     * are returned by its iterator, this method must return the
     * elements in the same order. The returned array's {@linkplain
     * Class#getComponentType runtime component type} is {@code Object}.
     *
     * <p>The returned array will be "safe" in that no references to it
     * are maintained by this set.  (In other words, this method must
     * allocate a new array even if this set is backed by an array).
     * The caller is thus free to modify the returned array.
     *
     * <p>This method acts as bridge between array-based and collection-based
     * APIs.
     *
     * @return an array containing all the elements in this set
     */
    @Override
    public Object[] toArray() {
        // Elements are copied in index order, the same order valueAt() returns.
        Object[] array = new Object[size()];
        for (int i = 0; i < size(); ++i) {
            Object key = backingMap.keyAt(i);
            array[i] = key;
        }

        return array;
    }

    /**
     * Returns an array containing all of the elements in this set;
     * the runtime type of the returned array is that of the specified
     * array.  If the set fits in the specified array, it is returned
     * therein.  Otherwise, a new array is allocated with the runtime
     * type of the specified array and the size of this set.
     *
     * @see ArraySet#toArray()
     *
     * @param array the array into which the elements of the set are to
     * 			be stored, if it is big enough; otherwise, a new array of the
     * 			same runtime type is allocated for this purpose.
     *
     * @return an array containing the elements of the set
     *
     * @throws ArrayStoreException
     *         if the runtime type of the specified array is not a super type
     *         of that of all elements in the set
     *
     * @throws NullPointerException
     *         if the specified array is null
     */
    @Override
    public <S> S[] toArray(S[] array) {
        // A new array is allocated only when the given one is too small. Otherwise the elements
        // are written into the caller's array.
        if (array.length < size()) {
            //This is an unchecked cast, since we ensure that the runtime type is (or `extends`) S, by calling newInstance using the associated runtime class of 'array'.

            @SuppressWarnings("unchecked")
            S[] casted = (S[]) Array.newInstance(array.getClass().getComponentType(), size());
            array = casted;
        }

        for (int i = 0; i < size(); ++i) {
            try {
                array[i] = (S) backingMap.keyAt(i);
            } catch (ClassCastException e) {
                throw new ArrayStoreException();
            }
        }
        if (array.length > size()) {
            // A null after the last element marks the end when the array is larger. For example, 2
            // elements in a length-5 array set index 2 to null and leave indices 3 and 4
            // untouched.
            array[size()] = null;
        }

        return array;
    }

    public T valueAt(int index) {
        // The keys of the backing map are the elements. The index must be in [0, size()).
        return backingMap.keyAt(index);
    }
}
