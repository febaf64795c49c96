/*
 * Generic pool that hands out reused instances and makes new ones through the subclass's create()
 * when none are free. requestObject moves an object into the locked list. releaseObject resets the
 * object, takes it out of the locked list and keeps it for reuse while fewer than maxFreeSize
 * objects are free.
 */
package com.zalrolin.nix;

import java.util.ArrayList;

/**
 * <p>Object Pool that keeps up to maxFreeSize released objects for reuse.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class Nix_ObjectPool<T> {

    private ArrayList<T> freeObjects;
    private ArrayList<T> lockedObjects;
    private int maxFreeSize;

    public Nix_ObjectPool() {
        this(100);
    }

    public Nix_ObjectPool(int maxFreeSize) {
        this.maxFreeSize = maxFreeSize;
        this.freeObjects = new ArrayList<>();
        this.lockedObjects = new ArrayList<>();
    }

    public abstract void resetObjectToReuse(T object);

    public synchronized void releaseObject(T object) {
        // The contains check keeps one object from sitting in the free list twice. Past the cap
        // the object is dropped, yet it is still reset.
        if (!freeObjects.contains(object)) {
            if (freeObjects.size() < maxFreeSize) {
                freeObjects.add(object);
            }
        }
        resetObjectToReuse(object);
        lockedObjects.remove(object);
    }

    public synchronized T requestObject() {
        T object = null;
        if (freeObjects.size() > 0) {
            // Taking index 0 makes reuse first-in, first-out.
            object = freeObjects.remove(0);
            lockedObjects.add(object);
        }
        if (object == null) {
            object = create();
            lockedObjects.add(object);
        }
        return object;
    }

    public int getLockedSize() {
        return lockedObjects.size();
    }

    public int getFreeSize() {
        return freeObjects.size();
    }

    public void debug() {
        System.out.println("- Size -");
        System.out.println("F: " + getFreeSize());
        System.out.println("L: " + getLockedSize());
    }

    /**
     * <p>Just return a new object
     */
    protected abstract T create();
}
