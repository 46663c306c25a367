import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.IntBinaryOperator;
import java.util.stream.IntStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the resource files the game reads into a folder, big-endian as
 * CE.ResourceManager and CE.TileMap read it. Placeholder content: plain values, short texts,
 * single-colour or transparent images.
 *
 * <pre>
 *   java tools/DataGen.java src/main/resources       the set the game needs to start, reach the
 *                                                    main menu and play the maps of MAPS
 * </pre>
 *
 * The world (see MAPS): a new game starts on the tutorial map 0 (a guide to talk to, bandits to
 * fight, an exit to map 1), map 1 leads on to the town map 3 (the activation merchant, the way to
 * the challenge hub 12 and back to map 0), the hub's master opens the dungeon list whose dungeons
 * 40-42, 45, 46 end in the scored arena fight on map 47.
 *
 * Notation of the comments: ARR = i16 count then the values (count 0 reads
 * as null), FIX(n) = exactly n values without a count.
 */
public class DataGen {
	// --- counts -------------------------------------------------------------------------------
	static final int UI_COUNT = 52;          // UI maps 0..51 (requestUi(n))
	static final int UI_CELLS = 32;          // cells per UI map (the drawing code wraps cell indices)
	static final int UI_PARTS = 12;          // parts per cell: BoxWidget uses 0..8, digits 0..9
	static final int GROUP_COUNT = 161;      // image groups 0..160 (GameMain clears images[160])
	static final int MAP_COUNT = 53;         // maps 0..52 (mapCount; resmapN.bin is written for the maps of MAPS)
	static final int MODEL_COUNT = 72;       // tile maps 0..71; tile map i is the model of class i
	static final int MODEL_ANIMS = 104;      // animations per model (Player2 uses up to dir + 96)
	static final int MODEL_FRAMES = 2;       // frames per animation
	static final int HERO_CLASS = 1;         // Player2 is Enemy kind 1
	static final int ENEMY_CLASS = 3;        // Enemy kind 3: melee fighter (TextUtil.updateCombat), respawns
	// Enemy kind 2: stands still and blocks the hero (bumping into it is talking). Only actors that can
	// be hit block (GameMain.findEnemyAt), so an NPC is set up from data-set-3 row VILLAGER, whose level
	// 255 makes it invulnerable (Enemy.setupFromId).
	static final int NPC_CLASS = 2;
	static final int TILE = 16;              // tile size in pixels
	// directions (GameMain.DIRECTIONS): 0 down, 1 right, 2 up, 3 left

	// --- image groups -------------------------------------------------------------------------
	static final int HERO_GROUP = 1;                 // indexed, palette from file 0 in the tutorial
	static final int UI_GROUP = 2;                   // one transparent 16x16 image for all UI parts
	static final int GROUND_GROUP = 3;               // floor, wall and exit tiles (headerInts 0, 1, 2)
	static final int ACTOR_GROUP = 4;                // enemy and NPC bodies
	static final int[] OVERLAY_GROUPS = { 38, 41, 44 }; // indexed, palettes from files 1..3

	// --- header strings (texts[], GameMain and UiManager) --------------------------------------
	// start, continue, settings, help, about, more games, exit
	static final String[] MENU = { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
			"\u5173\u4e8e", "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f" };

	/**
	 * A text's index in this array is its number, so entries must keep their places.
	 */
	static String[] texts() {
		return new String[] {
				/* 0 main menu, 7 items (GameMain.updateMenu cases 1..7) */ join(MENU),
				/* 1 in-game menu 8: save, load, settings, help, back to the title (items 0 and 4 act) */
				join("\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u8bbe\u7f6e",
						"\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"),
				/* 2 sound prompt, menu 3: off, loud, medium, quiet */
				join("\u5173\u95ed\u58f0\u97f3", "\u58f0\u97f3\u5927", "\u58f0\u97f3\u4e2d", "\u58f0\u97f3\u5c0f"),
				/* 3 help: the keys (wrapped; UiManager splits it into dialog lines) */
				join("\u65b9\u5411\u952e\u62162468\u952e\u79fb\u52a8", "5\u952e\u6216\u786e\u5b9a\u952e\u653b\u51fb", "*\u952e\u6682\u505c\u6e38\u620f",
						"\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355", "\u53f3\u8f6f\u952e\u8fd4\u56de"),
				/* 4 save slots: 2 empty, 3/4 slot names, 5 level, 7..14 prompts and results (updateSlots) */
				join("\u5b58\u6863", "\u8bfb\u6863", "\u7a7a\u5b58\u6863", "\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c",
						"\u7b49\u7ea7", "\u786e\u8ba4", "\u8986\u76d6\u5df2\u6709\u5b58\u6863\uff1f", "\u8bf7\u9009\u62e9\u8981\u8bfb\u53d6\u7684\u5b58\u6863",
						"\u8bf7\u9009\u62e9\u4fdd\u5b58\u4f4d\u7f6e", "\u8be5\u5b58\u6863\u4e3a\u7a7a", "\u8bfb\u53d6\u6210\u529f",
						"\u8bfb\u53d6\u5931\u8d25", "\u4fdd\u5b58\u6210\u529f", "\u4fdd\u5b58\u5931\u8d25"),
				/* 5 world-map cell names, one line per map */ join(java.util.stream.IntStream.range(0, MAP_COUNT)
						.mapToObj(DataGen::mapName).toArray(String[]::new)),
				/* 6 about: placeholder data made by DataGen */
				join("\u5360\u4f4d\u6570\u636e", "\u7531 tools/DataGen.java \u751f\u6210"),
				/* 7 exit prompt, yes, no; lines 3 and 4 mark finished and running missions */
				join("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", "\u662f", "\u5426", "[\u5b8c\u6210]", "[\u8fdb\u884c]"),
				/* 8 unused */ "-",
				/* 9 loading tips "practise combos N", 22 lines (tipIndex % 22) */
				numbered("\u63d0\u793a\uff1a\u591a\u7ec3\u4e60\u8fde\u62db ", 22),
				/* 10 script tips "note N", 20 lines (loadTipIndex 0..19) */ numbered("\u8bf4\u660e ", 20),
				/* 11 valid ground tiles per map, 3 digits each (GameMain.enterState 7) */ repeat("001002", MAP_COUNT),
				/* 12 unused */ "-",
				/* 13 challenge screen "dungeon N": lines 0..4 labels, 5.. page texts */ numbered("\u526f\u672c ", 21) };
	}

	static String join(String... lines) {
		return String.join("\n", lines);
	}

	// lines "<prefix>1" .. "<prefix>n" (no empty line: TextUtil.split stops at a leading separator)
	static String numbered(String prefix, int n) {
		String[] lines = new String[n];
		for (int i = 0; i < n; i++)
			lines[i] = prefix + (i + 1);
		return join(lines);
	}

	static String repeat(String line, int n) {
		String[] lines = new String[n];
		java.util.Arrays.fill(lines, line);
		return join(lines);
	}

