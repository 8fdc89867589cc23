import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas: the loop, the input, the map, the units, the tables and the windows that
 * ViewNode and the scenes that Task call back into.
 */
public class GameCanvas extends Canvas implements Runnable, FontTables {
	static boolean paused;
	/** The loop thread; a new one waits for the old one to end before it runs. */
	static Thread loop;
	static int ticks;
	/** The ticks of this game's play, for the state panel. */
	static int playTicks;

	// ---- input: bits of the keys held, and of the keys pressed since the last tick ----
	static int keyHeld;
	static int keyHit;

	// ---- windows ----
	static ViewNode root;
	static int[] menuCursors = new int[34];
	static RangeNode menuList;
	static RangeNode settingList;
	static RangeNode displayList;
	static RangeNode timerList;
	static int[] optionIds;
	static int optionCount;
	static int sideListSize;
	static int messageId;
	static int selectedIndex;

	// ---- the scene that plays, a Task tree ----
	static Task scene;
	/** Scene kinds (a task's unitE): the villager's and the guide's are their units' types. */
	static final int SKILL = 0, ITEM = 1, TALK = 2, GUIDE = 3;
	/** The steps of each kind of scene, side by side: skill, item, talk, guide. */
	static final int[][] sceneSteps = {{3, 4}, {3, 11}, {10, 5, 15, 2, 9}, {16, 7, 13}};
	/** The villager's line, and its gift, the old key, that the iron key serves as well as. */
	static final int VILLAGER_LINE = 1801;
	static final int OLD_KEY = 4, IRON_KEY = 5;
	static final int GUIDE_WAIT = 20;
	static final int EMOTE_TICKS = 20;

	// ---- map: 16-pixel tiles, '#' is a wall ----
	static final String[] map = {
		"########################",
		"#......................#",
		"#......................#",
		"#...####...............#",
		"#...#..................#",
		"#...#.......#####......#",
		"#...........#...#......#",
		"#...........#..........#",
		"#......................#",
		"#......................#",
		"#####....#######.......#",
		"#......................#",
		"#......................#",
		"#......................#",
		"#..........#...........#",
		"#..........#...........#",
		"#..........#...........#",
		"#......................#",
		"#......................#",
		"#.....######...........#",
		"#......................#",
		"#......................#",
		"#......................#",
		"########################"
	};
	static final int mapWidth = 24 * 16;
	static final int mapHeight = 24 * 16;
	/** The play field is the screen above the bar that labels the menu key. */
	static final int fieldHeight = 320 - fontHeight - 4;
	static int viewX;
	static int viewY;

	// ---- units ----
	static Sprite[] units;
	static Sprite player;
	static Sprite currentUnit;
	/** The units as they were at loading, that a new game restores. */
	static Sprite[] startUnits;
	static boolean pickupTriggered;
	static int pickedItem;

