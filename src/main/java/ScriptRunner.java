/*
 * Loads a binary script of commands into a linked list and runs them by id. Callers push four-byte
 * ids onto a small stack, and execute pops each id and dispatches every loaded command whose id
 * matches it. Dispatch maps each opcode to a game action: placing, spawning or steering units,
 * moving the view, showing dialog or tip text, adding markers, or setting resources and upgrades.
 * Commands whose id has a top byte below 50 are released after their first run, while the rest
 * stay and can run again. reset releases the loaded commands and clears the stack and the three
 * ten-slot arrays.
 */
import java.io.DataInputStream;

public final class ScriptRunner {

   private static ScriptRunner instance = null;
   /**
    * Head node that holds no command; loaded commands hang off its next chain in file order, and
    * its opcode counts how many were appended.
    */
   private Command commandList = null;
   /**
    * Stack of packed ids; stackTop is the index of the top entry and -1 when empty.
    */
   private int[] stack;
   private int stackTop = -1;
   public int[] values = new int[10];
   public int[] counts = new int[10];
   public byte[] flags = new byte[10];

   private ScriptRunner() {
      this.stack = new int[60];
      this.commandList = new Command(0, (byte)0, (byte)0, (byte)0, "");
   }

   public final void reset() {
      // next is read before release so the walk can go on past the node just released.
      Command current = this.commandList.next;
      while(current != null) {
         Command released = current;
         current = current.next;
         released.release();
      }

      this.stackTop = -1;

      for(int i = 0; i < 10; ++i) {
         this.values[i] = 0;
         this.counts[i] = 0;
         this.flags[i] = 0;
      }

   }

   private int packBytes(byte high, byte midHigh, byte midLow, byte low) {
      // Each byte is masked to 0-255 so a negative byte does not sign-extend over the higher
      // bytes; (1, 0, 0, 5) packs to 0x01000005.
      return (high & 255) << 24 | (midHigh & 255) << 16 | (midLow & 255) << 8 | low & 255;
   }

   private boolean isFull() {
      // With the limit at index 20 the stack holds at most 21 ids.
      return this.stackTop >= 20;
   }

   private boolean isEmpty() {
      return this.stackTop == -1;
   }

   private int pop() {
      if(this.isEmpty()) {
         System.out.println("Error: Pop out of top");
         return -1;
      } else {
         return this.stack[this.stackTop--];
      }
   }

   public final void push(byte high, byte midHigh, byte midLow, byte low) {
      if(this.isFull()) {
         // A push onto a full stack is dropped, with only a printed message.
         System.err.println("PushError: FULL");
      } else {
         this.stack[++this.stackTop] = this.packBytes(high, midHigh, midLow, low);
      }
   }

   public static final ScriptRunner getInstance() {
      // The first call builds the runner; later calls return it with its loaded script.
      return instance == null?(instance = new ScriptRunner()):instance;
   }

   public final void execute() {
      // Ids run last-pushed first. For each id the whole list is scanned, so every command with
      // that id runs, in file order.
      while(!this.isEmpty()) {
         int id = this.pop();

         Command current = this.commandList.next;
         while(current != null) {
            if(id == current.packed) {
               Command matched = current;
               // The walk moves on before dispatch because dispatch may release the matched
               // command.
               current = current.next;
               this.dispatchCommand(matched);
            } else {
               current = current.next;
            }
         }
      }

      System.gc();
   }

   public final void dispatchCommand(Command command) {
      // opcode is a signed byte, so a file value above 127 is negative and the command is skipped
      // with no release. Only 102, 103, 106, 111, 113, 116, 117, 120 and 123 map to actions; any
      // other non-negative opcode does nothing but can still be released below.
      if(command.opcode >= 0) {
         if(command.opcode != 107 && command.opcode == 106) {
            this.placeUnit(command);
         } else if(command.opcode != 108 && command.opcode == 102) {
            this.showDialog(command);
         } else if(command.opcode == 103) {
            this.createUnit(command);
         } else if(command.opcode != 104 && command.opcode != 105) {
            if(command.opcode == 123) {
               this.setBehaviour(command);
            } else if(command.opcode != 109 && command.opcode != 110) {
               if(command.opcode == 111) {
                  this.moveView(command);
               } else if(command.opcode != 115 && command.opcode != 112) {
                  if(command.opcode == 113) {
                     this.addMarker(command);
                  } else if(command.opcode != 114 && command.opcode != 113) {
                     if(command.opcode == 117) {
                        this.setGoldAndWood(command);
                     } else if(command.opcode == 120) {
                        this.setUpgradeLevels(command);
                     } else if(command.opcode == 116) {
                        this.showTip(command);
                     }
                  }
               }
            }
         }

         // commands whose id has a top byte below 50 run only once
         if(command.packed >>> 24 < 50) {
            // The unsigned shift reads the top byte as 0-255: id 0x31000005 gives 49 and is
            // released, 0x32000005 gives 50 and stays.
            command.release();
         }

      }
   }

