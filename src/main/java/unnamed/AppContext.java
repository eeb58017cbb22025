package unnamed;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/*
 * Full-screen canvas that queues input events, drives the current screen from
 * its own thread and keeps a stack of shown screens.
 */
public final class AppContext extends Canvas implements Runnable {

   /**
    * Holds at most 10 pending events; queueEvent discards the oldest when full.
    */
   private Vector eventQueue = new Vector(10);

   private final Object queueLock = new Object();

   private boolean sized;

   private int frameRate = 60;

   private int frameCounter;

   private volatile boolean running = false;

   private Object stackLock = new Object();

   private Stack screenStack = new Stack();

   private BaseScreen currentWidget;

   private Rect clipRect;

   private MIDlet midlet;

   /**
    * Candidate codes. The first of these pressed that is not a game key becomes the only left soft
    * key from then on.
    */
   private static int[] leftSoftKeyCodes = new int[] { -6, -20, 21, -21, -1, -16, -202, 105, 57345 };

   private static int[] rightSoftKeyCodes = new int[] { -7, 22, -22, -4, -18, -203, 106, 57346 };

   private static int[] clearKeyCodes = new int[] { -8 };

   private static int[] menuKeyCodes = new int[] { -11 };

   /**
    * -99999999 means no code has been learned yet. These are static, so a learned code holds for
    * the life of the class.
    */
   public static int leftSoftKey = -99999999;

   public static int rightSoftKey = -99999999;

   private static int menuKey = -99999999;

   private static int clearKey = -99999999;

   private final Object paintLock = new Object();

   private static AppContext instance;

   private final Object repaintLock = new Object();

   private boolean keyRepeat = false;

   /**
    * Number of event-free loop passes a held key waits before it repeats; it counts down by one
    * per pass.
    */
   private int repeatDelay = 6;

   /** The currently held key. */
   private int heldKey;

   private boolean repaintSoon = false;

   private boolean idle = true;

   private int pointerX = -1;

   private int pointerY = -1;

   private int dragStartY;

   private boolean dragging = false;

   private boolean repaintNow;

   private boolean repaintLater;

   private boolean repaintAfterWait;

   private boolean repaintAfterLong;

   private boolean wantsFullRepaint;

   private boolean stopped;

   /** The loop thread started last by start(); an older one ends at the top of its next pass. */
   private volatile Thread loopThread;

   private int dirtyX;

   private int dirtyY;

   private int dirtyWidth;

   private int dirtyHeight;

   // singleton constructor
   private AppContext() {

      super();
      this.setFullScreenMode(true);
      // Takes the size reported at construction. The first paint and sizeChanged correct it later.
      this.clipRect = new Rect(0, 0, this.getWidth(), this.getHeight());

   }

   /**
    * Not synchronized, so the first call should come from a single thread.
    */
   public static AppContext getInstance() {

      if (instance == null) {

         instance = new AppContext();

      }

      return instance;

   }

   public final AppContext setMidlet(final MIDlet midlet) {

      this.midlet = midlet;

      // Returns the singleton so calls can be chained.
      return instance;

   }

   public final void repaintBounds() {

      if (this.clipRect != null) {
         markDirty(this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height);
      }
   }

   public final synchronized void start() {

      if (this.running) {

         return;

      }

      // stop wakes the loop thread, which exits at the top of its next pass, also when start has
      // started a new one by then.
      this.stopped = false;
      this.running = true;
      (this.loopThread = new Thread(this)).start();

   }

   public final synchronized void stop() {

      if (!this.running) {

         return;

      }

      this.stopped = true;
      this.running = false;
      this.wakeUpLoop();

   }

   public final MIDlet getMidlet() {

      return this.midlet;

   }

   public final int getFrameRate() {

      return this.frameRate;

   }

   protected final void hideNotify() {

      if (this.currentWidget != null) {

         this.currentWidget.onVisibilityChanged(false);
         // A held key is dropped on hide and on show, so no repeat carries across a visibility
         // change.
         this.resetKeyState();

      }

   }

   /**
    * Called when the MIDlet is paused. The loop keeps running, since startApp does not start it
    * again.
    */
   public final void pause() {

      this.hideNotify();

   }

   protected final void showNotify() {

      this.resetKeyState();

   }

   public final void requestRepaintSoon() {

      // set repaintSoon flag and wake up the loop
      this.repaintSoon = true;
      this.wakeUpLoop();

   }

