/*
 * Keeps observers behind weak references, so being registered does not keep an observer alive, and
 * drops entries whose observer has been collected whenever the list is walked. addObserver,
 * removeObserver and isPresent match by equals, and both notifyObservers overloads call update on
 * every live observer without checking Observable's changed flag. The list here is separate from
 * the one Observable keeps internally, so removal goes through removeObserver.
 */
package com.dorratia.patterns.observer;

import com.dorratia.app.DorraTiaApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class WeakObservable extends Observable {
    /**
     * May hold cleared references until the next walk, so its size can be larger than the number
     * of live observers.
     */
    ArrayList<WeakReference<Observer>> observers = new ArrayList<>();

    public WeakObservable() {
    }

    public void addObserver(Observer observer) {
        // isPresent also prunes cleared entries, so a duplicate by equals is never added twice.
        if(!this.isPresent(observer)) {
            System.out.println("adding observer:" + observer);
            // Only the weak reference is kept, so an observer with no other strong reference, such
            // as an anonymous one, can vanish after a garbage collection.
            WeakReference<Observer> weakObserver = new WeakReference<>(observer);
            this.observers.add(weakObserver);
        }

    }

    /**
     * Removal goes through the iterator. An update that itself adds or removes observers changes
     * the list mid-walk, which the ArrayList iterator reports with
     * ConcurrentModificationException.
     */
    public void notifyObservers() {
        System.out.println("total observers:" + this.observers.size());
        Iterator<WeakReference<Observer>> iterator = this.observers.iterator();

        while(iterator.hasNext()) {
            WeakReference<Observer> weakObserver = iterator.next();
            Observer observer = weakObserver.get();
            if(observer != null) {
                System.out.println("notifying observer:" + observer);
                observer.update(this, null);
            } else {
                // The logged value is always null here, because the referent is already gone.
                System.out.println("removing observer:" + observer);
                iterator.remove();
            }
        }

    }

    public void notifyObservers(Object data) {
        System.out.println("total observers:" + this.observers.size());
        Iterator<WeakReference<Observer>> iterator = this.observers.iterator();

        while(iterator.hasNext()) {
            WeakReference<Observer> weakObserver = iterator.next();
            Observer observer = weakObserver.get();
            if(observer != null) {
                DorraTiaApp.debug("notifying observer:" + observer);
                observer.update(this, data);
            } else {
                DorraTiaApp.debug("removing observer:" + observer);
                iterator.remove();
            }
        }

    }

    /**
     * Removes every entry equal to the argument, not just the first, and prunes cleared entries on
     * the way.
     */
    public void removeObserver(Observer observer) {
        Iterator<WeakReference<Observer>> iterator = this.observers.iterator();

        while(iterator.hasNext()) {
            WeakReference<Observer> weakObserver = iterator.next();
            Observer obs = weakObserver.get();
            if(obs != null) {
                if(observer.equals(obs)) {
                    DorraTiaApp.debug("removing:" + observer);
                    iterator.remove();
                }
            } else {
                iterator.remove();
            }
        }

    }

    public boolean isPresent(Observer observer) {
        Iterator<WeakReference<Observer>> iterator = this.observers.iterator();

        while(iterator.hasNext()) {
            WeakReference<Observer> weakObserver = iterator.next();
            Observer obs = weakObserver.get();
            if(obs == null) {
                iterator.remove();
            } else if(observer.equals(obs)) {
                // Returning on the first match means entries after it are not pruned on this call.
                return true;
            }
        }

        return false;
    }
}
