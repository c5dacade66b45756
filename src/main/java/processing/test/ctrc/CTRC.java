/*
 * Turns an Android screen into a configurable Bluetooth controller. In the editor the user places,
 * sizes, colours and letters up to 26 blocks, each a slider, joystick, button or switch. In play
 * mode, enabled blocks are drawn as live controls whose touches are encoded as short ASCII packets
 * and broadcast through KetaiBluetooth. A single char, mode, selects what draw renders each frame,
 * so the editor, the colour, letter, spring, save and load dialogs, and play mode all share the
 * same arrays and flags. Touch input arrives in surfaceTouchEvent, which fills per-pointer
 * position and press arrays that each control polls from its display method. Layouts persist as
 * comma-separated text files in the sketch data folder, and settings.txt remembers which one to
 * reopen at startup.
 */
package processing.test.ctrc;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.util.ArrayList;

import ketai.net.bluetooth.KetaiBluetooth;
import ketai.ui.KetaiList;

import processing.core.PApplet;
import processing.core.PShape;

/**
 * The nested control classes read and write the fields below directly, including the touch arrays
 * and linewidth.
 */
public class CTRC extends PApplet {

/**
 * Number of pointers reported by the most recent touch event.
 */
int pointerCount;

/**
 * Bluetooth helper, built in onCreate and started in setup; Main sends every control packet
 * through its broadcast.
 */
KetaiBluetooth bt;

// set up some variables
boolean bReleased = true;  // is the mouse released?
boolean isConfiguring = true; // is the Bluetooth device being configured.
boolean connection = false;  // bluetooth is connected
String binfo = "";         // info about bluetooth
KetaiList klist;           // a list of bluetooth devices
ArrayList devicesDiscovered = new ArrayList(); // get devices
int currentPointerId = 0;

/**
 * Down state per Android pointer id, set and cleared in surfaceTouchEvent; a control looks up the
 * pointer it claimed here to decide whether it is still held.
 */
boolean[] press = new boolean[10];
/**
 * Per pointer id, how many times controls have claimed that pointer since it went down. A control
 * gains priority only when its own increment leaves the count at 1, so a touch that started on one
 * control is not also taken by another. The count returns to 0 when the pointer is up, and block
 * uses slot 0 for the mouse.
 */
int[] active = new int[10];

// runtime variables
Cbutton newB, saveB, loadB, playB, accB, decB, delete, newsli, newjoy, newbut, newswi, springB, editcol, editkey;
/**
 * Spring locks and preview controls shown by springSet.
 */
Cswitch lockX, lockY;
Cstick setstick;
Cslider xslider, yslider, editr, editg, editb, editk;
/**
 * Last known position per pointer id; entries keep their value after the finger lifts, so press
 * decides whether a position is live.
 */
float[] xTouch, yTouch;
/**
 * Editor model: 26 slots, each holding type, bounds, colour, letter, enabled flag and springs; the
 * live control arrays below share the same index.
 */
block[] blocks = new block[26];
String lastloaded = "save1";
/**
 * Line buffer for file writes: entries 0 to 25 hold the block lines and entry 26 the background
 * colour; savesets reuses it and overwrites entry 0.
 */
String[] list = new String[28];
Cslider[] sliders = new Cslider[26];
Cstick[] sticks = new Cstick[26];
Cbutton[] buttons = new Cbutton[26];
Cswitch[] switchs = new Cswitch[26];
/**
 * Eight square radio selectors for the save and load dialogs; slot i maps to file save(i+1).
 */
Cswitch[] slot = new Cswitch[8];
/**
 * Stroke width in pixels, also used as the inset that keeps outlines inside each control's bounds.
 */
int linewidth = 3;
/**
 * Index of the selected block, or -1 for none; a colour edit with -1 applies to the background.
 */
int focus = -1;
/**
 * Zero-based slot chosen in the save or load dialog.
 */
int saveslot = 0;
int backR = 255;
int backG = 255;
int backB = 255;
/**
 * Current screen: e editor, m play, c colour, k letter, g spring, s save, l load; draw dispatches
 * on it and each dialog sets it back to e.
 */
char mode = 'm';

//////////////////////////////////////////////
//////////////////////////////////////////////
// images
//////////////////////////////////////////////
//////////////////////////////////////////////

PShape no, ok, set, bin, nw, load, save, col, joy, back, play, alf, but, sli, swi, spri;


/* create the bluetooth helper together with the activity */
public void onCreate(Bundle savedInstanceState) {
  // Android requires super.onCreate to run first; the helper is built here because setup starts
  // it.
  super.onCreate(savedInstanceState);
  bt = new KetaiBluetooth(this);
}

/**
 * Forwards activity results so the Bluetooth helper sees the answers to requests it started.
 */
public void onActivityResult(int requestCode, int resultCode, Intent data) { 
  bt.onActivityResult(requestCode, resultCode, data);
}


/**
 * Starts Bluetooth, offers the paired devices, builds all controls from the screen size and loads
 * the icons, then either restores the last layout or creates default layout files on first run.
 */
public void setup() {
  orientation(LANDSCAPE);

  //////////////////////////////////////////////////////////////
  /* start up the bluetooth */
  bt.start();
  isConfiguring = true;
  // The list shows the paired device names; picking one calls onKetaiListSelection, which connects
  // by name.
  klist = new KetaiList(this, bt.getPairedDeviceNames());
  isConfiguring = false;

  text("fonts loaded", width/2, height/2);

  // Pre-allocates all 26 slots with placeholder bounds and disabled blocks, so every array index
  // is non-null before any layout is loaded.
  for (int i=0; i < 26; i++) {
    blocks[i] = new block(0, 0, 100, 100, 's');
    sliders[i] = new Cslider(0, 0, 100, 100);
    sticks[i] = new Cstick(0, 0, 100, 100);
    buttons[i] = new Cbutton(0, 0, 100, 100);
    switchs[i] = new Cswitch(0, 0, 100, 100);
    blocks[i].enabled = false;
  }

  // Slot selectors sit in one row from width/4 to width*3/4; for example, at width 1600 slot 0
  // spans 400 to 500 and slot 7 spans 1100 to 1200.
  for (int i=0; i<8; i++) {
    slot[i] = new Cswitch(width/4+width*i/16, height/2, width/16, width/16);
  }

  // Editor toolbar hit areas, each a tenth of the width along the bottom eighth, placed under the
  // icons that drawEditor draws; drawEditor makes the buttons themselves invisible.
  newsli = new Cbutton(0, height*7/8, width/10, height*1/8);
  newjoy = new Cbutton(width/10, height*7/8, width/10, height*1/8);
  newbut = new Cbutton(width*2/10, height*7/8, width/10, height*1/8);
  newswi = new Cbutton(width*3/10, height*7/8, width/10, height*1/8);
  delete = new Cbutton(PApplet.parseInt(width*4.66f/10), height*7/8, width/10, height*1/8);
  springB = new Cbutton(PApplet.parseInt(width*5.66f/10), height*7/8, width/10, height*1/8);
  editcol = new Cbutton(PApplet.parseInt(width*6.66f/10), height*7/8, width/10, height*1/8);
  editkey = new Cbutton(PApplet.parseInt(width*7.66f/10), height*7/8, width/10, height*1/8);
  saveB = new Cbutton(width*7/8, 0, width*7/8, height*1/5);
  loadB = new Cbutton(width*7/8, height*1/5, width*7/8, height*1/5);
  newB = new Cbutton(width*7/8, height*2/5, width*7/8, height*1/5);
  playB = new Cbutton(width*7/8, height*4/5, width*7/8, height*1/5);
  // Shared accept and cancel hit areas for the dialogs: accB covers width/2 to width*4/5 and decB
  // covers width/5 to width/2, both in the green strip at height*7/10.
  accB = new Cbutton(width/2, height*7/10, width*3/10, height*1/10);
  decB = new Cbutton(width/5, height*7/10, width*3/10, height*1/10);

  lockX = new Cswitch(width/2-width/50, height*12/20, width/25, width/25);
  lockY = new Cswitch(width*12/20, height/2-width/16, width/25, width/25);
  setstick = new Cstick(width/2-width/12, height*2/8, width/6, width/6);
  xslider = new Cslider(width/2-width/12, height*3/8, width/6, width/12);
  yslider = new Cslider(width/2-width/24, height*2/8, width/12, width/6);

  // Colour dialog sliders, one per channel, stacked below the preview; editk is the taller letter
  // slider used by keySelect.
  editr = new Cslider(width*1/4, height*8/20, width*2/4, height*1/16);
  editg = new Cslider(width*1/4, height*10/20, width*2/4, height*1/16);
  editb = new Cslider(width*1/4, height*12/20, width*2/4, height*1/16);
  editk = new Cslider(width*1/4, height*11/20, width*2/4, height*2/16);

  bin = this.loadShape("bin.svg");
  back = this.loadShape("back.svg");
  but = this.loadShape("but.svg");
  col = this.loadShape("col.svg");
  joy = this.loadShape("joyst.svg");
  load = this.loadShape("load.svg");
  nw = this.loadShape("new.svg");
  no = this.loadShape("no.svg");
  ok = this.loadShape("ok.svg");
  save = this.loadShape("save.svg");
  set = this.loadShape("set.svg");
  sli = this.loadShape("sli.svg");
  swi = this.loadShape("swi.svg");
  play = this.loadShape("play.svg");
  alf = this.loadShape("a.svg");
  spri = this.loadShape("spri.svg");
  xTouch =  new float[10] ;
  yTouch =  new float[10] ;
  // First run is detected by the absence of settings.txt in the data folder.
  File fl = new File(dataPath("settings.txt"));
  if (fl.exists()) {
    loadsets();
    loadLayout(lastloaded);
  } else {
    // First run writes settings.txt with the default lastloaded and nine default layouts, save0 to
    // save8, then opens the editor instead of play mode. Each resetLayout also loads its file, so
    // the blocks end up holding the defaults.
    savesets();
    for (int i=0; i<=8; i++) {
      resetLayout("save"+i);
    }
    mode = 'e';
  }
}








//////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////
public void draw() {
  // Exactly one screen runs per frame. Dialog screens draw no background, so they paint over the
  // last editor frame. Letter editing needs a selected block, so with focus -1 mode k draws
  // nothing.
  if (mode == 'e') {
    drawEditor();
  } else if (mode == 'c') {
    colorSelect();
  } else if (mode == 'k' && focus >= 0) {
    keySelect();
  } else if (mode == 'g') {
    springSet();
  } else if (mode == 'm') {
    Main();
  } else if (mode == 's') {
    saveSelect();
  } else if (mode == 'l') {
    loadSelect();
  }
}

//////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////
// MAIN LOOP
//////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////


public void Main() {

  // each control sends its letter, its value as ASCII digits and a carriage return

  background(backR, backG, backB);
  strokeWeight(linewidth);
  noSmooth();
  // Each slot is rebuilt every frame from its block. Blocks live in the editor area, which is 7/8
  // of the screen, so positions and sizes are scaled by 8/7 to fill it; for example, xpos 350
  // becomes 350*8/7 = 400. A slot whose block is off or of another type has its control disabled.
  for (int i=0; i<26; i++) {
    if (blocks[i].enabled && blocks[i].typ == 's') {
      sliders[i].enabled = true;
      sliders[i].swidth = blocks[i].swidth*8/7;
      sliders[i].sheight = blocks[i].sheight*8/7;
      sliders[i].xpos = blocks[i].xpos*8/7;
      sliders[i].ypos = blocks[i].ypos*8/7;
      sliders[i].r = blocks[i].r;
      sliders[i].g = blocks[i].g;
      sliders[i].b = blocks[i].b;
      sliders[i].spring = blocks[i].springX;
      sliders[i].display();
      // While a finger holds the slider, its value is sent every frame as three digits; for
      // example, value 734.6 truncates to 734 and gives the bytes '7', '3', '4'. The slider keeps
      // values within 0 to 999, which fit three digits.
      if (sliders[i].locked) {
        byte[] outByte = new byte[5];
        outByte[0] = PApplet.parseByte(blocks[i].let);
        outByte[1] = PApplet.parseByte((PApplet.parseInt(sliders[i].value)/100)+48);
        outByte[2] = PApplet.parseByte(((PApplet.parseInt(sliders[i].value)%100)/10)+48);
        outByte[3] = PApplet.parseByte(((PApplet.parseInt(sliders[i].value)%10))+48);
        println(sliders[i].value);
        outByte[4] = PApplet.parseByte(13);
        bt.broadcast(outByte);
      } else if (sliders[i].bounce) {
        byte[] outByte = new byte[5];
        outByte[0] = PApplet.parseByte(blocks[i].let); // identifier
        outByte[1] = PApplet.parseByte(52); // centre value "499"
        outByte[2] = PApplet.parseByte(57);
        outByte[3] = PApplet.parseByte(57);
        outByte[4] = PApplet.parseByte(13); // carriage return
        println(499);
        sliders[i].bounce = false;
        bt.broadcast(outByte);
      }
    } else {
      sliders[i].enabled = false;
    }

    if (blocks[i].enabled && blocks[i].typ == 'j') {
      sticks[i].enabled = true;
      sticks[i].swidth = blocks[i].swidth*8/7;
      sticks[i].sheight = blocks[i].sheight*8/7;
      sticks[i].xpos = blocks[i].xpos*8/7;
      sticks[i].ypos = blocks[i].ypos*8/7;
      sticks[i].r = blocks[i].r;
      sticks[i].g = blocks[i].g;
      sticks[i].b = blocks[i].b;
      sticks[i].springX = blocks[i].springX;
      sticks[i].springY = blocks[i].springY;
      sticks[i].display();
      // Joystick packets carry x and then y, each as three digits; for example, x 120 and y 999
      // give '1','2','0','9','9','9' before the carriage return.
      if (sticks[i].locked) {
        byte[] outByte = new byte[8];
        outByte[0] = PApplet.parseByte(blocks[i].let);
        outByte[1] = PApplet.parseByte((PApplet.parseInt(sticks[i].xvalue)/100)+48);
        outByte[2] = PApplet.parseByte(((PApplet.parseInt(sticks[i].xvalue)%100)/10)+48);
        outByte[3] = PApplet.parseByte(((PApplet.parseInt(sticks[i].xvalue)%10))+48);
        outByte[4] = PApplet.parseByte((PApplet.parseInt(sticks[i].yvalue)/100)+48);
        outByte[5] = PApplet.parseByte(((PApplet.parseInt(sticks[i].yvalue)%100)/10)+48);
        outByte[6] = PApplet.parseByte(((PApplet.parseInt(sticks[i].yvalue)%10))+48);
        outByte[7] = PApplet.parseByte(13);

        println(sticks[i].yvalue);
        bt.broadcast(outByte);
      } else if (sticks[i].bounce) {
        byte[] outByte = new byte[8];
        outByte[0] = PApplet.parseByte(blocks[i].let); // identifier
        if (sticks[i].springX) {
          outByte[1] = PApplet.parseByte(52); // centre value "499"
          outByte[2] = PApplet.parseByte(57);
          outByte[3] = PApplet.parseByte(57);
        } else {
          outByte[1] = PApplet.parseByte((PApplet.parseInt(sticks[i].xvalue)/100)+48);
          outByte[2] = PApplet.parseByte(((PApplet.parseInt(sticks[i].xvalue)%100)/10)+48);
          outByte[3] = PApplet.parseByte(((PApplet.parseInt(sticks[i].xvalue)%10))+48);
        }
        if (sticks[i].springY) {
          outByte[4] = PApplet.parseByte(52); // centre value "499"
          outByte[5] = PApplet.parseByte(57);
          outByte[6] = PApplet.parseByte(57);
        } else {
          outByte[4] = PApplet.parseByte((PApplet.parseInt(sticks[i].yvalue)/100)+48);
          outByte[5] = PApplet.parseByte(((PApplet.parseInt(sticks[i].yvalue)%100)/10)+48);
          outByte[6] = PApplet.parseByte(((PApplet.parseInt(sticks[i].yvalue)%10))+48);
        }

        outByte[7] = PApplet.parseByte(13); 
        sticks[i].bounce = false;
        bt.broadcast(outByte);
      }
    } else {
      sticks[i].enabled = false;
    }

    if (blocks[i].enabled && blocks[i].typ == 'c') {
      switchs[i].visible = true;
      switchs[i].enabled = true;
      switchs[i].swidth = blocks[i].swidth*8/7;
      switchs[i].sheight = blocks[i].sheight*8/7;
      switchs[i].xpos = blocks[i].xpos*8/7;
      switchs[i].ypos = blocks[i].ypos*8/7;
      switchs[i].r = blocks[i].r;
      switchs[i].g = blocks[i].g;
      switchs[i].b = blocks[i].b;
      switchs[i].display();
      // locked stays true for the whole touch, so the switch state is resent every frame while a
      // finger is on it, not only when it toggles.
      if (switchs[i].locked) {
        byte[] outByte = new byte[3];
        outByte[0] = PApplet.parseByte(blocks[i].let); // identifier
        if (switchs[i].on) {
          outByte[1] = PApplet.parseByte(49);
        } else {
          outByte[1] = PApplet.parseByte(48);
        }
        outByte[2] = PApplet.parseByte(13); // carriage return
        bt.broadcast(outByte);
      }
    } else {
      switchs[i].enabled = false;
    }



    if (blocks[i].enabled && blocks[i].typ == 'b') {
      buttons[i].enabled = true;
      buttons[i].swidth = blocks[i].swidth*8/7;
      buttons[i].sheight = blocks[i].sheight*8/7;
      buttons[i].xpos = blocks[i].xpos*8/7;
      buttons[i].ypos = blocks[i].ypos*8/7;
      buttons[i].r = blocks[i].r;
      buttons[i].g = blocks[i].g;
      buttons[i].b = blocks[i].b;
      buttons[i].display();
      // on is true only on the frame the press begins, so each press sends one '1' packet.
      if (buttons[i].on) {
        byte[] outByte = new byte[3];
        outByte[0] = PApplet.parseByte(blocks[i].let); // identifier
        outByte[1] = PApplet.parseByte(49);
        outByte[2] = PApplet.parseByte(13);
        bt.broadcast(outByte);
      }
      // change is set when the press ends and cleared once sent, giving one '0' packet per
      // release.
      if (buttons[i].change) {
        byte[] outByte = new byte[3];
        outByte[0] = PApplet.parseByte(blocks[i].let); // identifier
        outByte[1] = PApplet.parseByte(48);
        outByte[2] = PApplet.parseByte(13);
        bt.broadcast(outByte);
        buttons[i].change = false;
      }
    } else {
      buttons[i].enabled = false;
    }
  }
}



//////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////
// save and load slot selection
//////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////

public void saveSelect() {
  // Dialog frame: a grey panel, an orange header and a green strip behind the accept area; the
  // same layout is used by all five dialogs.
  fill(200);
  noStroke();
  rect(width/5, height/5, width*3/5, height*3/5);
  fill(0xffFFA317);
  rect(width/5, height/5, width*3/5, height*2.5f/5);
  fill(0xff17FF6A);
  rect(width/2, height*7/10, width*3/10, height*1/10);
  // The icons go at the middles of the hit areas: cancel at width*7/20, the middle of decB, and
  // accept a further width*6/20 on, at width*13/20, the middle of accB.
  pushMatrix();
  translate(width*7/20, height*3/4);
  insertScale(no, height/800.0f);
  translate(width*6/20, 0); 
  insertScale(ok, height/800.0f);
  popMatrix();
  pushMatrix();
  translate(width/2, height/3);
  insertScale(save, height/400.0f);
  popMatrix();
  // Makes the slots act as radio buttons: a slot switched on becomes saveslot and all the others
  // are cleared. A tap on the current slot toggles it off, and saveslot then keeps its old value.
  for (int i=0; i<8; i++) {
    slot[i].visible = false;
    slot[i].box = true;
    slot[i].enabled = true;
    slot[i].display();
    if (slot[i].on) {
      saveslot = i;
      for (int d=0; d<8; d++) {
        slot[d].on = false;
      }
      slot[saveslot].on = true;
    }
  }
  // Highlights saveslot and labels the slots 1 to 8; scale(width*2/640) uses integer division, so
  // width 1280 gives a scale of 4.
  for (int i=0; i<8; i++) {
    if (i == saveslot) {
      fill(200);
    } else {
      noFill();
    }
    rect(width/4+width*i/16, height/2, width/16, width/16);
    pushMatrix();
    textAlign(PApplet.CENTER);
    translate(width/4+width*i*1/16+width/32, height/2+(height/11));
    fill(100);
    scale(width*2/640);
    text((i+1), 0, 0);
    popMatrix();
  }
  // The buttons stay invisible, since only their hit areas matter; display must still run each
  // frame to update released.
  accB.visible = false;
  decB.visible = false;
  accB.display();
  decB.display();
  noStroke();
  noFill();
  rect(width/5, height/5, width*3/5, height*3/5);
  // Both outcomes return to the editor and clear focus, so no block stays selected.
  if (decB.released) {
    mode = 'e';
    focus = -1;
  }
  // Records the chosen file as the one to reopen, then writes the layout; for example, saveslot 2
  // saves to save3.txt.
  if (accB.released) {
    mode = 'e';
    lastloaded = "save"+(saveslot+1);
    savesets();
    saveLayout("save"+(saveslot+1));
    focus = -1;
  }
}
/**
 * Same dialog as saveSelect, but accept records the chosen slot in settings.txt and replaces the
 * blocks and background with that file's contents.
 */
public void loadSelect() {
  fill(200);
  noStroke();
  rect(width/5, height/5, width*3/5, height*3/5);
  fill(0xffFFA317);
  rect(width/5, height/5, width*3/5, height*2.5f/5);
  fill(0xff17FF6A);
  rect(width/2, height*7/10, width*3/10, height*1/10);
  pushMatrix();
  translate(width*7/20, height*3/4);
  insertScale(no, height/800.0f);
  translate(width*6/20, 0); 
  insertScale(ok, height/800.0f);
  popMatrix();
  pushMatrix();
  translate(width/2, height/3);
  insertScale(load, height/400.0f);
  popMatrix();
  for (int i=0; i<8; i++) {
    slot[i].visible = false;
    slot[i].box = true;
    slot[i].enabled = true;
    slot[i].display();
    if (slot[i].on) {
      saveslot = i;
      for (int d=0; d<8; d++) {
        slot[d].on = false;
      }
      slot[saveslot].on = true;
    }
  }
  for (int i=0; i<8; i++) {
    if (i == saveslot) {
      fill(200);
    } else {
      noFill();
    }
    rect(width/4+width*i/16, height/2, width/16, width/16);
    pushMatrix();
    textAlign(PApplet.CENTER);
    translate(width/4+width*i*1/16+width/32, height/2+(height/11));
    fill(100);
    scale(width*2/640);
    text((i+1), 0, 0);
    popMatrix();
  }
  accB.visible = false;
  decB.visible = false;
  accB.display();
  decB.display();
  noStroke();
  noFill();
  rect(width/5, height/5, width*3/5, height*3/5);
  if (decB.released) {
    mode = 'e';
    focus = -1;
  }
  if (accB.released) {
    mode = 'e';
    lastloaded = "save"+(saveslot+1);
    savesets();
    loadLayout("save"+(saveslot+1));
    focus = -1;
  }
}

public void saveLayout(String path) {
  for (int i=0; i<26; i++) {
    list[i] = blocks[i].typ+","+str(blocks[i].xpos)+","+str(blocks[i].ypos)+","+str(blocks[i].swidth)+","+str(blocks[i].sheight)+","+str(blocks[i].r)+","+str(blocks[i].g)+","+str(blocks[i].b)+","+blocks[i].let+","; 
    if (blocks[i].enabled) {
      list[i] = list[i]+"1";
    }
    if (!blocks[i].enabled) {
      list[i] = list[i]+"0";
    }
    // The two spring flags are packed into one field: x, y, 0 for neither, 1 for both.
    if (blocks[i].springX && !blocks[i].springY) {
      list[i] = list[i]+",x";
    } else if (!blocks[i].springX && blocks[i].springY) {
      list[i] = list[i]+",y";
    } else if (!blocks[i].springX && !blocks[i].springY) {
      list[i] = list[i]+",0";
    } else if (blocks[i].springX && blocks[i].springY) {
      list[i] = list[i]+",1";
    }
  }
  // Background line, for example 255,255,255.
  list[26] = str(backR)+","+str(backG)+","+str(backB);
  saveStrings(dataPath(path+".txt"), list);
}
/**
 * Expects at least 27 lines, each block line with at least 11 comma fields, as saveLayout writes;
 * a shorter or non-numeric file throws. Values are copied into the existing blocks, so the control
 * arrays pick them up on the next Main frame.
 */
public void loadLayout(String path) {
  String[] lines = loadStrings(dataPath(path+".txt"));
  for (int i=0; i<26; i++) {
    String[] pieces = split(lines[i], ',');
    blocks[i].typ = pieces[0].charAt(0);
    blocks[i].xpos = Integer.parseInt(pieces[1]);
    blocks[i].ypos = Integer.parseInt(pieces[2]);
    blocks[i].swidth = Integer.parseInt(pieces[3]);
    blocks[i].sheight = Integer.parseInt(pieces[4]);
    blocks[i].r = Integer.parseInt(pieces[5]);
    blocks[i].g = Integer.parseInt(pieces[6]);
    blocks[i].b = Integer.parseInt(pieces[7]);
    blocks[i].let = pieces[8].charAt(0);
    // Any enabled field other than 1 means disabled.
    if (Integer.parseInt(pieces[9]) == 1) {
      blocks[i].enabled = true;
    } else {
      blocks[i].enabled = false;
    }
    // An unknown spring code leaves the block's previous spring flags in place.
    if (pieces[10].charAt(0) == 'x') {
      blocks[i].springX = true;
      blocks[i].springY = false;
    } else if (pieces[10].charAt(0) == 'y') {
      blocks[i].springX = false;
      blocks[i].springY = true;
    } else if (pieces[10].charAt(0) == '1') {
      blocks[i].springX = true;
      blocks[i].springY = true;
    } else if (pieces[10].charAt(0) == '0') {
      blocks[i].springX = false;
      blocks[i].springY = false;
    }
  }
  String[] pieces = split(lines[26], ',');
  backR = Integer.parseInt(pieces[0]);
  backG = Integer.parseInt(pieces[1]);
  backB = Integer.parseInt(pieces[2]);
  focus = -1;
}

/**
 * settings.txt reuses the list buffer with only entry 0 replaced; loadsets reads back just that
 * first line.
 */
public void savesets() {
  list[0] = lastloaded;
  saveStrings(dataPath("settings.txt"), list);
}
public void loadsets() {
  String[] lines = loadStrings(dataPath("settings.txt"));
  lastloaded = lines[0];
}
/**
 * Default layout: 26 disabled sliders with letter A and no springs on a white background. It is
 * written to disk and then loaded, so the blocks immediately match the file.
 */
public void resetLayout(String path) {

  for (int i=0; i<26; i++) {
    list[i] = "s,110,0,100,100,100,100,100,A,0,0";
  }

  list[26] = "255,255,255";
  saveStrings(dataPath(path+".txt"), list);
  loadLayout(path);
  focus = -1;
}

/**
 * Draws a shape scaled about the current origin with smoothing on just for the shape, then turns
 * smoothing off again for the outlines drawn after it; the matrix push keeps the scale out of the
 * caller's chain of translations.
 */
public void insertScale(PShape shape, float factor) {
  pushMatrix();
  smooth();
  scale(factor);
  shape(shape);
  popMatrix();
  noSmooth();
}

/**
 * Fills the first disabled slot with a new block of the given size and type; when all 26 are
 * enabled, nothing happens.
 */
public void createBlock(int swidth, int sheight, char style) {
  for (int i=0; i<26; i++) {
    if (blocks[i].enabled) {
    } else {
      blocks[i].enabled = true;
      blocks[i].xpos = PApplet.parseInt(width*3.5f/8);
      blocks[i].ypos = PApplet.parseInt(height*3.5f/8);
      blocks[i].swidth = swidth;
      blocks[i].sheight = sheight;
      blocks[i].typ = style;
      blocks[i].let = 'A';
      // Starting locked with priority makes the new block follow the finger at once: block.active
      // skips its hit test while locked and returns the priority set here, and difx and dify of
      // half the size keep the block centred under the touch.
      blocks[i].priority = blocks[i].drag = blocks[i].locked = true;
      blocks[i].r = blocks[i].g = blocks[i].b = 100;
      blocks[i].dify = blocks[i].sheight/2;
      blocks[i].difx = blocks[i].swidth/2;
      blocks[i].springX = blocks[i].springY = false;
      // This second assignment wins, so new blocks start black.
      blocks[i].r = blocks[i].g = blocks[i].b = 0;
      break;
    }
  }
}

/**
 * Runs after the blocks are displayed, so their priority flags are from this frame. A touch in the
 * editing area clears the selection, and a block that holds the touch then takes it back, so
 * tapping empty space deselects while tapping a block selects it.
 */
public void manageFocus() {
  if (press[0] && xTouch[0] <= width*7/8 && yTouch[0] <= height*7/8) {
    focus = -1;
  }

  // If several blocks report priority, the highest index wins.
  for (int i=0; i<blocks.length; i++) {
    if (blocks[i].priority && active[0] > 0) {
      focus = i;
    }
  }
  // The selection outline uses the inverse of the background colour, for example black on white.
  stroke(255-backR, 255-backG, 255-backB);
  noFill();
  if (focus >= 0) {
    rect(blocks[focus].xpos-linewidth, blocks[focus].ypos-linewidth, blocks[focus].swidth+linewidth*2, blocks[focus].sheight+linewidth*2);
  }
}

///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////
// set the spring on sticks and sliders
///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////

public void springSet() {
  // backgrounds

  fill(200);
  // Precondition: focus indexes a slider or joystick; drawEditor enters mode g only after checking
  // this.
  noStroke();
  rect(width/5, height/5, width*3/5, height*3/5);
  fill(0xffFFA317);
  rect(width/5, height/5, width*3/5, height*2.5f/5);
  fill(0xff17FF6A);
  rect(width/2, height*7/10, width*3/10, height*1/10);

  // accept and reject symbol
  pushMatrix();
  translate(width*7/20, height*3/4);
  insertScale(no, height/800.0f);
  translate(width*6/20, 0); 
  insertScale(ok, height/800.0f);
  popMatrix();

  //enable selections
  lockX.visible = lockX.enabled = true;
  lockY.visible = lockY.enabled = true;
  setstick.enabled = true;
  xslider.enabled = true;
  yslider.enabled = true;

  // preview the spring settings on a stick or slider
  lockX.box = true;
  lockY.box = true;
  // Joysticks show both locks and a preview stick; a lock that is on pins that preview axis to the
  // centre value 499, showing the spring's rest point.
  if (blocks[focus].typ == 'j') {
    lockX.display();
    lockY.display();
    setstick.display();
    if (lockX.on) {
      setstick.xvalue = 499;
    }
    if (lockY.on) {
      setstick.yvalue = 499;
    }
  }
  // A slider wider than it is tall uses lockX and the horizontal preview; otherwise it uses lockY
  // and the vertical one.
  if (blocks[focus].typ == 's' && blocks[focus].swidth > blocks[focus].sheight) {
    lockX.display();
    xslider.display();
    if (lockX.on) {
      xslider.value = 499;
    }
  }
  if (blocks[focus].typ == 's' && blocks[focus].swidth <= blocks[focus].sheight) {
    lockY.display();
    yslider.display();
    if (lockY.on) {
      yslider.value = 499;
    }
  }

  // hide cancel accept
  accB.visible = false;
  decB.visible = false;
  accB.display();
  decB.display();

  // The else keeps the accept branch from reading blocks[focus] after a cancel in the same frame
  // has set focus to -1.
  if (decB.released) {
    mode = 'e';
    focus = -1;
  } else if (accB.released) {
    mode = 'e';
    // A slider stores its single spring in springX from the lock that is shown.
    if (blocks[focus].typ == 's' && (blocks[focus].swidth > blocks[focus].sheight ? lockX.on : lockY.on)) {
      blocks[focus].springX = true;
    } else {
      blocks[focus].springX = false;
    }
    // Joysticks keep one flag per axis; this overrides the springX written just above.
    if (blocks[focus].typ == 'j') {
      blocks[focus].springX = lockX.on;
      blocks[focus].springY = lockY.on;
    }
    focus = -1;
  }
}

///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////
// run the RGB editor
///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////

public void colorSelect() {
  // backgrounds
  fill(200);
  // The dialog opens with the sliders at whatever values they last had; they are not preloaded
  // from the block or the background.
  noStroke();
  rect(width/5, height/5, width*3/5, height*3/5);
  fill(0xffFFA317);
  rect(width/5, height/5, width*3/5, height*2.5f/5);
  fill(0xff17FF6A);
  rect(width/2, height*7/10, width*3/10, height*1/10);

  // accept reject buttons
  pushMatrix();
  translate(width*7/20, height*3/4);
  insertScale(no, height/800.0f);
  translate(width*6/20, 0); 
  insertScale(ok, height/800.0f);
  popMatrix();

  // get and display colors
  decB.visible = accB.visible = editb.visible = editg.visible = editr.visible = false;
  // The sliders are drawn invisible; the coloured bars and white markers below stand in for them
  // at the same bounds.
  editr.enabled = editg.enabled = editb.enabled = true; 
  editr.display();
  editg.display();
  editb.display();
  accB.display();
  decB.display();
  
  // Slider values 0 to 999 map to colour values 0 to 255; for example, 499 gives 127 after
  // truncation.
  stroke(PApplet.parseInt(map(editr.value, 0, 999, 0, 255)), PApplet.parseInt(map(editg.value, 0, 999, 0, 255)), PApplet.parseInt(map(editb.value, 0, 999, 0, 255)));
  fill(PApplet.parseInt(map(editr.value, 0, 999, 0, 255)), PApplet.parseInt(map(editg.value, 0, 999, 0, 255)), PApplet.parseInt(map(editb.value, 0, 999, 0, 255)));
  rectMode(CENTER);
  noStroke();
  // Preview swatch of the mixed colour, centred above the bars.
  rect(width/2, height*.9f/3, height*1/5, height*1/10);
  rectMode(CORNER);
  fill(255, 0, 0);
  rect(width*4/16, height*8/20, width*2/4, height*1/16);
  fill(0, 255, 0);
  rect(width*4/16, height*10/20, width*2/4, height*1/16);
  fill(0, 0, 255);
  rect(width*4/16, height*12/20, width*2/4, height*1/16);
  stroke(255);
  // Markers sit at each slider's spos, which Cslider updates from the touch.
  line(editr.spos, height*8/20, editr.spos, height*8/20+height*1/16);
  line(editg.spos, height*10/20, editg.spos, height*10/20+height*1/16);
  line(editb.spos, height*12/20, editb.spos, height*12/20+height*1/16);
  noStroke();
  noFill();
  rect(width/5, height/5, width*3/5, height*3/5);

  // respond to selections
  if (decB.released) {
    mode = 'e';
    focus = -1;
  }
  if (accB.released) {
    mode = 'e';
    // With no block selected, the dialog edits the background instead.
    if (focus >= 0) {
      blocks[focus].r = PApplet.parseInt(map(editr.value, 0, 999, 0, 255));
      blocks[focus].g = PApplet.parseInt(map(editg.value, 0, 999, 0, 255));
      blocks[focus].b = PApplet.parseInt(map(editb.value, 0, 999, 0, 255));
    } else {
      backR = PApplet.parseInt(map(editr.value, 0, 999, 0, 255));
      backG = PApplet.parseInt(map(editg.value, 0, 999, 0, 255));
      backB = PApplet.parseInt(map(editb.value, 0, 999, 0, 255));
    }
    focus = -1;
  }
}

///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////
// select keys
///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////



public void keySelect() {
  // backgrounds
  fill(200);
  // Precondition: focus indexes a block, since draw calls this only with focus >= 0.
  noStroke();
  rect(width/5, height/5, width*3/5, height*3/5);
  fill(0xffFFA317);
  rect(width/5, height/5, width*3/5, height*2.5f/5);
  fill(0xff17FF6A);
  rect(width/2, height*7/10, width*3/10, height*1/10);

  // accept and reject symbol
  pushMatrix();
  translate(width*7/20, height*3/4);
  insertScale(no, height/800.0f);
  translate(width*6/20, 0); 
  insertScale(ok, height/800.0f);
  popMatrix();

  // enable the letter slider and hide accept cancel buttons
  editk.visible = true;
  // The letter slider is shown and the buttons are hidden; editk's 0 to 999 range maps onto
  // character codes 65 to 90.
  editk.enabled = true;
  accB.visible = false;
  decB.visible = false;
  editk.display();
  accB.display();
  decB.display();
  noStroke();
  noFill();
  rect(width/5, height/5, width*3/5, height*3/5);
  textAlign(PApplet.CENTER);
  // The translation and scale last only until the end of this frame, since the matrix is reset
  // before each draw.
  translate(width/2, height*4/10);
  scale(width*4/640);
  fill(100);
  // Truncation gives each letter about 40 values and Z only the top one: value 500 maps to 77.5,
  // shown as M, and only 999 reaches Z.
  text(PApplet.parseChar(PApplet.parseInt(map(editk.value, 0, 999, 65, 90))), 0, 0);

  // respond to selection
  if (decB.released) {
    mode = 'e';
    focus = -1;
  }
  // Accept writes the chosen letter, which then becomes the first byte of every packet the block's
  // control sends.
  if (accB.released) {
    mode = 'e';
    blocks[focus].let = PApplet.parseChar(PApplet.parseInt(map(editk.value, 0, 999, 65, 90)));
    focus = -1;
  }
}

///////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////
// Main togglable draw function of the interface builder
///////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////

public void drawEditor() {
  // Each frame draws and edits the blocks, draws the selection, menus and icons, and then acts on
  // the menu buttons, whose states come from the display calls at the end of the previous frame.
  background(backR, backG, backB);

  // Blocks draw themselves and handle drag and resize; disabled ones draw nothing.
  for (int i=0; i < 26; i++) {
    blocks[i].display();
  }

  manageFocus();

  // Right menu column and bottom toolbar, filling the strips outside the 7/8 editing area.
  fill(0xffFFA317);
  noStroke();
  rect(width*7/8, 0, width, height);
  fill(200);
  rect(0, height*7/8, width*7/8, height);

  //menu images
  noStroke();
  strokeWeight(linewidth);
  shapeMode(CENTER);

  // Each translate is relative to the previous one, so the five menu icons step down by height/5
  // from height/10, in line with the button rows.
  pushMatrix();
  translate(width*7.5f/8, height/10);
  insertScale(save, width/1000.0f);
  translate(0, height/5);
  insertScale(load, width/1000.0f);
  translate(0, height/5);
  insertScale(nw, width/1000.0f);
  translate(0, height/5);
  insertScale(set, width/1000.0f);
  translate(0, height/5);
  insertScale(play, width/1000.0f);
  popMatrix();

  // bottom images
  pushMatrix();
  // Toolbar icons step right from width/20; the larger width/6 step puts the delete icon near the
  // middle of the delete button, which starts at width*4.66/10.
  translate(width/20, height*7.5f/8);
  insertScale(sli, height/640.0f);
  translate(width/10, 0);
  insertScale(joy, height/640.0f);
  translate(width/10, 0);
  insertScale(but, height/640.0f);
  translate(width/10, 0);
  insertScale(swi, height/640.0f);
  translate(width/6, 0);
  insertScale(bin, height/640.0f);
  translate(width/10, 0);
  insertScale(spri, height/640.0f);
  translate(width/10, 0);
  insertScale(col, height/640.0f);
  translate(width/10, 0);
  insertScale(alf, height/640.0f);


  popMatrix();

  /////////////////////////////////////
  // entry menu
  /////////////////////////////////////

  if (delete.released && focus >= 0) {
    // Deleting only disables the slot; its values remain until createBlock reuses it.
    blocks[focus].priority = blocks[focus].enabled = blocks[focus].locked = false;
    focus = -1;
  }
  // on lasts one frame per press, so each tap adds one block. Sizes scale with width from a
  // 640-pixel design; for example, a new slider at width 1280 is 60 by 200.
  if (newsli.on) {
    createBlock(width*30/640 , width*100/640, 's');
  }
  if (newjoy.on) {
    createBlock(width*100/640 , width*100/640, 'j');
  }
  if (newbut.on) {
    createBlock(width*100/640 , width*50/640, 'b');
  }
  if (newswi.on) {
    createBlock(width*100/640 , width*50/640, 'c');
  }
  // Resets the separate file save.txt, which no slot selects, and loads it.
  if (newB.released) {
    resetLayout("save");
  }
  // Calling display again on a button whose released flag fired recomputes it to false, so the
  // same release does not fire again when the editor next runs.
  if (editcol.released) {
    editcol.display();
    mode = 'c';
  }
  if (editkey.released && focus >= 0) {
    editkey.display();
    mode = 'k';
    // Preloads the letter slider from the block's letter, the inverse of the mapping keySelect
    // applies.
    editk.value = map(blocks[focus].let, 65, 90, 0, 999);
  }
  // Only sliders and sticks have springs; the locks are preloaded so the dialog shows the stored
  // settings (a slider's single spring is in springX).
  if (springB.released && focus >= 0 &&( blocks[focus].typ == 's' || blocks[focus].typ == 'j')) {
    lockX.on = blocks[focus].springX;
    lockY.on = blocks[focus].typ == 's' ? blocks[focus].springX : blocks[focus].springY;
    editkey.display();
    mode = 'g';
  }

  if (playB.released) {
    mode = 'm';
    playB.display();
  }
  if (saveB.released) {
    mode = 's';
    saveB.display();
  }
  if (loadB.released) {
    mode = 'l';
    loadB.display();
  }

  // The buttons are refreshed only while the editor stays active, so a branch above that switched
  // modes leaves their flags as they were. All are invisible because the icons mark them.
  if (mode == 'e') {
    delete.visible = newbut.visible =  newjoy.visible = newsli.visible = false;
    newswi.visible = saveB.visible = loadB.visible = newB.visible = false;
    playB.visible = editcol.visible = editkey.visible = springB.visible = false;
    delete.display();
    newsli.display();
    newjoy.display();
    newbut.display();
    newswi.display();
    saveB.display();
    loadB.display();
    newB.display();
    playB.display();
    editcol.display();
    editkey.display();
    springB.display();
  }
}





//////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////
//keyPressEvent(event)
//////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////
public void keyPressed() {
  // Arrow and D-pad codes arrive as coded keys. Up disables the block in slot 0; right and left
  // switch to play and editor.
  if (key == CODED) {
    if (keyCode == UP) {
      blocks[0].enabled = false;
    } else if (keyCode == DOWN) {
      // ignored
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
      mode = 'm';
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
      mode = 'e';
    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
      keyCode = 0;
    } else if (keyCode == KeyEvent.KEYCODE_MENU) {
      // Menu toggles only between editor and play; other modes ignore it.
      if (mode == 'e') {
        mode = 'm';
      } else if (mode == 'm') {
        mode = 'e';
      }
    }
  }
}

//////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////
//keyUpEvent(event)
//////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////
public boolean surfaceKeyUp(int code, KeyEvent event)
{
  // Returns true for every key-up without acting on it.
  return true;
} 

public boolean surfaceKeyDown(int keyCode, KeyEvent event) {
  // The back key switches between editor and play mode. Returning false lets the event continue.
  if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    if (mode == 'e') {
      mode = 'm';
    } else if (mode == 'm') {
      mode = 'e';
    }
  }
  return false;
}