	// --- data sets (resDataSets.bin): "name:S" string column, "name:I" int column ---------------
	static final String[][] SET_KEYS = {
			/* 0 magic stones, Item type 8 (Item case 8: keys 0-7, 9, 10 int, 8 name) */
			{ "level:I", "hp:I", "attack:I", "defence:I", "agility:I", "xp:I", "extra:I", "price:I", "name:S", "k9:I",
					"rank:I" },
			/* 1 skills (GameMain initItems, Player2: keys 1-4) */
			{ "name:S", "base:I", "perLevel:I", "ratio:I", "stun:I" },
			/* 2 Item type 7 (Item case 7: keys 1-4, 6 int, 0, 5 text) */
			{ "name:S", "kind:I", "hp:I", "mp:I", "price:I", "desc:S", "cooldown:I" },
			/* 3 enemies (Enemy.setupFromId keys 1-4, loadPropList keys 5-7 '/'-lists) */
			{ "name:S", "level:I", "speed:I", "sight:I", "respawn:I", "drops:S", "skills:S", "skillRates:S" },
			/* 4 missions (GameMain updateLoading: keys 0, 3-11, 18, 19 int, the others text; "0" = none) */
			{ "scene:I", "title:S", "desc:S", "needLevel:I", "type:I", "kind:I", "target:I", "count:I", "seconds:I",
					"receiver:I", "npc:I", "param:I", "dialog:S", "succEvent:S", "succMissions:S", "next:S", "fail:S",
					"script:S", "aid:I", "realLevel:I" },
			/* 5 equipment, Item types 0-5 (keys 9, 10 '/'-lists, 15 gem ids, 16 "index:value", 17 ranks) */
			{ "name:S", "category:I", "level:I", "k3:I", "k4:I", "vitality:I", "hp:I", "power:I", "damage:I", "list9:S",
					"list10:S", "k11:I", "k12:I", "k13:I", "desc:S", "gems:S", "bonus:S", "ranks:S", "k18:S" },
			/* 6 Item type 6, materials (keys 1, 3 int, 0, 2 text) */
			{ "name:S", "kind:I", "desc:S", "price:I" },
			/* 7 world-map cells (UiManager screen 4: keys 1, 2 position, 4 connections) */
			{ "name:S", "x:I", "y:I", "k3:I", "links:S" },
			/* 8 gems (Buffs.applyEffects: keys 1 effect type 1..16, 2 value, 3 intensity) */
			{ "name:S", "effect:I", "value:I", "intensity:I" } };
	// rows: 31 specialItems, 21 skills, 20 petItems, enemy types, 37 missions, 300 items,
	// 60 materialItems, 53 world-map cells, gems
	static final int[] SET_ROWS = { 31, 21, 20, 64, 37, 300, 60, 53, 32 };

	// data set 3 rows 0-3: the actors of the maps (their level is added to the hero's; 255 = level 0)
	static final int BANDIT = 0, GUARD = 1, FIGHTER = 2, VILLAGER = 3;
	static final String[] ENEMIES = { "\u5c71\u8d3c" /* bandit */, "\u526f\u672c\u5b88\u536b" /* dungeon guard */,
			"\u7ade\u6280\u6597\u58eb" /* arena fighter */, "\u6751\u6c11" /* villager (the NPCs) */ };
	// data set 4 rows the guide on map 0 gives: row 0 practise the combo (done by GameMain.raiseFlag(0)
	// when Player2 ends skill 1, three quick attacks), row 3 beat two bandits. Rows 0-2, 4, 5, 7, 33-35
	// are the game's flag missions; row 3 is raised by nothing.
	static final int COMBO_MISSION = 0, KILL_MISSION = 3;

	// world-map cells (data set 7, UiManager screen 4) of the written maps: {map, x, y}, x, y in 13-pixel
	// steps; links "direction:dots" (direction 0 up, 2 right, 4 down, 6 left)
	static final int[][] WORLD = { { 0, 2, 3 }, { 1, 5, 3 }, { 3, 8, 3 }, { 12, 8, 7 }, { 40, 5, 11 }, { 41, 8, 11 },
			{ 42, 11, 11 }, { 47, 11, 7 } };
	/**
	 * One entry per row of WORLD, in the same order, since both are read through world().
	 */
	static final String[] WORLD_LINKS = { "2:13", "2:13", "4:8", "4:8/2:13", "", "", "", "" };

	/**
	 * Returns the row of the map in WORLD and WORLD_LINKS, or -1 when the map has no world-map
	 * cell.
	 */
	static int world(int map) {
		for (int i = 0; i < WORLD.length; i++)
			if (WORLD[i][0] == map)
				return i;
		return -1;
	}