   public final void requestRepaintNow() {

      this.repaintNow = true;
      this.wakeUpLoop();

   }

   public final void requestRepaintLater() {

      this.repaintLater = true;
      this.wakeUpLoop();

   }

   public final void requestRepaintAfterWait() {

      this.repaintAfterWait = true;
      this.wakeUpLoop();

   }

   public final void requestFullRepaint(final boolean partial) {

      // partial true leaves wantsFullRepaint false. Either way, the long-delay branch repaints
      // after waiting up to 2 s.
      this.wantsFullRepaint = !partial;
      this.repaintAfterLong = true;
      this.wakeUpLoop();

   }

   public final void clearRepaintSoon() {

      this.repaintSoon = false;

   }

   private void holdKey(final int keyCode, final int delay) {

      // A key hold starts only after a key release has been seen since showWidget last brought
      // this canvas forward. The pointer pseudo-key 50000 is exempt.
      if (this.idle || keyCode == 50000) {

         this.keyRepeat = true;
         this.heldKey = keyCode;
         this.repeatDelay = delay;

      }

   }

   public final void resetKeyState() {

      this.keyRepeat = false;
      this.heldKey = 0;
      // 6 matches the initial repeat delay.
      this.repeatDelay = 6;

   }

   protected final void keyPressed(final int keyCode) {

      // create key event
      final MessageEvent ev = new MessageEvent(257);
      ev.wParam = keyCode;
      ev.lParam = this.getGameAction(keyCode);

      // queue key event
      this.queueEvent(ev);

   }

   protected final void keyReleased(final int keyCode) {

      this.idle = true;

      // create key event
      final MessageEvent ev = new MessageEvent(258);
      ev.wParam = keyCode;

      // queue key event
      this.queueEvent(ev);

   }

   // forwards the event to the current widget
   private void dispatchEvent(final MessageEvent event) {

      // Every dispatched event sets this, and the repaintNow wait branch requires it.
      this.wantsFullRepaint = true;

      if (this.currentWidget != null) {

         this.currentWidget.handleEvent(event);

      }

   }

   private void queueEvent(final MessageEvent event) {

      // lock message queue
      synchronized (this.queueLock) {

         if (this.eventQueue.size() < 10) {

            this.eventQueue.addElement(event);

         } else {

            // When the queue is full the oldest event is dropped, so the newest input always gets
            // in.
            this.eventQueue.removeElementAt(0);// <-- remove first
            this.eventQueue.addElement(event); // <-- add it to end

         }

      }

      // Woken outside queueLock, since run() sleeps on repaintLock.
      this.wakeUpLoop();

   }

   // called by run()
   // polls the first event in the message queue
   private MessageEvent pollEvent() {

      MessageEvent event = null;

      synchronized (this.queueLock) {

         if (this.eventQueue.size() > 0) {

            event = (MessageEvent) this.eventQueue.elementAt(0);
            this.eventQueue.removeElementAt(0);

         }

      }

      return event;

   }

   protected final void pointerPressed(final int x, final int y) {

      final MessageEvent evt = new MessageEvent(260);
      evt.wParam = this.pointerX = x;
      evt.lParam = this.pointerY = y;
      this.dragStartY = this.pointerY;
      this.dragging = false;

      this.queueEvent(evt);

   }

   protected final void pointerDragged(final int x, final int y) {

      // until dragging has started, ignore moves of less than 5 pixels
      if (!this.dragging && Math.abs(x - this.pointerX) < 5 && Math.abs(y - this.pointerY) < 5) {

         return;

      }

      this.dragging = true;
      // The start point moves to the previous position on every drag, so the release measures only
      // the last drag segment. For example, with drags to 140 and then 150, a release at 150
      // measures 10.
      this.dragStartY = this.pointerY;

      // queue the drag event
      final MessageEvent evt = new MessageEvent(261);
      evt.wParam = this.pointerX = x;
      evt.lParam = this.pointerY = y;

      this.queueEvent(evt);

   }