//////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////
// use multi touch
//////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////

public boolean surfaceTouchEvent(MotionEvent event) {
  // Positions are stored by pointer id rather than index, since indices shift when other fingers
  // lift while an id stays fixed for a finger's whole gesture.
  pointerCount = event.getPointerCount();
  for (int i = 0; i < pointerCount; i++)
  {
    int pointerID = event.getPointerId(i);
    xTouch[pointerID] = event.getX(i);
    yTouch[pointerID] = event.getY(i);
  }

  // ACTION_DOWN and ACTION_UP concern the first and last finger, and the POINTER variants concern
  // any other; each marks only the pointer the action belongs to.
  if (event.getActionMasked() == MotionEvent.ACTION_DOWN )
  { 
    press[event.getPointerId(event.getActionIndex())] = true;
  } else if (event.getActionMasked() == MotionEvent.ACTION_UP) 
  {
    press[event.getPointerId(event.getActionIndex())] = false;
  } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) 
  { 
    press[event.getPointerId(event.getActionIndex())] = true;
  } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) 
  {
    press[event.getPointerId(event.getActionIndex())] = false;
  }
  // Passing the event on keeps PApplet's own touch handling, which feeds the mouseX, mouseY and
  // mousePressed used by block.
  return super.surfaceTouchEvent(event);
}