	/** The value of one data-set field: a String for an "S" key, an Integer for an "I" key. */
	static Object value(int set, int row, int key) {
		// The switch key is "set.name", such as "3.level"; keys with no case fall to the defaults
		// after the switch.
		String name = SET_KEYS[set][key].split(":")[0];
		switch (set + "." + name) {
		case "0.level": return 1 + row / 5;
		case "0.price": return 100;
		case "0.rank": return row % 4;
		case "0.name": return "\u9b54\u77f3" + row;
		case "1.name": return "\u6280\u80fd" + row;
		case "1.base": return 10;
		case "1.perLevel": return 5;
		case "1.ratio": return 100;
		case "1.stun": return 10;
		case "2.name": return "\u836f\u54c1" + row;
		case "2.kind": return row;
		case "2.hp": return 100;
		case "2.mp": return 50;
		case "2.price": return 20;
		case "2.desc": return "\u6062\u590d\u751f\u547d";
		case "2.cooldown": return 10;
		case "3.name": return row < ENEMIES.length ? ENEMIES[row] : "\u654c\u4eba" + row;
		// Written with writeInt, so 255 keeps its value.
		case "3.level": return row == VILLAGER ? 255 : 0;
		case "3.speed": return 2;
		case "3.sight": return 8;                    // x 10 pixels
		case "3.respawn": return row == BANDIT ? 5 : 0; // seconds until a dead one stands up (0 never)
		// Enemy action 4 drops by roll: gold, potion id, four equipment ids, magic stone id, material id,
		// two unused (one entry per rate of Enemy.buildDropRates; -1 drops nothing)
		case "3.drops": return "30/0/0/11/7/12/0/0/-1/-1";
		case "3.skills": return "0/6";               // TextUtil.stepScript: 0 attack (action 31), 6 pause
		case "3.skillRates": return "40/60";
		case "4.scene": return row == COMBO_MISSION || row == KILL_MISSION ? 0 : 12; // map whose NPCs give it
		case "4.title": return row == COMBO_MISSION ? "\u7ec3\u4e60\u8fde\u62db" : row == KILL_MISSION
				? "\u521d\u8bd5\u8eab\u624b" : "\u4efb\u52a1" + row;
		case "4.desc": return row == COMBO_MISSION ? "\u8fde\u63095\u952e\u65bd\u5c55\u8fde\u62db" : row == KILL_MISSION
				? "\u51fb\u8d25\u4e24\u4e2a\u5c71\u8d3c" : "\u4efb\u52a1\u8bf4\u660e" + row;
		// 7: done when the game raises the mission's flag; 3: kill enemies of class "target"; 1: done at once
		case "4.kind": return row == COMBO_MISSION ? 7 : row == KILL_MISSION ? 3 : 1;
		case "4.target": return row == KILL_MISSION ? ENEMY_CLASS : 0;
		case "4.count": return row == KILL_MISSION ? 2 : 1;
		case "4.needLevel": case "4.realLevel": return 1;
		case "4.seconds": return 60;
		case "4.dialog": return "\u4efb\u52a1\u5bf9\u767d" + row;
		case "5.name": return "\u88c5\u5907" + row;
		// Rows 0-6 get category 0, rows 7-10 category 2, and rows 11 and up category 1.
		case "5.category": return row < 7 ? 0 : row < 11 ? 2 : 1; // as GameMain.initItems
		case "5.level": return 1 + row / 10;
		case "5.vitality": case "5.damage": return 2;
		case "5.hp": return 20;
		case "5.power": return 5;
		case "5.desc": return "\u88c5\u5907\u8bf4\u660e";
		case "5.bonus": return "0:0";
		case "5.ranks": return "0/0/0";
		case "6.name": return "\u6750\u6599" + row;
		case "6.kind": return row;
		case "6.desc": return "\u6750\u6599\u8bf4\u660e";
		case "6.price": return 10;
		case "7.name": return mapName(row);
		case "7.x": return world(row) < 0 ? 0 : WORLD[world(row)][1]; // x 0 and y 0: no cell
		case "7.y": return world(row) < 0 ? 0 : WORLD[world(row)][2];
		case "7.links": return world(row) < 0 ? "" : WORLD_LINKS[world(row)];
		case "8.name": return "\u5b9d\u77f3" + row;
		case "8.effect": return 1 + row % 16;
		case "8.value": return 5;
		case "8.intensity": return 1;
		}
		// Magic stone row r puts 5 into stat key r % 6 + 1. Row 7 gives attack (key 2) 5 and every
		// other stat 0.
		if (set == 0 && key >= 1 && key <= 6)
			return row % 6 == key - 1 ? 5 : 0; // one stat per magic stone
		// An int key with no case is 0. A string key with no case is "" in sets 3 and 7 and "0"
		// elsewhere.
		if (SET_KEYS[set][key].endsWith(":I"))
			return 0;
		return set == 3 || set == 7 ? "" : "0"; // empty lists / "0" = none
	}

	// --- palettes (resFiles.bin files 0..3) and the default PLTE of the indexed groups ----------
	static final int[] FILE_COLOURS = { 0x3060E0, 0xE0C030, 0x30C060, 0xC040C0 };
	static final int PLTE_ENTRIES = 4;   // entries in a group's PLTE (a file must be at least as long)
	static final int FILE_ENTRIES = 16;  // entries in a palette file

	static byte[] palette(int base, int entries) {
		byte[] p = new byte[entries * 3];
		for (int i = 0; i < entries; i++) {
			// Entry 2 halves each channel of base, and the mask drops the bit shifted in from the
			// channel above: 0x3060E0 gives 0x183070. Entries 4 and up are greys, for example
			// 0x404040 for entry 4.
			int c = i == 0 ? 0 : i == 1 ? base : i == 2 ? (base >> 1) & 0x7f7f7f : i == 3 ? 0xffffff : 0x101010 * i;
			p[i * 3] = (byte) (c >> 16);
			p[i * 3 + 1] = (byte) (c >> 8);
			p[i * 3 + 2] = (byte) c;
		}
		return p;
	}

	// ==========================================================================================
	public static void main(String[] args) throws IOException {
		// Exits with code 2 unless the folder is the one and only argument.
		if (args.length != 1) {
			System.err.println("usage: java tools/DataGen.java <dir>");
			System.exit(2);
		}
		File dir = new File(args[0]);
		dir.mkdirs();
		writeFull(dir);
	}

	/** The set the game needs to start, reach the main menu and play the tutorial map 0. */
	static void writeFull(File dir) throws IOException {
		// The parts are written before the header, which needs their offsets.
		int[] uiOffsets = writeParts(dir, "resUI.bin", UI_COUNT, DataGen::uiMap);
		int[] setOffsets = writeParts(dir, "resDataSets.bin", SET_KEYS.length, DataGen::dataSet);
		int[] fileOffsets = writeParts(dir, "resFiles.bin", FILE_COLOURS.length, f -> {
			byte[] p = palette(FILE_COLOURS[f], FILE_ENTRIES);
			Out file = new Out();
			// 16 entries of 3 bytes: a length of 48, then 48 bytes.
			file.writeShort(p.length);         // i16 len; len bytes
			file.write(p);
			return file.toBytes();
		});

		for (int i = 0; i < MODEL_COUNT; i++)
			write(dir, i + ".h", model(i));
		for (MapDef m : MAPS)
			write(dir, "resmap" + m.id() + ".bin", map(m));
		writeImageGroups(dir);
		write(dir, "recommand.png", png(96, 48, 2, (x, y) -> x < 48 ? (x + y) % 12 < 6 ? 0xE04040 : 0xFFE060
				: (x + y) % 12 < 6 ? 0x4060E0 : 0xFFFFFF));

		// Each group is {unused, image count}. The counts of GROUND_GROUP (3) and ACTOR_GROUP (2)
		// must match the images writeImageGroups writes for them.
		int[] groups = new int[GROUP_COUNT * 2];
		for (int g = 0; g < GROUP_COUNT; g++)
			groups[g * 2 + 1] = g == GROUND_GROUP ? 3 : g == ACTOR_GROUP ? 2 : 1;
		int[] maps = IntStream.range(0, MAP_COUNT).toArray();
		int[] models = IntStream.range(0, MODEL_COUNT).toArray();
		// global script: trigger 0 of NPC 0 (new game) changes to map 0, tile (3, 12), action 0,
		// facing right (1), move state 2
		int newGame = changeMapOp(0, 3, 12, 0, 1, 2);
		// newGame = 4 << 19 | 13 << 12 | 1 << 5 | 1 << 3 | 2 = 2150442. Its info op(0, 0, 1) = 1
		// gives trigger 0 and opcode 1.
		write(dir, "res.png", header(setOffsets, fileOffsets, groups, uiOffsets, maps, models, texts(),
				new int[] { newGame }, new int[] { op(0, 0, 1) },
				new int[] { -6, -6, 6, 6,                 // rectangle 0: the body box (frame 0 of a model)
						-26, -26, 26, 26,                 // rectangle 1: the reach of an enemy's attack frame
						-34, -34, 34, 34,                 // rectangle 2: the reach of the hero's attack frame
						-10, -10, 10, 10 },               // rectangle 3: an NPC's body box
				new int[] { 0 },                          // uiLinks: UI 0 cell 0 (no part is linked)
				new int[] { imageId(GROUND_GROUP, 0), imageId(GROUND_GROUP, 1), imageId(GROUND_GROUP, 2) }));
	}

