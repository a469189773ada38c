/*
 * Stand-in for the mapsforge map renderer's osmdroid tile source (a map renderer; no registry
 * serves it): an osmdroid tile source made from a name and a render theme file, reading a map file,
 * whose tiles are plain generated bitmaps. The theme's name decides their look: "night" gives dark
 * colours, "label" gives transparent tiles with only a mark where the names would be.
 */
package org.mapsforge.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

public class MapsforgeOSMTileSource extends BitmapTileSourceBase {

	/** Land of the day map and of the night map; the label marks of each. */
	public static final int DAY_LAND = 0xFFF2EFE9, NIGHT_LAND = 0xFF1E2A38;
	public static final int DAY_LABEL = 0xFF333333, NIGHT_LABEL = 0xFFE8E8E8;

	private volatile String mMapFile;
	private volatile String mRenderTheme;
	private volatile float mTextScale = 1.0f;

	public MapsforgeOSMTileSource(String name, String renderTheme) {
		super(name, null, 0, 20, 256, ".png");
		mRenderTheme = renderTheme;
	}

	/** The map data tiles are drawn from; IllegalStateException when the file is not there. */
	public void setMapFile(String path) {
		if (!new File(path).isFile())
			throw new IllegalStateException("no map file " + path);
		mMapFile = path;
	}

	public void changeRenderTheme(String renderTheme, float textScale) {
		mRenderTheme = renderTheme;
		mTextScale = textScale;
	}

	/** Draws one tile with the current theme; null while no map file is open. */
	@SuppressWarnings("deprecation")
	public Drawable renderTile(MapTile tile) {
		if (mMapFile == null)
			return null;
		String theme = mRenderTheme;
		boolean night = theme.contains("night");
		int size = getTileSizePixels();
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		if (theme.contains("label")) {
			// a name tag in the middle of the tile, the rest transparent
			canvas.drawColor(Color.TRANSPARENT);
			paint.setColor(night ? NIGHT_LABEL : DAY_LABEL);
			float half = 24 * mTextScale, high = 5 * mTextScale;
			canvas.drawRect(size / 2 - half, size / 2 - high, size / 2 + half, size / 2 + high, paint);
		} else {
			canvas.drawColor(night ? NIGHT_LAND : DAY_LAND);
			// the tile's edges, so neighbouring tiles can be told apart
			paint.setColor(night ? 0xFF38414E : 0xFFD8D4CC);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(0, 0, size - 1, size - 1, paint);
		}
		return new BitmapDrawable(bitmap);
	}
}