/**
 * Called with the user's pick from the paired-device list built in setup.
 */
public void onKetaiListSelection(KetaiList klist) {
  String selection = klist.getSelection();
  bt.connectToDeviceByName(selection);
}


///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////
// controls
///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////


class Cbutton {
  /**
   * Touch button whose display derives an on flag for the frame a press starts, a released flag
   * for the frame it ends, and a change flag that stays set until the caller clears it.
   */
  int xpos;
  int ypos;
  boolean locked;
  boolean on;
  /**
   * Result of active() from the previous frame, used for edge detection.
   */
  boolean onold;
  boolean released;
  boolean mouseover;
  boolean visible;
  boolean enabled;
  int swidth;
  int sheight;
  int r, g, b;
  int hue;
  char let;
  /**
   * Pointer id this control follows; it starts at 0.
   */
  int id;
  int nmouseX;
  int nmouseY;
  boolean change;
  boolean priority;


  Cbutton(int x, int y, int w, int h) {

    ypos = y;
    xpos = x;
    swidth = w;
    sheight = h;
    r = b = g = 100;

    locked = false;
    mouseover = false;
    visible = true;
    enabled = true;
  }

  /**
   * Claims a touch. While unlocked, it finds the first pointer position inside the bounds, edges
   * excluded, and adopts its id unless another control has already counted that pointer more than
   * once. If that pointer is down over the control, it locks on and raises priority on the first
   * claim. Once locked the search is skipped, so a finger that slides off keeps the control until
   * it lifts. Priority stays true until the pointer is up.
   */
  public boolean active() {
    if (locked == false) {
      for (int i=0; i<xTouch.length; i++) {
        if (xTouch[i] > xpos && xTouch[i] < xpos+swidth && yTouch[i] > ypos && yTouch[i] < ypos+sheight) {
          mouseover = true;
          if (active[i] <= 1) {
            id=i;
          }
          break;
        } else {
          mouseover = false;
        }
      }
    }
    nmouseX = PApplet.parseInt(xTouch[id]);
    nmouseY = PApplet.parseInt(yTouch[id]);
    
    if (press[id]) {
      if (mouseover) {
        locked = true;
        active[id]++;
        if (active[id] <= 1) {
          priority = true;
        }
      }
    } else {
      // Any release of the followed pointer resets the lock, the priority and the shared claim
      // count for that pointer, even if the touch ended elsewhere.
      locked = false;
      priority = false;
      active[id] = 0;
    }
    return priority;
  }
  