	interface Part {
		byte[] make(int i) throws IOException;
	}

	/** writes parts 0 to count - 1 one after another as the file name; returns where each starts */
	static int[] writeParts(File dir, String name, int count, Part part) throws IOException {
		Out o = new Out();
		int[] offsets = new int[count];
		for (int i = 0; i < count; i++) {
			// Each offset is the size written so far: parts of 10 and 6 bytes give offsets 0 and
			// 10.
			offsets[i] = o.size();
			o.write(part.make(i));
		}
		write(dir, name, o);
		return offsets;
	}

	// --- res.png: the binary header (ResourceManager.loadHeader) -------------------------------
	static Out header(int[] sets, int[] files, int[] groups, int[] uis, int[] maps, int[] tileMaps, String[] texts,
			int[] values, int[] valueInfo, int[] rectangles, int[] uiLinks, int[] groundIds) throws IOException {
		Out o = new Out();
		// 7 << 24 = 0x07000000, with the count of index tables in the top byte.
		o.writeInt(7 << 24);                         // i32 tableInfo: 7 index tables
		o.writeShort(0);
		o.intArr();                                  // [0] unused
		o.intArr(sets);                              // [1] data-set offsets in resDataSets.bin
		o.intArr(files);                             // [2] file offsets in resFiles.bin
		o.intArr(groups);                            // [3] image groups {x (unused), image count}
		o.intArr(uis);                               // [4] UI-map offsets in resUI.bin
		o.intArr(maps);                              // [5] one entry per map
		o.intArr(tileMaps);                          // [6] one entry per tile map
		o.writeUTF("DataGen");                       // utf, ignored
		o.writeShort(texts.length);                  // ARR<utf> texts
		for (String t : texts)
			o.writeUTF(t);
		// One count covers both fixed arrays, so values and valueInfo must have the same length.
		o.writeShort(values.length);                 // i16 n; FIX<i32>(n) values; FIX<i16>(n) infos
		o.ints(values);
		o.shorts(valueInfo);
		o.shortArr(rectangles);                      // ARR<i16> rectCoords, 4 per rectangle
		o.shortArr(uiLinks);                         // ARR<i16> uiLinks (ui << 8 | cell)
		o.intArr(groundIds);                         // ARR<i32> headerInts: ground-tile image ids
		return o;
	}

	// script op header: trigger (bits 12-15), required NPC state (8-11, 0 = any), opcode (0-7)
	static int op(int trigger, int state, int opcode) {
		// Trigger and state have 4 bits each, the opcode 8. op(4, 1, 5) = 0x4105, which writeShort
		// keeps whole as long as triggers stay below 8.
		return trigger << 12 | state << 8 | opcode;
	}

	// operand of opcode 0, subtitle (Story.showMessage): mode 0 dialogue box, string index, style 1 = the
	// speaking NPC turns to the hero
	static int sayOp(int mode, int string, int style) {
		// Mode has 4 bits, the string index 7 (at most 128 strings per table) and style 3.
		return mode << 28 | string << 21 | style << 18;
	}

	// operand of opcode 1, change map (Story.runOpcodes case 1 -> GameMain.changeMap)
	static int changeMapOp(int map, int x, int y, int action, int direction, int moveState) {
		// The map has 6 bits (0..63). x + 1 and y + 1 have 7 bits each, so x and y go up to 126.
		// Action + 1 has 7 bits, direction 2 and move state 3.
		return map << 26 | (x + 1) << 19 | (y + 1) << 12 | (action + 1) << 5 | direction << 3 | moveState;
	}

	// operand of opcode 3, set the state of NPC number npc of a map (Story.cellValue)
	static int cellOp(int map, int npc, int state) {
		// npc has 8 bits and state 4, so cellOp(0, 1, 2) = 0x12.
		return map << 12 | npc << 4 | state;
	}

	// operand of opcode 5, action (Story.runOpcodes case 5): type 0 set up the enemy (actor id, data-set-3
	// row a1, action a2, direction delay), 8 give item a1 of type a2, 0xB equip item a1 of type a2,
	// 0xD activation charge (a1 = NPC number switched off when unpaid), 0xF reward a2 (1 experience,
	// 2 souls: delay x 10)
	static int actionOp(int type, int actor, int a1, int a2, int delay) {
		// Actor, a1 + 1 and a2 + 1 have 7 bits each, and delay 7. A type of 8 or more makes the
		// int negative, and writeInt still writes the same 32 bits.
		return type << 28 | actor << 21 | (a1 + 1) << 14 | (a2 + 1) << 7 | delay;
	}

	// operand of opcode 10, Story.applyState(code, p1, p2, p3, p4): code 0 accept mission p1 in state p2;
	// code 10 with p2 0 opens the dungeon list, with p2 1 and p4 0 starts the arena fight (map 47);
	// code 12 plays the swirl (GameMain console 0)
	static int applyOp(int code, int p1, int p2, int p3, int p4) {
		// Code has 4 bits; p1 to p4 have 7 bits each (0..127).
		return code << 28 | p1 << 21 | p2 << 14 | p3 << 7 | p4;
	}

	// --- resUI.bin: one UI map, TileMap format 0 ------------------------------------------------
	static byte[] uiMap(int ui) throws IOException {
		Out o = new Out();
		o.intArr(imageId(UI_GROUP, 0));              // i16 nImg; FIX<i32> imageIds
		// text labels (DrawablePart type 1): the main menu (UI 0, cell = menuIndex) and the title (13)
		String[] labels = ui == 0 ? MENU : ui == 13 ? new String[] { "\u6e38\u620f\u6807\u9898" /* game title */ } : new String[0];
		// Each label is written twice: object i plain and object labels.length + i highlighted.
		o.writeShort(labels.length * 2);             // i16 nObj: each label plain, then highlighted
		for (int lit = 0; lit < 2; lit++)
			for (int i = 0; i < labels.length; i++) {
				o.writeByte(1);                      // type 1: FIX<i16>(2) xy, i32 colour, utf text
				o.shorts(-40, -80 + 24 * i);
				o.writeInt(lit == 1 ? 0xFFE060 : 0xFFFFFF);
				o.writeUTF(labels[i]);
			}
		// A UI without labels still gets one list, which has flags 0 and no children.
		int lists = Math.max(1, labels.length);      // one list per label: label i highlighted
		o.writeShort(lists);
		for (int l = 0; l < lists; l++) {
			o.writeShort(UI_PARTS);                  // i16 k; FIX<i32>(k) parts: image 0 at (0, 0)
			for (int p = 0; p < UI_PARTS; p++)
				o.ints(word(0, 0, 0));
			o.writeByte(labels.length > 0 ? 2 : 0);  // flags: 2 = child references follow
			if (labels.length > 0) {
				int[] children = new int[labels.length];
				for (int i = 0; i < labels.length; i++)
					children[i] = word(i == l ? labels.length + i : i, 0, 0);
				o.intArr(children);
			}
		}
		// ARR<i32> cells: cell c shows list c % lists; the damage numbers (UI 24, 39) run one cell per
		// frame of ActorSprite.digitFrames (18)
		int[] cells = new int[ui == 24 || ui == 39 ? 18 : UI_CELLS];
		for (int c = 0; c < cells.length; c++)
			cells[c] = word(c % lists, 0, 0);
		o.intArr(cells);
		return o.toBytes();
	}

