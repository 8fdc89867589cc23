import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;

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
		if (null != loop) {
			try {
				loop.join();
			} catch (InterruptedException e) {
			}
		}
		loop = Thread.currentThread();
		if (paused) {
			paused = false;
			if (root.type == 16)
				showWindow(18);
		}
		while (!paused) {
			long start = System.currentTimeMillis();
			step();
			repaint();
			serviceRepaints();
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
			if (ticks > 30)
				setRoot(13);
			break;
		case 13:
			if (consumeKey(-1))
				setRoot(15);
			break;
		case 15:
			load(root.value++);
			if (root.value == LOAD_STEPS)
				resumeGame();
			break;
		default:
			if (root.childCount > 0) {
				root.dispatch();
				for (int i = root.childCount - 1; i >= 0; i--) {
					if (!root.children[i].visible)
						root.removeChildAt(i).recycle();
				}
			} else {
				player.handleInput();
			}
			for (int i = 0; i < units.length; i++) {
				if (units[i].active)
					units[i].update();
			}
			if (pickupTriggered) {
				RangeNode.update(player.itemList, pickedItem, 99, 1);
				displayList.findByKey(pickedItem).flag = 1;
				showWindow(30);
				pickupTriggered = false;
			}
			resetScreen();
			break;
		}
		keyHit = 0;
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
		Sprite.animStarts = new short[][] {{0, 1, 2, 3, 4, 6, 8, 10, 12}, {0, 4}, {0, 2}};
		Sprite.frameImageIds = new byte[][] {{0, 1, 2, 3, 0, 0, 1, 1, 2, 2, 3, 3}, {0, 1, 2, 3}, {0, 0}};
		Sprite.frameDurations = new byte[][] {{1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3}, {2, 2, 2, 2}, {4, 4}};
		Sprite.frameOffsets = new byte[][] {
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, 0, 0, 0, -2, 0, 0, 0, -2, 0, 0, 0, -2},
			{0, 0, 0, 0, 0, 0, 0, 0},
			{0, 0, 0, -3}
		};
	}

	static Sprite makeUnit(int typeId, int tileX, int tileY, int sheet) {
		Sprite unit = new Sprite(typeId, 0, 2, sheets[sheet], true);
		unit.setPosition(tileX * 16 + 8, tileY * 16 + 16);
		unit.hitBox[0] = -6;
		unit.hitBox[1] = -6;
		unit.hitBox[2] = 12;
		unit.hitBox[3] = 6;
		unit.attributes = new int[10];
		unit.modifiers = new int[70];
		unit.altList = RangeNode.acquire();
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
		RangeNode.update(player.altList, 6, 99, 1);
		RangeNode.update(player.altList, 7, 99, 1);
		currentUnit = player;

		Sprite pickup = makeUnit(1, 16, 16, 1);
		pickup.stats[0] = 4;
		pickup.stats[6] = 1;
		pickup.stats[8] = 45;
		pickup.homeX = pickup.posX;
		pickup.homeY = pickup.posY;
		pickup.targetX = pickup.posX;
		pickup.targetY = pickup.posY;
		pickup.addPathEntry(COIN, 5);
		pickup.addPathEntry(2, 3);
		pickup.addPathEntry(3, 1);

		Sprite shopkeeper = makeUnit(13, 8, 8, 2);
		RangeNode.update(shopkeeper.itemList, 2, 99, 9);
		RangeNode.update(shopkeeper.itemList, 3, 99, 5);
		RangeNode.update(shopkeeper.itemList, 5, 99, 1);

		units = new Sprite[] {player, pickup, shopkeeper, makeUnit(2, 19, 3, 3), makeUnit(3, 5, 17, 4)};

		// The catalogue: every item row, flag 1 once owned.
		displayList = RangeNode.acquire();
		for (int row = statTable.length - 1; row >= 1; row--) {
			RangeNode.update(displayList, row, 1, 1);
			displayList.next.flag = (byte) (null != player.itemList.findByKey(row) ? 1 : 0);
		}
		timerList = RangeNode.acquire();
		menuList = RangeNode.acquire();
		settingList = RangeNode.acquire();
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
		ViewNode window = ViewNode.obtain();
		window.init(type);
		root.addChild(window);
		window.show();
		return window;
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
		return ((keyHeld | keyHit) & mask) != 0;
	}

	/** Like isKeyPressed, and the keys of the mask are dropped, so that a window acts once. */
	static boolean consumeKey(int mask) {
		boolean pressed = isKeyPressed(mask);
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
		int cx = stepX[dir] > 0 ? x + w : stepX[dir] < 0 ? x - 1 : stepX[side] > 0 ? x + w - 1 : x;
		int cy = stepY[dir] > 0 ? y + h : stepY[dir] < 0 ? y - 1 : stepY[side] > 0 ? y + h - 1 : y;
		return isBlocked(cx, cy);
	}

	/** The side direction (square to dir) at whose end the box's leading edge is free; dir when neither is. */
	static int slideDirection(int x, int y, int w, int h, int dir) {
		int clockwise = (dir + 1) & 3;
		int counter = (dir + 3) & 3;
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
		if (Math.abs(dx) > Math.abs(dy))
			return dx > 0 ? 1 : 3;
		return dy > 0 ? 2 : 0;
	}

	static int distance(int x0, int y0, int x1, int y1) {
		return (int) Math.sqrt((double) (x1 - x0) * (x1 - x0) + (double) (y1 - y0) * (y1 - y0));
	}

	static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	static int divide(int a, int b) {
		return a / b;
	}

	/** From min to max, both included. */
	static int random(int min, int max) {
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

	static int countHeaders() {
		return 0;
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
		}
		root.paint(g);
	}

	static void drawMap(Graphics g) {
		g.setClip(0, 0, 240, fieldHeight);
		for (int ty = viewY >> 4; ty <= (viewY + fieldHeight) >> 4 && ty < map.length; ty++) {
			for (int tx = viewX >> 4; tx <= (viewX + 240) >> 4 && tx < map[ty].length(); tx++) {
				g.setColor(map[ty].charAt(tx) == '#' ? 0x606060 : 0x2a6a2a);
				g.fillRect((tx << 4) - viewX, (ty << 4) - viewY, 16, 16);
			}
		}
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
		if ((ticks & 8) == 0)
			g.drawString(text(2), 120, 220, Graphics.TOP | Graphics.HCENTER);
	}

	static void drawLoading(Graphics g) {
		fillScreen(g, 0);
		g.setColor(0xffffff);
		g.drawString(text(3), 120, 140, Graphics.BOTTOM | Graphics.HCENTER);
		g.drawRect(40, 150, 160, 10);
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
		drawBox(g, 8, new String[] {text(7) + " " + text(statTable[pickedItem][0])});
	}

	static void updateNotice(ViewNode node) {
		if (--node.timeout <= 0)
			node.close();
	}

	// ---- the windows of the menu (the windows issue) ----
	static void updateMainWindow(ViewNode node) {}
	static void updateTextBox(ViewNode node) {}
	static void updateDialog(ViewNode node) {}
	static void updateInfoPanel(ViewNode node) {}
	static void updateOptionList(ViewNode node) {}
	static void updateCounter(ViewNode node) {}
	static void updateGrid(ViewNode node) {}
	static void updateResetScreen(ViewNode node) {}
	static void updateStatePanel(ViewNode node) {}
	static void updateBackButton(ViewNode node) {}
	static void updateMenuList(ViewNode node) {}
	static void updateTimedHint(ViewNode node) {}
	static void updatePopup(ViewNode node) {}
	static void updateTimerList(ViewNode node) {}
	static void updateItemMenu(ViewNode node) {}
	static void updateHeaderList(ViewNode node) {}
	static void updateDoublePanel(ViewNode node) {}
	static void updateUnitItems(ViewNode node) {}
	static void updateSettingsList(ViewNode node) {}
	static void updateResult(ViewNode node) {}
	static void updateMessage(ViewNode node) {}
	static void updateSpecial(ViewNode node) {}
	static void drawTimedHint(Graphics g) {}
	static void drawDoublePanel(Graphics g, ViewNode node) {}
	static void drawTimerList(Graphics g, ViewNode node) {}
	static void drawHeaderList(Graphics g, ViewNode node) {}
	static void drawItemMenu(Graphics g, ViewNode node) {}
	static void drawUnitItems(Graphics g, ViewNode node) {}
	static void drawSettingsList(Graphics g, ViewNode node) {}
	static void drawResult(Graphics g) {}
	static void drawMessage(Graphics g) {}
	static void drawSpecial(Graphics g, ViewNode node) {}
	static void drawMainWindow(Graphics g, ViewNode node) {}
	static void drawTextBox(Graphics g, ViewNode node) {}
	static void drawDialog(Graphics g) {}
	static void drawInfoPanel(Graphics g, ViewNode node) {}
	static void drawOptionList(Graphics g, ViewNode node) {}
	static void drawCounter(Graphics g, ViewNode node) {}
	static void drawGrid(Graphics g, ViewNode node) {}
	static void drawResetScreen(Graphics g, ViewNode node) {}
	static void drawStatePanel(Graphics g, ViewNode node) {}
	static void drawBackButton(Graphics g, ViewNode node) {}

	// ---- the scene hooks (the scenes issue) ----
	static void beginAction0(Task task) {}
	static void beginAction1(Task task) {}
	static void beginAction2(Task task) {}
	static void beginAction3(Task task) {}
	static void beginAction4(Task task) {}
	static void beginAction5(Task task) {}
	static void beginAction8(Task task) {}
	static void beginAction9(Task task) {}
	static void beginAction10(Task task) {}
	static void beginAction11(Task task) {}
	static void beginAction12(Task task) {}
	static void beginAction15(Task task) {}
	static void beginAction16(Task task) {}
	static void runAction2(Task task) {}
	static void runAction4(Task task) {}
	static void runAction5(Task task) {}
	static void runAction7(Task task) {}
	static void runAction10(Task task) {}
	static void runAction12(Task task) {}
	static void runAction13(Task task) {}
	static void runAction15(Task task) {}
	static void runAction16(Task task) {}
}