   protected final void pointerReleased(final int x, final int y) {

      // if drag was moved far enough, launch a flick
      if (this.dragging && Math.abs(y - this.dragStartY) > 1) {

         // Example: a last segment of 10 px gives flickDistance 100. Events go out at y+50, y+75,
         // y+87 and y+93. Then 100/32 = 3 is below 5, so the last event lands at y+100. A very
         // long flick can emit more than 10 events, in which case the queue drops the earliest
         // ones.
         final int flickDistance = 10 * (y - this.dragStartY);
         int step = 0; // counter
         int currentY = y;
         int diff = flickDistance;

         // emit flick events with halving steps until a step is below 5 pixels
         while (true) {

            final MessageEvent evt = new MessageEvent(264);
            evt.wParam = x;

            int factor = 1 << (step + 1);
            currentY += diff / factor;

            if (Math.abs(diff / factor) < 5) {

               evt.lParam = y + flickDistance;

               this.queueEvent(evt);

               break;

            } else {

               evt.lParam = currentY;

               this.queueEvent(evt);

            }

            step++;

         }

      }

      // post drag end
      final MessageEvent evt = new MessageEvent(262);
      evt.wParam = x;
      evt.lParam = y;

      this.queueEvent(evt);

   }

   protected final void paint(Graphics graphics) {

      // The first paint records the real size and wakes waitUntilSized.
      if (!this.sized) {

         synchronized (this.paintLock) {

            this.clipRect.width = this.getWidth();
            this.clipRect.height = this.getHeight();
            this.sized = true;
            this.paintLock.notifyAll(); // may be in waitUntilSized

         }

      }

      // before front painting
      graphics.setFont(DeviceUtil.fontPlain8);

      if (this.currentWidget != null) {

         // send to current widget
         this.currentWidget.paint(graphics);

      }

   }

   /*******************************************************************************
    * Screen Stack
    ******************************************************************************/

   public final void showDisplayable(final Displayable target, final boolean fromBack) {

      this.resetKeyState(); // <-- must reset key state

      if (target != null) {

         Display display = Display.getDisplay(this.midlet);
         display.setCurrent(target);

         // if we are adding to the stack
         if (fromBack) {

            synchronized (this.stackLock) {

               // The target is pushed only when fromBack is set. popTo passes true, so a screen it
               // reaches is put back on top.
               this.screenStack.push(target);

            }

         }

         try {

            // Blocks the caller for 100 ms after the switch. An interrupt only ends the pause
            // early.
            Thread.sleep(100);

         } catch (final InterruptedException e) {

         }

      }
   }

   public final void pushDisplayable(final Displayable target) {

      this.showDisplayable(target, true);

   }

   public final void showAlert(final Alert alert) {

      Display display = Display.getDisplay(this.midlet);
      Object next = null;

      try {

         // Read outside stackLock. An empty stack throws here, which leaves next null.
         next = this.screenStack.peek();

      } catch (final EmptyStackException e) {

      }

      // empty stack: fall back to the current displayable
      if (next == null) {

         next = display.getCurrent();

         // a BaseScreen is shown through this canvas
      } else if (next instanceof BaseScreen) {

         next = this;

      }

      // show alert returning to next
      display.setCurrent(alert, (Displayable) next);

   }

   /**
    * Leaves the stack alone when it is empty, when nothing is current, or when its single entry is
    * the one showing.
    */
   public final void goBack() {

      // all stack manipulations must be encapsulated by stackLock
      synchronized (this.stackLock) {

         // if screen stack is not empty
         if (!this.screenStack.empty()) {

            Object top = this.screenStack.peek();

            Display display = Display.getDisplay(this.midlet);
            Displayable current = display.getCurrent(); // get current displayable

            // if the current displayable is not null
            if (current != null) {

               // if what is showing is not this canvas
               if (!current.equals(this)) {

                  // what is showing is the top of the stack, or the phone's own command list over
                  // it (neither on the stack nor an alert), whose switch back is still queued
                  if (top.equals(current) || !(current instanceof Alert) && this.screenStack.search(current) == -1) {

                     // we can only remove the top when there are two items
                     if (this.screenStack.size() > 1) {

                        // Example: with [A, B] and B showing, B is popped. popTo(A) then pops A
                        // and re-shows it, which pushes it again, leaving [A].
                        this.screenStack.pop(); // remove top
                        this.popTo(this.screenStack.peek()); // peek again and
                                                             // pop to it

                     }

                     // what is showing is not the top of the stack
                  } else {

                     this.popTo(top);

                  }

               } else {

                  // the current widget is the top of the stack
                  if (top.equals(this.currentWidget)) {

                     // we can only remove the top when there are two items
                     if (this.screenStack.size() > 1) {

                        this.screenStack.pop(); // remove top
                        this.popTo(this.screenStack.peek()); // peek again and
                                                             // pop to it

                     }

                     // what is showing is not pointed to by peek()
                  } else {

                     // pop to peek
                     this.popTo(top);

                  }

               }

            }

         }

      }

   }