  public void display() {
    if (enabled) {
      rectMode(CORNER);

      // active() is called three times per frame here; each call while held adds to the claim
      // count, but priority is settled on the first, so all three agree. The first pressed frame
      // gives on, and the first unpressed frame gives released and change.
      if (active() && onold == false) {
        on = true;
        released = false;
      } else if (active() == false && onold == true) {
        on = false;
        released = true;
        change = true;
      } else {
        released = false;
        on = false;
      }
      onold = active();
      stroke(r, g, b);
      if (active()) {
        fill(r, g, b);
      } else {
        noFill();
      }
      // Drawn inset by half the line width so the stroke stays inside the bounds.
      if (visible) {
        rect(xpos + linewidth/2, ypos + linewidth/2, swidth-linewidth, sheight-linewidth);
      }
    }
  }
}

/* slider */

class Cslider {
  int xpos;
  int ypos;
  /**
   * Value from smin to smax, 0 to 999 by default; it keeps its value after release, even with a
   * spring.
   */
  float value;
  boolean locked;
  boolean mouseover;
  boolean priority;
  boolean spring;
  boolean visible;
  /**
   * Set while a sprung slider is touched; Main clears it after sending the centre.
   */
  boolean bounce;
  boolean enabled;
  int swidth;
  int sheight;
  int b;
  int g;
  int r;
  float smin;
  float smax;
  int id;
  /**
   * Knob position in pixels along the slider's axis.
   */
  int spos;
  int nmouseX;
  int nmouseY;
  
