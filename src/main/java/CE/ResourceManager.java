/*
 * Loads packed game resources on demand and provides the map geometry and image drawing helpers
 * that use them. Callers queue work with the request methods, which mark items pending and add to
 * totalSteps; startLoading sets the mode and progress weights, and load then walks the stages
 * either in one blocking call or one step per call. Every stage shares the single static input
 * stream and the stage and step cursors, so only one load run can be in progress at a time. Images
 * are reference-counted per group and slot: tile maps, UI sprites and map image groups raise or
 * lower the counts, and refresh passes drop images whose count has fallen to zero and count the
 * groups still to load. PNG images are rebuilt in memory from stripped chunk data, with CRC-32
 * checksums computed here.
 */
package CE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class ResourceManager {
	/**
	 * Offset and size tables read from the header; index 1 holds data set offsets, 2 file offsets,
	 * 3 pairs per image group whose odd entries are image counts, 4 UI offsets, 5 one entry per
	 * map and 6 one entry per tile map.
	 */
	private static int[][] indexTables;
	public static TileMap[] models;
	public static TileMap[] uiSprites;
	/**
	 * Plain 0/1 flags set by markTileMaps, unlike imageUsage, which counts references.
	 */
	private static byte[] tileMapUsage;
	private static byte[] uiUsage;
	/**
	 * Each data set Vector holds a one-byte marker at element 0 (1 while still to be read), the
	 * key names at 1, the packed field entries at 2, then a String[] and an int[] for each row.
	 */
	public static Vector[] tables;
	private static Vector[] files;
	public static Vector paletteLinks;
	public static Image[][] images;
	/**
	 * Reference counts parallel to images; an image is kept while its count is above zero and is
	 * dropped by refreshImages otherwise.
	 */
	private static byte[][] imageUsage;
	public static int[] headerInts;
	public static String[] texts;
	public static int[] globalOperands;
	public static short[] globalOpHeaders;
	protected static short[] rectCoords;
	protected static short[] uiLinks;
	public static int mapCount;
	public static byte effectsLevel = 0;

	private static DataInputStream input;

	public static int drawCount = 0;
	private static boolean headerPending = false;
	/**
	 * Counts the header stages down from 6 to 0; loadHeader does one stage per call in step mode.
	 */
	private static byte headerStage = 6;

	private static final String[][] MEDIA_TYPES = {
			{ "audio/midi", ".mid" }, // MIDI : MIDI format document
			{ "audio/x-wav", ".wav" }, // WAV : Windows WAVE sound format
										// document
			{ "audio/mpeg", ".mp3" }, // MP3 : MP3 audio format document
	};

	private static short tileMapsToLoad;
	private static short tileMapCursor;
	private static boolean uiPending = false;
	private static boolean dataSetsPending = false;
	private static boolean filesPending = false;
	public static String mapName;
	private static short[][] mapImageGroups;
	public static byte[] mapInfo;
	public static byte[] tileSize;
	public static byte[][] tileOffsets;
	public static short[] mapShorts;
	public static short[][] classTable;
	public static String[][] mapStrings;
	public static int[][] mapOperands;
	public static short[][] mapOpHeaders;
	public static int[] triggerMasks;
	public static Vector mapLayers;
	public static short[] viewState;
	public static short[] viewport;
	public static byte mapId = -1;
	private static boolean mapPending = false;
	private static short imageGroupsToLoad;
	private static short imageGroupCursor;
	private static byte loadMode;
	private static byte loadStage;
	private static byte stageStep;
	private static short totalSteps;
	private static short totalImageGroups;
	private static short totalTileMaps;
	/**
	 * Share of the progress value given to the step counters; imageWeight and tileMapWeight do the
	 * same for image groups and tile maps.
	 */
	private static short stepWeight;
	private static short imageWeight;
	private static short tileMapWeight;
	public static byte progress;
	private static short loadedImageGroups;
	private static short doneSteps;
	private static short loadedTileMaps;
	private static short uiCursor;
	private static short fileCursor;
	private static short dataSetCursor;

	private static int[] crcTable = new int[256];

	private static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };

	private static final byte[] IHDR = { 73, 72, 68, 82 };

	private static final byte[] PLTE = { 80, 76, 84, 69 };

	private static final byte[] TRNS = { 116, 82, 78, 83 };

	private static final byte[] IDAT = { 73, 68, 65, 84 };

	// compression, filter and interlace bytes of the IHDR chunk
	private static final byte[] IHDR_TAIL = new byte[3];

	// complete IEND chunk: length, type and CRC
	private static byte[] iendChunk = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	protected ResourceManager() {
	}

	private static InputStream openResource(String file) {
		return ResourceManager.class.getResourceAsStream(new StringBuffer("/").append(file).toString());
	}

	private static void openInput(String s) {
		input = null;
		try {
			input = new DataInputStream(openResource(s));
		} catch (Exception exception) {
		}
	}

	private static void closeInput() {
		if (input == null)
			return;
		try {
			input.close();
			input = null;
		} catch (Exception exception) {
		}
	}

	public static void requestHeader() {
		headerPending = true;
		// Reserves 8 steps: one to open the file, one for each of the six header stages in step
		// mode, and one to close it.
		totalSteps += headerStage + 2;
	}

	private static Vector[] resizeVectors(int size, Vector[] vectors) {
		if (vectors == null) {
			return new Vector[size];
		}
		Vector[] old = vectors;
		vectors = new Vector[size];
		System.arraycopy(old, 0, vectors, 0, size);
		return vectors;
	}

	/**
	 * In step mode (mode 0) each call runs one stage and returns true only on the call that runs
	 * stage 1; any other mode runs all remaining stages in one call. Stage 2 has no work but still
	 * takes a call.
	 */
	private static boolean loadHeader(byte mode) {
		if (input == null)
			return false;
		boolean done = false;
		try {
			do {
				if (headerStage <= 0)
					return done;
				if (headerStage == 6) {
					int tableInfo = input.readInt();
					input.readShort();
					// The top byte of the first int gives the number of index tables, and each
					// table follows as a length-prefixed int array.
					indexTables = new int[tableInfo >> 24][];
					for (int index = 0; index < indexTables.length; index++)
						indexTables[index] = (int[]) readArray(input, 0, 1);

				} else if (headerStage == 5) {
					if (indexTables[6] != null)
						tileMapUsage = new byte[(models = new TileMap[indexTables[6].length]).length];

					// Each image group uses two entries in table 3, so a table of 8 entries gives
					// 4 groups, with group i sized by entry 2i+1.
					images = new Image[indexTables[3].length >> 1][];
					imageUsage = new byte[images.length][];
					for (int index = 0; index < images.length; index++) {
						images[index] = new Image[indexTables[3][(index << 1) + 1]];
						imageUsage[index] = new byte[indexTables[3][(index << 1) + 1]];
					}

					if (indexTables[4] != null) {
						uiSprites = new TileMap[indexTables[4].length];
						uiUsage = new byte[indexTables[4].length];
					}
					if (indexTables[1] != null)
						tables = resizeVectors(indexTables[1].length, tables);
					if (indexTables[2] != null)
						files = resizeVectors(indexTables[2].length, files);

					mapCount = indexTables[5].length;
					paletteLinks = new Vector();
				} else if (headerStage == 4) {
					input.readUTF();
					texts = (String[]) readArray(input, 0, 0);
					short count;
					if ((count = input.readShort()) > 0) {
						globalOperands = (int[]) readArray(input, count, 1);
						globalOpHeaders = (short[]) readArray(input, count, 2);
					}
					rectCoords = (short[]) readArray(input, 0, 2);
					uiLinks = (short[]) readArray(input, 0, 2);
				} else if (headerStage == 3) {
					headerInts = (int[]) readArray(input, 0, 1);
				} else if (headerStage == 1) {
					// The CRC table must exist before any image group is rebuilt, so it is filled
					// here at the end of the header.
					initCrcTable();
					tileSize = new byte[2];
					tileOffsets = new byte[4][2];
					done = true;
				}
				headerStage--;
			} while (mode != 0);
			return done;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return done;
	}

	/**
	 * A count of zero or less makes the method read a short length prefix first; if that is still
	 * zero or less, null is returned. Type codes are 0 String, 1 int, 2 short, 3 byte and 4
	 * boolean, and any other type yields null.
	 */
	public static Object readArray(DataInputStream in, int count, int type) throws IOException {
		String strings[] = null;
		boolean flags[] = null;
		int ints[] = null;
		short shorts[] = null;
		byte bytes[] = null;
		int index = 0;
		if (count <= 0)
			count = in.readShort();
		if (count <= 0)
			return null;
		switch (type) {
		case 0:
			strings = new String[count];
			for (index = 0; index < count; index++)
				strings[index] = in.readUTF();

			return strings;

		case 1:
			ints = new int[count];
			for (index = 0; index < count; index++)
				ints[index] = in.readInt();

			return ints;

		case 2:
			shorts = new short[count];
			for (index = 0; index < count; index++)
				shorts[index] = in.readShort();

			return shorts;

		case 3:
			bytes = new byte[count];
			in.read(bytes);
			return bytes;

		case 4:
			flags = new boolean[count];
			for (index = 0; index < count; index++)
				flags[index] = in.readBoolean();

			return flags;
		}
		return null;
	}

	/**
	 * Always writes a short length prefix and writes 0 for null, so the data reads back through
	 * readArray only when it is called with a count of 0, which then returns null for the empty
	 * case.
	 */
	public static void writeArray(DataOutputStream out, Object obj, int type) throws IOException {
		String strings[] = null;
		boolean flags[] = null;
		int ints[] = null;
		short shorts[] = null;
		byte bytes[] = null;
		if (obj == null) {
			out.writeShort(0);
			return;
		}
		int index = 0;
		switch (type) {
		case 0:
			strings = (String[]) obj;
			out.writeShort(strings.length);
			index = 0;
			for (; index < strings.length; index++)
				out.writeUTF(strings[index]);

			return;

		case 1:
			ints = (int[]) obj;
			out.writeShort(ints.length);
			index = 0;
			for (; index < ints.length; index++)
				out.writeInt(ints[index]);

			return;

		case 2:
			shorts = (short[]) obj;
			out.writeShort(shorts.length);
			index = 0;
			for (; index < shorts.length; index++)
				out.writeShort(shorts[index]);

			return;

		case 3:
			bytes = (byte[]) obj;
			out.writeShort(bytes.length);
			out.write(bytes);
			return;

		case 4:
			flags = (boolean[]) obj;
			out.writeShort(flags.length);
			index = 0;
			for (; index < flags.length; index++)
				out.writeBoolean(flags[index]);
			break;
		}
	}

	/**
	 * Does nothing for a null player or for a player that offers no VolumeControl.
	 */
	public static void setVolume(Player player, int level) {
		VolumeControl control = null;

		if (player == null)
			return;
		if ((control = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null)
			control.setLevel(level);
	}

	/**
	 * Opens the resource named by the id plus the extension of MEDIA_TYPES[type], for example id
	 * 12 with type 1 gives "/12.wav" with type "audio/x-wav". Exceptions are swallowed, so the
	 * result is null when creation fails.
	 */
	private static Player loadPlayer(int type, int id) {
		InputStream stream = null;
		Player player = null;
		try {
			player = Manager.createPlayer(stream = openResource(new StringBuffer(String.valueOf(Integer.toString(id)))
					.append(MEDIA_TYPES[type][1]).toString()), MEDIA_TYPES[type][0]);
			player.realize();
			player.prefetch();
			return player;
		} catch (Exception e) {
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		return player;
	}

	public static Player createPlayer(int type, int id) {
		return loadPlayer(type, id);
	}

	/**
	 * Frees each tile map that is no longer flagged, first releasing its image references, and
	 * counts the flagged ones that are not yet loaded as the work for loadTileMaps.
	 */
	private static void refreshTileMaps() {
		tileMapsToLoad = 0;
		for (int i = 0; i < tileMapUsage.length; i++) {
			if (tileMapUsage[i] <= 0) {
				if (models[i] != null) {
					markImages(models[i].getUniqueIds(), false);
					models[i].clear();
					models[i] = null;
				}
			} else if (models[i] == null) {
				tileMapsToLoad++;
			}
		}

		totalTileMaps = tileMapsToLoad;
	}

	/**
	 * Ids outside the model range are ignored; repeated ids only set the same flag again.
	 */
	private static void markTileMaps(short[] ids, boolean used) {
		if (ids == null)
			return;
		for (int i = 0; i < ids.length; i++) {
			short id = ids[i];

			if (id >= 0 && id < models.length) {
				if (used)
					tileMapUsage[id] = 1;
				else
					tileMapUsage[id] = 0;
			}
		}
	}

	/**
	 * A UI request costs one step per UI plus two for opening and closing the file, added once per
	 * run. Any sprite already loaded for this index is released first so that it is read again.
	 */
	public static void requestUi(int ui) {
		if (ui >= uiSprites.length) {

			System.out.println(new StringBuffer("illegal UI").append(ui).toString());

			return;
		}
		if (!uiPending) {
			totalSteps += 2;
		}
		totalSteps++;
		uiPending = true;
		releaseUi(ui, false);
		uiUsage[ui] = 1;
	}

	/**
	 * The images of the sprite are only freed if refresh is true or once a later refreshImages
	 * pass runs; otherwise their counts are just lowered.
	 */
	public static void releaseUi(int ui, boolean refresh) {
		if (uiSprites == null || uiSprites[ui] == null) {
			return;
		}
		markImages(uiSprites[ui].getUniqueIds(), false);
		uiSprites[ui].clear();
		uiSprites[ui] = null;
		if (refresh)
			refreshImages();
		uiUsage[ui] = 0;
	}

	public static void loadTables(int i, int j) {
		i = 0;
		for (; i <= 8; i++)
			requestDataSet(i);

	}

	/**
	 * Before the header has been read, the table defaults to 100 slots. Any earlier contents are
	 * cleared and a fresh marker of 1 is added, so loadDataSets reads the set again.
	 */
	public static void requestDataSet(int i) {
		if (tables == null) {
			tables = new Vector[100];
		}
		if (!dataSetsPending) {
			totalSteps += 2;
		}
		totalSteps++;
		dataSetsPending = true;
		if (tables[i] != null && tables[i].size() > 0) {
			tables[i].removeAllElements();
			tables[i].trimToSize();
		}
		if (tables[i] == null) {
			tables[i] = new Vector();
		}
		// marker: loaded flag, 1 while the data set still has to be read
		byte[] marker = new byte[1];
		marker[0] = 1;
		tables[i].addElement(marker);
	}

	/**
	 * The packed entry of a key holds the kind in bits 0-7 (0 means a string), the slot in bits
	 * 8-15, the shift in 16-23 and the bit count in 24-31. For example, the entry
	 * (5<<24)|(3<<16)|(2<<8)|1 with values[2] = 504 returns (504>>3)&31 = 31. An unknown row or
	 * key returns 0, and strings are returned through text[0].
	 */
	public static int readField(Vector dataSet, int row, int key, int column, String text[], boolean flag) {
		// Row r lives at elements 2r+3 (its strings) and 2r+4 (its ints), after the marker, the
		// keys and the entries.
		int rowIndex = (row << 1) + 3;
		if (rowIndex + 1 >= dataSet.size())
			return 0;
		int entry = 0;
		int[] entries = (int[]) dataSet.elementAt(2);
		if (key >= entries.length)
			return 0;
		entry = entries[key];
		int slot = entry >> 8 & 0xff;
		int shift = entry >> 16 & 0xff;
		int bits = entry >>> 24;
		int kind = entry & 0xff;
		if (kind == 0) {
			if (text != null) {
				String stringTable[] = (String[]) dataSet.elementAt(rowIndex);
				String s = stringTable[slot];
				text[0] = s;
			}
			return 0;
		}
		int value = 0;
		int[] values = (int[]) dataSet.elementAt(rowIndex + 1);

		value = (values[slot] >> shift);
		// A bit count of 32 or more keeps the whole shifted value unmasked.
		if (bits < 32)
			value &= (1 << bits) - 1;
		return value;
	}

	/**
	 * Works like requestDataSet: after loading, element 1 of the Vector holds the content bytes of
	 * the file.
	 */
	public static void requestFile(int i) {
		if (files == null) {
			files = new Vector[100];
		}
		if (!filesPending) {
			totalSteps += 2;
		}
		totalSteps++;
		filesPending = true;
		if (files[i] != null && files[i].size() > 0) {
			files[i].removeAllElements();
			files[i].trimToSize();
		}
		if (files[i] == null) {
			files[i] = new Vector();
		}
		byte[] marker = new byte[1];
		marker[0] = 1;
		files[i].addElement(marker);
	}

	public static void requestMap(byte map) {
		mapPending = true;
		mapId = map;
		// Three steps: open the map file, read it and close it.
		totalSteps += 3;
	}

	/**
	 * Lowers the tile map flags and image counts that loadMap raised; with refresh the freed tile
	 * maps and images are released at once, otherwise the next load run does it.
	 */
	public static void releaseMap(boolean refresh) {
		mapId = -1;
		markTileMaps(classTable[0], false);
		markTileMaps(classTable[1], false);
		markImageGroups(mapImageGroups, false);
		if (refresh) {
			refreshTileMaps();
			refreshImages();
		}
		mapImageGroups = null;
		mapName = null;
		mapInfo = null;
		mapShorts = null;
		mapOperands = null;
		mapOpHeaders = null;
		Camera.freeImages(mapStrings, (byte) 6);
		mapStrings = null;
		classTable = null;
		viewState = null;
	}

	/**
	 * Reads the map stream in order: name, image groups, the base script table, 12 info bytes,
	 * extra shorts, two class lists, more script tables, the trigger masks, layers, and then
	 * derives the view size and tile geometry. Any read error is printed and false is returned, so
	 * loadMapFile retries the read on a later step.
	 */
	private static boolean loadMap(int index) {
		if (input == null)
			return false;
		boolean flag = false;
		if (indexTables[5] != null && index >= 0 && index < indexTables[5].length) {
			try {
				mapName = input.readUTF();
				short groupCount;
				mapImageGroups = new short[groupCount = input.readShort()][];
				for (int i = 0; i < groupCount; i++) {
					short group = input.readShort();
					short count = input.readShort();
					// Each group row is stored as [group, image, image, ...] so that
					// markImageGroups can read the group from index 0.
					mapImageGroups[i] = new short[count + 1];
					mapImageGroups[i][0] = group;
					for (int j = 0; j < count; j++)
						mapImageGroups[i][j + 1] = input.readShort();
				}
				String[] strings = (String[]) readArray(input, 0, 0);
				short opCount = input.readShort();
				int[] operands = null;
				short[] opHeaders = null;
				if (opCount > 0) {
					operands = (int[]) readArray(input, opCount, 1);
					opHeaders = (short[]) readArray(input, opCount, 2);
				}
				mapInfo = new byte[12];
				input.read(mapInfo);
				short shortCount;
				if ((shortCount = input.readShort()) > 0)
					mapShorts = (short[]) readArray(input, shortCount, 2);
				classTable = new short[2][];
				for (int i = 0; i < 2; i++) {
					short count = input.readShort();
					classTable[i] = new short[count];
					for (int j = 0; j < count; j++)
						classTable[i][j] = input.readShort();
				}
				markTileMaps(classTable[0], true);
				markTileMaps(classTable[1], true);
				short tableCount;
				// Slot 0 holds the base strings and operands read above, and the tables read below
				// fill slots 1 to tableCount.
				mapStrings = new String[(tableCount = input.readShort()) + 1][];
				mapOperands = new int[tableCount + 1][];
				mapOpHeaders = new short[tableCount + 1][];
				mapStrings[0] = strings;
				mapOperands[0] = operands;
				mapOpHeaders[0] = opHeaders;
				for (int i = 0; i < tableCount; i++) {
					mapStrings[i + 1] = (String[]) readArray(input, 0, 0);
					short count;
					if ((count = input.readShort()) > 0) {
						mapOperands[i + 1] = (int[]) readArray(input, count, 1);
						mapOpHeaders[i + 1] = (short[]) readArray(input, count, 2);
					}
				}
				// bit mask of the triggers used by each script table
				triggerMasks = new int[mapOpHeaders.length];
				for (int i = mapOpHeaders.length - 1; i >= 0; i--) {
					if (mapOpHeaders[i] != null) {
						for (int j = 0; j < mapOpHeaders[i].length; j++) {
							// The top four bits of a header select the trigger: a header of 0x3005
							// gives trigger 3, which sets bit 8 in the mask.
							int trigger = mapOpHeaders[i][j] >> 12 & 0xf;
							triggerMasks[i] |= 1 << trigger;
						}
					}
				}
				short width = (short) (input.readByte() & 0xff);
				short height = (short) (input.readByte() & 0xff);
				byte layerCount = input.readByte();
				mapLayers = new Vector(layerCount);
				for (int i = 0; i < layerCount; i++) {
					byte[] layerInfo = new byte[3];
					input.read(layerInfo);
					mapLayers.addElement(layerInfo);
					// Layers are stored as pairs of info and row data; a kind other than 0, 1 or 2
					// adds only its info bytes and no rows.
					switch (layerInfo[0]) {
					case 0: {
						byte[][] rows = new byte[height][];
						for (int j = 0; j < height; j++)
							rows[j] = (byte[]) readArray(input, width, 3);
						mapLayers.addElement(rows);
						break;
					}
					case 1: {
						short[][] rows = new short[height][];
						for (int j = 0; j < height; j++)
							rows[j] = (short[]) readArray(input, width, 2);
						mapLayers.addElement(rows);
						break;
					}
					case 2: {
						int[][] rows = new int[height][];
						for (int j = 0; j < height; j++)
							rows[j] = (int[]) readArray(input, width, 1);
						mapLayers.addElement(rows);
						break;
					}
					default:
						break;
					}
				}
				viewState = new short[12];
				// Pixel size of the map from the projection factors; with mapInfo[6] = 16,
				// mapInfo[9] = 0 and a width of 20 the map is 320 pixels wide.
				viewState[8] = (short) (width * mapInfo[6] + height * mapInfo[9]);
				viewState[9] = (short) (height * mapInfo[8] + width * mapInfo[7]);
				viewState[10] = width;
				viewState[11] = height;
				switch (mapInfo[0]) {
				case 2:
					// For example, mapInfo[10] = 44 gives a tile size of 44*24/44 = 24.
					tileSize[0] = tileSize[1] = (byte) (mapInfo[10] * 24 / 44);
					break;
				case 3:
					tileSize[0] = tileSize[1] = (byte) (mapInfo[10] * 24 / 42);
					break;
				case 4:
					tileSize[0] = tileSize[1] = (byte) (mapInfo[10] * 24 / 33);
					break;
				case 5:
					tileSize[0] = tileSize[1] = mapInfo[10];
					break;
				default:
					tileSize[0] = mapInfo[10];
					tileSize[1] = mapInfo[11];
					// The four offsets are the quarter points of a tile: a 16 by 16 tile gives
					// (0,0), (8,0), (0,8) and (8,8).
					tileOffsets[0][0] = 0;
					tileOffsets[0][1] = 0;
					tileOffsets[1][0] = (byte) (tileSize[0] >> 1);
					tileOffsets[1][1] = 0;
					tileOffsets[2][0] = 0;
					tileOffsets[2][1] = (byte) (tileSize[1] >> 1);
					tileOffsets[3][0] = (byte) (tileSize[0] >> 1);
					tileOffsets[3][1] = (byte) (tileSize[1] >> 1);
					break;
				}
				markImageGroups(mapImageGroups, true);
				return true;
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return flag;
		}
		return false;
	}

	/**
	 * Nulls every image whose count is zero or less and counts each group that still has a needed
	 * image missing, which sets the work for loadImages.
	 */
	private static void refreshImages() {
		imageGroupsToLoad = 0;
		for (int i = 0; i < imageUsage.length; i++) {
			if (imageUsage[i] != null) {
				boolean missing = false;
				for (int j = 0; j < imageUsage[i].length; j++) {
					if (imageUsage[i][j] <= 0)
						images[i][j] = null;
					else if (images[i][j] == null)
						missing = true;
				}
				if (missing)
					imageGroupsToLoad++;
			}
		}
		totalImageGroups = imageGroupsToLoad;
	}

	/**
	 * Each row starts with its group, followed by image slots; out-of-range groups or slots are
	 * skipped, and counts rise or fall by one per occurrence, so duplicate slots count twice.
	 */
	private static void markImageGroups(short[][] groups, boolean used) {
		if (groups == null)
			return;
		for (int i = 0; i < groups.length; i++) {
			short group = groups[i][0];
			if (group >= 0 && group < images.length) {
				for (int j = 1; j < groups[i].length; j++) {
					short image = groups[i][j];
					if (image >= 0 && image < images[group].length) {
						if (used)
							imageUsage[group][image]++;
						else
							imageUsage[group][image]--;
					}
				}
			}
		}
	}

	private static void markImages(int[] ids, boolean used) {
		if (ids == null)
			return;
		for (int i = 0; i < ids.length; i++) {
			// Ids pack the group in bits 14-27 and the slot in bits 0-13: (2<<14)|5 = 32773
			// selects group 2, image 5.
			int group = ids[i] >> 14 & 0x3fff;
			int image = ids[i] & 0x3fff;
			if (group >= 0 && group < images.length && image >= 0 && image < images[group].length) {
				if (used)
					imageUsage[group][image]++;
				else
					imageUsage[group][image]--;
			}
		}
	}

	public static void setClip(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	/**
	 * Draws an image whose id packs the group (bits 18+), the image index (bits 4-17) and the
	 * transform (bits 0-3), centred on x/y and then moved by the anchor.
	 */
	public static void drawImage(Graphics graphics, int id, int x, int y, int reserved, int clipWidth,
			int clipHeight, int anchor) {
		// For example, the id (1<<18)|(7<<4)|3 selects group 1, image 7 and transform 3.
		int group = id >> 18 & 0x3fff;
		int index = id >> 4 & 0x3fff;
		int transform = id & 0xf;
		Image image = images[group][index];
		if (image == null)
			return;

		int width = image.getWidth();
		int height = image.getHeight();
		int w = width;
		int h = height;
		// Transforms 1 and 3 turn the image a quarter turn, so the anchor offsets use the swapped
		// sizes.
		if (transform == 1 || transform == 3) {
			w = height;
			h = width;
		}
		// x and y are first moved to the top-left of the unrotated image; for a 40 by 20 image at
		// (100,50) with anchor 3 this gives (80,40), then (60,30) after the anchor offsets.
		x -= width >> 1;
		y -= height >> 1;

		int anchorX = 0;
		int anchorY = 0;
		switch (anchor) {
		case 3: // Graphics.HCENTER | Graphics.VCENTER
			anchorX = (-w >> 1);
			anchorY = (-h >> 1);
			break;
		case 6: // Graphics.VCENTER | Graphics.LEFT:
			anchorY = (-h >> 1); // 110
			break;
		case 10: // Graphics.RIGHT | Graphics.VCENTER:
			anchorX = -w; // 1010
			anchorY = (-h >> 1);
			break;
		case 17: // Graphics.HCENTER | Graphics.TOP:
			anchorX = (-w >> 1);
			break;
		case 24: // Graphics.TOP | Graphics.RIGHT
			anchorX = -w; // 11000
			break;
		case 33: // Graphics.BOTTOM | Graphics.HCENTER
			anchorX = (-w >> 1); // 100001
			anchorY = -h;
			break;
		case 36: // Graphics.BOTTOM | Graphics.LEFT:
			anchorY = -h;
			break;
		case 40: // Graphics.BOTTOM | Graphics.RIGHT
			anchorX = -w; // 101000
			anchorY = -h;
			break;
		default:
			break;
		}

		// The image is skipped when it lies wholly right of or below the clip size, or wholly left
		// of or above zero.
		if (x + anchorX >= clipWidth || y + anchorY >= clipHeight)
			return;
		if (x + width + anchorX <= 0 || y + height + anchorY <= 0)
			return;
		switch (transform) {
		case 0:
			graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_NONE, x + anchorX, y + anchorY, 20);
			break;
		case 1:
			// drawRegion places the rotated region by its top-left corner (anchor 20), so the
			// position is shifted by half the difference of the sides to keep the same centre.
			graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_ROT270, x + (width - height) / 2 + anchorX,
					y + (height - width) / 2 + anchorY, 20);
			break;
		case 2:
			graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_ROT180, x + anchorX, y + anchorY, 20);
			break;
		case 3:
			graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_ROT90, x + (width - height) / 2 + anchorX,
					y + (height - width) / 2 + anchorY, 20);
			break;
		case 4:
			graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_MIRROR, x + anchorX, y + anchorY, 20);
			break;
		case 5:
			graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, x + anchorX, y + anchorY, 20);
			break;
		default:
			break;
		}
		drawCount++;
	}

	/**
	 * Prepares a loading run. A mode of 0 loads one step per call of {@link #load()}, any other
	 * mode loads everything at once; a negative weight disables the progress value.
	 */
	public static void startLoading(byte mode, int weight) {
		// With a UI or a map pending, the weight is split into thirds for steps, image groups and
		// tile maps; otherwise the steps get all of it. For example, a weight of 90 gives 30 each.
		loadMode = mode;
		progress = 0;
		if (weight < 0)
			progress = -1;
		if (!uiPending && !mapPending) {
			imageWeight = 1;
			stepWeight = (short) weight;
		} else {
			short part = (short) (weight / 3);
			tileMapWeight = part;
			stepWeight = part;
			imageWeight = part;
		}
		loadStage = 0;
		stageStep = 0;
		imageGroupsToLoad = 0;
		imageGroupCursor = 0;
		loadedImageGroups = 0;
		doneSteps = 0;
		tileMapsToLoad = 0;
		tileMapCursor = 0;
		loadedTileMaps = 0;
		uiCursor = 0;
		fileCursor = 0;
		dataSetCursor = 0;
	}

	/**
	 * Each stage keeps its own progress in stageStep, so moving to a new stage must reset it to 0.
	 */
	private static void setStage(byte stage) {
		loadStage = stage;
		stageStep = 0;
	}

	/**
	 * Steps through opening "res.png", loadHeader and closing; in step mode one of these happens
	 * per call and false is returned until the close.
	 */
	private static boolean loadHeaderFile(byte mode) {
		if (!headerPending)
			return true;
		while (headerPending) {
			if (stageStep == 0) {
				openInput("res.png");
				stageStep = 1;
				doneSteps++;
			} else if (stageStep == 1) {
				if (loadHeader(mode))
					stageStep = 2;
				doneSteps++;
			} else if (stageStep == 2) {
				headerPending = false;
				closeInput();
				doneSteps++;
				return true;
			}
			if (mode == 0)
				break;
		}
		return false;
	}

	/**
	 * Reads the requested UI sprites from one file whose parts lie at the offsets in
	 * indexTables[4]; sprites that are not needed are skipped by the offset difference. In step
	 * mode one sprite is read per call, and uiCursor lets the next call resume at the same stream
	 * position, which is kept because input stays open between calls.
	 */
	private static boolean loadUi(byte mode) {
		if (!uiPending)
			return true;
		while (uiPending) {
			if (stageStep == 0) {
				openInput("resUI.bin");
				stageStep = 1;
				doneSteps++;
			} else if (stageStep == 1) {
				boolean done = true;
				try {
					for (int index = uiCursor; index < uiSprites.length; index++) {
						if (uiSprites[index] == null && uiUsage[index] > 0) {
							uiSprites[index] = new TileMap(0);
							uiSprites[index].load(input);
							markImages(uiSprites[index].getUniqueIds(), true);
							doneSteps++;
							done = false;
							uiCursor = (short) (index + 1);
							if (mode == 0)
								break;
						} else if (index + 1 < uiSprites.length) {
							input.skipBytes(indexTables[4][index + 1] - indexTables[4][index]);
						}
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				// Only a pass that loads nothing ends the stage, so every run takes one extra call
				// after the last sprite.
				if (done)
					stageStep = 2;
			} else if (stageStep == 2) {
				doneSteps++;
				uiPending = false;
				closeInput();
				return true;
			}
			if (mode == 0)
				break;
		}
		return false;
	}

	/**
	 * Works like loadUi, using the data set offsets in indexTables[1]. Each set record holds key
	 * and row counts, the keys, the packed entries, the string and int counts per row, then the
	 * rows.
	 */
	private static boolean loadDataSets(byte mode) {
		if (!dataSetsPending)
			return true;
		while (dataSetsPending) {
			if (stageStep == 0) {
				openInput("resDataSets.bin");
				stageStep = 1;
				doneSteps++;
			} else if (stageStep == 1) {
				boolean done = true;
				try {
					for (int index = dataSetCursor; index < tables.length; index++) {
						if (tables[index] != null && tables[index].size() > 0
								&& ((byte[]) tables[index].elementAt(0))[0] == 1) {
							if (input != null && tables[index] != null) {
								try {
									((byte[]) tables[index].elementAt(0))[0] = 0;
									short keyCount = input.readShort();
									short rowCount = input.readShort();
									String[] keys = (String[]) readArray(input, keyCount, 0);
									int[] entries = (int[]) readArray(input, keyCount, 1);
									tables[index].addElement(keys);
									tables[index].addElement(entries);
									short stringCount = input.readShort();
									short intCount = input.readShort();
									for (int row = 0; row < rowCount; row++) {
										String[] rowStrings = new String[stringCount];
										for (int j = 0; j < stringCount; j++)
											rowStrings[j] = input.readUTF();
										tables[index].addElement(rowStrings);
										int[] rowInts = new int[intCount];
										for (int j = 0; j < intCount; j++)
											rowInts[j] = input.readInt();
										tables[index].addElement(rowInts);
									}
								} catch (Exception exception) {
									exception.printStackTrace();
								}
							}
							doneSteps++;
							done = false;
							dataSetCursor = (short) (index + 1);
							if (mode == 0)
								break;
						} else if (index + 1 < tables.length) {
							input.skipBytes(indexTables[1][index + 1] - indexTables[1][index]);
						}
					}
				} catch (IOException exception) {
					exception.printStackTrace();
				}
				if (done)
					stageStep = 2;
			} else if (stageStep == 2) {
				dataSetsPending = false;
				closeInput();
				doneSteps++;
				return true;
			}
			if (mode == 0)
				break;
		}
		return false;
	}

	/**
	 * Works like loadDataSets, with the offsets in indexTables[2]; each record is a short length
	 * followed by that many content bytes.
	 */
	private static boolean loadFiles(byte mode) {
		if (!filesPending)
			return true;
		while (filesPending) {
			if (stageStep == 0) {
				openInput("resFiles.bin");
				stageStep = 1;
				doneSteps++;
			} else if (stageStep == 1) {
				boolean done = true;
				try {
					for (int index = fileCursor; index < files.length; index++) {
						if (files[index] != null && files[index].size() > 0
								&& ((byte[]) files[index].elementAt(0))[0] == 1) {
							if (input != null && files[index] != null) {
								try {
									((byte[]) files[index].elementAt(0))[0] = 0;
									byte[] content = new byte[input.readShort()];
									input.read(content);
									files[index].addElement(content);
								} catch (Exception exception) {
									exception.printStackTrace();
								}
							}
							doneSteps++;
							done = false;
							fileCursor = (short) (index + 1);
							if (mode == 0)
								break;
						} else if (index + 1 < files.length) {
							input.skipBytes(indexTables[2][index + 1] - indexTables[2][index]);
						}
					}
				} catch (IOException exception) {
					exception.printStackTrace();
				}
				if (done)
					stageStep = 2;
			} else if (stageStep == 2) {
				filesPending = false;
				closeInput();
				doneSteps++;
				return true;
			}
			if (mode == 0)
				break;
		}
		return false;
	}

	/**
	 * The map file name is built from the id, for example map 3 reads "resmap3.bin".
	 */
	private static boolean loadMapFile(byte mode) {
		if (!mapPending)
			return true;
		while (mapPending) {
			if (stageStep == 0) {
				openInput(new StringBuffer("resmap").append(mapId).append(".bin").toString());
				stageStep = 1;
				doneSteps++;
			} else if (stageStep == 1) {
				if (loadMap(mapId))
					stageStep = 2;
				doneSteps++;
			} else if (stageStep == 2) {
				closeInput();
				mapPending = false;
				doneSteps++;
				return true;
			}
			if (mode == 0)
				break;
		}
		return false;
	}

	/**
	 * Each needed tile map is read from its own "<index>.h" resource through the shared input,
	 * which is closed after each model. In step mode the first call only counts the work, each
	 * later call loads one model, and a final call after the count reaches zero ends the stage.
	 */
	private static boolean loadTileMaps(byte mode) {
		do {
			if (stageStep == 0) {
				refreshTileMaps();
				if (tileMapsToLoad <= 0)
					return true;
				stageStep = 1;
			} else if (stageStep == 1) {
				if (tileMapsToLoad > 0) {
					try {
						for (int index = tileMapCursor; index < tileMapUsage.length; index++) {
							if (tileMapUsage[index] > 0 && models[index] == null) {
								input = new DataInputStream(openResource(new StringBuffer(String.valueOf(index))
										.append(".h").toString()));
								models[index] = new TileMap(1);
								models[index].load(input);
								markImages(models[index].getUniqueIds(), true);
								tileMapsToLoad--;
								tileMapCursor = (short) (index + 1);
								loadedTileMaps++;
								input.close();
								input = null;
								if (mode == 0)
									break;
							}
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				} else {
					stageStep = 2;
				}
			} else if (stageStep == 2) {
				closeInput();
				return true;
			}
		} while (mode != 0);
		return false;
	}

	/**
	 * Works like loadTileMaps, but with one image group per step; loadImageGroup returns false for
	 * groups with nothing missing, so the cursor moves on to the next group that needs work.
	 */
	private static boolean loadImages(byte mode) {
		do {
			if (stageStep == 0) {
				refreshImages();
				if (imageGroupsToLoad <= 0)
					return true;
				stageStep = 1;
			} else if (stageStep == 1) {
				if (imageGroupsToLoad > 0) {
					try {
						for (int group = imageGroupCursor; group < imageUsage.length; group++) {
							if (loadImageGroup(group)) {
								imageGroupsToLoad--;
								loadedImageGroups++;
								imageGroupCursor = (short) (group + 1);
								if (mode == 0)
									break;
							}
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				} else {
					stageStep = 2;
				}
			} else if (stageStep == 2) {
				closeInput();
				return true;
			}
		} while (mode != 0);
		return false;
	}

	/**
	 * Runs the loading stages: header, UI, data sets, files, map, tile maps and images.
	 * Returns true once everything requested has been loaded.
	 */
	public static boolean load() {
		// In step mode each call advances the current stage by one step and returns false, so the
		// caller polls until true. Files load before images, so a palette linked to a file is in
		// memory when its group is rebuilt.
		do {
			if (loadStage == 0) {
				if (loadHeaderFile(loadMode))
					setStage((byte) 1);
			} else if (loadStage == 1) {
				if (loadUi(loadMode))
					setStage((byte) 2);
			} else if (loadStage == 2) {
				if (loadDataSets(loadMode))
					setStage((byte) 3);
			} else if (loadStage == 3) {
				if (loadFiles(loadMode))
					setStage((byte) 4);
			} else if (loadStage == 4) {
				if (loadMapFile(loadMode))
					setStage((byte) 5);
			} else if (loadStage == 5) {
				if (loadTileMaps(loadMode))
					setStage((byte) 6);
			} else if (loadStage == 6) {
				if (loadImages(loadMode))
					setStage((byte) 7);
			} else if (loadStage == 7) {
				// Clears every pending flag, cursor and counter so the next request starts a fresh
				// step total.
				headerPending = false;
				uiPending = false;
				dataSetsPending = false;
				filesPending = false;
				mapPending = false;
				loadStage = 0;
				stageStep = 0;
				imageGroupsToLoad = 0;
				imageGroupCursor = 0;
				imageWeight = 0;
				stepWeight = 0;
				tileMapWeight = 0;
				totalSteps = 0;
				totalImageGroups = 0;
				totalTileMaps = 0;
				doneSteps = 0;
				loadedImageGroups = 0;
				loadedTileMaps = 0;
				uiCursor = 0;
				fileCursor = 0;
				dataSetCursor = 0;
				return true;
			}
			// The sum is cast to a byte, so the weights must keep it within 127. For example,
			// 30*5/11 + 30*2/4 + 30*1/2 gives 13 + 15 + 15 = 43.
			if (progress >= 0)
				progress = (byte) ((totalSteps > 0 ? stepWeight * doneSteps / totalSteps : 0)
						+ (totalImageGroups > 0 ? imageWeight * loadedImageGroups / totalImageGroups : 0)
						+ (totalTileMaps > 0 ? tileMapWeight * loadedTileMaps / totalTileMaps : 0));
		} while (loadMode != 0);
		return false;
	}

	/**
	 * Gives the pixel centre of a tile from the projection factors; with factors 16, 0, 16, 0 and
	 * 16 by 16 tiles, col 2 and row 3 give (40,56). A null pos writes into viewState[0..1].
	 */
	public static short[] computeTilePos(int col, int row, short[] pos) {
		if (pos == null)
			pos = viewState;
		pos[0] = (short) (mapInfo[6] * col + mapInfo[9] * row);
		pos[1] = (short) (mapInfo[8] * row + mapInfo[7] * (viewState[10] - col - 1));
		// Kind 5 maps shift even rows by another half tile.
		if (mapInfo[0] == 5 && row % 2 == 0)
			pos[0] += mapInfo[10] >> 1;
		pos[0] += mapInfo[10] >> 1;
		pos[1] += mapInfo[11] >> 1;
		return pos;
	}

	/**
	 * Inverts the projection into viewState[0..1]; with factors 16, 0, 16, 0, x = 40 and y = 56
	 * give column 2 and row 3. With flag set, negative values give -1; without it, the values are
	 * first scaled by the tile size.
	 */
	public static short[] computeTileCoords(int x, int y, short[] as, boolean flag) {
		short[] result = viewState;
		int value = mapInfo[7] * x + mapInfo[6] * y - viewState[10] * mapInfo[7] * mapInfo[6];
		if (!flag)
			value *= tileSize[1];
		if (value < 0 && flag)
			result[1] = -1;
		else
			result[1] = (short) (value / (mapInfo[7] * mapInfo[9] + mapInfo[6] * mapInfo[8]));
		if (mapInfo[0] == 5)
			x -= mapInfo[10] >> 1;
		value = mapInfo[8] * x - mapInfo[9] * y + mapInfo[9] * mapInfo[7] * viewState[10];
		if (!flag)
			value *= tileSize[0];
		if (value < 0 && flag)
			result[0] = -1;
		else
			result[0] = (short) (value / (mapInfo[6] * mapInfo[8] + mapInfo[9] * mapInfo[7]));
		return result;
	}

	public static void setViewport(int x, int y, int width, int height) {
		if (viewport == null)
			viewport = new short[4];
		viewport[0] = 0;
		viewport[1] = 0;
		viewport[2] = (short) width;
		viewport[3] = (short) height;
	}

	/**
	 * Centres the view on x and y, then clamps the offset so no gap shows past either map edge.
	 * For example, a 240 wide view, a 320 wide map and x = 300 give 120-300 = -180, clamped to
	 * 240-320 = -80. Returns false when nothing moved and force is unset.
	 */
	public static boolean scrollTo(int x, int y, boolean flag, boolean force) {
		short oldX = viewState[6];
		short oldY = viewState[7];
		viewState[6] = (short) ((viewport[2] + viewport[0] >> 1) - x);
		if (viewState[6] > viewport[0])
			viewState[6] = viewport[0];
		if (viewport[2] - viewState[6] > viewState[8])
			viewState[6] = (short) (viewport[2] - viewState[8]);
		viewState[7] = (short) ((viewport[3] + viewport[1] >> 1) - y);
		if (viewState[7] > viewport[1])
			viewState[7] = viewport[1];
		if (viewport[3] - viewState[7] > viewState[9])
			viewState[7] = (short) (viewport[3] - viewState[9]);
		if (!force && oldX == viewState[6] && oldY == viewState[7])
			return false;
		if (mapInfo[0] < 2) {
			// The visible column range is rounded out to whole tiles: an offset of -80 with
			// 16-pixel tiles gives columns 5 up to (240+80+15)/16 = 20, capped at the map width.
			viewState[2] = (short) ((viewport[0] - viewState[6]) / mapInfo[10]);
			viewState[4] = (short) ((((viewport[2] - viewState[6]) + mapInfo[10]) - 1) / mapInfo[10]);
			viewState[3] = (short) ((viewport[1] - viewState[7]) / mapInfo[11]);
			viewState[5] = (short) ((((viewport[3] - viewState[7]) + mapInfo[11]) - 1) / mapInfo[11]);
			if (viewState[2] < 0)
				viewState[2] = 0;
			if (viewState[3] < 0)
				viewState[3] = 0;
			if (viewState[5] > viewState[11])
				viewState[5] = viewState[11];
			if (viewState[4] > viewState[10])
				viewState[4] = viewState[10];
		} else {
			// For kinds 2 and above the whole map is treated as visible.
			viewState[2] = (viewState[3] = 0);
			viewState[4] = viewState[10];
			viewState[5] = viewState[11];
		}
		return true;
	}

	/**
	 * Links pack the UI in the high byte and the cell in the low byte: 0x0305 with replacement 7
	 * becomes 0x0705. Each matching link triggers a full blocking load with progress disabled.
	 */
	public static void remapUiLinks(int from, int to, int replacement) {
		int index = 0;
		for (index = uiLinks.length - 1; index >= 0; index--) {
			int ui = uiLinks[index] >> 8 & 0xff;
			int cell = uiLinks[index] & 0xff;
			if (ui >= from && ui <= to) {
				releaseUi(ui, false);
				requestUi(replacement);
				ResourceManager.startLoading((byte) 1, -1);
				ResourceManager.load();
				uiLinks[index] = (short) (replacement << 8 | cell);
			}
		}

	}

	/**
	 * Loads the missing images of a group from its ".ccp" file. The file holds the PNG pieces
	 * without headers; a shared header (signature, IHDR and optional PLTE and tRNS chunks) is
	 * rebuilt once and completed for each image.
	 */
	private static boolean loadImageGroup(int group) {
		// The ".ccp" stream holds a flag byte, one size per image, an optional palette (flag 1),
		// the bit depth and colour type, optional alpha (flag 2), then the image records in order.
		// The stream is opened only when a missing image is found; earlier records are skipped by
		// their sizes, and later records that are not needed are skipped as well.
		boolean found = false;
		short[] sizes = null;
		byte[] header = null;
		boolean opened = false;
		try {
			for (int index = 0; index < imageUsage[group].length; index++) {
				if (imageUsage[group][index] > 0 && images[group][index] == null) {
					found = true;
					if (!opened) {
						opened = true;
						try {
							byte flags = (input = new DataInputStream(openResource(new StringBuffer(String
									.valueOf(group)).append(".ccp").toString()))).readByte();
							sizes = new short[imageUsage[group].length];
							sizes = (short[]) readArray(input, sizes.length, 2);
							// 33 bytes cover the 8-byte signature plus an IHDR chunk of 4 length,
							// 4 type, 13 data and 4 CRC bytes; each extra chunk adds 12 bytes plus
							// its data.
							int headerLength = 33;
							int paletteLength = 0;
							byte palette[] = null;
							int alphaLength = 0;
							byte alpha[] = null;
							if ((flags & 1) != 0) {
								palette = new byte[paletteLength = input.readInt()];
								input.read(palette);
								headerLength = 33 + (paletteLength + 12);
								// A linked palette replaces the bytes before they are copied into
								// the header, so the link affects every image of the group.
								applyPalette(group, palette);
							}
							byte bitDepth = input.readByte();
							byte colorType = input.readByte();
							if ((flags & 2) != 0) {
								alpha = new byte[alphaLength = input.readInt()];
								input.read(alpha);
								headerLength += 12 + alpha.length;
							}
							header = new byte[headerLength];
							copyBytes(PNG_SIGNATURE, header, 0);
							int pos = 0 + PNG_SIGNATURE.length;
							writeChunkHeader(IHDR, 13, header, pos);
							pos += 8;
							// width and height are filled in per image
							pos += 8;
							header[pos++] = bitDepth;
							header[pos++] = colorType;
							copyBytes(IHDR_TAIL, header, pos);
							pos += IHDR_TAIL.length;
							// IHDR CRC is written per image
							pos += 4;
							if ((flags & 1) != 0) {
								writeChunkHeader(PLTE, paletteLength, header, pos);
								pos += 8;
								copyBytes(palette, header, pos);
								pos += palette.length;
								// The CRC covers the chunk type and data, so it starts 4 bytes
								// before the palette.
								writeCrc(header, pos - palette.length - 4, pos);
								pos += 4;
							}
							if ((flags & 2) != 0) {
								writeChunkHeader(TRNS, alphaLength, header, pos);
								pos += 8;
								copyBytes(alpha, header, pos);
								int end = pos + alpha.length;
								writeCrc(header, end - alpha.length - 4, end);
							}
							for (int skipped = 0; skipped < index; skipped++)
								input.skipBytes(sizes[skipped]);
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}
					images[group][index] = readImage(input, sizes[index], header);
				} else if (opened && index < imageUsage[group].length) {
					input.skipBytes(sizes[index]);
				}
			}
		} catch (Exception exception) {
		} finally {
			try {
				input.close();
				input = null;
			} catch (Exception exception) {
			}
		}
		return found;
	}

	/**
	 * Each record holds a short width, a short height and the IDAT data, so the data length is the
	 * size minus 4. The IHDR fields are filled in at offsets 16 and 20 and its CRC is written at
	 * 29 over bytes 12-28, then the IDAT chunk and the fixed IEND chunk are appended.
	 */
	private static Image readImage(DataInputStream in, short size, byte header[]) {
		int pos = header.length;
		byte data[] = new byte[size - 4];
		byte png[] = new byte[header.length + 4 + 4 + data.length + 4 + iendChunk.length];
		short width = 0;
		short height = 0;
		try {
			width = in.readShort();
			height = in.readShort();
			in.read(data);
		} catch (Exception exception) {

		}
		copyBytes(header, png, 0);
		int offset = PNG_SIGNATURE.length + 4 + 4;
		writeInt(width, png, offset);
		offset += 4;
		writeInt(height, png, offset);
		offset += 9;
		writeCrc(png, offset - 13 - 4, offset);
		writeChunkHeader(IDAT, size - 4, png, pos);
		pos += 8;
		copyBytes(data, png, pos);
		int end = pos + data.length;
		writeCrc(png, end - data.length - 4, end);
		end += 4;
		copyBytes(iendChunk, png, end);
		return Image.createImage(png, 0, png.length);
	}

	private static void copyBytes(byte source[], byte dest[], int offset) {
		System.arraycopy(source, 0, dest, offset, source.length);
	}

	private static void writeChunkHeader(byte type[], int length, byte dest[], int offset) {
		writeInt(length, dest, offset);
		offset += 4;
		copyBytes(type, dest, offset);
	}

	// writes the CRC-32 of bytes [start, end) at end
	private static void writeCrc(byte data[], int start, int end) {
		int count = end - start;
		int index = start;
		int crc = -1;
		while (count-- != 0)
			crc = crcTable[(crc ^ data[index++]) & 0xff] ^ crc >>> 8;
		writeInt(~crc, data, end);
	}

	/**
	 * Writes big-endian, the byte order PNG uses for lengths and checksums.
	 */
	private static void writeInt(int value, byte dest[], int offset) {
		dest[offset++] = (byte) (value >>> 24);
		dest[offset++] = (byte) (value >> 16);
		dest[offset++] = (byte) (value >> 8);
		dest[offset] = (byte) value;
	}

	/**
	 * Builds the 256-entry table for the bitwise-reflected CRC-32 that writeCrc uses.
	 */
	private static void initCrcTable() {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 8; k > 0; k--) {
				if ((c & 1) == 1)
					c = c >>> 1 ^ 0xedb88320;
				else
					c >>>= 1;
			}

			crcTable[n] = c;
		}

	}

	public static final int min(int a, int b) {
		if (a < b)
			return a;
		else
			return b;
	}

	public static final int max(int a, int b) {
		if (a > b)
			return a;
		else
			return b;
	}

	// replaces a group's palette with a loaded file, or clears it when the link is -1
	private static void applyPalette(int group, byte[] palette) {
		// The search runs from the newest link backwards, so the latest link for a group wins; a
		// group without a link keeps its own palette.
		for (int i = paletteLinks.size() - 1; i >= 0; i--) {
			short[] link = (short[]) paletteLinks.elementAt(i);
			if (link[0] == group) {
				if (link[1] == -1) {
					for (int j = palette.length - 1; j >= 0; j--)
						palette[j] = 0;
					return;
				}
				System.arraycopy((byte[]) files[link[1]].elementAt(1), 0, palette, 0, palette.length);
				return;
			}
		}
	}

	/**
	 * Links made after a group has loaded take effect only when the group is rebuilt, and a file
	 * of -1 zeroes the palette instead.
	 */
	public static void linkPalette(int group, int file) {
		short[] link = new short[2];
		link[0] = (short) group;
		link[1] = (short) file;
		paletteLinks.addElement(link);
	}
}
