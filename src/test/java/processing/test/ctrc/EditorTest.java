/*
 * Drives the block editor through Sketch, which feeds synthetic touches and key presses to the
 * running activity, and checks the app's public state (blocks, focus, mode, colours) and the files
 * it writes. Each test launches a fresh app in @Before, and the app opens in edit mode 'e'. The
 * helpers turn icon, menu-row, dialog-button and save-slot numbers into screen points from the
 * app's own width and height. A block is added either by dragging it out of the bottom bar with
 * add() or by tapping its icon. Later taps on a block set app.focus, which the bin, colour, letter
 * and spring icons then act on.
 */
package processing.test.ctrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The editor, worked by touch and keys on the 800x480 test screen. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

  Sketch sketch;
  CTRC app;
  float w, h;

  @Before
  public void startInEditor() throws Exception {
    // The app starts with one paired device; nothing in these tests picks from the device list it
    // shows, so no device is connected.
    Sketch.pair("HC-05");
    sketch = new Sketch();
    app = sketch.app;
    // w and h are read after launch, so every helper point scales with the sketch's size; on 800 x
    // 480 the bottom bar is tapped at y = 450.
    w = app.width;
    h = app.height;
  }

  // the bottom bar of setup(): slider, stick, button and switch icons, then bin, spring, colour,
  // letter; the side menu: save, load, new, play
  float iconX(int index) {
    // Centre x of each icon; with w = 800 these are 40, 120, 200, 280, 412.8, 492.8, 572.8 and
    // 652.8.
    float[] x = {w / 20, w * 3 / 20, w * 5 / 20, w * 7 / 20, w * 5.16f / 10, w * 6.16f / 10,
        w * 7.16f / 10, w * 8.16f / 10};
    return x[index];
  }

  void icon(int index) {
    sketch.tap(iconX(index), h * 15 / 16);
  }

  void menu(int row) {
    // Rows are fifths of the height, tapped at their middle near the right edge: on 800 x 480, row
    // 0 is (750, 48) and row 4, which opens play mode, is (750, 432).
    sketch.tap(w * 15 / 16, h * row / 5 + h / 10);
  }

  void ok() {
    // The dialogs' OK button, at (620, 360) on 800 x 480; cancel() below taps (180, 360).
    sketch.tap(w * 31 / 40, h * 3 / 4);
  }

  void cancel() {
    sketch.tap(w * 9 / 40, h * 3 / 4);
  }

  /** Presses an icon of the bottom bar and drags the new block to (x, y). */
  void add(int icon, float x, float y) {
    // The press lands on the icon, the move carries the new block with the finger and the release
    // drops it there; icon() taps instead and adds a block without choosing where.
    sketch.touch(MotionEvent.ACTION_DOWN, iconX(icon), h * 15 / 16);
    sketch.touch(MotionEvent.ACTION_MOVE, x, y);
    sketch.touch(MotionEvent.ACTION_UP, x, y);
  }

  @Test
  public void addsEachKindInTheFirstFreeSlotFollowingTheFinger() {
    add(0, 300, 200);
    add(1, 500, 200);
    assertTrue(app.blocks[0].enabled);
    assertEquals('s', app.blocks[0].typ);
    // the finger holds the block at its centre: (300 - 37/2) and (200 - 125/2) on the 10-pixel grid
    assertEquals(280, app.blocks[0].xpos);
    assertEquals(130, app.blocks[0].ypos);
    // A new slider is 37 wide and 125 tall.
    assertEquals(37, app.blocks[0].swidth);
    assertEquals(125, app.blocks[0].sheight);
    assertEquals('j', app.blocks[1].typ);
    // Focus moves to the block just added, here slot 1.
    assertEquals(1, app.focus);
    icon(2);
    icon(3);
    assertEquals('b', app.blocks[2].typ);
    assertEquals('c', app.blocks[3].typ);
    assertFalse(app.blocks[4].enabled);

    // Slots 4 to 25 take 22 more buttons, which fills all 26 slots.
    for (int i = 4; i < 26; i++) {
      icon(2);
    }
    assertTrue(app.blocks[25].enabled);
    // With no free slot left, this switch is not added, so the count below still finds only the
    // switch in slot 3.
    icon(3);
    int switches = 0;
    for (CTRC.block block : app.blocks) {
      switches += block.typ == 'c' ? 1 : 0;
    }
    assertEquals(1, switches);
  }

  @Test
  public void dragMovesOnTheGridInsideTheAreaEdgeResizesAndTouchFocuses() {
    add(1, 300, 200);
    add(1, 150, 100);
    // Sticks are 125 x 125: the first is placed at (300 - 62.5, 200 - 62.5) = (237.5, 137.5),
    // which the grid takes to (230, 130); the second is placed at (87.5, 37.5), which becomes (80,
    // 30).
    assertEquals(230, app.blocks[0].xpos);
    assertEquals(130, app.blocks[0].ypos);
    // The drag starts inside block 0, which spans 230..355 x 130..255, and moves 57 right and 63
    // down. The new position 287, 193 falls to 280, 190 on the grid, and touching the block
    // focuses it.
    sketch.drag(290, 190, 347, 253);
    assertEquals(280, app.blocks[0].xpos);
    assertEquals(190, app.blocks[0].ypos);
    assertEquals(0, app.focus);

    // Moved 560 right and 220 down, the block would leave the edit area, so it stops with its
    // right and lower edges at 700 and 420.
    sketch.drag(340, 250, 900, 470);
    assertEquals(700 - 125, app.blocks[0].xpos);
    assertEquals(420 - 125, app.blocks[0].ypos);

    // the outer tenth of the right edge resizes
    sketch.drag(693, 350, 650, 380);
    // xpos stays 575: grabbing the edge changes the size, not the place.
    assertEquals(575, app.blocks[0].xpos);
    assertEquals(75, app.blocks[0].swidth);
    assertEquals(85, app.blocks[0].sheight);

    // (110, 60) lies inside block 1, which spans 80..205 x 30..155, so block 1 gains focus; (500,
    // 50) hits no block, and focus becomes -1.
    sketch.tap(110, 60);
    assertEquals(1, app.focus);
    sketch.tap(500, 50);
    assertEquals(-1, app.focus);
  }

  @Test
  public void binDeletesOnlyTheFocusedBlock() {
    add(2, 200, 100);
    add(3, 200, 300);
    // The switch added last holds focus, so the first bin press removes only that switch and
    // leaves no focus. The second press, with nothing focused, removes nothing.
    icon(4);
    assertFalse(app.blocks[1].enabled);
    assertTrue(app.blocks[0].enabled);
    assertEquals(-1, app.focus);
    icon(4);
    assertTrue(app.blocks[0].enabled);
  }

  @Test
  public void letterDialogSetsTheFocusedBlocksLetterAndCancelKeepsIt() {
    add(2, 200, 100);
    icon(7);
    assertEquals('k', app.mode);
    // the letter slider spans w/4 .. 3w/4 (less a line): 40 pixels in gives 'C'
    sketch.tap(w / 4 + 40, h * 5 / 8);
    ok();
    assertEquals('C', app.blocks[0].let);
    assertEquals('e', app.mode);

    // Tapping the block focuses it again for the second dialog.
    sketch.tap(200, 100);
    icon(7);
    // 300 pixels in would pick a later letter, but cancel drops it.
    sketch.tap(w / 4 + 300, h * 5 / 8);
    cancel();
    assertEquals('C', app.blocks[0].let);

    // After cancel no block is focused, so the letter icon does not open its dialog and the mode
    // stays 'e'.
    icon(7);
    assertEquals('e', app.mode);
  }

  @Test
  public void colourDialogColoursTheFocusedBlockOrTheBackground() {
    add(2, 200, 100);
    icon(6);
    assertEquals('c', app.mode);
    // The three sliders sit at h*8/20, h*10/20 and h*12/20, plus 15. Red is tapped at x = 599,
    // near 3w/4, and gives 255. Green is tapped at x = 201, near w/4, and gives 0. Blue is tapped
    // at x = 400, the middle, and gives 128.
    sketch.tap(w * 3 / 4 - 1, h * 8 / 20 + 15);
    sketch.tap(w / 4 + 1, h * 10 / 20 + 15);
    sketch.tap(w / 2, h * 12 / 20 + 15);
    ok();
    assertEquals(255, app.blocks[0].r);
    assertEquals(0, app.blocks[0].g);
    assertEquals(128, app.blocks[0].b);
    // With a block focused, only that block takes the colour; the background green keeps its
    // starting 255.
    assertEquals(255, app.backG);

    // With no block focused, the dialog colours the background. Its sliders still hold 255, 0 and
    // 128, so pressing OK alone applies them.
    icon(6);
    ok();
    assertEquals(255, app.backR);
    assertEquals(0, app.backG);
    assertEquals(128, app.backB);

    icon(6);
    sketch.tap(w / 4 + 1, h * 8 / 20 + 15);
    // Red's slider was moved to 0, but cancel leaves the background red at 255.
    cancel();
    assertEquals(255, app.backR);
  }

  @Test
  public void springDialogStoresTheLocksForSlidersAndSticksOnly() {
    add(1, 150, 100);
    icon(5);
    assertEquals('g', app.mode);
    // For a stick, the lock at (w/2, h*12/20 + 16) = (400, 304) turns on the spring in x only.
    sketch.tap(w / 2, h * 12 / 20 + 16);
    ok();
    assertTrue(app.blocks[0].springX);
    assertFalse(app.blocks[0].springY);

    add(0, 400, 200);
    icon(5);
    // A tall slider shows a different lock, at (w*12/20 + 16, h/2 - w/16 + 16) = (496, 206), and
    // its spring is stored in springX.
    sketch.tap(w * 12 / 20 + 16, h / 2 - w / 16 + 16);
    ok();
    assertTrue(app.blocks[1].springX);
    // reopened, the tall slider's shown lock is on; switching it off takes the spring away
    sketch.tap(400, 200);
    icon(5);
    assertTrue(app.lockY.on);
    sketch.tap(w * 12 / 20 + 16, h / 2 - w / 16 + 16);
    ok();
    assertFalse(app.blocks[1].springX);

    // A button takes no spring, so the spring icon keeps the editor in 'e'. The tap at (500, 350)
    // hits no block and clears focus, and then the icon does nothing either.
    add(2, 550, 100);
    icon(5);
    assertEquals('e', app.mode);
    sketch.tap(500, 350);
    icon(5);
    assertEquals('e', app.mode);
  }

  void slot(int number) {
    // Slot n is a square w/16 wide in a row that starts at w/4, and it is tapped at its centre:
    // slot 3 on 800 x 480 is (325, 265).
    sketch.tap(w / 4 + w * (number - 1) / 16 + w / 32, h / 2 + w / 32);
  }

  @Test
  public void saveWritesTheChosenSlotAndCancelWritesNothing() throws Exception {
    add(1, 300, 200);
    menu(0);
    assertEquals('s', app.mode);
    slot(3);
    ok();
    // Each block is saved as one line: type, x, y, width, height, red, green, blue, letter,
    // enabled flag and spring field. settings.txt records the slot saved last.
    assertEquals("j,230,130,125,125,0,0,0,A,1,0", Sketch.read("save3.txt").get(0));
    assertEquals("save3", Sketch.read("settings.txt").get(0));

    add(2, 500, 300);
    menu(0);
    slot(5);
    ok();
    // The button dropped at (500, 300) is 125 x 62, so it is placed at 437.5, 269, which the grid
    // takes to 430, 260. It sits in block slot 1, hence the file's second line.
    assertEquals("b,430,260,125,62,0,0,0,A,1,0", Sketch.read("save5.txt").get(1));
    assertEquals("save5", Sketch.read("settings.txt").get(0));

    // save7 holds the defaults written at first start; cancel must leave it, and settings.txt, as
    // they were.
    List<String> before = Sketch.read("save7.txt");
    menu(0);
    slot(7);
    cancel();
    assertEquals(before, Sketch.read("save7.txt"));
    assertEquals("save5", Sketch.read("settings.txt").get(0));
  }

  @Test
  public void loadReadsTheChosenSlotAndRecordsIt() throws Exception {
    String[] layout = Sketch.read("save2.txt").toArray(new String[0]);
    layout[4] = "c,70,140,100,60,10,20,30,Q,1,0";
    layout[26] = "1,2,3";
    Sketch.write("save2.txt", layout);
    // A spring field of x marks the block as sprung, which load turns into springX.
    layout[4] = "s,0,0,30,200,0,0,0,Z,1,x";
    Sketch.write("save4.txt", layout);

    menu(1);
    assertEquals('l', app.mode);
    slot(2);
    ok();
    assertTrue(app.blocks[4].enabled);
    assertEquals('Q', app.blocks[4].let);
    // Blue comes from the third number of the background line.
    assertEquals(3, app.backB);
    assertEquals("save2", Sketch.read("settings.txt").get(0));

    menu(1);
    slot(4);
    ok();
    assertEquals('Z', app.blocks[4].let);
    assertTrue(app.blocks[4].springX);
    assertEquals("save4", Sketch.read("settings.txt").get(0));
  }

  @Test
  public void newWritesTheEmptyLayoutAndClearsTheEditor() throws Exception {
    add(1, 300, 200);
    // New writes the empty layout to save.txt rather than to a numbered slot, and clears the
    // editor.
    menu(2);
    assertFalse(app.blocks[0].enabled);
    assertEquals(Collections.nCopies(26, "s,110,0,100,100,100,100,100,A,0,0"),
        Sketch.read("save.txt").subList(0, 26));
  }

  @Test
  public void playIconOpensPlayModeWithEachBlockScaledBy8Over7() {
    add(1, 300, 200);
    // Play mode copies each block into sticks[] scaled by 8/7: in integer maths 230 * 8 / 7 = 262
    // and 125 * 8 / 7 = 142.
    menu(4);
    assertEquals('m', app.mode);
    assertTrue(app.sticks[0].enabled);
    assertEquals(230 * 8 / 7, app.sticks[0].xpos);
    assertEquals(125 * 8 / 7, app.sticks[0].swidth);
  }

  @Test
  public void keysSwitchModesWithoutClosingTheApp() {
    // Back switches between the editor and play mode and is consumed, so the activity is not
    // finishing.
    sketch.key(KeyEvent.KEYCODE_BACK);
    assertEquals('m', app.mode);
    sketch.key(KeyEvent.KEYCODE_BACK);
    assertEquals('e', app.mode);
    assertFalse(app.isFinishing());
    sketch.key(KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals('m', app.mode);
    sketch.key(KeyEvent.KEYCODE_DPAD_LEFT);
    assertEquals('e', app.mode);
    sketch.key(KeyEvent.KEYCODE_MENU);
    assertEquals('m', app.mode);
    sketch.key(KeyEvent.KEYCODE_MENU);
    assertEquals('e', app.mode);
    add(1, 300, 200);
    // With block 0 focused, the up key deletes it as the bin would.
    sketch.key(KeyEvent.KEYCODE_DPAD_UP);
    assertFalse(app.blocks[0].enabled);
  }
}
