/*
 * Keeps every LControllerServerThread in one process-wide Vector that getInstance creates on first
 * use. The removal methods run inside synchronized(this). clone copies the contents into an array
 * under that same lock, so callers such as PulseTimer can loop over the copy without holding the
 * lock while other threads add or remove entries.
 */
package com.welmeren.license.util;

import com.welmeren.license.controller.LControllerServerThread;

import java.util.Collection;
import java.util.Vector;

/*
 * static repository for controllers clients.
 * store every single LControllerServerThread
 */
public class ClientList extends Vector<LControllerServerThread> {

	private static final long serialVersionUID = 1L;
	private static ClientList instance;
	
	
	/**
	 * The null check and the creation share the class lock, so threads that call this at the same
	 * time for the first time all get the same list.
	 */
	public static ClientList getInstance(){
		synchronized (ClientList.class) {
			if(instance == null){
				instance = new ClientList();
			}
		}
		return instance;
	}
	
	/**
	 * Overrides Object.clone with an array return type. size() and copyInto run under one lock, so
	 * the array length always matches what is copied even if another thread removes an element in
	 * between.
	 */
	public LControllerServerThread [] clone(){
		LControllerServerThread [] currentThreads;
		synchronized (this) {
			currentThreads = new  LControllerServerThread[size()];
			copyInto(currentThreads);
		}
		return currentThreads;
	}
	
	// Overrides methods, aligns each method to be thread safe.

		public LControllerServerThread remove(int index) {
			synchronized(this) {
				return super.remove(index);
			}
		}

		public boolean remove(Object o) {
			synchronized(this){
				return super.remove(o);
			}
		}

		public boolean removeAll(Collection<?> c) {
			synchronized(this){
				return super.removeAll(c);
			}
		}

		public void removeAllElements() {
			synchronized(this){
				super.removeAllElements();
			}
		}

		public boolean removeElement(Object obj) {
			synchronized(this){
				return super.removeElement(obj);
			}
		}

		public void removeElementAt(int index) {
			synchronized(this){
				super.removeElementAt(index);
			}
		}

		protected void removeRange(int fromIndex, int toIndex) {
			synchronized(this) {
				super.removeRange(fromIndex, toIndex);
			}
		}
	
	
}