	// ---- tables ----
	/**
	 * The item table, a row per item or skill (rows start at 1): name id, price, effect row,
	 * effect turns, note id, ..., [18] the ticks of its cast, [20] the tick at which it hits.
	 */
	static int[][] statTable = {
		{},
		{101, 1, 0, 0, 201, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{102, 5, 35, 3, 202, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 4},
		{103, 12, 36, 4, 203, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 4},
		{104, 0, 0, 0, 204, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{105, 20, 0, 0, 205, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{106, 0, 37, 3, 206, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 6},
		{107, 0, 38, 5, 207, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 6}
	};
	static final int COIN = 1;
	static int[][] effectLinks;
	static int[][] modifierEffects;

	// ---- texts and images ----
	static Hashtable texts = new Hashtable();
	static Image logo;
	static Image[] sheets;
	static final String[] sheetNames = {"player", "pickup", "shopkeeper", "villager", "guide", "effect", "emote"};
	static final int LOAD_STEPS = 3;

	static Random rand = new Random();

	public GameCanvas() {
		setFullScreenMode(true);
		RangeNode.initPool();
		Task.initPool();
		ViewNode.initPool();
		logo = loadImage("/logo");
		loadTexts();
		setRoot(14);
	}

	public void run() {
		// The new loop thread waits for the old one to end, so two loops never step at once.
		if (null != loop) {
			try {
				loop.join();
			} catch (InterruptedException e) {
			}
		}
		loop = Thread.currentThread();
		if (paused) {
			paused = false;
			// On resume during play, window 18 opens over the map.
			if (root.type == 16)
				showWindow(18);
		}
		while (!paused) {
			long start = System.currentTimeMillis();
			step();
			repaint();
			serviceRepaints();
			// Each tick aims for 66 ms, about 15 a second. A slow tick still sleeps 1 ms.
			long wait = 66 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One tick: the start screens until play, then the windows, the player and the units. */
	static void step() {
		ticks++;
		switch (root.type) {
		case 14:
			// 30 ticks of 66 ms is about two seconds of logo.
			if (ticks > 30)
				setRoot(13);
			break;
		case 13:
			// A mask of -1 takes any key.
			if (consumeKey(-1))
				setRoot(15);
			break;
		case 15:
			// Loading runs steps 0, 1 and 2 on three ticks. After step 2, value is 3 (LOAD_STEPS)
			// and play starts.
			load(root.value++);
			if (root.value == LOAD_STEPS)
				resumeGame();
			break;
		default:
			playTicks++;
			// This is read before the windows run. A scene that a menu choice starts in this tick
			// still sees the menu up and takes the resumeGame branch below.
			boolean menuUp = root.childCount > 0 && root.children[0].type == 1;
			if (root.childCount > 0) {
				// The root hands the tick to its windows, also when one of several has closed.
				root.active = false;
				root.dispatch();
				// Closed windows are removed from the end, so removing one does not shift the
				// indexes still to visit.
				for (int i = root.childCount - 1; i >= 0; i--) {
					if (!root.children[i].visible)
						root.removeChildAt(i).recycle();
				}
			} else if (null == scene) {
				if (consumeKey(KEY_BACK))
					showWindow(1);
				else if (consumeKey(KEY_CONFIRM))
					meet();
				else
					player.handleInput();
			}
			if (null != scene && menuUp) {
				// A skill or an item chosen in the menu closes it, and its scene plays on the map.
				resumeGame();
			} else if (null != scene) {
				eachEffect(scene, null, false);
				if (scene.update())
					endScene();
			}
			// While the menu is up, units neither move nor pick up, and the view stays.
			if (menuUp)
				break;
			for (int i = 0; i < units.length; i++) {
				if (units[i].active)
					units[i].update();
			}
			// A pickup found during the units' update is handed out after all units have moved.
			if (pickupTriggered) {
				receive(pickedItem);
				pickupTriggered = false;
			}
			resetScreen();
			break;
		}
		// Presses last exactly one tick, and then only held keys remain.
		keyHit = 0;
	}

	/**
	 * The confirm key in play: a unit that the player's box meets answers. The shopkeeper asks to
	 * trade; the villager talks and the guide shows the way, each in its scene.
	 */
	static void meet() {
		// The scan starts at 1, because units[0] is the player.
		for (int i = 1; i < units.length; i++) {
			Sprite unit = units[i];
			if (!unit.active || !unit.collidesWith(player.posX + player.hitBox[0], player.posY + player.hitBox[1],
					player.hitBox[2], player.hitBox[3]))
				continue;
			if (unit.typeId == 13) {
				messageId = 1403;
				optionIds = yesNo;
				optionCount = yesNo.length;
				openChild(showWindow(4), 6);
				return;
			}
			// The villager's and guide's unit types are their scene kinds, so the type is passed
			// as the kind.
			if (unit.typeId == TALK || unit.typeId == GUIDE) {
				playScene(unit.typeId, i, OLD_KEY, VILLAGER_LINE);
				return;
			}
		}
	}

	/** An item into the player's bag, flagged in the catalogue, and a notice that names it. */
	static void receive(int item) {
		RangeNode.update(player.itemList, item, 99, 1);
		// Every item row from 1 up has a catalogue entry, so the lookup finds one for any item
		// row.
		displayList.findByKey(item).flag = 1;
		pickedItem = item;
		showWindow(30);
	}

	/** The loading steps, one a tick: the images, the animations, then the units and their lists. */
	static void load(int stepIndex) {
		switch (stepIndex) {
		case 0:
			sheets = new Image[sheetNames.length];
			for (int i = 0; i < sheetNames.length; i++)
				sheets[i] = loadImage("/" + sheetNames[i]);
			break;
		case 1:
			initAnimations();
			initTables();
			break;
		case 2:
			initUnits();
			break;
		}
	}

	static Image loadImage(String name) {
		try {
			return Image.createImage(name + ".png");
		} catch (java.io.IOException e) {
			throw new RuntimeException(name);
		}
	}

	/** Reads the text table: one "id text" a line. */
	static void loadTexts() {
		try {
			InputStream in = GameCanvas.class.getResourceAsStream("/texts.txt");
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				if (c == '\n' || c == -1) {
					String s = line.toString().trim();
					int space = s.indexOf(' ');
					// Lines with no space, or whose key would be empty, are skipped. The loop also
					// flushes a last line with no newline on -1.
					if (space > 0)
						texts.put(s.substring(0, space), s.substring(space + 1));
					line.setLength(0);
				} else {
					line.append((char) c);
				}
			} while (c != -1);
			reader.close();
		} catch (java.io.IOException e) {
			throw new RuntimeException("texts");
		}
	}

	static String text(int id) {
		String s = (String) texts.get(String.valueOf(id));
		// A missing id draws as nothing rather than failing.
		return null == s ? "" : s;
	}

	/**
	 * The animations: 0 people (standing 0..3 and walking 4..7, up, right, down, left), 1 an
	 * effect that plays once, 2 the emote that rides on a unit. A region is (y, x, w, h), a part
	 * (region, dy, dx, flip bits).
	 */
	static void initAnimations() {
		Sprite.frameRegions = new short[][] {
			{0, 0, 16, 24, 0, 16, 16, 24, 0, 32, 16, 24, 0, 48, 16, 24},
			{0, 0, 8, 8, 0, 8, 16, 16, 0, 24, 24, 24, 0, 48, 32, 32},
			{0, 0, 8, 8}
		};
		Sprite.partData = new short[][] {
			{0, -24, -8, 0, 1, -24, -8, 0, 2, -24, -8, 0, 3, -24, -8, 0},
			{0, -4, -4, 0, 1, -8, -8, 0, 2, -12, -12, 0, 3, -16, -16, 0},
			{0, -8, -4, 0}
		};
		Sprite.partOffsets = new short[][] {{0, 4, 8, 12, 16}, {0, 4, 8, 12, 16}, {0, 4}};
		// People have eight animations: four one-frame standing animations, then four two-frame
		// walks, 12 frames in all. This matches the 12 image ids and durations.
		Sprite.animStarts = new short[][] {{0, 1, 2, 3, 4, 6, 8, 10, 12}, {0, 4}, {0, 2}};
		Sprite.frameImageIds = new byte[][] {{0, 1, 2, 3, 0, 0, 1, 1, 2, 2, 3, 3}, {0, 1, 2, 3}, {0, 0}};
		Sprite.frameDurations = new byte[][] {{1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3}, {2, 2, 2, 2}, {4, 4}};
		Sprite.frameOffsets = new byte[][] {
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, 0, 0, 0, -2, 0, 0, 0, -2, 0, 0, 0, -2},
			{0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, -3}
		};
	}

	/**
	 * effectLinks: [13] an item that serves as well, [14] the item that it replaces, -1 for none.
	 * modifierEffects: for the effect rows 35..69, (modifier slot, value) pairs in [1..6]. Slot 1
	 * is mended a turn, 2 a percentage of attack and 4 of defence.
	 */
	static void initTables() {
		effectLinks = new int[statTable.length][15];
		for (int row = 0; row < statTable.length; row++) {
			// -1 marks "no linked item"; 0 would be a row.
			effectLinks[row][13] = -1;
			effectLinks[row][14] = -1;
		}
		effectLinks[OLD_KEY][13] = IRON_KEY;
		effectLinks[IRON_KEY][14] = OLD_KEY;
		modifierEffects = new int[70][7];
		modifierEffects[35] = new int[] {0, 1, 2, 0, 0, 0, 0};
		modifierEffects[36] = new int[] {0, 2, 25, 0, 0, 0, 0};
		modifierEffects[37] = new int[] {0, 1, 4, 0, 0, 0, 0};
		// Row 38 holds two pairs: slot 4 (defence) at 50 and slot 2 (attack) at -10. Row 35 mends
		// 2 a turn and row 36 raises attack by 25.
		modifierEffects[38] = new int[] {0, 4, 50, 2, -10, 0, 0};
	}

	static Sprite makeUnit(int typeId, int tileX, int tileY, int sheet) {
		Sprite unit = new Sprite(typeId, 0, 2, sheets[sheet], true);
		// The x is the tile's centre and the y is its foot, so tile (3, 3) puts the player at (56,
		// 64).
		unit.setPosition(tileX * 16 + 8, tileY * 16 + 16);
		unit.homeX = unit.posX;
		unit.homeY = unit.posY;
		// The hit box is 12 wide and 6 high, reaching up from the foot.
		unit.hitBox[0] = -6;
		unit.hitBox[1] = -6;
		unit.hitBox[2] = 12;
		unit.hitBox[3] = 6;
		unit.attributes = new int[10];
		unit.modifiers = new int[70];
		unit.skillList = RangeNode.acquire();
		unit.itemList = RangeNode.acquire();
		unit.active = true;
		return unit;
	}

	/** The units at the start, their bags, and the lists that the windows walk. */
	static void initUnits() {
		player = makeUnit(0, 3, 3, 0);
		player.attributes = new int[] {1, 0, 40, 40, 12, 20, 15, 10, 10, 8};
		RangeNode.update(player.itemList, COIN, 99, 30);
		RangeNode.update(player.itemList, 2, 99, 2);
		RangeNode.update(player.skillList, 6, 99, 1);
		RangeNode.update(player.skillList, 7, 99, 1);
		currentUnit = player;

		Sprite pickup = makeUnit(1, 16, 16, 1);
		pickup.stats[0] = 4;
		pickup.stats[6] = 1;
		pickup.stats[8] = 45;
		pickup.targetX = pickup.posX;
		pickup.targetY = pickup.posY;
		pickup.addDrop(COIN, 5);
		pickup.addDrop(2, 3);
		pickup.addDrop(3, 1);

		Sprite shopkeeper = makeUnit(13, 8, 8, 2);
		RangeNode.update(shopkeeper.itemList, 2, 99, 9);
		RangeNode.update(shopkeeper.itemList, 3, 99, 5);
		RangeNode.update(shopkeeper.itemList, 5, 99, 1);

		// The order is fixed: index 0 must be the player, because scenes act with unit 0 and meet
		// skips it.
		units = new Sprite[] {player, pickup, shopkeeper, makeUnit(2, 19, 3, 3), makeUnit(3, 5, 17, 4)};

		startUnits = new Sprite[units.length];
		// The snapshot is taken after the bags are filled, so a new game restores them too.
		for (int i = 0; i < units.length; i++)
			startUnits[i] = startCopy(units[i]);

		// The catalogue: every item row, flag 1 once owned.
		displayList = RangeNode.acquire();
		for (int row = statTable.length - 1; row >= 1; row--)
			RangeNode.update(displayList, row, 1, 1);
		flagOwned();
		timerList = RangeNode.acquire();
		menuList = RangeNode.acquire();
		// The settings, on when flagged: fast walk off, hints on.
		settingList = RangeNode.acquire();
		RangeNode.update(settingList, FAST_WALK, 1, 1);
		RangeNode.update(settingList, HINTS, 1, 1);
		settingList.findByKey(HINTS).flag = 1;
	}

	// ---- the window tree ----

	/** Recycles the old window tree and starts a new one whose root is of the given type. */
	static void setRoot(int type) {
		clearWindows();
		root = ViewNode.obtain();
		root.init(type);
		root.show();
		root.isRoot = true;
	}

	static ViewNode showWindow(int type) {
		return openChild(root, type);
	}

	static void clearWindows() {
		if (null != root) {
			root.isRoot = false;
			root.recycle();
			root = null;
		}
	}

	/** Back to play: the border node is the root, and no window is open. */
	static void resumeGame() {
		setRoot(16);
		resetScreen();
	}

	/** Centres the map view on the player, within the map. */
	static void resetScreen() {
		// With the map 384 wide, viewX stays within 0..144. A player at x 56 gives 0, at x 300
		// gives 144.
		viewX = Math.max(0, Math.min(mapWidth - 240, player.posX - 120));
		viewY = Math.max(0, Math.min(mapHeight - fieldHeight, player.posY - fieldHeight / 2));
	}

	// ---- input ----

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		keyHeld |= bit;
		keyHit |= bit;
	}

	protected void keyReleased(int keyCode) {
		keyHeld &= ~keyBit(keyCode);
	}

	/**
	 * A tap on a row of the focused window's list puts its cursor there (tapKind 1); elsewhere it
	 * confirms (tapKind 2).
	 */
	protected void pointerPressed(int x, int y) {
		ViewNode node = null == root ? null : activeWindow(root);
		if (null == node || node == root)
			return;
		int type = node.type;
		int rows = type == 12 || type == 26 ? node.value : type == 1 ? mainRows.length : type == 6 ? optionCount
				: type == 9 ? yesNo.length : 0;
		int row = y < LIST_Y ? -1 : (y - LIST_Y) / ROW_H;
		// In the shop grid the column comes from x and holds three rows. A tap at x 100 on row 1
		// is cell (100 - 12) / 72 * 3 + 1 = 4. Other lists add topRow, and a tap below the page is
		// no row.
		if (type == 12 && row >= 0)
			row = row >= node.pageSize ? -1 : row + (node.parent.type == 8 ? (x - 12) / CELL_W * 3 : node.topRow);
		ViewNode.tapKind = row >= 0 && row < rows ? 1 : 2;
		ViewNode.tapRow = row;
		ViewNode.tapped = true;
		node.handleTap();
	}

	/**
	 * UP 1<<1, DOWN 1<<2, LEFT 1<<3, RIGHT 1<<4, FIRE 1<<5, digit n 1<<(6+n), '*' 1<<16, '#'
	 * 1<<17, left soft key 1<<18, right soft key 1<<19; any other key 1<<0.
	 */
	private int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 1 << (6 + keyCode - KEY_NUM0);
		switch (keyCode) {
		case KEY_STAR:
			return 1 << 16;
		case KEY_POUND:
			return 1 << 17;
		case -6:
			return 1 << 18;
		case -7:
			return 1 << 19;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 1 << 1;
		case DOWN:
			return 1 << 2;
		case LEFT:
			return 1 << 3;
		case RIGHT:
			return 1 << 4;
		case FIRE:
			return 1 << 5;
		}
		return 1;
	}

	/** Whether any key of the mask is held, or was pressed since the last tick. */
	static boolean isKeyPressed(int mask) {
		// Held keys count too, so isKeyPressed repeats while a key is down.
		return ((keyHeld | keyHit) & mask) != 0;
	}

	/** Like isKeyPressed, and the keys of the mask are dropped, so that a window acts once. */
	static boolean consumeKey(int mask) {
		boolean pressed = isKeyPressed(mask);
		// The held bit is dropped as well, so a key held down acts once until it is pressed again.
		keyHeld &= ~mask;
		keyHit &= ~mask;
		return pressed;
	}

	// ---- map and geometry ----

	static boolean isBlocked(int x, int y) {
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
			return true;
		return map[y >> 4].charAt(x >> 4) == '#';
	}

	static final int[] stepX = {0, 1, 0, -1};
	static final int[] stepY = {-1, 0, 1, 0};

	/**
	 * Free pixels beyond the point in dir (0 up, 1 right, 2 down, 3 left) before the first wall,
	 * dist when none is that near.
	 */
	static int wallDistance(int x, int y, int dir, int dist) {
		for (int i = 1; i <= dist; i++) {
			if (isBlocked(x + stepX[dir] * i, y + stepY[dir] * i))
				return i - 1;
		}
		return dist;
	}

	static boolean boxBlocked(int x, int y, int w, int h) {
		// Every tile that the box's first to last pixel covers is tested. x 10, w 12 covers pixels
		// 10..21, which are tiles 0 and 1.
		for (int ty = y >> 4; ty <= (y + h - 1) >> 4; ty++) {
			for (int tx = x >> 4; tx <= (x + w - 1) >> 4; tx++) {
				if (isBlocked(tx << 4, ty << 4))
					return true;
			}
		}
		return false;
	}

	/** dist when the box moved dist in dir touches no wall, else -1. */
	static int slideDistance(int x, int y, int w, int h, int dir, int dist) {
		return boxBlocked(x + stepX[dir] * dist, y + stepY[dir] * dist, w, h) ? -1 : dist;
	}

	/** Whether the pixel just ahead of the box's leading edge in dir, at its end toward side, is a wall. */
	static boolean cornerBlocked(int x, int y, int w, int h, int dir, int side) {
		// The leading edge is the pixel row or column just outside the box. Along that edge, the
		// end toward side is tested.
		int cx = stepX[dir] > 0 ? x + w : stepX[dir] < 0 ? x - 1 : stepX[side] > 0 ? x + w - 1 : x;
		int cy = stepY[dir] > 0 ? y + h : stepY[dir] < 0 ? y - 1 : stepY[side] > 0 ? y + h - 1 : y;
		return isBlocked(cx, cy);
	}

	/** The side direction (square to dir) at whose end the box's leading edge is free; dir when neither is. */
	static int slideDirection(int x, int y, int w, int h, int dir) {
		int clockwise = (dir + 1) & 3;
		int counter = (dir + 3) & 3;
		// The clockwise side is tried first.
		if (!cornerBlocked(x, y, w, h, dir, clockwise))
			return clockwise;
		if (!cornerBlocked(x, y, w, h, dir, counter))
			return counter;
		return dir;
	}

	/** 0 up, 1 right, 2 down, 3 left by the larger of the two distances; -1 for the same point. */
	static int directionTo(int x0, int y0, int x1, int y1) {
		int dx = x1 - x0;
		int dy = y1 - y0;
		if (dx == 0 && dy == 0)
			return -1;
		// When the two distances are equal, the direction is vertical.
		if (Math.abs(dx) > Math.abs(dy))
			return dx > 0 ? 1 : 3;
		return dy > 0 ? 2 : 0;
	}

	static int distance(int x0, int y0, int x1, int y1) {
		// The squares are taken in double so that large offsets do not overflow int. The result is
		// truncated.
		return (int) Math.sqrt((double) (x1 - x0) * (x1 - x0) + (double) (y1 - y0) * (y1 - y0));
	}

	static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// The edges are half-open: boxes that only touch do not overlap.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	static int divide(int a, int b) {
		return a / b;
	}

