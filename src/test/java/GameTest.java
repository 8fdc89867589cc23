import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts the MIDlet in MicroEmulator, in this JVM, and drives it through GameCanvas's own key
 * handlers. The tests run in name order on the one running game: the first brings it to play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	@BeforeClass
	public static void startMidlet() {
		// The emulator runs on this JVM's own class loader, so the GameCanvas statics that the
		// tests read are the same ones the game writes.
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "IMARPG12"});
	}

	/** Waits for the condition; a read that meets the game's thread amid a change of the window tree counts as not yet. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!holds(condition)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (NullPointerException e) {
			return false;
		}
	}

	static int code(int gameAction) {
		// The canvas's own mapping is used, so the tests follow whichever keys the platform gives
		// to each game action.
		return IMARPG12.canvas.getKeyCode(gameAction);
	}

	static void press(int gameAction) {
		IMARPG12.canvas.keyPressed(code(gameAction));
		IMARPG12.canvas.keyReleased(code(gameAction));
	}

	static int bagTotal() {
		int total = 0;
		for (RangeNode e = GameCanvas.player.itemList.next; e != null; e = e.next)
			total += e.value;
		return total;
	}

	/** Places the player, with its feet at the tile's bottom centre, once no window is open. */
	static void placePlayer(int tileX, int tileY) throws InterruptedException {
		waitFor("no window", () -> GameCanvas.root.childCount == 0);
		// A tile is 16 px. For example, tile (3, 12) puts the feet at x 56, y 208, the values that
		// test b checks.
		GameCanvas.player.setPosition(tileX * 16 + 8, tileY * 16 + 16);
	}

	/** The right soft key: back, and the menu key in play. */
	static void back() {
		// The soft key is not a game action, so its raw code is sent.
		IMARPG12.canvas.keyPressed(-7);
		IMARPG12.canvas.keyReleased(-7);
	}

	/**
	 * Waits until the focused window is of the type (a list, 12, held by a window of the parent
	 * type) and has had the tick that a window skips when it is shown, and returns it.
	 */
	static ViewNode focus(int type, int parentType) throws InterruptedException {
		ViewNode[] found = new ViewNode[1];
		waitFor("window " + type + " in " + parentType, () -> {
			ViewNode node = found[0] = GameCanvas.activeWindow(GameCanvas.root);
			// A window still marked dirty has been shown but not yet ticked, and keys sent to it
			// now could be lost.
			return null != node && node.type == type && (type != 12 || node.parent.type == parentType) && !node.dirty;
		});
		int ticks = GameCanvas.ticks;
		// Two more ticks, not one: the tick already under way when the count was read may not see
		// the window, but the next one does.
		waitFor("a tick", () -> GameCanvas.ticks > ticks + 1);
		return found[0];
	}

	/** Moves the focused window's cursor to the row, a key at a time. */
	static void moveTo(ViewNode node, int row) throws InterruptedException {
		while (GameCanvas.menuCursors[node.stateId] != row) {
			boolean down = GameCanvas.menuCursors[node.stateId] < row;
			int next = GameCanvas.menuCursors[node.stateId] + (down ? 1 : -1);
			press(down ? Canvas.DOWN : Canvas.UP);
			// Each press waits for its row before the next one, so no key arrives before the game
			// has handled the last. A row out of range ends in the ten-second timeout.
			waitFor("row " + next, () -> GameCanvas.menuCursors[node.stateId] == next);
		}
	}

	/** Opens the main window in play (the wandering pickup off the map, so that no notice comes between) and confirms its row. */
	static void openFromMenu(int row) throws InterruptedException {
		waitFor("no window", () -> GameCanvas.root.childCount == 0);
		// The pickup stays off for the rest of the run, so no notice can open between the menu and
		// the row that the test confirms.
		GameCanvas.units[1].active = false;
		back();
		moveTo(focus(1, 0), row);
		press(Canvas.FIRE);
	}

	static int count(RangeNode list, int key) {
		RangeNode e = list.findByKey(key);
		// A key at zero is unlinked from the list, so a missing entry reads as a count of 0.
		return null == e ? 0 : e.value;
	}

	/** In the counter: up to two, and confirm. */
	static void countTwo() throws InterruptedException {
		ViewNode counter = focus(7, 0);
		// The counter starts at one, so one press up gives two.
		press(Canvas.UP);
		waitFor("two", () -> counter.amount == 2);
		press(Canvas.FIRE);
	}

	@After
	public void closeAll() throws InterruptedException {
		// The number of back presses is capped, so a window that never closes cannot hang the run.
		for (int i = 0; i < 20 && (GameCanvas.root.childCount > 0 || null != GameCanvas.scene); i++) {
			back();
			Thread.sleep(300);
		}
	}

	@Test
	public void a_startShowsLogoThenTitleAndLoadsIntoPlay() throws InterruptedException {
		// This holds only because this test runs first, before the logo gives way to the title.
		assertEquals(14, GameCanvas.root.type);
		waitFor("the title", () -> null != GameCanvas.root && GameCanvas.root.type == 13);
		assertNull(GameCanvas.player);
		press(Canvas.FIRE);
		waitFor("play", () -> null != GameCanvas.root && GameCanvas.root.type == 16);
		assertSame(GameCanvas.player, GameCanvas.units[0]);
		assertSame(GameCanvas.player, GameCanvas.currentUnit);
		assertEquals(2, GameCanvas.findUnitIndex(0, 0, 13, 1));
	}

	@Test
	public void b_directionKeysWalkAndAWallStops() throws InterruptedException {
		placePlayer(3, 12);
		Sprite p = GameCanvas.player;
		IMARPG12.canvas.keyPressed(code(Canvas.RIGHT));
		// The player starts at x 56. The target is more than three steps of 6 further on.
		waitFor("a step right", () -> p.posX > 56 + 20);
		IMARPG12.canvas.keyReleased(code(Canvas.RIGHT));
		assertEquals(208, p.posY);
		IMARPG12.canvas.keyPressed(code(Canvas.LEFT));
		// The wall tile of column 0 ends at x 15: the hit box's left edge stops short of it, less
		// than one step (6) away, and stays there while the key is held.
		waitFor("the wall", () -> p.posX + p.hitBox[0] < 16 + 6);
		int x = p.posX;
		int ticks = GameCanvas.ticks;
		waitFor("more ticks", () -> GameCanvas.ticks > ticks + 5);
		IMARPG12.canvas.keyReleased(code(Canvas.LEFT));
		// The position held still for five ticks with the key down, so the wall stops the player
		// and not the end of a step.
		assertEquals(x, p.posX);
		assertTrue(p.posX + p.hitBox[0] >= 16);
		waitFor("standing facing left", () -> p.seqIndex == 3);
		// Below the end of row 10's wall at column 9, with the box's right part under it: up stops
		// the box short of the wall and slides it into the free column 8 before it goes past.
		placePlayer(8, 11);
		p.setPosition(140, p.posY);
		IMARPG12.canvas.keyPressed(code(Canvas.UP));
		waitFor("past the wall", () -> p.posY < 150);
		IMARPG12.canvas.keyReleased(code(Canvas.UP));
		// Column 9 starts at x 144, so the whole box lies in column 8.
		assertTrue(p.posX + p.hitBox[0] + p.hitBox[2] <= 144);
	}

	@Test
	public void c_pickupPutsAnItemInTheBagAndShowsTheNotice() throws InterruptedException {
		placePlayer(3, 12);
		// A creature of its own, far from the player: it reaches each point that it wanders to, and picks the next.
		Sprite wanderer = GameCanvas.makeUnit(1, 16, 16, 1);
		wanderer.stats[0] = 4;
		// The target is its own position, so the first update must pick a new point.
		wanderer.targetX = wanderer.posX;
		wanderer.targetY = wanderer.posY;
		for (int n = 0; n < 50; n++) {
			int x = wanderer.targetX, y = wanderer.targetY, tick = 0;
			// If the target has not changed after 20 updates, tick ends at 21 and the assert below
			// fails.
			while (wanderer.targetX == x && wanderer.targetY == y && ++tick <= 20)
				wanderer.update();
			assertTrue("stuck short of " + x + ", " + y, tick <= 20);
		}
		int before = bagTotal();
		Sprite pickup = GameCanvas.units[1];
		pickup.stats[1] = 1;
		pickup.setPosition(GameCanvas.player.posX, GameCanvas.player.posY);
		waitFor("the notice", () -> GameCanvas.isOpen(30));
		assertEquals(before + 1, bagTotal());
		assertEquals(1, GameCanvas.displayList.findByKey(GameCanvas.pickedItem).flag);
		assertFalse(GameCanvas.pickupTriggered);
		waitFor("the notice to close", () -> GameCanvas.root.childCount == 0);
		// The bag is still one up after the notice closes, so the item is added only once.
		assertEquals(before + 1, bagTotal());
	}

	@Test
	public void d_pauseStopsTheLoopAndStartResumesBehindThePauseFrame() throws InterruptedException {
		placePlayer(3, 12);
		// This is the thread that was running before the pause; that thread must end.
		Thread loop = GameCanvas.loop;
		IMARPG12.instance.pauseApp();
		waitFor("the loop to end", () -> !loop.isAlive());
		IMARPG12.instance.startApp();
		waitFor("the pause frame", () -> GameCanvas.isOpen(18));
		int x = GameCanvas.player.posX;
		IMARPG12.canvas.keyPressed(code(Canvas.RIGHT));
		waitFor("the frame to close", () -> GameCanvas.root.childCount == 0);
		// The first key only closes the pause frame; the player does not move.
		assertEquals(x, GameCanvas.player.posX);
		IMARPG12.canvas.keyPressed(code(Canvas.RIGHT));
		waitFor("play again", () -> GameCanvas.player.posX > x);
		IMARPG12.canvas.keyReleased(code(Canvas.RIGHT));
	}

	@Test
	public void e_menuOpensMovesItsCursorShowsStatusAndBackReturnsToPlay() throws InterruptedException {
		openFromMenu(1);
		focus(12, 27);
		back();
		ViewNode menu = focus(1, 0);
		// The menu's cursor is kept per stateId, so it reopens on the row that was left.
		assertEquals(1, GameCanvas.menuCursors[0]);
		press(Canvas.UP);
		waitFor("row 0", () -> GameCanvas.menuCursors[0] == 0);
		press(Canvas.FIRE);
		assertSame(menu, focus(5, 0).parent);
		back();
		focus(1, 0);
		back();
		waitFor("play", () -> GameCanvas.root.childCount == 0);
		assertSame(GameCanvas.root, GameCanvas.activeWindow(GameCanvas.root));
	}

	@Test
	public void f_dropTakesACountedNumberOutOfTheBag() throws InterruptedException {
		// Three more herbs make sure that dropping two leaves the entry in the bag.
		RangeNode.update(GameCanvas.player.itemList, 2, 99, 3);
		int herbs = count(GameCanvas.player.itemList, 2);
		openFromMenu(1);
		ViewNode list = focus(12, 27);
		int row = 0;
		// List rows follow the bag's sorted order. Key 2 must be in the bag, or this walk runs off
		// the end.
		for (RangeNode e = GameCanvas.player.itemList.next; e.key != 2; e = e.next)
			row++;
		moveTo(list, row);
		press(Canvas.FIRE);
		moveTo(focus(26, 0), 1);
		press(Canvas.FIRE);
		countTwo();
		focus(12, 27);
		assertEquals(herbs - 2, count(GameCanvas.player.itemList, 2));
	}

	@Test
	public void g_buyingPaysInCoinsAndTooFewCoinsChangeNothing() throws InterruptedException {
		Sprite shop = GameCanvas.units[2];
		placePlayer(8, 8);
		press(Canvas.FIRE);
		focus(6, 0);
		press(Canvas.FIRE);
		focus(12, 8);
		int coins = count(GameCanvas.player.itemList, 1);
		int herbs = count(GameCanvas.player.itemList, 2);
		int stock = count(shop.itemList, 2);
		press(Canvas.FIRE);
		focus(7, 0);
		press(Canvas.FIRE);
		focus(12, 8);
		// One herb costs 5 coins.
		assertEquals(coins - 5, count(GameCanvas.player.itemList, 1));
		assertEquals(herbs + 1, count(GameCanvas.player.itemList, 2));
		assertEquals(stock - 1, count(shop.itemList, 2));

		// This sets coins to exactly 4, so not even one herb can be bought and window 31 opens
		// instead.
		RangeNode.update(GameCanvas.player.itemList, 1, 99, 4 - (coins - 5));
		press(Canvas.FIRE);
		countTwo();
		focus(31, 0);
		assertEquals(4, count(GameCanvas.player.itemList, 1));
		assertEquals(herbs + 1, count(GameCanvas.player.itemList, 2));
		assertEquals(stock - 1, count(shop.itemList, 2));
		press(Canvas.FIRE);
		focus(12, 8);
	}

	@Test
	public void h_catalogueCountsTheOwnedItemsAndShowsTheirNotes() throws InterruptedException {
		RangeNode.update(GameCanvas.player.itemList, 5, 99, 1);
		GameCanvas.displayList.findByKey(5).flag = 1;
		int owned = 0;
		for (RangeNode e = GameCanvas.player.itemList.next; e != null; e = e.next)
			owned++;
		openFromMenu(4);
		ViewNode list = focus(12, 11);
		// The list's value is the number of entries in the bag.
		assertEquals(owned, list.value);
		// The old key (row 4) was never owned: the walk steps over it to the iron key.
		moveTo(list, owned - 1);
		assertEquals(5, list.cursorEntry.key);
		press(Canvas.FIRE);
		assertEquals(205, focus(2, 0).textId);
	}

	@Test
	public void i_journalTabsOpenTheEffectsAndTheHelpTopics() throws InterruptedException {
		Sprite.applyEffect(35, 3, GameCanvas.timerList);
		openFromMenu(3);
		focus(23, 0);
		press(Canvas.FIRE);
		ViewNode effects = focus(12, 24);
		assertEquals(1, effects.value);
		assertEquals(35, effects.parent.topEntry.key);
		back();
		focus(23, 0);
		press(Canvas.RIGHT);
		waitFor("the help tab", () -> GameCanvas.menuCursors[18] == 1);
		press(Canvas.FIRE);
		ViewNode topics = focus(12, 25);
		assertEquals(3, topics.value);
		moveTo(topics, 1);
		press(Canvas.FIRE);
		waitFor("the topic's text", () -> topics.parent.children[1].textId == 1652);
		// The effects are cleared, so later tests start with none.
		GameCanvas.clearList(GameCanvas.timerList);
	}

	/** Taps right once in open ground and returns how far the player stepped. */
	static int step() throws InterruptedException {
		placePlayer(12, 13);
		int x = GameCanvas.player.posX;
		press(Canvas.RIGHT);
		waitFor("a step", () -> GameCanvas.player.posX != x);
		// This lets the step finish before the distance is read. One tap makes exactly one step.
		Thread.sleep(200);
		return GameCanvas.player.posX - x;
	}

	@Test
	public void j_fastWalkSettingDoublesThePlayersStep() throws InterruptedException {
		// 6 for a normal step, 12 with fast walk. The setting is stats[5], 0 or 10.
		assertEquals(6, step());
		openFromMenu(5);
		focus(12, 29);
		press(Canvas.FIRE);
		waitFor("fast walk", () -> GameCanvas.player.stats[5] == 10);
		closeAll();
		assertEquals(12, step());
		openFromMenu(5);
		focus(12, 29);
		press(Canvas.FIRE);
		waitFor("walk", () -> GameCanvas.player.stats[5] == 0);
	}

	@Test
	public void k_newGameRestoresTheStart() throws InterruptedException {
		placePlayer(12, 13);
		// Coins and effects are changed first, so the new game has something to put back.
		RangeNode.update(GameCanvas.player.itemList, 1, 99, -1);
		Sprite.applyEffect(35, 3, GameCanvas.timerList);
		openFromMenu(7);
		focus(9, 0);
		press(Canvas.FIRE);
		waitFor("play", () -> GameCanvas.root.type == 16 && GameCanvas.root.childCount == 0
				&& GameCanvas.player.posX == 56);
		// The feet end at (56, 64), the bottom centre of tile (3, 3).
		assertEquals(64, GameCanvas.player.posY);
		assertEquals(30, count(GameCanvas.player.itemList, 1));
		assertEquals(2, count(GameCanvas.player.itemList, 2));
		assertEquals(3, GameCanvas.player.itemList.count());
		assertEquals(9, count(GameCanvas.units[2].itemList, 2));
		assertNull(GameCanvas.timerList.next);
		assertEquals(2, GameCanvas.countDisplayItems(1));
	}

	@Test
	public void l_tapOnARowMovesTheCursorAndATapElsewhereConfirms() throws InterruptedException {
		waitFor("no window", () -> GameCanvas.root.childCount == 0);
		back();
		focus(1, 0);
		// The tap lands 2 px into row 3.
		IMARPG12.canvas.pointerPressed(100, GameCanvas.LIST_Y + 3 * GameCanvas.ROW_H + 2);
		waitFor("row 3", () -> GameCanvas.menuCursors[0] == 3);
		// A tap below the rows confirms the current row: row 3 opens window 23.
		IMARPG12.canvas.pointerPressed(100, GameCanvas.fieldHeight - 10);
		focus(23, 0);
	}

	@Test
	public void m_listRulesBoundTheCursorFollowThePageAndSetLevel() throws InterruptedException {
		for (int row = 1; row <= 7; row++)
			RangeNode.update(GameCanvas.player.itemList, row, 99, 1);
		openFromMenu(1);
		ViewNode list = focus(12, 27);
		ViewNode items = list.parent;
		assertEquals(7, list.value);
		moveTo(list, 6);
		// With the cursor on row 6, the page shows rows 3 to 6.
		assertEquals(3, list.topRow);
		assertEquals(7, items.cursorEntry.key);
		assertEquals(4, items.topEntry.key);
		press(Canvas.DOWN);
		int ticks = GameCanvas.ticks;
		waitFor("ticks", () -> GameCanvas.ticks > ticks + 3);
		// Down on the last row does not wrap; the cursor stays at 6.
		assertEquals(6, GameCanvas.menuCursors[list.stateId]);
		moveTo(list, 0);
		assertEquals(0, list.topRow);
		assertEquals(1, items.topEntry.key);
		press(Canvas.FIRE);
		focus(26, 0);
		assertEquals(0, list.choice);
		back();
		focus(12, 27);
		back();
		focus(1, 0);
		// choice is set only while the window it opened is shown.
		assertEquals(-1, list.choice);
		// After every window test so far: only the root is out of the pool.
		closeAll();
		assertEquals(30, ViewNode.poolTop);
	}

	/** Waits for the scene to end, back in play with every task in the pool. */
	static void sceneEnds() throws InterruptedException {
		waitFor("play", () -> null == GameCanvas.scene && GameCanvas.root.childCount == 0);
		assertEquals(31, Task.poolTop);
	}

	@Test
	public void n_skillAppliesItsEffectAtTheHitAndTheResultEndsTheScene() throws InterruptedException {
		Sprite p = GameCanvas.player;
		openFromMenu(2);
		focus(12, 27);
		press(Canvas.FIRE);
		// The scene's steps: the cast, and the skill with its hit (8), which lands at its tick 4.
		waitFor("the hit", () -> null != GameCanvas.scene && GameCanvas.scene.childCount > 0
				&& GameCanvas.scene.children[0].childCount > 1 && GameCanvas.scene.children[0].children[1].childCount > 0);
		Task hit = GameCanvas.scene.children[0].children[1].children[0];
		waitFor("the hit to play", () -> hit.timer > 0);
		// This is read as soon as the hit starts, to prove the effect is not applied before it.
		boolean early = p.modifiers[37] != 0 || null != GameCanvas.timerList.findByKey(37);
		assertEquals(0, hit.result);
		assertFalse(early);
		assertTrue(GameCanvas.isOpen(36));
		focus(38, 0);
		assertEquals(3, p.modifiers[37]);
		assertEquals(4, p.modifiers[1]);
		assertEquals(3, count(GameCanvas.timerList, 37));
		// The scene waits for a key, not for time.
		Thread.sleep(500);
		assertNotNull(GameCanvas.scene);
		press(Canvas.FIRE);
		sceneEnds();
	}

	@Test
	public void o_itemSceneUsesUpOneItemAndTheEarlierEffectCountsDown() throws InterruptedException {
		int herbs = count(GameCanvas.player.itemList, 2);
		openFromMenu(1);
		moveTo(focus(12, 27), 1);
		press(Canvas.FIRE);
		focus(26, 0);
		press(Canvas.FIRE);
		focus(38, 0);
		assertEquals(herbs - 1, count(GameCanvas.player.itemList, 2));
		assertEquals(3, count(GameCanvas.timerList, 35));
		assertEquals(2, count(GameCanvas.timerList, 37));
		press(Canvas.FIRE);
		sceneEnds();
		assertEquals(herbs - 1, count(GameCanvas.player.itemList, 2));
	}

	/** Stands on the unit, confirms, and returns the window that its scene opens first. */
	static ViewNode meet(Sprite unit, int window) throws InterruptedException {
		// This undoes placePlayer: it takes the tile from the feet position.
		placePlayer((unit.posX - 8) / 16, (unit.posY - 16) / 16);
		press(Canvas.FIRE);
		return focus(window, 0);
	}

	@Test
	public void p_villagerGivesItsGiftOnceAndNotAgain() throws InterruptedException {
		Sprite villager = GameCanvas.units[3];
		// Neither the gift nor the iron key, that serves as well, in the bag.
		RangeNode.update(GameCanvas.player.itemList, GameCanvas.OLD_KEY, 99, -99);
		RangeNode.update(GameCanvas.player.itemList, GameCanvas.IRON_KEY, 99, -99);
		meet(villager, 3);
		assertEquals(GameCanvas.VILLAGER_LINE, GameCanvas.messageId);
		assertEquals(1, count(GameCanvas.player.itemList, GameCanvas.OLD_KEY));
		assertTrue(GameCanvas.isOpen(30));
		assertTrue(villager.stats[10] > 0);
		// The dialog still takes the key after the notice beside it has closed.
		waitFor("the notice to close", () -> !GameCanvas.isOpen(30));
		focus(3, 0);
		press(Canvas.FIRE);
		sceneEnds();
		// The emote ran out, and the short walk came back.
		assertEquals(0, villager.stats[10]);
		assertEquals(villager.homeY, villager.posY);
		meet(villager, 3);
		// No notice the second time: the gift is given once.
		assertFalse(GameCanvas.isOpen(30));
		press(Canvas.FIRE);
		sceneEnds();
		assertEquals(1, count(GameCanvas.player.itemList, GameCanvas.OLD_KEY));
	}

	@Test
	public void q_guideWalksToTheShopDoorAndTheSceneEndsOnAKey() throws InterruptedException {
		Sprite guide = GameCanvas.units[4];
		Sprite shop = GameCanvas.units[2];
		meet(guide, 19);
		waitFor("the door", () -> guide.posY == shop.posY + 32 && guide.stats[0] == 0);
		assertEquals(shop.posX, guide.posX);
		// The scene does not end by itself once the walk is done.
		Thread.sleep(2000);
		assertNotNull(GameCanvas.scene);
		press(Canvas.FIRE);
		sceneEnds();
		assertEquals(shop.posY + 32, guide.posY);
	}

	@Test
	public void modifiersAddOppositeSignsReplaceLikeOnesTakePercentagesAndCountDown() {
		Sprite unit = new Sprite();
		unit.attributes = new int[10];
		unit.attributes[5] = 20;
		unit.attributes[6] = 15;
		unit.modifiers = new int[70];
		// Mending then healing, both slot 1: the later replaces. Strength (+25) then guard (-10) on
		// slot 2, a percentage of attack: they add. Guard's +50 on slot 4 is a percentage of defence.
		unit.modifiers[35] = 2;
		unit.modifiers[37] = 1;
		unit.modifiers[36] = 1;
		unit.modifiers[38] = 1;
		unit.recalcModifiers();
		assertEquals(4, unit.modifiers[1]);
		// 25 - 10 = 15 percent of 20 is 3.
		assertEquals(20 * 15 / 100, unit.modifiers[2]);
		// 50 percent of 15 is 7, with the fraction dropped.
		assertEquals(15 * 50 / 100, unit.modifiers[4]);
		unit.decayModifiers();
		assertEquals(1, unit.modifiers[35]);
		assertEquals(0, unit.modifiers[37]);
		// Healing has run out, so slot 1 falls back to mending's value.
		assertEquals(2, unit.modifiers[1]);
		assertEquals(0, unit.modifiers[2]);
		assertEquals(0, unit.modifiers[4]);
	}

	@Test
	public void ensureLoadedFindsTheItemOrOneThatServesAsWell() {
		Sprite p = GameCanvas.player;
		RangeNode bag = RangeNode.acquire();
		assertFalse(p.ensureLoaded(GameCanvas.OLD_KEY, bag));
		RangeNode.update(bag, GameCanvas.IRON_KEY, 99, 1);
		assertTrue(p.ensureLoaded(GameCanvas.OLD_KEY, bag));
		assertFalse(p.ensureLoaded(3, bag));
		// The iron key replaces the old key: an old key is not an iron key.
		RangeNode.update(bag, GameCanvas.IRON_KEY, 99, -1);
		RangeNode.update(bag, GameCanvas.OLD_KEY, 99, 1);
		assertFalse(p.ensureLoaded(GameCanvas.IRON_KEY, bag));
		assertTrue(p.ensureLoaded(GameCanvas.OLD_KEY, bag));
	}

	@Test
	public void taskWaitsWhileItsStartModeIsOneThenStartsRunsAndEnds() {
		Task parent = Task.obtain();
		parent.setUnits(0, 0, 0, 0, 0);
		parent.action = 7;
		parent.startMode = 0;
		Task wait = Task.obtain();
		wait.setUnits(0, 2, 0, 0, 0);
		wait.action = 7;
		wait.startMode = 1;
		parent.addChild(wait);
		for (int i = 0; i < 5; i++)
			assertFalse(parent.update());
		assertEquals(3, parent.status);
		assertEquals(0, wait.status);
		wait.startMode = 0;
		int[] steps = {1, 2, 2, 2, 3};
		for (int i = 0; i < steps.length; i++) {
			assertFalse(parent.update());
			assertEquals(steps[i], wait.status);
		}
		// The parent reports done only after its child has ended.
		assertTrue(parent.update());
		parent.release();
		// Releasing the parent puts both tasks back in the pool.
		assertEquals(31, Task.poolTop);
	}

	@Test
	public void rangeNodeUpdateKeepsKeysSortedCapsAndUnlinksAtZero() {
		RangeNode head = RangeNode.acquire();
		RangeNode.update(head, 5, 99, 1);
		RangeNode.update(head, 2, 99, 1);
		RangeNode.update(head, 9, 99, 1);
		// A negative change to a key that is absent adds no node.
		RangeNode.update(head, 7, 99, -1);
		assertEquals(2, head.next.key);
		assertEquals(5, head.next.next.key);
		assertEquals(9, head.next.next.next.key);
		assertEquals(4, head.count());
		// 1 + 200 is capped at 99.
		RangeNode.update(head, 5, 99, 200);
		assertEquals(99, head.findByKey(5).value);
		int free = RangeNode.poolTop;
		RangeNode.update(head, 2, 99, -3);
		assertNull(head.findByKey(2));
		assertEquals(5, head.next.key);
		// Unlinking returns one node to the pool.
		assertEquals(free + 1, RangeNode.poolTop);
		// Negative keys sort first.
		RangeNode.update(head, -1, 99, 1);
		assertEquals(-1, head.next.key);
	}

	@Test
	public void wallHelpersAtACorner() {
		// The map's top left corner: walls in row 0 and column 0.
		assertTrue(GameCanvas.isBlocked(15, 16));
		assertFalse(GameCanvas.isBlocked(16, 16));
		// Anything left of the map counts as blocked.
		assertTrue(GameCanvas.isBlocked(-1, 20));
		assertEquals(0, GameCanvas.wallDistance(20, 16, 0, 6));
		// Row 0's wall ends at y 15, so from y 20 it is 4 away. That is less than the full step of
		// 6.
		assertEquals(4, GameCanvas.wallDistance(20, 20, 0, 6));
		// In open ground the full step is returned.
		assertEquals(6, GameCanvas.wallDistance(100, 100, 1, 6));
		assertEquals(-1, GameCanvas.slideDistance(16, 16, 12, 6, 3, 6));
		assertEquals(6, GameCanvas.slideDistance(16, 16, 12, 6, 2, 6));
		// Row 3 has walls in columns 4..7: a box below its ends slides toward the free side.
		assertEquals(1, GameCanvas.slideDirection(120, 64, 12, 6, 0));
		assertEquals(3, GameCanvas.slideDirection(56, 64, 12, 6, 0));
		assertEquals(0, GameCanvas.slideDirection(88, 64, 12, 6, 0));
	}
}
