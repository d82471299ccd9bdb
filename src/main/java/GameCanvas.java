/*
 * Shows one off-screen buffer on a full-screen canvas, and keeps the game's shared input, music,
 * frame-timing and random helpers as static state. Game code draws into buffer through
 * bufferGraphics; flushFrame then repaints, and paint copies the buffer to the screen at offsetX,
 * offsetY plus any one-shot shake. Key events set bits in keyState, and latchKeyStates must run
 * once per frame to turn them into the new-press bits that the is*Pressed methods read. hideNotify
 * and showNotify pause frame flushing and stop and restart the player that loadMusic built.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas {

   /**
    * width and height are the buffer size in pixels, and offsetX and offsetY are where paint puts
    * its top-left corner on screen.
    */
   public static int width;
   public static int height;
   public static int offsetX;
   public static int offsetY;
   /**
    * Set by hideNotify and cleared by showNotify; flushFrame spins while it is set.
    */
   public static boolean paused = false;
   private static GameCanvas instance = null;
   public static Image buffer = null;
   public static Graphics bufferGraphics;
   public static DirectGraphics directGraphics = null;
   public static Image topImage = Image.createImage(240, 28);
   public static Image bottomImage = Image.createImage(240, 63);
   public static Graphics topGraphics;
   public static Graphics bottomGraphics;
   public static DirectGraphics topDirectGraphics;
   public static DirectGraphics bottomDirectGraphics;
   public static Random random;
   /**
    * Absolute time in milliseconds that waitFrame and waitMillis wait for. It advances by fixed
    * steps rather than being reset to the current time, so a late frame gets a shorter wait after
    * it.
    */
   private static long frameDeadline;
   /**
    * One-shot offset that the next paint adds to the buffer position and then zeroes.
    */
   public static int shakeX;
   public static int shakeY;
   /**
    * Bits from keyCodeToMask for keys held now; pressedKeys holds bits that became held between
    * the last two latches, prevKeyState is keyState as of the last latch, and releasedKeys holds
    * releases put off until applyReleasedKeys.
    */
   private static int keyState;
   private static int pressedKeys;
   private static int prevKeyState;
   private static int releasedKeys;
   public static boolean swapSoftKeys;
   /**
    * Whether showNotify should restart the music; hideNotify stops the player but leaves this set.
    */
   private static boolean musicPlaying;
   private static int musicLoopCount;
   private static Player musicPlayer;


   /**
    * serviceRepaints makes paint finish before this returns, so the buffer has been copied to the
    * screen before the caller draws the next frame into it.
    */
   public final void flushFrame() {
      while(paused) {
         Thread.yield();
      }

      this.repaint();
      this.serviceRepaints();
   }

   protected final void paint(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.clipRect(0, 0, 240, 320);
      // A nonzero shake moves the buffer for this one paint only, because both offsets are zeroed
      // right after.
      if(shakeX == 0 && shakeY == 0) {
         graphics.drawImage(buffer, offsetX, offsetY, 0);
      } else {
         graphics.drawImage(buffer, offsetX + shakeX, offsetY + shakeY, 0);
         shakeX = 0;
         shakeY = 0;
      }

   }

   protected final void keyPressed(int keyCode) {
      // Unknown key codes map to 0 and change nothing.
      keyState |= keyCodeToMask(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      // A release clears the bit at once only if the last latch already saw the key held.
      // Otherwise a tap that starts and ends between two latches would never reach pressedKeys.
      if((prevKeyState & keyCodeToMask(keyCode)) != 0) {
         keyState &= ~keyCodeToMask(keyCode);
      } else {
         // released before the press was latched: clear it after the next latch
         releasedKeys |= keyCodeToMask(keyCode);
      }

   }

   public final void fillBackground(int color) {
      int previousColor = bufferGraphics.getColor();
      bufferGraphics.setColor(color);
      bufferGraphics.fillRect(0, 0, width, height);
      bufferGraphics.setColor(previousColor);
   }

   public static final int abs(int value) {
      return value < 0?-value:value;
   }

   /**
    * Codes 48 to 57, 42 and 35 are the MIDP keypad constants for 0 to 9, star and pound. Digits 2,
    * 4, 6, 8 and 5 share masks with the negative codes, which the is*Pressed methods read as up,
    * left, right, down and fire. Masks 4096 and 8192 come only from -6 and -7.
    */
   private static int keyCodeToMask(int keyCode) {
      switch(keyCode) {
      case -7:
         return 8192;
      case -6:
         return 4096;
      case -5:
      case 53:
         return 256;
      case -4:
      case 54:
         return 4;
      case -3:
      case 52:
         return 64;
      case -2:
      case 56:
         return 16;
      case -1:
      case 50:
         return 1;
      case 35:
         return 512;
      case 42:
         return 2048;
      case 48:
         return 1024;
      case 49:
         return 128;
      case 51:
         return 2;
      case 55:
         return 32;
      case 57:
         return 8;
      default:
         return 0;
      }
   }

   public static final boolean isLeftSoftKeyPressed() {
      return swapSoftKeys?isKeyPressed(4096):isKeyPressed(8192);
   }

   public static final boolean isRightSoftKeyPressed() {
      int softKeyMask;
      if(swapSoftKeys) {
         softKeyMask = 8192;
      } else {
         softKeyMask = 4096;
      }

      // Fire (mask 256) also counts as the right soft key.
      return isKeyPressed(softKeyMask | 256);
   }

   public static final void releaseMusic() {
      stopMusic();
      musicPlayer = null;
      GameMain.waitBriefly();
   }

   public static final void loadMusic(String path) {
      try {
         // The resource holds an int count, then count int offsets, then data. Only the first
         // entry is read, as the offsets[1] - offsets[0] bytes right after the table; with offsets
         // 0, 500, 900 that is 500 bytes. A count below 2 throws, the exception is ignored, and
         // musicPlayer stays null.
         DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         int count = stream.readInt();
         int[] offsets = new int[count];

         for(int i = 0; i < count; ++i) {
            offsets[i] = stream.readInt();
         }

         musicPlayer = null;
         GameMain.waitBriefly();
         byte[] data = new byte[offsets[1] - offsets[0]];
         stream.readFully(data);
         InputStream midiStream = new ByteArrayInputStream(data);
         musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
         midiStream.close();
         stream.close();
         GameMain.waitBriefly();
      } catch (Exception e) {
         ;
      }

   }

   public static final void playMusic(int loopCount) {
      musicLoopCount = loopCount;
      // The loop count is stored even on this early return, so a later showNotify restarts with
      // it.
      if(musicPlayer.getState() == Player.STARTED) {
         return;
      }

      try {
         stopMusic();
         // Set after stopMusic, which clears it, so showNotify restarts the music.
         musicPlaying = true;
         musicPlayer.realize();
         musicPlayer.setLoopCount(loopCount);
         musicPlayer.start();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static final void stopMusic() {
      // Any exception from stop, including one thrown when no player was loaded, is ignored.
      musicPlaying = false;

      try {
         musicPlayer.stop();
      } catch (Exception e) {
         ;
      }

   }

   protected final void hideNotify() {
      // Held keys are cleared so a key that was down when the canvas was hidden does not stay held
      // after it comes back.
      paused = true;
      keyState = 0;

      try {
         musicPlayer.stop();
      } catch (Exception e) {
         ;
      }

   }

   protected final void showNotify() {
      if(musicPlaying) {
         playMusic(musicLoopCount);
      }

      paused = false;
   }

   private GameCanvas(int bufferWidth, int bufferHeight, int screenX, int screenY) {
      this.setFullScreenMode(true);

      try {
         buffer = Image.createImage(bufferWidth, bufferHeight);
      } catch (Exception e) {
         e.printStackTrace();
      }

      bufferGraphics = buffer.getGraphics();
      directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
      width = bufferWidth;
      height = bufferHeight;
      offsetX = screenX;
      offsetY = screenY;
   }

   public static final GameCanvas getInstance(int bufferWidth, int bufferHeight, int screenX, int screenY) {
      // The sizes and offsets are used only on the first call; later calls return the existing
      // canvas unchanged.
      return instance != null?instance:(instance = new GameCanvas(bufferWidth, bufferHeight, screenX, screenY));
   }

   public final void waitForKeyPress() {
      // The first latch drops presses that were already pending, and the last one keeps the press
      // that ended the wait from being reported again to the caller.
      latchKeyStates();

      while(!isAnyKeyPressed() && !isLeftSoftKeyPressed() && !isRightSoftKeyPressed()) {
         latchKeyStates();
         Thread.yield();
      }

      latchKeyStates();
   }

   public final void setShake(int x, int y) {
      shakeX = x;
      shakeY = y;
      this.repaint();
      this.serviceRepaints();
   }

   public static final boolean hasAnyKeyHeld() {
      return keyState != 0;
   }

   public static final boolean isKeyHeld(int mask) {
      return (keyState & mask) != 0;
   }

   public static final boolean isLeftPressed() {
      return isKeyPressed(64);
   }

   public static final boolean isRightPressed() {
      return isKeyPressed(4);
   }

   public static final boolean isUpPressed() {
      return isKeyPressed(1);
   }

   public static final boolean isDownPressed() {
      return isKeyPressed(16);
   }

   public static final boolean isFirePressed() {
      return isKeyPressed(256);
   }

   public static final boolean isAnyKeyPressed() {
      // 4095 covers every mask from 1 to 2048, that is every key mask except the two soft keys.
      return isKeyPressed(4095);
   }

   public static final boolean isKeyPressed(int mask) {
      return (pressedKeys & mask) != 0;
   }

   public static final void latchKeyStates() {
      // Example: prevKeyState 1 and keyState 257 give pressedKeys 256, so only the newly pressed
      // fire key reports, not up, which was already held.
      pressedKeys = ~prevKeyState & keyState;
      prevKeyState = keyState;
   }

   public static final void applyReleasedKeys() {
      // Meant to run after latchKeyStates, so a tap put off by keyReleased is reported once before
      // its bit is cleared.
      keyState &= ~releasedKeys;
      releasedKeys = 0;
   }

   public static final void startFrameTimer() {
      frameDeadline = System.currentTimeMillis();
   }

   public static final void waitFrame() {
      // Each call moves the deadline 80 ms forward and yields until then. Example: deadline 1000
      // and a frame that ends at 1100 give a new deadline of 1080, which is past, so it returns at
      // once.
      for(frameDeadline += 80L; frameDeadline > System.currentTimeMillis(); Thread.yield()) {
         ;
      }

   }

   public static final void waitMillis(int millis) {
      // Shares frameDeadline with waitFrame, so the pause counts toward the same schedule.
      for(frameDeadline += millis; frameDeadline > System.currentTimeMillis(); Thread.yield()) {
         ;
      }

   }

   /**
    * Returns a value from min to max inclusive, in either argument order.
    */
   public static final int randomRange(int min, int max) {
      if(max == min) {
         return min;
      } else {
         if(max < min) {
            int swap = min;
            min = max;
            max = swap;
         }

         // The sign bit is cleared, so the value is never negative.
         int randomValue = random.nextInt() & 0x7FFFFFFF;
         // Example: min 3 and max 5 give a modulus of 3, offsets 0 to 2 and results 3 to 5.
         int offset = randomValue % (max - min + 1);
         return offset + min;
      }
   }

   static {
      // Graphics contexts for the two fixed-size strip images, and the start values of all timer,
      // shake, key and music state, are set when the class loads.
      topGraphics = topImage.getGraphics();
      bottomGraphics = bottomImage.getGraphics();
      topDirectGraphics = DirectUtils.getDirectGraphics(topGraphics);
      bottomDirectGraphics = DirectUtils.getDirectGraphics(bottomGraphics);
      random = new Random();
      frameDeadline = 0L;
      shakeX = 0;
      shakeY = 0;
      keyState = 0;
      pressedKeys = 0;
      prevKeyState = 0;
      releasedKeys = 0;
      swapSoftKeys = false;
      musicPlaying = false;
      musicLoopCount = -1;
   }
}