   // should never have to call from outside this class
   private void popTo(final Object target) {

      // lock access to the stack
      synchronized (this.stackLock) {

         // The target was found by search, so the pop loop below always stops at it. stackLock is
         // re-entrant when called from goBack.
         if (this.screenStack.search(target) != -1) {

            // until we pop up to the desired obj
            Object popped;
            while (!(popped = this.screenStack.pop()).equals(target)) {

            }

            // take screen out of the stack and show it
            if (popped instanceof BaseScreen) {

               this.showWidget((BaseScreen) popped, true);

            } else {

               this.showDisplayable((Displayable) popped, true);

            }

         }

      }

   }

   public final Rect getClipRect() {

      return this.clipRect;

   }

   /*
    * Shows the screen: guards against null, deactivates the current widget,
    * updates the new screen's bounds, optionally places it on the screen stack,
    * switches to this canvas in full screen mode and repaints.
    */

   public final void showWidget(final BaseScreen screen, final boolean addToStack) {

      this.resetKeyState();

      // guard against null screen
      if (screen == null) {

         return;

      }

      // deactive current widget
      BaseScreen previous;

      if ((previous = this.currentWidget) != null) {

         previous.onVisibilityChanged(false);

      }

      // Bounds are updated before the screen becomes current, so the repaint below uses them.
      screen.updateBounds();

      // make it the current widget
      this.currentWidget = screen;

      // if adding to the back stack
      if (addToStack) {

         // lock access to the stack
         synchronized (this.stackLock) {

            this.screenStack.push(this.currentWidget);

         }

      }

      Display display;
      Displayable current;

      // if the canvas is not being displayed
      if ((current = (display = Display.getDisplay(this.midlet)).getCurrent()) == null || !current.equals(this)) {

         // show it
         Display.getDisplay(this.midlet).setCurrent(this);

         // setFullScreen
         this.setFullScreenMode(true);

         // switching to fullscreen effects idle tracking
         this.idle = false;

      }

      // repaint the bounds
      this.repaintBounds();

   }

   public final BaseScreen getCurrentWidget() {

      return this.currentWidget;

   }

   /**
    * Digit, '#' and '*' keys always give -1, as does any code for which getGameAction throws
    * IllegalArgumentException.
    */
   public final int getGameAction(final int keyCode) {

      int result = -1;

      // if keyCode isn't numeric
      if (!isNumericKey(keyCode)) {

         try {

            result = super.getGameAction(keyCode);

         } catch (IllegalArgumentException unhandled) {

            // keep action at -1

         }

      }

      // return action
      return result;

   }

   public static boolean isNumericKey(final int keyCode) {

      // digits, '#' and '*'
      return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR;

   }

   // numeric keys and keys mapped to navigation or fire actions are game keys
   private boolean isGameKey(final int keyCode) {

      final int action = this.getGameAction(keyCode);

      return isNumericKey(keyCode) || action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE;

   }

   public final boolean isLeftSoftKey(final int keyCode) {

      // once a left soft key code has been found, only that code matches
      if (leftSoftKey != -99999999) {

         if (keyCode == leftSoftKey) {

            return true;

         }

         return false;

      }

      // a game key is never a soft key
      if (this.isGameKey(keyCode)) {

         return false;

      }

      int find;

      if ((find = MiscUtils.indexOfInt(keyCode, leftSoftKeyCodes)) != -1) {

         // The learned code is cached, so later calls skip the table lookup and the game-key test.
         leftSoftKey = leftSoftKeyCodes[find];

         return true;

      }

      return false;

   }

   public final boolean isRightSoftKey(final int keyCode) {

      // once a right soft key code has been found, only that code matches
      if (rightSoftKey != -99999999) {

         if (keyCode == rightSoftKey) {

            return true;

         }

         return false;

      }

      // a game key is never a soft key
      if (this.isGameKey(keyCode)) {

         return false;

      }

      int find;

      if ((find = MiscUtils.indexOfInt(keyCode, rightSoftKeyCodes)) != -1) {

         rightSoftKey = rightSoftKeyCodes[find];

         return true;

      }

      return false;

   }

