/*
 * Replacement for Ketai's list, written from the CTRC sketch's calls: an Android list dialog of
 * the given names. Picking one records it for getSelection() and calls the sketch's
 * onKetaiListSelection(KetaiList).
 */
package ketai.ui;

import android.app.AlertDialog;

import java.util.ArrayList;

import processing.core.PApplet;

public class KetaiList {

  private String selection;

  public KetaiList(final PApplet parent, final ArrayList<String> names) {
    new AlertDialog.Builder(parent)
        .setItems(names.toArray(new String[0]), (dialog, which) -> {
          selection = names.get(which);
          try {
            parent.getClass().getMethod("onKetaiListSelection", KetaiList.class).invoke(parent, this);
          } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
          }
        })
        .show();
  }

  public String getSelection() {
    return selection;
  }
}
