/*
 * Runs a turn-based strategy game on a MIDP canvas. The title loop in run leads to playLevels,
 * which loads each level's sprites, map, units and script, then alternates a player phase and an
 * enemy turn until the level is won or lost or the player quits. Game state lives in static fields
 * shared by every method. Units sit in Unit.units, and the loops here cover slots 0 to 34; a
 * unit's slot number is also written into the tile map, so TileMap.getTileType gives a slot index
 * for an occupied tile and a negative terrain code otherwise. Each animation is a frame loop of
 * startFrameTimer, drawing into GameCanvas.bufferGraphics, flushFrame and waitFrame, and most of
 * these loops are capped by resetFrame and frameLimitReached. Progress, the saved game and a
 * purchase level are kept in record stores; saveGame and loadGame share one fixed byte layout.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Owns the game thread: run is its body and holds the title menu, and the constructor must run
 * first so that canvas and dialog exist. Everything else is reached from run through showMenu and
 * playLevels, or is a static helper that reads the shared state.
 */
public final class GameMain implements Runnable {

    /**
     * Singleton canvas of 240 × 320, created by the constructor; the static drawing helpers draw
     * through GameCanvas.bufferGraphics and present each frame with flushFrame on this object.
     */
    public static GameCanvas canvas;
    /**
     * Draws text into Panel regions for the help screen, briefings, cutscenes and objectives; it
     * is created together with the canvas in the constructor.
     */
    public static TextRenderer dialog            = null;
    /**
     * Created once in loadAssets and reused for every level; loadMap(level) refills it, and
     * clearResources releases its data after a level ends.
     */
    public static TileMap map                    = null;
    /**
     * Command, skill and status icons. loadAssets tests this field against null to decide whether
     * to create all the shared sprites, the map, the spawner and the script runner, so these are
     * created together and only once.
     */
    public static Sprite    iconSprites          = null;
    public static Sprite    interfaceSprites     = null;
    public static Sprite    uiSprites            = null;
    /**
     * effectSprites and effectSprites2 use the same sprite set but are separate objects, so
     * castResurrection and summonHeal can run two of its animations at the same time.
     */
    public static Sprite    effectSprites        = null;
    public static Sprite    effectSprites2       = null;
    public static Sprite    effectSprites3       = null;
    /**
     * Frame set 0 is played above a unit harvesting gold and set 1 above one harvesting wood.
     */
    public static Sprite    harvestSprites       = null;
    /**
     * Frames 0 to 9 are the digits drawn by drawNumber and drawTwoDigit; drawHud also uses frame
     * 15 for the top resource bar and frame 10 for the icon beside the ready-unit count.
     */
    public static Sprite    resourceSprites      = null;
    /**
     * Targeting animation: performMeleeAttack plays set 1 before the blow and returns to set 0
     * afterwards.
     */
    public static Sprite    arraySprites         = null;
    /**
     * Turn banner: runTurnAnimation plays set 0 for the player's turn and set 1 for the enemy's.
     */
    public static Sprite    turnSprites          = null;
    /**
     * Drawn by runEnemyTurn while an enemy unit acts on a tile the player has not revealed.
     */
    public static Sprite    loadingSprites       = null;
    /**
     * Level script runner. playLevels resets it, loads the level's script file, then pushes an
     * event code with the turn number and calls execute at level start and around each phase.
     */
    public static ScriptRunner loader            = null;
    /**
     * Unit factory. loadAssets creates it on the first level, loadGame creates it if it is still
     * null, and loadGame uses spawn to refill saved slots.
     */
    public static Unit      spawner          = null;

    /** Identifies the difficulty level */
    public static byte difficulty                = 1;
    /** Map markers, each stored as x * 1000 + y; negative when unused */
    public static int markers[]                  = new int[10];
    /** Frames counted since the last reset */
    private static int frameCounter                = 0;
    /** Frames an animation wait may take before it gives up */
    private static int frameLimit            = 30;

    /** Items of the main menu */
    public static final String mainMenuItems[]   = {"New game", "Continue", "Help", "Authors", "Output"};

    /** Items of the in-game menu */
    public static final String gameMenuItems[]   = {"In Game", "Save", "Assignments", "Sound", "In Menu"};

    /** Difficulty choices */
    public static final String difficultyItems[] = {"Easy", "Moderate", "Difficult", "", ""};

    /** Campaign part choices */
    public static final String partItems[]       = {"Part 1", "Part 2", "Part 3", "Part 4", "Last"};

    /** Used to render the front face of the title */
    public static Image        coverImage         = null;

    /** Vertical positions of the menu panel while it slides in and out */
    public static final int[] menuYOffsets       = new int[]{-174, -52, 53, 50, 51, 52, 53, 52, 53};

    /** Set when the title music and units have to be reset before showing the main menu */
    public static boolean      firstRun          = true;

    /** Set when the current level has been won */
    private boolean            victory           = false;
    /** Set when the current level has been lost */
    private boolean            defeat            = false;

    /** This displays "Victory!" and "Failure!" for the games end in victory and failure respectively. */
    public static final String resultTexts[]     = {"Victory!", "Failure!", "Continue", "In Menu"};

    /** Labels shown for the command and skill icons */
    public static String skillNames[]            = {"Mana +", "Armor", "Attack", "Def.", "Skills",
                                                             "", "", "Sheng", "Resurrection",
                                                             "Shield", "Help", "Buy",
                                                             "Get", "Improve", "Leveling",
                                                             "", "", "", "Weapons",
                                                             "Armours", "Buy blood",  "Buy demons", "Of the book",
                                                             "Shu - Min", "Shu - Chi", "Life +", "", "", "", "Treat", "Thunder"};

    /** Per-level multiplier of the heal given by the first skill */
    public static final int healFactors[]       = { 1, 1, 2, 2, 3, 3, 3, 3, 3 };

    /** Per-level armor bonus of the armor skill; zero keeps the skill locked */
    public static final int armorBonuses[]          = { 0, 0, 1, 1, 2, 2, 2, 3, 3 };

    /** Per-level flag that unlocks the resurrection skill */
    public static final int resurrectionUnlocked[]  = { 0, 0, 0, 0, 0, 0, 1, 1, 1 };

    /**
     * Last tile on which the player confirmed a move. controlUnit compares the new position with
     * it to choose between a small view adjustment and recentring.
     */
    private static int lastX                        = 0;
    private static int lastY             = 0;

    /** Color palette of the minimap */
    public static final int[] palette            = {0, 2855454, 11562515, 9736827, 2696223, 10378027, 2303772,
                                                             6908486, 14938609, 6189435, 10005687, 3686982};

    /** Minimap color index per tile for levels below 5 */
    public static final int[] terrainPalette1    = {1, 1, 2, 2, 1, 3, 3, 3, 1, 1, 2, 2, 1, 1, 1, 1, 1, 2, 2, 1,
                                                             1, 1, 1, 1, 1, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
                                                             4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3};

    /** Minimap color index per tile for levels above 5 */
    public static final int[] terrainPalette2    = {5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 8,
                                                             8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 6, 6, 6,
                                                             6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 7,
                                                             8, 8};

    /** Minimap color index per tile for level 5 */
    public static final int[] terrainPalette3    = {9, 9, 10, 10, 9, 9, 9, 9, 11, 11, 11, 11, 10, 10, 9, 9, 10,
                                                             10, 9, 9, 9, 9, 11, 11, 11, 11, 10, 10};

    /**
     * Top of the command row, set on each drawHud call to screen height + offsetY - 63, for
     * example 257 with height 320 and offset 0. playerAction, buyUpgrades and chooseSkill place
     * their icons and tooltips relative to it, so it is valid only after a drawHud call.
     */
    public static int hudY =0;
    /**
     * Level byte read from the purchase store. It stays at -99 until loadSmsLevel finds a stored
     * byte, and checkSmsPurchase compares it with level.
     */
    public static byte savedLevel                = -99;

    /**
     * X positions of the seven command slots: slot i of Unit.commands is drawn at columnX[i], and
     * the cursor and the tooltip use the same entry; the upgrade and skill menus reuse the first
     * columns.
     */
    public static final int[] columnX            = {3, 26, 49, 72, 95, 118, 153};
    /**
     * Chooses between the player and enemy head images in drawHud when the selected unit has no
     * portrait.
     */
    public static boolean isPlayerTurn           = true;
    /**
     * Index 0–6 into Unit.commands of the highlighted command, or -1 for none; drawHud draws the
     * cursor only when it is not -1.
     */
    public static int selectedCommand                = -1;
    /**
     * Slot of the unit being targeted, or -1 for none. For enemies chooseTarget and moveToTarget
     * set it; during the player's target pick, selectNextUnit and selectPreviousUnit step it
     * through the marked units.
     */
    public static int targetIndex                = -1;
    /**
     * Slot of the acting unit, or -1 when no ready unit was found; drawHud reads its unit only
     * when it is 0 or more.
     */
    public static int selectedUnit                = -1;
    /**
     * Turns finished in the current level. It is stored in one byte of save record 1 and sent to
     * the script with every phase event.
     */
    public static int turnCount                 = 0;

    /**
     * Set on by run before the title music is chosen, and toggled by the sound item of the in-game
     * menu.
     */
    public static boolean soundOn                = false;
    /**
     * Ends runPlayerPhase and playLevels. It is set by the last item of the in-game menu and by a
     * defeat.
     */
    public static boolean gameOver               = false;

    /**
     * Current level, 0 to 8. It is -1 on the title screen, and playLevels increments it before
     * loading, so -1 leads to level 0.
     */
    public static int level                         = 0;
    /**
     * Harvesting caps it at 999, which drawNumber fills into its last three digit places.
     */
    public static int gold                       = 0;     // Gold resource count
    public static int wood                       = 0;     // Wood resource count
    /**
     * Recounted once per level in playLevels and shown in the top bar by drawTwoDigit.
     */
    public static int unitCount                    = 0;     // Player unit count
    /**
     * Reset at the start of each player phase to unitCount minus the units that are not ready, and
     * decreased as units act.
     */
    public static int ownedCount             = 0;     // Player units that can still act this turn
    /**
     * Enables command 0, a heal of 150. Using it clears this flag, and saveGame packs it with
     * demonsAvailable into byte 9 of record 1.
     */
    public static boolean bloodAvailable         = true;
    /**
     * Enables command 1, which adds 200 mana. Using it clears this flag, and it is saved together
     * with bloodAvailable.
     */
    public static boolean demonsAvailable        = true;

    /**
     * Starts a new capped wait. The animation loops call it just before their loop so that
     * frameLimitReached counts from zero.
     */
    public final static void resetFrame() {
        frameCounter = 0;
    }