  Cslider(int x, int y, int w, int h) {
    ypos = y;
    xpos = x;
    swidth = w;
    sheight = h;
    spos = x;
    smin = 0;
    smax = 999;
    r = b = g = 100;
    locked = false;
    mouseover = false;
    visible = true;
  }
  
  /**
   * Same pointer claiming as Cbutton.active.
   */
  public boolean active() {
    if (locked == false) {
      for (int i=0; i<xTouch.length; i++) {
        if (xTouch[i] > xpos && xTouch[i] < xpos+swidth && yTouch[i] > ypos && yTouch[i] < ypos+sheight) {
          mouseover = true;
          if (active[i] <= 1) {
            id=i;
          }
          break;
        } else {
          mouseover = false;
        }
      }
    }
    nmouseX = PApplet.parseInt(xTouch[id]);
    nmouseY = PApplet.parseInt(yTouch[id]);

    if (press[id]) {
      if (mouseover) {
        locked = true;
        active[id]++;
        if (active[id] <= 1) {
          priority = true;
        }
      }
    } else {
      locked = false;
      priority = false;
      active[id] = 0;
    }
    return priority;
  }

  public void display() {
    strokeWeight(linewidth);
    rectMode(CORNER);
    stroke(r, g, b);
    fill(r, g, b);
    if (enabled) {
      // Orientation rule: wider or square is horizontal, otherwise vertical.
      if (swidth >= sheight) {
        if (active()) {
          spos = constrain(nmouseX, xpos, xpos +swidth-linewidth);

          // The usable track runs from xpos to xpos+swidth-linewidth; for example, with xpos 0,
          // swidth 303 and linewidth 3, a touch at 150 gives value 499.5.
          value = map(spos, xpos, xpos + swidth-linewidth, smin, smax);
          if (spring == true) {
            bounce = true;
          }
        } else {
          // Without a touch, the knob is placed from the stored value, or at 499 when sprung,
          // while value itself keeps the last touched position.
          spos = PApplet.parseInt(map(constrain(value, smin, smax), smin, smax, xpos, xpos +swidth-linewidth));
          if (spring == true) {
            spos = PApplet.parseInt(map(499, smin, smax, xpos, xpos +swidth-linewidth));
          }
        }
        if (visible) {
          rect(xpos + linewidth/2, ypos + linewidth/2, spos - xpos, sheight-linewidth);
          noFill();
          rect(xpos + linewidth/2, ypos + linewidth/2, swidth-linewidth, sheight-linewidth);
        }
      } else {
        if (active()) {
          spos = constrain(nmouseY, ypos, ypos+sheight-linewidth);
          // Vertical sliders are inverted, so the top of the track maps to smax.
          value = map(spos, ypos, ypos + sheight-linewidth, smax, smin);
          if (spring == true) {
            bounce = true;
          }
        } else {
          spos = PApplet.parseInt(map(constrain(value, smin, smax), smax, smin, ypos, ypos +sheight-linewidth));
          if (spring == true) {
            spos = PApplet.parseInt(map(499, smax, smin, ypos, ypos +sheight-linewidth));
          }
        }
        if (visible) {
          // Fills from the knob down to the bottom edge, since ypos - (spos - sheight) equals ypos
          // + sheight - spos.
          rect(xpos + linewidth/2, spos + linewidth/2, swidth-linewidth, ypos - (spos-sheight) 
            -linewidth);
          noFill();
          rect(xpos + linewidth/2, ypos + linewidth/2, swidth-linewidth, sheight-linewidth);
        }
      }
    }
  }
}