   public final boolean isMenuKey(final int keyCode) {

      // once a menu key code has been found, only that code matches
      if (menuKey != -99999999) {

         if (keyCode == menuKey) {

            return true;

         }

         return false;

      }

      // The same learn-once rule applies as for the soft keys.
      if (!this.isGameKey(keyCode)) {

         int find;

         if ((find = MiscUtils.indexOfInt(keyCode, menuKeyCodes)) != -1) {

            menuKey = menuKeyCodes[find];

            return true;

         }

      }

      return false;

   }

   public final boolean isClearKey(final int keyCode) {

      // once a clear key code has been found, only that code matches
      if (clearKey != -99999999) {

         if (keyCode == clearKey) {

            return true;

         }

         return false;

      }

      if (!this.isGameKey(keyCode)) {

         int find;

         if ((find = MiscUtils.indexOfInt(keyCode, clearKeyCodes)) != -1) {

            clearKey = clearKeyCodes[find];

            return true;

         }

      }

      return false;

   }

   public final void wakeUpLoop() {

      // other threads waiting on repaintLock.wait() will resume
      synchronized (this.repaintLock) {

         this.repaintLock.notifyAll();

      }

   }

   /**
    * Any Throwable from a pass is swallowed, and the loop starts its next pass.
    */
   public final void run() {

      while (!this.stopped && this.loopThread == Thread.currentThread()) {

         try {

            // increment the framecounter
            if (this.frameCounter++ >= Integer.MAX_VALUE) {

               // reset frameCounter to zero
               this.frameCounter = 0;

            }

            MessageEvent evt;

            // poll for event and check if non null
            if ((evt = this.pollEvent()) != null) {

               if (257 == evt.getEventType()) {

                  // repeat navigation keys and the clear key while held
                  if (LEFT == evt.lParam || RIGHT == evt.lParam || UP == evt.lParam || DOWN == evt.lParam || this.isClearKey(evt.wParam)) {

                     this.holdKey(evt.wParam, 6);

                  }

                  // pointer pressed
               } else if (260 == evt.getEventType()) {

                  // A pointer press holds pseudo-key 50000 with a 15-pass delay. If no other event
                  // arrives before the delay runs out, a single 263 event follows.
                  this.holdKey(50000, 15);

               } else {

                  // if there is a currentKey held
                  if (this.heldKey != 0) {

                     // resetKey
                     this.resetKeyState();

                  }

               }

               // dispatch event
               this.dispatchEvent(evt);

               // if the setting are already loaded
               if (BrowserMain.settingsLoaded) {

                  // if the network is suspended
                  if (NetworkManager.getInstance().suspended) {

                     // resume it
                     NetworkManager.getInstance().resume();

                  }

               }

               // no event: determine whether to repeat the held key
            } else if (this.keyRepeat && this.heldKey != 0) {

               // if we are not ready to repeat
               if (this.repeatDelay > 0) {

                  // decrement delay
                  this.repeatDelay--;

                  // we can repeat
               } else {

                  // pointer held: send a long-press event once
                  if (50000 == this.heldKey) {

                     evt = new MessageEvent(263);
                     evt.wParam = this.heldKey;
                     evt.lParam = 144;

                     // A pointer hold fires once. A key hold keeps firing on every event-free
                     // pass, because repeatDelay stays at 0.
                     this.resetKeyState();

                  } else {

                     evt = new MessageEvent(257);
                     evt.wParam = this.heldKey;
                     evt.lParam = this.getGameAction(this.heldKey);

                  }

                  // dispatch event
                  this.dispatchEvent(evt);

               }

               // no event and no held key
            } else {

               if (BrowserMain.settingsLoaded) {

                  NetworkManager network = NetworkManager.getInstance();
                  // On idle passes, lastUpdateTime is stamped with the current time.
                  network.lastUpdateTime = System.currentTimeMillis();

               }

            }

            BaseScreen widget;

            if ((widget = this.currentWidget) != null) {

               // Called on every pass while a widget is current, not just once.
               widget.tick();

            }

            // if the current widget is null, go back
            if (this.currentWidget == null) {

               // With no current widget, the loop tries to restore one from the screen stack.
               this.goBack();

            } else {

               if (this.currentWidget != null) {

                  int x, y, width, height;
                  // The dirty area is read and cleared under the lock markDirty takes, so marks
                  // made after this point are kept for the next pass.
                  synchronized (this.repaintLock) {
                     x = this.dirtyX;
                     y = this.dirtyY;
                     width = this.dirtyWidth;
                     height = this.dirtyHeight;
                     this.dirtyHeight = 0;
                     this.dirtyWidth = 0;
                     this.dirtyY = 0;
                     this.dirtyX = 0;
                  }

                  if (width > 0 && height > 0) {

                     this.repaint(x, y, width, height);

                  }

               } else {

                  // repaint everything
                  this.repaint();

               }

               // Blocks until the requested repaint has been painted.
               this.serviceRepaints();

            }

            // abort rendering loop if there are pending events
            if (this.eventQueue != null && this.eventQueue.size() != 0) {

               continue;

            }

            // lock rendering resources
            synchronized (this.repaintLock) {

               try {

                  // if the dirty area has bounds
                  if (this.dirtyX != 0 || this.dirtyY != 0 || this.dirtyWidth != 0 || this.dirtyHeight != 0) {

                     // dirty area pending: do not wait

                     // if the key is repeated
                  } else if (this.keyRepeat) {

                     this.repaintLock.wait(30);

                     // if the screen should be repainted soon
                  } else if (this.repaintSoon) {

                     // repaintSoon is not cleared here. It stays set until clearRepaintSoon, so
                     // the loop keeps polling every 300 ms.
                     this.repaintLock.wait(300);

                     // if the screen indicates a full repaint and repaintNow
                  } else if (this.repaintNow && this.wantsFullRepaint) {

                     // repaintNow is consumed only when wantsFullRepaint is also set.
                     this.repaintNow = false;

                     this.repaintLock.wait(500);

                     this.repaintBounds();

                     // if a repaint was requested after 1/2 second
                  } else if (this.repaintAfterWait) {

                     this.repaintLock.wait(500);
                     this.repaintAfterWait = false;

                     // repaint the footer (0, height - footerHeight), width,
                     // footerHeight
                     this.markDirty(0, this.clipRect.height - UiPainter.footerHeight, this.clipRect.width, UiPainter.footerHeight);

                     // if the app is asked to repaint after a long delay
                  } else if (this.repaintAfterLong) {

                     this.repaintLock.wait(2000);
                     this.repaintAfterLong = false;

                     this.repaintBounds();

                     // if the app is asked to repaint sometime later
                  } else if (this.repaintLater) {

                     this.repaintLock.wait(2000);
                     this.repaintLater = false;

                     // repaint the footer (0, height - footerHeight), width,
                     // footerHeight
                     this.markDirty(0, this.clipRect.height - UiPainter.footerHeight, this.clipRect.width, UiPainter.footerHeight);

                  } else {

                     // wait for repaint lock indefinitely (wake up happens on
                     // event)
                     this.repaintLock.wait();

                  }
               } catch (InterruptedException ex) {

               }
            }

         } catch (Throwable unhandled) {

         }

      }

   }