	// --- <i>.h: the model of class i, TileMap format 1 -------------------------------------------
	static Out model(int cls) throws IOException {
		Out o = new Out();
		boolean hero = cls == HERO_CLASS;
		if (hero)                                    // i16 nImg; FIX<i32> imageIds
			o.intArr(imageId(HERO_GROUP, 0), imageId(OVERLAY_GROUPS[0], 0), imageId(OVERLAY_GROUPS[1], 0),
					imageId(OVERLAY_GROUPS[2], 0));
		else if (cls == ENEMY_CLASS || cls == NPC_CLASS)
			o.intArr(imageId(ACTOR_GROUP, cls == ENEMY_CLASS ? 0 : 1));
		else
			o.intArr(imageId(UI_GROUP, 0));   // other classes: transparent
		o.writeShort(MODEL_FRAMES);                  // lists (frames)
		for (int f = 0; f < MODEL_FRAMES; f++) {
			if (hero)                                // body, head and two hands; the body bobs
				o.intArr(word(0, 0, -4 - f), word(1, 0, -16 - f), word(2, -8, -2), word(3, 8, -2));
			else
				o.intArr(word(0, 0, -8 - f));
			o.writeByte(0x11);                       // flags: part type 1 (frame duration), rectangles
			// ARR<i16> rectangle indices: frame 0 the body box (Enemy.collidesWith reads anim 0 frame 0),
			// frame 1 the reach (Enemy.checkCollisions hits once per box of the frame it attacks in); the
			// hero reaches further than the enemies, who strike from up to 29 pixels (TextUtil.updateCombat);
			// an NPC's body is wider, so that the hero walking past a tile's middle still bumps into it
			o.shortArr(f == 0 ? cls == NPC_CLASS ? 3 : 0 : hero ? 2 : 1);
		}
		// The class takes bits 4-10, enough for class 71. Class 3 gives 2 | 48 | 8192 = 8242.
		o.writeInt(2 | cls << 4 | 4 << 11);          // model word: speed 2, class, step 4
		o.writeShort(MODEL_ANIMS);                   // i16 nAnims; ARR<i32> frames each
		// Every animation gets the same frames 0 and 1 at offset (0, 0).
		for (int a = 0; a < MODEL_ANIMS; a++) {
			int[] frames = new int[MODEL_FRAMES];
			for (int f = 0; f < MODEL_FRAMES; f++)
				frames[f] = word(f, 0, 0);
			o.intArr(frames);
		}
		return o;
	}

	// --- resmap<N>.bin: the maps ----------------------------------------------------------------
	// A map is drawn as rows of tiles: '#' wall, '.' floor; any other character is explained by the
	// map's legend "c model npc, ...": an actor of that model standing on a tile of NPC number npc, or
	// with model 0 a trigger tile of NPC number npc (drawn as exit ground). The actor's class (its model
	// word) decides its kind: ENEMY_CLASS fights, NPC_CLASS stands. NPC number n runs script table n of
	// the map; table 0 is the map script.
	//
	// Script ops (Story.runOpcodes) run in order when their trigger fires and the NPC is in the required
	// state (0 any; every NPC starts in state 1). Triggers: 1 the map is entered (NPC tables run while it
	// loads, before it shows; the map script runs in the game), 2 the NPC's actor died, 4 the hero bumps
	// into the NPC (talking), 7 the confirm key next to the NPC, 5 the hero walks onto the NPC's trigger
	// tile.
	static final String GUIDE = "\u5411\u5bfc:";    // "guide:" (the speaker of a dialogue page)

	record MapDef(int id, String name, String[] rows, String legend, Script... scripts) {}

	static final MapDef[] MAPS = { tutorial(), escort(), town(), hub(), dungeon(40), dungeon(41), dungeon(42), dungeon(45),
			dungeon(46), arena() };

	/** Map 0, the first map of a new game (the hero starts at (3, 12) facing right, see header()). */
	static MapDef tutorial() {
		// The state 1 ops run in order on the first talk and end by setting state 2, so the state
		// 2 ops need a second talk.
		Script guide = npc()
				.say(4, 1, GUIDE + "\u6b22\u8fce\uff01\u65b9\u5411\u952e\u79fb\u52a8\uff0c5\u952e\u653b\u51fb\u3002", // welcome, keys
						GUIDE + "\u53bb\u6253\u8d25\u4e24\u4e2a\u5c71\u8d3c\uff0c\u518d\u627e\u6211\u8bf4\u8bdd\u3002") // beat two bandits
				.op(4, 1, 10, applyOp(0, COMBO_MISSION, 1, 0, 0)) // accept the missions (state 1 = running)
				.op(4, 1, 10, applyOp(0, KILL_MISSION, 1, 0, 0))
				.op(4, 1, 5, actionOp(8, 0, 0, 7, 0))             // gifts: potion 0 (type 7) twice,
				.op(4, 1, 5, actionOp(8, 0, 0, 7, 0))
				.op(4, 1, 5, actionOp(8, 0, 0, 0, 0))             // weapon 0 (type 0), equipped,
				.op(4, 1, 5, actionOp(0xB, 0, 0, 0, 0))
				.op(4, 1, 5, actionOp(8, 0, 11, 1, 0))            // armour 11 (type 1) in the bag,
				.op(4, 1, 5, actionOp(8, 0, 0, 8, 0))             // magic stone 0 (type 8),
				.op(4, 1, 5, actionOp(8, 0, 0, 6, 0))             // material 0 (type 6) twice,
				.op(4, 1, 5, actionOp(8, 0, 0, 6, 0))
				.op(4, 1, 5, actionOp(0xF, 0, 0, 2, 30))          // 300 souls
				.op(4, 1, 3, cellOp(0, 1, 2))                     // the guide's state becomes 2
				.say(4, 2, GUIDE + "\u51c6\u5907\u597d\u4e86\u5417\uff1f", GUIDE + "\u6211\u4eec\u51fa\u53d1\uff01") // ready? let's go
				.op(4, 2, 1, changeMapOp(1, 2, 5, 0, 1, 2));      // to map 1
		// NPC numbers 1, 2 and 3 of the legend select the guide, enemies(BANDIT) and the exit, the
		// tables after the map script.
		return new MapDef(0, "\u6559\u5b66\u5173\u5361" /* tutorial */, new String[] {
				"####################",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..............E...#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#.....G............#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#.........E........#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#................XX#",
				"#................XX#",
				"####################" },
				"G " + NPC_CLASS + " 1, E " + ENEMY_CLASS + " 2, X 0 3",
				new Script().op(1, 0, 5, actionOp(5, 0, 1, 1, 0)) // the HUD: status and rage bar,
						.op(1, 0, 5, actionOp(5, 0, 1, 2, 0)),     // energy bar (GameMain.drawHud)
				guide, enemies(BANDIT), exit(changeMapOp(1, 2, 5, 0, 1, 2)));
	}