/* joy stick */

class Cstick {
  int xpos;
  int ypos;
  /**
   * Crosshair position in pixels.
   */
  int sxpos;
  int sypos;
  float xvalue;
  float yvalue;
  float xmax;
  float ymax;
  float xmin;
  float ymin;
  boolean locked;
  boolean mouseover;
  boolean priority;
  boolean springX;
  boolean springY;
  boolean bounce;
  boolean enabled;
  int swidth;
  int sheight;
  int b;
  int g;
  int r;
  int id;
  int nmouseX;
  int nmouseY;


  
  Cstick(int x, int y, int w, int h) {
    ypos = y;
    xpos = x;
    swidth = w;
    sheight = h;
    sxpos = x;
    sypos = y;
    xmin = 0;
    xmax = 999;
    ymin = 0;
    ymax = 999;
    r = b = g = 100;
    // Starts centred: 0 + (0 + 999) / 2 gives 499.5.
    xvalue = xmin + (xmin + xmax)/2;
    yvalue = ymin + (ymin + ymax)/2;
    locked = false;
    mouseover = false;
    enabled = true; 
  }
  
  /**
   * Same pointer claiming as Cbutton.active.
   */
  public boolean active() {
    if (locked == false) {
      for (int i=0; i<xTouch.length; i++) {
        if (xTouch[i] > xpos && xTouch[i] < xpos+swidth && yTouch[i] > ypos && yTouch[i] < ypos+sheight) {
          mouseover = true;
          if (active[i] <= 1) {
            id=i;
          }
          break;
        } else {
          mouseover = false;
        }
      }
    }
    nmouseX = PApplet.parseInt(xTouch[id]);
    nmouseY = PApplet.parseInt(yTouch[id]);

    if (press[id]) {
      if (mouseover) {
        locked = true;
        active[id]++;
        if (active[id] <= 1) {
          priority = true;
        }
      }
    } else {
      locked = false;
      priority = false;
      active[id] = 0;
    }
    return priority;
  }

