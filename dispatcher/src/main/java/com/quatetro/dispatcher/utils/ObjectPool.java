package com.quatetro.dispatcher.utils;

import com.quatetro.dispatcher.IElementSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This object pool is simple and does not provide object passivation
 */

public class ObjectPool<T> {
   
	private static int DEFAULT_CAPACITY = 10 ;

	private T[] objects;
	private boolean[] lock;
    private int maxCapacity = 0 ;
    private int increment = 0 ;
    private int poolIndex = 0 ;
    private int nullCount = 0 ;
    private int lockCount = 0 ;

    /**
     * A maxCapacity of 0 means no limit; the array starts at 10 slots, capped at maxCapacity, and
     * grows by 10.
     */
    public ObjectPool( int maxCapacity ) {
        this.maxCapacity = maxCapacity ;
        reAllocateArray( DEFAULT_CAPACITY );
        increment = DEFAULT_CAPACITY ;
    }

    private boolean reAllocateArray( int capacity ) {
        // Returns false once the array has reached maxCapacity, so getFreeSpaceWithLock then
        // returns -1.
        if ( ( maxCapacity != 0 ) && ( objects != null ) && ( objects.length == maxCapacity ) ) return false ;
        
        int c = capacity ;
        // e.g. with maxCapacity 25 the array grows 10, 20, 25, then no further.
        if ( ( maxCapacity != 0) && ( capacity > maxCapacity ) ) c = maxCapacity ;
        
        T [] a = (T[]) new Object[c] ;
        boolean [] l = new boolean[c] ;

        // Only slots below poolIndex have been handed out, so only those are copied.
        for ( int i = 0 ; i < poolIndex ; i++ ) {
        	a[i] = objects[i] ;
        	l[i] = lock[i] ;
        }
        
        objects = a ;
        lock = l ;
        
        return true;
    }
    
	/**
	 * Removes the <code>first</code> unlocked occurrence of the specified element in this pool
	 * if it is present. If this pool does not contain the element, it is unchanged.
	 * More formally, removes the element at the <code>lowest</code> index <code>i</code>
	 * such that <tt>(objects[i]==element)</tt>. The pool no longer contains
	 * the element.
	 *
	 * @param unlockedElement element to be removed from this pool, if present
	 * @return <tt>true</tt> if removed from this pool, <tt>false</tt> otherwise
	 */
    public synchronized boolean remove( T unlockedElement ) {

        for ( int i = 0 ; i < poolIndex ; i++ ) {
            // Identity comparison; a locked occurrence is skipped, and the emptied slot can later
            // be reused by getFreeSpaceWithLock.
            if ( objects[i]==unlockedElement && !lock[i] ) {
                objects[i] = null ;
                nullCount++ ;
                return true ;
            }
        }

        return false ;
    }
	
    public synchronized List<T> getElements() {
    	// Copies the whole array, including empty slots and unused slots beyond poolIndex.
    	return new ArrayList<T>(Arrays.asList(objects));
    }

	public synchronized T getElementAtWithoutLock( int i ) {

		// Locked slots and indexes outside the used range give null.
		if ( ( i >= 0 ) && ( i < poolIndex ) && !lock[i] ) return objects[i] ;

		return null ;
	}

    public synchronized boolean unlock( T lockedElement ) {

        for ( int i = 0 ; i < poolIndex ; i++ )
            if ( objects[i]==lockedElement && lock[i] ) {
                lock[i] = false ;
                lockCount-- ;
                return true ;
            }

        return false ;
    }
    
    public synchronized T getFirstMatchWithLock( IElementSelector selector ) {
        //returns null if no element selected
        
        T obj = null ;

        // The scan is skipped when every used slot is empty.
        if ( nullCount != poolIndex )
            for ( int i = 0; i < poolIndex; i++ )
                if ( ( objects[i]!=null ) && !lock[i] ) {
                    if ( selector.selects( objects[i]) ) {
                        // The element stays in the pool but is hidden from other selections and
                        // from remove until unlock.
                        lock[i] = true;
                        lockCount++ ;
                        obj = objects[i];
                        break ;
                    }
                }
       
        return obj ;
    }

    public synchronized T removeFirstMatch( IElementSelector selector ) {
        //returns null if no element selected
        
        T obj = null ;

        if ( nullCount != poolIndex )
            for ( int i = 0; i < poolIndex; i++ )
                if ( ( objects[i]!=null ) && !lock[i] ) {
                    if ( selector.selects( objects[i] ) ) {
                        obj = objects[i];
                        // Unlike getFirstMatchWithLock, the element leaves the pool and its slot
                        // becomes reusable.
                        objects[i] = null ;
                        nullCount++ ;
                        break ;
                    }
                }

        return obj ;
    }

    public synchronized int getFreeSpaceWithLock() {
        //returns -1 if no space
    	//locks free space

        if ( nullCount != 0 )
            for ( int i = 0 ; i < poolIndex ; i++ )
                if (objects[i]==null && !lock[i]) {
                    // An emptied slot is reused first; it stays null but locked, so no other
                    // caller claims it before addElementInLockedIndex.
                    lock[i] = true ;
                    nullCount-- ;
                    lockCount++ ;
                    
                    return i ;
                }

        // Next, the first slot never handed out.
        if ( poolIndex<objects.length ) {
            objects[poolIndex] = null ;
            lock[poolIndex] = true ;
            lockCount++ ;
            poolIndex++ ;
            
            return poolIndex - 1 ;
        }
        else {
            // Last, the array grows by increment.
            if ( reAllocateArray( objects.length + increment ) ) {
                objects[poolIndex] = null ;
                lock[poolIndex] = true ;
                lockCount++ ;
                poolIndex++ ;
                
                return poolIndex - 1 ;
            }
        }

        // Reached only when there is no free slot and the array is at maxCapacity.
        return -1 ;
    }

    public synchronized boolean addElementInLockedIndex( int index, T obj ) {
        //an element can be added only if it has been retrieved with getFreeSpaceWithLock

        if ( objects[index]==null && lock[index] ) {
            // Only a slot reserved by getFreeSpaceWithLock, still empty and locked, is filled; an
            // index outside the array throws.
            objects[index] = obj ;
            lock[index] = false ;
            lockCount-- ;
            
            return true ;
        }

        return false ;
    }
    
    /**
     * Returns the size of the pool. The size corresponds to the maximum
     * number of objects that can be contained by the pool without
     * expanding it.
     *
     * @return size of the pool
     */
    public synchronized int getSize() {
    	// Counts the slots in the array, used or not.
    	return objects.length ;
    }
    
    /**
     * Returns the number of elements stored in the pool.
     *
     * @return number of elements stored in the pool
     */
    public synchronized int getElementCount() {
    	int count=0;
		// Counts non-null slots over the whole array, locked elements included.
		for (int i = 0; i < objects.length; i++) {
			Object curObject = objects[i];
			if (curObject != null) count++;
		}
    	return count;
    }
    
    /**
     * Returns the capacity of the pool.
     *
     * @return capacity of the pool
     */
    public synchronized int getCapacity() {
    	// 0 means no limit.
    	return maxCapacity;
	}

    //---monitoring bean

    public int getActiveCount() {
        return getElementCount() ;
    }
}
