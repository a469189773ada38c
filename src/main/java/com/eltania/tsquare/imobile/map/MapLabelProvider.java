package com.eltania.tsquare.imobile.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.mapsforge.android.maps.MapsforgeOSMTileSource;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

/**
 * Tile provider whose tiles are drawn off the UI thread by its mapsforge tile source. Map gives it
 * the label source for the label TilesOverlay; TSMapView draws the base map with one.
 */
public class MapLabelProvider extends MapTileProviderArray {

	public MapLabelProvider(Context pContext) {
		super(TileSourceFactory.DEFAULT_TILE_SOURCE, new SimpleRegisterReceiver(pContext));
		mTileProviderList.add(new RenderModule());
	}

	/** Forgets the tiles asked for and not yet drawn, so the next draw asks for them again. */
	public void clearConcurrentHashMap() {
		synchronized (mWorking) {
			mWorking.clear();
		}
	}

	public boolean isConcurrentHashMapEmpty() {
		synchronized (mWorking) {
			return mWorking.isEmpty();
		}
	}

	/** Draws the tiles of a mapsforge source; other sources give no tiles. */
	private static class RenderModule extends MapTileModuleProviderBase {

		private volatile MapsforgeOSMTileSource mTileSource;

		RenderModule() {
			super(NUMBER_OF_TILE_DOWNLOAD_THREADS, TILE_FILESYSTEM_MAXIMUM_QUEUE_SIZE);
		}

		@Override
		protected String getName() {
			return "Mapsforge renderer";
		}

		@Override
		protected String getThreadGroupName() {
			return "mapsforge";
		}

		@Override
		protected Runnable getTileLoader() {
			return new TileLoader() {
				@Override
				protected Drawable loadTile(MapTileRequestState pState) {
					MapsforgeOSMTileSource source = mTileSource;
					return source == null ? null : source.renderTile(pState.getMapTile());
				}
			};
		}

		@Override
		public boolean getUsesDataConnection() {
			return false;
		}

		@Override
		public int getMinimumZoomLevel() {
			MapsforgeOSMTileSource source = mTileSource;
			return source == null ? MINIMUM_ZOOMLEVEL : source.getMinimumZoomLevel();
		}

		@Override
		public int getMaximumZoomLevel() {
			MapsforgeOSMTileSource source = mTileSource;
			return source == null ? MAXIMUM_ZOOMLEVEL : source.getMaximumZoomLevel();
		}

		@Override
		public void setTileSource(ITileSource pTileSource) {
			mTileSource = pTileSource instanceof MapsforgeOSMTileSource ? (MapsforgeOSMTileSource) pTileSource : null;
		}
	}
}