    /**
     * Counts one frame per call and reports whether the wait is over. With frameLimit at 30, the
     * 31st call after resetFrame returns true, so a loop written as while (!done &&
     * !frameLimitReached()) draws at most 30 frames even if its animation never finishes.
     */
    public final static boolean frameLimitReached() {
        frameCounter++;

        if (frameCounter > frameLimit) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the 240 × 320 canvas, makes it the current display and creates the text renderer
     * that all dialogue uses; run depends on both.
     */
    public GameMain(Display display) {
        canvas = GameCanvas.getInstance(240, 320, 0, 0);
        display.setCurrent(canvas);
        dialog = new TextRenderer(canvas);
    }

    /**
     * Draws the shared header bar (uiSprites set 1) with a title and the frame (set 3) on a dark
     * screen, shows it and blocks until a key is pressed. uiSprites must already exist; run only
     * gets here after showMenu has loaded it.
     */
    public final static void showAuthors(){
        GameCanvas.bufferGraphics.setColor(0x010312);
        GameCanvas.bufferGraphics.fillRect(0,0,GameCanvas.width,GameCanvas.height);
        uiSprites.play(1, true);
        GameCanvas.bufferGraphics.setColor(0xA58E10);
        uiSprites.draw(GameCanvas.bufferGraphics, 41, 6);
        GameCanvas.bufferGraphics.drawString("Authors", 54, 8, 0);
        uiSprites.play(3, true);
        uiSprites.draw(GameCanvas.bufferGraphics, 2, 30);
        canvas.flushFrame();
        canvas.waitForKeyPress();
    }

    /**
     * Same header and frame as showAuthors, followed by four texts drawn one after another into
     * the same panel. The panel area is filled black between texts so that each starts on an empty
     * area.
     */
    public final static void showHelp(){
        GameCanvas.bufferGraphics.setColor(0x010312);
        GameCanvas.bufferGraphics.fillRect(0,0,GameCanvas.width,GameCanvas.height);
        uiSprites.play(1, true);
        GameCanvas.bufferGraphics.setColor(0xA58E10);
        uiSprites.draw(GameCanvas.bufferGraphics, 41, 6);
        GameCanvas.bufferGraphics.drawString("Help", 54, 8, 0);
        uiSprites.play(3, true);                                      
        uiSprites.draw(GameCanvas.bufferGraphics, 2, 30);

        // The panel covers 205 × 230 pixels from (10, 40), the same rectangle that is cleared
        // between texts.
        Panel infoPanel = new Panel(10,40,205,230,0xFFFFFF,0x000,0,0);
        dialog.drawText(infoPanel,"Translator: Alex Sample                                   year 2010 ",3);
        GameCanvas.bufferGraphics.setColor(0);
        GameCanvas.bufferGraphics.fillRect(10,40,205,230);
        dialog.drawText(infoPanel,"Movementt: | 2, 4, 6, 8 - to move, 5 - choice. | # - On / Off status | health | * - Map | OR: | Joystick." ,3);
         GameCanvas.bufferGraphics.setColor(0);
        GameCanvas.bufferGraphics.fillRect(10,40,205,230);
        dialog.drawText(infoPanel,"Infantrymen can mine gold and timber. When you make 100 gold and wood, you can create new units" ,3);
         GameCanvas.bufferGraphics.setColor(0);
        GameCanvas.bufferGraphics.fillRect(10,40,205,230);
        dialog.drawText(infoPanel,"The level of increase to two, if you collect 150 gold and 200 wood, the level will increase to three, if you collect 300 gold and 200 wood." ,3);
       

        canvas.flushFrame();
        canvas.waitForKeyPress();
    }

    /**
     * Shows menu type 0 (main), 1 (in-game), 2 (difficulty) or 3 (campaign part) and returns the
     * highlighted index when the right soft key ends it, or -1 when the left soft key does. Types
     * 0, 2 and 3 draw the cover image and slide the panel in and out; type 1 is drawn over the
     * current game screen, higher up and without sliding.
     */
    public final int showMenu(int menuType) {
        // Sprite animation drawn as the menu panel background
        int cityFrame       = 0;

        // The cover is loaded on each call that needs it, because it is set to null when the menu
        // closes.
        if ((menuType == 0) || (menuType == 2) || (menuType == 3)) {
            try {
                if (coverImage == null) {
                    coverImage = Image.createImage("/cover.png");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Frame set 4 is the sliding panel; for these types the menu body is drawn with it
            // afterwards, while the in-game menu keeps set 0.
            cityFrame = 4;

            GameCanvas.bufferGraphics.drawImage(coverImage,0, 0,0);
            canvas.flushFrame();
            // Starts a frame timer before the one-second hold, so the cover stays alone on screen
            // before the panel slides in.
            GameCanvas.startFrameTimer();

            GameCanvas.waitMillis(1000);
        }

        // The array of strings pointer to by the menuItems variable dictate what items are displayed
        String items[] = mainMenuItems;

        // Clear the key states in order to make sure no extraneous data is read
        GameCanvas.latchKeyStates();

        // Load the UI Sprites if they have not yet been loaded
        if (uiSprites == null) uiSprites = new Sprite("ui");

        // Index of the highlighted item
        int selection    = 0;

        // Top of the menu panel
        int top_y           = 46;

        // The in-game menu sits 36 pixels higher, with its top at 10 instead of 46.
        if (menuType == 1) {
            top_y   = 10;
            items   = gameMenuItems;
        } else if (menuType == 2) {
            items       = difficultyItems;
        } else if (menuType  ==3) {
            items       = partItems;
        }

        // The slide-in runs nine steps. In each step the dark fill's top comes from menuYOffsets
        // and the panel sprite advances one frame, so the fill and the sprite move together.
        if ((menuType == 0) || (menuType == 2) || (menuType == 3)) {
            // Slide the menu panel in
            uiSprites.play(4, true);

            for (int i = 0; i < 9; i++) {
                GameCanvas.startFrameTimer();

                GameCanvas.bufferGraphics.drawImage(coverImage,0, 0,0);
                GameCanvas.bufferGraphics.setColor(0x010312);
                GameCanvas.bufferGraphics.fillRect(21, menuYOffsets[i], 190, 220);
                uiSprites.draw(GameCanvas.bufferGraphics, 20, top_y);

                canvas.flushFrame();

                uiSprites.advance();

                GameCanvas.waitFrame();
            }

            GameCanvas.bufferGraphics.drawImage(coverImage,0, 0,0);
        }

        // Remember the final frame of the slide-in animation
        short ptr           = uiSprites.getFrame();

        // Highest item that may be chosen
        int maxItemIndex = 100;

        // The difficulty menu offers only its first three items, since the last two entries of
        // difficultyItems are empty.
        if (menuType == 2) {
            maxItemIndex = 2;
        }

        // Only the parts already reached may be chosen
        if (menuType == 3) {
            // Passing -1 never beats a stored level, so saveBestLevel only reads the best finished
            // level. Half of it, rounded down, is the last selectable part: a best of 5 allows
            // parts 0 to 2, and an empty store gives 0, so only the first part can be chosen.
            maxItemIndex = (saveBestLevel((byte) -1) / 2);
        }

        // Runs until either soft key is down. Each frame redraws the panel, the cursor and the
        // five rows, then applies up and down.
        while(!GameCanvas.isRightSoftKeyPressed() && !GameCanvas.isLeftSoftKeyPressed()) {
            GameCanvas.startFrameTimer();
            GameCanvas.latchKeyStates();

            GameCanvas.bufferGraphics.setColor(0x010312);
            GameCanvas.bufferGraphics.fillRect(21, top_y + 1 , 190, 220);

            uiSprites.play(cityFrame, true);
            uiSprites.setFrame(ptr);
            uiSprites.draw(GameCanvas.bufferGraphics, 20, top_y);

            // Draw the cursor in the position of the selected item.
            uiSprites.play(2, true);
            // Rows are 38 pixels apart, starting 21 pixels below the top, and the cursor is drawn
            // at top + 21 + 38 × selection. For example, selection 2 with top 46 puts the cursor
            // at y 143, next to that row's text at y 145.
            uiSprites.draw(GameCanvas.bufferGraphics, 54, top_y + 6 + selection * 38 + 15);

            int y = 21;
            uiSprites.play(1, true);

            for(int i = 0; i < 5; i++) {
                uiSprites.draw(GameCanvas.bufferGraphics, 51, top_y + y);

                GameCanvas.bufferGraphics.setColor(0xA58E10);

                // The in-game menu's fourth item is the sound switch; its prefix changes with
                // soundOn.
                if ((i == 3) && (menuType == 1)) {
                    if (soundOn) {
                        GameCanvas.bufferGraphics.drawString("Off." + items[i], 70, top_y + y + 2, 0);
                    } else {
                        GameCanvas.bufferGraphics.drawString("Incl." + items[i], 70, top_y + y + 2, 0);
                    }
                } else {
                    // For the difficulty and part menus, rows above maxItemIndex are left blank.
                    if ((menuType == 3) || (menuType == 2)) {
                        if (maxItemIndex >= i) {
                            GameCanvas.bufferGraphics.drawString(items[i], 70, top_y + y + 2, 0);
                        }
                    } else {
                        GameCanvas.bufferGraphics.drawString(items[i], 70, top_y + y + 2, 0);
                    }
                }

                y += 38;
            }

            canvas.flushFrame();

            if(GameCanvas.isUpPressed()) selection--;

            if(GameCanvas.isDownPressed()) selection++;

            // The limit of the allowed rows is applied before the general 0–4 range, so the cursor
            // cannot rest on a blank row.
            if ((menuType == 3) || (menuType == 2)) {
                if (selection > maxItemIndex) selection = maxItemIndex;
            }

            if (selection < 0) selection = 0;
            if (selection > 4) selection = 4;

            GameCanvas.waitFrame();
        }

        // The slide-out replays panel frames 7 down to 0 with the matching offsets, then shows the
        // bare cover for one more frame.
        if ((menuType == 0) || (menuType == 2) || (menuType == 3)) {
            // Slide the menu panel out
            uiSprites.play(4, true);

            for (int i = 7; i >= 0; i--) {
                GameCanvas.startFrameTimer();

                GameCanvas.bufferGraphics.drawImage(coverImage,0, 0,0);
                GameCanvas.bufferGraphics.setColor(0x010312);
                GameCanvas.bufferGraphics.fillRect(21, menuYOffsets[i], 190, 220);

                uiSprites.setFrame(i);
                uiSprites.draw(GameCanvas.bufferGraphics, 20, top_y);
                canvas.flushFrame();

                GameCanvas.waitFrame();
            }

            GameCanvas.bufferGraphics.drawImage(coverImage,0, 0,0);
            canvas.flushFrame();
            GameCanvas.startFrameTimer();

            GameCanvas.waitFrame();
        }

        // Dropping the cover lets it be freed; the next menu of type 0, 2 or 3 loads it again.
        coverImage = null;

        // The soft key that ended the loop is still read as pressed here, and it decides whether
        // the highlight or -1 is returned.
        if (GameCanvas.isRightSoftKeyPressed()) {
            return selection;
        }

        return -1;
    }

    // Title menu loop
    public final void run() {
        try {
            // Sound starts on, so the first pass through firstRun loads and plays the title music.
            soundOn = true;

            boolean exitFlag = false;
            
            resetFrame();

            // Each pass resets level to -1 and clears gameOver before the title menu, so a
            // campaign that ended or was quit starts again from the menu.
            while (exitFlag == false) {
                level = -1;
                gameOver = false;

                // firstRun is true at start-up and is set again by playLevels, so units and the
                // title music are reset every time a game returns to the title.
                if (firstRun) {    
                    // Release the units and restart the title music
                    Unit.disposeAll();
                    GameCanvas.stopMusic();

                    if (soundOn) {
                        GameCanvas.loadMusic("/s1.bin");
                        GameCanvas.playMusic(1);
                    }

                    firstRun = false;
                }

                int menuResult = showMenu(0);

                // New game: part p becomes level 2p - 1 here, and playLevels adds 1 before
                // loading, so part 0 starts level 0 and part 4 starts level 8. Cancelling the part
                // menu gives -1 × 2 - 1 = -3, which fails the tests below and skips the game.
                if (menuResult == 0) {
                  level = (showMenu(3) * 2) - 1;

                  // Cancelling the difficulty menu returns -1, which makes difficulty 0, and the
                  // next test then skips playLevels.
                  if (level >= -1) difficulty = (byte) (1 + showMenu(2));
                  if ((level >= -1) && (difficulty > 0)) playLevels(false);
                } else if (menuResult == 1) {
                    // Continue: with reset true, playLevels reads the saved level and restores the
                    // saved units and state.
                    playLevels(true);
                } else if (menuResult == 2) {
                    showHelp();
                } else if (menuResult == 3) {
                    showAuthors();
                } else if (menuResult == 4) {
                    exitFlag = true;
                }
            }

            // Reached only after the exit item; it asks the static MIDlet instance to destroy
            // itself.
            WarIII.midletInstance.destroyApp(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } // catch
    }

    /**
     * Fills the loading bar status pixels wide from x 61, as a dark band with a lighter stripe
     * inside. Each call stops the music and then waits at least 200 ms in waitBriefly, so every
     * step of the bar costs time.
     */
    private void drawLoadingBar(int status) {
        GameCanvas.stopMusic();
        GameCanvas.startFrameTimer();
        GameCanvas.bufferGraphics.setColor(0,16,56);
        GameCanvas.bufferGraphics.fillRect(61,279,status,13);
        GameCanvas.bufferGraphics.setColor(16,80,96);
        GameCanvas.bufferGraphics.fillRect(61,282,status,3);
        canvas.flushFrame();
        waitBriefly();
    }

    /**
     * Drops the cached tile images, releases the map data and every unit, then collects garbage
     * and pauses. playLevels calls it after each victory or defeat; drawHud reloads the
     * tall-object images lazily when they are next needed.
     */
    public final void clearResources(){
        TileMap.hswordImage = null;
        TileMap.swordImage = null;
        TileMap.hwood1Image = null;
        TileMap.hwood2Image = null;
        TileMap.hwood3Image = null;
        TileMap.hwood4Image = null;

        TileMap.golderImage = null;
        TileMap.wooderImage = null;
        TileMap.shopImage = null;

        TileMap.zlImage = null;
        TileMap.ltImage = null;

        TileMap.house1Image = null;
        TileMap.house2Image = null;
        TileMap.house3Image = null;
        TileMap.house4Image = null;
        TileMap.house5Image = null;
        TileMap.house6Image = null;

        TileMap.hhouse1Image = null;
        TileMap.hhouse2Image  = null;
        TileMap.hhouse3Image  = null;

        TileMap.wood1Image  = null;
        TileMap.wood2Image  = null;
        TileMap.wood3Image  = null;
        TileMap.wood4Image  = null;
        TileMap.wood5Image  = null;
        TileMap.stone1Image  = null;
        TileMap.stone2Image  = null;

        map.releaseMapData();

        Unit.disposeAll();
        waitBriefly();
    }

    /**
     * Shows the loading screen with the level's title frame and creates the shared sprites, map,
     * spawner and script runner on the first call only. It then steps the bar and finally loads
     * the map for level. The map load comes after the try block, so it runs even if creating a
     * sprite or image threw.
     */
    private void loadAssets() {
        try {
            Image loadImg        = Image.createImage("/loading.png");
            Sprite loadIndicator = new Sprite("words");

            GameCanvas.bufferGraphics.drawImage(loadImg,0, 0, 0);
            // The frame set of the title sprite is chosen by the level number.
            loadIndicator.play(level, true);
            loadIndicator.draw(GameCanvas.bufferGraphics,180,180);
            loadIndicator.advance();
            canvas.flushFrame();
            drawLoadingBar(0);

            // Sprites and map are loaded only once
            if (iconSprites == null) {
                // Widths between the loads only show progress and are not tied to the size of what
                // is loaded.
                iconSprites       = new Sprite("icons");
                loadingSprites    = new Sprite("loading1");
                drawLoadingBar(10);
                interfaceSprites  = new Sprite("interface");
                drawLoadingBar(25);
                resourceSprites   = new Sprite("ziyuan");
                drawLoadingBar(40);
                effectSprites     = new Sprite("effect");
                drawLoadingBar(55);
                effectSprites2    = new Sprite("effect");
                drawLoadingBar(65);
                effectSprites3    = new Sprite("effect1");

                drawLoadingBar(80);

                arraySprites      = new Sprite("array");
                harvestSprites = new Sprite("caiji");
                drawLoadingBar(90);

                turnSprites       = new Sprite("turn");

                map               = new TileMap(240, 320);

                spawner = Unit.getInstance(canvas);

                loader = ScriptRunner.getInstance();
            }

            // Resets the overlay state that controlUnit sets to 1 while a unit is being moved.
            TileMap.overlayState = 0;
            // These seven steps run on every level load, the first one included, and take at least
            // 1.4 s through waitBriefly.
            drawLoadingBar(10);
            drawLoadingBar(20);
            drawLoadingBar(30);
            drawLoadingBar(45);
            drawLoadingBar(50);
            drawLoadingBar(60);
            drawLoadingBar(90);
        } catch (Exception e) {
            e.printStackTrace();
        }

        map.loadMap(level);
    }

    /**
     * Draws value with up to four digit sprites 8 pixels apart, blanking leading zeros but always
     * drawing the ones digit. For 507 it draws 5, 0 and 7 in the second to fourth places; for 42
     * only 4 and 2 in the last two; for 0 a single 0 in the last place.
     */
    public final static void drawNumber(Graphics g, int x, int y, int value) {
        int dPlaces[]     = new int[]{1, 1, 1, 1};
        int dValues[]     = new int[]{0, 0, 0, 0};

        // Places 0, 1 and 3 hold the thousands, hundreds and tens; place 2 holds the ones and is
        // drawn last.
        dValues[0] = value / 1000;
        dValues[1] = (value - (dValues[0] * 1000)) / 100;
        dValues[2] = (value % 10);
        dValues[3] = ((value % 100) - dValues[2]) / 10;

        // Leading zeros are not drawn
        if (dValues[0] == 0) dPlaces[0] = 0;
        
        if ((dValues[1] == 0) && (dValues[0] == 0)) {
            dPlaces[1] = 0;
        }

        // The tens are blanked only when both higher digits are zero too, so the inner 0 of 507 is
        // still drawn.
        if ((dValues[3] == 0) && (dValues[0] == 0) && (dValues[1] == 0)) {
            dPlaces[3] = 0;
        }

        if (dPlaces[0] == 1) {
            resourceSprites.play(dValues[0], true);
            resourceSprites.draw(g, x, y);
        }

        x += 8;

        if (dPlaces[1] == 1) {
            resourceSprites.play(dValues[1], true);
            resourceSprites.draw(g, x, y);
        }

        x += 8;

        if (dPlaces[3] == 1) {
            resourceSprites.play(dValues[3], true);
            resourceSprites.draw(g, x, y);
        }

        x += 8;

        resourceSprites.play(dValues[2], true);
        resourceSprites.draw(g, x, y);
    }

    /**
     * Plays the post-victory dialogue of the current level. Levels without a scene only clear the
     * screen and draw the interface strip. Before each drawText call the speaker's portrait is put
     * into TextRenderer.cornerImage, and null gives a line with no portrait.
     */
    public final void showCutscene() {
        try {
            Image c0 = null;
            Image c1 = null;
            Image c2 = null;

            // The panel is 140 × 50 at (35, 165), above the interface strip drawn at the bottom.
            Panel infoPanel = new Panel(35,165,140,50,0xFFFFFF ,0,0,0);

            canvas.fillBackground(0);
            interfaceSprites.draw(GameCanvas.bufferGraphics,0,(GameCanvas.height + GameCanvas.offsetY));

            // Levels 0, 1, 3, 5 and 6 have no closing dialogue.
            if ((level == 0) || (level == 1)) {
            } else if (level == 2) {
                c1 = Image.createImage("/head_arthers.png");
                TextRenderer.cornerImage = Image.createImage("/head_jaina.png");
                dialog.drawText(infoPanel, "Jaina: After we killed this shaman in a black robe, I believe that the source" +
                "" +
                " of all these disasters in Andorale.", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Arthas: Forward!", 0);
            } else if (level == 3) {
            } else if (level == 4) {
                c1 = Image.createImage("/head_arthers.png");
                TextRenderer.cornerImage = Image.createImage("/head_paldin.png");
                dialog.drawText(infoPanel, "Uther: Knights are on the road for the past few days, they need a rest ..", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: Faster, Jaina, report it lost, we do not have any second!", 0);
            } else if (level == 5) {
            } else if (level == 6) {
            } else if (level == 7) {
                c1 = Image.createImage("/head_arthers.png");
                c2 = Image.createImage("/head_muradin.png");
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: Look, Muradin, it's our salvation.", 0);
                TextRenderer.cornerImage = c2;
                dialog.drawText(infoPanel, "Muradin: No, look - there is an inscription on the blade. This ancient" +
                " sorcery. This sword is cursed and I will not let you capture them, Arthas!", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: I want to save their people.", 0);
                TextRenderer.cornerImage = c2;
                dialog.drawText(infoPanel, "Muradin: ... come back with his men in Lordaeron.", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: I want to save their people.", 0);
                dialog.drawText(infoPanel, "Artes: Nobody will stop me on my journey of revenge, even you, my old friend.", 0);
                TextRenderer.cornerImage = c2;
                dialog.drawText(infoPanel, "Muradin: Ah! !", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: Muradin, your death will be significant. I will remember.", 0);
            } else if (level == 8) {
                c1 = Image.createImage("/head_arthers.png");
                TextRenderer.cornerImage = c0 = Image.createImage("/head_malganis.png");
                dialog.drawText(infoPanel, "Malganus: Now you know the price of their brothers in arms .. As the Lord" +
                " of Darkness - you strong .. you are very strong ...", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: You're wasting your time, I was only obeying his master.", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Malganus: Did you hear the voice of the Lord of Darkness .. darkness is" +
                " calling you ... The owner of the sword has unprecedented power and serves as the darkness ...", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Arthas: He said that it was my time for revenge.", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Malganus: What? It is not so good! No!", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: Last horror devil ... which will begin again", 0);
                // Null portraits mark the narration lines that close level 8.
                TextRenderer.cornerImage = null;
                dialog.drawText(infoPanel, "Voice of Arthas' sword, take his mind more ... Artes, losing the remnants" +
                " of reason, decided to return home - to Lordaeron", 0);
                dialog.drawText(infoPanel, "In Lorderon Palace, Prince Arthas - Death Knight dealt with his own father ... Next" +
                " goal - Daloran", 0);
                // Also clears the panel background image after the last scene.
                TextRenderer.panelImage = null;
            }

            // Reset so that text drawn later by other callers has no portrait.
            TextRenderer.cornerImage = null;
        } catch(Exception ex) {
            ex.printStackTrace();
        } // catch
    }

    /**
     * Plays the dialogue before a level in the panel at the bottom of the screen. playLevels calls
     * it only for a fresh level whose start event left turnCount at 0, and shows the objectives
     * right after it.
     */
    public final void showBriefing() {
        try {
            Image c0 = null, c1 = null, c2 = null;

            Panel infoPanel = new Panel(60,270,174,52,0xFFFFFF,0,0,0);

            canvas.fillBackground(0);
            interfaceSprites.draw(GameCanvas.bufferGraphics,0,(GameCanvas.height + GameCanvas.offsetY));

            if (level == 0) {
                c1 = Image.createImage("/head_arthers.png");
                // c0 keeps the second speaker's portrait while cornerImage is cleared for the
                // opening narration.
                TextRenderer.cornerImage = c0 = Image.createImage("/head_paldin.png");
                c2 = Image.createImage("/open.png");
                TextRenderer.cornerImage = null;
                // The opening narration is drawn over the panel image with no portrait; both are
                // swapped back before the first spoken line.
                TextRenderer.panelImage = c2;

                dialog.drawText(infoPanel, "Once in the north of Lordaeron, there was a mutiny, but there was still no" +
                " idea what evil lies ahead ...", 0);
                TextRenderer.panelImage = null;
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Uther: Welcome, Prince Arthas. We are glad to welcome you.", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Arthas: And I am glad to see you, my old friend.", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Uther: I am grateful to the King that he sent me to help you", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: My father always believed that your experience and patience will go" +
                " to me.", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Uther: Every father wishes his son good, right?", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: I have news that the rebels are going to go to Andorhal.", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Uther: Rogues are not so brave, I doubt that they dared to revolt ..." +
                " Something is not pure", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: What will we do?", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Uther: The city is practically devoid of protection. I immediately depart" +
                " on the front line ...", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: Well, Uther.", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Uther: When you put down the uprising - join me", 0);
            } else if (level == 1) {
                c1 = Image.createImage("/head_arthers.png");
                TextRenderer.cornerImage = c0 = Image.createImage("/head_paldin.png");
                dialog.drawText(infoPanel, "Uther: You are very punctual, my boy. I asked my old friend - Muradin - to" +
                " help us. His gnomes would keep rising", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Arthas: Uther, help me deal with the rebels.", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Uther: Prince Arthas, remember, we should not be blinded by rage, if our" +
                " zeal into a bloodlust, then we are not far removed from the animals.", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: Uther.", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Uther: You must save Muradin.", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Arthas: Very well, I'm not disappointed in you.", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Uther: Then you let them be children.", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, " ", 0);
            } else if (level == 2) {
                c1 = Image.createImage("/head_arthers.png");
                c0 = Image.createImage("/head_jaina.png");

                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: Jaina, are you?", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Jaina: Uther felt that it's not only in the ordinary uprising ... and now" +
                " I'll take up arms and help you in your investigation.", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: According to my investigation, this rebellion involved a kind of" +
                " mystical cult ...", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Jaina: Hmm .. New details ...", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: So ... now what?", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Jaina: Wait for reinforcements too long ... I do not know what to do", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Arthas: We put forward immediately! We will cover himself in glory!", 0);
            } else if (level == 3) {
                c1 = Image.createImage("/head_arthers.png");
                TextRenderer.cornerImage = c0 = Image.createImage("/head_jaina.png");
                // This branch has a third speaker, whose portrait is local to it.
                Image c3 = Image.createImage("/head_ks.png");

                dialog.drawText(infoPanel, "Jaina: The answer is somewhere near ... but ... they are not alive," +
                " they're dead", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: We are waiting for the case of an attack ... see what they have" +
                " prepared for us.", 0);
                TextRenderer.cornerImage = c3;
                dialog.drawText(infoPanel, "Kel-Thuzad: Who are you, miserable man? I Kel-Tuzed, I warn you," +
                " that your curiosity, the young man, may lead to your death.", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: Rise of the epidemic and your hand work?", 0);
                TextRenderer.cornerImage = c3;
                dialog.drawText(infoPanel, "Kel-Thuzad: I am the head of the cult of the Damned, I am responsible" +
                " for the plague and rebellion, but I'm just a performer. I serve a great Malganusu, " +
                "which will soon come, cleanse the continent and establish a kingdom of darkness.", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: What is the relationship between the purification and plague?", 0);
                TextRenderer.cornerImage = c3;
                dialog.drawText(infoPanel, "Kel-Thuzad: if you want to find evidence, then go to Stratholm ...", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: Then your death will be the best solution.", 0);
                TextRenderer.cornerImage = c3;
                dialog.drawText(infoPanel, "Kel-Thuzad: naive fool ... my death will not change anything. The plan" +
                " has already been started, and soon you verify this", 0);
            } else if (level == 4) {
                c1 = Image.createImage("/head_arthers.png");
                TextRenderer.cornerImage = c0 = Image.createImage("/head_jaina.png");

                dialog.drawText(infoPanel, "Jain: We have won .. Now what?", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: Andorhal too close, I fear that the plague is already there, I" +
                " have to check it.", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Jaina: Arthas, these dead are more and more, they continue to attack us", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: Jaina, you must provide support", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Jain: No, you can die!", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: In the name of the Alliance I find Malganusa and he will pay" +
                " dearly!", 0);
            } else if (level == 5) {
                c1 = Image.createImage("/head_arthers.png");
                c0 = Image.createImage("/head_paldin.png");
                c2 = Image.createImage("/head_jaina.png");

                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: Can you go and I, Uther?", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Uther: Monitor your tone! Suppose you and Prince, but I'm older than you.", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: You know a lot ... largest city of the kingdom - Stratholm -" +
                " was infected with plague.", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Uther: What? Why?", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Arthas: Andorhal - supplier of food ... plague has already spread and I doubt" +
                " that they are alive.", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Uther: You ...?", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: This city needs cleaning, for the new king ... Kill all the inhabitants!", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Uther: What? You are not yet a king. I obey only the orders of the king.", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: I suspect that we have a traitor ... and it seems that it's you.", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Uther: Are you by any chance crazy?", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: Yes? I got the right to deprive you of all the titles ... I'll use them.", 0);
                TextRenderer.cornerImage = c2;
                dialog.drawText(infoPanel, "Jaina: Arthas, you can not do this!", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Uther: You've already crossed the danger line ...", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: End .. I hoped that people from the continent, save me and wiped" +
                " quickly disappears from my eyes", 0);
                dialog.drawText(infoPanel, "Artes: Jaina, ready?", 0);
                TextRenderer.cornerImage = c2;
                dialog.drawText(infoPanel, "Jaina: I'm sorry, Prince Arthas, I can not see it", 0);
            } else if (level == 6) {
                c1 = Image.createImage("/head_arthers.png");
                TextRenderer.cornerImage = c0 = Image.createImage("/head_muradin.png");

                // The first line is narration without a portrait, even though c0 was just loaded
                // for the later lines.
                TextRenderer.cornerImage = null;
                dialog.drawText(infoPanel, "Afrer the massacre, the Prince quite clouded intellect ...", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: This is a desert continent .. who had never seen the sun", 0);
                dialog.drawText(infoPanel, "Artes: We were attacked and had to find shelter.", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Muradin: I see things very bad ...", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Arthas: Muradin, what are you doing here? ..", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Muradin: I can not leave you in trouble!", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: I do not even know you were here. Something happened?", 0);
                TextRenderer.cornerImage = c0;
                dialog.drawText(infoPanel, "Muradin: Frostmourne ... Eskabar imprisoned in the sword of the souls of" +
                " many, many people ...", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: This is a victory ... Immediately ahead!", 0);
            } else if (level == 7) {
                c1 = Image.createImage("/head_arthers.png");
                c2 = Image.createImage("/head_muradin.png");
                TextRenderer.cornerImage = c0 = Image.createImage("/head_malganis.png");

                dialog.drawText(infoPanel, "Malganus: Dark Lord has told you that here - place the end of your journey ...", 0);
                TextRenderer.cornerImage = c2;
                dialog.drawText(infoPanel, "Muradin: Bad news - we are surrounded!.", 0);
                TextRenderer.cornerImage = c1;
                dialog.drawText(infoPanel, "Artes: We have an excellent chance for success was on our side.", 0);
                TextRenderer.cornerImage = c2;
                dialog.drawText(infoPanel, "Muradin: I had an ominous premonition," +
                " but I will still help you\r\n\r\n\r\n", 0);
            }

            // Reset so later text has no portrait.
            TextRenderer.cornerImage = null;
        } catch(Exception ex) {
            ex.printStackTrace();
         }
    }

    /**
     * Shows the objectives and tips of the current level on the same header-and-frame screen as
     * showHelp, with one drawText call per text into a single panel. It is called after the
     * briefing and again from the in-game menu.
     */
    public final void showAssignments(){
        
        GameCanvas.bufferGraphics.setColor(0x010312);
        GameCanvas.bufferGraphics.fillRect(0,0,GameCanvas.width,GameCanvas.height);
        Panel infoPanel = new Panel(15,55,210,235,0xFFFFFF,0,0,0);
        uiSprites.play(1, true);
        GameCanvas.bufferGraphics.setColor(0xA58E10);
        uiSprites.draw(GameCanvas.bufferGraphics, 41, 6);
        GameCanvas.bufferGraphics.drawString("Assignments", 54, 8, 0);
        uiSprites.play(3, true);
        uiSprites.draw(GameCanvas.bufferGraphics, 4, 42);
        // The frame is shown before the texts are drawn into it.
        canvas.flushFrame();
        
        if (level == 0) {
            dialog.drawText(infoPanel,"Tasks | Kill all Gvosstavshih",1);
            dialog.drawText(infoPanel,"Tip | You can send troops to the territory of Gissledovaniya",1);
            dialog.drawText(infoPanel,"# - On / Off status | health | * - Map",1);
        } else if (level == 1) {
            dialog.drawText(infoPanel,"Tasks | R Kill all the enemies!",1);
            dialog.drawText(infoPanel,"Tip | New troops arrows. | Y You can use the arrows",1);
        } else if (level == 2) {
            dialog.drawText(infoPanel,"Tasks | G Explore the valley and destroy all the enemies of R",1);
            dialog.drawText(infoPanel,"Tip | New warrior, Y Jaina W | you can use Y Jaina",1);
        } else if (level == 3) {
            dialog.drawText(infoPanel,"Tasks | R Kill Kel-Thuzad",1);
            dialog.drawText(infoPanel,"Tip | Y Bring resources!",1);
        } else if (level == 4) {
            dialog.drawText(infoPanel,"Tasks | Hold out Rpod attacks Wpoka not come YUter Lights",1);
            dialog.drawText(infoPanel,"Hint | New Warrior Mage | YMag - treats",1);
        } else if (level ==5) {
            dialog.drawText(infoPanel,"Tasks | Kill all Gzhivoe in the city.",1);
            dialog.drawText(infoPanel,"Tip | RDon't miss a single enemy",1);
        } else if (level == 6) {
            dialog.drawText(infoPanel,"Somewhere in the icy wastelands Northrend is Citadel Malganusa, you should find it",1);
            dialog.drawText(infoPanel,"Get new warriors | Y near you - Muradin W great warrior.",1);
            dialog.drawText(infoPanel,"Tip | G find the store W",1);
        } else if (level == 7) {
            dialog.drawText(infoPanel,"Tasks | R Destroy all enemies",1);
        } else if (level == 8) {
            dialog.drawText(infoPanel,"Tasks | R Defeat Malganusa",1);
            dialog.drawText(infoPanel,"Tip | Y Artes - W main character",1);
        }
    }

    /**
     * Draws value as one or two digit sprites 8 pixels apart, blanking a leading zero. 7 draws
     * only the 7 at x + 8; 42 draws 4 at x and 2 at x + 8.
     */
    public final static void drawTwoDigit(Graphics g, int x, int y, int value) {
        int dPlaces[] = new int[]{0, 1};

        int dValues[] = new int[]{0, 0};
        dValues[0]    = value % 10;
        dValues[1]    = (value / 10);

        // 0 in the highest order unused numerical position is ignored.
        if (dValues[1] == 0) dPlaces[1] = 0;

        if (dPlaces[1] == 1) {
            resourceSprites.play(dValues[1], true);
            resourceSprites.draw(g, x, y);
        }

        x += 8;
        resourceSprites.play(dValues[0], true);
        resourceSprites.draw(g, x, y);
    }

    /**
     * Runs levels back to back until gameOver. Each pass stores the best finished level, advances
     * level, clears per-level state, loads assets (and the saved game when reset is true), runs
     * the script's start event, then alternates phases until victory or defeat. A victory leaves
     * gameOver false, so the loop goes on to the next level; a defeat, quitting from the menu, a
     * refused purchase or finishing level 8 ends it.
     */
    private  void playLevels(boolean reset){
        // Makes run reset the units and the title music when control returns to it.
        firstRun = true;
        resetFrame();

        while (!gameOver) {
            victory   = false;
            defeat    = false;
            turnCount = 0;

            // Resources start from zero on every level; a loaded game sets them again in loadGame.
            gold = wood = 0;

            // Stores the level just finished. On the first pass level is still -1 from run, and
            // nothing is stored.
            saveBestLevel((byte) level);

            // Level 8 is the last one; returning once it is stored ends the campaign.
            if (level == 8) return;
            System.out.println("GameLevel:" + level);
            // Advances to the next level before loading it. With reset true, loadLevel then
            // replaces this value with the saved level.
            level++;

            // Markers are stored as x × 1000 + y, and -1 marks an unused entry.
            for(int i = 0; i < 10; i++) markers[i] = -1;

            selectedCommand = selectedUnit = targetIndex = -1;

            for(int i = 0; i < 7; i++)  Unit.commands[i] = -1;

            Unit.disposeAll();

            // loadLevel runs before loadAssets, so the map loaded is the saved level's map.
            if (reset) loadLevel();
            loadAssets();

            // loadGame then restores units, resources, fog and markers on top of the map just
            // loaded.
            if (reset) loadGame();

            // With no unit in slot 0 after loading there was no usable save, and the level then
            // starts fresh with its start event.
            if (Unit.units[0] == null) reset = false;

            // The script runner is reset and given this level's script file on every pass.
            loader.reset();
            loader.loadScript("/sp" + level + ".bcp");

            // Widths 110 and 121 carry the bar past the 90 reached in loadAssets.
            drawLoadingBar(110);

            if (reset) drawLoadingBar(121);

            if (!reset) {
                // Event 1 starts the level. It runs only for a fresh level, because a loaded game
                // already has its units and state.
                loader.push((byte) 1, (byte) 0, (byte) 0, (byte) 0);
                loader.execute();
    
                drawLoadingBar(121);
    
                // The briefing and objectives appear only while turnCount is still 0 after the
                // start event.
                if (turnCount == 0) {
                    if (soundOn) {
                        // Level 0 plays its own tune during the briefing; the level tune loaded
                        // below replaces it.
                        if (level == 0) {
                            GameCanvas.loadMusic("/s2.bin");
                            GameCanvas.playMusic(1);
                        }
                    }
    
                    showBriefing();
                    showAssignments();
                }
            }

            // Without a confirmed purchase for this level, the campaign ends and run shows the
            // title again.
            if (!checkSmsPurchase()) return;

            Unit.updateSortedOrder();
            reset       = false;
            // Counts the player's units, and how many of them are still ready (state 0), for the
            // top bar.
            unitCount   = ownedCount = 0;

            for (int i = 0; i < 35; i++) {
                if ((Unit.units[i] != null) && (Unit.units[i].teamIndex == 0)) {
                    unitCount++;

                    if (Unit.units[i].state == 0) {
                        ownedCount++;
                    }
                }
            }

            // The view starts on the unit in slot 0, which must exist after loading or after the
            // start event.
            map.setViewPosition(Unit.units[0].tileX, Unit.units[0].tileY);

            if (soundOn) {
                // Levels 0 to 3 use one battle tune and later levels another; playMusic gets -1
                // here, where the title passes 1.
                if (level < 4) {
                    GameCanvas.loadMusic("/s3.bin");
                } else {
                    GameCanvas.loadMusic("/s4.bin");
                }

                GameCanvas.playMusic(-1);
            }

            map.setViewPosition(Unit.units[0].tileX, Unit.units[0].tileY);
            map.render();
            Unit.updateSortedOrder();
            canvas.flushFrame();

            resetFrame();

            // One pass is one full turn: the player banner (skipped on the first turn), script
            // event 4, the player phase, event 5, the enemy banner, event 6, the enemy turn, event
            // 7, then a reset of unit states.
            while ((!gameOver & !victory) && !defeat) {
                if (turnCount != 0) {
                   runTurnAnimation(true);                        
                }

                loader.push((byte) 4, (byte) turnCount, (byte) 0, (byte) 0);
                loader.execute();

                runPlayerPhase();

                loader.push((byte) 5, (byte) turnCount, (byte) 0, (byte) 0);
                loader.execute();

                // An ending reached in the player phase skips the enemy turn.
                if (victory || defeat || gameOver) break;

                runTurnAnimation(false);

                loader.push((byte) 6, (byte) turnCount, (byte) 0, (byte) 0);
                loader.execute();

                // Exceptions thrown during the enemy turn are dropped, and the level goes on with
                // the next turn.
                try {
                    runEnemyTurn();
                } catch (Exception ex) {
                }

                loader.push((byte) 7, (byte) turnCount, (byte) 0, (byte) 0);
                loader.execute();

                turnCount ++;

                // Let every living unit act again next turn
                for (int i = 0; i < 35; i++) {
                    // State 4 marks dead units; every other unit becomes ready (state 0) for the
                    // next turn.
                    if ((Unit.units[i] != null) && (Unit.units[i].state != 4))
                        Unit.units[i].state = 0;
                }
            }

            // After a victory the level's cutscene plays, then a panel with the victory text and
            // the continue label. After a defeat the panel shows the failure text and the menu
            // label, and gameOver is set.
            if (victory) {
                showCutscene();
                drawScene();

                GameCanvas.bufferGraphics.setColor(0x010312);
                GameCanvas.bufferGraphics.fillRect(27,51,186,120);

                uiSprites.play(2, true);
                uiSprites.draw(GameCanvas.bufferGraphics, 57, 240-120);
                uiSprites.play(5, true);
                uiSprites.draw(GameCanvas.bufferGraphics, 22, 46);
                GameCanvas.bufferGraphics.setColor(0xFFFFFF);
                GameCanvas.bufferGraphics.drawString(resultTexts[0], 89, 85, 0);
                GameCanvas.bufferGraphics.setColor(0xA58E10);
                GameCanvas.bufferGraphics.drawString(resultTexts[2], 80, 120, 0);
                canvas.flushFrame();
            } else if (defeat) {
                drawScene();

                GameCanvas.bufferGraphics.setColor(0x010312);
                GameCanvas.bufferGraphics.fillRect(27,51,186,120);

                uiSprites.play(2, true);
                uiSprites.draw(GameCanvas.bufferGraphics, 57, 240-120);
                uiSprites.play(5, true);
                uiSprites.draw(GameCanvas.bufferGraphics, 22, 46);
                GameCanvas.bufferGraphics.setColor(0xFFFFFF);
                GameCanvas.bufferGraphics.drawString(resultTexts[1], 89, 85, 0);
                GameCanvas.bufferGraphics.setColor(0xA58E10);
                GameCanvas.bufferGraphics.drawString(resultTexts[3], 80, 120, 0);
                canvas.flushFrame();
                gameOver = true;
            }

            // Both endings free the level's resources and wait for the right soft key before
            // releasing the music.
            if (victory || defeat) {
                clearResources();
                GameCanvas.latchKeyStates();

                // Busy-waits with Thread.yield, latching the keys on every pass.
                while (true) {
                    if (GameCanvas.isRightSoftKeyPressed()) break;
                    GameCanvas.latchKeyStates();
                    Thread.yield();
                }

                GameCanvas.releaseMusic();
            }
        }
    }

    /**
     * Plays the turn banner over the map and units for at most 30 frames; for the player's turn
     * the view first moves to the unit in slot 0. The map is painted once through
     * TileMap.mapGraphics, and each frame draws TileMap.mapBuffer instead of repainting the tiles.
     */
    private void runTurnAnimation(boolean playerTurn) {
        if (playerTurn) {
            turnSprites.play(0, true);
        } else {
            turnSprites.play(1, true);
        }
        
        map.paintTo(TileMap.mapGraphics);

        if (playerTurn) {
            map.setViewPosition(Unit.units[0].tileX, Unit.units[0].tileY);
        }

        resetFrame();

        while((!turnSprites.finished) && !frameLimitReached()) {
            GameCanvas.startFrameTimer();
            GameCanvas.bufferGraphics.drawImage(TileMap.mapBuffer,0,0,0);
            Unit.drawAll(GameCanvas.bufferGraphics);

            drawHud(GameCanvas.bufferGraphics);
            turnSprites.draw(GameCanvas.bufferGraphics, 75, 190);
            turnSprites.advance();

            canvas.flushFrame();
            GameCanvas.waitFrame();
        } // while

        // Ends with a plain scene so the banner does not stay on screen.
        drawScene();
        canvas.flushFrame();
    }

    /**
     * Selects the next ready unit (state 0) of team player after selectedUnit, wrapping round to
     * slot 0. The wrap also checks the starting slot itself, so a lone ready unit is found again.
     * selectedUnit stays -1 when no unit is ready, which ends the loops of the player phase and
     * the enemy turn.
     */
    public final static void selectUnit(int player) {
        int startIndex = selectedUnit + 1;

        // Clearing the highlight keeps drawHud from drawing a cursor left over from the previous
        // unit.
        selectedCommand = -1;

        for(int i = startIndex; i < 35; i++) {
            if ((Unit.units[i] != null) && (Unit.units[i].state == 0) && (Unit.units[i].teamIndex == player)) {
                selectUnitAt(i);

                return;
            }
        }

        // Caps the wrap bound at slot 34 when the search started past it.
        if (startIndex > 34) startIndex = 34;

        for (int i = 0; i <= startIndex; i++) {
            if ((Unit.units[i] != null) && (Unit.units[i].state == 0) && (Unit.units[i].teamIndex == player)) {
                selectUnitAt(i);

                return;
            }
        }

        selectedUnit = -1;
    }

    /**
     * Steps to the previous marked unit, wrapping to the top. The wrap goes down to the current
     * target, so it is found again when it is the only one marked.
     */
    public final static void selectPreviousUnit() {
        int startIndex = targetIndex - 1;

        for (int i = startIndex; i >= 0; i--) {
            if ((Unit.units[i] != null) && Unit.units[i].selected) {
                targetIndex = i;

                return;
            }
        }

        // Example: with targetIndex 0 the start is -1, so the first loop does nothing and this
        // loop scans every slot from 34 down to 0.
        for(int i = 35 - 1; i > startIndex && i >= 0; i--) {
            if ((Unit.units[i] != null) && Unit.units[i].selected) {
                targetIndex = i;

                return;
            }
        }

        targetIndex = -1;
    }

    /**
     * Moves targetIndex to the next unit whose selected flag is set, wrapping to slot 0. The wrap
     * includes the starting slot, so with a single marked unit the pick stays on it; with none,
     * targetIndex becomes -1. The flags come from the mark methods and from summonHeal.
     */
    public final static void selectNextUnit() {
        int startIndex = targetIndex + 1;

        for(int i = startIndex; i < 35; i++) {
            if ((Unit.units[i] != null) && Unit.units[i].selected) {
                targetIndex = i;

                return;
            }
        }

        for(int i = 0; i <= startIndex; i++) {
            if ((Unit.units[i] != null) && Unit.units[i].selected) {
                targetIndex = i;

                return;
            }
        }

        targetIndex = -1;
    }

    // Selects a unit and fills the command bar with the actions it may take
    private static void selectUnitAt(int i) {
        // Each command value is both an icon frame in drawHud and an index into skillNames for the
        // tooltip; for example, 2 is the attack command, and 3, always in slot 6, ends the unit's
        // action.
        selectedUnit = i;

        // The bar is rebuilt from scratch on each call, so it always matches the unit's current
        // tile and resources.
        for(int j = 0; j < 7; j++) {
            Unit.commands[j] = -1;
        } 

        // Units of other teams get an empty bar, without even the end command.
        if (Unit.units[i].teamIndex != 0) {
            return;
        }

        int actionIndex = 0;

        // Harvest command on gold (-12) or wood (-13) tiles
        if ((
                    (TileMap.getTileType(Unit.units[i].tileX, Unit.units[i].tileY) == -12) ||
                     (TileMap.getTileType(Unit.units[i].tileX, Unit.units[i].tileY) == -13)
                 ) && (Unit.units[i].typeId == 0)) {
            // Only type 0 can harvest, and only on the two resource terrains.
            Unit.commands[actionIndex ++] = 12;
        }

        boolean hasTarget = false;

        // markAttackable also leaves the enemies in range marked, and performMeleeAttack's target
        // pick steps through those marks. Types 2 and 11 never get the attack command; they get
        // the treat command (29) instead.
        if (markAttackable(Unit.units[i]) && (Unit.units[i].typeId != 2) && (Unit.units[i].typeId != 11)) {
            Unit.commands[actionIndex ++] = 2;
            hasTarget = true;
        }

        if ((Unit.units[i].typeId == 2) || (Unit.units[i].typeId == 11)) Unit.commands[actionIndex ++] = 29;
        // Thunder needs 75 mana, the amount castThunder takes.
        if ((Unit.units[i].typeId == 13) && (Unit.units[i].mana >= 75)) Unit.commands[actionIndex ++] = 30; 

        if ((Unit.units[i].typeId == 10) || (Unit.units[i].typeId == 15)) {
            // The skills command needs 65 mana, the cost that summonHeal takes for its heal.
            if (Unit.units[i].mana >= 65) {
                Unit.commands[actionIndex ++] = 4;

            }

            // The shop is offered only when no enemy is in attack range.
            if (hasTarget  == false) {
                // The cheaper of the two upgrades decides whether the shop is offered
                int goldCost    = 100 + (Unit.attackUpgrades[0] * 50);
                int woodCost    = goldCost - 50;
                // Example: with no upgrades bought, the attack upgrade costs 100 gold and 50 wood
                // and the defence upgrade 50 gold and 0 wood, so the shop appears once the player
                // has 50 gold.
                int altGoldCost = 50 + (Unit.defenceUpgrades[0] * 50);
                int altWoodCost = altGoldCost - 50;

                if (goldCost > altGoldCost) {
                    goldCost = altGoldCost;
                    woodCost = altWoodCost;
                }

                if ((gold >= goldCost) && (wood >= woodCost)) {
                    Unit.commands[actionIndex ++] = 14;
                }
            } 

            // The blood and demons commands stay on the bar until each has been used once.
            if (bloodAvailable) {
                Unit.commands[actionIndex ++] = 0;
            } 

            if (demonsAvailable) {
                Unit.commands[actionIndex ++] = 1;
            } 
        } // if

        // Transform (13) goes into the next free slot without advancing the index. It needs the
        // type's gold and wood cost and a minimum level: 4 for a shooter (type 1) to become
        // artillery, 3 for an infantryman (type 0) to become a knight.
        if ((gold >= Unit.unitGoldCosts[Unit.units[i].typeId]) && (wood >= Unit.unitWoodCosts[Unit.units[i].typeId])) {
            // Type 1 can transform from level 4 and type 0 from level 3, in both cases only when
            // the type's gold and wood costs are covered.
            if ((Unit.units[i].typeId == 1) && (level >= 4)) {
                Unit.commands[actionIndex] = 13;
            } else if ((Unit.units[i].typeId == 0) && (level >= 3)) {
                Unit.commands[actionIndex] = 13;
            } 
        }

        // Slot 6 always holds the end command, so a team-0 unit always has at least one filled
        // slot and playerAction always has something to highlight.
        Unit.commands[6] = 3;
    }

    /**
     * Marks living units of other teams whose tiles lie within Manhattan distance range of one
     * tile, and returns whether any were marked. The square scan is widened by unit_size - 1 on
     * each side, but the distance test keeps only the diamond; with range 2 that is 13 tiles
     * around the centre.
     */
    private static boolean markEnemies(int unit_tile_x, int unit_tile_y, int unit_size, int range, int team) {
        byte u      = 0;
        boolean res = false;

        for (int i = unit_tile_x - unit_size - range + 1; i <= unit_tile_x + unit_size + range - 1; i++) {
            for (int j = unit_tile_y - unit_size - range + 1; j <= unit_tile_y + unit_size + range - 1; j++) {
                if (GameCanvas.abs(i - unit_tile_x) + GameCanvas.abs(j - unit_tile_y) <= range) {
                    // Non-negative tile values are unit slots; terrain uses negative codes, such
                    // as -12 and -13 for the two harvest terrains.
                    if (TileMap.getTileType(i, j) >= 0) {
                        if (((u = TileMap.getTileType(i, j)) >= 0) && (u <= 35)) {
                            if ((Unit.units[u].teamIndex != team) && (Unit.units[u].state != 4)) {
                                Unit.units[u].selected  = true;
                                res                     = true;
                            }
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Same scan as markEnemies, but marks living units of the given team. A unit whose own tiles
     * hold its slot is within distance 0 of itself and can be marked too.
     */
    private static boolean markAllies(int unit_tile_x, int unit_tile_y, int unit_size, int range, int team) {
        byte u      = 0;
        boolean res = false;

        for (int i = unit_tile_x - unit_size - range + 1; i <= unit_tile_x + unit_size + range - 1; i++) {
            for (int j = unit_tile_y - unit_size - range + 1; j <= unit_tile_y + unit_size + range - 1; j++) {
                if (GameCanvas.abs(i - unit_tile_x) + GameCanvas.abs(j - unit_tile_y) <= range) {
                    if (TileMap.getTileType(i, j) >= 0) {
                        if (((u = TileMap.getTileType(i, j)) >= 0) && (u <= 35)) {
                            if (Unit.units[u].teamIndex == team) {
                                if (Unit.units[u].state != 4) {
                                    Unit.units[u].selected = true;
                                    res = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Clears every selected flag, then runs markEnemies from each tile of the unit's size × size
     * footprint using its type's attack range. tileY is the bottom row of the footprint, so a
     * size-2 unit at (10, 5) scans from x 10–11 and y 4–5.
     */
    private static boolean markAttackable(Unit u) {
        for (int i = 0; i < 35; i++) {
            if (Unit.units[i] != null) {
                Unit.units[i].selected = false;
            }
        }

        boolean res     = false;
        int s           = u.size;
        int tile_x      = u.tileX;
        int tile_y      = u.tileY - s + 1;

        for (int i = tile_x; i < tile_x + s; i++) {
            for (int j = tile_y; j < tile_y + s; j++) {
                if (markEnemies(i, j, s, Unit.unitAttackRanges[u.typeId], u.teamIndex)) {
                    res = true;
                }
            }
        }

        return res;
    }

    /**
     * Same footprint scan with markAllies and a fixed range of 2. healAlly uses it to mark the
     * units it can treat; because controlUnit writes the unit's slot back into its tiles before
     * the action menu opens, the healer can be among them.
     */
    private static boolean markReachable(Unit u) {
        for (int i = 0; i < 35; i++) {
            if (Unit.units[i] != null) {
                Unit.units[i].selected = false;
            }
        }

        boolean res = false;
        int s       = u.size;
        int tile_x  = u.tileX;
        int tile_y  = u.tileY - s + 1;

        for (int i = tile_x; i < tile_x + s; i++) {
            for (int j = tile_y; j < tile_y + s; j++) {
                if (markAllies(i, j, s, 2, u.teamIndex)) {
                    res = true;
                }
            }
        }

        return res;
    }

    /**
     * Lets the player act with each ready unit in turn: selectUnit(0) picks the next one,
     * controlUnit moves it, and when the right soft key reads pressed afterwards, playerAction
     * runs a command. The loop ends when no unit is ready, or the level is won or lost; then the
     * armour and weakness timers of every unit count down once.
     */
    private void runPlayerPhase() {
        isPlayerTurn = true;
        selectUnit(0);
        map.setViewPosition(Unit.units[selectedUnit].tileX, Unit.units[selectedUnit].tileY);

        // ownedCount starts from unitCount minus the team-0 units whose state is not 0, that is,
        // those that have moved, acted or died.
        ownedCount = unitCount;

        for (int i = 0; i < 35; i++) {
            if ((Unit.units[i] != null) && (Unit.units[i].teamIndex == 0) && (Unit.units[i].state != 0)) {
                ownedCount--;
            }
        }

        resetFrame();

        while (selectedUnit != -1 && !victory && !defeat) {
            controlUnit();

            if (gameOver) return;

            if (GameCanvas.isRightSoftKeyPressed()) {
                playerAction();
                // Each completed action takes one from the ready count shown in the top bar.
                ownedCount--;
            }

            // After a cancel with the left soft key the unit is still ready, so selectUnit moves
            // on to the next ready slot and comes back to it only after wrapping.
            selectUnit(0);
        }

        // Count down the armor and weakness effects
        for(int i = 0; i < 35; i++) {
            if (Unit.units[i] != null) {
                // When the armour set by castArmor runs out, the shared bonus is taken away.
                if (Unit.units[i].armorTurns > 0) {
                    Unit.units[i].armorTurns --;

                    if (Unit.units[i].armorTurns == 0) {
                        Unit.units[i].armor -= Unit.armorBonus;
                    }
                }

                // When the weakness set by weaken runs out, the third of the unit's base
                // damage that it took is given back.
                if (Unit.units[i].weaknessTurns > 0) {
                    Unit.units[i].weaknessTurns --;

                    if (Unit.units[i].weaknessTurns == 0) {
                        Unit.units[i].attackBonus += Unit.unitBaseDamage[Unit.units[i].typeId] / 3;
                    }
                }
            }
        }
    }

    /**
     * Draws the tooltip for a command: a yellow outline, a brown edge and a black body 33 × 18
     * pixels, with the skillNames entry in white.
     */
    private void drawCommandButton(Graphics g, int x, int y, int skillIndex) {
        g.setColor(0xE7E300);
        g.drawRect(x,y,34,19);
        g.setColor(0x8C6D08);
        g.fillRect(x + 1,y + 1,34,19);
        g.setColor(0x000000);
        g.fillRect(x + 1,y + 1,33,18);
        g.setColor(0xFFFFFF);
        g.drawString(skillNames[skillIndex],x + 2,y + 2,0);
    }

    /**
     * Runs the command bar of the selected unit until a command uses up its action. Left and right
     * move the highlight over the filled slots and the right soft key runs the highlighted
     * command; a left soft key press only restarts the bar. Commands that return true (cancelled
     * or not applicable) keep the bar open.
     */
    private void playerAction() {       // OPCJE - ATK, USE, SPELL...
        System.out.println("PlayerAction");
        
        // Refreshes the draw order, the tiles and the map buffer before the bar is shown.
        Unit.updateSortedOrder();
        map.redrawAllTiles();
        map.render();
        map.paintTo(TileMap.mapGraphics);

        boolean actOk = true;
        int move_dir = 0;

        selectedCommand = 0;

        // When slot 0 is empty, slot 6 is the only filled slot, so the highlight starts there and
        // cannot move.
        if (Unit.commands[0] == -1) {
         selectedCommand = 6;
        }

        // The tooltip shows once no key has been pressed for 2000 ms; the first one appears 2 s
        // after the bar opens.
        long lastKeypressTime    = System.currentTimeMillis() + 2000;

        resetFrame();

        while(actOk) {
            GameCanvas.latchKeyStates();

            for(int i = 0; i < 35; i++) {
                if(Unit.units[i] != null) Unit.units[i].showPath = false;
            }

            resetFrame();

            while(!GameCanvas.isRightSoftKeyPressed() && !GameCanvas.isLeftSoftKeyPressed()) {
                GameCanvas.startFrameTimer();
                GameCanvas.latchKeyStates();
                drawScene();

                if (selectedCommand == -1) {
                    selectedCommand = 0;
                }

                if (lastKeypressTime < System.currentTimeMillis()) {
                    drawCommandButton(GameCanvas.bufferGraphics, columnX[selectedCommand] - 3, hudY - 40, Unit.commands[selectedCommand]);
                }

                canvas.flushFrame();

                if (GameCanvas.isAnyKeyPressed()) {
                    lastKeypressTime = System.currentTimeMillis() + 2000;
                }

                // Moving is ignored when only slot 6 is filled.
                if (Unit.commands[0] != -1) {
                    move_dir = 0;

                    if(GameCanvas.isRightPressed())   move_dir = 1;
                    if(GameCanvas.isLeftPressed())    move_dir = -1;

                    selectedCommand += move_dir;

                    // Moving left of slot 0 wraps to slot 6, and right of slot 6 wraps to slot 0.
                    if(selectedCommand < 0)   selectedCommand = 6;
                    if(selectedCommand > 6)   selectedCommand = 0;

                }

                resetFrame();

                // Skip empty command slots
                while(Unit.commands[selectedCommand] == -1){
                    // Filled slots run from 0 with no gaps, plus slot 6, and the highlight was on
                    // a filled slot before this step. So moving right from the last filled slot
                    // stops at 6, and moving left from 6 stops at the last filled slot.
                    selectedCommand += move_dir;
                }

                GameCanvas.waitFrame();
            }

            if(GameCanvas.isRightSoftKeyPressed()) {
                int actionType  = Unit.commands[selectedCommand];

                // The end command only marks the unit as done (state 1).
                if (actionType == 3) {
                    Unit.units[selectedUnit].state = 1;
                    actOk = false;
                } else if (actionType == 2) {
                    actOk = performMeleeAttack();
                } else if (actionType == 0) {
                    // The blood command heals 150 and is used up only when the unit is hurt; at
                    // full health nothing happens and the bar stays open.
                    if (Unit.units[selectedUnit].health < Unit.units[selectedUnit].maxHealth) {
                        actOk = false;

                        Unit.units[selectedUnit].heal(150);
                        bloodAvailable = false;
                    }
                } else if (actionType == 1) {
                    // Likewise, the demons command adds 200 mana only when the unit's mana is
                    // below its maximum.
                    if (Unit.units[selectedUnit].mana < Unit.units[selectedUnit].maxMana) {
                        actOk = false;
                        Unit.units[selectedUnit].addMana(200);
                        demonsAvailable = false;
                    }
                } else if (actionType == 12) {
                    // Harvesting adds 50 of the resource under the unit. The base terrain decides
                    // which: -12 gives gold, and anything else wood.
                    Unit.units[selectedUnit].state = 1;
                    actOk = false;

                    if (map.getBaseType(Unit.units[selectedUnit].tileX, Unit.units[selectedUnit].tileY) == -12) {
                        gold += 50;
                        harvestSprites.play(0, true);
                    } else {
                       wood += 50;
                       harvestSprites.play(1, true);
                    }

                    // Both resources are capped at 999, the most the three lower digit places
                    // show.
                    if (gold > 999) gold = 999;
                    if (wood > 999) wood = 999;
                    
                    Unit.units[selectedUnit].setAnimation(9);

                    int frame = 0;

                    int x = map.toScreenX(Unit.units[selectedUnit].tileX) + 2;
                    int y = map.toScreenY(Unit.units[selectedUnit].tileY) - 30;

                    // Six frames of the harvest effect, drawn 2 pixels right of and 30 pixels
                    // above the unit's tile.
                    while(frame < 6) {
                        GameCanvas.startFrameTimer();
                        drawScene();
                        harvestSprites.draw(GameCanvas.bufferGraphics, x, y);
                        canvas.flushFrame();
                        harvestSprites.advance();

                        frame ++;
                        GameCanvas.waitFrame();
                    } // while

                    Unit.units[selectedUnit].setAnimation(12);
                } else if (actionType == 4) {
                    actOk = chooseSkill();
                } else if (actionType == 13) {
                    // The result of transform decides whether the bar stays open.
                    actOk = Unit.units[selectedUnit].transform();
                } else if (actionType == 14) {
                    actOk = buyUpgrades();
                } else if (actionType == 29) {
                    actOk = healAlly();
                }

                // Thunder always uses up the action.
                if (actionType == 30) {
                    actOk   = false;
                    castThunder();
                }
            }
        }
    }

    /**
     * Hits the living team-1 units in a box around the caster for 100 damage each. It marks them,
     * plays the caster's three casting animations with the screen shaking, then plays the hit
     * effect on each target, and only afterwards sets those at 0 health or less to dead and clears
     * their tiles. It costs 75 mana and sets victory when no living team-1 unit is left.
     */
    private void castThunder() {
        Unit u  = Unit.units[selectedUnit];
        int shake        = 3;

        // The box reaches moveRange / 2 tiles out, plus size to the right and halfSize upwards.
        // For example, moveRange 6 at (20, 10) with size 2 and halfSize 2 covers x 17–25 and y
        // 5–13.
        int range       = u.moveRange / 2;
        int x           = 0;
        int y           = 0;

        for (int i = 0; i < 35; i++) {
            if (Unit.units[i] != null) {
                Unit.units[i].selected = false;
            }
        }

        // Mark the living enemies around the caster
        for (x = u.tileX - range; x <= u.tileX + range + u.size; x ++) {
            for (y = u.tileY - range - u.halfSize; y <= u.tileY + range; y ++) {
                byte idx = TileMap.getTileType(x, y);

                // The idx > 0 test skips negative terrain codes, and slot 0 as well.
                if (idx > 0) {
                    if (Unit.units[idx]!=null) {
                        if (Unit.units[idx].teamIndex == 1) {
                            if (Unit.units[idx].state != 4) {
                                Unit.units[idx].selected = true;
                            }
                        }
                    }
                }
            }
        }

        int screenX = map.toScreenX(u.tileX);
        int screenY = map.toScreenY(u.tileY);

        u.setAnimation(4);
        resetFrame();

        // The frame limit keeps this loop from waiting forever if the animation never finishes.
        while (!u.animFinished && !frameLimitReached()) {
            GameCanvas.startFrameTimer();
            drawScene();
            canvas.flushFrame();
            GameCanvas.waitFrame();
        }

        u.setAnimation(7);
        effectSprites.play(4, true);

        // Damage is applied before the effect plays; deaths are only settled after it ends.
        for (int i = 0 ; i < 35; i++) {
            if (Unit.units[i] != null) {
                if (Unit.units[i].selected) {
                    Unit.units[i].health -= 100;
                }
            }
        }

        // time counts the frames of this loop, so the shaking starts on the third frame.
        int time = 0;
        map.paintTo(TileMap.mapGraphics);
        resetFrame();

        while (!u.animFinished && !frameLimitReached()) {
            GameCanvas.startFrameTimer();
            time++;

            map.paintTo(GameCanvas.bufferGraphics);
            GameCanvas.bufferGraphics.drawImage(TileMap.mapBuffer,0,0,0);

            if (effectSprites.finished == false) {
                effectSprites.draw(GameCanvas.bufferGraphics, screenX, screenY);
                effectSprites.advance();
            } 

            Unit.drawAll(GameCanvas.bufferGraphics);

            drawHud(GameCanvas.bufferGraphics);

            // Shake the screen after the first frames
            if (time > 2) {      
                // shake starts at 3, and each frame moves one step toward zero and then flips
                // sign, so the offsets run 3, -2, 1, 0 and then stay at 0.
                canvas.setShake(0, shake);

                if (shake > 0) {
                    shake--;
                } else if (shake < 0) {
                    shake++;
                }

                shake = -shake;
            } else {
               canvas.flushFrame();
            }

            GameCanvas.waitFrame();
        } // while

       u.setAnimation(10);

        // The targets switch to animation 16 while the caster plays 10.
        for (int i= 0; i < 35; i++) {
            if (Unit.units[i] != null) {
                if (Unit.units[i].selected) {
                    Unit.units[i].setAnimation(16);
                }
            }
        }

        resetFrame();

        while (!u.animFinished && !frameLimitReached()) {
            GameCanvas.startFrameTimer();
            map.paintTo(GameCanvas.bufferGraphics);

            if (effectSprites.finished == false) {
                effectSprites.draw(GameCanvas.bufferGraphics, screenX, screenY);
                effectSprites.advance();
            } 

            Unit.drawAll(GameCanvas.bufferGraphics);
            drawHud(GameCanvas.bufferGraphics);

            canvas.setShake(0, shake);

            if (shake > 0) {
                shake--;
            } else if (shake < 0) {
                shake++;
            }

            shake = -shake;
            GameCanvas.waitFrame();
        } // while

        // Perform the spell affect on the enemy units
        u.setAnimation(13);
        effectSprites3.play(9, true);

        resetFrame();

        // Waits for both the caster's effect and the per-target effect, for at most 30 frames.
        while ((!effectSprites.finished || !effectSprites3.finished) && !frameLimitReached()) {
            GameCanvas.startFrameTimer();
            map.paintTo(GameCanvas.bufferGraphics);

            if (effectSprites.finished == false) {  
                effectSprites.draw(GameCanvas.bufferGraphics, screenX, screenY);
                effectSprites.advance();
            } 

            Unit.drawAll(GameCanvas.bufferGraphics);
            
            for (int i= 0; i < 35; i++) {
                if (Unit.units[i]==null) continue;

                if (Unit.units[i].selected) {                    
                    if (!effectSprites3.finished) {
                        int enemyScreenX = map.toScreenX(Unit.units[i].tileX);
                        int enemyScreenY = map.toScreenY(Unit.units[i].tileY);

                        effectSprites3.draw(GameCanvas.bufferGraphics, enemyScreenX, enemyScreenY);
                    }
                }
            } // for

            if (!effectSprites3.finished) {
                effectSprites3.advance();
            }

            drawHud(GameCanvas.bufferGraphics);
            canvas.flushFrame();

            GameCanvas.waitFrame();
        }

        boolean unitDeath = true;

        for (int i= 0; i < 35; i++) {
            if (Unit.units[i]==null) continue;

            if (Unit.units[i].selected) {
                Unit.units[i].selected = false;
                Unit.units[i].setAnimation(13);

                // Dead targets get state 4, the death animation, and their tiles set to -1, so the
                // map no longer reports them.
                if (Unit.units[i].health <= 0 ) {
                    Unit.units[i].state = 4;
                    Unit.units[i].setAnimation(18);
                    TileMap.fillTiles(Unit.units[i].tileX, Unit.units[i].tileY, Unit.units[i].size, Unit.units[i].halfSize, -1);
                }
            }
        }

        u.mana -= 75;

        // Victory when no team-1 unit is left in a state other than 4.
        for(int i=0;i<35;i++) {
            if (Unit.units[i]==null) continue;

            if (Unit.units[i].teamIndex == 1) {
                if (Unit.units[i].state != 4) {
                    unitDeath  = false;
                }
            }
        }

        if (unitDeath) {
            victory = true;
        }
    } // castThunder

    /**
     * Offers the two team-0 upgrades, attack and defence, in the first two columns; an upgrade
     * that cannot be afforded is crossed out in red. A right soft key press buys the highlighted
     * upgrade when it is affordable; the loop ends on either soft key. After the right soft key an
     * effect plays on every unit and false is returned to end the action; after the left one, true
     * keeps the bar open.
     */
    private boolean buyUpgrades() {
        boolean actOk = true;
        GameCanvas.latchKeyStates();
        int selectedItem = 0;

        int actionRow = hudY - 25;

        long lastKeypressTime    = System.currentTimeMillis() + 2000;

        // Costs rise by 50 gold per upgrade already bought, and the wood cost is always 50 less
        // than the gold cost. With two attack upgrades bought the next costs 200 gold and 150
        // wood; the first defence upgrade costs 50 gold and no wood.
        int unit_one = (Unit.attackUpgrades[0] * 50) + 100;
        int unit_alt_one    = unit_one - 50;
        int unit_two   = (Unit.defenceUpgrades[0] * 50) + 50;
        int unit_alt_two    = unit_two - 50;

        boolean orderOne        = false;
        boolean orderTwo        = false;

        // Affordability is worked out once on entry, so a purchase does not redraw the crosses
        // within this call.
        if ((gold >= unit_one) && (wood >= unit_alt_one)) orderOne = true;
        if ((gold >= unit_two) && (wood >= unit_alt_two)) orderTwo = true;

        resetFrame();

        while(!GameCanvas.isRightSoftKeyPressed() && !GameCanvas.isLeftSoftKeyPressed()) {
            GameCanvas.startFrameTimer();
            GameCanvas.latchKeyStates();

            drawScene();

            iconSprites.play(18, true);
            iconSprites.draw(GameCanvas.bufferGraphics, columnX[0], actionRow);

            if (!orderOne) {
                GameCanvas.bufferGraphics.setColor(0xFF0000);
                GameCanvas.bufferGraphics.drawLine(columnX[0] + 2, actionRow - 18, columnX[0] + 17, actionRow - 3);
                GameCanvas.bufferGraphics.drawLine(columnX[0] + 3, actionRow - 18, columnX[0] + 18, actionRow - 3);
            }

            iconSprites.play(19, true);
            iconSprites.draw(GameCanvas.bufferGraphics, columnX[1], actionRow);

            if (!orderTwo) {
                GameCanvas.bufferGraphics.setColor(0xFF0000);
                GameCanvas.bufferGraphics.drawLine(columnX[1] + 2, actionRow - 18, columnX[1] + 17, actionRow - 3);
                GameCanvas.bufferGraphics.drawLine(columnX[1] + 3, actionRow - 18, columnX[1] + 18, actionRow - 3);
            }

            iconSprites.play(15, true);
            iconSprites.draw(GameCanvas.bufferGraphics, columnX[selectedItem], actionRow);

            if (lastKeypressTime < System.currentTimeMillis()) {
                // Tooltip indices 18 and 19 are the names of the two upgrades in skillNames.
                drawCommandButton(GameCanvas.bufferGraphics, columnX[selectedItem] - 3, actionRow - 40, 18 + selectedItem);
            }

            canvas.flushFrame();

            if (GameCanvas.isAnyKeyPressed()) {
                lastKeypressTime = System.currentTimeMillis() + 2000;
            }

            if (GameCanvas.isRightSoftKeyPressed()) {
                // An unaffordable choice buys nothing; the keys are latched again before the loop
                // test runs.
                if ((selectedItem == 0) && orderOne) {
                    Unit.attackUpgrades[0] ++;
                    gold -= unit_one;
                    wood -= unit_alt_one;
                } else if ((selectedItem == 1) && orderTwo) {
                    Unit.defenceUpgrades[0] ++;
                    gold -= unit_two;
                    wood -= unit_alt_two;
                } else {
                   GameCanvas.latchKeyStates();
                }
            }

            if(GameCanvas.isLeftPressed())    selectedItem--;
            if(GameCanvas.isRightPressed())   selectedItem ++;

            if (selectedItem < 0) selectedItem = 0;
            if (selectedItem > 1) selectedItem = 1;

            GameCanvas.waitFrame();
        }

        if(GameCanvas.isRightSoftKeyPressed()) {
            actOk = false;
            effectSprites2.play(1, true);

            resetFrame();

            while ((!effectSprites2.finished) && !frameLimitReached()) {
                GameCanvas.startFrameTimer();
                map.paintTo(GameCanvas.bufferGraphics);

                for (int i= 0 ; i < 35; i++) {
                    if (Unit.units[i] == null) continue;

                    if (!Unit.isOutOfBounds(Unit.units[i].tileX, Unit.units[i].tileY)) {
                        int enemyScreenX = map.toScreenX(Unit.units[i].tileX) + ((Unit.units[i].size - 2) * 4);
                        int enemyScreenY = map.toScreenY(Unit.units[i].tileY);

                        effectSprites2.draw(GameCanvas.bufferGraphics, enemyScreenX, enemyScreenY);
                    }
                }

                Unit.drawAll(GameCanvas.bufferGraphics);
                drawHud(GameCanvas.bufferGraphics);
                canvas.flushFrame();
                effectSprites2.advance();
                GameCanvas.waitFrame();
            }
        }

        return actOk;    
    }

    private boolean chooseSkill() {
        boolean actOk = true;
        GameCanvas.latchKeyStates();
        int selectedItem = 0;

        int actionRow = hudY - 25;

        long lastKeypressTime    = System.currentTimeMillis() + 2000;

        // Tooltip indices in skillNames for the three skill columns.
        int attackOrder[] = new int[] {7, 9, 8 };
        int ordersValid    = 0;

        resetFrame();

        // The heal (column 0) is always shown. Armour (column 1) needs 100 mana and a non-zero
        // armorBonuses entry; resurrection (column 2) needs 200 mana and resurrectionUnlocked.
        // Resurrection is only unlocked on levels 6–8, whose armour bonuses are 2, 3 and 3, and
        // 200 mana also covers 100, so the shown skills always fill the first columns and clamping
        // to ordersValid keeps the highlight on one of them.
        while(!GameCanvas.isRightSoftKeyPressed() && !GameCanvas.isLeftSoftKeyPressed()) {
            GameCanvas.startFrameTimer();
            GameCanvas.latchKeyStates();

            drawScene();
            ordersValid = 0;

            iconSprites.play(7, true);
            iconSprites.draw(GameCanvas.bufferGraphics, columnX[0], actionRow);

            // The second skill needs 100 mana and a non-zero per-level value in armorBonuses; levels
            // 0 and 1 keep it locked.
            if  ((Unit.units[selectedUnit].mana >= 100) && (armorBonuses[level] > 0)) {
                iconSprites.play(9, true);
                iconSprites.draw(GameCanvas.bufferGraphics, columnX[1], actionRow);
                ordersValid++;
            }

            if  ((Unit.units[selectedUnit].mana >= 200) && (resurrectionUnlocked[level] > 0)) {
                iconSprites.play(8, true);
                iconSprites.draw(GameCanvas.bufferGraphics, columnX[2], actionRow);
                ordersValid++;
            }

            iconSprites.play(15, true);
            iconSprites.draw(GameCanvas.bufferGraphics, columnX[selectedItem], actionRow);

            if (lastKeypressTime < System.currentTimeMillis()) {
                drawCommandButton(GameCanvas.bufferGraphics, columnX[selectedItem] - 3, actionRow - 40, attackOrder[selectedItem]);
            }

            canvas.flushFrame();

            if (GameCanvas.isAnyKeyPressed()) {
                lastKeypressTime = System.currentTimeMillis() + 2000;
            }

            if(GameCanvas.isLeftPressed())    selectedItem--;
            if(GameCanvas.isRightPressed())   selectedItem ++;

            if (selectedItem < 0) selectedItem = 0;
            if (selectedItem > ordersValid) selectedItem = ordersValid;

            GameCanvas.waitFrame();
        }

        // Armour and resurrection always end the action; the heal passes on summonHeal's result,
        // which is true when cancelled.
        if(GameCanvas.isRightSoftKeyPressed()) {
            actOk = false;

            if (selectedItem == 0) {
                actOk = summonHeal();

                // After a cancelled heal the view returns to the unit in slot 0.
                if (actOk) map.setViewPosition(Unit.units[0].tileX, Unit.units[0].tileY);
            } else if (selectedItem == 1) {
                castArmor();
            } else if (selectedItem == 2) {
                castResurrection();
            }
        }

        return actOk;            
    }

    /**
     * Spends 100 mana, plays the cast effect at the caster, then an effect over every living
     * team-0 unit on screen, and finally applies the level's armour bonus for three turns.
     */
    private void castArmor() {
        selectedCommand  = -1;
        Unit u            = Unit.units[selectedUnit];

        u.mana -= 100;

        // The cast effect sits 16 pixels left of and below the caster's tile position.
        int x = map.toScreenX(u.tileX) - 16;
        int y = map.toScreenY(u.tileY) + 16;

        effectSprites.play(2, true);
        resetFrame();

        while ((!effectSprites.finished) && !frameLimitReached()) {
            GameCanvas.startFrameTimer();
            map.paintTo(GameCanvas.bufferGraphics);
            effectSprites.draw(GameCanvas.bufferGraphics, x, y);
            Unit.drawAll(GameCanvas.bufferGraphics);
            drawHud(GameCanvas.bufferGraphics);
            canvas.flushFrame();
            effectSprites.advance();
            GameCanvas.waitFrame();
        } 

        effectSprites3.play(1, true);

        resetFrame();


        while ((!effectSprites3.finished) && !frameLimitReached()) {
            GameCanvas.startFrameTimer();
            map.paintTo(GameCanvas.bufferGraphics);
            Unit.drawAll(GameCanvas.bufferGraphics);

            for (int i = 0; i < 35; i++) {
                if (Unit.units[i]!=null) {
                    // Here x and y are screen positions, checked by Unit.isOutOfBounds before
                    // drawing.
                    x = map.toScreenX(Unit.units[i].tileX) + ((Unit.units[i].size - 1) * 4);
                    y = map.toScreenY(Unit.units[i].tileY) - (Unit.units[i].size * 8) - 4;

                    if ((!Unit.isOutOfBounds(x, y)) && (Unit.units[i].teamIndex == 0) && (Unit.units[i].state != 4)) {
                        effectSprites3.draw(GameCanvas.bufferGraphics, x, y);
                    }
                }
            }

            drawHud(GameCanvas.bufferGraphics);
            canvas.flushFrame();
            effectSprites3.advance();
            GameCanvas.waitFrame();
        } // while


        // Armor bonus for all player units, lasting three turns; a unit that still has it only gets
        // the three turns again, as the countdown takes the bonus away once.
        Unit.armorBonus = armorBonuses[level];

        for (int i = 0; i < 35; i++) {
            if (Unit.units[i] != null) {
                if (Unit.units[i].teamIndex == 0) {
                    if (Unit.units[i].armorTurns == 0) Unit.units[i].armor += Unit.armorBonus;
                    Unit.units[i].armorTurns   = 3;
                }
            }
        }
    }

    /**
     * Spends 200 mana and plays 10 frames of the cast effect, then both effects until they finish
     * (at most 30 frames), marking each dead team-0 unit on screen with the revive effect and
     * animation 13. Afterwards every dead team-0 unit, on screen or not, returns to state 0 with
     * full health.
     */
    private void castResurrection() {
        selectedCommand   = -1;
        Unit u            = Unit.units[selectedUnit];

        int x = map.toScreenX(u.tileX);
        int y = map.toScreenY(u.tileY) + 8;

        effectSprites.play(3, true);
        effectSprites2.play(1, true);

        u.mana -= 200;

        // The first 10 frames show only the cast effect, before the per-unit effect joins in.
        for (int i = 0; i < 10; i++) {
            GameCanvas.startFrameTimer();
            map.paintTo(GameCanvas.bufferGraphics);
            effectSprites.draw(GameCanvas.bufferGraphics, x, y);
            Unit.drawAll(GameCanvas.bufferGraphics);
            drawHud(GameCanvas.bufferGraphics);
            canvas.flushFrame();
            effectSprites.advance();
            GameCanvas.waitFrame();
        }

        resetFrame();

        while ((!effectSprites.finished  || !effectSprites2.finished) && !frameLimitReached()) {
            GameCanvas.startFrameTimer();
            map.paintTo(GameCanvas.bufferGraphics);
            effectSprites.draw(GameCanvas.bufferGraphics, x, y);

            for (int i= 0; i < 35; i++) {
                if (Unit.units[i] == null) continue;

                if (Unit.units[i].state == 4) {
                    if (Unit.units[i].teamIndex == 0) {
                        int enemyScreenX = map.toScreenX(Unit.units[i].tileX) + ((Unit.units[i].size - 2) * 4);
                        int enemyScreenY = map.toScreenY(Unit.units[i].tileY);

                        if (!Unit.isOutOfBounds(enemyScreenX, enemyScreenY)) {
                            effectSprites2.draw(GameCanvas.bufferGraphics, enemyScreenX, enemyScreenY);
                            Unit.units[i].setAnimation(13);
                        }
                    }
                }
            }

            Unit.drawAll(GameCanvas.bufferGraphics);
            drawHud(GameCanvas.bufferGraphics);
            canvas.flushFrame();

            if (!effectSprites.finished) effectSprites.advance();

            if (!effectSprites2.finished) effectSprites2.advance();

            GameCanvas.waitFrame();
        }

        // Bring the dead player units back with full health
        for (int i = 0; i < 35; i++) {
            // Revived units keep their team and position; only their state and health change here.
            if (Unit.units[i]==null) continue;

            if (Unit.units[i].state == 4) {
                if (Unit.units[i].teamIndex == 0) {
                    Unit.units[i].state     = 0;
                    Unit.units[i].health    = Unit.units[i].maxHealth;
                }
            }
        }
    }

    /**
     * Treat command of types 2 and 11. The player steps through the team-0 units marked within 2
     * tiles using left and right; the right soft key confirms and the left soft key cancels,
     * returning true. A confirmed treatment plays the effect with the healer facing the target,
     * heals 30, or 60 for type 11, marks the healer as done and returns false.
     */
    private boolean healAlly() {
        selectedCommand = -1;
        Unit unitAttacker   = Unit.units[selectedUnit];
        Unit target         = null;

        markReachable(unitAttacker);
        // selectNextUnit picks the first marked unit after the previous targetIndex, wrapping
        // round.
        selectNextUnit();

        map.setViewPosition(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
        GameCanvas.latchKeyStates();

        resetFrame();

        while(!GameCanvas.isRightSoftKeyPressed() && !GameCanvas.isLeftSoftKeyPressed()) {
            GameCanvas.startFrameTimer();
            GameCanvas.latchKeyStates();

            drawScene();
            canvas.flushFrame();
            // showPath on the current pick highlights it. It is cleared before a move and set
            // again on the new pick, so only one unit shows it.
            Unit.units[targetIndex].showPath = false;

            if(GameCanvas.isRightPressed()) {
                selectNextUnit();
                map.setViewPosition(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
            } else if(GameCanvas.isLeftPressed()) {
                selectPreviousUnit();
                map.setViewPosition(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
            }

            Unit.units[targetIndex].showPath = true;
            GameCanvas.waitFrame();

        }

        if(GameCanvas.isLeftSoftKeyPressed()) {
            return true;
        }

        GameCanvas.latchKeyStates();

        target                          = Unit.units[targetIndex];
        target.showPath                 = false;

        effectSprites3.play(4, true);

        // The main axis chooses the facing: left or right when |dx| > |dy|, otherwise up or down,
        // with ties counted as vertical. A to D are the four cast animations for that facing, and
        // a target to the right uses the negated codes.
        int A, B, C, D;

        // Animation set depends on the direction of the target
        if (GameCanvas.abs(unitAttacker.tileX - target.tileX) > GameCanvas.abs(unitAttacker.tileY - target.tileY)) {
            if (unitAttacker.tileX < target.tileX) {
                A=-5; B=-8; C=-11; D=-14;
            } else {
                A=5; B=8; C=11; D=14;
            }
        } else if (unitAttacker.tileY > target.tileY) {
            A=3; B=6; C=9; D=12;
        } else {
            A=4; B=7; C=10; D=13;
        }

        int x = map.toScreenX(target.tileX) + ((target.size - 1) * 4) - 2;
        int y = map.toScreenY(target.tileY);

        unitAttacker.setAnimation(A);
        resetFrame();

        while (!effectSprites3.finished && !frameLimitReached()) {
            GameCanvas.startFrameTimer();

            map.paintTo(GameCanvas.bufferGraphics);
            Unit.drawAll(GameCanvas.bufferGraphics);
            effectSprites3.draw(GameCanvas.bufferGraphics, x, y);
            drawHud(GameCanvas.bufferGraphics);
            canvas.flushFrame();
            effectSprites3.advance();

            // The healer steps through A, B, C and D as each part finishes, inside the effect's
            // frame loop.
            if ((unitAttacker.animation == A) && unitAttacker.animFinished) {
                unitAttacker.setAnimation(B);
            }

            if ((unitAttacker.animation == B) && unitAttacker.animFinished) {
                unitAttacker.setAnimation(C);
            }

            if ((unitAttacker.animation == C) && unitAttacker.animFinished) {
                unitAttacker.setAnimation(D);
            }

            GameCanvas.waitFrame();
        } 

        // D is set again in case the effect finished first.
        unitAttacker.setAnimation(D);
        unitAttacker.state = 1;
        target.heal(30);

        // Type 11 heals twice, 60 in all.
        if (unitAttacker.typeId == 11) {
            target.heal(30);
        }

        return false;
    } 

    /**
     * Heal skill of the hero types. It marks every living team-0 unit except types 10 and 15 and
     * lets the player pick one, then spends 65 mana, plays 13 frames of cast and heal effects and
     * heals healFactors[level] × 50 + 20: 70 on level 0, 120 on level 4 and 170 on level 8.
     */
    private boolean summonHeal() {
        selectedCommand = -1;
        Unit unitAttacker   = Unit.units[selectedUnit];
        Unit target         = null;

        // Every living player unit except the hero may be chosen
        for (int i = 0; i < 35; i++) {
            if ((Unit.units[i] != null) && (Unit.units[i].typeId != 10) && (Unit.units[i].typeId != 15) && (Unit.units[i].teamIndex == 0) && (Unit.units[i].state != 4)) {
                Unit.units[i].selected = true;
            } else if (Unit.units[i] != null) {
                Unit.units[i].selected = false;
            }
        }

        // Starts the pick from the first marked unit after the previous targetIndex.
        selectNextUnit();

        // With no unit to choose the skill is cancelled, as the left soft key cancels it.
        if (targetIndex == -1) return true;

        map.setViewPosition(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
        GameCanvas.latchKeyStates();

        resetFrame();

        while(!GameCanvas.isRightSoftKeyPressed() && !GameCanvas.isLeftSoftKeyPressed()) {
            GameCanvas.startFrameTimer();
            GameCanvas.latchKeyStates();

            drawScene();
            canvas.flushFrame();
            Unit.units[targetIndex].showPath = false;

            if(GameCanvas.isRightPressed()) {
                selectNextUnit();
                map.setViewPosition(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
            } else if(GameCanvas.isLeftPressed()) {
                selectPreviousUnit();
                map.setViewPosition(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
            }

            Unit.units[targetIndex].showPath = true;
            GameCanvas.waitFrame();
        }

        if(GameCanvas.isLeftSoftKeyPressed()) {
            return true;
        }

        // Mana is taken only after the right soft key, so a cancel costs nothing.
        unitAttacker.mana -= 65;
        GameCanvas.latchKeyStates();

        target                          = Unit.units[targetIndex];
        target.showPath                 = false;

        effectSprites.play(0, true);
        effectSprites2.play(1, true);

        // Both effects run once instead of looping.
        effectSprites.looping       = false;
        effectSprites2.looping      = false;
        unitAttacker.setAnimation(4);

        int i = 0, enemyScreenX = 0, enemyScreenY = 0, x = 0, y = 0;
        boolean r = false;

        x = map.toScreenX(target.tileX) + ((target.size - 3) * 4);
        y = map.toScreenY(target.tileY) - ((target.size + 1) * 8);

        enemyScreenX = map.toScreenX(target.tileX) + ((target.size - 1) * 4) - 2;
        enemyScreenY = map.toScreenY(target.tileY) + 12;

        // On size-3 targets the heal effect moves 8 pixels further left and up.
        if (target.size == 3) {
            enemyScreenX -= 8;
            enemyScreenY -= 8;
        }

        // Thirteen fixed frames. The heal effect on the target starts (r) once casting animation 4
        // has finished and animation 7 begins; the caster then moves on through 10 and 13.
        for (i = 0; i < 13; i ++) {
            GameCanvas.startFrameTimer();

            map.paintTo(GameCanvas.bufferGraphics);

            if (r && !effectSprites2.finished) {
                effectSprites2.draw(GameCanvas.bufferGraphics, enemyScreenX, enemyScreenY);
                effectSprites2.advance();
            } 

            Unit.drawAll(GameCanvas.bufferGraphics);

            if (effectSprites.finished == false) {
                effectSprites.draw(GameCanvas.bufferGraphics, x, y);
                effectSprites.advance();
            } 

            drawHud(GameCanvas.bufferGraphics);
            canvas.flushFrame();

            if (unitAttacker.animation == 4) {
                if (unitAttacker.animFinished) {
                    unitAttacker.setAnimation(7);
                    r = true;
                }
            } 

            if (unitAttacker.animation == 7) {
                if (unitAttacker.animFinished) {
                    unitAttacker.setAnimation(10);
                }
            } 

            if (unitAttacker.animation == 10) {
                if (unitAttacker.animFinished) {
                    unitAttacker.setAnimation(13);
                }
            }

            GameCanvas.waitFrame();
        } 

        unitAttacker.state = 1;
        target.heal(healFactors[level] * 50 + 20);

        return false;
    }

    /**
     * Attack command. The player steps through the enemies that selectUnitAt's markAttackable left
     * marked, using left and right; the right soft key attacks and the left soft key cancels,
     * returning true. The command is offered only when something was marked, so selectNextUnit
     * finds a target.
     */
    private boolean performMeleeAttack() {
        System.out.println("PlayerAtk While.");

        boolean actOk = true;
        selectedCommand = -1;
        Unit unitAttacker   = Unit.units[selectedUnit];

        selectNextUnit();

        map.setViewPosition(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
        GameCanvas.latchKeyStates();

        resetFrame();

        while(!GameCanvas.isRightSoftKeyPressed() && !GameCanvas.isLeftSoftKeyPressed()) {
            GameCanvas.startFrameTimer();
            GameCanvas.latchKeyStates();

            drawScene();
            canvas.flushFrame();
            Unit.units[targetIndex].showPath = false;

            if(GameCanvas.isRightPressed()) {
                selectNextUnit();
                map.setViewPosition(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
            } else if(GameCanvas.isLeftPressed()) {
                selectPreviousUnit();
                map.setViewPosition(Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
            }

            Unit.units[targetIndex].showPath = true;
            GameCanvas.waitFrame();
        }

        if(GameCanvas.isLeftSoftKeyPressed()) return true;

        // The targeting animation plays for at most 30 frames before the blow.
        arraySprites.play(1, true);
        resetFrame();

        while (!arraySprites.finished && !frameLimitReached()) {
            GameCanvas.startFrameTimer();
            drawScene();
            canvas.flushFrame();
            GameCanvas.waitFrame();
        }

        // resolveAttack handles damage, the effects and the end checks, for both sides alike.
        resolveAttack(unitAttacker, Unit.units[targetIndex]);

        unitAttacker.state  = 1;
        actOk       = false;

        // The targeting sprite goes back to set 0 for the next use.
        arraySprites.play(0, true);

        return actOk;
    }

    /**
     * Carries out one attack between two units of either side. It reveals fog around an unrevealed
     * attacker, plays the wind-up, works out and applies damage (with splash for type 4), plays
     * the hit effect, then either pushes a surviving defender or removes a dead one, and finally
     * sets victory or defeat.
     */
    private void resolveAttack(Unit attacker, Unit defender) {
        defender.showPath = false;

        int i, j;

        // Reveal the fog around the attacker
        if (!map.isRevealed(attacker.tileX,attacker.tileY)) {
            // fogMask true means revealed. This opens a box around the attacker from one tile left
            // to size + 1 tiles right and from halfSize + 1 above to one below, skipping tiles
            // outside the map.
            for (i = attacker.tileX - 1; i <= attacker.tileX + attacker.size + 1; i ++) {
                for (j = attacker.tileY - attacker.halfSize - 1; j <= attacker.tileY + 1; j++) {
                    if ((i >= 0) && (j >= 0) && (i < TileMap.mapWidth) && (j < TileMap.mapHeight)) {
                        TileMap.fogMask[j * TileMap.mapWidth + i] = true;
                    }
                } 
            } 
        } 

        int tx1, ty1, tx2, ty2;
        int dx = 0, dy = 0, sx = 0, sy = 0;

        tx1 = attacker.tileX;
        ty1 = attacker.tileY;
        tx2 = defender.tileX;
        ty2 = defender.tileY;

        // A is the defender's hit animation, B to E the attacker's four phases, F the defender's
        // facing and G its push animation. dx and dy point from attacker to defender; sx and sy
        // point the other way.
        int A = 0, B = 0, C = 0, D = 0, E = 0, F = 0, G = 0;

        // Animation set and knock-back depend on the direction of the defender
        if (GameCanvas.abs(tx1 - tx2) > GameCanvas.abs(ty1 - ty2)) {
            if (tx1 < tx2) {
                A=17; B=-5; C=-8; D=-11; E=-14; F=14; G=2;
                dx = 1; 
                sx = -1;
            } else { 
                A=-17; B=5; C=8; D=11; E=14; F=-14; G=-2;
                dx = -1; 
                sx = 1;
            }
        } else {
            if (attacker.tileY > defender.tileY) {
                A=16; B=3; C=6; D=9; E=12; F=13; G=1;
                dy = -1; 
                sy = 1;
            } else { 
                A=15; B=4; C=7; D=10; E=13; F=12; G=0;
                dy = 1; 
                sy = -1;
            }
        } 

        defender.setAnimation(F);
        attacker.setAnimation(B);

        System.out.println("ATK1");
        resetFrame();

        // Each phase waits for the attacker's own animation to finish, for at most 30 frames.
        while ((!attacker.animFinished) && !frameLimitReached()) {
            GameCanvas.startFrameTimer();
            drawScene();
            canvas.flushFrame();
            GameCanvas.waitFrame();    
        }

        attacker.setAnimation(C);

        System.out.println("ATK2");
        resetFrame();

        while ((!attacker.animFinished) && !frameLimitReached()) {
            GameCanvas.startFrameTimer();

            drawScene();
            canvas.flushFrame();
            GameCanvas.waitFrame();    
        }

        // Damage = base damage of the attacker type + random 0..(upgrade level * attack factor) +
        // attackBonus, which the weakness lowers until it runs out.
        int defend = Unit.unitBaseDamage[attacker.typeId] + GameCanvas.randomRange(0, (Unit.attackUpgrades[attacker.teamIndex] * Unit.unitAttacks[attacker.typeId])) + attacker.attackBonus;

        // Subtracts the defender's defence: its type's armor, its team's armor upgrade * 2 and its
        // armor bonus. The HUD defence figure uses the same terms.
        defend = defend - (Unit.unitArmor[defender.typeId] + (Unit.defenceUpgrades[defender.teamIndex] * 2) + defender.armor);
        // Example: base 12, with two attack upgrades and a type factor of 3, adds a randomRange
        // value between 0 and 6. Against type armour 2, one defence upgrade (2) and armor 1,
        // defence is 5, so damage is 12 + r - 5.
        defender.health -= defend;

        // Health does not go below 0.
        if (defender.health < 0) {
            defender.health = 0;
        }

        // Splash damage to the units near the defender
        if (attacker.typeId == 4) {
            Unit u = null;

            // Type 4 also deals 10 to every other living unit of either team within 5 tiles across
            // and 3 up or down of the defender, the attacker included when close enough; those
            // that reach 0 die.
            for (i = 0; i < 35; i ++) {
                u = Unit.units[i];

                if (u == defender) {
                    u = null;
                }

                if ((u != null) && (u.state != 4)) {
                    if ((GameCanvas.abs(u.tileX - defender.tileX) <= 5) && (GameCanvas.abs(u.tileY - defender.tileY) <= 3)) {
                        u.health -= 10;
                    }

                    if (u.health <= 0) {
                        u.health = 0;
                        u.die();
                    }
                }
            } // for
        } 

        attacker.setAnimation(D);
        effectSprites3.play(6, true);

        // Effect 6 may be swapped at random for 10 or 11, but the type checks below replace the
        // effect again for the listed types.
        if (GameCanvas.randomRange(-1, 1) >= 0) {
            effectSprites3.play(GameCanvas.randomRange(10, 11), true);
        }

        // Pick the hit effect for the attacker's type
        if ((attacker.typeId == 10) || (attacker.typeId == 15) || (attacker.typeId == 11) || (attacker.typeId == 13)) {
            effectSprites3.play(12, true);
        } else if (attacker.typeId == 1) {
            effectSprites3.play(0, true);
        } else if (attacker.typeId == 2) {
            effectSprites3.play(2, true);
        } else if ((attacker.typeId == 5) || (attacker.typeId == 8)) {
            effectSprites3.play(3, true);
        } else if (attacker.typeId == 6) {
            effectSprites3.play(5, true);
        } else if (attacker.typeId == 4) {
            effectSprites3.play(8, true);
        } 

        int tx = map.toScreenX(defender.tileX);
        int ty = map.toScreenY(defender.tileY);

        resetFrame();

        while (!attacker.animFinished && !frameLimitReached()) {
            GameCanvas.startFrameTimer();

            drawScene();
            effectSprites3.draw(GameCanvas.bufferGraphics, tx, ty);
            canvas.flushFrame();

            if (!effectSprites3.finished)
                effectSprites3.advance();

            GameCanvas.waitFrame();
        }

        attacker.setAnimation(E);
        defender.setAnimation(A);

        // Stays 1 when the defender's whole team has been wiped out
        int b = 1;

        // A surviving defender is pushed one tile away from the attacker, for example one tile
        // right when the attacker is on its left (sx = -1).
        if (defender.health > 0) {
            defender.tileX -= sx;
            defender.tileY -= sy;
            b = 0;
        } else {
            defender.die();
            TileMap.fillTiles(defender.tileX, defender.tileY,defender.size, defender.halfSize, -1);

            // b stays 1 only if no living unit of the defender's team is left after this death.
            for (i = 0; i < 35; i++) {
                if (Unit.units[i] != null) {
                    if (Unit.units[i].teamIndex == defender.teamIndex) {
                        if (Unit.units[i].state != 4) {
                            b = 0;
                        } 
                    }
                }
            } 
        } 

        // Ten more frames, in two runs of five, let the hit effect finish.
        for (i = 0; i < 5; i++) {
            GameCanvas.startFrameTimer();

            drawScene();

            if (effectSprites3.finished == false) {
                effectSprites3.draw(GameCanvas.bufferGraphics, tx, ty);
            }
            canvas.flushFrame();

            if (!effectSprites3.finished) {
                effectSprites3.advance();
            }

            GameCanvas.waitFrame();
        } // for

        for (i = 0; i < 5; i ++) {
            GameCanvas.startFrameTimer();

            drawScene();

            if (effectSprites3.finished == false) {
                effectSprites3.draw(GameCanvas.bufferGraphics, tx, ty);
            }

            canvas.flushFrame();

            if (!effectSprites3.finished) {
                effectSprites3.advance();
            }

            GameCanvas.waitFrame();
        }

        // For a survivor, moveBy(-dx, -dy) is called with the step back toward the attacker,
        // between the push animation G and the facing F.
        if (defender.health > 0) {
            map.paintTo(TileMap.mapGraphics);
            defender.setAnimation(G);
            defender.moveBy(-dx, -dy);
            defender.setAnimation(F);
        }

        attacker.state = 1;

        // Wiping out team 1 wins; the unit in slot 0 dying loses, whichever side attacked.
        if (b == 1) {
            if (defender.teamIndex == 1) {
                victory = true;
            }
        }

        if (Unit.units[0].state == 4)
            defeat = true;
    }

    /**
     * Composes one frame in the back buffer: the map, then the units, then the HUD on top. Callers
     * still have to flush it.
     */
    public final static void drawScene() {
        map.paintTo(GameCanvas.bufferGraphics);
        Unit.drawAll(GameCanvas.bufferGraphics);
        drawHud(GameCanvas.bufferGraphics);
    }

    /**
     * Acts with each ready team-1 unit in turn: choose a target, move, attack, and for type 12
     * also bombard. Each unit is then marked as done and the next one picked, until none is ready
     * or the level is lost. The view follows units on revealed tiles; for the others a loading
     * indicator is drawn instead.
     */
    private void runEnemyTurn() {
        isPlayerTurn = false;
        selectedUnit = -1;
        selectUnit(1);

        if (selectedUnit == -1) {
            return;
        }

        // The view jumps only to a unit the player can see.
        if (map.isRevealed(Unit.units[selectedUnit].tileX, Unit.units[selectedUnit].tileY)) {
            map.setViewPosition(Unit.units[selectedUnit].tileX, Unit.units[selectedUnit].tileY);
        }

        int targetRule  = -1;
        int moveRule    = -1;

        resetFrame();

        while (selectedUnit != -1 && !defeat) {
            Unit u          = Unit.units[selectedUnit];
            boolean revealed = map.isRevealed(u.tileX, u.tileY);

            if (revealed) {
                map.centerOn(u.tileX, u.tileY);
            }

            // The unit's behaviour value picks the target choice and the move rule
            if (Unit.units[selectedUnit].behaviour == 1) {
                // Behaviours 1 to 3 use target rules 0, 1 and 2 (hero, nearest, weakest) and move
                // straight toward the target. Behaviours 4 to 6 use the same target rules but
                // chase only within sight, otherwise returning home. Any other value keeps the
                // previous unit's rules; on the first unit both are -1, which means no target and
                // no move.
                targetRule = 0;
                moveRule = 1;
            } else if (Unit.units[selectedUnit].behaviour == 2) {
                targetRule = 1;
                moveRule = 1;
            } else if (Unit.units[selectedUnit].behaviour == 3) {
                targetRule = 2;
                moveRule = 1;
            } else if (Unit.units[selectedUnit].behaviour == 4) {
                targetRule = 0;
                moveRule = 0;
            } else if (Unit.units[selectedUnit].behaviour == 5) {
                targetRule = 1;
                moveRule = 0;
            } else if (Unit.units[selectedUnit].behaviour == 6) {
                targetRule = 2;
                moveRule = 0;
            }

            if (!revealed) {
                map.render();
                drawScene();
                loadingSprites.draw(GameCanvas.bufferGraphics, 80, 88);
                canvas.flushFrame();
                loadingSprites.advance();
            }

            // Order matters: the target is chosen first, moveToTarget moves toward it, and
            // attackNearby then attacks from the new position.
            chooseTarget(u, targetRule);
            moveToTarget(u, moveRule);
            attackNearby(u);

            // State 1 keeps selectUnit(1) from picking this unit again this turn.
            u.state = 1;

            // Type 12 also bombards after its normal attack.
            if (u.typeId == 12) {
                bombard(u);
            }

            selectUnit(1);
        }
    }

    /**
     * Attack of type 12 on a fixed map area. If any living unit of slots 0–8 stands on a tile in x
     * 54–81, y 0–18, it reveals x 60–69, y 0–8, plays three casting animations, and takes 2 health
     * per occupied tile in that area from each such unit, so a unit covering four tiles there
     * loses 8. The unit in slot 0 dying means defeat.
     */
    private void bombard(Unit u) {
        int shieldX         = 54;
        int shieldY         = 0;
        byte unitIndex       = 0;
        boolean unitExists = false;

        // Slots 0 to 8 are the only ones this attack looks for.
        for (shieldX = 54; shieldX < 82; shieldX++) {
            for (shieldY = 0; shieldY <19; shieldY++) {
                unitIndex = TileMap.getTileType(shieldX, shieldY);

                if ((unitIndex >= 0) && (unitIndex <= 8)) {
                    if (Unit.units[unitIndex].state != 4) {
                        unitExists = true;

                        break;
                    }
                }
            } 
        }

        if (unitExists == false) {
            return;
        }

        for (shieldX = 60; shieldX < 70; shieldX++) {
            for (shieldY = 0; shieldY < 9; shieldY++) {
                TileMap.fogMask[shieldY * TileMap.mapWidth + shieldX] = true;
            }
        }

        u.setAnimation(4);

        resetFrame();

        while (((u.animFinished == false))  && !frameLimitReached()) {
            GameCanvas.startFrameTimer();

            drawScene();
            canvas.flushFrame();
            GameCanvas.waitFrame();    
        } // while

        u.setAnimation(7);

        resetFrame();

        while (((u.animFinished == false)) && !frameLimitReached()) {
            GameCanvas.startFrameTimer();

            drawScene();
            canvas.flushFrame();
            GameCanvas.waitFrame();    
        }

        u.setAnimation(10);
        resetFrame();

        while (((u.animFinished == false)) && !frameLimitReached()) {
            GameCanvas.startFrameTimer();

            drawScene();
            canvas.flushFrame();
            GameCanvas.waitFrame();    
        }

        u.setAnimation(13);

        // The hit is counted per tile that holds a slot, not per unit.
        for (shieldX = 54; shieldX < 82; shieldX++) {
            for (shieldY = 0; shieldY < 19; shieldY++) {
                unitIndex = TileMap.getTileType(shieldX, shieldY);

                if ((unitIndex >= 0) && (unitIndex <= 8)) {
                    if ((Unit.units[unitIndex].state) != 4) {
                        Unit.units[unitIndex].health -= 2;
                    } // if state != dispose
                } // if unit_idx >= 0 && <=8
            } // for
        } // for

        // Deaths are checked for the filled slots of 0..8 only, matching the slots hit above.
        for (shieldX = 0; shieldX < 9; shieldX++) {
            if ((Unit.units[shieldX] != null) && (Unit.units[shieldX].health <= 0)) {
                Unit.units[shieldX].health = 0;
                Unit.units[shieldX].die();
            }
        }

        if (Unit.units[0].state == 4) {
            defeat = true;
        }
    } // bombard

    /**
     * Prefers the chosen target; otherwise the hero (type 10, or 15 in level 8), else the last
     * marked unit.
     */
    public final void attackNearby(Unit u) {
        int k = -1;

        // Marks the enemies in range from where the unit stands after its move.
        markAttackable(u);

        // Prefer the chosen target; otherwise the hero, else the last marked unit
        if ((targetIndex == -1) || (Unit.units[targetIndex].selected == false)) {
            for (int i = 0; i < 35; i++) {
                if ((Unit.units[i] != null) && ((Unit.units[i].typeId == 10) || (Unit.units[i].typeId == 15)) && Unit.units[i].selected) {
                    k = i;

                    break;
                } else if ((Unit.units[i] != null) && Unit.units[i].selected) {
                    k = i;
                }
            }
        } else {
            k = targetIndex;
        }

        if (k != -1) {
            int r = 0;

            // Type 8 chooses at random between a normal attack and weaken: a 0 from randomRange(0,
            // 1) attacks.
            if (u.typeId == 8) {
                r = GameCanvas.randomRange(0, 1);
            }

            if (r == 0) {
                resolveAttack(u, Unit.units[k]);
            } else {
                weaken(u, Unit.units[k]);
            }
        }
    }

    /**
     * Casts a weakness on the target, using the same facing scheme as resolveAttack. Its waits
     * read the caster type's shared sprite in Unit.sprites rather than the unit's own flag. At the
     * end the target's attackBonus drops by a third of its type's base damage for three turns.
     */
    private void weaken(Unit u, Unit target) {
        int x1, y1, x2, y2;
        target.showPath = false;

        x1 = u.tileX;
        y1 = u.tileY;
        x2 = target.tileX;
        y2 = target.tileY;

        int B = 0, C = 0, D = 0, E = 0, F = 0;

        if (GameCanvas.abs(x1 - x2) > GameCanvas.abs(y1 - y2)) {
            if (x1 < x2) {
               B=-5; C=-8; D=-11; E=-14; F=14;
            } else { 
               B=5; C=8; D=11; E=14; F=-14;
            }
        } else {
            if (u.tileY > target.tileY) {
                B=3; C=6; D=9; E=12; F=13;
            } else { 
                B=4; C=7; D=10; E=13; F=12;
            } 
        }

        target.setAnimation(F);
        u.setAnimation(B);

        resetFrame();

        while (!Unit.sprites[u.typeId].finished && !frameLimitReached()) {
            GameCanvas.startFrameTimer();

            drawScene();
            canvas.flushFrame();
            GameCanvas.waitFrame();    
        }

        u.setAnimation(C);

        resetFrame();

        while (!Unit.sprites[u.typeId].finished && !frameLimitReached()) {
            GameCanvas.startFrameTimer();

            drawScene();
            canvas.flushFrame();
            GameCanvas.waitFrame();
        }

        u.setAnimation(D);
        effectSprites3.play(7, true);

        int tx = map.toScreenX(target.tileX) + ((target.size - 1) * 4) - 2;
        // The effect is centred over the target and raised by (size + 1) × 8 pixels.
        int ty = map.toScreenY(target.tileY) - ((target.size + 1) * 8);

        resetFrame();

        while (!Unit.sprites[u.typeId].finished && !frameLimitReached()) {
            GameCanvas.startFrameTimer();

            drawScene();
            effectSprites3.draw(GameCanvas.bufferGraphics, tx, ty);
            canvas.flushFrame();

            if (!effectSprites3.finished)
                effectSprites3.advance();

            GameCanvas.waitFrame();
        }

        u.setAnimation(E);

        resetFrame();

        while (!effectSprites3.finished && !frameLimitReached()) {
            GameCanvas.startFrameTimer();

            drawScene();
            effectSprites3.draw(GameCanvas.bufferGraphics, tx, ty);
            canvas.flushFrame();
            effectSprites3.advance();

            GameCanvas.waitFrame();
        }

        // Weakens the target's attack for three turns; a new hit only renews the duration
        if (target.weaknessTurns <= 0) {
            // A new weakness lowers the bonus once; a unit already weakened keeps its penalty and
            // only gets three turns again.
            target.weaknessTurns = 3;
            
            // The penalty is a third of the target's base value, for example 12 / 3 = 4. The
            // countdown gives the same third of the unit's base value back.
            Unit.weaknessPenalty = Unit.unitBaseDamage[target.typeId] / 3;
            target.attackBonus -= Unit.weaknessPenalty;
        } else {
            target.weaknessTurns = 3;
        }
    }

    /**
     * Moves an enemy by rule t. Rule 1 heads for the target chosen by chooseTarget. Rule 0 looks
     * in the unit's sight box for a player unit, heads for it and makes it the target, or else
     * walks back home. The unit's tiles are cleared before moving and written with its slot again
     * at its new position.
     */
    public final void moveToTarget(Unit u, int t) {
        // With no target (rule -1, or no living player unit found) the unit stays put and its
        // tiles are left as they are.
        if (targetIndex < 0) {
            return;
        }

        TileMap.fillTiles(u.tileX, u.tileY, u.size, u.halfSize, -1);

        if (t == 1) {
            resolveMove(u, Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
        } else if (t == 0) {
            // Chase only player units within range, otherwise walk back home
            boolean f   = false;
            // The sight box spans range tiles to the left and range + size - 1 to the right, range
            // + halfSize up and range - 1 down. For example, range 4 with size 2 and halfSize 2 at
            // (20, 10) covers x 16–25 and y 4–13.
            int range    = Unit.unitSightRanges[u.typeId];

            for (int i = u.tileX - range; i < u.tileX + range + u.size; i++) {
                for (int j = u.tileY - range - u.halfSize; j < u.tileY + range; j++) {
                    if ((TileMap.getTileType(i, j) > 0)) {
                        if (Unit.units[TileMap.getTileType(i, j)] != null) {
                            if (Unit.units[TileMap.getTileType(i, j)].teamIndex == 0) {
                                f = true;
                                targetIndex     = TileMap.getTileType(i, j);

                                break;
                            }
                        }
                    }
                }
            }

            // A unit found here replaces the target that chooseTarget picked, and attackNearby
            // then prefers it.
            if (f) {
                resolveMove(u, Unit.units[targetIndex].tileX, Unit.units[targetIndex].tileY);
            } else {
                if ((u.tileX != u.homeX) || (u.tileY != u.homeY)) {
                    resolveMove(u, u.homeX, u.homeY);
                }
            }
        }

        TileMap.fillTiles(u.tileX, u.tileY, u.size, u.halfSize, u.slot);
    }

    /**
     * Moves the unit to the reachable tile closest to (x, y). buildMoveTargets fills up to 100
     * pathNodes, and the first node with the smallest distanceTo wins. On a revealed tile the unit
     * walks the path; on a hidden one it jumps straight there. It ends idle, with its path
     * cleared.
     */
    private void resolveMove(Unit u, int x, int y) {
        System.out.println("Move2");
        // Pick the reachable tile closest to the destination
        int dist = 9999;
        int nx = u.tileX;
        int ny = u.tileY;

        u.buildMoveTargets();

        for (int i = 0; i < 100; i++) {   
            if (u.pathNodes[i] != null) {
                if (dist > u.pathNodes[i].distanceTo(x, y)) {
                    dist = u.pathNodes[i].distanceTo(x, y);
                    nx   = u.pathNodes[i].targetX;
                    ny   = u.pathNodes[i].targetY;
                } 
            } 
        } 

        // Nothing moves when the unit already stands on the best tile.
        if ((u.tileX != nx || u.tileY != ny)) {
            if (map.isRevealed(nx, ny)) {
                map.paintTo(TileMap.mapGraphics);
                u.followPath(nx, ny);
            } else {
                u.tileX  = nx;
                u.tileY  = ny;
            }
        }

        u.setAnimation(Unit.idleAnimation);
        Unit.lastMoveDir = Unit.idleAnimation;
        u.clearPath();
    }

    /**
     * Sets targetIndex by rule: 0 picks the hero (type 10, or 15 in level 8), 1 the nearest
     * living player unit by Manhattan distance, 2 the living player unit with the lowest health.
     * Any other rule leaves it at -1.
     */
    public final void chooseTarget(Unit u, int t) {
        targetIndex = -1;

        if (t == 0) {
            System.out.println("Select Hero.");

            for (int i = 0; i < 35; i++) {
                if ((Unit.units[i] != null) && ((Unit.units[i].typeId == 10) || (Unit.units[i].typeId == 15))) {
                    targetIndex = i;

                    return;
                }
            }
        } else if (t == 2) {
            System.out.println("Select Life.");
            int i;

            // The first living player unit seeds the pick, and the second loop carries on from it
            // with a strict <, so the earliest slot wins a tie. If no such unit exists, i ends at
            // 35, the second loop never runs and targetIndex stays -1.
            for (i = 0; i < 35; i++) {
                if ((Unit.units[i] != null) && (Unit.units[i].teamIndex == 0) && (Unit.units[i].state != 4)) {
                    targetIndex = i;

                    break;
                }
            }

            for (; i < 35; i++) {
                if ((Unit.units[i] != null) && (Unit.units[i].teamIndex == 0) && (Unit.units[i].state != 4)) {
                    if (Unit.units[i].health < Unit.units[targetIndex].health) {
                        targetIndex = i;
                    }
                }
            }
        } else if (t == 1) {
            System.out.println("Select Near.");
            int i;
            int x;
            int y;
            int dist;
            int bestDist = 99;

            // The starting bestDist of 99 is replaced by the seed's distance. For example, from
            // (10, 10) a unit at (12, 13) is at distance 5 and one at (9, 8) at distance 3, so the
            // second one wins.
            for (i = 0; i < 35; i++) {
                if ((Unit.units[i] != null) && (Unit.units[i].teamIndex == 0) && (Unit.units[i].state != 4)) {
                    targetIndex = i;
                    x = Unit.units[i].tileX;
                    y = Unit.units[i].tileY;

                    bestDist = GameCanvas.abs(u.tileX - x) + GameCanvas.abs(u.tileY - y);
                    break;
                }
            }

            for (; i < 35; i++) {
                if (Unit.units[i] != null) {
                    x = Unit.units[i].tileX;
                    y = Unit.units[i].tileY;
                    dist = GameCanvas.abs(u.tileX - x) + GameCanvas.abs(u.tileY - y);

                    if ((Unit.units[i].teamIndex == 0) && (Unit.units[i].state != 4) && (dist < bestDist)) {
                            targetIndex   = i;
                            bestDist        = dist;
                    }
                }
            }
        }
    }

    /**
     * Lets the player move the selected unit with the direction keys within its range, keeping the
     * command bar up to date, until the left soft key (cancel: position restored, unit still
     * ready) or fire (move kept, state 2). Other keys toggle the health bars, open the minimap or
     * open the in-game menu. On exit the unit's slot is written back into the tiles it ends on.
     */
    private void controlUnit() {
        selectedCommand  = -1;

        for(int i = 0; i < 7; i++) {
            Unit.commands[i] = -1;
        }

        selectedCommand = -1;

        Unit u      = Unit.units[selectedUnit];

        map.centerOn(u.tileX, u.tileY);

        // Remember the start position so that a cancel can restore it
        Unit.moveStartX = u.tileX;
        Unit.moveStartY = u.tileY;

        GameCanvas.latchKeyStates();

        // Clearing the unit's own tiles lets it move across the spot it started on; they are
        // filled again at the end.
        TileMap.fillTiles(u.tileX, u.tileY, u.size, u.halfSize, -1);

        int keyPress        = 0;
        boolean r           = false;

        // The bar shown while moving comes from the current tile and is rebuilt after each step.
        selectUnitAt(selectedUnit);

        // Sets the tile map's overlay state and places its cursor 58 and 48 pixels left of and
        // above the unit's screen position while the move lasts.
        TileMap.overlayState = 1;
        TileMap.cursorX = map.toScreenX(u.tileX) - 58;
        TileMap.cursorY = map.toScreenY(u.tileY) - 48;

        int uX      = u.tileX;
        int uY      = u.tileY;

        map.render();
        Unit.updateSortedOrder();

        resetFrame();

        while(!GameCanvas.isLeftSoftKeyPressed() && !GameCanvas.isFirePressed()) {
            GameCanvas.startFrameTimer();
            GameCanvas.latchKeyStates();

            drawScene();
            canvas.flushFrame();

            // Movement is limited to the unit's move range around its start tile
            if ((GameCanvas.isKeyHeld(1) && (GameCanvas.abs(u.tileX - uX) <= u.moveRange) && (GameCanvas.abs(u.tileY - 1 - uY))<= (u.moveRange / 2) + 1)) {
                 u.moveUp();
                 r = true;
                 selectUnitAt(selectedUnit);
            } else if (GameCanvas.isKeyHeld(16) && (GameCanvas.abs(u.tileX - uX) <= u.moveRange) && (GameCanvas.abs(u.tileY + 1 - uY))<= (u.moveRange / 2) + 1) {
                u.moveDown();
                r = true;
                selectUnitAt(selectedUnit);
            } else if (GameCanvas.isKeyHeld(64) && (GameCanvas.abs(u.tileX - 1 - uX) <= u.moveRange) && (GameCanvas.abs(u.tileY - uY))<= (u.moveRange / 2) + 1) {
                r = true;
                u.moveLeft();
                selectUnitAt(selectedUnit);
            } else if (GameCanvas.isKeyHeld(4) && (GameCanvas.abs(u.tileX + 1 - uX) <= u.moveRange) && (GameCanvas.abs(u.tileY - uY))<= (u.moveRange / 2) + 1) {
                r = true;
                u.moveRight();
                selectUnitAt(selectedUnit);
            }

            // Mask 512 toggles Unit.showHealthBars.
            if(GameCanvas.isKeyPressed(512)) Unit.showHealthBars = !Unit.showHealthBars;

            // Mask 2048 opens the minimap; the tiles, map and draw order are rebuilt after it
            // closes.
            if(GameCanvas.isKeyPressed(2048)) {
                showMinimap();
                map.redrawAllTiles();
                map.render();
                Unit.updateSortedOrder();
            }

            if (GameCanvas.isKeyPressed(4096)) {
                GameCanvas.applyReleasedKeys();

                // Starting at 3 enters the loop. Choosing the sound item (3) keeps the menu open;
                // any other choice, or a cancel, closes it after its action.
                keyPress = 3;

                // Toggling the sound keeps the menu open
                while (keyPress == 3)  {
                    keyPress = showMenu(1);

                    if(keyPress == 1) {
                        saveGame();
                    } else if (keyPress == 2) {
                        showAssignments();
                    } else if (keyPress == 3) {
                        soundOn = !soundOn;

                        if (soundOn) {
                            GameCanvas.playMusic(-1);
                        } else {
                            GameCanvas.stopMusic();
                        } 
                    } else if (keyPress == 4) {
                        // Quitting sets gameOver and returns at once; runPlayerPhase and
                        // playLevels then end, and run shows the title again.
                        gameOver = true;

                        return;
                    }
                }

                map.render();
                map.paintTo(TileMap.mapGraphics);
                Unit.updateSortedOrder();

                GameCanvas.latchKeyStates();
             }

            // Once no key is held after a move, the unit goes back to its idle animation.
            if(r && !GameCanvas.hasAnyKeyHeld()) {
                u.setAnimation(Unit.idleAnimation);
                Unit.lastMoveDir = Unit.idleAnimation;
            }

            GameCanvas.applyReleasedKeys();
            GameCanvas.waitFrame();         
        }

        u.setAnimation(Unit.idleAnimation);
        Unit.lastMoveDir = Unit.idleAnimation;

        TileMap.overlayState = 0;

        // Cancel puts the unit back on its start tile and leaves its state unchanged, so it stays
        // ready.
        if (GameCanvas.isLeftSoftKeyPressed()) {
            u.tileX = Unit.moveStartX;
            u.tileY = Unit.moveStartY;
        } else {
            // A move of at most one tile in both axes from the last confirmed position only
            // adjusts the view; longer moves recentre it.
            if (GameCanvas.abs(u.tileX - lastX) <= 1) {
                if (GameCanvas.abs(u.tileY - lastY) <= 1) {
                    map.setViewPosition(u.tileX,u.tileY);
                } else {
                    map.centerOn(u.tileX,u.tileY);
                }
            } else {
                map.centerOn(u.tileX,u.tileY);
            }

            lastX = u.tileX;
            lastY = u.tileY;

            // State 2 marks the unit as moved; selectUnit only picks units in state 0.
            u.state = 2;
        }

        // The unit's slot goes back into the tiles it now covers, so the map reports it again.
        TileMap.fillTiles(u.tileX, u.tileY,u.size,u.halfSize, u.slot);
    }

    /**
     * Draws an overview at 2 pixels per tile, centred on the screen, into the map buffer, then
     * redraws each frame until a key is pressed. Units are tinted by team (red for team 1, blue
     * otherwise, white for the selected one) with a pulsing brightness, fogged tiles are drawn
     * black, and markers show as rings.
     */
    public final static void showMinimap(){
        canvas.fillBackground(0xFFFFFF);
        int tileIndex = 0;
        int color     = 0;

        GameCanvas.bufferGraphics.setColor(0xffffff);

        // Centring example: a map 64 tiles wide is 128 pixels, so mx = (240 - 128) / 2 = 56.
        int mx = (GameCanvas.width - (TileMap.mapWidth * 2)) / 2;
        int my = (GameCanvas.height - (TileMap.mapHeight * 2)) / 2;
        TileMap.mapGraphics.setColor(0x000000);
        // The map buffer is cleared to black over 176 × 208 pixels before the tiles are drawn into
        // it.
        TileMap.mapGraphics.fillRect(0,0,176,208);

        for (int i = 0; i < TileMap.mapWidth; i++) {
            for (int j = 0; j < TileMap.mapHeight; j ++) {
                tileIndex = TileMap.tileIds[j * TileMap.mapWidth + i];

                try {
                    // Grab the suggested color based on the type of terrain specified
                    // for the given tile
                    if (level < 5) {
                        // Each level range has its own table mapping a tile id to a palette index;
                        // level 5 uses the third table.
                        tileIndex = GameMain.terrainPalette1[tileIndex];
                    } 

                    if (level == 5) {
                        tileIndex = GameMain.terrainPalette3[tileIndex];
                    } 

                    if (level > 5) {
                        tileIndex = GameMain.terrainPalette2[tileIndex];
                    }
                } catch(Exception ex) { // Tiles without a palette entry use the first color
                   tileIndex = 0;
                }

                // The palette index picks the RGB colour of this tile's 2 × 2 square.
                color = GameMain.palette[tileIndex];

                TileMap.mapGraphics.setColor(color);

                // Draw the rectangular tile corresponding to this region on the mini-map
                TileMap.mapGraphics.fillRect((i * 2) + mx, (j * 2) + my, 2, 2);
            } // for j
        } // for i

        // Mark tiles of type -3 with a yellow dot
        for (int i = 0; i < TileMap.mapWidth; i++) {
            for (int j = 0; j < TileMap.mapHeight; j++) {
                tileIndex = TileMap.tileTypes[j * TileMap.mapWidth + i];

                if (tileIndex == -3) {
                    TileMap.mapGraphics.setColor(0xFFFF00);
                    // The dot is 8 pixels wide and sits 8 pixels above its tile.
                    TileMap.mapGraphics.fillArc((i * 2) + mx, (j * 2) + my - 8, 8, 8,1,360);
                }
            } // for j
        } // for i

        // d and a drive the brightness pulse; p and f are the offset and diameter of the growing
        // ring; g and b are the map size in pixels.
        int d = -10;
        int a = 240;
        int p = 0;
        int f = 0;
        int g = TileMap.mapWidth * 2;
        int b = TileMap.mapHeight * 2;

        GameCanvas.latchKeyStates();

        resetFrame();

        // The buffer with the tiles is drawn fresh each frame, and the units, fog and markers go
        // on top of it.
        while(!GameCanvas.isAnyKeyPressed() && !GameCanvas.isLeftSoftKeyPressed() && !GameCanvas.isRightSoftKeyPressed()) {
            GameCanvas.startFrameTimer();
            GameCanvas.latchKeyStates();

            GameCanvas.bufferGraphics.drawImage(TileMap.mapBuffer,0, 0,0);

            // Render the pieces on the map with the correct tint to indicate to which player they belong
            for (int i = 0; i < 35; i++) {
                Unit u = null;
                int r = 0, gp = 0, bp = 0;

                if ((u = Unit.units[i]) != null) {
                    if (u.state != 4) {
                        if (u.teamIndex == 1) r = a;  else bp = a;      // Set the primary color using the players team
                        // The selected unit is drawn white, so this assumes selectedUnit is valid
                        // while the minimap is open.
                        if (u.slot == Unit.units[selectedUnit].slot) r = gp = bp = a;       // The selected unit is drawn white
                        GameCanvas.bufferGraphics.setColor(r, gp, bp);

                        // A unit fills 2 × size by 2 × halfSize pixels from its tile, matching the
                        // 2-pixel tile scale.
                        GameCanvas.bufferGraphics.fillRect((u.tileX * 2) + mx, (u.tileY * 2) + my, 2 * u.size, 2 * u.halfSize);
                    } // if
                } // if u != null
            } // for

            // Render the fogged out map areas
            for (int i = 0; i < TileMap.mapWidth; i++) {
                for (int j = 0; j < TileMap.mapHeight; j ++) {
                    // Tiles not yet revealed are blacked out over the terrain and units.
                    if (!TileMap.fogMask[j * TileMap.mapWidth + i]) {
                        GameCanvas.bufferGraphics.setColor(0x0);
                        GameCanvas.bufferGraphics.fillRect((i * 2) + mx, (j * 2) + my, 2, 2);
                    }
                }
            }

            // Pulse the unit brightness between 150 and 240
            a -= d;

            // Starting at 240 with d = -10, the first step gives 250 and flips d, so a then falls
            // 10 per frame to 140 and flips again; the colour values stay within 140 to 250.
            if ((a < 150) || (a > 240)) {
                d = -d;
            }

            // Render each of the markers on the map
            for (int i = 0; i < 10; i++) {
                if (markers[i] < 0) {
                    continue;
                }

                // Example: 12045 decodes to tile (12, 45).
                int fx = markers[i] / 1000;
                int fy = markers[i] % 1000;

                // Only markers on tiles not yet revealed are drawn.
                if (!TileMap.fogMask[fy * TileMap.mapWidth + fx]) {
                    int inc = (fx * 2) + mx;
                    int dec = (fy * 2) + my;

                    GameCanvas.bufferGraphics.setColor(0x0,255,0);
                    GameCanvas.bufferGraphics.drawArc(inc - 1, dec - 1, 3, 3,0, 360);

                    // Clip the growing ring to the map area
                    GameCanvas.bufferGraphics.setClip(mx, my, g, b);
                    // The clip keeps the growing ring inside the map area; the full screen clip is
                    // set again after it.
                    GameCanvas.bufferGraphics.clipRect(mx, my, g, b);

                    GameCanvas.bufferGraphics.drawArc(inc - p,dec - p,f,f,0, 360);
                    GameCanvas.bufferGraphics.setClip(0,0,GameCanvas.width,GameCanvas.height);
                    GameCanvas.bufferGraphics.clipRect(0,0,GameCanvas.width,GameCanvas.height);
                } // if
            } // for i

            // Grow the marker ring
            f += 4;
            // f grows by 4 and p by 2 per frame, so the ring stays centred on the marker. Both
            // wrap on the same frame, the 76th, when f reaches 304 and p 152.
            p += 2;

            if (f > 300) f = 0;
            if (p > 150) p = 0;

            canvas.flushFrame();
            GameCanvas.waitFrame();         
        } // while

        GameCanvas.latchKeyStates();
    }

    public final static void drawHud(Graphics g){
        // Example: height 320 and offset 0 give a command row at y 257.
        hudY = GameCanvas.height + GameCanvas.offsetY - 63;
        Image ou = null;

        try {        
            // Draw the tall map objects (trees, houses, sword) over the units
            for (int i = 0; i < TileMap.objectCount; i++) {
                // Only revealed tiles (fogMask true) get their tall object drawn.
                if (TileMap.fogMask[TileMap.objectY[i] * TileMap.mapWidth + TileMap.objectX[i]]) {
                    int x = map.toScreenX(TileMap.objectX[i]);
                    int y = map.toScreenY(TileMap.objectY[i]);

                    if (!Unit.isOutOfBounds(x,y)) {
                        int index = TileMap.objectY[i] * TileMap.mapWidth + TileMap.objectX[i];
                        if (TileMap.tileTypes[index] == -6) {
                            // Each image is loaded on first use and kept until clearResources
                            // drops it.
                            if (TileMap.hwood1Image == null) TileMap.hwood1Image = Image.createImage("/hwood1.png");

                            ou = TileMap.hwood1Image;
                        } else if (TileMap.tileTypes[index] == -8) {
                            if (TileMap.hwood2Image == null) TileMap.hwood2Image = Image.createImage("/hwood2.png");

                            ou = TileMap.hwood2Image;
                        } else if (TileMap.tileTypes[index] == -21) {
                            if (TileMap.hwood3Image == null) TileMap.hwood3Image = Image.createImage("/hwood3.png");

                            ou = TileMap.hwood3Image;
                        } else if (TileMap.tileTypes[index] == -22) {
                            if (TileMap.hwood4Image == null) TileMap.hwood4Image = Image.createImage("/hwood4.png");
       
                            ou = TileMap.hwood4Image;
                        } else if (TileMap.tileTypes[index] == -15) {
                            if (TileMap.hhouse1Image == null) TileMap.hhouse1Image = Image.createImage("/hhouse1.png");

                            ou = TileMap.hhouse1Image;
                        } else if (TileMap.tileTypes[index] == -16) {
                            if (TileMap.hhouse2Image == null) TileMap.hhouse2Image = Image.createImage("/hhouse2.png");

                            ou = TileMap.hhouse2Image;
                        } else if (TileMap.tileTypes[index] == -17) {
                            if (TileMap.hhouse3Image == null) TileMap.hhouse3Image = Image.createImage("/hhouse3.png");

                            ou = TileMap.hhouse3Image;
                        } else if (TileMap.tileTypes[index] == -26) {
                            if (TileMap.hswordImage == null) TileMap.hswordImage = Image.createImage("/hsword.png");

                            ou = TileMap.hswordImage;
                        }

                        if (ou != null) {
                            // The image is drawn with its bottom edge 24 pixels above the tile's
                            // screen y.
                            g.drawImage(ou, x, y - 24 - ou.getHeight(),0);
                            ou = null;
                        } // ou != null
                    } // if !out of bounds
                } // if fogmask idx == 1
            } // for i
        } catch(Exception ex) {
            ex.printStackTrace();
        } // catch

        resourceSprites.play(15, true);
        resourceSprites.draw(g, 0, 0);

        // Gold, wood, the unit count and the ready-unit count along the top bar.
        drawNumber(g, 34, 20 - 1, gold);
        drawNumber(g, 115, 20 - 1, wood);
        drawTwoDigit(g, 192, 20 - 1, unitCount);

        resourceSprites.play(10, true);
        resourceSprites.draw(g, 208, 20 - 1);
        drawTwoDigit(g, 208, 20 - 1, ownedCount);

        if (selectedUnit >= 0) {

            if (Unit.units[selectedUnit].portrait != null) {
                g.drawImage(Unit.units[selectedUnit].portrait, 9, 269, 0);
            }

            // Health and mana bars, 38 pixels at most
            int hv = (38000 / (Unit.units[selectedUnit].maxHealth + 1));
            // With maxHealth 200, 38000 / 201 = 189, so 100 health gives a bar of 18 pixels and
            // 200 health 37; the + 1 avoids dividing by zero when the maximum is 0.
            int w   = (hv * Unit.units[selectedUnit].health) / 1000;

            g.setColor(0x008200);
            g.drawRect(9,310 - 1,w,1);

            g.setColor(0x00FC00);
            g.drawRect(9,310,w,1);

            int ma = (38000 / (Unit.units[selectedUnit].maxMana + 1));
            // The mana bar uses the same scale against maxMana.
            w = (ma * Unit.units[selectedUnit].mana) / 1000;

            g.setColor(0x000082);
            g.drawRect(9,315 - 1,w,1);

            g.setColor(0x0000FC);
            g.drawRect(9,315,w,1);
        }

        interfaceSprites.draw(g,0,320);    

        // With no selected unit, or one without a portrait, the head image shows whose turn it is.
        if ((selectedUnit < 0) || (Unit.units[selectedUnit].portrait == null)) {
            if (isPlayerTurn) {
                g.drawImage(Unit.headPlayer, 0, 258, 0);
            } else {
                g.drawImage(Unit.headEnemy, 0, 258, 0);
            }
        }

        if (selectedUnit >= 0) {
            g.setColor(0xFFFFFF);
            g.drawString(Unit.unitNames[Unit.units[selectedUnit].typeId], 60, 272, 0);

            // Attack range
            iconSprites.play(16, true);
            iconSprites.draw(g, 62, 315);
            // Attack is shown as a low figure (base + attackBonus) and, after a dash, a high one
            // that adds (attack upgrades + 1) × the type's attack factor.
            drawTwoDigit(g, 82, 312, Unit.unitBaseDamage[Unit.units[selectedUnit].typeId] + Unit.units[selectedUnit].attackBonus);

            g.setColor(0xFFFFFF);
            g.drawLine(98, 307, 103, 307);
            drawTwoDigit(g, 106, 312, Unit.unitBaseDamage[Unit.units[selectedUnit].typeId] + (Unit.attackUpgrades[Unit.units[selectedUnit].teamIndex] + 1) * Unit.unitAttacks[Unit.units[selectedUnit].typeId] + Unit.units[selectedUnit].attackBonus);

            // Defence
            iconSprites.play(17, true);
            iconSprites.draw(g, 122, 315);
            // Defence adds the type's armour, twice the team's defence upgrades, and the unit's
            // armour bonus.
            drawTwoDigit(g, 141, 312, Unit.unitArmor[Unit.units[selectedUnit].typeId] + Unit.defenceUpgrades[Unit.units[selectedUnit].teamIndex] * 2 + Unit.units[selectedUnit].armor);

            // Status icons: armour while armorTurns runs, weakness while weaknessTurns runs, and
            // icon 26 on team-1 units in level 8.
            iconSprites.play(27, true);

            if (Unit.units[selectedUnit].armorTurns > 0) {
                iconSprites.draw(g, 160, 285);
            }

            iconSprites.play(28, true);

            if (Unit.units[selectedUnit].weaknessTurns > 0) {
                iconSprites.draw(g, 175, 285);
            }

            iconSprites.play(26, true);

            if ((Unit.units[selectedUnit].teamIndex == 1) && (level == 8)) {
                iconSprites.draw(g, 190, 285);
            }
        }

        //Commands panel
        for(int i = 0; i < 7; i++){
            // Each filled slot shows the icon frame equal to its command value.
            if (Unit.commands[i] >= 0) {
                iconSprites.play(Unit.commands[i], true);
                iconSprites.draw(g, columnX[i], hudY);
            }
        }

        // Cursor on the selected command
        if (selectedCommand != -1) {
            iconSprites.play(15, true);
            iconSprites.draw(g, columnX[selectedCommand], hudY);
        }                                     
    }

    /**
     * Writes savedLevel as the single byte of record 1 in the purchase store. An empty store gets
     * that record first, since setRecord only replaces a record that already exists.
     */
    public final static void saveSmsLevel() {
        try {
            RecordStore dest = RecordStore.openRecordStore("P15_SMS", true);
            byte[] record = new byte[1];

            if (dest.getNumRecords() == 0) {
                dest.addRecord(record, 0, 1);
            }

            record[0] = savedLevel;

            dest.setRecord(1, record, 0, record.length);
            dest.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        } // catch
    }

    /**
     * Reads savedLevel from that byte; with no record, savedLevel keeps its current value, -99 at
     * start.
     */
    public final static void loadSmsLevel() {
        try {
            RecordStore source = RecordStore.openRecordStore("P15_SMS", true);

            if (source.getNumRecords() < 1) {
                source.closeRecordStore();
                return;
            }

            byte[] record = new byte[1];

            source.getRecord(1, record, 0);
            savedLevel = record[0];
            source.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        } // catch
    }

    /**
     * Decides whether the current level may be played. There is no prompt while the stored
     * purchase level is at least level; otherwise a notice is shown, the left soft key refuses,
     * and the right soft key asks Verifier and, on success, raises and stores the level.
     */
    public final static boolean checkSmsPurchase() {
        boolean smsPurchased = true;

        loadSmsLevel();

        System.out.println("Check SMS:" + savedLevel + "Level:" + level);

        // With nothing stored savedLevel is -99, so every level prompts. A first success raises it
        // to -98, which the check below turns into 1.
        if (savedLevel < level) {
            System.out.println("Get SMS.");
            canvas.fillBackground(0x000000);
            GameCanvas.bufferGraphics.setColor(0xFFFFFF);
            GameCanvas.bufferGraphics.drawString("Continue",0,0,0);
            GameCanvas.bufferGraphics.drawString("Translation",0,18,0);
            GameCanvas.bufferGraphics.drawString("Alex Sample",0,36,0);
            GameCanvas.bufferGraphics.drawString("www.translator.example",0,54,0);
            GameCanvas.bufferGraphics.drawString("year 2010",0,72,0);
            GameCanvas.bufferGraphics.drawString("????????",0,90,0);
            GameCanvas.bufferGraphics.drawString("?",0,150,0);
            GameCanvas.bufferGraphics.drawString("?",152,150,0);
            canvas.flushFrame();

            GameCanvas.latchKeyStates();
            resetFrame();

            while (!GameCanvas.isLeftSoftKeyPressed() && !GameCanvas.isRightSoftKeyPressed()) {
                GameCanvas.latchKeyStates();
                Thread.yield();
            }

            if (GameCanvas.isRightSoftKeyPressed()) {
                // Only a true result from Verifier.verify counts as a purchase.
                if (Verifier.verify("130", 5) == true) {
                    savedLevel++;

                    if (savedLevel < 0) {
                        savedLevel = 1;
                    }

                    saveSmsLevel();
                    smsPurchased = true;
                } else {
                    smsPurchased = false;
                } // verify
            } else {
                smsPurchased = false;
            }

            GameCanvas.latchKeyStates();
        }

        return smsPurchased;
    } // checkSmsPurchase

    /**
     * Asks for a garbage collection, then spins with Thread.yield for 200 ms; it also resets the
     * frame counter.
     */
    public final static void waitBriefly() {
        System.gc();

        long elapsed = System.currentTimeMillis() + 200;
        resetFrame();

        while(System.currentTimeMillis() < elapsed) {
            Thread.yield();
        }
    }

    /**
     * Joins four bytes, most significant first, masking each to 0–255 so that sign bits do not
     * spread. 0, 0, 1, 44 gives 300, and four bytes of -1 give -1, which is how loadGame
     * recognises an empty unit slot.
     */
    public final static int bytesToInt(byte a, byte b, byte c, byte d){
        int value;

        value = ((a & 0xFF) << 24) + ((b & 0xFF) << 16)
                   + ((c & 0xFF) << 8) + (d & 0xFF);

        return(value);
    }

    /**
     * Joins two bytes into 0–65535, for example 1, 2 into 258; loadGame casts the result to short.
     */
    public final static int bytesToShort(byte a, byte b){
        int value;

        value = ((a & 0xFF) << 8)  + (b & 0xFF);

        return(value);
    }

    // Stores the level if it beats the stored best and returns the best level
    public final static byte saveBestLevel(byte level){

        // Record 4 of the save store holds the best finished level as one byte.
        byte record[] = new byte[1];

        try {

            RecordStore source = RecordStore.openRecordStore("WarIII_Save_03", true);
            byte res        = 0;

            // On an empty store the read of record 4 throws, and the catch below creates it.
            source.getRecord(4, record, 0);

            // The comparison is signed, so -1 never replaces a stored level.
            if (level > record[0]) {
                record[0] = level;
                source.setRecord(4, record, 0, 1);

                res = level;
            } else {
                res = record[0];
            }
            source.closeRecordStore();
        } catch (Exception ex) {
            // An empty store or a failed read ends up here. Four one-byte records are created when
            // the store is empty, since setRecord only works on existing ids; record 4 is then set
            // to 0, and 0 is returned.
            System.out.println("Error!NoPassed.");

            try {
               record[0] = 0;
               RecordStore dest;

               dest = RecordStore.openRecordStore("WarIII_Save_03", true);

               if(dest.getNumRecords() == 0) {
                   dest.addRecord(record,0,1);
                   dest.addRecord(record,0,1);
                   dest.addRecord(record,0,1);
                   dest.addRecord(record,0,1);
               }

               dest.setRecord(4,record,0,1);
               dest.closeRecordStore();
            } catch(Exception ex2) {
                ex2.printStackTrace();
            }        
        }

        return(record[0]);
    }

    /**
     * Writes the running game into the save store. Record 1 holds 56 bytes of level, resources,
     * flags, upgrades, turn count, markers and difficulty; record 2 one byte of fog per tile;
     * record 3 a 93-byte block for each of slots 0 to 34. loadGame reads the same offsets, so the
     * two must change together.
     */
    public final static void saveGame() {
        System.out.println("Saving Game...");

        try {
            RecordStore dest = RecordStore.openRecordStore("WarIII_Save_03", true);
            byte result[] = new byte[56];

            // A new store gets four placeholder records, so that the setRecord calls for ids 1 to
            // 4 have records to replace; record 4 is the best-level byte used by saveBestLevel.
            if (dest.getNumRecords() == 0) {
                dest.addRecord(result, 0, 1);
                dest.addRecord(result, 0, 1);
                dest.addRecord(result, 0, 1);
                dest.addRecord(result, 0, 1);
            }

            result[0] = (byte) level;   
            // Gold and wood are stored most significant byte first, in bytes 1–4 and 5–8.
            result[1] = (byte) ((gold >> 24) & 0xFF);   
            result[2] = (byte) ((gold >> 16) & 0xFF);                    
            result[3] = (byte) ((gold >> 8) & 0xFF);               
            result[4] = (byte)   (gold & 0xFF);

            result[5] = (byte) ((wood >> 24) & 0xFF);   
            result[6] = (byte) ((wood >> 16) & 0xFF);                    
            result[7] = (byte) ((wood >> 8) & 0xFF);               
            result[8] = (byte)   (wood & 0xFF);

            // Byte 9 packs the two one-time commands: blood counts 1 and demons 2, so having only
            // demons left gives 2.
            if ((bloodAvailable == false) && (demonsAvailable == false)) result[9] = 0;
            else if ((bloodAvailable == true) && (demonsAvailable == false)) result[9] = 1;
            else if ((bloodAvailable == false) && (demonsAvailable == true)) result[9] = 2;
            else if ((bloodAvailable == true) && (demonsAvailable == true)) result[9] = 3;

            // Both teams' upgrade levels are saved in single bytes, followed by the turn count in
            // byte 14.
            result[10] = (byte) (Unit.defenceUpgrades[0]);
            result[11] = (byte) (Unit.defenceUpgrades[1]);
            result[12] = (byte) (Unit.attackUpgrades[0]);
            result[13] = (byte) (Unit.attackUpgrades[1]);
            result[14] = (byte) (turnCount);

            // Each marker takes four bytes at 15 + 4i, the last one ending at byte 54.
            for (int i = 0; i < 10; i++) {
                result[(i * 4) + 15]   = (byte) ((markers[i] >> 24) & 0xFF);
                result[(i * 4) + 16]   = (byte) ((markers[i] >> 16) & 0xFF);                    
                result[(i * 4) + 17]   = (byte) ((markers[i] >> 8) & 0xFF);               
                result[(i * 4) + 18]   = (byte)   (markers[i] & 0xFF);
            }

            // Difficulty takes the final byte, 55.
            result[55] = (byte) (difficulty);

            dest.setRecord(1, result, 0, result.length);

            byte fogmask[] = new byte[TileMap.fogMask.length];
            int i = 0;

            // A revealed tile is stored as 0
            for (i = 0; i < TileMap.fogMask.length; i++) {
                if (TileMap.fogMask[i] == true) {
                    fogmask[i] = 0;
                } else {
                    fogmask[i] = 1;
                }
            }

            dest.setRecord(2, fogmask, 0, fogmask.length);


            // 93 bytes per unit slot; an empty slot keeps the type bytes at -1
            final int M    = 3255;
            // 35 × 93 = 3255 bytes; slot i starts at offset 93 × i.
            byte state[]      = new byte[M];
            int idPtr         = 0;
            Unit u            = null;

            for (i = 0; i < 35; i++) {
                u = Unit.units[i];           
                // Written for every slot first, so an empty slot decodes to type -1.
                state[idPtr + 59] = (byte)  (-1 & 0xFF);
                state[idPtr + 60] = (byte)  (-1 & 0xFF);                    
                state[idPtr + 61] = (byte)  (-1 & 0xFF);               
                state[idPtr + 62] = (byte)  (-1 & 0xFF);

                if (u != null) {
                   // Offsets 0–27 hold health, max health, mana, max mana, move range, attack
                   // bonus and armour, four bytes each.
                   state[idPtr + 0] = (byte) ((u.health >> 24) & 0xFF);   
                   state[idPtr + 1] = (byte) ((u.health >> 12) & 0xFF);                    
                   state[idPtr + 2] = (byte) ((u.health >> 8) & 0xFF);               
                   state[idPtr + 3] = (byte)   (u.health & 0xFF);

                   state[idPtr + 4] = (byte) ((u.maxHealth >> 24) & 0xFF);   
                   state[idPtr + 5] = (byte) ((u.maxHealth >> 12) & 0xFF);                    
                   state[idPtr + 6] = (byte) ((u.maxHealth >> 8) & 0xFF);               
                   state[idPtr + 7] = (byte)   (u.maxHealth & 0xFF);

                   state[idPtr + 8] = (byte)   ((u.mana >> 24) & 0xFF);   
                   state[idPtr + 9] = (byte)   ((u.mana >> 12) & 0xFF);                    
                   state[idPtr + 10] = (byte)  ((u.mana >> 8) & 0xFF);               
                   state[idPtr + 11] = (byte)  ( u.mana & 0xFF);

                   state[idPtr + 12] = (byte)  ((u.maxMana >> 24) & 0xFF);   
                   state[idPtr + 13] = (byte)  ((u.maxMana >> 12) & 0xFF);                    
                   state[idPtr + 14] = (byte)  ((u.maxMana >> 8) & 0xFF);               
                   state[idPtr + 15] = (byte)  ( u.maxMana & 0xFF);

                   state[idPtr + 16] = (byte)   ((u.moveRange >> 24) & 0xFF);   
                   state[idPtr + 17] = (byte)   ((u.moveRange >> 12) & 0xFF);                    
                   state[idPtr + 18] = (byte)   ((u.moveRange >> 8)  & 0xFF);               
                   state[idPtr + 19] = (byte)    (u.moveRange & 0xFF);

                   state[idPtr + 20] = (byte)    ((u.attackBonus >> 24) & 0xFF);   
                   state[idPtr + 21] = (byte)    ((u.attackBonus >> 12) & 0xFF);                    
                   state[idPtr + 22] = (byte)    ((u.attackBonus >> 8) & 0xFF);               
                   state[idPtr + 23] = (byte)     (u.attackBonus & 0xFF);

                   state[idPtr + 24] = (byte)    ((u.armor >> 24) & 0xFF);   
                   state[idPtr + 25] = (byte)    ((u.armor >> 12) & 0xFF);                    
                   state[idPtr + 26] = (byte)    ((u.armor >> 8) & 0xFF);               
                   state[idPtr + 27] = (byte)     (u.armor & 0xFF);

                   // Size and halfSize take one byte each at 28 and 29, followed by the sprite
                   // width and height at 30–37 and the two effect timers at 38–45.
                   state[idPtr + 28] = (byte)    (u.size & 0xFF);   
                   state[idPtr + 29] = (byte)    (u.halfSize & 0xFF);                    
                   state[idPtr + 30] = (byte)    ((u.spriteWidth >> 24) & 0xFF);               
                   state[idPtr + 31] = (byte)    ((u.spriteWidth >> 12) & 0xFF);

                   state[idPtr + 32] = (byte)    ((u.spriteWidth >> 8) & 0xFF);               
                   state[idPtr + 33] = (byte)     (u.spriteWidth & 0xFF);
                   state[idPtr + 34] = (byte)    ((u.spriteHeight >> 24) & 0xFF);   
                   state[idPtr + 35] = (byte)    ((u.spriteHeight >> 12) & 0xFF);                    
                   state[idPtr + 36] = (byte)    ((u.spriteHeight >> 8) & 0xFF);               
                   state[idPtr + 37] = (byte)     (u.spriteHeight & 0xFF);

                   state[idPtr + 38] = (byte)    ((u.armorTurns >> 24) & 0xFF);   
                   state[idPtr + 39] = (byte)    ((u.armorTurns >> 12) & 0xFF);                    
                   state[idPtr + 40] = (byte)    ((u.armorTurns >> 8) & 0xFF);               
                   state[idPtr + 41] = (byte)     (u.armorTurns & 0xFF);

                   state[idPtr + 42] = (byte)    ((u.weaknessTurns >> 24) & 0xFF);   
                   state[idPtr + 43] = (byte)    ((u.weaknessTurns >> 12) & 0xFF);                    
                   state[idPtr + 44] = (byte)    ((u.weaknessTurns >> 8) & 0xFF);               
                   state[idPtr + 45] = (byte)     (u.weaknessTurns & 0xFF);

                   state[idPtr + 46] = (byte)    ((u.slot >> 24) & 0xFF);   
                   state[idPtr + 47] = (byte)    ((u.slot >> 12) & 0xFF);                    
                   state[idPtr + 48] = (byte)    ((u.slot >> 8) & 0xFF);               
                   state[idPtr + 49] = (byte)     (u.slot & 0xFF);

                   state[idPtr + 50] = (byte)    ((u.targetIndex >> 24) & 0xFF);   
                   state[idPtr + 51] = (byte)    ((u.targetIndex >> 12) & 0xFF);                    
                   state[idPtr + 52] = (byte)    ((u.targetIndex >> 8) & 0xFF);               
                   state[idPtr + 53] = (byte)     (u.targetIndex & 0xFF);

                   // Slot and targetIndex fill 46–53; the two flags, behaviour, team and state are
                   // single bytes at 54–58.
                   if (u.selected) {
                      state[idPtr + 54] = 1;
                   } else {
                      state[idPtr + 54] = 0;
                   }

                   if (u.showPath) {
                      state[idPtr + 55] = 1;
                   } else {
                      state[idPtr + 55] = 0;
                   }

                   state[idPtr + 56] = (byte)    u.behaviour;
                   state[idPtr + 57] = (byte)    u.teamIndex;
                   state[idPtr + 58] = (byte)    u.state;

                   // The type follows at 59–62, the position at 63–70, a two-byte animation index
                   // at 71–72, animation data up to 84, and the home tile at 85–92.
                   state[idPtr + 59] = (byte)   ((u.typeId >> 24) & 0xFF); 
                   state[idPtr + 60] = (byte)   ((u.typeId >> 12) & 0xFF);                    
                   state[idPtr + 61] = (byte)   ((u.typeId >> 8) & 0xFF);               
                   state[idPtr + 62] = (byte)     (u.typeId & 0xFF);

                   state[idPtr + 63] = (byte)   ((u.tileX >> 24) & 0xFF); 
                   state[idPtr + 64] = (byte)   ((u.tileX >> 12) & 0xFF);                    
                   state[idPtr + 65] = (byte)   ((u.tileX >> 8) & 0xFF);               
                   state[idPtr + 66] = (byte)     (u.tileX & 0xFF);

                   state[idPtr + 67] = (byte)   ((u.tileY >> 24) & 0xFF); 
                   state[idPtr + 68] = (byte)   ((u.tileY >> 12) & 0xFF);                    
                   state[idPtr + 69] = (byte)   ((u.tileY >> 8) & 0xFF);               
                   state[idPtr + 70] = (byte)     (u.tileY & 0xFF);

                   state[idPtr + 71] = (byte)   ((u.animIndex >> 8) & 0xFF);               
                   state[idPtr + 72] = (byte)     (u.animIndex & 0xFF);

                   state[idPtr + 73] = (byte) ((u.animOffset >> 24) & 0xFF); 
                   state[idPtr + 74] = (byte) ((u.animOffset >> 12) & 0xFF);                    
                   state[idPtr + 75] = (byte) ((u.animOffset >> 8) & 0xFF);               
                   state[idPtr + 76] = (byte)   (u.animOffset & 0xFF);

                   state[idPtr + 77] = (byte) ((u.animation >> 24) & 0xFF); 
                   state[idPtr + 78] = (byte) ((u.animation >> 12) & 0xFF);                    
                   state[idPtr + 79] = (byte) ((u.animation>> 8) & 0xFF);               
                   state[idPtr + 80] = (byte)   (u.animation & 0xFF);

                   state[idPtr + 81] = (byte) ((u.animDuration >> 24) & 0xFF); 
                   state[idPtr + 82] = (byte) ((u.animDuration >> 12) & 0xFF);                    
                   state[idPtr + 83] = (byte) ((u.animDuration >> 8) & 0xFF);               
                   state[idPtr + 84] = (byte)  (u.animDuration & 0xFF);

                   state[idPtr + 85] = (byte) ((u.homeX >> 24) & 0xFF); 
                   state[idPtr + 86] = (byte) ((u.homeX >> 12) & 0xFF);                    
                   state[idPtr + 87] = (byte) ((u.homeX >> 8) & 0xFF);               
                   state[idPtr + 88] = (byte)    (u.homeX & 0xFF);

                   state[idPtr + 89] = (byte) ((u.homeY >> 24) & 0xFF); 
                   state[idPtr + 90] = (byte) ((u.homeY >> 12) & 0xFF);                    
                   state[idPtr + 91] = (byte) ((u.homeY >> 8) & 0xFF);               
                   state[idPtr + 92] = (byte) (u.homeY & 0xFF);
                } // if

                idPtr += 93;
            }

            dest.setRecord(3, state, 0, state.length);
            dest.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        System.out.println("Saved.");
    }

    /**
     * Reads only the level byte of record 1, so playLevels can load that level's map before
     * loadGame fills in the rest. With no records, level is left unchanged.
     */
    public final static void loadLevel() {
        try {
            RecordStore source = RecordStore.openRecordStore("WarIII_Save_03", true);

            if (source.getNumRecords() < 1) {
                System.out.println("Error: No data there.");
                source.closeRecordStore();
                return;
            }

            byte result[] = new byte[56];
            source.getRecord(1, result, 0);

            level = (int) result[0];
            source.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        } // catch
    }

    /**
     * Restores the saved game into the static fields, the fog mask and freshly spawned units,
     * reading the offsets saveGame writes. It returns early when record 1 is missing or too short
     * to be a save.
     */
    public final static void loadGame() {
        try {
            RecordStore source = RecordStore.openRecordStore("WarIII_Save_03", true);

            // The one-byte placeholder records that saveBestLevel creates hold no save.
            if ((source.getNumRecords() < 1) || (source.getRecordSize(1) < 56)) {
                System.out.println("Error: No data there.");
                source.closeRecordStore();
                return;
            }

            // Any existing units are released before the slots are refilled.
            Unit.disposeAll();

            byte result[] = new byte[56];
            source.getRecord(1, result, 0);

            level        = (int)  (result[0]);
            // bytesToInt reverses the most-significant-first order used for gold and wood.
            gold         = bytesToInt(result[1],result[2],result[3],result[4]);
            wood         = bytesToInt(result[5],result[6],result[7],result[8]);

            // Restore which one-time actions are still available
            bloodAvailable      = false;
            demonsAvailable     = false;

            // Byte 9 decodes as saveGame writes it: 0 none, 1 blood, 2 demons, and 3 or any other
            // value both.
            if (result[9] == 0) {
                bloodAvailable      = false;
            } else if (result[9] == 1) {
                bloodAvailable      = true;
            } else if (result[9] == 2) {
                demonsAvailable     = true;
            } else {
                demonsAvailable     = true;
                bloodAvailable      = true;
            }

            // Upgrade levels of both teams come back from bytes 10–13.
            Unit.defenceUpgrades[0]               = (int)  (result[10]);
            Unit.defenceUpgrades[1]               = (int)  (result[11]);
            Unit.attackUpgrades[0]               = (int)  (result[12]);
            Unit.attackUpgrades[1]               = (int)  (result[13]);
            turnCount        = (int)  (result[14]);
            int i            = 0;

            for (i = 0; i < 10; i++) {
                markers[i] = bytesToInt(result[(i * 4) + 15],result[(i * 4) + 16],result[(i * 4) + 17],result[(i * 4) + 18]);
            }

            difficulty = result[55];
            // The fog buffer is sized from the loaded map, so loadAssets must have loaded the
            // level's map before this call.
            byte fogmask[] = new byte[TileMap.mapWidth * TileMap.mapHeight];

            // Read the fog mask back from storage
            source.getRecord(2, fogmask, 0);

            // A stored 0 means revealed and becomes true.
            for (i = 0; i < TileMap.fogMask.length; i++) {
                if (fogmask[i] == 0) {
                    TileMap.fogMask[i] = true;
                } else {
                   TileMap.fogMask[i] = false;
                }
            }

            // 93 bytes per unit slot
            final int M    = 3255;
            byte state[]      = new byte[M];
            int idPtr         = 0;
            int unitType      = -1;
            Unit u            = null;

            source.getRecord(3, state, 0);

            // The spawner may still be null when no level has loaded assets yet.
            if (spawner == null) {
                 spawner = Unit.getInstance(canvas);
            }

            for (i = 0; i < 35; i++) {
                // Slots whose type bytes hold -1 stay empty.
                unitType = bytesToInt(state[idPtr + 59],state[idPtr + 60],state[idPtr + 61],state[idPtr + 62]);

                if (unitType >= 0) {
                    System.out.println("# NAME?");
                    // spawn creates a unit of the saved type in slot i on team 0; every field,
                    // team included, is then overwritten from the record.
                    spawner.spawn(unitType, 0, i);

                    u = Unit.units[i];

                    u.health         = bytesToInt(state[idPtr + 0],state[idPtr + 1],state[idPtr + 2],state[idPtr + 3]);
                    u.maxHealth      = bytesToInt(state[idPtr + 4],state[idPtr + 5],state[idPtr + 6],state[idPtr + 7]);
                    u.mana           = bytesToInt(state[idPtr + 8],state[idPtr + 9],state[idPtr + 10],state[idPtr + 11]);
                    u.maxMana        = bytesToInt(state[idPtr + 12],state[idPtr + 13],state[idPtr + 14],state[idPtr + 15]);
                    u.moveRange      = bytesToInt(state[idPtr + 16],state[idPtr + 17],state[idPtr + 18],state[idPtr + 19]);
                    u.attackBonus = bytesToInt(state[idPtr + 20],state[idPtr + 21],state[idPtr + 22],state[idPtr + 23]);
                    u.armor          = bytesToInt(state[idPtr + 24],state[idPtr + 25],state[idPtr + 26],state[idPtr + 27]);

                    // Size and halfSize come back as signed single bytes.
                    u.size           = state[idPtr + 28];
                    u.halfSize       = state[idPtr + 29];

                    u.spriteWidth     = bytesToInt(state[idPtr + 30],state[idPtr + 31],state[idPtr + 32],state[idPtr + 33]);
                    u.spriteHeight    = bytesToInt(state[idPtr + 34],state[idPtr + 35],state[idPtr + 36],state[idPtr + 37]);
                    u.armorTurns    = bytesToInt(state[idPtr + 38],state[idPtr + 39],state[idPtr + 40],state[idPtr + 41]);
                    u.weaknessTurns      = bytesToInt(state[idPtr + 42],state[idPtr + 43],state[idPtr + 44],state[idPtr + 45]);
                    u.slot           = bytesToInt(state[idPtr + 46],state[idPtr + 47],state[idPtr + 48],state[idPtr + 49]);
                    u.targetIndex    = bytesToInt(state[idPtr + 50],state[idPtr + 51],state[idPtr + 52],state[idPtr + 53]);

                    u.selected       = false;
                    u.showPath       = false;

                    if (state[idPtr + 54] == 1) {
                        u.selected = true;
                    }

                    if (state[idPtr + 55] == 1) {
                        u.showPath = true;
                    }

                    u.behaviour    = state[idPtr + 56];
                    u.teamIndex      = state[idPtr + 57];
                    u.state          = state[idPtr + 58];

                    u.typeId         = bytesToInt(state[idPtr + 59],state[idPtr + 60],state[idPtr + 61],state[idPtr + 62]);
                    u.tileX          = bytesToInt(state[idPtr + 63],state[idPtr + 64],state[idPtr + 65],state[idPtr + 66]);
                    u.tileY          = bytesToInt(state[idPtr + 67],state[idPtr + 68],state[idPtr + 69],state[idPtr + 70]);

                    u.animIndex      = (short) bytesToShort(state[idPtr + 71],state[idPtr + 72]);
                    u.animOffset     = (bytesToInt(state[idPtr + 73],state[idPtr + 74],state[idPtr + 75],state[idPtr + 76]));

                    u.animation  = (bytesToInt(state[idPtr + 77],state[idPtr + 78],state[idPtr + 79],state[idPtr + 80]));
                    u.animDuration   = (bytesToInt(state[idPtr + 81],state[idPtr + 82],state[idPtr + 83],state[idPtr + 84]));
                    u.homeX          = (bytesToInt(state[idPtr + 85],state[idPtr + 86],state[idPtr + 87],state[idPtr + 88]));
                    u.homeY          = (bytesToInt(state[idPtr + 89],state[idPtr + 90],state[idPtr + 91],state[idPtr + 92]));

                    // Units that were not ready when saved lower the ready count.
                    if ((u.teamIndex == 0) && (u.state != 0)) {
                        ownedCount--;
                    }

                    // Living units write their slot back into the tiles they cover, so the tile
                    // map reports them again.
                    if (u.state != 4) {
                        TileMap.fillTiles(u.tileX, u.tileY, u.size, u.halfSize, u.slot);
                    }
                } // if unitType >= 0

                idPtr += 93;
            }

            source.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } // loadGame
} // GameMain
