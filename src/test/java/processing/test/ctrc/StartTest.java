/*
 * Launches the app twice. The first launch, with no files, writes settings.txt naming save1 and
 * save files 0 to 8, each holding 26 empty block lines and then a white background. It stays in
 * the editor and lists the paired devices. After that activity is destroyed and an enabled stick
 * is written into slot 3 of save1, a second launch opens in play mode and shows that block as
 * sticks[3].
 */
package processing.test.ctrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher starts the sketch. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void firstStartWritesDefaultsAndOpensEditorLaterStartPlaysSavedLayout() throws Exception {
    Sketch.pair("HC-05", "Robot");
    Sketch sketch = new Sketch();
    assertEquals('e', sketch.app.mode);
    assertEquals("save1", Sketch.read("settings.txt").get(0));
    for (int i = 0; i <= 8; i++) {
      assertEquals(Collections.nCopies(26, "s,110,0,100,100,100,100,100,A,0,0"),
          Sketch.read("save" + i + ".txt").subList(0, 26));
      assertEquals("255,255,255", Sketch.read("save" + i + ".txt").get(26));
    }
    AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(list.isShowing());
    assertEquals(Arrays.asList("HC-05", "Robot"), Arrays.asList(shadowOf(list).getItems()));

    // Pausing stops the first activity's frame loop before the second launch.
    sketch.controller.pause().stop().destroy();
    String[] layout = Sketch.read("save1.txt").toArray(new String[0]);
    layout[3] = "j,140,70,100,100,0,0,0,B,1,0";
    Sketch.write("save1.txt", layout);
    Sketch later = new Sketch();
    assertEquals('m', later.app.mode);
    assertTrue(later.app.blocks[3].enabled);
    assertFalse(later.app.blocks[2].enabled);
    assertTrue(later.app.sticks[3].enabled);
  }
}
