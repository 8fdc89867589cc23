import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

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
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "IMARPG12"});
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static int code(int gameAction) {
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

	static boolean windowOpen(int type) {
		for (int i = 0; i < GameCanvas.root.childCount; i++) {
			if (GameCanvas.root.children[i].type == type)
				return true;
		}
		return false;
	}

	/** Places the player, with its feet at the tile's bottom centre, once no window is open. */
	static void placePlayer(int tileX, int tileY) throws InterruptedException {
		waitFor("no window", () -> GameCanvas.root.childCount == 0);
		GameCanvas.player.setPosition(tileX * 16 + 8, tileY * 16 + 16);
	}

	@Test
	public void a_startShowsLogoThenTitleAndLoadsIntoPlay() throws InterruptedException {
		assertEquals(14, GameCanvas.root.type);
		waitFor("the title", () -> GameCanvas.root.type == 13);
		assertNull(GameCanvas.player);
		press(Canvas.FIRE);
		waitFor("play", () -> GameCanvas.root.type == 16);
		assertSame(GameCanvas.player, GameCanvas.units[0]);
		assertSame(GameCanvas.player, GameCanvas.currentUnit);
		assertEquals(2, GameCanvas.findUnitIndex(0, 0, 13, 1));
	}

	@Test
	public void b_directionKeysWalkAndAWallStops() throws InterruptedException {
		placePlayer(3, 12);
		Sprite p = GameCanvas.player;
		IMARPG12.canvas.keyPressed(code(Canvas.RIGHT));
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
		assertEquals(x, p.posX);
		assertTrue(p.posX + p.hitBox[0] >= 16);
		waitFor("standing facing left", () -> p.seqIndex == 3);
	}

	@Test
	public void c_pickupPutsAnItemInTheBagAndShowsTheNotice() throws InterruptedException {
		placePlayer(3, 12);
		int before = bagTotal();
		Sprite pickup = GameCanvas.units[1];
		pickup.stats[1] = 1;
		pickup.setPosition(GameCanvas.player.posX, GameCanvas.player.posY);
		waitFor("the notice", () -> windowOpen(30));
		assertEquals(before + 1, bagTotal());
		assertEquals(1, GameCanvas.displayList.findByKey(GameCanvas.pickedItem).flag);
		assertFalse(GameCanvas.pickupTriggered);
		waitFor("the notice to close", () -> GameCanvas.root.childCount == 0);
		assertEquals(before + 1, bagTotal());
	}

	@Test
	public void d_pauseStopsTheLoopAndStartResumesBehindThePauseFrame() throws InterruptedException {
		placePlayer(3, 12);
		Thread loop = GameCanvas.loop;
		IMARPG12.instance.pauseApp();
		waitFor("the loop to end", () -> !loop.isAlive());
		IMARPG12.instance.startApp();
		waitFor("the pause frame", () -> windowOpen(18));
		int x = GameCanvas.player.posX;
		IMARPG12.canvas.keyPressed(code(Canvas.RIGHT));
		waitFor("the frame to close", () -> GameCanvas.root.childCount == 0);
		assertEquals(x, GameCanvas.player.posX);
		IMARPG12.canvas.keyPressed(code(Canvas.RIGHT));
		waitFor("play again", () -> GameCanvas.player.posX > x);
		IMARPG12.canvas.keyReleased(code(Canvas.RIGHT));
	}

	@Test
	public void rangeNodeUpdateKeepsKeysSortedCapsAndUnlinksAtZero() {
		RangeNode head = RangeNode.acquire();
		RangeNode.update(head, 5, 99, 1);
		RangeNode.update(head, 2, 99, 1);
		RangeNode.update(head, 9, 99, 1);
		RangeNode.update(head, 7, 99, -1);
		assertEquals(2, head.next.key);
		assertEquals(5, head.next.next.key);
		assertEquals(9, head.next.next.next.key);
		assertEquals(4, head.count());
		RangeNode.update(head, 5, 99, 200);
		assertEquals(99, head.findByKey(5).value);
		int free = RangeNode.poolTop;
		RangeNode.update(head, 2, 99, -3);
		assertNull(head.findByKey(2));
		assertEquals(5, head.next.key);
		assertEquals(free + 1, RangeNode.poolTop);
	}

	@Test
	public void wallHelpersAtACorner() {
		// The map's top left corner: walls in row 0 and column 0.
		assertTrue(GameCanvas.isBlocked(15, 16));
		assertFalse(GameCanvas.isBlocked(16, 16));
		assertTrue(GameCanvas.isBlocked(-1, 20));
		assertEquals(0, GameCanvas.wallDistance(20, 16, 0, 6));
		assertEquals(4, GameCanvas.wallDistance(20, 20, 0, 6));
		assertEquals(6, GameCanvas.wallDistance(100, 100, 1, 6));
		assertEquals(-1, GameCanvas.slideDistance(16, 16, 12, 6, 3, 6));
		assertEquals(6, GameCanvas.slideDistance(16, 16, 12, 6, 2, 6));
		// Row 3 has walls in columns 4..7: a box below its ends slides toward the free side.
		assertEquals(1, GameCanvas.slideDirection(120, 64, 12, 6, 0));
		assertEquals(3, GameCanvas.slideDirection(56, 64, 12, 6, 0));
		assertEquals(0, GameCanvas.slideDirection(88, 64, 12, 6, 0));
	}
}
