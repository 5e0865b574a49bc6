/*
 * Converts between tile indices, map pixel coordinates, latitude and longitude in micro-degrees,
 * and quadkeys, and stores tile bitmaps as PNG files named by quadkey in one directory on external
 * storage. latitudeToMapY and longitudeToMapX compute pixels at MAX_ZOOM and shift them right by
 * (MAX_ZOOM - zoom) to reach the requested zoom. The two inverse methods shift left by the same
 * amount before converting back. createTile chains tileToMapPoint with those inverses, so the
 * tile's stored position is its top-left corner. Save, restore and delete all resolve files
 * through getSavedTilesDirectory, so a tile saved under a quadkey is found again only by that
 * exact string.
 */
package com.jalteren.lib.tile.traffic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class TrafficTileUtils {
    
    /**
     * Edge length of a tile in pixels; every tile-to-pixel and pixel-to-tile conversion here
     * multiplies or divides by it.
     */
    public static final int TILE_SIZE = 256;
    private static final int TILE_MARGIN = 3;
    /**
     * Zoom level at which pixel coordinates are computed before being shifted down to the
     * requested zoom.
     */
    private static final int MAX_ZOOM = 22;
    
    private static final double MAP_OFFSET = 268435456.0;   
    private static final double MAP_RADIUS = 85445659.44705395;
    
    public static TrafficTile createTile(int x, int y, int zoom, String quadKey, long forecastTimeMs) {

        // The tile's top-left pixel: tile 3 gives pixel 768.
        int mX = tileToMapPoint(x);
        int mY = tileToMapPoint(y);
        
        int longE6 = mapXToLongitudeE6(mX, zoom);
        int latE6 = mapYToLatitudeE6(mY, zoom);
        
        // The tile is built with zoom - 1, one less than the zoom used for the coordinate
        // conversion above.
        TrafficTile trafficTile = new TrafficTile(latE6, longE6, zoom - 1);
        trafficTile.setQuadKey(quadKey);
        trafficTile.setForecastTimeMs(forecastTimeMs);
        return trafficTile;
    }

    public static int getTileSpanForMapViewDim(int mapViewDim) {
        // Tiles needed to cover a view dimension plus a fixed margin; a 480-pixel view gives
        // ceil(1.875) = 2, plus 3, so 5.
        return (int) Math.ceil((float) mapViewDim / TILE_SIZE) + TILE_MARGIN;
    }
    
    public static int mapPixeltoTilePoint(int mapCoordinate) {
        // Integer division truncates, so pixels 0 to 255 give tile 0 and pixel 512 gives tile 2;
        // negative pixels truncate toward zero, so -1 also gives 0.
        return mapCoordinate / TILE_SIZE;
    }
    
    public static int tileToMapPoint(int tile) {
        return tile * TILE_SIZE;
    }

    public static int latitudeToMapY(double lat, int zoom) {
        // Mercator y at MAX_ZOOM: latitude 0 makes the logarithm log(1) = 0, so y is MAP_OFFSET;
        // northern latitudes give smaller y. Each zoom step below MAX_ZOOM halves the result
        // through the shift.
        int y = (int) (MAP_OFFSET - MAP_RADIUS * Math.log((1 + Math.sin(lat * Math.PI / 180)) / (1 - Math.sin(Math.PI * lat / 180))) / 2);
        return y >> (MAX_ZOOM - zoom);
    }

    public static int longitudeToMapX(double lon, int zoom) {
        // Longitude 0 gives MAP_OFFSET at MAX_ZOOM, and eastern longitudes give larger x; at zoom
        // 21 the shift by 1 halves that value.
        int x = (int) (MAP_OFFSET + MAP_RADIUS * lon * Math.PI / 180);
        return x >> (MAX_ZOOM - zoom);
    }

    public static int mapXToLongitudeE6(long mX, int zoom) {    
        // mX is a long, so scaling back up to MAX_ZOOM cannot overflow an int; passing MAP_OFFSET
        // shifted down to the given zoom yields longitude 0.
        double x = ((mX << (MAX_ZOOM - zoom)) - MAP_OFFSET) / MAP_RADIUS;
        return (int) (x * 180 / Math.PI * 1E6);
    }

    public static int mapYToLatitudeE6(long mY, int zoom) {
        // 114.59155902616465 is 360 / PI
        double x = 114.59155902616465
                * Math.atan(Math.exp((MAP_OFFSET - (mY << (MAX_ZOOM - zoom))) / MAP_RADIUS)) - 90;
        // For mY equal to MAP_OFFSET at MAX_ZOOM, exp(0) = 1 and atan(1) = PI/4, so x = 90 - 90 =
        // 0 degrees.
        return (int) (x * 1E6);
    }

    /**
     * Converts tile X,Y coordinates into a QuadKey at a specified level of detail.
     * 
     * @return A string containing the QuadKey.
     */
    public static String tileXYtoQuadKey(int tileX, int tileY, int zoom) {
        // One digit per zoom level, most significant bit first: the X bit adds 1 and the Y bit
        // adds 2. Tile (3, 5) at zoom 3 gives '2', '1', '3', so "213". Zoom 0 gives an empty
        // string.
        StringBuilder quadKey = new StringBuilder();
        for (int i = zoom; i > 0; i--) {
            char digit = '0';
            int mask = 1 << (i - 1);
            if ((tileX & mask) != 0) {
                digit++;
            }
            if ((tileY & mask) != 0) {
                digit++;
                digit++;
            }
            quadKey.append(digit);
        }
        return quadKey.toString();
    }

    /**
     * Return a traffic tile image a specific quadkey.
     * 
     * @param quadKey A reference to a traffic tile.
     * @return A Bitmap object for that traffic tile or null if there are problems.
     */
    public static Bitmap restoreSavedTrafficTile(String quadKey) {
        // The file name is the quadkey itself inside the shared tile directory.
        File trafficTileImage = new File(getSavedTilesDirectory(), quadKey);
        Bitmap trafficTileBmp = null;
        if (trafficTileImage.exists()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(trafficTileImage);
                // decodeStream returns null when the file is not a decodable image, so a corrupt
                // file also yields null.
                trafficTileBmp = BitmapFactory.decodeStream(inputStream);
            } catch (FileNotFoundException e) {
                TrafficDebug.logD(quadKey, e.getMessage());
            } finally {
                // Runs whether or not opening or decoding succeeded.
                IOUtils.closeStream(inputStream);
            }
        }

        return trafficTileBmp;
    }

    /**
     * Stores the provided traffic tile on the device.
     * 
     * @param tileKeyName Quadkey of the filename to store the traffic tile image.
     * @param bmp the actual bitmap of the image.
     */
    public static boolean saveTrafficTileOnDevice(String tileKeyName, Bitmap bmp) {
        boolean isSaved = false;

        File trafficTileImageDirectory = getSavedTilesDirectory();
        // The mkdirs result is not checked; if the directory still cannot be used, opening the
        // stream throws FileNotFoundException and the method returns false.
        if (!trafficTileImageDirectory.exists()) {
            trafficTileImageDirectory.mkdirs();
        }

        File trafficTileImage = new File(trafficTileImageDirectory, tileKeyName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(trafficTileImage);
            // The compress result becomes the return value; an existing file with the same name is
            // overwritten.
            isSaved = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
        } finally {
            if (out != null) {
                IOUtils.closeStream(out);
            }
        }

        return isSaved;
    }

    /**
     * Returns the directory where the saved tiles are located.
     */
    public static File getSavedTilesDirectory() {
        // Single location shared by the save, restore, delete and clear methods.
        return new File(Environment.getExternalStorageDirectory(), "traffictiles");
    }

    /**
     * Deletes a traffic tile stored on the device.
     */
    public static void deleteSavedTrafficTile(String quadkey) {
        File trafficTileImage = new File(getSavedTilesDirectory(), quadkey);
        // The delete result is ignored, so a missing file is a silent no-op.
        trafficTileImage.delete();
    }

    /**
     * Deletes all the saved tile files
     */
    public static void clearAllSavedTrafficTiles() {
        File trafficTileImageDirectory = getSavedTilesDirectory();

        if (trafficTileImageDirectory.exists()) {
            // Only the directory's direct entries are deleted; the directory itself is kept.
            File[] files = trafficTileImageDirectory.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
    }
}