  public void display() {

    strokeCap(SQUARE);
    strokeWeight(linewidth);
    rectMode(CORNER);
    stroke(r, g, b);
    fill(r, g, b);
    if (enabled) {
      if (active()) {
        // Both axes are clamped one line width inside the frame; x grows to the right, and y is
        // inverted so the top gives ymax.
        sxpos = constrain(nmouseX, xpos+linewidth, xpos+swidth-linewidth);
        xvalue = map(sxpos, xpos+linewidth, xpos+swidth-linewidth, xmin, xmax);
        sypos = constrain(nmouseY, ypos+linewidth, ypos +sheight-linewidth);
        yvalue = map(sypos, ypos+linewidth, ypos +sheight-linewidth, ymax, ymin);
        // Touching a stick with either spring arms bounce, whichever axis has the spring.
        if (springX || springY) {
          bounce = true;
        }
      } else {
        // Released: the crosshair follows the stored values, except that sprung axes are drawn at
        // 499; the values themselves stay where the touch left them.
        sxpos = PApplet.parseInt(map(constrain(xvalue, xmin, xmax), xmin, xmax, xpos +linewidth, xpos +swidth-linewidth));
        sypos = PApplet.parseInt(map(constrain(yvalue, ymin, ymax), ymax, ymin, ypos +linewidth, ypos +sheight-linewidth));
        if (springX) {
          sxpos = PApplet.parseInt(map(499, xmin, xmax, xpos +linewidth, xpos +swidth-linewidth));
        }
        if (springY) {
          sypos = PApplet.parseInt(map(499, ymax, ymin, ypos +linewidth, ypos +sheight-linewidth));
        }
      }
      noFill();
      rect(xpos + linewidth/2, ypos + linewidth/2, swidth-linewidth, sheight-linewidth);
      // A vertical and a horizontal line through the knob position form the crosshair.
      line(sxpos-linewidth/2, ypos + linewidth/2, sxpos-linewidth/2, ypos +sheight-linewidth/2);
      line(xpos + linewidth/2, sypos-linewidth/2, xpos +swidth-linewidth/2, sypos-linewidth/2);
    }
  }
}


/* switch */

class Cswitch {
  int xpos;
  int ypos;
  boolean locked;
  boolean on;
  /**
   * Here released means the followed pointer is up, which arms the next toggle.
   */
  boolean released;
  boolean mouseover;
  boolean visible;
  boolean enabled;
  int swidth;
  int sheight;
  int r, g, b;
  String name;
  int id;
  int nmouseX;
  int nmouseY;
  boolean priority;
  /**
   * When set, the switch draws a single square filled when on, instead of the split two-part
   * switch.
   */
  boolean box;
    