   private void moveView(Command command) {
      // arg1 and arg2 are passed straight through as the view position.
      GameMain.map.setViewPosition(command.arg1, command.arg2);
   }

   private void showDialog(Command command) {
      Panel panel = new Panel(42, 176, 130, 35, 16777215, 0, 0, 0);
      // arg1 indexes the speaking unit; its portrait is used if it has one, otherwise a head image
      // chosen by whether its teamIndex is 0.
      TextRenderer.cornerImage = Unit.units[command.arg1].portrait;
      if(TextRenderer.cornerImage == null) {
         if(Unit.units[command.arg1].teamIndex == 0) {
            TextRenderer.panelImage = Unit.headPlayer;
         } else {
            TextRenderer.panelImage = Unit.headEnemy;
         }
      }

      GameMain.dialog.drawText(panel, command.text, 2);
      // Both images are cleared so later text drawing does not reuse them.
      TextRenderer.panelImage = null;
      TextRenderer.cornerImage = null;
   }

   private void showTip(Command command) {
      GameCanvas.bufferGraphics.setColor(1, 3, 18);
      GameCanvas.bufferGraphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
      Panel panel = new Panel(10, 40, 160, 150, 16777215, 0, 0, 0);
      GameMain.uiSprites.play(1, true);
      GameCanvas.bufferGraphics.setColor(165, 142, 16);
      GameMain.uiSprites.draw(GameCanvas.bufferGraphics, 41, 6);
      GameCanvas.bufferGraphics.drawString("Tip", 54, 8, 0);
      GameMain.uiSprites.play(3, true);
      GameMain.uiSprites.draw(GameCanvas.bufferGraphics, 2, 30);
      // The backdrop, title and icon reach the screen before drawText writes the tip text.
      GameMain.canvas.flushFrame();
      GameMain.dialog.drawText(panel, command.text, 1);
   }

   private void setUpgradeLevels(Command command) {
      // The text field holds the upgrade index; non-numeric text throws NumberFormatException,
      // which is not caught here.
      int index = Integer.parseInt(command.text);
      Unit.attackUpgrades[index] = command.arg1;
      Unit.defenceUpgrades[index] = command.arg2;
   }

   private void setGoldAndWood(Command command) {
      // The bytes are read unsigned and scaled by 10, so each amount is 0 to 2550; byte -56 reads
      // as 200 and sets 2000.
      GameMain.gold = (command.arg1 & 255) * 10;
      GameMain.wood = (command.arg2 & 255) * 10;
   }

   private void addMarker(Command command) {
      // Takes the first slot holding -1; if none is free, slot 0 is overwritten.
      int slot = 0;

      for(int i = 0; i < 10; ++i) {
         if(GameMain.markers[i] == -1) {
            slot = i;
            break;
         }
      }

      // The position is packed as arg1 * 1000 + arg2, so 12 and 7 store 12007.
      GameMain.markers[slot] = command.arg1 * 1000 + command.arg2;
   }

   public final void setBehaviour(Command command) {
      // arg1 is the behaviour value and arg2 the unit index.
      byte behaviour = command.arg1;
      Unit unit = Unit.units[command.arg2];
      unit.behaviour = behaviour;
      // The behaviours above 3 walk home, so the tile position is copied into homeX and homeY.
      if(unit.behaviour > 3) {
         unit.homeX = unit.tileX;
         unit.homeY = unit.tileY;
      }
   }

