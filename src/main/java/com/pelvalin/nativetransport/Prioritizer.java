package com.pelvalin.nativetransport;

import java.util.ArrayList;

/**
 * Class containing logic to determine which ID is to be processed
 * based on priority. The following assumptions have been documented:
 * 
 * <ul>
 * <li>Each priority represents an array list containing NativeIDs
 * <ul>
 * <li>The size of the array list does not have a relative value with regards to each other
 * <li>Different sized lists MAY have different NativeID counts (i.e. no spacer nodes placed in between etc)
 * <li>Indicies have no relative relation to Array lists of other priority groups
 * </ul>
 * <li>Once a nativeId has been found at a priority it is required that a call to either <i>consume()</i> or <i>remove()</i> must be made.
 * <li>A consumed nativeId is appended to the end of it's corresponding priority list.
 * </ul>
 */
public class Prioritizer {

    public static final int PRIORITIES = 5;

    private final ArrayList<ArrayList<Integer>> nativeIds;
    private int currentPriority;
    
    public Prioritizer() {
        this.nativeIds = new ArrayList<ArrayList<Integer>>();
        this.currentPriority = -1;
        for (int i = 0; i < PRIORITIES; ++i) {
            this.nativeIds.add(new ArrayList<Integer>());
        }
    }

    /**
     * Adds a native id to the specified priority
     *
     * @param nativeId native id to add
     * @param priority priotity for which to add <i>nativeId</i>
     *
     * @throws IllegalArgumentException thrown in the case where
     *   <i>nativeId</i> is negative or <i>priority</i> is out of range
     */
    public synchronized void add(int nativeId, int priority) throws IllegalArgumentException {
        if (nativeId < 0 || priority >= PRIORITIES || priority < 0) {
            throw new IllegalArgumentException();
        }
        nativeIds.get(priority).add(nativeId);
    }

    /**
     * Removes a native id from the specified priority
     *
     * @param nativeId native id to remove
     * @param priority priotity containing <i>nativeId</i>
     *
     * @throws IllegalArgumentException thrown in the case where
     *   <i>nativeId</i> is negative or <i>priority</i> is out of range
     */
    public synchronized void remove(int nativeId, int priority) throws IllegalArgumentException {
        if (nativeId < 0 || priority >= PRIORITIES || priority < 0) {
            throw new IllegalArgumentException();
        }
        nativeIds.get(priority).remove((Integer) nativeId);
    }
    
    /**
     * Returns the native id of the highest priority that has items
     * listed
     *
     * @return <b>int</b> containing a nativeId, or -1 if no id
     *         was found
     */
    public synchronized int get() {
        for (int i = 0; i < PRIORITIES; ++i) {
            ArrayList<Integer> tmp = nativeIds.get(i);
            if (tmp.size() > 0) {
                currentPriority = i;
                return tmp.get(0);
            }
        }
        return -1;
    }
     
    /**
     * Removes the ID at the head of the current priority queue
     *
     * <p>
     * Items are removed from the beginning of the list specified by
     * the most recent {@code get()} call.
     * </p>
     *
     * <p>
     * Progammers are required to call either the {@code consume()}
     * or {@code remove()} function each time after {@code get()}
     * was called.  Calling either of them without a preceding
     * {@code get()} throws {@link IllegalStateException}.
     * </p>
     *
     * @throws IllegalStateException 
     */
    public synchronized void remove() throws IllegalStateException {
        if (currentPriority < 0) {
            throw new IllegalStateException();
        }
        ArrayList<Integer> tmp = nativeIds.get(currentPriority);
        currentPriority = -1;
        if (tmp.size() > 0) {
            tmp.remove(0);
        }
    }
    
    /**
     * Moves the id to the end of the priority queue
     *
     * <p>
     * Items are moved from the beginning to the end of the list specified
     * by the most recent {@code get()} call.
     * </p>
     *
     * <p>
     * Progammers are required to call either the {@code remove()}
     * or {@code consume()} function each time after {@code get()}
     * was called.  Calling either of them without a preceding
     * {@code get()} throws {@link IllegalStateException}.
     * </p>
     *
     * @throws IllegalStateException
     */
    public synchronized void consume() throws IllegalStateException {
        if (currentPriority < 0) {
            throw new IllegalStateException();
        }
        ArrayList<Integer> tmp = nativeIds.get(currentPriority);
        currentPriority = -1;
        if (tmp.size() > 0) {
            tmp.add(tmp.remove(0));
        }
    }

    /**
     * Removes all stored endpoints
     */
    public synchronized void clear() {
        for (ArrayList<Integer> idList : nativeIds) {
            idList.clear();
        }
    }
    
}
