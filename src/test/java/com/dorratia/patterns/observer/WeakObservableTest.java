/*
 * Checks that WeakObservable ignores a second add of the same observer, drops an observer once it
 * has been garbage collected, and stops notifying an observer after it is removed.
 */
package com.dorratia.patterns.observer;

import static org.junit.Assert.assertEquals;

import com.dorratia.app.AppTestCase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Test;

public class WeakObservableTest extends AppTestCase {

	@Test
	public void observersAreHeldOnceWeaklyAndRemoved() {
		WeakObservable observable = new WeakObservable();
		List<Object> events = new ArrayList<Object>();
		Observer observer = (source, event) -> events.add(event);
		observable.addObserver(observer);
		observable.addObserver(observer);
		observable.notifyObservers(Integer.valueOf(1));
		assertEquals(List.of(1), events);

		// The listener is held only in this array slot, so nulling the slot leaves the
		// observable's weak reference as the last one. System.gc is then retried, up to 50 times,
		// until the test's own WeakReference clears.
		Observer[] passing = { (source, event) -> events.add("collected") };
		WeakReference<Observer> collected = new WeakReference<Observer>(passing[0]);
		observable.addObserver(passing[0]);
		passing[0] = null;
		for (int i = 0; i < 50 && collected.get() != null; i++)
			System.gc();
		observable.notifyObservers(Integer.valueOf(2));
		// The collected entry is gone after notify, leaving only the first observer in the
		// package-visible list.
		assertEquals(1, observable.observers.size());

		observable.removeObserver(observer);
		observable.notifyObservers(Integer.valueOf(3));
		// Event 3 is missing because the observer was removed, and "collected" never appears.
		assertEquals(List.of(1, 2), events);
	}
}
