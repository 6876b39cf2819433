/*
 * Wraps another PagerAdapter and passes each page, state, title, width and observer call straight
 * to it, with the same arguments. The only call answered here is getCount, which returns the page
 * count fixed at construction and never asks the wrapped adapter for its own count. Because
 * positions are passed through unchanged, the wrapped adapter must be able to build every page
 * from 0 up to that count minus one.
 */
package com.brareza.pishgammobile.adapters;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class NoInfinitePagerAdapter extends PagerAdapter {

    private PagerAdapter adapter;
    /**
     * Value returned by getCount; nothing in this class changes it, so notifyDataSetChanged does
     * not alter the number of pages.
     */
    int sizeOfElements;
    public NoInfinitePagerAdapter(PagerAdapter adapter,int size){
        this.adapter=adapter;
        this.sizeOfElements=size;
    }
	@Override
	public int getCount() {
		return sizeOfElements;
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return adapter.isViewFromObject(view,object);
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return adapter.instantiateItem(container,position);
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		adapter.destroyItem(container,position,object);
	}
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		adapter.restoreState(state,loader);
	}
	@Override
	public Parcelable saveState() {
		return adapter.saveState();
	}
	@Override
	public void startUpdate(ViewGroup container) {
		adapter.startUpdate(container);
	}
	@Override
	public CharSequence getPageTitle(int position) {
		return adapter.getPageTitle(position);
	}
	@Override
	public float getPageWidth(int position) {
		return adapter.getPageWidth(position);
	}
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		adapter.setPrimaryItem(container,position,object);
	}
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers are kept by the wrapped adapter, and notifyDataSetChanged below is forwarded
		// to it, so notifications reach observers registered through this wrapper.
		adapter.registerDataSetObserver(observer);
	}
	@Override
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}
	@Override
	public int getItemPosition(Object object) {
		return adapter.getItemPosition(object);
	}
}