	/** From min to max, both included. */
	static int random(int min, int max) {
		// max must be at least min; nextInt throws for a bound of 0 or less.
		return min + rand.nextInt(max - min + 1);
	}

	/** value + delta, at most limit. */
	static int combineValue(int value, int limit, int delta) {
		return Math.min(value + delta, limit);
	}

	/** The first index at or after from whose unit has the animation and type, and is active when active is 1. */
	static int findUnitIndex(int from, int animId, int typeId, int active) {
		for (int i = from; i < units.length; i++) {
			if (units[i].animId == animId && units[i].typeId == typeId && (active != 1 || units[i].active))
				return i;
		}
		// -1 when no unit matches. The shop code indexes units with the result straight, so an
		// active shopkeeper with animation 0 must exist.
		return -1;
	}

	static int countDisplayItems(int flag) {
		int count = 0;
		for (RangeNode entry = displayList.next; null != entry; entry = entry.next) {
			if (entry.flag == flag)
				count++;
		}
		return count;
	}

	/** The help topics: the texts 1601 on, as many as the table holds. */
	static int countHeaders() {
		int count = 0;
		// The ids must follow on with no gap; the first missing id ends the count.
		while (texts.containsKey(String.valueOf(1601 + count)))
			count++;
		return count;
	}

	// ---- painting ----

