import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * levelCount is the only instance field; the instance methods for levels, saves and effects all
 * work on GameCanvas.instance, and GameData supplies levelArchiveFiles.
 */
final class GameDataManager implements GameData
{
    /**
     * strings holds the text table filled by loadStrings and read by getString; language is kept
     * between calls, so a later loadLanguage reuses it instead of choosing again.
     */
    static String[] strings; static String language;
    /**
     * loadLanguage sets an entry to null when its ".str" resource cannot be read, so readers of
     * this array must allow null entries.
     */
    static String[] languages = {"en", "fr", "es", "it", "de", "ru", "ro", "pl", "sk", "nl"};

    /**
     * Shared by openStream, readStream and closeStream; readAll opens it, reads to the end and
     * closes it, so one resource at a time goes through it.
     */
    public static DataInputStream resourceStream;
    /**
     * Maps a group, which is the file name in loadSpriteSheet, to a table from sheet name to
     * SpriteSheet; putAtlas fills it and getAtlas reads it.
     */
    private static Hashtable imageCache = new Hashtable(10); //cache for loaded sprite sheets, by group and name

    static SpriteSheet atlas = null; //font glyphs

    /**
     * upperBracket and lowerBracket each hold [key time, key value] as written by findBracket,
     * with time -1 when no key was found; applyLookup reads them right after each call, since the
     * next call overwrites them.
     */
    final static int[] upperBracket = new int[2]; //support var
    final static int[] lowerBracket = new int[2]; //support var
    /**
     * Outputs of applyLookup: lookupResult for value tables, lookupFlag for flag tables,
     * lookupText for string tables. Callers read them before the next applyLookup call, as
     * drawObject does by copying lookupResult into transx and transy.
     */
    static int lookupResult = 0;
    static boolean lookupFlag = false;
    static String lookupText = "";
    /**
     * Time units per frame for formats other than 1. loadAnimation replaces it with the byte read
     * from each such file, and every track drawn afterwards uses the latest value, scene tracks
     * included.
     */
    static byte timeScale = 50;
    /**
     * Indexed by the image-frame field of kind 3 scene parts; each entry is both a key of tables
     * and the resource name passed to loadAnimation.
     */
    static String[] sceneGroupNames = new String[0]; //animation groups referenced by the scene
    /**
     * Maps a group name to a table from track name to AnimationTrack; filled by readTracks and
     * dropped by clearTables.
     */
    public static Hashtable tables; //animation tracks per group
    /**
     * Maps a group name to its AnimationTrack array in file order, which kind 5 parts index to
     * borrow the keys of another track.
     */
    public static Hashtable trackArrays; //storage of arrays of animation tracks
    public static Hashtable sceneTables; //scene animation tracks
    static Hashtable imageNames; //dictionary of image names
    static Image backgroundImage;
    /**
     * Format numbers from readFormat for the last group file and for the last scene; drawObject
     * and lookupPartPosition choose from them how key times are stored.
     */
    static int mainFormat;
    static int sceneFormat;

    /**
     * For each group name this map holds the sheet name as a String, and under the group name plus
     * "GP" the SpriteSheet itself, which is the entry drawObject reads.
     */
    public static Hashtable atlasMap; //sprite sheet names and sheets per animation group
    public static String sceneSheetName; //sprite sheet name used by the scene
    public static String sceneSheetGroup; //sprite sheet group used by the scene
    private static Hashtable packTables; // pack Hashtable

    /**
     * Secondary clip rectangle that drawImageClipped and drawRegion apply on top of the canvas
     * view, only while clipEnabled is true.
     */
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    private static boolean clipEnabled = false;
    /**
     * Filled by initLineHeights with the height of the fallback glyph for fonts 0 and 1; drawText
     * uses it to centre each glyph vertically.
     */
    static byte[] lineHeights; //glyph height per font

    /**
     * parseLevel stores it into GameCanvas.instance.pointCount and uses it as the length of
     * levelTimeLimits.
     */
    public int levelCount = 58;

    /**
     * loadSaveData and saveData each open and close it, so it is not left open between calls.
     */
    public static RecordStore saveStore;

    public static short frameMillis = 50;
    public static long trailTimer;

    private static final int[] trailFramesA={201,208,207,206,205,204};
    private static final int[] trailFramesB={202,210,209,215};
    /**
     * The sets share the two arrays above, so a change to one array shows in every set that refers
     * to it.
     */
    public static int[][] trailFrameSets={trailFramesB,trailFramesA,trailFramesB,trailFramesB,trailFramesA,trailFramesB,trailFramesA};
    /**
     * Holds effects as consecutive pairs: the display object (a String or an int[] of frame
     * indexes), then its int[11] state array; every index into it steps by two.
     */
    private static Vector effects = new Vector();
    public static int effectCount = 0;
    /**
     * Queued texts as String[] {text, x, direction}, parsed with Integer.parseInt; updateEffects
     * pops at most one per call.
     */
    public static Stack pendingEffects = new Stack();
    /**
     * addEffect divides a direction by 5 to pick a pair; in updateEffects the first value of a
     * pair moves y and the second moves x.
     */
    private static short[] sineTable; //pairs of sine/cosine values scaled by 1024

    /**
     * Eases from start to dest over speed time units: constant acceleration, then constant
     * velocity, then the same deceleration. The work is done in fixed point scaled by 170000, so
     * the integer acceleration keeps its precision. fraction sets how long the ramps last and must
     * be positive, because t2 and a2 divide by it. Example with speed 1000 and fraction 20: t2 =
     * 500, t1 = 250 and t1_t2 = 750, so the value speeds up until 250, cruises until 750 and slows
     * down over the last 250.
     */
    static final int computeCurve(final long start, final long dest,
	long speed, long t, long fraction) {

	final int scale = 10000 * 17;

	final long startScaled=start*scale;
	final long destScaled=dest*scale;
	//ограничение по времени
	if(t>=speed){
            // At or past the end time the exact destination is returned.
            return (int)(destScaled/scale);
	}
	//Расчитываем новое максимальное время с учетом замедления
	long t2 = speed*fraction/(20+fraction); 
	//опчределяем ускорение
	long a2 = (destScaled-startScaled)*fraction*fraction/(t2*t2*100+
														 t2*t2*10*fraction);
	
	
	//ускорение после замедления
	long a1=-a2; 
	//опчределяем конечную скорость
	long vt1=a2*t2*10/fraction;
	//время в котором окончится ускорение
	long t1=t2*10/fraction;
	//время для двух интервалов
	long t1_t2=t1+t2;
	//длина на протяжении УСКОРЕНИЯ в интервале 1 от 0 до t1
	long x=(t > t1 ? 
		 startScaled +(a2*t1*t1/2)
		 :
	     startScaled +(a2*t*t/2)
	     );
	// Cruise phase: the value moves at vt1, the velocity reached at the end of the acceleration.
	if(t >t1 && t <= t1_t2){
		x+=vt1*(t-t1);
	}
	
	// Past the cruise phase the full cruise distance, vt1 times t2, is added.
	if(t >t1 && t > t1_t2){
		x+=vt1*(t1_t2-t1);
		
	}
	//если вышли во второй интервал замедления
	if(t > t1_t2){ //вторая фаза замедления
		   // The deceleration lasts speed - t1_t2, which equals t1 (speed * 10 / (20 + fraction))
		   // up to integer rounding. With a1 = -a2 the velocity falls back to zero at speed, and
		   // the total distance a2 * t1 * (t1 + t2) works out to dest - start.
		   x+=vt1*(t-(t1_t2))+(a1*(t-(t1_t2))*(t-(t1_t2)))/2;
	}
	return (int)x/scale;
	
}

	 /**
	  * Draws a track of the loaded scene.
	  * @return false once a non-looping animation has finished
	  */
	 static boolean drawScene (Graphics g, //graphics device to draw with (offscreen)
									  String trackName, //name of the scene track
									  int sx, //x-position to draw at
	                                  int sy,
									  long currentTime, //current time (in milliseconds) to find animation for
									  long startTime, //start time to use instead of the track's own one, if > 0
									  boolean loop//true=animation repeated, false=runs once and stops
									  )
	{
		// Scene tracks use sceneTables, the scene format and the sheet named by
		// sceneSheetGroup/sceneSheetName, not a per-group sheet.
		return drawObject(g, sceneTables, null,
				trackName, sx, sy, currentTime, startTime, loop, sceneFormat);
	}

	// Load the background(scene) image
	static void loadImage(String fileName) {
		// imageNames maps a scene image key to a resource name; a key with no entry leaves
		// backgroundImage as it was.
		String value = (String) imageNames.get(fileName);
		String ph;
		if (value != null) {
			// Names ending in ".map" are not loaded as images; the last four characters are
			// compared, so a name must be at least four characters long.
			ph =value.substring(value.length() - 4, value.length());
			if (ph.equals(".map")){
				return;
			}
			try {
				// Image.createImage takes an absolute resource path, hence the added slash.
				if (value.charAt(0) != '/') {
				    value = "/" + value;
	            }
                // A failed load is ignored and backgroundImage keeps its previous value, which
                // drawObject then draws, or nothing if clearScene set it to null.
                backgroundImage=Image.createImage(value);
			}
			catch (IOException e)
			{}

		}

	}

	/**
	 * Reads a name stored in a part's header: offset points at the part, and its header starts one
	 * byte later. Header byte 5 (scene true, the part name matched by lookupPartPosition) or byte
	 * 6 (the group track a kind 3 part plays) gives the distance from the header to a length byte
	 * followed by the characters.
	 */
	private final static String readString(byte[] singleBytes, int offset,
			boolean scene) {
		int stableTableIndex = offset + 1;
		int keyOffset = stableTableIndex
				+ singleBytes[stableTableIndex + (scene ? 5 : 6)];
		int keyLength = singleBytes[keyOffset + 0];

		final int offsetStart = keyOffset + 1;
		final byte[] bytes;
		System.arraycopy(singleBytes, offsetStart,
				bytes = new byte[keyLength], 0, keyLength);
		// The bytes become characters through the platform default encoding, not through
		// decodeCp1251.
		return new String(bytes);

	}
    
    /**
     * Draws the track trackName of an already loaded group at (ox, oy) in the group format;
     * returns false once a non-looping track has passed its last frame.
     */
    static boolean drawNamedObject (Graphics g, //graphics device to draw with (offscreen)
									  String trackName, //name of track to play
									  String groupName, //animation group the track belongs to
									  int ox, //x-position to draw at
									  int oy,
									  long currentTime, //current time (in milliseconds) to find animation for
									  long startTime, //start time to use instead of the track's own one, if > 0
									  boolean loop//true=animation repeated, false=runs once and stops
									  )
	{
		return drawObject(g, tables, groupName,
				trackName, ox, oy, currentTime, startTime, loop, mainFormat);
	}     

	/**
	 * Returns where lookup table valueIndex starts, relative to offset + 1. Header byte 4 is the
	 * distance to a list of big-endian shorts, one per table, and the part's first byte is added
	 * to the short read. Tables 0, 1 and 2 hold the x, y and visibility keys that drawObject
	 * evaluates.
	 */
	private final static int readOffsetValue(byte[] singleBytes, int offset,
			int valueIndex) {
		int headerIndex = offset + 1;
		short valueOffset = readShortAt(singleBytes, headerIndex
				+ singleBytes[headerIndex + 4] + valueIndex * 2);
		return valueOffset + singleBytes[offset];
	}