	/** Map 1: GameMain.isEndMode, the hero cannot walk there; its map script leads on to the town. */
	static MapDef escort() {
		// The map script runs these ops in order when map 1 is entered, ending with the change to
		// map 3.
		Script entry = new Script()
				.op(1, 0, 10, applyOp(12, 0, 0, 0, 0))           // the swirl intro (GameMain console 0)
				.say(1, 0, GUIDE + "\u8fd9\u91cc\u662f\u62a4\u9001\u4e4b\u8def\u3002", // this is the escort road
						GUIDE + "\u5148\u53bb\u5c0f\u9547\u6574\u987f\u4e00\u4e0b\u3002") // first to the town
				.op(1, 0, 1, changeMapOp(3, 2, 8, 0, 1, 2));
		return new MapDef(1, "\u62a4\u9001" /* escort */, new String[] {
				"############",
				"#..........#",
				"#..........#",
				"#..........#",
				"#..........#",
				"#..........#",
				"#..........#",
				"#..........#",
				"#..........#",
				"############" }, "", entry);
	}

	/** Map 3, the town, without enemies: the in-game menus open here (not on maps 0, 1, 38). */
	static MapDef town() {
		String merchant = "\u5546\u4eba:", envoy = "\u4f7f\u8005:";
		Script activation = npc()
				.say(4, 0, merchant + "\u6fc0\u6d3b\u6e38\u620f\u53ef\u83b7\u8d60\u5b9d\u77f3\u3002", // activate: a gem
						merchant + "\u8981\u6fc0\u6d3b\u5417\uff1f")
				.op(4, 0, 5, actionOp(0xD, 0, 1, 0, 0));          // activation charge; unpaid: NPC 1 off
		Script toHub = npc()
				.say(4, 0, envoy + "\u526f\u672c\u5165\u53e3\u5c31\u5728\u524d\u65b9\u3002") // the dungeons are ahead
				.op(4, 0, 1, changeMapOp(12, 10, 12, 0, 2, 2));
		return new MapDef(3, "\u5c0f\u9547" /* town */, new String[] {
				"####################",
				"#..................#",
				"#..A...........C...#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"X..................#",
				"X..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"####################" },
				"A " + NPC_CLASS + " 1, C " + NPC_CLASS + " 2, X 0 3",
				new Script(), activation, toHub, exit(changeMapOp(0, 16, 20, 0, 3, 2)));
	}

	/** Map 12, the challenge hub (GameMain returns here at (10, 10) after a challenge). */
	static MapDef hub() {
		Script master = npc()
				.say(4, 0, "\u526f\u672c\u4f7f\u8005:\u9009\u62e9\u8981\u6311\u6218\u7684\u526f\u672c\u3002") // choose a dungeon
				.op(4, 0, 10, applyOp(10, 0, 0, 0, 0));           // UiManager screen 12, the dungeon list
		return new MapDef(12, "\u526f\u672c\u5165\u53e3" /* dungeon gate */, new String[] {
				"####################",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#.........M........#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#..................#",
				"#########XX#########" },
				"M " + NPC_CLASS + " 1, X 0 2", new Script(), master, exit(changeMapOp(3, 15, 4, 0, 0, 2)));
	}

	/**
	 * Challenge maps 40-42, 45, 46 (GameMain starts dungeon 0-4 at (3, 10), (14, 17), (10, 20), (5, 97),
	 * (2, 98): the last two are 100 rows tall): guards to beat in the north, out of sight of the starts
	 * (80 pixels); the east strip ends the run and starts the timed arena fight that is scored
	 * (Story.applyState 10).
	 */
	static MapDef dungeon(int id) {
		// Maps 40-42 get 24 rows and maps 45 and 46 get 100, so the starts at rows 97 and 98 fall
		// inside.
		String[] rows = new String[id < 45 ? 24 : 100];
		rows[0] = rows[rows.length - 1] = "########################";
		for (int r = 1; r < rows.length - 1; r++)
			rows[r] = r == 2 ? "#.....E.....E.....E...X#" : "#.....................X#";
		// The names run 40 to 1, 41 to 2, 42 to 3, 45 to 4 and 46 to 5. Trigger 5 on the strip
		// runs applyOp code 10 with p2 1 and p4 0, which starts the arena fight.
		return new MapDef(id, "\u526f\u672c" + (id < 45 ? id - 39 : id - 41) /* dungeon n */, rows,
				"E " + ENEMY_CLASS + " 1, X 0 2", new Script(), enemies(GUARD),
				new Script().op(5, 0, 10, applyOp(10, 0, 1, 0, 0))); // startCombat, to map 47
	}

	/**
	 * Map 47, the arena (the hero arrives at (8, 10)): 30 seconds, then scored (time, kills) and back to
	 * map 12. Its two fighters stand out of sight: the player chooses to fight them; the hero's death
	 * fails the challenge.
	 */
	static MapDef arena() {
		return new MapDef(47, "\u7ade\u6280\u573a" /* arena */, new String[] {
				"##################",
				"#................#",
				"#...E.......E....#",
				"#................#",
				"#................#",
				"#................#",
				"#................#",
				"#................#",
				"#................#",
				"#................#",
				"#................#",
				"#................#",
				"#................#",
				"#................#",
				"#................#",
				"##################" }, "E " + ENEMY_CLASS + " 1", new Script(), enemies(FIGHTER));
	}

	/** The start of an NPC's table: set up as a villager (actor id 3, facing down) on entering the map. */
	static Script npc() {
		// Trigger 1 sets up actor id 3 from data-set-3 row VILLAGER, with action 0 and delay 0.
		return new Script().op(1, 0, 5, actionOp(0, 3, VILLAGER, 0, 0));
	}

	/** The table of enemies of data-set-3 row: set up on entering the map; 40 experience for each kill. */
	static Script enemies(int row) {
		// Trigger 2 (the actor died) pays reward 1 with delay 4, which is 4 x 10 = 40 experience.
		return new Script()
				.op(1, 0, 5, actionOp(0, 2, row, 0, 3))          // actor id 2, the row, standing, facing left
				.op(2, 0, 5, actionOp(0xF, 0, 0, 1, 4));         // reward 1: experience 4 x 10
	}

	/** The table of an exit tile: the op when the hero walks onto it. */
	static Script exit(int changeMap) {
		return new Script().op(5, 0, 1, changeMap);
	}

	static String mapName(int id) {
		for (MapDef m : MAPS)
			if (m.id() == id)
				return m.name();
		// Maps not in MAPS get a generated name.
		return "\u533a\u57df" + (id + 1);          // "area n"
	}

	/** classTable[1] of every map: the hero first, then every other model (the game looks classes up). */
	static int[] actorModels() {
		int[] models = new int[MODEL_COUNT];
		// The hero is at index 0, then the other classes in order: class 0 at 1, and class c > 1
		// at c. With the +1 of the actor layer, ENEMY_CLASS 3 is stored as 4 and NPC_CLASS 2 as 3.
		models[0] = HERO_CLASS;
		for (int i = 0, n = 1; i < MODEL_COUNT; i++)
			if (i != HERO_CLASS)
				models[n++] = i;
		return models;
	}

	static Out map(MapDef m) throws IOException {
		int h = m.rows().length, w = m.rows()[0].length();
		for (String row : m.rows())
			if (row.length() != w)
				throw new IllegalArgumentException("map " + m.id() + ": rows of different lengths");
		java.util.Map<Character, int[]> legend = new java.util.HashMap<>();
		// Legend entries are split on a comma plus spaces, and their fields on single spaces; an
		// empty legend gives no entries.
		for (String entry : m.legend().split(",\\s*"))
			if (!entry.isEmpty()) {
				String[] f = entry.split(" ");
				legend.put(f[0].charAt(0), new int[] { Integer.parseInt(f[1]), Integer.parseInt(f[2]) });
			}
		int[] models = actorModels();
		byte[][] ground = new byte[h][w], actors = new byte[h][w], npcs = new byte[h][w], walls = new byte[h][w];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				char c = m.rows()[y].charAt(x);
				int[] thing = legend.get(c);
				// Ground codes are 2 for a wall, 3 for an exit (a model 0 tile) and 1 for
				// everything else, so actors stand on floor.
				ground[y][x] = (byte) (c == '#' ? 2 : thing != null && thing[0] == 0 ? 3 : 1);
				walls[y][x] = (byte) (c == '#' ? 0x0F : 0);
				if (thing != null) {
					// 0 in the actor layer means no actor, so a class is stored as its
					// classTable[1] index plus one. Model 0 marks a trigger tile and leaves the
					// actor layer empty.
					actors[y][x] = (byte) (thing[0] == 0 ? 0 : indexOf(models, thing[0]) + 1);
					npcs[y][x] = (byte) thing[1];
				}
			}
		Out o = new Out();
		o.writeUTF(m.name());
		o.writeShort(1);                             // image groups the map uses: ground 0, 1, 2
		o.shorts(GROUND_GROUP, 3, 0, 1, 2);
		// Table 0 is written here on its own; the count of tables written later excludes it.
		m.scripts()[0].write(o);                     // script table 0, the map script
		o.write(orthogonal());
		o.writeShort(3);                             // mapShorts: ground code c -> headerInts[c - 1]
		o.shorts(0, 1, 2);
		o.writeShort(0);                             // classTable[0]: scene-object models (none)
		o.shortArr(models);                          // classTable[1]: actor models, [0] = hero
		o.writeShort(m.scripts().length - 1);        // per-NPC script tables 1..
		for (int i = 1; i < m.scripts().length; i++)
			m.scripts()[i].write(o);
		// Width and height are single bytes, so a map has at most 255 tiles each way.
		o.writeByte(w);
		o.writeByte(h);
		o.writeByte(4);                              // layers: u8 data type 0 (bytes), u8 kind, u8 id bits
		layer(o, 0, 0, ground);                      // kind 0 ground codes: 1 floor, 2 wall, 3 exit
		layer(o, 2, 7, actors);                      // kind 2 actors: classTable[1] index + 1
		layer(o, 3, 0, npcs);                        // kind 3 NPC numbers (script tables)
		layer(o, 4, 0, walls);                       // kind 4 collision: wall = all four corners
		return o;
	}