   public final void placeUnit(Command command) {
      // The text field holds the unit index, and arg1, arg2 are the wanted tile.
      Unit unit = Unit.units[Integer.parseInt(command.text)];
      int targetX = command.arg1;
      int targetY = command.arg2;
      if(!TileMap.isAreaFree(command.arg1, command.arg2, unit.size, unit.halfSize)) {
         System.out.println("CreateUnit ID[" + unit.slot + "] Field at " + command.arg1 + "," + command.arg2);
         boolean found = false;

         // look right, left, below and above the spot with a growing range
         for(int radius = 1; radius < 5 && !found; ++radius) {
            // Scans from just past the unit's width, so size 2 at x 10 with radius 1 tests x 11 +
            // 1 = 12 and 13.
            for(int x = command.arg1 + unit.size; x <= command.arg1 + unit.size + radius; ++x) {
               if(TileMap.isAreaFree(x, command.arg2, unit.size, unit.halfSize)) {
                  found = true;
                  targetX = x;
                  targetY = command.arg2;
                  break;
               }
            }

            if(!found) {
               // At radius 1 and x 10 this tests 9 and 10, the second being the spot already found
               // blocked.
               for(int x = command.arg1 - radius; x <= command.arg1; ++x) {
                  if(TileMap.isAreaFree(x, command.arg2, unit.size, unit.halfSize)) {
                     found = true;
                     targetX = x;
                     targetY = command.arg2;
                     break;
                  }
               }
            }

            if(!found) {
               for(int y = command.arg2; y <= command.arg2 + radius; ++y) {
                  if(TileMap.isAreaFree(command.arg1, y, unit.size, unit.halfSize)) {
                     found = true;
                     targetX = command.arg1;
                     targetY = y;
                     break;
                  }
               }
            }

            if(!found) {
               // Shifted up by halfSize: y 20, halfSize 1 and radius 1 test 18 and 19.
               for(int y = command.arg2 - radius - unit.halfSize; y <= command.arg2 - unit.halfSize; ++y) {
                  if(TileMap.isAreaFree(command.arg1, y, unit.size, unit.halfSize)) {
                     found = true;
                     targetX = command.arg1;
                     targetY = y;
                     break;
                  }
               }
            }
         }

         if(found) {
            System.out.println("ReMove Unit[" + unit.slot + "] to " + targetX + "," + targetY);
         } else {
            System.out.println("UnitSetPos Field.");
            // With no free spot within radius 4, the unit is placed at -100, -100.
            targetX = -100;
            targetY = -100;
         }
      }

      unit.setPosition(targetX, targetY);
   }

   public final void createUnit(Command command) {
      // arg1 and arg2 are passed as the first two arguments and the text, parsed as an int, as the
      // third.
      GameMain.spawner.spawn(command.arg1, command.arg2, Integer.parseInt(command.text));
   }

   public final void loadScript(String path) {
      System.out.println("ScriptRunner LoadScript:" + path);
      int id = 0;
      DataInputStream stream = null;

      try {
         // Format: a marker byte, where 253 ends, 254 is followed by an int id, and any other
         // value starts a command of opcode, arg1, arg2 bytes, a short length and that many bytes
         // of UTF-8 text.
         stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         int marker = 0;

         // 253 ends the script, 254 sets the id of the commands that follow
         while(marker != 253) {
            if((marker = stream.readByte() & 255) == 253) {
               break;
            }

            if(marker == 254) {
               // Commands read before the first 254 marker get id 0.
               id = stream.readInt();
            } else {
               // The marker byte that started this command has been consumed and is not kept.
               byte opcode = stream.readByte();
               byte arg1 = stream.readByte();
               byte arg2 = stream.readByte();
               short length = stream.readShort();
               byte[] bytes = new byte[length];

               for(int i = 0; i < length; ++i) {
                  bytes[i] = stream.readByte();
               }

               String text = new String(bytes, "UTF-8");
               Command command = new Command(id, opcode, arg1, arg2, text);
               Command tail = this.commandList;
               ++this.commandList.opcode;

               // Walking to the tail on each append keeps commands in file order.
               while(tail.next != null) {
                  tail = tail.next;
               }

               tail.next = command;
               command.prev = tail;
            }
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
         // A script with no end marker, or a failed read, ends here; its stream is closed too.
         try { stream.close(); } catch (Exception closeError) { ; }
      }

   }
}