		/**
		 * Turns elapsed time into a frame, wraps or clamps it, applies the scroll part, then draws
		 * each part by kind, recursing into a group track for kind 3 parts. Returns false only
		 * when a non-looping track has passed its last frame.
		 */
		private static boolean drawObject( Graphics g, //graphics device to draw with (offscreen)
				Hashtable h, //table to find the track in (group tables or scene table)
				String groupName, //animation group, used with the group tables
				String trackName, //name of track to play
				int ox, //x-position to draw at
				int oy,
				long currentTime, //current time (in milliseconds) to find animation for
				long startTime, //start time to use instead of the track's own one, if > 0
				boolean loop, //true=animation repeated, false=runs once and stops
				int format)
	{
		boolean result = true;
		// Group tracks are recognized by the identity of h, so callers must pass the tables map
		// itself.
		boolean grouped = h == tables;
		AnimationTrack[] trackInfo = null;
		SpriteSheet pack = null;
		if (grouped) {
			// h is narrowed to the group's own track table; trackInfo serves kind 5 parts and pack
			// serves frame drawing.
			h = (Hashtable) h.get(groupName);
			trackInfo = (AnimationTrack[]) trackArrays.get(groupName);
			pack = (SpriteSheet) atlasMap.get(groupName + "GP");
		} else if (sceneSheetGroup != null) {
			// Only scenes of other formats name a sheet; a format 1 scene draws its group's tracks.
			pack = getAtlas(sceneSheetGroup, sceneSheetName);
		}

		// The track must exist; an unknown name leaves track null and the field read below throws.
		AnimationTrack track = (AnimationTrack) h.get(trackName);
		long trackStart = track.startTime;
		if (startTime > 0L) {
			trackStart = startTime;
		}
		// Elapsed time counts from the track's own start unless the caller gives a positive start
		// time.
		int elapsed = (int) (currentTime - trackStart);
		int keyCount = track.lastFrame;
		byte keyInterval;
		int currentFrame;
		switch (format) {
		case 1:
			keyInterval = track.frameStep;
			// Format 1 keeps time units and rounds down to the track step, e.g. elapsed 137 with
			// frameStep 20 gives 120; other formats count frames, e.g. 137 / 50 = 2 with timeScale
			// 50.
			currentFrame = elapsed - elapsed % keyInterval;
			break;
		default:
			keyInterval = timeScale;
			currentFrame = elapsed / keyInterval;
			break;
		}
		boolean newOffset = false; //animation wrapped around
		switch (format) {
		// Format 31 stores lastFrame in time units; dividing by the step turns it into a frame
		// count.
		case 31:
			keyCount /= keyInterval;
			break;
		default:
			break;
		}
		if (currentFrame > keyCount) {
			if (loop) {
				switch (format) {
				case 1:
				case 31:
					// Format 1 example: lastFrame 200, step 20 and currentFrame 240 give 240 % 220
					// = 20.
					currentFrame %= keyCount + keyInterval;
					break;
				default:
					// Frame counts wrap over keyCount + 1 frames, e.g. keyCount 10 and frame 13
					// give 2.
					currentFrame %= keyCount + 1;
					break;
				}
				// Cursors only move forward in applyLookup, so after a wrap each part zeroes its
				// cursors below before any table is evaluated.
				newOffset = true;
			} else {
				currentFrame = keyCount; //animation is finished
				// The clamped last frame is still drawn; only the return value reports the end.
				result = false;
			}
		}
		int bx = 0;
		int by = 0;
		// scrollPartIndex selects a part whose x/y keys scroll the whole track and the background.
		// A negative value means no scrolling.
		if (track.scrollPartIndex >= 0) { //track that scrolls the whole object
			// offset is the scroll part's position in data; its x and y tables (0 and 1) are
			// evaluated with the track's own bytes as both keys and cursor state.
			short offset = track.partOffsets[track.scrollPartIndex];
			if (newOffset) { //restart the lookup cursors
				track.data[offset + 1 + 7 + 0] = 0;
				track.data[offset + 1 + 7 + 1] = 0;
			}
			applyLookup(track.data, track.data,
					offset, offset, 0, currentFrame, format); //x-offset
			bx = lookupResult;
			applyLookup(track.data, track.data,
					offset, offset, 1, currentFrame, format); //y-offset
			by = lookupResult;
		}
		// The background is drawn only for scene tracks and is shifted by the scroll offset like
		// every part.
		if (h == sceneTables && backgroundImage != null) {
			g.drawImage(backgroundImage, ox - bx, oy - by, Graphics.TOP | Graphics.LEFT);
		}
		for (int trackIndex = 0; trackIndex < track.partOffsets.length; trackIndex++) {
			byte[] data = track.data;
			byte[] source = data;
			short sourceOffset;
			short offset = sourceOffset = track.partOffsets[trackIndex];
			byte key;
			// Header byte 0 is the part kind. Kinds 2 and 4 draw nothing and keep their cursors.
			// Kind 5 borrows keys and then falls through to the common case. Every other kind
			// evaluates its tables.
			switch (key = data[offset + 1 + 0]) {
			case 2:
			case 4:
				break;
			case 5:
				{
					//the part borrows its keys from another track of the group
					int refIndex = offset + 1 + data[offset];
					// The reference sits data[offset] bytes after the header: an unsigned track
					// index into trackInfo, then a part index within that track. Keys come from
					// that track while cursors stay in this part's bytes.
					int parentIndex;
					if ((parentIndex = data[refIndex + 0]) < 0) {
						parentIndex += 256;
					}
					// trackInfo is set only for group tracks, so kind 5 parts work only in tracks
					// drawn from the group tables.
					source = trackInfo[parentIndex].data;
					byte childIndex = data[refIndex + 1];
					sourceOffset = trackInfo[parentIndex].partOffsets[childIndex];
				}
			default:
				{
					byte ltTableSize = data[offset + 1 + 3]; //number of lookup cursors
					if (newOffset) {
						for (int i = 0; i < ltTableSize; i++) {
							data[offset + 1 + 7 + i] = 0;
						}
					}
					applyLookup(source, data, sourceOffset, offset, 2, currentFrame, format); //is target image visible?
					// Invisible parts are skipped: their x and y tables are not evaluated and
					// their cursors stay where they were.
					if (lookupFlag) {
						applyLookup(source, data, sourceOffset, offset, 0, currentFrame, format);
						int transx = lookupResult;
						applyLookup(source, data, sourceOffset, offset, 1, currentFrame, format);
						int transy = lookupResult;
						// Part positions are relative to the draw point and shifted back by the
						// scroll offset.
						transx += ox - bx;
						transy += oy - by;
						// imageFrame indexes the sheet's frames for kinds 1 and 5, and
						// sceneGroupNames for kind 3.
						short imageFrame = readShortAt(data, offset + 1 + 1); //frame index of target image
						switch (key) {
						case 1:
						case 5:
							if (grouped) {
								atlasMap.get(groupName);
							}
							// Kinds 1 and 5 draw frame imageFrame of pack, which must not be null,
							// so its sheet must already have been registered by loadSpriteSheet.
							drawFrame(g, pack, imageFrame, transx, transy);
							break;
						case 3:
							{
								// For kind 3, imageFrame selects the group and header byte 6 names
								// the track to play inside it.
								String subTable = sceneGroupNames[imageFrame];
								// nestedTime is brought to time units and made relative to the
								// first visibility key, so the nested track begins when this part
								// first appears. Example with timeScale 50: frame 6 gives 300, and
								// a first key at frame 2 subtracts 100, giving 200.
								int nestedTime = currentFrame;
								if (format != 1) {
									nestedTime = currentFrame * keyInterval;
								}
								int baseOffset = sourceOffset + 1 + readOffsetValue(source, sourceOffset, 2);
								if (source[baseOffset + 2] > 0) { //subtract the first key time
									boolean byteKeys = format != 1 && format != 31;
									int firstKey = baseOffset + 3;
									int keyTime = byteKeys ? source[firstKey] : readIntAt(source, firstKey);
									if (format != 1) {
										keyTime *= keyInterval;
									}
									nestedTime -= keyTime;
								}
								// The nested track is drawn looping, in the group format, at time
								// trackStart + nestedTime. When setSceneTime has started it
								// together with the scene track, its elapsed time equals
								// nestedTime.
								drawObject(g, tables, subTable, readString(data, offset, false),
										transx, transy, trackStart + nestedTime, startTime, true, mainFormat);
								break;
							}
						default:
							break;
						}
					}
					break;
				}
			}
		}

		// The results of nested calls are ignored; only this track's own end is reported.
		return result;
	}

	/*
	 * Evaluates one lookup table of a track part at the given frame. The
	 * cursor of the table is kept in the state bytes; results go to
	 * lookupResult, lookupFlag or lookupText depending on the table type.
	 */
	private final static void applyLookup(byte[] source, byte[] state,
			int sourceOffset, int stateOffset, int tableIndex, int frame,
			int format)
	{
		// table is the absolute start of the table: byte 0 is the type, byte 2 the key count, and
		// keys start at byte 3. Keys take 2 bytes (time, value) in byte formats and 8 bytes (int
		// time, int value) in formats 1 and 31.
		int table = sourceOffset + 1 + readOffsetValue(source, sourceOffset, tableIndex);
		// The cursor is the index of the last key known to be at or before the frame; it is one
		// byte after the header's seven bytes, read unsigned, so it runs from 0 to 255.
		int cursorIndex = stateOffset + 1 + 7 + tableIndex;
		int cursor;
		if ((cursor = state[cursorIndex]) < 0) {
			cursor += 256;
		}
		boolean byteKeys;
		int keysStart;
		int keysEnd;
		if (byteKeys = format != 1 && format != 31) {
			keysEnd = (keysStart = table + 3) + source[table + 2] * 2;
			// Starting after the cursor, the loop moves it onto each following key whose time is
			// at or before frame and saves it. Example: key times 0, 4 and 9 with cursor 0 and
			// frame 6 stop at key 1. An earlier frame cannot move it back, which is why cursors
			// are reset when time restarts.
			for (int k = keysStart + (cursor + 1) * 2; k < keysEnd && source[k + 0] <= frame; k += 2) {
				cursor = (k - keysStart) / 2;
				state[cursorIndex] = (byte) cursor;
			}
		} else {
			keysEnd = (keysStart = table + 3) + source[table + 2] * 2 * 4;
			for (int k = keysStart + (cursor + 1) * 2 * 4; k < keysEnd && readIntAt(source, k + 0) <= frame; k += 8) {
				cursor = (k - keysStart) / 8;
				state[cursorIndex] = (byte) cursor;
			}
		}
		// Type 0 interpolates numbers, type 1 gives a flag and type 2 a string; any other type
		// yields 0.
		switch (source[table + 0]) {
		case 0: //interpolated value
			// A key exactly at frame is returned as it is, without searching.
			if (byteKeys && source[table + 3 + cursor * 2 + 0] == frame
					|| !byteKeys && readIntAt(source, table + 3 + cursor * 2 * 4 + 0) == frame) {
				if (byteKeys) {
					lookupResult = source[table + 3 + cursor * 2 + 1];
					return;
				}
				lookupResult = readIntAt(source, table + 3 + cursor * 2 * 4 + 4);
				return;
			}
			// The upper search runs forward and the lower search backward from the cursor, giving
			// the keys on either side of frame.
			findBracket(source, keysStart, keysEnd, frame, cursor, true, format);
			findBracket(source, keysStart, keysEnd, frame, cursor, false, format);
			if (lowerBracket[0] >= 0 && upperBracket[0] >= 0) {
				if (lowerBracket[0] == upperBracket[0]) {
					lookupResult = upperBracket[1];
					return;
				}
				// Linear interpolation: computeRatio gives the frame's position between the two
				// keys as a percentage, roundedProduct scales the value difference by it, and the
				// result is added to the lower value.
				int ratio = computeRatio(frame - lowerBracket[0], upperBracket[0] - lowerBracket[0]);
				int delta = roundedProduct(upperBracket[1] - lowerBracket[1], ratio);
				lookupResult = lowerBracket[1] + delta;
				return;
			}
			// Before the first key the first value holds, after the last key the last value holds,
			// and a table with no keys gives 0.
			if (lowerBracket[0] < 0 && upperBracket[0] >= 0) {
				lookupResult = upperBracket[1];
				return;
			}
			if (lowerBracket[0] >= 0 && upperBracket[0] < 0) {
				lookupResult = lowerBracket[1];
				return;
			}
			lookupResult = 0;
			return;
		case 1: //on/off flag
			// A flag takes the value of the latest key at or before frame, with any non-zero value
			// counting as true, and is false before the first key.
			findBracket(source, keysStart, keysEnd, frame, cursor, false, format);
			if (lowerBracket[0] >= 0) {
				lookupFlag = lowerBracket[1] != 0;
				return;
			}
			lookupFlag = false;
			return;
		case 2: //string
			// findString returns null when no string is stored for exactly this time, which leads
			// to the preceding key below.
			lookupText = findString(source, table, frame, byteKeys, format);
			if (lookupText != null) {
				return;
			}
			//look for the string of the preceding key
			findBracket(source, keysStart, keysEnd, frame, cursor - 1, false, format);
			// findString divides by timeScale for format 1, so the key time is multiplied first to
			// come out unchanged there.
			if (format == 1) {
				lowerBracket[0] *= timeScale;
			}
			if (lowerBracket[0] >= 0) {
				lookupText = findString(source, table, lowerBracket[0], byteKeys, format);
				return;
			}
			// When no key lies at or before frame the result is an empty string rather than null.
			lookupText = "";
			return;
		default:
			lookupResult = 0;
			return;
		}
	}

	/*
	 * Returns (v1 * v2 + 50) / 100, the product with a percentage rounded.
	 */
	private static final int roundedProduct(int v1, int v2)
	{
		// Example: roundedProduct(40, 55) = (2200 + 50) / 100 = 22.
		long v3 = (v1 * v2) + 50;
		return (int) (v3 / 100L);
	}

	/*
	 * Returns v1 / v2 as a rounded percentage.
	 */
	private static final int computeRatio(int v1, int v2) {
		// applyLookup calls it only when the two key times differ, so v2 is never zero there.
		long v3 = v1 * 1000;
		long v5 = v3 / v2; //perform truncating division
		if (v1 < 0) {
			v5 -= 50;
		} else if (v1 > 0) {
			v5 += 50;
		}
		return (int) (v5 / 10L); //return rounded quotient

	}

