/*
 * Extends osmdroid's provider array with a TSMapTileDownloader module, reached through
 * constructors that fill in the default tile source, a SimpleRegisterReceiver and a
 * NetworkAvailabliltyCheck built from the context. The two extra methods work on the inherited
 * mWorking map of pending tile requests while holding that map's lock.
 */
package com.eltania.tsquare.imobile.map;

import android.content.Context;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class TrafficTileProvider extends MapTileProviderArray implements
		IMapTileProviderCallback {

	public TrafficTileProvider(Context pContext) {
		this(pContext,TileSourceFactory.DEFAULT_TILE_SOURCE);
	}
	
	public TrafficTileProvider(Context pContext, final ITileSource pTileSource) {
		this(new SimpleRegisterReceiver(pContext),new NetworkAvailabliltyCheck(pContext),pTileSource);
	}

	public TrafficTileProvider(IRegisterReceiver pRegisterReceiver, INetworkAvailablityCheck aNetworkAvailablityCheck,ITileSource pTileSource) {
		super(pTileSource,pRegisterReceiver);
		
		final TSMapTileDownloader downloaderProvider 	  = new TSMapTileDownloader(pTileSource,aNetworkAvailablityCheck);
		// Registered as a provider module so tile requests reach the downloader, which is built
		// with the same availability check.
		mTileProviderList.add(downloaderProvider);
	}

	/** Forgets the tiles asked for and not yet loaded, so the next draw asks for them again. */
	public void clearConcurrentHashMap() {
		synchronized (mWorking) {
			mWorking.clear();
		}
	}

	/**
	 * True when no tile request is pending, for example right after clearConcurrentHashMap.
	 */
	public boolean isConcurrentHashMapEmpty() {
		synchronized (mWorking) {
			return mWorking.isEmpty();
		}
	}

}
