/*
 * osmdroid tile module whose loader runs on the module's worker threads. For each requested tile,
 * it reads the current source, works out the cache file, downloads into that file when the network
 * counts as available, and then decodes whatever file exists. A failed download leaves the
 * previous file, so an older cached tile still shows. setTileSource keeps only online sources; any
 * other source leaves the module with none, and then every request yields no tile.
 */
package com.eltania.tsquare.imobile.map;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase.LowMemoryException;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Tile module of an online tile source: while the network is available, a tile is downloaded from
 * the source's URL and replaces its file in the disk cache
 * (<external storage>/TSquare_IMobile/tiles/<source name>/<zoom>/<x>/<y><ending>); the file serves
 * when the network is unavailable or the download fails.
 */
public class TSMapTileDownloader extends MapTileModuleProviderBase {

	private static final String TAG = "TSMapTileDownloader";

	/**
	 * When this is null, a download is attempted for every tile.
	 */
	private final INetworkAvailablityCheck mNetworkAvailablityCheck;
	/**
	 * Volatile because setTileSource can run on another thread while loaders read it; each reader
	 * copies it to a local so one call works with a single source.
	 */
	private volatile OnlineTileSourceBase mTileSource;

	public TSMapTileDownloader(ITileSource pTileSource, INetworkAvailablityCheck pNetworkAvailablityCheck) {
		super(NUMBER_OF_TILE_DOWNLOAD_THREADS, TILE_DOWNLOAD_MAXIMUM_QUEUE_SIZE);
		mNetworkAvailablityCheck = pNetworkAvailablityCheck;
		// Going through setTileSource makes a non-online source come out as null.
		setTileSource(pTileSource);
	}

	/** The file the tile of this source is cached in. */
	public static File getCacheFile(ITileSource pTileSource, MapTile pTile) {
		return new File(Environment.getExternalStorageDirectory().getPath() + "/TSquare_IMobile/tiles/"
				+ pTileSource.getTileRelativeFilenameString(pTile));
	}

	@Override
	protected String getName() {
		return "TSquare tile downloader";
	}

	@Override
	protected String getThreadGroupName() {
		return "downloader";
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader() {
			@Override
			protected Drawable loadTile(MapTileRequestState pState) {
				OnlineTileSourceBase source = mTileSource;
				if (source == null)
					return null;
				MapTile tile = pState.getMapTile();
				File file = getCacheFile(source, tile);
				try {
					// When the network is unavailable, only the cached file is read.
					if (mNetworkAvailablityCheck == null || mNetworkAvailablityCheck.getNetworkAvailable())
						download(source, tile, file);
					// No file means nothing was cached and the download did not produce one.
					if (!file.exists())
						return null;
					InputStream in = new FileInputStream(file);
					try {
						// Decoding can throw LowMemoryException, caught below; the tile is then
						// given up and null is returned.
						return source.getDrawable(in);
					} finally {
						// The stream is closed even when decoding throws.
						in.close();
					}
				} catch (LowMemoryException e) {
					Log.w(TAG, "tile " + tile + ": " + e);
					return null;
				} catch (IOException e) {
					Log.w(TAG, "tile " + tile + ": " + e);
					return null;
				}
			}
		};
	}

	/** Downloads the tile and replaces its file; on failure the file stays as it was. */
	private static void download(OnlineTileSourceBase pSource, MapTile pTile, File pFile) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(pSource.getTileURLString(pTile)));
			// The body is read in full before the status check, so error replies are consumed too.
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			// Any status other than 200 returns before the file is touched, keeping the old cached
			// tile.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return;
			// Creates the source, zoom and x directories the first time a tile under them is
			// saved.
			pFile.getParentFile().mkdirs();
			// FileOutputStream truncates an existing file, so the new bytes replace the old tile.
			OutputStream out = new FileOutputStream(pFile);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "tile " + pTile + ": " + e);
		}
	}

	@Override
	public boolean getUsesDataConnection() {
		// Tells the tile provider this module needs the network.
		return true;
	}

	@Override
	public int getMinimumZoomLevel() {
		OnlineTileSourceBase source = mTileSource;
		// Without a source, osmdroid's default zoom limits apply.
		return source == null ? MINIMUM_ZOOMLEVEL : source.getMinimumZoomLevel();
	}

	@Override
	public int getMaximumZoomLevel() {
		OnlineTileSourceBase source = mTileSource;
		return source == null ? MAXIMUM_ZOOMLEVEL : source.getMaximumZoomLevel();
	}

	@Override
	public void setTileSource(ITileSource pTileSource) {
		mTileSource = pTileSource instanceof OnlineTileSourceBase ? (OnlineTileSourceBase) pTileSource : null;
	}
}