	protected void paint(Graphics g) {
		if (null == root)
			return;
		g.setFont(font);
		if (root.type == 16) {
			drawMap(g);
			for (int i = 0; i < units.length; i++) {
				if (units[i].active) {
					units[i].paintSprite(g, viewX, viewY);
					units[i].paintChild(g, viewX, viewY);
				}
			}
			if (null != scene)
				eachEffect(scene, g, false);
		}
		root.paint(g);
	}

	static void drawMap(Graphics g) {
		g.setClip(0, 0, 240, fieldHeight);
		// The loop includes the tile that is only partly in view at the edge. The map.length bound
		// stops it past the last row.
		for (int ty = viewY >> 4; ty <= (viewY + fieldHeight) >> 4 && ty < map.length; ty++) {
			for (int tx = viewX >> 4; tx <= (viewX + 240) >> 4 && tx < map[ty].length(); tx++) {
				g.setColor(map[ty].charAt(tx) == '#' ? 0x606060 : 0x2a6a2a);
				g.fillRect((tx << 4) - viewX, (ty << 4) - viewY, 16, 16);
			}
		}
		// The clip goes back to the full screen for the windows drawn after the map.
		g.setClip(0, 0, 240, 320);
	}

	static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	/** A framed box, with its lines of text centred. */
	static void drawBox(Graphics g, int y, String[] lines) {
		int h = lines.length * fontHeight + 8;
		g.setColor(0x102040);
		g.fillRect(8, y, 224, h);
		g.setColor(0xffffff);
		g.drawRect(8, y, 223, h - 1);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], 120, y + 4 + i * fontHeight, Graphics.TOP | Graphics.HCENTER);
	}

	static void drawLogo(Graphics g) {
		fillScreen(g, 0);
		g.drawImage(logo, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
	}

	static void drawSplash(Graphics g) {
		fillScreen(g, 0x102040);
		g.setColor(0xffffff);
		g.drawString(text(1), 120, 120, Graphics.TOP | Graphics.HCENTER);
		// The line blinks 8 ticks on and 8 off, about half a second each.
		if ((ticks & 8) == 0)
			g.drawString(text(2), 120, 220, Graphics.TOP | Graphics.HCENTER);
	}

	static void drawLoading(Graphics g) {
		fillScreen(g, 0);
		g.setColor(0xffffff);
		g.drawString(text(3), 120, 140, Graphics.BOTTOM | Graphics.HCENTER);
		g.drawRect(40, 150, 160, 10);
		// The bar fills in thirds: 53, 106 and then 160 pixels.
		g.fillRect(40, 150, 160 * root.value / LOAD_STEPS, 10);
	}

	/** Frames the play field and labels the menu key in the bar below it. */
	static void drawBorder(Graphics g) {
		g.setColor(0);
		g.fillRect(0, fieldHeight, 240, 320 - fieldHeight);
		g.setColor(0xffffff);
		g.drawRect(0, 0, 239, fieldHeight - 1);
		g.drawString(text(4), 236, 318, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/** The pause frame: drawn over the game until a key. */
	static void drawFrame(Graphics g) {
		drawBox(g, 120, new String[] {text(5), text(6)});
	}

	static void updateFrame(ViewNode node) {
		if (consumeKey(-1))
			node.close();
	}

	/** Names the item that was just picked up. */
	static void drawNotice(Graphics g) {
		drawNote(g, text(7) + " " + text(statTable[pickedItem][0]));
	}

	static void updateNotice(ViewNode node) {
		if (--node.timeout <= 0)
			node.close();
	}

	// ---- the windows ----

	static final int KEY_UP = 258;
	/**
	 * Each key mask joins a game action with a digit (digit n is 1<<(6+n)): KEY_UP, 258, is UP (2)
	 * plus '2' (256); this one is DOWN (4) plus '8' (16384); LEFT is 8 plus '4' (1024) and RIGHT
	 * is 16 plus '6' (4096).
	 */
	static final int KEY_DOWN = 16388;
	static final int KEY_LEFT = 1032;
	static final int KEY_RIGHT = 4112;
	/**
	 * FIRE (32), '5' (2048) and the left soft key (262144): 32 + 2048 + 262144 = 264224.
	 */
	static final int KEY_CONFIRM = 264224;
	/** Back, and the menu key in play: the right soft key or '*'. */
	static final int KEY_BACK = (1 << 19) | (1 << 16);
	static final int ROW_H = fontHeight + 2;
	/** Where every window draws the first row of its list, so that a tap finds the row. */
	static final int LIST_Y = 24 + fontHeight;
	/** A grid cell's width; the grid holds three cells a column. */
	static final int CELL_W = 72;
	/** The main window's rows (texts 1001..1008) and the window that each opens. */
	static final int[] mainRows = {5, 27, 27, 23, 11, 29, 10, 9};
	static final int[] yesNo = {1401, 1402};
	static final int USE = 1201;
	static final int DROP = 1202;
	static final int PRICE = 1502;
	static final int FAST_WALK = 1301;
	static final int HINTS = 1302;
	/** Row texts of a list's entries: an item and how many, an item's name, an effect and its turns, a setting. */
	static final int BAG = 0, NAMES = 1, TIMERS = 2, SETTINGS = 3, OWNED = 4;

	/** A window opened over parent, which gives it the focus; the windows that hold a list focus it. */
	static ViewNode openChild(ViewNode parent, int type) {
		ViewNode window = ViewNode.obtain();
		window.init(type);
		parent.addChild(window);
		window.show();
		if (type == 8 || type == 11 || type == 27 || type == 29)
			window.children[0].show();
		return window;
	}

	/** The last child, opened at or after index from, once it has closed: off the tree and back to the pool. */
	static ViewNode takeClosed(ViewNode node, int from) {
		if (node.childCount <= from || node.children[node.childCount - 1].visible)
			return null;
		ViewNode child = node.removeChildAt(node.childCount - 1);
		child.recycle();
		return child;
	}

	/** The focused window: the first active node, hints aside, down the tree. */
	static ViewNode activeWindow(ViewNode node) {
		if (node.active)
			return node.type == 17 ? null : node;
		for (int i = 0; i < node.childCount; i++) {
			ViewNode found = activeWindow(node.children[i]);
			if (null != found)
				return found;
		}
		return null;
	}

	/**
	 * The list rules: next and previous move the cursor (menuCursors[stateId]) by one, the page
	 * keys by page, within 0..rows-1. Returns the row on a confirm (a key, or a tap by
	 * tapConfirmed), -1 on back and -2 otherwise.
	 */
	static int chooseRow(ViewNode node, int rows, int next, int prev, int pageNext, int pagePrev, int page) {
		int cursor = menuCursors[node.stateId];
		boolean confirm = false;
		int row = -2;
		// At most one key acts a tick, and a mask of 0 takes none.
		if (consumeKey(next))
			cursor++;
		else if (consumeKey(prev))
			cursor--;
		else if (consumeKey(pageNext))
			cursor += page;
		else if (consumeKey(pagePrev))
			cursor -= page;
		else if (consumeKey(KEY_CONFIRM) || ViewNode.tapConfirmed)
			confirm = rows > 0;
		else if (consumeKey(KEY_BACK))
			row = -1;
		// With no rows, the cursor stays 0.
		cursor = Math.max(0, Math.min(cursor, rows - 1));
		menuCursors[node.stateId] = cursor;
		return confirm ? cursor : row;
	}

	/** The entry steps on from e (back when steps < 0), or null past the end; owned steps over the entries not flagged. */
	static RangeNode walk(RangeNode e, int steps, boolean owned) {
		while (null != e && steps != 0) {
			e = steps > 0 ? e.next : e.prev;
			// Steps count only the entries that qualify, and the walk can end on null past either
			// end.
			if (null != e && (!owned || e.flag == 1))
				steps += steps > 0 ? -1 : 1;
		}
		return e;
	}

	/**
	 * Type 12, the list that a window holds: value rows, a page of pageSize rows from topRow. When
	 * it walks a list of entries (its own, or its parent's), cursorEntry follows the cursor and
	 * topEntry the first row shown. A confirm sets choice to the row, a back to -1, and either
	 * hands the focus back to the parent.
	 */
	static void updateMenuList(ViewNode list) {
		ViewNode holder = null != list.topEntry ? list : list.parent;
		boolean owned = list.parent.type == 11;
		int row = chooseRow(list, list.value, list.keys[0], list.keys[1], null == list.pageKeys ? 0 : list.pageKeys[0],
				null == list.pageKeys ? 0 : list.pageKeys[1], list.pageSize);
		int cursor = menuCursors[list.stateId];
		// This keeps the cursor inside the page. With topRow 0, pageSize 5 and cursor 6, top is
		// max(0, 6 - 5 + 1) = 2. A cursor of 1 after that pulls top back to 1.
		int top = Math.max(Math.min(list.topRow, cursor), cursor - list.pageSize + 1);
		if (null != holder.topEntry) {
			// topEntry moves by the rows that the page scrolled, and cursorEntry is found from the
			// new top, so both stay in step with topRow and the cursor. In the catalogue,
			// unflagged entries do not count as rows.
			holder.topEntry = walk(holder.topEntry, top - list.topRow, owned);
			holder.cursorEntry = walk(holder.topEntry, cursor - top, owned);
		}
		list.topRow = top;
		if (row >= -1) {
			// The choice is stored as a byte: -1 means back and a row means confirm. The parent
			// reads it once the list is hidden.
			list.choice = (byte) row;
			list.hideWindow();
		}
	}

	/** Points a list at its entries again once they changed: rows of them, the cursor kept within. */
	static void refreshList(ViewNode list, ViewNode holder, RangeNode head, int rows) {
		list.value = rows;
		// Row r's entry is nodeAt(r + 1), because the head sits ahead of the entries.
		int cursor = menuCursors[list.stateId] = Math.max(0, Math.min(menuCursors[list.stateId], rows - 1));
		list.topRow = Math.min(list.topRow, cursor);
		holder.topEntry = head.nodeAt(list.topRow + 1);
		holder.cursorEntry = head.nodeAt(cursor + 1);
	}

	/** A hint over the window for its timeout, when the hints setting is on; it takes no keys. */
	static void showHint(ViewNode hint, int textId) {
		// The hint text goes through messageId, which the dialogs share.
		if (settingList.findByKey(HINTS).flag == 1) {
			messageId = textId;
			hint.timeout = 20;
			hint.active = true;
			hint.visible = true;
		}
	}

	static void updateTimedHint(ViewNode node) {
		if (--node.timeout <= 0) {
			node.active = false;
			node.visible = false;
		}
	}

	/** Windows that only show something close on a confirm, a back or a tap. */
	static void closeOnKey(ViewNode node) {
		if (consumeKey(KEY_CONFIRM | KEY_BACK) || ViewNode.tapConfirmed)
			node.close();
	}

	static void updateMainWindow(ViewNode node) {
		// A window that closed is collected first, so its last key does not also move this menu.
		if (null != takeClosed(node, 0))
			return;
		int row = chooseRow(node, mainRows.length, KEY_DOWN, KEY_UP, 0, 0, 0);
		if (row == -1) {
			node.close();
		} else if (row >= 0) {
			// Rows 1 and 2 both open window 27. Row 2 lists skills.
			currentUnit.listSkills = row == 2;
			currentUnit.recalcModifiers();
			sideListSize = player.itemCount();
			ViewNode window = openChild(node, mainRows[row]);
			if (window.type == 29)
				showHint(window.children[1], messageId);
		}
	}

	static void updateTextBox(ViewNode node) {
		closeOnKey(node);
	}

	/** 3 closes on a key; 4 asks "Trade?" through its option list, and Yes opens the shop. */
	static void updateDialog(ViewNode node) {
		if (node.type == 3) {
			closeOnKey(node);
			return;
		}
		ViewNode answer = takeClosed(node, 0);
		node.close();
		// Choice 0 is the first of yesNo, the yes.
		if (null != answer && answer.choice == 0) {
			sideListSize = player.itemCount();
			showWindow(8);
		}
	}

	static void updateInfoPanel(ViewNode node) {
		closeOnKey(node);
	}

	static void updateOptionList(ViewNode node) {
		int row = chooseRow(node, optionCount, KEY_DOWN, KEY_UP, 0, 0, 0);
		if (row >= -1) {
			node.choice = (byte) row;
			node.close();
		}
	}

	/** How many (amount), from 1 to value: up and down by one, right and left by ten; a confirm sets choice 1. */
	static void updateCounter(ViewNode node) {
		if (consumeKey(KEY_UP))
			node.amount++;
		else if (consumeKey(KEY_DOWN))
			node.amount--;
		else if (consumeKey(KEY_RIGHT))
			node.amount += 10;
		else if (consumeKey(KEY_LEFT))
			node.amount -= 10;
		else if (consumeKey(KEY_CONFIRM) || ViewNode.tapConfirmed) {
			node.choice = 1;
			node.close();
		} else if (consumeKey(KEY_BACK))
			node.close();
		// The amount stays within 1..value. For example, 5 of 12 with RIGHT becomes 12, and a
		// value of 0 still gives 1.
		node.amount = Math.max(1, Math.min(node.amount, node.value));
	}

	/** The shop: a confirm on a cell asks how many, then pays for them in coins from the bag. */
	static void updateGrid(ViewNode node) {
		ViewNode list = node.children[0];
		// Children 0..2 are the stock list, the bag and the price hint. Only a counter or message
		// above them is collected here.
		ViewNode done = takeClosed(node, 3);
		if (null != done) {
			if (done.type == 7 && done.choice > 0 && !buy(node, done.amount)) {
				// When the coins fall short, the price hint goes and the message opens. The list
				// comes back when the message is collected.
				node.children[2].visible = false;
				node.children[2].active = false;
				messageId = 1503;
				openChild(node, 31);
				return;
			}
			list.choice = -1;
			list.show();
		} else if (list.choice < 0) {
			node.close();
		} else {
			selectedIndex = list.cursorEntry.key;
			ViewNode counter = openChild(node, 7);
			counter.value = list.cursorEntry.value;
			counter.amount = 1;
			showHint(node.children[2], PRICE);
		}
	}

	/** Buys count of the selected item from the shopkeeper; false, and nothing changes, when the coins are too few. */
	static boolean buy(ViewNode grid, int count) {
		// Row 2 costs 5, so three cost 15, half of the 30 coins at the start.
		int cost = statTable[selectedIndex][1] * count;
		RangeNode coins = player.itemList.findByKey(COIN);
		// The check comes before any change, so a failed buy leaves the bags as they were.
		if (null == coins || coins.value < cost)
			return false;
		Sprite shop = units[findUnitIndex(0, 0, 13, 1)];
		RangeNode.update(player.itemList, COIN, 99, -cost);
		RangeNode.update(player.itemList, selectedIndex, 99, count);
		RangeNode.update(shop.itemList, selectedIndex, 99, -count);
		displayList.findByKey(selectedIndex).flag = 1;
		// The shop's stock changed, so its list's entries and cursor are pointed again.
		refreshList(grid.children[0], grid.children[0], shop.itemList, shop.itemCount());
		grid.children[1].value = sideListSize = player.itemCount();
		return true;
	}

	static void updateResetScreen(ViewNode node) {
		int row = chooseRow(node, yesNo.length, KEY_DOWN, KEY_UP, 0, 0, 0);
		if (row == 0) {
			newGame();
			resumeGame();
		} else if (row >= -1) {
			node.close();
		}
	}

	static void updateStatePanel(ViewNode node) {
		closeOnKey(node);
	}

	/** The catalogue: a confirm shows the entry's note in the text box until a key. */
	static void updateCatalogue(ViewNode node) {
		ViewNode list = node.children[0];
		ViewNode box = node.children[2];
		if (list.choice < 0) {
			node.close();
		} else if (box.choice < 0) {
			box.textId = statTable[list.cursorEntry.key][4];
			box.choice = list.choice;
			box.show();
		} else {
			box.choice = -1;
			list.choice = -1;
			list.show();
		}
	}

	/** The effects tab: its list hands the focus back to the journal on a back. */
	static void updateTimerList(ViewNode node) {
		ViewNode list = node.children[0];
		if (list.choice < 0)
			node.hideWindow();
		else
			list.show();
		// The choice is reset every tick, so one back or confirm acts once.
		list.choice = -1;
	}

	/** The help tab: a confirmed topic's text shows in the text box, the note again on a back. */
	static void updateHeaderList(ViewNode node) {
		ViewNode list = node.children[0];
		// Topic n's text is 1651 + n. Back shows 1208.
		node.children[1].textId = list.choice < 0 ? 1208 : 1651 + list.choice;
		updateTimerList(node);
	}

	/** The journal: left and right pick a tab, a confirm enters its list when it has rows. */
	static void updateDoublePanel(ViewNode node) {
		int tab = chooseRow(node, node.value, KEY_RIGHT, KEY_LEFT, 0, 0, 0);
		for (int i = 0; i < node.childCount; i++) {
			node.children[i].visible = i == menuCursors[node.stateId];
			node.children[i].children[1].visible = node.children[i].visible;
		}
		if (tab == -1) {
			node.close();
		} else if (tab >= 0 && node.children[tab].value > 0) {
			ViewNode pane = node.children[tab];
			pane.children[0].value = pane.value;
			menuCursors[pane.children[0].stateId] = 0;
			pane.show();
			pane.children[0].show();
		}
	}

	/** Items and their menu: Use (the item scene) and Drop, which asks how many. */
	static void updateItemMenu(ViewNode node) {
		ViewNode counter = takeClosed(node, 0);
		if (null != counter) {
			// A counter closed by a confirm drops its amount. Either way, the item menu closes.
			if (counter.choice > 0)
				RangeNode.update(currentUnit.itemList, selectedIndex, 99, -counter.amount);
			node.close();
			return;
		}
		int row = chooseRow(node, node.value, KEY_DOWN, KEY_UP, 0, 0, 0);
		if (row == -1) {
			node.close();
		} else if (row >= 0 && menuList.nodeAt(row + 1).key == USE) {
			playScene(ITEM, 1, selectedIndex, 0);
		} else if (row >= 0 && menuList.nodeAt(row + 1).key == DROP) {
			counter = openChild(node, 7);
			counter.value = currentUnit.itemList.findByKey(selectedIndex).value;
			counter.amount = 1;
		}
	}

	/** The bag or the skills: an item opens the item menu; the list is pointed again when it closes. */
	static void updateUnitItems(ViewNode node) {
		ViewNode list = node.children[0];
		// Child 0 is the list. The item menu opened above it is child 1.
		if (null != takeClosed(node, 1)) {
			refreshList(list, node, currentUnit.itemList, currentUnit.itemCount());
			list.choice = -1;
			list.show();
		} else if (list.choice < 0) {
			node.close();
		} else if (currentUnit.listSkills) {
			selectedIndex = node.cursorEntry.key;
			playScene(SKILL, 1, selectedIndex, 0);
		} else {
			selectedIndex = node.cursorEntry.key;
			clearList(menuList);
			// Use is offered only for rows with an effect.
			if (statTable[selectedIndex][2] > 0)
				RangeNode.update(menuList, USE, 1, 1);
			RangeNode.update(menuList, DROP, 1, 1);
			openChild(node, 26);
		}
	}

	/** A confirm turns the setting under the cursor on or off. */
	static void updateSettingsList(ViewNode node) {
		ViewNode list = node.children[0];
		if (list.choice < 0) {
			node.close();
			return;
		}
		list.cursorEntry.flag ^= 1;
		applySettings();
		list.choice = -1;
		list.show();
	}

	/** Fast walk is the player's stats[5]: 10 doubles the step. */
	static void applySettings() {
		player.stats[5] = (short) (settingList.findByKey(FAST_WALK).flag == 1 ? 10 : 0);
	}

	static void updateMessage(ViewNode node) {
		closeOnKey(node);
	}

	/** Empties a list, its head aside. */
	static void clearList(RangeNode head) {
		while (null != head.next) {
			RangeNode e = head.next;
			// Each entry is taken off the list before it goes back to the pool.
			e.unlink();
			e.release();
		}
	}

	/** Makes list hold the entries of from, keys, values and flags. */
	static void copyList(RangeNode list, RangeNode from) {
		clearList(list);
		RangeNode last = list;
		for (RangeNode e = from.next; null != e; e = e.next) {
			RangeNode copy = RangeNode.acquire();
			copy.key = e.key;
			copy.value = e.value;
			copy.flag = e.flag;
			// Each copy goes after the last one, keeping from's order.
			last.insertAfter(copy);
			last = copy;
		}
	}

	/** The copy of a unit at loading, that a new game restores. */
	static Sprite startCopy(Sprite unit) {
		Sprite copy = new Sprite();
		copy.copyStateFrom(unit);
		copy.setPosition(unit.posX, unit.posY);
		// Fresh lists mean the copy shares no entries with the unit, so later play leaves the
		// snapshot as it was.
		copy.itemList = RangeNode.acquire();
		copyList(copy.itemList, unit.itemList);
		copy.skillList = RangeNode.acquire();
		copyList(copy.skillList, unit.skillList);
		return copy;
	}

	/** Units and lists as at the start; the settings stay. */
	static void newGame() {
		for (int i = 0; i < units.length; i++) {
			Sprite unit = units[i];
			unit.clearState();
			unit.copyStateFrom(startUnits[i]);
			unit.setPosition(startUnits[i].posX, startUnits[i].posY);
			unit.setSequence(2);
			// Modifiers start empty, since the snapshot does not carry them.
			unit.modifiers = new int[70];
			copyList(unit.itemList, startUnits[i].itemList);
			copyList(unit.skillList, startUnits[i].skillList);
		}
		// This comes after the bags are restored, so the catalogue's flags follow the restored
		// bag.
		flagOwned();
		clearList(timerList);
		applySettings();
		playTicks = 0;
	}

	/** Flags the catalogue's entries that the player owns. */
	static void flagOwned() {
		for (RangeNode e = displayList.next; null != e; e = e.next)
			e.flag = (byte) (null != player.itemList.findByKey(e.key) ? 1 : 0);
	}

	// ---- drawing the windows ----

	/** The lines of a text, broken at spaces to fit a box. */
	static String[] wrap(String s) {
		Vector lines = new Vector();
		String line = "";
		for (int i = 0; i < s.length();) {
			int end = s.indexOf(' ', i);
			if (end < 0)
				end = s.length();
			String word = s.substring(i, end);
			// 212 pixels is the 224-pixel box less its margins. A word wider than that still gets
			// a line of its own.
			if (line.length() > 0 && font.stringWidth(line + " " + word) > 212) {
				lines.addElement(line);
				line = word;
			} else {
				line = line.length() > 0 ? line + " " + word : word;
			}
			i = end + 1;
		}
		lines.addElement(line);
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	/** A box of text at the foot of the play field. */
	static void drawNote(Graphics g, String s) {
		String[] lines = wrap(s);
		// The box is lines * fontHeight + 8 high, so its foot sits 8 pixels above the field's foot
		// whatever the number of lines.
		drawBox(g, fieldHeight - 16 - lines.length * fontHeight, lines);
	}

	/** The frame of a window that fills the play field, with its title. */
	static void drawPanel(Graphics g, String title) {
		g.setColor(0x102040);
		g.fillRect(8, 8, 224, fieldHeight - 16);
		g.setColor(0xffffff);
		g.drawRect(8, 8, 223, fieldHeight - 17);
		g.drawString(title, 120, 12, Graphics.TOP | Graphics.HCENTER);
	}

	/** The row'th row of a list from LIST_Y, marked when it is the cursor's. */
	static void drawRow(Graphics g, int x, int row, int w, String s, boolean marked) {
		if (marked) {
			g.setColor(0x4060a0);
			g.fillRect(x, LIST_Y + row * ROW_H, w, ROW_H);
		}
		g.setColor(0xffffff);
		g.drawString(s, x + 4, LIST_Y + row * ROW_H + 1, Graphics.TOP | Graphics.LEFT);
	}

	/** A list whose rows are texts: the ids given, or without them the ids from first on. */
	static void drawTexts(Graphics g, ViewNode node, int[] ids, int first, int rows) {
		for (int i = 0; i < rows; i++)
			drawRow(g, 12, i, 216, text(null == ids ? first + i : ids[i]), i == menuCursors[node.stateId]);
	}

	static String entryText(RangeNode e, int kind) {
		switch (kind) {
		case BAG:
			return text(statTable[e.key][0]) + " " + e.value;
		case TIMERS:
			return text(300 + e.key) + " " + e.value;
		case SETTINGS:
			return text(e.key) + " " + text(e.flag == 1 ? 1303 : 1304);
		}
		return text(statTable[e.key][0]);
	}

	/** A page of a list's entries from the first shown, the cursor's row marked when marked. */
	static void drawEntries(Graphics g, ViewNode list, RangeNode first, int kind, int x, int w, int page, boolean marked) {
		RangeNode e = first;
		for (int row = list.topRow; null != e && row < list.topRow + page; row++) {
			drawRow(g, x, row - list.topRow, w, entryText(e, kind), marked && row == menuCursors[list.stateId]);
			e = walk(e, 1, kind == OWNED);
		}
	}

	static void drawMainWindow(Graphics g, ViewNode node) {
		drawPanel(g, text(4));
		drawTexts(g, node, null, 1001, mainRows.length);
	}

	static void drawTextBox(Graphics g, ViewNode node) {
		drawNote(g, text(node.textId));
	}

	static void drawTimedHint(Graphics g) {
		drawNote(g, text(messageId) + (messageId == PRICE ? " " + statTable[selectedIndex][1] : ""));
	}

	/** A line of a scene or a question, at the top. */
	static void drawDialog(Graphics g) {
		drawBox(g, 8, wrap(text(messageId)));
	}

	static void drawOptionList(Graphics g, ViewNode node) {
		g.setColor(0x102040);
		g.fillRect(8, LIST_Y - 4, 224, optionCount * ROW_H + 8);
		drawTexts(g, node, node.params, 0, optionCount);
	}

	static void drawMessage(Graphics g) {
		drawBox(g, 120, wrap(text(messageId)));
	}

	/** currentUnit's picture, its attributes, and the modifiers that its effects give. */
	static void drawInfoPanel(Graphics g, ViewNode node) {
		drawPanel(g, text(1001));
		Sprite unit = currentUnit;
		unit.paintParts(g, 120, LIST_Y + unit.getFrameHeight(2), 2);
		// The attribute rows start below the unit's picture.
		int row = unit.getFrameHeight(2) / ROW_H + 1;
		for (int i = 0; i < unit.attributes.length; i++, row++)
			drawRow(g, 12, row, 216, text(1101 + i) + " " + unit.attributes[i], false);
		for (int i = 1; i <= 23; i++) {
			if (unit.modifiers[i] != 0)
				drawRow(g, 12, row++, 216, text(1111) + " " + i + ": " + unit.modifiers[i], false);
		}
	}

	static void drawCounter(Graphics g, ViewNode node) {
		String count = text(1203) + " " + node.amount + " / " + node.value;
		if (node.parent.type == 8)
			drawBox(g, 120, new String[] {count, text(1204) + " " + statTable[selectedIndex][1] * node.amount});
		else
			drawBox(g, 120, new String[] {count});
	}

	/** The shop's stock, three cells a column, and the player's bag below. */
	static void drawGrid(Graphics g, ViewNode node) {
		drawPanel(g, text(1501));
		ViewNode list = node.children[0];
		int i = 0;
		for (RangeNode e = units[findUnitIndex(0, 0, 13, 1)].itemList.next; null != e; e = e.next, i++) {
			drawRow(g, 12 + i / 3 * CELL_W, i % 3, CELL_W, text(statTable[e.key][0]) + " " + e.value,
					list.active && i == menuCursors[list.stateId]);
		}
		g.drawString(text(1504), 16, LIST_Y + 3 * ROW_H + 4, Graphics.TOP | Graphics.LEFT);
		// The bag is drawn four rows and 4 pixels lower, below the three-row grid and its label,
		// and the translation is undone afterwards.
		g.translate(0, 4 * ROW_H + 4);
		drawEntries(g, node.children[1], player.itemList.next, BAG, 12, 216, node.children[1].value, false);
		g.translate(0, -4 * ROW_H - 4);
	}

	static void drawResetScreen(Graphics g, ViewNode node) {
		drawPanel(g, text(1701));
		drawTexts(g, node, yesNo, 0, yesNo.length);
	}

	/** Play time, the player's tile and coins. */
	static void drawStatePanel(Graphics g, ViewNode node) {
		drawPanel(g, text(1007));
		// 66 ms a tick: 1000 ticks are 66 seconds, shown as 1:06.
		int seconds = playTicks * 66 / 1000;
		RangeNode coins = player.itemList.findByKey(COIN);
		drawRow(g, 12, 0, 216, text(1702) + " " + seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, false);
		// posY is the unit's foot, the bottom of its tile (tile 3 gives 64). One pixel up (63 >> 4
		// = 3) names the tile the unit stands on.
		drawRow(g, 12, 1, 216, text(1703) + " " + (player.posX >> 4) + ", " + ((player.posY - 1) >> 4), false);
		drawRow(g, 12, 2, 216, text(statTable[COIN][0]) + " " + (null == coins ? 0 : coins.value), false);
	}

	/** The catalogue: the owned items of countDisplayItems, and the player's bag beside them. */
	static void drawCatalogue(Graphics g, ViewNode node) {
		ViewNode list = node.children[0];
		// The head is not an item, so it is left out of the count.
		drawPanel(g, text(1005) + " " + list.value + " / " + (displayList.count() - 1));
		drawEntries(g, list, list.topEntry, OWNED, 12, 108, list.pageSize, true);
		drawEntries(g, node.children[1], player.itemList.next, BAG, 120, 108, node.children[1].value, false);
	}

	/** The journal's frame and its two tabs. */
	static void drawDoublePanel(Graphics g, ViewNode node) {
		drawPanel(g, "");
		for (int i = 0; i < node.value; i++) {
			g.setColor(i == menuCursors[node.stateId] ? 0x4060a0 : 0x102040);
			g.fillRect(12 + i * 108, 11, 108, ROW_H);
			g.setColor(0xffffff);
			g.drawString(text(1209 + i), 66 + i * 108, 12, Graphics.TOP | Graphics.HCENTER);
		}
	}

	static void drawTimerList(Graphics g, ViewNode node) {
		ViewNode list = node.children[0];
		drawEntries(g, list, node.topEntry, TIMERS, 12, 216, list.pageSize, list.active);
	}

	static void drawHeaderList(Graphics g, ViewNode node) {
		drawTexts(g, node.children[0], null, 1601, node.value);
	}

	static void drawItemMenu(Graphics g, ViewNode node) {
		drawPanel(g, text(statTable[selectedIndex][0]));
		int i = 0;
		for (RangeNode e = menuList.next; null != e; e = e.next, i++)
			drawRow(g, 12, i, 216, text(e.key), i == menuCursors[node.stateId]);
	}

	static void drawUnitItems(Graphics g, ViewNode node) {
		ViewNode list = node.children[0];
		drawPanel(g, text(currentUnit.listSkills ? 1003 : 1002));
		drawEntries(g, list, node.topEntry, currentUnit.listSkills ? NAMES : BAG, 12, 216, list.pageSize, list.active);
	}

	static void drawSettingsList(Graphics g, ViewNode node) {
		ViewNode list = node.children[0];
		drawPanel(g, text(1006));
		drawEntries(g, list, list.topEntry, SETTINGS, 12, 216, list.pageSize, true);
	}

	// ---- the scene windows ----

	/** The popup draws nothing and closes on a key. */
	static void updatePopup(ViewNode node) {
		closeOnKey(node);
	}

	static void updateResult(ViewNode node) {
		closeOnKey(node);
	}

	/** The special takes no keys (it is shown inactive); the scene's end closes it. */
	static void updateSpecial(ViewNode node) {
	}

	/** What the effect did: the row, and the effect on the target with its turns. */
	static void drawResult(Graphics g) {
		int effect = statTable[selectedIndex][2];
		drawBox(g, 120, new String[] {text(statTable[selectedIndex][0]),
				text(300 + effect) + " " + currentUnit.modifiers[effect]});
	}

	/** The name of the row that the scene plays. */
	static void drawSpecial(Graphics g, ViewNode node) {
		drawBox(g, 8, new String[] {text(statTable[scene.firstLeaf().unitC][0])});
	}

	static boolean isOpen(int type) {
		for (int i = 0; i < root.childCount; i++) {
			if (root.children[i].type == type && root.children[i].visible)
				return true;
		}
		return false;
	}

	// ---- the scenes ----

	/**
	 * Starts a scene of the kind: the player acts (unitA 0); unitB is the unit that it meets, or 1
	 * for the lengths of the row's cast and hit; unitC the item row and unitD the line of talk.
	 */
	static void playScene(int kind, int unit, int row, int line) {
		scene = Task.obtain();
		scene.setUnits(0, unit, row, line, kind);
		scene.action = 0;
		scene.startMode = 0;
	}

	/** The scene is done: back to play, its effect sprites freed and its tasks back in the pool. */
	static void endScene() {
		// The windows are reset first. The effect sprites are then freed while the task tree still
		// holds them, before the tasks go back to the pool.
		resumeGame();
		eachEffect(scene, null, true);
		scene.release();
		scene = null;
	}

	/** The effect sprites of a task and its children: each plays a frame, is drawn on g, or is freed. */
	static void eachEffect(Task task, Graphics g, boolean free) {
		for (int i = 0; i < task.itemCount; i++) {
			if (free)
				task.items[i].releaseResources();
			else if (null != g)
				task.items[i].paintSprite(g, viewX, viewY);
			else
				task.items[i].update();
		}
		for (int i = 0; i < task.childCount; i++)
			eachEffect(task.children[i], g, free);
	}

	/** A step of a scene: a child task with its parent's units, that waits while startMode is 1. */
	static Task addStep(Task parent, int action, int startMode) {
		Task child = Task.obtain();
		child.setUnits(parent.unitA, parent.unitB, parent.unitC, parent.unitD, parent.unitE);
		child.action = action;
		child.startMode = startMode;
		child.subMode = 0;
		parent.addChild(child);
		return child;
	}

	/** An effect that plays once over the unit. */
	static Sprite effectOn(Sprite unit) {
		Sprite effect = new Sprite(0, 1, 0, sheets[5], false);
		effect.setPosition(unit.posX, unit.posY - 12);
		return effect;
	}

	/** The acting unit's timed effects count down at each of its scenes, and the effects list follows them. */
	static void beginAction0(Task task) {
		currentUnit = units[task.unitA];
		currentUnit.decayModifiers();
		clearList(timerList);
		for (int i = 35; i <= 69; i++)
			Sprite.applyEffect(i, currentUnit.modifiers[i], timerList);
	}

	/** The scene's steps by its kind. */
	static void beginAction1(Task task) {
		int[] steps = sceneSteps[task.unitE];
		for (int i = 0; i < steps.length; i++) {
			Task child = addStep(task, steps[i], 0);
			// An action-7 step waits GUIDE_WAIT ticks, which runAction7 reads from its unitB; 20
			// ticks is about 1.3 seconds at 66 ms a tick.
			if (child.action == 7)
				child.unitB = GUIDE_WAIT;
		}
	}

	/** A short walk: a tile back from the way the unit faces, and back again. */
	static void beginAction2(Task task) {
		Sprite unit = units[task.unitB];
		// The low two bits of the sequence are the facing, and (facing + 2) & 3 is the opposite
		// way, so the unit steps back a tile and returns.
		int facing = unit.seqIndex & 3;
		unit.arrived = false;
		unit.addPathPoint((byte) ((facing + 2) & 3), (short) 16);
		unit.addPathPoint((byte) facing, (short) 16);
		unit.stats[0] = 1;
	}

	static void runAction2(Task task) {
		if (units[task.unitB].arrived)
			task.status = 3;
	}

	/** The cast: an effect over the actor, and the special window names the row. */
	static void beginAction3(Task task) {
		task.addItem(effectOn(units[task.unitA]));
		showWindow(36).active = false;
	}

	/** A skill: the hit plays on the target (the actor), and the result waits for it. */
	static void beginAction4(Task task) {
		addStep(task, 8, 0);
		// startMode 1 holds the result back until runAction4 sees the hit land.
		addStep(task, 12, 1);
	}

	/** An item: one is taken from the bag, then it works as a skill does. */
	static void beginAction11(Task task) {
		// The item is taken when the scene starts, before its hit plays.
		RangeNode.update(units[task.unitA].itemList, task.unitC, 99, -1);
		beginAction4(task);
	}

	/** Once the hit lands (its result 1), the row's effect goes on the target, once, and the result starts. */
	static void runAction4(Task task) {
		Task result = task.children[1];
		// A startMode still at 1 marks that the effect has not been applied yet. Setting it to 0
		// both starts the result and keeps the effect to one.
		if (task.children[0].result == 1 && result.startMode == 1) {
			Sprite target = units[task.unitA];
			int effect = statTable[task.unitC][2];
			Sprite.applyEffect(effect, statTable[task.unitC][3], timerList);
			// The target's modifier takes the turns that the effects list now holds for the
			// effect, not the row's turns alone.
			target.modifiers[effect] = timerList.findByKey(effect).value;
			target.recalcModifiers();
			result.startMode = 0;
		}
		if (task.childrenDone())
			task.status = 3;
	}

	/** A line of talk (unitD) in the dialog, until it is closed. */
	static void beginAction5(Task task) {
		messageId = task.unitD;
		showWindow(3);
	}

	static void runAction5(Task task) {
		if (!isOpen(3))
			task.status = 3;
	}

	static void runAction7(Task task) {
		if (task.timer >= task.unitB)
			task.status = 3;
	}

	static void beginAction8(Task task) {
		task.addItem(effectOn(units[task.unitA]));
	}

	/** The gift (unitC), unless the player has it or its like already. */
	static void beginAction9(Task task) {
		if (!player.ensureLoaded(task.unitC, player.itemList))
			receive(task.unitC);
	}

	/** The unit turns to the player. */
	static void beginAction10(Task task) {
		Sprite unit = units[task.unitB];
		if (!unit.collideEdge(player.posX + player.hitBox[0], player.posY + player.hitBox[1], player.hitBox[2],
				player.hitBox[3], 0))
			unit.turnTowards(player.posX, player.posY, 0);
	}

	static void runAction10(Task task) {
		task.status = 3;
	}

	static void beginAction12(Task task) {
		showWindow(38);
	}

	static void runAction12(Task task) {
		if (!isOpen(38))
			task.status = 3;
	}

	/** Waits for a key in the popup. */
	static void runAction13(Task task) {
		// On the task's first tick the popup opens; after that the task ends once it is gone.
		if (task.timer == 0)
			showWindow(19);
		else if (!isOpen(19))
			task.status = 3;
	}

	/** An emote rides on the unit for its ticks. */
	static void beginAction15(Task task) {
		Sprite unit = units[task.unitB];
		unit.child = new Sprite(0, 2, 0, sheets[6], true);
		// stats[10] carries the emote's ticks, and runAction15 ends when it reaches 0.
		unit.stats[10] = EMOTE_TICKS;
	}

	static void runAction15(Task task) {
		if (units[task.unitB].stats[10] <= 0)
			task.status = 3;
	}

	/** The guide walks straight to the shop's door, or from there home again, in eight ticks. */
	static void beginAction16(Task task) {
		Sprite unit = units[task.unitB];
		Sprite shop = units[findUnitIndex(0, 0, 13, 1)];
		// Only the exact home position counts as home. Anywhere else, the guide walks home.
		boolean home = unit.posX == unit.homeX && unit.posY == unit.homeY;
		unit.targetX = home ? shop.posX : unit.homeX;
		unit.targetY = home ? shop.posY + 32 : unit.homeY;
		// Integer division truncates. From the guide's home (88, 288) to below the shop (136,
		// 176), the velocity is (6, -14) a tick.
		unit.velX = (short) divide(unit.targetX - unit.posX, 8);
		unit.velY = (short) divide(unit.targetY - unit.posY, 8);
		unit.turnTowards(unit.targetX, unit.targetY, 0);
		unit.stats[0] = 2;
	}

	static void runAction16(Task task) {
		if (units[task.unitB].stats[0] == 0)
			task.status = 3;
	}
}