  Cswitch(int x, int y, int w, int h) {
    ypos = y;
    xpos = x;
    swidth = w;
    sheight = h;
    r = b = g = 100;

    locked = false;
    mouseover = false;
    visible = true;
    enabled = true;
  }
  
  /**
   * Same pointer claiming as Cbutton.active.
   */
  public boolean active() {
    if (locked == false) {
      for (int i=0; i<xTouch.length; i++) {
        if (xTouch[i] > xpos && xTouch[i] < xpos+swidth && yTouch[i] > ypos && yTouch[i] < ypos+sheight) {
          mouseover = true;
          if (active[i] <= 1) {
            id=i;
          }
          break;
        } else {
          mouseover = false;
        }
      }
    }
    nmouseX = PApplet.parseInt(xTouch[id]);
    nmouseY = PApplet.parseInt(yTouch[id]);

    if (press[id]) {
      if (mouseover) {
        locked = true;
        active[id]++;
        if (active[id] <= 1) {
          priority = true;
        }
      }
    } else {
      locked = false;
      priority = false;
      active[id] = 0;
    }
    return priority;
  }

  public void display() {
    if (enabled) {
      noSmooth();
      rectMode(CORNER);
      // Toggles once per press: released is armed while the pointer is up and spent by the first
      // active frame, so holding does not flip it again. For example, off, tap, on; tap again,
      // off.
      if (press[id] == false)  released = true;
      if (active() && released) {
        on = !on;
        released = false;
      }
      stroke(r, g, b);
      if (visible) {
        // Split style: the first half (left, or top when taller than wide) is filled when on, and
        // the second half when off.
        if (box == false) {
          if (on) {
            fill(r, g, b);
          } else {
            noFill();
          }
          if (swidth >= sheight) {
            rect(xpos + linewidth/2, ypos + linewidth/2, swidth/2-linewidth, sheight-linewidth);
          } else {
            rect(xpos + linewidth/2, ypos + linewidth/2, swidth-linewidth, sheight/2-linewidth);
          }
          if (on) {
            noFill();
          } else {
            fill(r, g, b);
          }
          if (swidth >= sheight) {
            rect(xpos + swidth/2-linewidth, ypos + linewidth/2, swidth/2-linewidth, sheight-linewidth);
          } else {
            rect(xpos + linewidth/2, ypos+sheight/2-linewidth, swidth-linewidth, sheight/2-linewidth);
          }
        } else {

          if (on) {
            fill(r, g, b);
          } else {
            noFill();
          }
          rect(xpos + linewidth/2, ypos + linewidth/2, swidth-linewidth, sheight-linewidth);
        }
      }
    }
  }
}

/* block or blob */

class block {
  /**
   * Editor-side description of a control; it uses the single-pointer mouse state, not the
   * per-pointer arrays, and counts its claim in active[0].
   */
  int xpos;
  int ypos;
  boolean locked;
  boolean mouseover;
  boolean enabled;
  /**
   * True to move the block and false to resize it, decided from where the touch landed.
   */
  boolean drag;
  int swidth;
  int sheight;
  int r, g, b;
  char let;
  char typ;
  /**
   * Movement limits: the editing area, 7/8 of the screen in each direction.
   */
  float xmin;
  float xmax;
  float ymin;
  float ymax;
  boolean springX;
  boolean springY;
  /**
   * Offset from the block's corner to the touch, so dragging keeps the grabbed point under the
   * finger.
   */
  int difx;
  int dify;
  boolean priority;

  block(int x, int y, int w, int h, char style) {

    typ = style;
    ypos = y;
    xpos = x;
    swidth = w;
    sheight = h;
    let = 'A';
    r = b = g = 100;

    xmin = 0;
    xmax = width*7/8;
    ymin = 0;
    ymax = height*7/8;

    locked = false;
    mouseover = false;
    enabled = true;
  }

  /**
   * Same claim-and-priority scheme as the controls, but on mouseX, mouseY and mousePressed, and
   * always in slot 0 of active.
   */
  public boolean active() {
    if (locked == false && mouseX > xpos && mouseX < xpos + swidth && mouseY > ypos && mouseY < ypos +sheight) {
      mouseover = true;
      // the outer tenth of the block resizes it, the rest drags it
      if (mouseX > xpos+swidth*.9f && mouseX < xpos+swidth || mouseY > ypos+sheight*.9f && mouseY < ypos+sheight) {
        // For example, with xpos 100 and swidth 100, a touch past x 190 resizes.
        drag = false;
      } else {
        drag = true;
      }
    } else {
      mouseover = false;
    }
    if (mousePressed) {
      if (mouseover) {
        locked = true;
        active[0]++;
        // Recorded only while mouseover, which stays false once locked, so the offset is fixed at
        // the first touch.
        difx = mouseX - xpos;
        dify = mouseY - ypos; 
        if (active[0] <= 1) {
          priority = true;
        }
      }
    } else {
      locked = false;
      priority = false;
      active[0] = 0;
    }
    return priority;
  }

 public void display() { 
    if (enabled) {
      strokeWeight(linewidth);
      rectMode(CORNER);
      stroke(r, g, b);
      noFill();
      if (active()) {
        if (drag) {
          // Moves in steps of 10 pixels: with mouseX 237 and difx 50, integer division gives 180.
          // The clamps keep the whole block inside the editing area.
          xpos = (mouseX - difx)/10*10;
          ypos = (mouseY - dify)/10*10;
          xpos=constrain(xpos, PApplet.parseInt(xmin), PApplet.parseInt(xmax) - swidth);
          ypos=constrain(ypos, PApplet.parseInt(ymin), PApplet.parseInt(ymax) - sheight);
        }
      }
      if (active()) {
        if (!drag) {
          // Resizing puts the far corner at the touch, snapped to 10 pixels, with a minimum of
          // width/30 or height/30 and a maximum that reaches the edge of the editing area.
          swidth = mouseX/10*10 - xpos;
          sheight = mouseY/10*10 - ypos;
          swidth=constrain(swidth, width/30, width*7/8 - xpos);
          sheight=constrain(sheight, height/30, height*7/8 - ypos);
        }
      }
      // Outline plus a type sketch: half a slider, a stick with crosshair, or a switch knob.
      rect(xpos, ypos, swidth, sheight);
      // draw extensions
      if (typ == 's') {
        if (swidth >= sheight) {
          rect(xpos, ypos, swidth/2, sheight);
        } else {
          rect(xpos, ypos + sheight/2, swidth, sheight/2);
        }
      }
      if (typ == 'j') {
        rect(xpos + swidth*3/4, ypos + sheight*1/4, swidth/6, sheight/6);
        line(xpos + swidth*3/4 + swidth/12, ypos, xpos + swidth*3/4 + swidth/12, ypos + sheight*1/4);
        line(xpos + swidth*3/4 + swidth/12, ypos + sheight*1/4 + sheight/6, xpos + swidth*3/4 + swidth/12, ypos + sheight);
        line(xpos , ypos + sheight*1/4 + sheight/12, xpos + swidth*3/4, ypos + sheight*1/4 + sheight/12);
        line(xpos + swidth*3/4 + swidth/6 , ypos + sheight*1/4 + sheight/12, xpos + swidth, ypos + sheight*1/4 + sheight/12);
      }
      if (typ == 'c') {
        if (swidth >= sheight) {
          rect(xpos + swidth*1.1f/2, ypos + sheight*1/6, swidth*.8f/2, sheight*4/6);
        }else {
           rect(xpos + swidth*1/6, ypos +sheight*1.1f/2, swidth*4/6, sheight*.8f/2);
        }
      }
      // text
      pushMatrix();
      // The letter is drawn just outside the block's lower right corner.
      translate(xpos + swidth*1.05f, ypos + sheight);
      scale(width*2.0f/640);
      textAlign(LEFT, BOTTOM);
      text(let, 0, 0);
      popMatrix();
    }
  }
}

/**
 * Returns the full display size so the sketch fills the screen.
 */
public int sketchWidth() {
  return displayWidth;
}
public int sketchHeight() {
  return displayHeight;
}

}