	/*
	 * Finds the key at or above (findUpper=true) or at or below (findUpper=false)
	 * the given time, starting at startEntry, and copies its time and value
	 * into upperBracket or lowerBracket. A time of -1 means no key was found.
	 */
	private static void findBracket(byte[] source, int keysStart,
			int keysEnd, int frame, int startEntry, boolean findUpper, int format) {
		// Scans forward from startEntry for the key at or after frame (findUpper true), or
		// backward for the key at or before it (findUpper false). Byte times are read unsigned,
		// values signed. The result sits in upperBracket or lowerBracket, with time -1 when no key
		// is found.
		int entry = -1; //the entry to be copied to support vars
		int eventTime;
		if (findUpper) { //look for key at frame or next above it
			upperBracket[0] = -1;
			switch (format) {
			case 1:
			case 31:
				// startEntry counts keys, not bytes, so it is scaled by 8 here and by 2 for byte
				// keys.
				for (int i = keysStart + startEntry * 2 * 4; i < keysEnd; i += 8) {
					eventTime = readIntAt(source, i + 0);
					if (eventTime >= frame) {
						entry = i;
						break;
					}
				}
				break;
			default:
				for (int i = keysStart + startEntry * 2; i < keysEnd; i += 2) {
					eventTime = source[i + 0];
					if (eventTime < 0) {
						eventTime += 256;
					}

					if (eventTime >= frame) {
						entry = i;
						break;
					}
				}
				break;
			}
		} else { //look for key at frame or next below it
			lowerBracket[0] = -1;
			switch (format) {
			case 1:
			case 31:
				// The backward scan also stops when it reaches keysStart, which covers a negative
				// startEntry.
				for (int i = keysStart + startEntry * 2 * 4; i >= keysStart
						&& i < keysEnd; i -= 8) {
					eventTime = readIntAt(source, i + 0);
					if (eventTime <= frame) {
						entry = i;
						break;
					}
				}
				break;
			default:
				for (int i = keysStart + startEntry * 2; i >= keysStart
						&& i < keysEnd; i -= 2) {
					eventTime = source[i + 0];
					if (eventTime < 0) {
						eventTime += 256;
					}

					if (eventTime <= frame) {
						entry = i;
						break;
					}
				}
				break;
			}
		}

		if (entry != -1) { //store time and value of the found key
			switch (format) {
			case 1:
			case 31:
				if (findUpper) {
					upperBracket[0] = readIntAt(source, entry + 0);
					upperBracket[1] = readIntAt(source, entry + 4);
					return;
				}
				lowerBracket[0] = readIntAt(source, entry + 0);
				lowerBracket[1] = readIntAt(source, entry + 4);
				return;
			default:
				{
					int bracketValue;
					// Byte key times are read unsigned, e.g. byte -56 becomes 200, while byte
					// values stay signed.
					if ((bracketValue = source[entry + 0]) < 0) {
						bracketValue += 256;
					}
					if (findUpper) {
						upperBracket[0] = bracketValue;
						upperBracket[1] = source[entry + 1];
						return;
					}
					lowerBracket[0] = bracketValue;
					lowerBracket[1] = source[entry + 1];
					break;
				}
			}
		}
	}

	/**
	 * Sets the start time of a track of an animation group.
	 */
	static void setObjectTime(String trackName, String groupName, long startTime)
	{
		setElementTime(trackName, groupName, startTime, tables);
	}

	/**
	 * Sets the start time of all tracks in the given group.
	 */
	static void setGroupTime(String baseName, long time) {
		// The group must have been loaded by loadAnimation; every track in it gets the same start
		// time and zeroed cursors.
		Hashtable couples = (Hashtable) tables.get(baseName);

		final Enumeration e =couples.keys();

		while(e.hasMoreElements()) {
			final String setValue = (String)e.nextElement();
			setObjectTime(setValue, baseName, time);
		}
    }

	private static void setElementTime(String trackName, //name of track
									  String groupName, //name of the animation group
									  long startTime,
									  Hashtable t
									 ){
		// Only the tables map itself is narrowed by group name; sceneTables and a group's own
		// track table, as readTracks passes, are used directly and groupName is ignored.
		if (t == tables) {
			t = (Hashtable) tables.get(groupName);
		}
		AnimationTrack b;
		(b = (AnimationTrack) t.get(trackName)).startTime = startTime;
		clearTrack(b); //reset lookup cursors
	}

		private final static void clearTrack(AnimationTrack b)
	{
		for (int trackIndex = 0; trackIndex < b.partOffsets.length; trackIndex++) { //reset all track lookup cursors
			// Same layout as drawObject: the header starts one byte after the part offset, and the
			// cursor bytes start at header byte 7.
			int offsetTableIndex = b.partOffsets[trackIndex] + 1;

			final byte quantityTableSize = b.data[offsetTableIndex + 3]; //number of lookup cursors
			offsetTableIndex += 7;

			for (int i = 0; i < quantityTableSize; i++) {
				b.data[offsetTableIndex + i] = 0;
			}
		}
	}

	/*
	 * Finds the string stored for the given key time behind the key table.
	 * String data: count, then per string an int key, a length byte and the bytes.
	 */
	private static String findString(byte[] inputEvents, int startEntry,
			int startTime, boolean byteKeys, int format) {
		// For format 1 the time is divided by timeScale before it is compared with the string
		// keys.
		if (format == 1){
			startTime /= timeScale;
		}
		String text = null;
		// startEntry is the table start, so the key count sits at +2 and the strings follow the
		// keys, 2 bytes per key or 8 when keys are ints.
		int eventsSize = inputEvents[startEntry + 2] * 2;
		if (!byteKeys) {
			eventsSize *= 4;
		}

		int keyIndex = startEntry + 3 + eventsSize;

		int count;
		// The string count is read unsigned, 0 to 255.
		if ((count = inputEvents[keyIndex++]) < 0) {
			count += 256;
		}

		for (int i = 0; i < count; i++) {
			int eventFrame = readIntAt(inputEvents, keyIndex);
			keyIndex += 4;
			byte size = inputEvents[keyIndex++];
			// Only an exact time match returns text; otherwise null is returned for applyLookup to
			// fall back on.
			if (eventFrame == startTime) {
				final byte[] bytes = new byte[size];
				System.arraycopy(inputEvents, keyIndex, bytes, 0, size);
				text = new String(bytes);
				break;
			}
			keyIndex += size; //advance to next string
		}

		return text;
	}

	/**
	 * Restarts a scene track and, for every kind 3 part in it, the group track that part plays,
	 * with the same start time so drawObject's nested timing stays in step.
	 */
	static void setSceneTime(String trackName, long time) {
		setElementTime(trackName, null, time, sceneTables);
		AnimationTrack track = (AnimationTrack) sceneTables.get(trackName);
		for (int i = 0; i < track.partOffsets.length; i++) {
			short offset;
			int index = (offset = track.partOffsets[i]) + 1;
			switch (track.data[index + 0]) {
			case 3:
				{
					//restart the referenced group track too
					String groupName = sceneGroupNames[readShortAt(track.data, index + 1)];
					// Header bytes 1 and 2 hold the group index, as imageFrame does in drawObject,
					// and readString with false reads header byte 6, the name of the track.
					setObjectTime(readString(track.data, offset, false), groupName, time);
					break;
				}
			default:
				break;
			}
		}
	}

	/**
	 * Drops all groups, and the next loadAnimation creates new maps; atlasMap and the sprite sheet
	 * cache are kept.
	 */
	static void clearTables() {
		tables = null;
		trackArrays = null;
	}

	/**
	 * sceneGroupNames becomes empty rather than null, so lookups by index fail on the array bounds,
	 * not on a null reference.
	 */
	static void clearScene() {
		sceneTables = null;
		imageNames = null;
		backgroundImage = null;
		sceneGroupNames = new String[0];
		sceneSheetName = null;
		sceneSheetGroup = null;
	}