   public final void markDirty(int x, int y, int width, int height) {

      Rect union;

      // The union is clipped to the screen. A null result leaves the dirty area as it was, but the
      // loop is still woken.
      synchronized (this.repaintLock) {

         if ((union = MiscUtils.unionClipped(new Rect(this.dirtyX, this.dirtyY, this.dirtyWidth, this.dirtyHeight), new Rect(x, y, width, height), this.clipRect)) != null) {

            this.dirtyX = union.x;
            this.dirtyY = union.y;
            this.dirtyWidth = union.width;
            this.dirtyHeight = union.height;

         }

      }

      this.wakeUpLoop();

   }

   public final void waitUntilSized() {

      synchronized (this.paintLock) {

         try {

            // Waits until the first paint has run. An interrupt ends the wait even if the size is
            // still unknown.
            while (!this.sized) {

               this.paintLock.wait(); // notified by paint.

            }

         } catch (final InterruptedException e) {

         }

      }

   }

   protected final void sizeChanged(final int width, final int height) {

      // Acts only when a width is already known and the width changed, so a height-only change is
      // ignored. currentWidget must be set at that point.
      if (this.clipRect.width > 0 && this.clipRect.width != width) {

         this.clipRect.width = width;
         this.clipRect.height = height;
         this.currentWidget.updateBounds();

      }

   }

}