	static void layer(Out o, int kind, int idBits, byte[][] cells) throws IOException {
		o.write(new byte[] { 0, (byte) kind, (byte) idBits });
		// The rows follow the three type bytes top to bottom, w bytes each.
		for (byte[] row : cells)
			o.write(row);
	}

	static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++)
			if (values[i] == value)
				return i;
		throw new IllegalArgumentException("no model " + value);
	}

	/** A script table: its strings and its ops (i16 header, i32 operand) in order. */
	static final class Script {
		final java.util.List<String> strings = new java.util.ArrayList<>();
		final java.util.List<int[]> ops = new java.util.ArrayList<>();

		Script op(int trigger, int state, int opcode, int operand) {
			ops.add(new int[] { DataGen.op(trigger, state, opcode), operand });
			return this;
		}

		/** opcode 0: one dialogue box per page ("speaker:text"), typed out, paged with confirm */
		Script say(int trigger, int state, String... pages) {
			// The pages become one string joined by newlines, and the op refers to it by its index
			// in this table.
			strings.add(join(pages));
			return op(trigger, state, 0, sayOp(0, strings.size() - 1, 1));
		}

		void write(Out o) throws IOException {
			o.writeShort(strings.size());            // ARR<utf> strings; i16 n; FIX<i32>(n); FIX<i16>(n)
			for (String s : strings)
				o.writeUTF(s);
			o.writeShort(ops.size());
			// All operands come before all headers, as the reader takes FIX<i32>(n) then
			// FIX<i16>(n).
			for (int[] op : ops)
				o.writeInt(op[1]);
			for (int[] op : ops)
				o.writeShort(op[0]);
		}
	}

	// mapInfo: [0] projection 0 orthogonal, [6] = [8] tile steps, [10], [11] tile width, height
	static byte[] orthogonal() {
		return new byte[] { 0, 0, 0, 0, 0, 0, TILE, 0, TILE, 0, TILE, TILE };
	}

	// --- resDataSets.bin: one data set ----------------------------------------------------------
	static byte[] dataSet(int set) throws IOException {
		String[] keys = SET_KEYS[set];
		Out o = new Out();
		o.writeShort(keys.length);                   // i16 nKeys; i16 nRows
		o.writeShort(SET_ROWS[set]);
		int strings = 0, ints = 0;
		int[] entries = new int[keys.length];
		for (int k = 0; k < keys.length; k++) {
			o.writeUTF(keys[k].split(":")[0]);       // FIX<utf>(nKeys) keys
			// entry: kind 0 string / 1 int (bits 0-7), slot (8-15), shift 0, 32 bits (24-31)
			entries[k] = keys[k].endsWith(":S") ? strings++ << 8 : 32 << 24 | ints++ << 8 | 1;
		}
		o.ints(entries);                             // FIX<i32>(nKeys) entries
		o.shorts(strings, ints);                     // i16 nStr; i16 nInt; then the rows
		for (int row = 0; row < SET_ROWS[set]; row++) {
			// Each row writes its string columns first, then its int columns, each group in key
			// order.
			for (int k = 0; k < keys.length; k++)
				if (keys[k].endsWith(":S"))
					o.writeUTF((String) value(set, row, k));
			for (int k = 0; k < keys.length; k++)
				if (keys[k].endsWith(":I"))
					o.writeInt((Integer) value(set, row, k));
		}
		return o.toBytes();
	}

	// --- <g>.ccp: image groups -------------------------------------------------------------------
	static void writeImageGroups(File dir) throws IOException {
		// Index 0 is fully transparent and indices 1-3 are opaque, for the indexed groups.
		byte[] alpha = { 0, (byte) 255, (byte) 255, (byte) 255 };   // index 0 transparent
		write(dir, HERO_GROUP + ".ccp", imageGroup(palette(0xE03030, PLTE_ENTRIES), alpha, 3,
				img(16, 24, (x, y) -> x == 0 || y == 0 || x == 15 || y == 23 ? 2 : 1)));
		for (int g : OVERLAY_GROUPS)
			write(dir, g + ".ccp", imageGroup(palette(0x808080, PLTE_ENTRIES), alpha, 3,
					img(8, 8, (x, y) -> x == 0 || y == 0 || x == 7 || y == 7 ? 2 : 1)));
		write(dir, UI_GROUP + ".ccp", imageGroup(null, null, 6, img(16, 16, (x, y) -> 0)));
		write(dir, GROUND_GROUP + ".ccp", imageGroup(null, null, 2,
				img(TILE, TILE, (x, y) -> x == TILE - 1 || y == TILE - 1 ? 0x2E4C22 : 0x3A5F2A),
				img(TILE, TILE, (x, y) -> x == TILE - 1 || y == TILE - 1 ? 0x505050 : 0x808080),
				img(TILE, TILE, (x, y) -> (x + y) % 4 < 2 ? 0x3050C0 : 0x80A0F0)));    // exit
		write(dir, ACTOR_GROUP + ".ccp", imageGroup(null, null, 6, actor(0xC03020), actor(0x30A040)));
	}

	// a 16x24 body with a dark outline, transparent around it (0xRRGGBBAA)
	static Img actor(int colour) {
		return img(16, 24, (x, y) -> x < 2 || x > 13 || y < 1 ? 0 : x == 2 || x == 13 || y == 1 || y == 23
				? 0x202020FF : colour << 8 | 0xFF);
	}

	record Img(int w, int h, IntBinaryOperator px) {}

	static Img img(int w, int h, IntBinaryOperator px) {
		return new Img(w, h, px);
	}

	/**
	 * u8 flags (1 PLTE, 2 tRNS); FIX<i16>(n) sizes (4 + IDAT length); [i32 len + PLTE]; u8 bit
	 * depth; u8 colour type; [i32 len + tRNS]; n x {i16 w; i16 h; zlib IDAT bytes}.
	 */
	static Out imageGroup(byte[] plte, byte[] trns, int colourType, Img... images) throws IOException {
		byte[][] idat = new byte[images.length][];
		for (int i = 0; i < images.length; i++)
			idat[i] = idat(images[i].w(), images[i].h(), channels(colourType), images[i].px());
		Out o = new Out();
		// Flag bit 1 means a PLTE follows; bit 2 means a tRNS follows.
		o.writeByte((plte != null ? 1 : 0) | (trns != null ? 2 : 0));
		for (byte[] d : idat)
			o.writeShort(4 + d.length);
		if (plte != null) {
			o.writeInt(plte.length);
			o.write(plte);
		}
		o.writeByte(8);
		o.writeByte(colourType);
		if (trns != null) {
			o.writeInt(trns.length);
			o.write(trns);
		}
		for (int i = 0; i < images.length; i++) {
			o.shorts(images[i].w(), images[i].h());
			o.write(idat[i]);
		}
		return o;
	}

	static int channels(int colourType) {
		// PNG colour type 2 (RGB) has 3 samples per pixel, 6 (RGBA) has 4 and 4 (grey with alpha)
		// has 2. Types 3 (indexed) and 0 (grey) have one sample each.
		return colourType == 2 ? 3 : colourType == 6 ? 4 : colourType == 4 ? 2 : 1;
	}

	// zlib-compressed scanlines (filter 0); px gives the index, 0xRRGGBB or 0xRRGGBBAA
	static byte[] idat(int w, int h, int channels, IntBinaryOperator px) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			// Each scanline starts with filter byte 0.
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int v = px.applyAsInt(x, y);
				// Channels are written most significant first: with 4 channels, 0xRRGGBBAA gives
				// R, G, B, A; with 1 channel the index is written itself. write keeps only the low
				// 8 bits.
				for (int c = channels - 1; c >= 0; c--)
					raw.write(v >> (8 * c));
			}
		}
		// A Deflater made without nowrap gives zlib data, header and checksum included, which is
		// the form IDAT holds.
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// deflate may fill buf several times, so the loop runs until all input is out.
		while (!deflater.finished())
			z.write(buf, 0, deflater.deflate(buf));
		return z.toByteArray();
	}

	/** A complete PNG (recommand.png, read with Image.createImage). */
	static Out png(int w, int h, int colourType, IntBinaryOperator px) throws IOException {
		Out o = new Out();
		o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		Out ihdr = new Out();
		ihdr.writeInt(w);
		ihdr.writeInt(h);
		// Bit depth 8 and the colour type, then the compression, filter and interlace methods, all
		// 0.
		ihdr.write(new byte[] { 8, (byte) colourType, 0, 0, 0 });
		chunk(o, "IHDR", ihdr.toBytes());
		chunk(o, "IDAT", idat(w, h, channels(colourType), px));
		chunk(o, "IEND", new byte[0]);
		return o;
	}

	static void chunk(Out o, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		// The CRC covers the type and the data, not the length.
		crc.update(t);
		crc.update(data);
		o.writeInt(data.length);
		o.write(t);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}

	// --- packing --------------------------------------------------------------------------------
	// image id: group (bits 18+), index (4-17), transform (0-3, here 0 = none)
	static int imageId(int group, int index) {
		// The group starts at bit 18, the index takes bits 4-17 (up to 16383) and the transform is
		// 0. For example, imageId(3, 2) = 786432 | 32 = 786464.
		return group << 18 | index << 4;
	}

	// cell / part / child word: id (bits 22+), x + 1024 (11-21), y + 1024 (0-10)
	static int word(int id, int x, int y) {
		// x and y are stored plus 1024 in 11 bits each, so they range over -1024..1023. For
		// example, word(0, 0, -4) = 1024 << 11 | 1020 = 2098172.
		return id << 22 | (x + 1024) << 11 | (y + 1024);
	}

	/** A big-endian buffer with the array forms ARR and FIX of the comments. */
	static final class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] toBytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		void ints(int... v) throws IOException {     // FIX<i32>(n)
			for (int x : v)
				writeInt(x);
		}

		void shorts(int... v) throws IOException {   // FIX<i16>(n)
			for (int x : v)
				writeShort(x);
		}

		void intArr(int... v) throws IOException {   // ARR<i32>
			writeShort(v.length);
			ints(v);
		}

		void shortArr(int... v) throws IOException { // ARR<i16>
			writeShort(v.length);
			shorts(v);
		}
	}

	static void write(File dir, String name, Out o) throws IOException {
		write(dir, name, o.toBytes());
	}

	static void write(File dir, String name, byte[] bytes) throws IOException {
		try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
			f.write(bytes);
		}
	}
}