	/**
	 * Loads a group named after its resource: the format, then for formats other than 1 a
	 * time-scale byte, the sheet group and name, then the tracks. Read errors are ignored, so a
	 * partly read file can leave some tracks loaded.
	 */
	static void loadAnimation(String fileName) {
		try {
			DataInputStream stream;
			if ((stream = openData(fileName)) != null) {
				mainFormat = readFormat(stream);
				if (mainFormat != 1) {
					timeScale = stream.readByte();
					if (timeScale < 0) {
						timeScale += 256;
					}
				}
				String sheetGroup = readUtf(stream);
				String sheetName = readUtf(stream);
				if (atlasMap == null) {
					atlasMap = new Hashtable();
				}
				if (tables == null) {
					tables = new Hashtable(10);
					trackArrays = new Hashtable(10);
				}
				// The group key is fileName exactly, so drawNamedObject and the scene's group
				// names must use the same string, leading slash included.
				readTracks(stream, tables, fileName);
				// The sheet name is stored under the bare group name and the sheet object under
				// the group name plus "GP", the key drawObject reads.
				atlasMap.put(fileName, sheetName);
				// getAtlas only finds sheets already loaded by loadSpriteSheet. Otherwise nothing is
				// stored and drawing from the group fails later.
				SpriteSheet sheet = getAtlas(sheetGroup, sheetName);
				if (sheet != null) {
					atlasMap.put(fileName + "GP", sheet);
				}
				stream.close();
			}
			return;
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Reads the whole resource into memory, which lets readFormat reset the stream to its start;
	 * returns null when the resource is missing or cannot be read.
	 */
	private static DataInputStream openData(String fileName) {
		// readAll looks resources up through java.lang.Object's class, where a name without a
		// leading slash resolves inside java/lang, so one is added.
		if (fileName.charAt(0) != '/') {
			fileName = "/" + fileName;
		}
		try {
			byte[] bytes;
			if ((bytes = readAll(fileName)) == null) {
				return null;
			}
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			return new DataInputStream(stream);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * clearScene runs first, so a missing or failing file leaves no scene rather than the previous
	 * one.
	 */
	static void loadScene(String fileName) {
		clearScene();
		try {
			DataInputStream stream;
			if ((stream = openData(fileName)) != null) {
				sceneFormat = readFormat(stream);
				// Format 1 scenes name one group and no sheet; other formats name a sheet, then
				// give a count byte and that many groups.
				if (sceneFormat == 1) {
					imageNames = readMap(stream, new String());
					sceneGroupNames = new String[1];
					// Group names get a leading slash and a trailing "2", and each serves both as
					// the resource to load and as the key in tables.
					sceneGroupNames[0] = "/" + readUtf(stream) + "2";
					loadAnimation(sceneGroupNames[0]);
				} else {
					sceneSheetGroup = readUtf(stream);
					sceneSheetName = readUtf(stream);
					imageNames = readMap(stream, new String());
					byte count;
					sceneGroupNames = new String[count = stream.readByte()];
					for (byte i = 0; i < count; i++) {
						sceneGroupNames[i] = "/" + readUtf(stream) + "2";
						// Groups already in tables are not reloaded, so their start times and
						// cursors carry over; a format 1 scene reloads its group every time.
						if (tables == null || tables.get(sceneGroupNames[i]) == null) {
							loadAnimation(sceneGroupNames[i]);
						}
					}
				}
				sceneTables = new Hashtable(5);
				// A null group name makes readTracks fill sceneTables directly.
				readTracks(stream, sceneTables, null);
				stream.close();
			}
			return;
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Reads a track list of little-endian fields: a count, then per track its name, a frameStep
	 * byte, lastFrame, the part offsets, the data bytes and scrollPartIndex.
	 */
	private static void readTracks(DataInputStream stream, Hashtable table, String groupName) throws IOException {
		boolean grouped;
		if (grouped = table == tables) {
			// A group's existing track table is reused and cleared and its old track array
			// dropped, so reloading a group replaces all its tracks.
			if ((table = (Hashtable) tables.get(groupName)) == null) {
				table = new Hashtable(10);
				tables.put(groupName, table);
			}
			trackArrays.remove(groupName);
		}
		table.clear();
		int count;
		AnimationTrack[] tracks = new AnimationTrack[count = readIntLE(stream)];
		for (int i = 0; i < count; i++) {
			AnimationTrack track = new AnimationTrack();
			tracks[i] = track;
			String name = readUtf(stream);
			track.frameStep = stream.readByte();
			track.lastFrame = readShortLE(stream);
			int offsetCount = readIntLE(stream);
			track.partOffsets = new short[offsetCount];
			for (int j = 0; j < offsetCount; j++) {
				track.partOffsets[j] = readShortLE(stream);
			}
			int dataLength = readIntLE(stream);
			track.data = new byte[dataLength];
			// DataInputStream.read may return fewer bytes than asked, so the loop repeats until
			// the data block is full.
			for (int j = 0; j != dataLength; j += stream.read(track.data, j, dataLength - j)) {}
			track.scrollPartIndex = readShortLE(stream);
			table.put(name, track);
			// Each track starts at the load time with its cursors zeroed.
			setElementTime(name, groupName, System.currentTimeMillis(), table);
		}
		if (grouped) {
			// The array keeps file order, which kind 5 parts rely on when they name a track by
			// index.
			trackArrays.put(groupName, tracks);
		}
	}

	/*
	 * Reads a table of strings; the type of the keys follows keyType.
	 */
	private static Hashtable readMap(DataInputStream stream, Object keyType) throws IOException {
		// keyType is only tested for its class: Integer keys are read as little-endian ints,
		// String keys with readUtf. The callers here pass a String instance, so keys are strings;
		// values are read with readUtf.
		int count = readIntLE(stream);
		Hashtable map = new Hashtable(count);
		for (int i = 0; i < count; i++) {
			Object key = null;
			if (keyType instanceof Integer) {
				key = new Integer(readIntLE(stream));
			} else if (keyType instanceof String) {
				key = readUtf(stream);
			}
			map.put(key, readUtf(stream));
		}
		return map;
	}

	// Maps a windows-1251 byte to a character.
	private static char decodeCp1251(int value) {
		// Bytes 192 to 255 map to U+0410 to U+044F, e.g. 224 + 848 = 1072, U+0430. 168 and 184
		// become U+0415 and U+0435, 185 becomes U+2116, and other values keep the same code point.
		if (value >= 192 && value <= 255) {
			value += 848;
		} else {
			switch (value) {
			case 168:
				value = 1045;
				break;
			case 184:
				value = 1077;
				break;
			case 185:
				value = 8470;
				break;
			default:
				break;
			}
		}
		return (char) value;
	}

	/**
	 * Looks up the frame rectangle by index and lets drawRegion clip and draw it; the sheet needs
	 * an image and a non-null frame at that index.
	 */
	public static void drawFrame(Graphics g, SpriteSheet sheet, int frameIndex, int x, int y) {
		SpriteFrame frame = sheet.frames[frameIndex];
		drawRegion(g, sheet.image, x, y, frame.x, frame.y, frame.width, frame.height);
	}

	/**
	 * Not modified UTF-8: a little-endian int length, then one windows-1251 byte per character.
	 */
	private static String readUtf(DataInputStream stream) throws IOException {
		int length;
		char[] chars = new char[length = readIntLE(stream)];
		for (int i = 0; i != length; i++) {
			chars[i] = decodeCp1251(stream.read());
		}
		return new String(chars);
	}

	/**
	 * Swaps the four bytes that DataInputStream reads big-endian; e.g. bytes 01 00 00 00 give 1.
	 */
	private static int readIntLE(DataInputStream stream) throws IOException {
		int value;
		return ((value = stream.readInt()) & 0xff) << 24 | (value >> 8 & 0xff) << 16 | (value >> 16 & 0xff) << 8
				| value >> 24 & 0xff;
	}

	/**
	 * Bytes 2C 01 read as 0x2C01 and swap to 0x012C = 300; the result takes its sign from the
	 * second byte.
	 */
	private static short readShortLE(DataInputStream stream) throws IOException {
		short value;
		return (short) (((value = stream.readShort()) & 0xff) << 8 | value >> 8 & 0xff);
	}

	public static Hashtable getPackTable(String name) {
		return (Hashtable) packTables.get(name);
	}

	/**
	 * loadPackTables must have filled packTables; an unknown table name makes getPackTable return
	 * null and this call throw.
	 */
	public static int[] getPackEntry(String tableName, String entryName) {
		return (int[]) getPackTable(tableName).get(entryName);
	}

	/**
	 * Reads named tables of typed entries, each stored as an int array: [0] type, [1] and [2] two
	 * numbers, then type-specific fields and point lists packed by packPoint.
	 */
	public static void loadPackTables(String fileName) {
		clearPackTables();
		try {
			DataInputStream stream;
			if ((stream = openData(fileName)) != null) {
				int tableCount = readIntLE(stream);
				packTables = new Hashtable(tableCount);
				for (int i = 0; i < tableCount; i++) {
					String tableName = readUtf(stream);
					int entryCount = readIntLE(stream);
					Hashtable table = new Hashtable(entryCount);
					for (int j = 0; j < entryCount; j++) {
						int type = readIntLE(stream);
						String entryName = readUtf(stream);
						int[] entry = null;
						int first = readIntLE(stream);
						int second = readIntLE(stream);
						// Type 1 stops after the two numbers, while types 2 and 3 add one or two
						// ints at [3] and [4].
						switch (type) {
						case 1:
							entry = new int[3];
							break;
						case 2:
							(entry = new int[4])[3] = readIntLE(stream);
							break;
						case 3:
							(entry = new int[5])[3] = readIntLE(stream);
							entry[4] = readIntLE(stream);
							break;
						case 4:
							{
								int hasExtra = readIntLE(stream);
								int pointCount;
								int[] points = new int[pointCount = readIntLE(stream)];
								for (int k = 0; k < pointCount; k++) {
									points[k] = packPoint(readShortLE(stream), readShortLE(stream));
								}
								int extraCount = 0;
								int[] extraPoints = null;
								if (hasExtra != 0) {
									extraPoints = new int[extraCount = readIntLE(stream)];
									for (int k = 0; k < extraCount; k++) {
										extraPoints[k] = packPoint(readShortLE(stream), readShortLE(stream));
									}
								}
								// Type 4 layout: [4] extra flag, [5] point count, [6] extra count,
								// [7] start of the extra points or -1, and points from [8].
								// Example: 3 points and 2 extra points give length 13, with the
								// extra points starting at 11.
								int length = 8 + pointCount;
								if (hasExtra != 0) {
									length += extraCount;
								}
								(entry = new int[length])[7] = -1;
								entry[6] = extraCount;
								entry[4] = hasExtra;
								entry[5] = pointCount;
								System.arraycopy(points, 0, entry, 8, pointCount);
								int extraStart = 8 + pointCount;
								if (hasExtra != 0) {
									entry[7] = extraStart;
									System.arraycopy(extraPoints, 0, entry, extraStart, extraCount);
								}
								break;
							}
						case 5:
							{
								int hasFirstExtra = readIntLE(stream);
								int hasSecondExtra = readIntLE(stream);
								int mode = readIntLE(stream);
								int pointCount;
								int[] points = new int[pointCount = readIntLE(stream)];
								for (int k = 0; k < pointCount; k++) {
									points[k] = packPoint(readShortLE(stream), readShortLE(stream));
								}
								int firstCount = 0;
								int[] firstPoints = null;
								if (hasFirstExtra != 0) {
									firstPoints = new int[firstCount = readIntLE(stream)];
									for (int k = 0; k < firstCount; k++) {
										firstPoints[k] = packPoint(readShortLE(stream), readShortLE(stream));
									}
								}
								int secondCount = 0;
								int[] secondPoints = null;
								if (hasSecondExtra != 0) {
									secondPoints = new int[secondCount = readIntLE(stream)];
									for (int k = 0; k < secondCount; k++) {
										secondPoints[k] = packPoint(readShortLE(stream), readShortLE(stream));
									}
								}
								// Type 5 layout: [4] and [5] the two extra flags, [6] mode, [7] to
								// [9] the three counts, [10] and [11] the starts of the two extra
								// lists or -1, and points from [12].
								int length = 12 + pointCount;
								if (hasFirstExtra != 0) {
									length += firstCount;
								}
								if (hasSecondExtra != 0) {
									length += secondCount;
								}
								(entry = new int[length])[10] = -1;
								entry[11] = -1;
								entry[4] = hasFirstExtra;
								entry[5] = hasSecondExtra;
								entry[6] = mode;
								entry[7] = pointCount;
								entry[8] = firstCount;
								entry[9] = secondCount;
								System.arraycopy(points, 0, entry, 12, pointCount);
								int next = 12 + pointCount;
								if (hasFirstExtra != 0) {
									entry[10] = next;
									System.arraycopy(firstPoints, 0, entry, next, firstCount);
									next += firstCount;
								}
								if (hasSecondExtra != 0) {
									entry[11] = next;
									System.arraycopy(secondPoints, 0, entry, next, secondCount);
								}
								break;
							}
						default:
							break;
						}
						// For types other than 1 to 5 entry stays null, and these writes throw an
						// exception that the IOException handler does not catch.
						entry[0] = type;
						entry[1] = first;
						entry[2] = second;
						table.put(entryName, entry);
					}
					packTables.put(tableName, table);
				}
				stream.close();
			}
			return;
		} catch (IOException e) {
			return;
		}
	}

	// Packs x into the high half and the magnitude of y, with 0x8000 as its sign, into the low half.
	private static int packPoint(short x, short y) {
		// Example: x 3 and y -5 give 0x00030000 | 0x8000 | 5 = 0x00038005; the magnitude of y must
		// fit in 15 bits to stay below the sign bit.
		int packed = x << 16;
		if (y < 0) {
			packed |= 0x8000;
			y *= -1;
		}
		return packed | y;
	}

	private static void clearPackTables() {
		packTables = null;
	}

	/**
	 * Reads a resource byte by byte through the MIDlet's class, so names without a leading slash
	 * resolve against that class's package; any failure, a missing resource included, returns
	 * null.
	 */
	private static byte[] readResource(MIDlet midlet, String name) {
		InputStream stream = null;
		try {
			stream = midlet.getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int read = stream.read(); read >= 0; read = stream.read()) {
				out.write(read);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Throwable e) {}
		}
	}

	static void loadLanguage(MIDlet midlet) {
		// Languages whose string file cannot be read are set to null in the shared list.
		for (int i = 0; i < languages.length; i++) {
			if (readResource(midlet, languages[i] + ".str") == null) {
				languages[i] = null;
			}
		}
		// Order of choice: a language already set, then the "Language" application property if its
		// file exists, then the first two letters of the device locale if that file exists, and
		// "ru" otherwise.
		if (language == null) {
			String name = null;
			try {
				name = midlet.getAppProperty("Language");
				if (readResource(midlet, name + ".str") == null) {
					name = null;
				}
			} catch (Exception e) {}
			if (name == null) {
				try {
					name = System.getProperty("microedition.locale");
				} catch (Exception e) {}
				if (name == null) {
					language = "ru";
				} else {
					// For example, a locale of "en-US" gives the code "en".
					String code = name.substring(0, 2);
					if (readResource(midlet, code + ".str") == null) {
						code = null;
					}
					if (code == null) {
						language = "ru";
					} else {
						language = code;
					}
				}
			} else {
				language = name;
			}
		}
		loadStrings(midlet, language + ".str");
	}

	// String file: big-endian count, then zero-terminated strings.
	private static void loadStrings(MIDlet midlet, String fileName) {
		try {
			byte[] bytes;
			int count;
			// The count is a big-endian 16-bit value in the first two bytes. Example: 00 02 48 69
			// 00 41 00 gives the two strings "Hi" and "A".
			strings = new String[count = ((bytes = readResource(midlet, fileName))[1] & 0xff) + ((bytes[0] & 0xff) << 8)];
			int position = 2;
			for (int i = 0; i < count; i++) {
				// Each string's zero byte is searched within 5000 bytes; if it is not found, the
				// slot stays null and the next string starts at the same position.
				for (int length = 0; length < 5000; length++) {
					if (bytes[position + length] == 0) {
						strings[i] = decodeUtf(bytes, position, length);
						position += length + 1;
						break;
					}
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	// Decodes one- and two-byte UTF-8 sequences.
	private static String decodeUtf(byte[] bytes, int offset, int length) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int value;
			// A byte with the top bit set is combined with the next byte, 6 bits from each.
			// Example: D0 B0 gives 0x400 | 0x30 = 0x430, the Cyrillic small a; bytes below 0x80
			// pass through.
			if (((value = bytes[offset + i]) & 0x80) != 0 && ++i < length) {
				value = value << 6 & 0xfc0 | bytes[offset + i] & 0x3f;
			}
			buffer.append((char) value);
		}
		return buffer.toString();
	}

	static String getString(int index) {
		// index must be below the count of the loaded string file.
		return strings[index];
	}

	private static DataInputStream openResourceStream(String name) {
		try {
			InputStream resourceAsStream;
			// Resources are looked up through java.lang.Object's class, so names must be absolute;
			// null means not found.
			if ((resourceAsStream = Class.forName("java.lang.Object").getResourceAsStream(name)) == null) {
				return null;
			}
			return new DataInputStream(resourceAsStream);
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean openStream(String name) throws IOException {
		resourceStream = openResourceStream(name);
		if (resourceStream != null) {
			return true;
		}
		return false;
	}

	private static void closeStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (IOException e) {}
			resourceStream = null;
		}
	}

	private static int readStream(byte[] buffer, int offset, int length) throws IOException {
		return resourceStream.read(buffer, offset, length);
	}

	private static byte[] readAll(String name) throws IOException {
		if (!openStream(name)) {
			return null;
		}
		// Grows the buffer by 1000 bytes whenever it is full and reads until read returns 0 or
		// less, then closes the stream and trims the copy. For example, a 2500-byte resource ends
		// in a 3000-byte buffer and a 2500-byte result.
		byte[] buffer = new byte[0];
		int length = 0;
		while (true) {
			if (length == buffer.length) {
				byte[] grown = new byte[length + 1000];
				System.arraycopy(buffer, 0, grown, 0, length);
				buffer = grown;
			}
			int read;
			if ((read = readStream(buffer, length, buffer.length - length)) <= 0) {
				closeStream();
				byte[] result = new byte[length];
				System.arraycopy(buffer, 0, result, 0, length);
				return result;
			}
			length += read;
		}
	}

	// Files without a format number are treated as format 1 and read from the start.
	private static int readFormat(DataInputStream stream) throws IOException {
		int format;
		if ((format = readIntLE(stream)) != 1 && format < 30) {
			format = 1;
			// reset returns to position 0 because openData wraps a ByteArrayInputStream, whose
			// default mark is its start.
			stream.reset();
		}
		return format;
	}

	/**
	 * Registers every sheet listed in a frame file under the group fileName, with a null image
	 * until setImage supplies one.
	 */
	static void loadSpriteSheet(String fileName) {
		try {
			InputStream resourceAsStream = new Object().getClass()
					.getResourceAsStream("/" + fileName);
			DataInputStream stream;
			// The first string of the file is read and not kept.
			readUtf(stream = new DataInputStream(resourceAsStream));
			int sheetCount = readIntLE(stream);
			Vector frames = new Vector(500);
			Vector indices = new Vector(500);
			int maxIndex = -1;
			for (int i = 0; i != sheetCount; i++) {
				String sheetName = readUtf(stream);
				int frameCount = readIntLE(stream);
				for (int j = 0; j != frameCount; j++) {
					int index = readIntLE(stream);
					int x = readIntLE(stream);
					int y = readIntLE(stream);
					int width = readIntLE(stream);
					int height = readIntLE(stream);
					if (index > maxIndex) {
						maxIndex = index;
					}
					frames.addElement(new SpriteFrame(x, y, width, height));
					indices.addElement(new Integer(index));
				}
				// Frames are placed at their own index, so the array length is the highest index
				// plus one and unused indexes stay null. Example: indexes 0, 2 and 5 give an array
				// of 6 with nulls at 1, 3 and 4.
				SpriteFrame[] sheetFrames = new SpriteFrame[maxIndex + 1];
				maxIndex = -1;
				for (int j = 0; j < frames.size(); j++) {
					SpriteFrame frame = (SpriteFrame) frames.elementAt(j);
					sheetFrames[((Integer) indices.elementAt(j)).intValue()] = frame;
				}
				// The vectors are emptied and maxIndex reset, so each sheet gets only its own
				// frames.
				frames.removeAllElements();
				frames.ensureCapacity(500);
				indices.removeAllElements();
				indices.ensureCapacity(500);
				putAtlas(fileName, sheetName, sheetFrames, null);
			}
			stream.close();
			return;
		} catch (IOException e) {
			System.err.println(e.toString());
			return;
		}
	}

	/**
	 * Cuts the rectangle (x, y, width, height) to the canvas view and, when clipEnabled, to the
	 * secondary clip. It then draws the image at the origin, so the rectangle shows the part of
	 * the image that lies at those screen coordinates.
	 */
	public static void drawImageClipped(Graphics g, Image image, int x, int y, int width, int height) {
		int clipW = width;
		int clipH = height;
		int viewX = GameCanvas.clipX;
		int viewY = GameCanvas.clipY;
		int viewWidth = GameCanvas.clipW;
		int viewHeight = GameCanvas.clipH;
		// A rectangle wholly left of or above the view returns early; one that only sticks out is
		// trimmed to the view edge.
		if (x < viewX) {
			int right;
			if ((right = clipW + x) <= viewX) {
				return;
			}
			clipW = right - viewX;
			x = viewX;
		}
		if (y < viewY) {
			int bottom;
			if ((bottom = clipH + y) <= viewY) {
				return;
			}
			clipH = bottom - viewY;
			y = viewY;
		}
		if (clipH + y >= viewHeight + viewY) {
			clipH = viewHeight + viewY - y;
		}
		if (clipW + x >= viewWidth + viewX) {
			clipW = viewWidth + viewX - x;
		}
		if (x >= viewWidth + viewX) {
			return;
		}
		if (y >= viewHeight + viewY) {
			return;
		}
		if (x < viewX) {
			clipW -= viewX - x;
			x = viewX;
		}
		if (x + clipW > viewX + viewWidth) {
			clipW -= x + clipW - (viewX + viewWidth);
		}
		if (clipW <= 0) {
			return;
		}
		if (y < viewY) {
			clipH -= viewY - y;
			y = viewY;
		}
		if (y + clipH > viewY + viewHeight) {
			clipH -= y + clipH - (viewY + viewHeight);
		}
		if (clipH <= 0) {
			return;
		}
		if (clipEnabled) {
			if (x < clipX) {
				clipW -= clipX - x;
				x = clipX;
			}
			if (y < clipY) {
				clipH -= clipY - y;
				y = clipY;
			}
			if (x + clipW > clipX + clipWidth) {
				clipW = clipX + clipWidth - x;
			}
			if (y + clipH > clipY + clipHeight) {
				clipH = clipY + clipHeight - y;
			}
		}
		// The clip is restored to the view afterwards, so later drawing is not limited to this
		// rectangle.
		g.setClip(x, y, clipW, clipH);
		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(viewX, viewY, viewWidth, viewHeight);
	}

	// Draws the part (srcX, srcY, width, height) of the image at (x, y), clipped to the view.
	private static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
		// originX and originY keep the requested position, because the clipping below moves x and
		// y.
		int originY = y;
		int originX = x;
		int clipW = width;
		int clipH = height;
		int viewX = GameCanvas.clipX;
		int viewY = GameCanvas.clipY;
		int viewWidth = GameCanvas.clipW;
		int viewHeight = GameCanvas.clipH;
		if (x < viewX) {
			int right;
			if ((right = clipW + x) <= viewX) {
				return;
			}
			clipW = right - viewX;
			x = viewX;
		}
		if (y < viewY) {
			int bottom;
			if ((bottom = clipH + y) <= viewY) {
				return;
			}
			clipH = bottom - viewY;
			y = viewY;
		}
		if (clipH + y >= viewHeight + viewY) {
			clipH = viewHeight + viewY - y;
		}
		if (clipW + x >= viewWidth + viewX) {
			clipW = viewWidth + viewX - x;
		}
		if (x >= viewWidth + viewX) {
			return;
		}
		if (y >= viewHeight + viewY) {
			return;
		}
		if (x < viewX) {
			clipW -= viewX - x;
			x = viewX;
		}
		if (x + clipW > viewX + viewWidth) {
			clipW -= x + clipW - (viewX + viewWidth);
		}
		if (clipW <= 0) {
			return;
		}
		if (y < viewY) {
			clipH -= viewY - y;
			y = viewY;
		}
		if (y + clipH > viewY + viewHeight) {
			clipH -= y + clipH - (viewY + viewHeight);
		}
		if (clipH <= 0) {
			return;
		}
		if (clipEnabled) {
			if (x < clipX) {
				clipW -= clipX - x;
				x = clipX;
			}
			if (y < clipY) {
				clipH -= clipY - y;
				y = clipY;
			}
			if (x + clipW > clipX + clipWidth) {
				clipW = clipX + clipWidth - x;
			}
			if (y + clipH > clipY + clipHeight) {
				clipH = clipY + clipHeight - y;
			}
		}
		g.setClip(x, y, clipW, clipH);
		// Shifting the image by the source position puts (srcX, srcY) at the requested point, and
		// the clip limits it to the frame. Example: a 16 by 16 frame at (40, 10) drawn at (100,
		// 50) places the image at (60, 40) with clip (100, 50, 16, 16) inside the view.
		g.drawImage(image, originX - srcX, originY - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(viewX, viewY, viewWidth, viewHeight);
	}

	// Splits text into lines no wider than maxWidth, breaking at spaces, new lines or after ".-\/".
	static String[] wrapText(String text, byte font, int maxWidth) {
		// lines stays null for empty text, so callers must accept a null result.
		String[] lines = null;
		Vector vector = new Vector();
		char[] chars = text.toCharArray();
		int lineCount = 0;
		int position = 0;
		int widest = 0;
		while (position < chars.length) {
			int start = position;
			int width = 0;
			int lineWidth = 0;
			int spaceAt = -1;
			int breakAt = -1;
			// Each character adds its width plus one pixel of spacing; lineWidth trails one
			// character behind and ends as the width that still fitted.
			while (width <= maxWidth) {
				lineWidth = width;
				width += charWidth(font, chars[position]) + 1;
				if (chars[position] == ' ') {
					spaceAt = position;
				} else if (".-\\/".indexOf(chars[position]) >= 0) {
					breakAt = position;
				} else if (chars[position] == '\n') {
					spaceAt = position;
					break;
				}
				position++;
				if (position >= chars.length) {
					spaceAt = position;
					lineWidth = width;
					break;
				}
			}
			// The line ends at the last space or newline, which is dropped, else just after the
			// last break character, else where the width ran out. Example with every glyph 5 wide
			// and maxWidth 20: "ab cd ef" becomes "ab", "cd" and "ef".
			int length = (spaceAt >= 0 ? spaceAt : breakAt >= 0 ? breakAt + 1 : position) - start;
			vector.addElement(length != 0 ? String.valueOf(chars, start, length) : "");
			widest = Math.max(widest, lineWidth);
			position = start + length;
			lineCount++;
			// The space or newline that ended the line is skipped before the next line starts.
			if (spaceAt >= 0) {
				position++;
			}
		}
		if (lineCount > 0) {
			lines = new String[lineCount];
			for (int i = 0; i < lineCount; i++) {
				lines[i] = (String) vector.elementAt(i);
			}
		}
		return lines;
	}

	private static int charWidth(byte font, char c) {
		int index;
		// Characters without a glyph, a space included, are measured as the fallback '4'.
		if ((index = glyphIndex(c, font)) < 0) {
			index = glyphIndex(fallbackChar(), font);
		}
		return atlas.frames[index].width;
	}

	private static char fallbackChar() {
		return '4';
	}

	static void initLineHeights() {
		// atlas must be loaded first; each font's line height is the height of its '4' glyph.
		lineHeights = new byte[2];
		for (byte font = 0; font < 2; font++) {
			lineHeights[font] = (byte) atlas.frames[glyphIndex(fallbackChar(), font)].height;
		}
	}

	// Returns the glyph of a character in the given font, or -1.
	private static int glyphIndex(char c, int font) {
		int index = -1;
		// Font 0 folds Cyrillic and Latin capitals to small letters, so both cases share a glyph.
		// Cyrillic small letters start at 1, digits at 60 and Latin small letters at 70; e.g. 'B'
		// becomes 'b' and gives 98 - 97 + 70 = 71.
		if (font == 0) {
			if (c >= '\u0410' && c <= '\u042f') {
				c += 32;
			} else if (c >= 'A' && c <= 'Z') {
				c += 32;
			}
			if (c >= '0' && c <= '9') {
				index = c - 48 + 60;
			} else if (c >= '\u0430' && c <= '\u044f') {
				index = c - 1072 + 1;
			} else if (c >= 'a' && c <= 'z') {
				index = c - 97 + 70;
			} else if (c == '$') {
				index = 50;
			} else if (c == '\u2116') {
				index = 33;
			} else if (c == '^') {
				index = 35;
			} else if (c == '[') {
				index = 37;
			} else if (c == ']') {
				index = 38;
			} else if (c == '|') {
				index = 41;
			} else if (c == '_') {
				index = 42;
			} else if (c == ':') {
				index = 47;
			} else if (c == ';') {
				index = 48;
			} else if (c == '.') {
				index = 49;
			} else if (c == ',') {
				index = 50;
			} else if (c == '+') {
				index = 51;
			} else if (c == '-') {
				index = 52;
			} else if (c == '!') {
				index = 53;
			} else if (c == '?') {
				index = 54;
			} else if (c == '*') {
				index = 55;
			} else if (c == '#') {
				index = 56;
			} else if (c == '%') {
				index = 57;
			} else if (c == '/') {
				index = 58;
			} else if (c == '@') {
				index = 59;
			} else if (c == '<') {
				index = 146;
			} else if (c == '>') {
				index = 145;
			} else if (c == '{') {
				index = 148;
			} else if (c == '}') {
				index = 147;
			} else if (c == '~') {
				index = 139;
			} else if (c == '`') {
				index = 140;
			} else if (c == '&') {
				index = 141;
			} else if (c == '\u00e1' || c == '\u00c1') {
				index = 101;
			} else if (c == '\u00e0' || c == '\u00c0') {
				index = 100;
			} else if (c == '\u00e2' || c == '\u00c2') {
				index = 102;
			} else if (c == '\u0113' || c == '\u0112') {
				index = 112;
			} else if (c == '\u00e9' || c == '\u00c9') {
				index = 114;
			} else if (c == '\u00e8' || c == '\u00c8') {
				index = 113;
			} else if (c == '\u00ea' || c == '\u00ca') {
				index = 115;
			} else if (c == '\u011b' || c == '\u011a') {
				index = 116;
			} else if (c == '\u00ee' || c == '\u00ce') {
				index = 126;
			} else if (c == '\u00ef' || c == '\u00cf') {
				index = 125;
			} else if (c == '\u00ed' || c == '\u00cd') {
				index = 124;
			} else if (c == '\u00ec' || c == '\u00cc') {
				index = 123;
			} else if (c == '\u00f3' || c == '\u00d3') {
				index = 162;
			} else if (c == '\u00f2' || c == '\u00d2') {
				index = 161;
			} else if (c == '\u00f4' || c == '\u00d4') {
				index = 164;
			} else if (c == '\u00fa' || c == '\u00da') {
				index = 119;
			} else if (c == '\u00f9' || c == '\u00d9') {
				index = 118;
			} else if (c == '\u00fb' || c == '\u00db') {
				index = 120;
			} else if (c == '\u016b' || c == '\u016a') {
				index = 117;
			} else if (c == '\u0148' || c == '\u0147') {
				index = 104;
			} else if (c == '\u00f1' || c == '\u00d1') {
				index = 98;
			} else if (c == '\u010d' || c == '\u010c') {
				index = 105;
			} else if (c == '\u010f' || c == '\u010e') {
				index = 106;
			} else if (c == '\u0165' || c == '\u0164') {
				index = 107;
			} else if (c == '\u0159' || c == '\u0158') {
				index = 108;
			} else if (c == '\u0161' || c == '\u0160') {
				index = 109;
			} else if (c == '\u00fd' || c == '\u00dd') {
				index = 110;
			} else if (c == '\u017e' || c == '\u017d') {
				index = 111;
			} else if (c == '\u00e7' || c == '\u00c7') {
				index = 97;
			} else if (c == '\u0153' || c == '\u0152') {
				index = 103;
			} else if (c == '\u00e4' || c == '\u00c4') {
				index = 103;
			} else if (c == '\u00f6' || c == '\u00d6') {
				index = 161;
			} else if (c == '\u00fc' || c == '\u00dc') {
				index = 121;
			} else if (c == '\u00df') {
				index = 160;
			} else if (c == '\u00c4') {
				index = 103;
			}
		} else if (font == 1) {
			// Font 1 has only digits, from 168, plus ':' and '-'; every other character gets -1.
			if (c >= '0' && c <= '9') {
				index = c - 48 + 168;
			} else if (c == ':') {
				index = 167;
			} else if (c == '-') {
				index = 166;
			}
		}
		return index;
	}

	static int textWidth(String text, byte font) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += charWidth(font, text.charAt(i)) + 1;
		}
		// The spacing after the last character is removed; e.g. three glyphs of width 5 give 18 -
		// 1 = 17, and an empty string gives -1.
		width--;
		return width;
	}

	static void drawText(Graphics g, int x, int y, String text, int font) {
		if (text == null) {
			return;
		}
		SpriteFrame[] frames = atlas.frames;
		Image image = atlas.image;
		byte lineHeight = lineHeights[font];
		int penX = x;
		// Characters without a glyph advance the pen by the fallback glyph's width, with no extra
		// spacing pixel.
		int spaceWidth = frames[glyphIndex(fallbackChar(), font)].width;
		for (int i = 0; i != text.length(); i++) {
			int glyph;
			if ((glyph = glyphIndex(text.charAt(i), font)) >= 0 && frames[glyph] != null) {
				SpriteFrame frame = frames[glyph];
				// Each glyph is centred vertically in the font's line height and raised by half of
				// GameCanvas.textOffset.
				drawRegion(g, image, penX, y + (lineHeight - frame.height) / 2 - (GameCanvas.textOffset >> 1),
						frames[glyph].x, frames[glyph].y, frames[glyph].width, frames[glyph].height);
				penX++;
				penX += frame.width;
			} else {
				penX += spaceWidth;
			}
		}
	}

	/**
	 * Track data is big-endian, unlike the little-endian stream fields; e.g. bytes 00 00 01 2C
	 * give 300.
	 */
	private static int readIntAt(byte[] bytes, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value += (bytes[i + offset] & 0xff) << (3 - i) * 8;
		}
		return value;
	}

	private static short readShortAt(byte[] bytes, int offset) {
		// Big-endian short; bytes FF FE give -2, since each step is narrowed back to a short.
		short value = 0;
		for (int i = 0; i < 2; i++) {
			value += (bytes[i + offset] & 0xff) << (1 - i) * 8;
		}
		return value;
	}

	static SpriteSheet getAtlas(String group, String name) {
		SpriteSheet sheet = null;
		Hashtable table;
		// Returns null when either the group or the sheet name is unknown.
		if ((table = (Hashtable) imageCache.get(group)) != null) {
			sheet = (SpriteSheet) table.get(name);
		}
		return sheet;
	}

	private static void putAtlas(String group, String name, SpriteFrame[] frames, Image image) {
		Hashtable table;
		if ((table = (Hashtable) imageCache.get(group)) == null) {
			table = new Hashtable(20);
			imageCache.put(group, table);
		}
		SpriteSheet sheet;
		// An existing sheet is updated in place, so references to it that are already held, such
		// as the "GP" entries in atlasMap, see the new frames and image.
		if ((sheet = getAtlas(group, name)) != null) {
			sheet.frames = frames;
			sheet.image = image;
			return;
		}
		table.put(name, new SpriteSheet(image, frames));
	}

	static void collectGarbage() {
		// Asks for a collection and then pauses 250 ms; an interrupted sleep just returns.
		System.gc();
		try {
			Thread.sleep(250L);
			return;
		} catch (Exception e) {
			return;
		}
	}

	static void releaseImage(String group, String name) {
		Hashtable table;
		SpriteSheet sheet;
		// Only the image reference is dropped; the frames stay, so setImage can give the sheet a
		// new image.
		if ((table = (Hashtable) imageCache.get(group)) != null && (sheet = (SpriteSheet) table.get(name)) != null) {
			sheet.image = null;
		}
	}

	static void setImage(String group, String name, Image image) {
		SpriteSheet sheet;
		// A sheet that loadSpriteSheet has not registered ignores the image.
		if ((sheet = getAtlas(group, name)) != null) {
			releaseImage(group, name);
			sheet.image = image;
		}
	}

	public static int frameSize(SpriteSheet sheet, int frameIndex, int dimension) {
		if (dimension == 0) {
			return sheet.frames[frameIndex].width;
		}
		return sheet.frames[frameIndex].height;
	}

	/*
	 * Returns the x (axis 0) or y (otherwise) position of the named part of a
	 * track at the given time, or -1 if the part is not found. A time of -1
	 * uses the start time of the track.
	 */
	static int lookupPartPosition (long time,
									 String groupName,
									 String trackName,
									 String partName,
									 int axis,
									 boolean grouped //true for group tracks, false for scene tracks
									 )
	{
		int result = -1;
		long sampleTime = time;
		AnimationTrack animationTrack;
		if (grouped) {
			animationTrack = (AnimationTrack) ((Hashtable) tables.get(groupName)).get(trackName);
		} else {
			animationTrack = (AnimationTrack) sceneTables.get(trackName);
		}

		int trackIndex = 0;
		while (trackIndex < animationTrack.partOffsets.length) {
			// Parts are matched by the name at header byte 5; when no part matches, the result
			// stays -1.
			if (!readString(animationTrack.data, animationTrack.partOffsets[trackIndex], true).equals(partName)) {
				trackIndex++;
				continue;
			}
			// A time of -1 gives frame 0 of the track.
			if (sampleTime == -1L) {
				sampleTime = animationTrack.startTime;
			}
			int format;
			if (grouped) {
				format = mainFormat;
			} else {
				format = sceneFormat;
			}
			// As in drawObject: format 1 keys are in time units, rounded down to the track's step.
			int frame = (int) (sampleTime - animationTrack.startTime);
			if (format == 1) {
				frame -= frame % animationTrack.frameStep;
			} else {
				frame /= timeScale;
			}
			// This evaluation moves the same cursors drawObject uses for the part, since keys and
			// state are both the track's own bytes.
			if (axis == 0) {
				applyLookup(animationTrack.data, animationTrack.data,
						animationTrack.partOffsets[trackIndex], animationTrack.partOffsets[trackIndex],
						0, frame, format);
			} else {
				applyLookup(animationTrack.data, animationTrack.data,
						animationTrack.partOffsets[trackIndex], animationTrack.partOffsets[trackIndex],
						1, frame, format);
			}
			result = lookupResult;
			break;
		}
		return result;
	}

	public static int computeCurveShifted(final long start, final long dest,
									long speed, long t, long fraction) {
	    	// Same curve as computeCurve, with positions scaled by 2^20 through shifts instead of
	    	// by 170000.
	    	long startScaled=(start<<20);
		long destScaled=(dest<<20);
		//ограничение по времени
	if (t>=speed){
		// At or past the end time the exact destination is returned.
		return(int)(destScaled>>20);
	}
	else {
		//Расчитываем новое максимальное время с учетом замедления
		long t2 = speed*fraction/(20+fraction); 
	//опчределяем ускорение
		long a2 = (destScaled-startScaled)*fraction*fraction/(t2*t2*100+
															 t2*t2*10*fraction);
	
	
		//ускорение после замедления
		long a1=-a2; 
		//опчределяем конечную скорость
		long vt1=a2*t2*10/fraction;
		//время в котором окончится ускорение
		long t1=t2*10/fraction;
		//время для двух интервалов
		long t1_t2=t1+t2;
		//длина на протяжении УСКОРЕНИЯ в интервале 1 от 0 до t1
		long x=0;
	
		x=(t > t1 ? 
		 startScaled +(a2*t1*t1/2)
		 :
	     startScaled +(a2*t*t/2)
		         );
	
		if(t >t1 && t <= t1_t2){
			x+=vt1*(t-t1);
		}
	
		if(t >t1 && t > t1_t2){
			x+=vt1*(t1_t2-t1);
		
		}
		//если вышли во второй интервал замедления
		if(t > t1_t2){ //вторая фаза замедления
			// Deceleration over the last t1 units, with the acceleration reversed.
			x+=vt1*(t-(t1+t2))+(a1*(t-(t1+t2))*(t-(t1+t2)))/2;
		
		}
	
		return (int)x>>20;
	}
	
}

	// True if the rectangles (left, top, right, bottom) overlap.
	static boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		int left = left1;
		if (left1 < left2) {
			left = left2;
		}
		int right = right1;
		if (right1 > right2) {
			right = right2;
		}
		int top = top1;
		if (top1 < top2) {
			top = top2;
		}
		int bottom = bottom1;
		if (bottom1 > bottom2) {
			bottom = bottom2;
		}
		// The comparison is strict, so rectangles that only share an edge do not overlap; e.g. (0,
		// 0, 10, 10) and (10, 0, 20, 10) give left = right = 10 and false.
		if (left < right && top < bottom) {
			return true;
		}
		return false;
	}

	public final void loadLevel(boolean loadLevels)
	{
		try {
			int i= 0;
			// Point numbers are grouped by tens: 0 to 9 use archive 0, 10 to 19 archive 1, and so
			// on up to 50 to 58 for archive 5; any other value stays at archive 0.
			if(GameCanvas.instance.currentPoint>=10&&GameCanvas.instance.currentPoint<=19) {
				i=1;
			} else if(GameCanvas.instance.currentPoint>=20&&GameCanvas.instance.currentPoint<=29) {
				i=2;
			} else if(GameCanvas.instance.currentPoint>=30&&GameCanvas.instance.currentPoint<=39) {
				i=3;
			} else if(GameCanvas.instance.currentPoint>=40&&GameCanvas.instance.currentPoint<=49) {
				i=4;
			} else if(GameCanvas.instance.currentPoint>=50&&GameCanvas.instance.currentPoint<=58) {
				i=5;
			}
			parseLevel(GameData.levelArchiveFiles[i], loadLevels);
		} catch(Exception e) {
			// Any failure, a missing archive included, is only printed.
			System.out.println(e.toString());
		}
	}

        private void parseLevel(String fileName, boolean loadLevels) throws IOException {
		int recordCount = 0;
		//counts of blocks, slots and frames of the current level
		short[] sectionCounts = new short[3];
		int levelsRead = 0;
		// Without loadLevels nothing is read; only the point count is set.
		if (!loadLevels) {
			GameCanvas.instance.pointCount = levelCount;
			return;
		}
		DataInputStream readBuffer;
		(readBuffer = openResourceStream(fileName)).readByte();
		readUtf(readBuffer);
		readUtf(readBuffer);
		GameCanvas.instance.pointCount = readIntLE(readBuffer);
		//This chunk of code sets the read point to the right level
		for (int i = 0; i < GameCanvas.instance.pointCount; i++) {
			levelsRead++;
			int levelNumber = 0;
			String levelName;
			// Level names are one or two decimal digits turned into zero-based numbers; e.g. "12"
			// gives 11 and "7" gives 6.
			if ((levelName = readUtf(readBuffer)).length() == 2) {
				levelNumber = 10 * (levelName.charAt(0) - 48) + (levelName.charAt(1) - 48) - 1;
			} else if (levelName.length() == 1) {
				levelNumber = levelName.charAt(0) - 48 - 1;
			}
			int sLength;
			// A level's section is sLength 16-bit words and each record is 10 words (20 bytes), so
			// recordCount = sLength / 10 and a skipped level advances sLength * 2 bytes.
			recordCount = (sLength = readIntLE(readBuffer)) / 10;
			if (levelNumber == GameCanvas.instance.currentPoint) {
				break;
			}
			readBuffer.skip(sLength << 1);
		}
		// Fixed scratch sizes allow at most 200 blocks and 50 slots per level; the rows are copied
		// into exact-size arrays afterwards.
		int[][] blockRecords = new int[200][3];
		int[][] rawSlots = new int[50][3];
		int[][] blankSlotGrid = new int[50][9];
		GameCanvas.instance.activeSlot = 0;
		int[] rawBlockLinks = new int[blockRecords.length];
		int[] slotColors = new int[blankSlotGrid.length];
		int[] slotRecords = new int[blankSlotGrid.length];
		for (int i = 0; i < recordCount; i++) {
			short type;
			// Block record: x and y shifted by the canvas centre, 2 skipped bytes, a link value, a
			// block id and 8 skipped bytes; blocks with a non-zero link are counted in activeSlot.
			if ((type = readShortLE(readBuffer)) == 1) { //block
				blockRecords[sectionCounts[0]][0] = readShortLE(readBuffer) + GameCanvas.instance.centerX;
				blockRecords[sectionCounts[0]][1] = readShortLE(readBuffer) + GameCanvas.instance.centerY;
				readBuffer.skip(2L);
				rawBlockLinks[sectionCounts[0]] = readShortLE(readBuffer);
				if (rawBlockLinks[sectionCounts[0]] != 0) {
					GameCanvas.instance.activeSlot++;
				}
				blockRecords[sectionCounts[0]++][2] = readShortLE(readBuffer);
				readBuffer.skip(8L);
			}
			// Slot record: the record's index, x and y shifted by the centre, a flag with its
			// lowest bit flipped by 1 ^, the link colour that blocks are matched against, and 10
			// skipped bytes.
			if (type == 2) { //slot
				slotRecords[sectionCounts[1]] = i;
				rawSlots[sectionCounts[1]][1] = readShortLE(readBuffer) + GameCanvas.instance.centerX;
				rawSlots[sectionCounts[1]][2] = readShortLE(readBuffer) + GameCanvas.instance.centerY;
				rawSlots[sectionCounts[1]][0] = 1 ^ readShortLE(readBuffer);
				slotColors[sectionCounts[1]++] = readShortLE(readBuffer);
				readBuffer.skip(10L);
			} else if (type == 3) { //frame
				sectionCounts[2]++;
				readBuffer.skip(18L);
			}
		}
		GameCanvas.instance.blockPlacements = new int[sectionCounts[0]][3];
		int[] blockLinks = new int[GameCanvas.instance.blockPlacements.length];
		for (int i = 0; i < sectionCounts[0]; i++) {
			blockLinks[i] = rawBlockLinks[i];
			for (int j = 0; j < 3; j++) {
				GameCanvas.instance.blockPlacements[i][j] = blockRecords[i][j];
			}
		}
		int[][] slotInfo = new int[sectionCounts[1]][3];
		GameCanvas.instance.levelGrid = new int[sectionCounts[1]][9];
		int[] slotLinkColors = new int[GameCanvas.instance.levelGrid.length];
		int[] slotRecordNumbers = new int[GameCanvas.instance.levelGrid.length];
		for (int i = 0; i < sectionCounts[1]; i++) {
			slotLinkColors[i] = slotColors[i];
			slotRecordNumbers[i] = slotRecords[i];
			for (int j = 0; j < 3; j++) {
				slotInfo[i][j] = rawSlots[i][j];
			}
			for (int j = 0; j < 9; j++) {
				GameCanvas.instance.levelGrid[i][j] = blankSlotGrid[i][j];
			}
		}
		// frameInfo is sized by the frame record count and filled later from the animation sets,
		// with sectionCounts[2] reused as the write index.
		GameCanvas.instance.frameInfo = new int[sectionCounts[2]][4];
		//sort blocks by link, highest first
		for (int i = 0; i < blockLinks.length - 1; i++) {
			// Selection sort that swaps whole placement rows along with the links, so
			// blockLinks[i] keeps describing blockPlacements[i]; e.g. links 0, 3, 1 end as 3, 1,
			// 0.
			int maxNum = i;
			for (int j = i + 1; j < blockLinks.length; j++) {
				if (blockLinks[j] > blockLinks[maxNum]) {
					maxNum = j;
				}
			}
			int backup = blockLinks[maxNum];
			blockLinks[maxNum] = blockLinks[i];
			blockLinks[i] = backup;
			for (int j = 0; j < GameCanvas.instance.blockPlacements[i].length; j++) {
				int swap = GameCanvas.instance.blockPlacements[maxNum][j];
				GameCanvas.instance.blockPlacements[maxNum][j] = GameCanvas.instance.blockPlacements[i][j];
				GameCanvas.instance.blockPlacements[i][j] = swap;
			}
		}
		// levelsRead includes the level just parsed, so this loop skips only the levels after it
		// to reach the block definitions.
		for (int i = levelsRead; i < GameCanvas.instance.pointCount; i++) {
			readUtf(readBuffer);
			readBuffer.skip(2 * readIntLE(readBuffer));
		}
		readUtf(readBuffer);
		int sLength;
		// Block definitions take 20 bytes each: an int id, then shorts into blockInfo fields 3, 0,
		// 1, 6 and 2, two skipped bytes, and fields 4 and 5. A second count adds more definitions
		// after these.
		int[][] linkedList = new int[sLength = readIntLE(readBuffer)][7];
		int[] ll = new int[sLength];
		for (int i = 0; i < sLength; i++) {
			ll[i] = readIntLE(readBuffer);
			linkedList[i][3] = readShortLE(readBuffer);
			linkedList[i][0] = readShortLE(readBuffer);
			linkedList[i][1] = readShortLE(readBuffer);
			linkedList[i][6] = readShortLE(readBuffer);
			linkedList[i][2] = readShortLE(readBuffer);
			readBuffer.skip(2L);
			linkedList[i][4] = readShortLE(readBuffer);
			linkedList[i][5] = readShortLE(readBuffer);
		}
		int baseCount = sLength;
		int totalCount = sLength + readIntLE(readBuffer);
		GameCanvas.instance.blockInfo = new int[totalCount][7];
		int[] blockIds = new int[totalCount];
		for (int i = 0; i < baseCount; i++) {
			blockIds[i] = ll[i];
			for (int j = 0; j < 7; j++) {
				GameCanvas.instance.blockInfo[i][j] = linkedList[i][j];
			}
		}
		for (int i = baseCount; i < totalCount; i++) {
			blockIds[i] = readIntLE(readBuffer);
			GameCanvas.instance.blockInfo[i][3] = readShortLE(readBuffer);
			GameCanvas.instance.blockInfo[i][0] = readShortLE(readBuffer);
			GameCanvas.instance.blockInfo[i][1] = readShortLE(readBuffer);
			GameCanvas.instance.blockInfo[i][6] = readShortLE(readBuffer);
			GameCanvas.instance.blockInfo[i][2] = readShortLE(readBuffer);
			readBuffer.skip(2L);
			GameCanvas.instance.blockInfo[i][4] = readShortLE(readBuffer);
			GameCanvas.instance.blockInfo[i][5] = readShortLE(readBuffer);
		}
		//replace block ids by their index
		for (int i = 0; i < GameCanvas.instance.blockPlacements.length; i++) {
			for (int j = 0; j < totalCount; j++) {
				// Placement ids of 1000 and above are definition ids and become the index of the
				// matching definition; smaller values are kept and used directly as indexes into
				// blockInfo below.
				if (blockIds[j] == GameCanvas.instance.blockPlacements[i][2] && GameCanvas.instance.blockPlacements[i][2] >= 1000) {
					GameCanvas.instance.blockPlacements[i][2] = j;
				}
			}
		}
		int[][] ranges = new int[50][2];
		int rangeCount = 0;
		for (int i = 0; i < GameCanvas.instance.blockPlacements.length; i++) {
			// Blocks of definition type 13 are collected with field 5 minus 1 as a pairing key.
			// Keys must come in pairs: after sorting, entries 0 and 1, 2 and 3, and so on are
			// linked. Example: keys 1, 0, 1, 0 sort to 0, 0, 1, 1.
			if (GameCanvas.instance.blockInfo[GameCanvas.instance.blockPlacements[i][2]][2] == 13) {
				ranges[rangeCount][0] = i;
				ranges[rangeCount++][1] = GameCanvas.instance.blockInfo[GameCanvas.instance.blockPlacements[i][2]][5] - 1;
			}
		}
		//sort ranges values
		for (int i = 0; i < rangeCount; i++) {
			// The double loop swaps whenever ranges[j] holds a larger key than ranges[i], which
			// leaves the keys in ascending order.
			for (int j = 0; j < rangeCount; j++) {
				if (ranges[j][1] > ranges[i][1]) {
					int l = ranges[j][0];
					int m = ranges[j][1];
					ranges[j][0] = ranges[i][0];
					ranges[j][1] = ranges[i][1];
					ranges[i][0] = l;
					ranges[i][1] = m;
				}
			}
		}
		//link the blocks of each pair to each other
		for (int i = 0; i < rangeCount; i += 2) {
			// After linking, field 5 holds the index in blockPlacements of the partner block.
			GameCanvas.instance.blockInfo[GameCanvas.instance.blockPlacements[ranges[i][0]][2]][5] = ranges[i + 1][0];
			GameCanvas.instance.blockInfo[GameCanvas.instance.blockPlacements[ranges[i + 1][0]][2]][5] = ranges[i][0];
		}
		GameCanvas.instance.linkTotal = 0;
		// linkTotal counts placed blocks whose definition type is one of those listed below.
		for (int i = 0; i < GameCanvas.instance.blockPlacements.length; i++) {
			switch (GameCanvas.instance.blockInfo[GameCanvas.instance.blockPlacements[i][2]][2]) {
			case 1:
			case 2:
			case 3:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 14:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 30:
			case 33:
			case 34:
			case 38:
			case 39:
			case 41:
				GameCanvas.instance.linkTotal++;
				break;
			default:
				break;
			}
		}
		// Each slot's row holds [0] the number of blocks whose link equals the slot colour, [1] to
		// [3] the slot flag, x and y, then the placement indexes of those blocks, which are
		// consecutive because the links were sorted.
		GameCanvas.instance.slotValues = new int[sectionCounts[1]][];
		for (int i = 0; i < sectionCounts[1]; i++) {
			int k = 0;
			for (int j = 0; j < blockLinks.length; j++) {
				if (blockLinks[j] == slotLinkColors[i]) {
					k++;
				}
			}
			GameCanvas.instance.slotValues[i] = new int[k + 4];
			GameCanvas.instance.slotValues[i][0] = k;
			GameCanvas.instance.slotValues[i][1] = slotInfo[i][0];
			GameCanvas.instance.slotValues[i][2] = slotInfo[i][1];
			GameCanvas.instance.slotValues[i][3] = slotInfo[i][2];
			int next = 4;
			for (int j = 0; j < blockLinks.length; j++) {
				if (blockLinks[j] == slotLinkColors[i]) {
					GameCanvas.instance.slotValues[i][next++] = j;
				}
			}
		}
		// A list of string pairs that this loader skips.
		int skipQuantity = readIntLE(readBuffer);
		for (int i = 0; i < skipQuantity; i++) {
			readUtf(readBuffer);
			readUtf(readBuffer);
		}
		int colorCount = readIntLE(readBuffer);
		// Time limits are indexed by zero-based level number, so levelCount must exceed every
		// level number listed.
		GameCanvas.instance.levelTimeLimits = new int[levelCount];
		int p = 0;
		int m = 0;
		for (int i = 0; i < colorCount; i++) {
			String sln;
			if ((sln = readUtf(readBuffer)).length() == 2) {
				// Time limits use the same level numbering. Each value is scaled to 150%, so 40
				// becomes 60.
				m = 10 * (sln.charAt(0) - 48) + (sln.charAt(1) - 48) - 1;
			} else if (sln.length() == 1) {
				m = sln.charAt(0) - 48 - 1;
			}
			int l = readIntLE(readBuffer);
			if (sln.compareTo("") != 0) {
				GameCanvas.instance.levelTimeLimits[m] = 150 * l / 100;
			}
		}
		int n = readIntLE(readBuffer);
		int[][] setAssociations = null;
		int studyNumber = 0;
		// sectionCounts[2] restarts at 0 and serves as the next free row of frameInfo.
		sectionCounts[2] = 0;
		if (n != 0) {
			for (int i = 0; i < n; i++) {
				String grpName;
				if ((grpName = readUtf(readBuffer)).length() == 2) {
					studyNumber = 10 * (grpName.charAt(0) - 48) + (grpName.charAt(1) - 48) - 1;
				} else if (grpName.length() == 1) {
					studyNumber = grpName.charAt(0) - 48 - 1;
				}
				sLength = readIntLE(readBuffer);
				// Sets of other levels are skipped: per record a 4-byte record number and an entry
				// count, then per entry 8 bytes plus 28 bytes per frame, which matches the seven
				// ints read per frame below.
				if (GameCanvas.instance.currentPoint != studyNumber) {
					for (int j = 0; j < sLength; j++) {
						readBuffer.skip(4L);
						int k = readIntLE(readBuffer);
						for (int o = 0; o < k; o++) {
							readBuffer.skip(8L);
							readBuffer.skip(readIntLE(readBuffer) * 28);
						}
					}
				} else if (GameCanvas.instance.currentPoint == studyNumber) {
					// Room is reserved for three entries per record on average; p counts the
					// entries actually filled.
					setAssociations = new int[sLength * 3][];
					p = 0;
					for (int j = 0; j < sLength; j++) {
						int record = readIntLE(readBuffer);
						int k = readIntLE(readBuffer);
						for (int o = 0; o < k; o++) {
							readBuffer.skip(4L);
							int animType = readIntLE(readBuffer);
							int length = readIntLE(readBuffer);
							// Entry layout: [0] block count of the slot, [1] frame count, [2]
							// effect minus 1, [3] animation type, [4] slot index, then from [5]
							// the frameInfo row of each frame.
							setAssociations[p] = new int[length + 5];
							setAssociations[p][1] = length;
							for (int q = 0; q < length; q++) {
								readBuffer.skip(4L);
								GameCanvas.instance.frameInfo[sectionCounts[2]][0] = readIntLE(readBuffer) + GameCanvas.instance.centerX;
								GameCanvas.instance.frameInfo[sectionCounts[2]][1] = readIntLE(readBuffer) + GameCanvas.instance.centerY;
								int effect = readIntLE(readBuffer);
								setAssociations[p][2] = effect - 1;
								// Frames with effect 1 keep the centre-shifted x and y; any other
								// effect gets x 0 and, below, the raw effectY as y.
								if (effect != 1) {
									GameCanvas.instance.frameInfo[sectionCounts[2]][0] = 0;
									GameCanvas.instance.frameInfo[sectionCounts[2]][1] = 0;
								}
								GameCanvas.instance.frameInfo[sectionCounts[2]][2] = readIntLE(readBuffer);
								GameCanvas.instance.frameInfo[sectionCounts[2]][3] = readIntLE(readBuffer);
								int effectY = readIntLE(readBuffer);
								setAssociations[p][3] = animType;
								// The slot is found by matching the record number against the
								// record index saved for each slot; without a match [4] stays 0.
								for (int r = 0; r < slotRecordNumbers.length; r++) {
									if (slotRecordNumbers[r] == record) {
										setAssociations[p][4] = r; //associated slot
										break;
									}
								}
								setAssociations[p][5 + q] = sectionCounts[2];
								if (effect != 1) {
									GameCanvas.instance.frameInfo[sectionCounts[2]][1] = effectY;
								}
								// The loop counts up to the slot's block count, so [0] receives
								// slotValues[slot][0].
								int backup = 0;
								for (int r = 0; r < GameCanvas.instance.slotValues[setAssociations[p][4]][0]; r++) {
									backup++;
								}
								setAssociations[p][0] = backup;
								sectionCounts[2]++;
							}
							p++;
						}
					}
				}
			}
		}
		readBuffer.close();
		System.gc();
		// Only the p filled entries are copied; when the level has no set, p is 0 and
		// setAssociations is not read.
		GameCanvas.instance.groupCounters = new int[p][];
		GameCanvas.instance.blockActive = new boolean[p];
		for (int i = 0; i < p; i++) {
			GameCanvas.instance.groupCounters[i] = new int[setAssociations[i].length];
			for (int j = 0; j < setAssociations[i].length; j++) {
				GameCanvas.instance.groupCounters[i][j] = setAssociations[i][j];
			}
		}
		if (loadLevels) {
			// pointCount ends as levelCount, replacing the archive's own level count read above.
			GameCanvas.instance.pointCount = levelCount;
		}
	}
    
	public final void loadSaveData(){
		try {
			saveStore = RecordStore.openRecordStore("DragonBricks", true);
			// An empty store means a first start: defaults are set, all 17 collectibles marked
			// taken, and saveData(false) adds record 1.
			if (0 == saveStore.getNumRecords()) {
				GameCanvas.instance.controller.enabled=true;
				GameCanvas.instance.reset();
				for(int j=0; j<17; j++) {
					GameCanvas.instance.collectibleTaken[j]=true;
				}
				saveStore.closeRecordStore();
				saveData(false);
				return;
			}
			// Fields are read in exactly the order saveData writes them; changing one method
			// without the other makes existing records unreadable.
			byte[] data = saveStore.getRecord(1);
			saveStore.closeRecordStore();
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			// Any exception is swallowed, so a short or corrupt record leaves the fields read
			// before the failure updated and the rest unchanged.
			GameCanvas.instance.controller.enabled=dis.readBoolean();
			GameCanvas.instance.running=dis.readBoolean();
			GameCanvas.instance.showHud=dis.readBoolean();
			GameCanvas.instance.musicOn=dis.readBoolean();
			GameCanvas.instance.optionFlag=dis.readBoolean();
			GameCanvas.instance.currentPoint=dis.readInt();
			GameCanvas.instance.maxRow = dis.readInt();
			GameCanvas.instance.pointCount=dis.readInt();
			// levelScores is rebuilt with the saved count.
			GameCanvas.instance.levelScores=new int[GameCanvas.instance.pointCount];
			for(int j=0; j<GameCanvas.instance.pointCount; j++) {
				GameCanvas.instance.levelScores[j]=dis.readInt();
			}
			GameCanvas.instance.bossToggle=dis.readBoolean();
			GameCanvas.instance.lives=dis.readInt();
			GameCanvas.instance.savedLives=GameCanvas.instance.lives;
			GameCanvas.instance.savedCoins=dis.readInt();
			GameCanvas.instance.coinTotal=GameCanvas.instance.savedCoins;
			for(int j=0; j<17; j++) {
				GameCanvas.instance.collectibleTaken[j]=dis.readBoolean();
			}
			// highScoreNames and highScores must have the same length as when the record was
			// written.
			int i=GameCanvas.instance.highScoreNames.length;
			for (int j = 0; j<i; j++) {
				GameCanvas.instance.highScoreNames[j] = dis.readUTF();
			}
			for (int j=0; j<i; j++) {
				GameCanvas.instance.highScores[j] = dis.readInt();
			}
			dis.close();
		} catch (Exception ex) {}
	}
			
	/**
	 * With clean true record 1 is overwritten; clean false, on the first start, adds it.
	 */
	public static void saveData(boolean clean) {
		try {
			// The store is created if missing and closed again after writing.
			saveStore = RecordStore.openRecordStore("DragonBricks", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// This write order defines the record layout that loadSaveData reads back.
			dos.writeBoolean(GameCanvas.instance.controller.enabled);
			dos.writeBoolean(GameCanvas.instance.running);
			dos.writeBoolean(GameCanvas.instance.showHud);
			dos.writeBoolean(GameCanvas.instance.musicOn);
			dos.writeBoolean(GameCanvas.instance.optionFlag);
			dos.writeInt(GameCanvas.instance.currentPoint);
			dos.writeInt(GameCanvas.instance.maxRow);
			dos.writeInt(GameCanvas.instance.pointCount);
			for(int j=0; j<GameCanvas.instance.pointCount; j++) {
				dos.writeInt(GameCanvas.instance.levelScores[j]);
			}
			dos.writeBoolean(GameCanvas.instance.bossToggle);
			dos.writeInt(GameCanvas.instance.lives);
			dos.writeInt(GameCanvas.instance.savedCoins);
			for(int j=0; j<17; j++) {
				dos.writeBoolean(GameCanvas.instance.collectibleTaken[j]);
			}
			int i=GameCanvas.instance.highScoreNames.length;
			for (int j=0; j<i; j++) {
				dos.writeUTF(GameCanvas.instance.highScoreNames[j]);
			}
			for (int j=0; j<i; j++) {
				dos.writeInt(GameCanvas.instance.highScores[j]);
			}
			dos.close();
			byte[] data = baos.toByteArray();
			if (clean) {
				// setRecord needs record 1 to exist; on a fresh store the first addRecord creates
				// it, since record IDs start at 1.
				saveStore.setRecord(1, data, 0, data.length);
			} else {
				saveStore.addRecord(data, 0, data.length);
			}
			saveStore.closeRecordStore();
		} catch (Exception e) {}
	}
        
	public final void resetSave() {
		int i=GameCanvas.instance.highScoreNames.length;
		for (int j=0; j<i; j++) {
			// Every high-score name becomes string 41 of the loaded language and every score 0,
			// then record 1 is overwritten.
			GameCanvas.instance.highScoreNames[j]=getString(41);
		}
		for (int j=0; j<i; j++) {
			GameCanvas.instance.highScores[j]=0;
		}
		saveData(true);
	}
        
	public static int randomInRange(int lower, int upper) {
		if(upper <= lower) return lower;
		// The upper bound is exclusive: randomInRange(5, 8) returns 5, 6 or 7.
		return Math.abs(GameCanvas.instance.random.nextInt())%(upper-lower)+lower;
	}

	/*
	 * Adds a flying effect: a text (String) or a frame sequence (int[]).
	 * Directions index the sine table; lifetime is varied by variancePercent.
	 */
	public final void addEffect(final Object display,final int x,final int y,final int width,final int height,final int speed,final int direction,final int acceleration,final int accelerationDirection,final int lifetime,final int variancePercent){
		final int[] values = new int[11];
		// A 1 by 1 box gives exactly (x, y); a wider box picks a random start inside it.
		values[0] = randomInRange(x,x + width - 1);
		values[1] = randomInRange(y,y + height - 1);
		values[8] = values[0];
		values[9] = values[1];
		values[2] = speed;
		// Directions are divided by 5 to index a sine table pair, e.g. 90 gives pair 18, whose
		// values are 1024 and 0.
		values[3] = direction / 5;
		values[4] = acceleration;
		values[5] = accelerationDirection / 5;
		values[6] = 0;
		// Lifetime varies by up to variancePercent, e.g. 1000 with 20 gives 800 to 1199.
		values[7] = lifetime + randomInRange(-lifetime * variancePercent / 100,lifetime * variancePercent / 100);
		if (!(display instanceof String)){
			// Frame sequences start on their first frame; texts store 0.
			values[10] = ((int[])display)[0];
		} else{
			values[10] = 0;
		}
		// Display and state are appended as a pair, which every loop over effects steps through by
		// two.
		effects.addElement(display);
		effects.addElement(values);
	}
        
	public static void removeEffect(final int index) {
		// -1 clears every effect, and also the canvas's active effects, message queue and effect
		// queue.
		if (index == -1) {
			if (effects != null) {
				effects.removeAllElements();
			}
			if (GameCanvas.activeEffects != null) {
				GameCanvas.activeEffects.removeAllElements();
			}
			if (GameCanvas.messageQueue != null) {
				GameCanvas.messageQueue.removeAllElements();
			}
			if (GameCanvas.effectQueue != null) {
				GameCanvas.effectQueue.removeAllElements();
			}
		} else {
			// index must point at an effect's display entry; removing twice at the same index
			// drops the display and then its state, which has shifted down.
			for (int i = 0; i < 2; i++) {
				effects.removeElementAt(index);
			}
		}
		// Once the list is empty, the counter and the queue of pending texts are cleared too.
		if (effects != null && effects.isEmpty()) {
			effectCount=0;
			pendingEffects.removeAllElements();
		}
	}
   	
	public final void updateEffects() {
		boolean allowAddRemoval = true;
		if (effects.size() > 0) {
			for (int i = 0; i < effects.size(); i+=2) {
				final Object obj = effects.elementAt(i + 0);
				final int[] properties = (int[]) effects.elementAt(i + 1);
				int[] object = properties;
				
				// Elapsed time grows by the canvas frame delta each call; the effect lives while
				// elapsed time is below its lifetime.
				properties[6] = (int) (properties[6] + GameCanvas.instance.frameDelta);
				final int t;
				if ((t = object[6]) < object[7]) {
					// Position is start + speed * t + acceleration * t^2 / 2 along each direction,
					// with the table's 1024 scale divided out. Example: speed 20 at direction 90
					// (first value 1024) after t = 500 moves y by 20 * 1024 * 500 / 1024 / 1024 =
					// 9.
					object[9] = object[1] + object[2] * sineTable[object[3] << 1] * t / 1024 / 1024
							+ object[4] * sineTable[object[5] << 1] * t * t / 2048 / 1024 / 1024;
					object[8] = object[0] + object[2] * sineTable[object[3] * 2 + 1] * t / 1024 / 1024
							+ object[4] * sineTable[object[5] * 2 + 1] * t * t / 2048 / 1024 / 1024;
					if (!(obj instanceof String)){
						final int[] frameSet = (int[])obj;
						// The frame is picked in proportion to elapsed time, e.g. 6 frames,
						// lifetime 1200 and t 450 give frame 450 * 6 / 1200 = 2.
						object[10] = frameSet[t * frameSet.length / object[7]];
					} else if (object[1] - object[9] < GameCanvas.textHeight + 2){
						allowAddRemoval = false;
					}
				} else{
					removeEffect(i);
					// The next effect has moved into this index, so the index steps back to visit
					// it.
					i -= 2;
				}
			}
		}
		if (allowAddRemoval && !pendingEffects.empty()){
			// Pending entries are {text, x, direction}; the text starts one text height above the
			// paddle at speed 20 and lives 1000 without variance.
			final String[] text =(String[])pendingEffects.pop();
			addEffect(text[0],Integer.parseInt(text[1]),(GameCanvas.instance.paddleBox[1] >> GameCanvas.instance.fixedShift) - GameCanvas.textHeight,1,1,20,Integer.parseInt(text[2]),0,0,1000,0);
		}
	}
        
	public static void drawEffects(final Graphics graphics) {
		if (effects.size() > 0){
			for (int i = 0; i < effects.size();i += 2){
				final Object object = effects.elementAt(i + 0);
				final int[] frameSet = (int[])effects.elementAt(i + 1);
				if (object instanceof String){
					// Texts use font 0; frame effects draw their current frame from
					// GameCanvas.bgLayer.
					drawText(graphics,frameSet[8],frameSet[9],(String)object,0);
				} else{
					drawFrame(graphics,GameCanvas.bgLayer,frameSet[10],frameSet[8],frameSet[9]);
				}
			}
		}
	}

        static{
	// The first pair is (0, 1024) and pair 18 is (1024, 0).
	sineTable = new short[]{0, 1024, 89, 1020, 177, 1008, 265, 989, 350, 962, 432, 928, 511, 886, 587, 838, 658, 784, 724,
			724, 784, 658, 838, 587, 886, 512, 928, 432, 962, 350, 989, 265, 1008, 177, 1020, 89, 1024, 0, 1020,
			-89, 1008, -177, 989, -265, 962, -350, 928, -432, 886, -511, 838, -587, 784, -658, 724, -724, 658, -784,
			587, -838, 511, -886, 432, -928, 350, -962, 265, -989, 177, -1008, 89, -1020, 0, -1024, -89, -1020,
			-177, -1008, -265, -989, -350, -962, -432, -928, -511, -886, -587, -838, -658, -784, -724, -724, -784,
			-658, -838, -587, -886, -512, -928, -432, -962, -350, -989, -265, -1008, -177, -1020, -89, -1024, 0,
			-1020, 89, -1008, 177, -989, 265, -962, 350, -928, 432, -886, 512, -838, 587, -784, 658, -724, 724,
			-658, 784, -587, 838, -512, 886, -432, 928, -350, 962, -265, 989, -177, 1008, -89, 1020};
    }
}
