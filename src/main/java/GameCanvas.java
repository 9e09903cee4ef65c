/*
 * Runs a football-management game on a full-screen MIDP canvas. runGameLoop polls the keys every
 * 50 ms, updateState dispatches on screenId, and paint redraws from the shared fields that the
 * show* methods fill in. Each show* method sets titles, list columns, soft-key texts, screenMode
 * and screenId and raises needsLoad. handleInput turns the frame's key snapshot into an action
 * code, which the screen's branch in updateState reads. waitForRepaint makes the loop wait until
 * the requested frame is drawn before it changes state again. Texts come from parsed resource
 * files, options and the save game from two record stores, and season and match rules from
 * Tournament.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared state is written from two sides: keyPressed, showNotify and hideNotify are system
 * callbacks, while the thread calling runGameLoop runs updateState and the show* methods and
 * drives paint through waitForRepaint.
 */
public final class GameCanvas extends FullCanvas
{
    /**
     * Position in categoryOrder of the highlighted top-row icon of the bottom menu; handleInput
     * wraps it from the last category to 0 and back.
     */
    public int selectedCategory;
    /**
     * Left/right direction (-1 or 1) sent with a selection on screen 47, so the training branch
     * knows whether to add or remove a point; handleInput sets it to 0 at the start of every frame
     * in which the menu is closed.
     */
    public int scrollStep;
    /**
     * Slot within slotOrder[selectedCategory]; it is reset to 0 whenever the category changes, so
     * it never points past a shorter slot list.
     */
    public int selectedIndex;
    /**
     * While true, handleInput and updateState send keys to the icon menu instead of the current
     * screen, and paint draws the menu over the screen.
     */
    public boolean menuOpen;
    /**
     * Chooses the left arrow frame drawn at the bottom. In list and text screens it also makes the
     * -6 soft key (softKey -1) toggle the icon menu instead of producing a back code.
     */
    public boolean showBackButton;

    // icon index of each category in the icon menu
    public static final int[] categoryOrder =
    { 0, 1, 5, 8, 10, 17, 14 };

    // icon indices of the slots of each category
    public static final int[][] slotOrder =
    {
        { 0 }, { 2, 3, 4 }, { 6, 6, 6, 7 }, { 8 }, { 11, 12 },
        { 9, 19 }, { 18, 13, 15, 16 }
    };

    /**
     * Gradient colour of the menu label bar and of the highlighted category cell, indexed by
     * selectedCategory.
     */
    public static final int[] categoryColors =
    {
        16773456, 7379639, 16541540, 8645694, 10658466,
        6418566, 16087009, 14649688
    };

    // training points per group and stat
    public static final int[][] scoreTable = new int[4][7];

    private Game midlet;
    /**
     * Graphics of the paint call in progress. Every drawing helper uses it, so those helpers only
     * work inside paint.
     */
    private Graphics graphics;

    /**
     * False only while paint runs; waitForRepaint returns without requesting anything if it finds
     * a paint already in progress.
     */
    private boolean painting;
    /**
     * Set before a requested repaint and cleared at the end of paint; waitForRepaint polls it
     * every 2 ms.
     */
    private boolean repaintPending;
    /**
     * Requests a full repaint through paintScreen.
     */
    private boolean needsLoad;
    /**
     * Requests the light repaint done by paintSelectedRow; handleInput raises it every 150 ms to
     * animate scrolling texts.
     */
    private boolean needsRefresh;

    /**
     * Raw key results written by keyPressed. runGameLoop copies them into the pressed* fields and
     * clears them once per frame, so only the last press between two frames counts. softKey is 1
     * for code -7, -1 for -6 and 2 for select; the direction fields hold -1 or 1.
     */
    private int softKey;
    private int keyLeftRight;
    private int keyUpDown;
    private int keyCode;
    private int lastKeyCode;

    /**
     * Set by showNotify when music paused by hideNotify should restart; runGameLoop plays
     * resumeSoundId with resumeSoundLoops on the next frame and then clears all three.
     */
    private boolean resumeSound;
    private int resumeSoundId;
    private int resumeSoundLoops;
    /**
     * Set by every hideNotify. A running match checks it and opens the substitution screen;
     * starting a match or leaving the substitution screen clears it.
     */
    private boolean wasHidden;
    /**
     * Sound that was playing when the canvas was hidden; -1 means none is held, and hideNotify
     * only records a new one while none is held.
     */
    private int pausedSoundId;
    private int pausedSoundLoops;

    /**
     * Scratch buffer for the line-break offsets of the wrapping methods; its 256 entries bound the
     * number of breaks in one wrapped string.
     */
    private short[] wrapIndices;

    public int width;
    public int height;

    /**
     * Layout box for text. drawTextAligned treats x and y as offsets inside it and aligns within
     * its size. It is separate from the Graphics clip, which each drawing helper sets for itself.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    private Font currentFont;
    private Image fontSheet;
    private byte[] glyphTable;
    /**
     * 1 draws with currentFont and 2 with the sprite sheet and glyphTable; with any other value
     * measureText returns 0 and drawTextAligned draws nothing.
     */
    private int fontMode;
    /**
     * Line height of the current font mode; layout code reads it through setFontAndGetHeight.
     */
    private int fontHeight;
    /**
     * Added to every y in drawTextAligned.
     */
    private int textBaseline;
    /**
     * Subtracted from each mapped character code to get a glyph index; setFontForState(3) sets it
     * to 32.
     */
    private int glyphBase;
    /**
     * Extra pixels added after the width of each sprite glyph.
     */
    private int glyphGap;
    /**
     * Number of wrapped lines produced for each source line by the last wrapEach or
     * wrapEachReversed call.
     */
    private short[] lineCounts;

    /**
     * Set by markReady during startup; playSound does nothing before then.
     */
    public boolean ready;

    /**
     * Sound recorded by playSound while effects are on and cleared by stopSound; hideNotify copies
     * it into pausedSoundId.
     */
    private int currentSoundId;
    private int currentSoundLoops;

    /**
     * Sprite font resources loaded in loadResources: the glyph atlas, the metrics table with six
     * bytes per glyph, and the map from a character's byte value to a glyph code.
     */
    private Image spriteFontImage;
    private byte[] fontMetrics;
    private byte[] charMap;

    /**
     * Set by the exit confirmation; runGameLoop then leaves its loop, stops the sound and destroys
     * the MIDlet.
     */
    public boolean finished;
    /**
     * Written by hideNotify and showNotify and read by the loop; volatile so the loop sees the
     * change. While true the loop skips input and updates but keeps sleeping.
     */
    public volatile boolean hidden;

    /**
     * Time the current frame began. It sets the 50 ms frame budget and serves as the clock for
     * match ticks.
     */
    private long frameStart;
    private int sleepTime;
    /**
     * Becomes true once loading is done; only then does showNotify request a repaint.
     */
    private boolean gameStarted;

    /**
     * Keys of the current frame, copied from the raw key fields at the start of each frame.
     * handleInput reads and clears them, so a handler that calls it a second time in the same
     * frame sees no key.
     */
    private int pressedSoft;
    private int pressedLeftRight;
    private int pressedUpDown;
    private int pressedKey;
    private int pressedLast;

    public static boolean cheatOn = false;

    // key sequence that toggles cheatOn; -6 marks its end
    public int[] cheatCode = { 2, 8, 2, 8, 4, 6, 4, 6, -6 };
    /**
     * Position reached in cheatCode. Any other digit resets it to 0; non-digit keys leave it
     * unchanged.
     */
    public int cheatProgress;

    /**
     * Shown by paintScreen while showLoading is set, before any translated text is available.
     */
    private static String loadingLabel = "\u8f7d\u5165\u4e2d..";
    /**
     * Entries 0 and 1 of the parsed /loc.txt. The first holds a file prefix per language, used as
     * prefix + "_Textos.txt"; the second holds the names listed in the language menu. Both are
     * indexed by languageIndex.
     */
    private static String[] localeFiles;
    private static String[] localeNames;
    /**
     * Translated texts as parsed by parseTexts: texts[i] is entry i and texts[i][j] its j-th line.
     */
    public static String[][] texts;

    /**
     * Options kept in the fmoptions record: byte 0 is the language, byte 1 sound on, byte 2
     * automatic saving.
     */
    private boolean sfxEnabled;
    private boolean autoSave;
    private int languageIndex;
    /**
     * True while setMusicOn has the music started, so repeated setMusicOn(true) calls do not
     * restart it.
     */
    private boolean musicPlaying;
    /**
     * While true, paintScreen first clears the screen to white and draws loadingLabel.
     */
    private boolean showLoading;

    /**
     * Input mode read by handleInput: 1 list with a cursor, 3 any key, 4 soft keys only, 5
     * scrolling text, 6 scrolling text with soft keys; -1 accepts nothing.
     */
    private int screenMode;

    /**
     * Three arrow frames side by side: frame 0 is drawn at the bottom left when showBackButton is
     * set, frame 1 otherwise, and frame 2 at the bottom right.
     */
    private Image arrowImage;
    /**
     * Pitch drawn under the formation and lineup lists; the red, black and blue images are the
     * player markers.
     */
    private Image fieldImage;
    private Image redImage;
    private Image blackImage;
    private Image blueImage;
    /**
     * Picture drawn centred below the header, or alone on splash screens.
     */
    private Image backgroundImage;
    /**
     * Header image at the top of menu screens. During a match it holds the scoreboard image, and
     * the previous header is kept in savedBackground.
     */
    private Image menuImage;
    /**
     * Atlas of 11 by 11 menu icons, ten per row.
     */
    public Image iconsImage;

    private String titleText;
    private String subtitleText;
    /**
     * Text of the cursor row found by the last paintScreen; itemY is that row's top and itemWidth
     * the width of its first column. paintSelectedRow uses them to redraw the row alone.
     */
    private String selectedItemText;
    private int itemWidth;
    private int itemY;
    private int selectedItem;
    private String leftSoftText;
    private String rightSoftText;
    /**
     * Columns of the current list, itemLabels[column][row]. A row of column 0 that starts with '|'
     * carries all of its cells, and the other columns may then be null.
     */
    private String[][] itemLabels;
    private String[] columnHeaders;
    /**
     * Per-row bits: 1 yellow, 2 red, 4 green and 8 grey text. On the pitch, bit 2 or 4 also turns
     * a starter's marker red.
     */
    private byte[] itemFlags;

    /**
     * True for selectable lists; false for text pages, which draw no cursor bar.
     */
    private boolean listMode;
    /**
     * Whether a black bar is filled behind the soft-key texts.
     */
    private boolean showSoftKeys;

    /**
     * Modal message box; while it is set, handleInput only lets the up/down keys and a soft or
     * select key through.
     */
    private boolean popupActive;
    /**
     * Shows the small waiting box holding texts[160].
     */
    private boolean popupVisible;
    private String popupText;
    /**
     * Box fill colour; 10040098 is used for errors and 6728294 for successes, each with its own
     * sound in showPopup.
     */
    private int popupColor;
    private int popupTimer;

    /**
     * Font states passed to setFontForState for the title, subtitle and list rows. The show*
     * methods reset them, and many callers override bodyFontIndex afterwards.
     */
    private int headerFontIndex;
    private int subtitleFontIndex;
    private int bodyFontIndex;
    /**
     * First visible list row; paintScreen moves it so the cursor row stays on screen.
     */
    private int listTopIndex;
    /**
     * Cursor row; -1 on image screens, so no row is highlighted.
     */
    private int listCursor;
    /**
     * Top of the list in pixels, or -1 to start just below the header; the formation and lineup
     * screens set it below the pitch.
     */
    private int listStartY;
    /**
     * Fixed font states for soft keys, small text, shirt numbers on the pitch and match
     * commentary.
     */
    private int softKeyFontIndex;
    private int smallFontIndex;
    private int fieldFontIndex;
    private int newsFontIndex;
    /**
     * Vertical layout values: title y, gap between header and list, gap between rows, and the
     * width of each right-hand column.
     */
    private int headerY;
    private int headerGap;
    private int rowGap;
    private int columnSpacing;
    /**
     * Marquee positions of the subtitle, the selected row and the title. handleInput lowers each
     * by one every 150 ms, and the text moves 3 pixels per step.
     */
    private int scrollOffsetC;
    private int scrollOffsetB;
    private int scrollOffsetA;

    /**
     * Header image in use before the match started; it serves the substitution and post-match
     * screens while menuImage holds the scoreboard.
     */
    private Image savedBackground;

    /**
     * Total height of all rows and visible height of the list, both set by paintScreen; the
     * scrolling-text modes compare them to decide whether to scroll.
     */
    private int listContentHeight;
    private int listViewHeight;
    /**
     * Top of the scrollbar, and the line under the column headers from which the column separators
     * start.
     */
    private int scrollbarY;
    private int separatorY;
    /**
     * Font states of the scoreboard score and clock.
     */
    private int scoreFontIndex;
    private int clockFontIndex;

    /**
     * Boxes {x, y, width, height} on the scoreboard for the home name, away name, home score, away
     * score and clock.
     */
    private int[] topBarRect =
        { 4, 3, 64, 13 };
    private int[] midBarRect =
        { 108, 3, 67, 13 };
    private int[] leftStatRect =
        { 76, 2, 10, 12 };
    private int[] rightStatRect =
        { 90, 2, 10, 12 };
    private int[] bottomStatRect =
        { 68, 25, 40, 12 };

    /**
     * Time after which the next marquee step happens; -1 makes the first frame take one.
     */
    private long lastAnimTime;
    /**
     * Where the overwrite confirmation returns: the main menu when true, the hub otherwise.
     */
    public boolean returnToMainMenu;
    /**
     * Current screen; updateState dispatches on it, and the painters vary some details by it.
     */
    private int screenId;
    /**
     * Season and match state, built by createTournament.
     */
    private Tournament gameState;
    /**
     * Start time of the current splash screen, or -1 before its first frame.
     */
    private long splashStartTime;
    /**
     * Start of the intro page, which holds for at least 2 seconds unless a key is pressed.
     */
    public long creditsStartTime;
    /**
     * Whether the fmsavegam store holds a record, refreshed by showMainMenu; without one the main
     * menu leaves out the continue entry.
     */
    public boolean hasSave;
    /**
     * Whether the help menu was opened from the game menu; its back entry then returns to the hub.
     */
    private boolean helpFromGame;
    /**
     * Six league names from texts[95] to texts[100]; the length of this array is the back code of
     * the league list.
     */
    private String[] leagueNames;
    private boolean teamSelectFromSeason;

    /**
     * Three header stripe colours per league, copied into colorSet by showTeamSelect.
     */
    public static final int[][] leagueColors =
    {
        { 16777215, 16711680, 16777215 },
        { 466279, 16777215, 466279 },
        { 0, 16711680, 16776960 },
        { 34816, 16777215, 13374245 },
        { 5600, 16777215, 16711680 },
        { 16711680, 16776960, 16711680 }
    };

    /**
     * Names on the current team list; its length is that list's back code.
     */
    private String[] teamNames;

    /**
     * Next sale slot the hub checks for a purchase offer; offerAttempts is how many slots may
     * still be checked.
     */
    public static int offerIndex = 0;
    public static int offerAttempts;

    /**
     * Whether the open table was reached from the end-of-season menu; back then returns there
     * instead of to the icon menu.
     */
    private boolean fromSeasonMenu;
    /**
     * Row count of the open result or scorer list, which equals its back code.
     */
    private int fixtureCount;
    /**
     * Row count of the open list, compared with the selection code to detect the back press.
     */
    private int itemCount;
    /**
     * Training group shown on screen 47.
     */
    public int trainingGroup;
    /**
     * League whose teams the transfer list shows; back from a player list returns to it.
     */
    private int selectedLeague;
    /**
     * Teams on the transfer team list, in the same order as teamNames; released once a team is
     * opened.
     */
    private Deck[] transferTeams;
    /**
     * Team whose players are offered, the player chosen for buying, and the squad position chosen
     * for selling.
     */
    private Deck transferTeam;
    private short transferPlayer;
    private short selectedSlot;

    /**
     * 1 marks a squad position listed for sale. It is indexed like playerTeam.cards and covers the
     * first 30 positions.
     */
    public static int[] playersForSale = new int[30];

    /**
     * Formation drawn on the pitch; on the formation list it follows the cursor as a preview.
     */
    private int formationIndex;
    /**
     * Squad position drawn with the blue marker, or -1 for none; values of 11 or more also print a
     * bench label over the pitch.
     */
    private int highlightIndex;
    /**
     * Row drawn with the grey bar, such as the current formation or strategy; -1 for none.
     */
    public int markedRow;
    /**
     * True after the first pick on the lineup screen; the next pick swaps with swapIndex.
     */
    private boolean pendingSwap;
    /**
     * True while the lineup is opened from a running match.
     */
    private boolean substitutionMode;
    private int swapIndex;
    /**
     * Substitutions left in the running match; startMatch sets 3, and each confirmed substitution
     * uses one.
     */
    private int substitutionsLeft;
    /**
     * Pending substitution, and the list top and cursor to restore after it is confirmed or
     * cancelled.
     */
    private int swapA;
    private int swapB;
    private int swapScrollA;
    private int swapScrollB;
    /**
     * Frame time at which the match may advance again; each tick sets it 333 ms ahead.
     */
    private long nextTickTime;

    /**
     * Current match minute, from 0 up to matchLength.
     */
    public static int matchMinute = 0;

    /**
     * Minutes this match lasts, 90 to 93.
     */
    private int matchLength;
    /**
     * Scoreboard clock, shown as minute:00 during play.
     */
    private String clockText;
    /**
     * Commentary, newest first, at most 10 lines.
     */
    private String[] newsLines;
    /**
     * Commentary held back for repeating as a normal line when eventDelay runs out; while it is
     * set the match clock does not advance.
     */
    private String pendingEvent;
    private int eventDelay;
    /**
     * Goals shown on the scoreboard for the home and away side.
     */
    private int resultPointsA;
    private int resultPointsB;

    /**
     * Sound to play with the next non-event commentary line; -1 for none.
     */
    public int queuedSound;
    /**
     * Second stamped on event lines; normal lines use it plus 2 or 3, so before any event (-1)
     * they show 01 or 02.
     */
    public int eventSecond;

    /**
     * Set when a new team is chosen from the season menu with auto-save on; the save happens right
     * after the pick.
     */
    private boolean saveAfterTeamPick;

    /**
     * Transfer search filters: league 0 to 5 or 6 for all, position code 0 to 3 or 4 for any, and
     * maximum price, which starts at 50.
     */
    public int filterCategory;
    public int filterPosition;
    public int filterMaxPrice;
    /**
     * Players of the last search, in row order.
     */
    public short[] filteredCards;

    // header stripe colors
    public int[] colorSet = { 8947848, 8947848, 8947848 };

    /**
     * 0 while the menu cursor is on the category row and 1 on the slot row; up or down toggles it.
     */
    public int selectionMode;

    // text drawn over the header image
    private byte[] overlayTextBytes = { -27, -80, -113, -26, -81, -101, -27, -114, -122, -26, -105, -74, 49, 48, -27, -80, -113, -26,
            -105, -74, -28, -65, -82, -26, -83, -93 };

    /**
     * Sets the defaults the screens rely on: no sound held (-1), lists starting below the header
     * (-1), no marked row, a search price of 50, and the fixed font states. startup reads width
     * and height again.
     */
    public GameCanvas(Game midlet)
    {
        this.selectedCategory = 0;
        this.scrollStep = 0;
        this.selectedIndex = 0;
        this.menuOpen = false;
        this.showBackButton = false;
        this.painting = true;
        this.repaintPending = false;
        this.needsLoad = false;
        this.needsRefresh = false;
        this.resumeSound = false;
        this.resumeSoundId = -1;
        this.resumeSoundLoops = -1;
        this.wasHidden = false;
        this.pausedSoundId = -1;
        this.pausedSoundLoops = -1;
        this.wrapIndices = new short[256];
        this.width = getWidth();
        this.height = getHeight();
        this.ready = false;
        this.currentSoundId = -1;
        this.currentSoundLoops = -1;
        this.finished = false;
        this.hidden = false;
        this.gameStarted = false;
        this.musicPlaying = false;
        this.showLoading = false;
        this.screenMode = -1;
        this.arrowImage = null;
        this.fieldImage = null;
        this.redImage = null;
        this.blackImage = null;
        this.blueImage = null;
        this.backgroundImage = null;
        this.menuImage = null;
        this.iconsImage = null;
        this.titleText = null;
        this.subtitleText = null;
        this.selectedItemText = null;
        this.itemWidth = 0;
        this.itemY = 0;
        this.selectedItem = 0;
        this.leftSoftText = null;
        this.rightSoftText = null;
        this.itemLabels = null;
        this.columnHeaders = null;
        this.itemFlags = null;
        this.listTopIndex = 0;
        this.listCursor = 0;
        this.listStartY = -1;
        this.softKeyFontIndex = 2;
        this.smallFontIndex = 0;
        this.fieldFontIndex = 3;
        this.newsFontIndex = 0;
        this.headerY = 2;
        this.headerGap = 8;
        this.rowGap = 5;
        this.columnSpacing = 20;
        this.scrollOffsetC = 0;
        this.scrollOffsetB = 0;
        this.scrollOffsetA = 0;
        this.scoreFontIndex = this.smallFontIndex;
        this.clockFontIndex = this.smallFontIndex;
        this.lastAnimTime = -1L;
        this.returnToMainMenu = false;
        this.screenId = -1;
        this.gameState = null;
        this.splashStartTime = -1L;
        this.teamSelectFromSeason = false;
        this.fromSeasonMenu = false;
        this.fixtureCount = 0;
        this.itemCount = -1;
        this.markedRow = -1;
        this.nextTickTime = 0L;
        this.matchLength = 0;
        this.newsLines = null;
        this.eventDelay = 0;
        this.queuedSound = -1;
        this.eventSecond = -1;
        this.filterCategory = 0;
        this.filterPosition = 0;
        this.filterMaxPrice = 50;
        this.midlet = midlet;
    }

    /**
     * Draws the bottom icon menu while menuOpen: a label bar with the category and slot names, a
     * row of seven category icons, and the slots of the selected category right-aligned beneath
     * it, with a double frame around the item selectionMode points at. The slot labels are rebuilt
     * on every paint, so they show the current formation, strategy and sound setting.
     */
    private void paintIconMenu()
    {
        // gameState.mode indexes texts[162] and gameState.formation indexes texts[104], the same
        // entries the strategy and formation lists show.
        String strategyLine = texts[161][0] + ": " + texts[162][gameState.mode];
        String[] categoryNames = { texts[37][0], texts[38][0], texts[39][0], texts[40][0], texts[41][0], texts[177][0], texts[10][0] };
        String[][] slotNames = new String[7][];
        slotNames[0] = new String[] { texts[37][1] };
        slotNames[1] = new String[] { texts[68][0] + ": " + texts[104][gameState.formation], texts[69][0], strategyLine };
        slotNames[2] = new String[] { texts[44][0] + " 1", texts[44][0] + " 2", texts[122][0], texts[45][0] };
        slotNames[3] = new String[] { texts[40][0] };
        slotNames[4] = new String[] { texts[56][0], texts[57][0] };
        slotNames[5] = new String[] { texts[177][1], texts[177][2] };
        String[] optionSlots = new String[4];
        optionSlots[0] = texts[11][0];
        optionSlots[1] = texts[19][0] + " " + texts[sfxEnabled ? 20 : 21][0];
        optionSlots[2] = texts[265][0];
        optionSlots[3] = texts[42][0];
        slotNames[6] = optionSlots;

        if (menuOpen)
        {
            setFontForState(0);
            graphics.setClip(0, 0, width, height);
            setColor(16777215);
            // White backing for the label bar and both icon rows: 26 pixels for two rows of 13,
            // plus one line of text.
            graphics.fillRect(0, height - 26 - fontHeight, width, 26 + fontHeight);
            fillGradientRect(categoryColors[selectedCategory], 0, height - 26 - fontHeight, width, fontHeight);

            int labelY = height - 26 - fontHeight;
            setColor(16777215);
            // 16384 adds the black outline, and 16385 also right-aligns, so the category name sits
            // on the left and the slot name on the right, each shortened to half the width.
            drawTextFitted(categoryNames[selectedCategory], 0, labelY, 16384, width / 2);
            drawTextFitted(slotNames[selectedCategory][selectedIndex], 0, labelY, 16385, width / 2);

            int count = categoryOrder.length;
            // Centres the category row: at width 176, seven 13-pixel cells take 91 pixels, so the
            // row starts at (176 - 91) / 2 = 42.
            int iconX = (width - 13 * count) / 2;
            int iconY = height - 26;

            graphics.setClip(0, 0, width, height);
            setColor(categoryColors[selectedCategory]);
            graphics.fillRect(iconX + selectedCategory * 13, iconY, 13, 13);
            graphics.fillRect(0, iconY + 13, width, 13);
            setColor(16777215);
            // White cell under the selected slot. Slots line up with the right end of the category
            // row, so slot i of a category with n slots lies in cell 7 - n + i.
            graphics.fillRect(iconX + (count - slotOrder[selectedCategory].length + selectedIndex) * 13, iconY + 13, 13, 13);

            for (int n = 0; n < categoryOrder.length; n++)
            {
                // Icon k sits in the atlas at column k % 10 and row k / 10 of 11-pixel cells, so
                // icon 17 is at (77, 11); the 1-pixel offset centres it in its 13-pixel cell.
                drawImageClipped(iconsImage, categoryOrder[n] % 10 * 11, categoryOrder[n] / 10 * 11, 11, 11, iconX + 1, iconY + 1);
                iconX += 13;
            }

            // Same right alignment as the white cell: for a category with 4 slots at width 176,
            // the slots start at 42 + 3 * 13 = 81.
            int slotX = (width - 13 * count) / 2 + (count - slotOrder[selectedCategory].length) * 13;
            int slotY = height - 13;

            for (int n = 0; n < slotOrder[selectedCategory].length; n++)
            {
                drawImageClipped(iconsImage, slotOrder[selectedCategory][n] % 10 * 11, slotOrder[selectedCategory][n] / 10 * 11, 11, 11, slotX + 1, slotY + 1);
                slotX += 13;
            }

            graphics.setClip(0, 0, width, height);
            setColor(0);

            int cursorX;
            int cursorY;

            if (selectionMode == 0)
            {
                cursorX = (width - 13 * count) / 2 + selectedCategory * 13;
                cursorY = height - 26;
            }
            else
            {
                cursorX = (width - 13 * count) / 2 + (count - slotOrder[selectedCategory].length + selectedIndex) * 13;
                cursorY = height - 13;
            }

            // Two nested black rectangles frame the 13-pixel cell under the cursor.
            graphics.drawRect(cursorX - 2, cursorY - 2, 16, 16);
            graphics.drawRect(cursorX - 1, cursorY - 1, 14, 14);
        }
    }

    /**
     * Called by the system. It runs the full repaint, then the row repaint, as the flags ask, and
     * always tries the icon menu on top. It only resets painting and repaintPending;
     * waitForRepaint clears the request flags after paint returns.
     */
    public final void paint(Graphics graphics)
    {
        this.painting = false;
        this.graphics = graphics;

        try
        {
            if (this.needsLoad)
            {
                paintScreen();
            }

            if (this.needsRefresh)
            {
                paintSelectedRow();
            }

            try
            {
                // An exception from the icon menu is dropped, while one from the screen painters
                // is printed; either way the two fields are reset below, which waitForRepaint
                // needs in order to stop waiting.
                paintIconMenu();
            }
            catch (Exception _ex)
            {
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        this.painting = true;
        this.repaintPending = false;
    }

    /**
     * Blocks the loop until a requested paint has run. repaint and serviceRepaints ask for the
     * paint now, and the loop then polls repaintPending every 2 ms until paint clears it. The
     * flags are cleared only afterwards, so paint can still see which kind of repaint was asked
     * for.
     */
    private void waitForRepaint()
    {
        if (!painting)
        {
            return;
        }
        else if (needsLoad || needsRefresh)
        {
            repaintPending = true;
            this.repaint();
            this.serviceRepaints();

            while (repaintPending)
            {
                try
                {
                    Thread.sleep(2L);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            needsLoad = false;
            needsRefresh = false;
        }
    }

    /**
     * Maps one key press to the raw key fields, clearing them first so a press sets only its own
     * fields. Digits 0, 2, 4, 5, 6 and 8 set keyCode and return; 2, 4, 6 and 8 also act as up,
     * left, right and down, and 5 as select. All other codes, the two soft keys included, then go
     * through getGameAction for UP, LEFT, RIGHT, DOWN and FIRE. Every code is kept in lastKeyCode,
     * which any-key screens use.
     */
    public final void keyPressed(int code)
    {
        this.softKey = 0;
        this.keyLeftRight = 0;
        this.keyUpDown = 0;
        this.keyCode = 0;
        this.lastKeyCode = code;

        switch (code)
        {
        // The soft keys set softKey to 1 or -1 and then still go through the game-action check
        // below.
        case -7:
            softKey = 1;
            break;
        case -6:
            softKey = -1;
            break;
        // '0' reports 10 so that keyCode 0 can keep meaning no key.
        case 48:
            keyCode = 10;
            return;
        case 50:
            keyCode = 2;
            keyUpDown = -1;
            return;
        case 52:
            keyCode = 4;
            keyLeftRight = -1;
            return;
        case 53:
            keyCode = 5;
            softKey = 2;
            return;
        case 54:
            keyCode = 6;
            keyLeftRight = 1;
            return;
        case 56:
            keyCode = 8;
            keyUpDown = 1;
            return;
        default:
            break;
        }

        switch (getGameAction(code))
        {
        case 1:
            keyUpDown = -1;
            return;
        case 2:
            keyLeftRight = -1;
            return;
        case 5:
            keyLeftRight = 1;
            return;
        case 6:
            keyUpDown = 1;
            return;
        case 8:
            softKey = 2;
            break;
        default:
            break;
        }
    }

    /**
     * Runs when the canvas becomes visible. The music is queued for restart only when sound is on
     * and the held sound is id 0, the one setMusicOn plays; runGameLoop then starts it. Once
     * loading is done, both repaint flags are raised so the current screen is drawn again.
     */
    public final void showNotify()
    {
        this.hidden = false;

        if (sfxEnabled && pausedSoundId == 0 && pausedSoundLoops != -1)
        {
            resumeSoundId = pausedSoundId;
            resumeSoundLoops = pausedSoundLoops;
            pausedSoundId = -1;
            pausedSoundLoops = -1;
            resumeSound = true;
        }

        if (gameStarted)
        {
            needsLoad = true;
            needsRefresh = true;
        }
    }

    /**
     * Records the playing sound unless one is already held, stops it, and sets wasHidden so a
     * running match switches to the substitution screen.
     */
    public final void hideNotify()
    {
        this.hidden = true;
        wasHidden = true;

        if (pausedSoundId == -1 && pausedSoundLoops == -1)
        {
            pausedSoundId = currentSoundId;
            pausedSoundLoops = currentSoundLoops;
        }

        stopSound();
    }

    /**
     * Centres the whole image on the screen.
     */
    private final void drawCentered(Image image)
    {
        drawImageClipped(image, 0, 0, image.getWidth(), image.getHeight(), (width - image.getWidth()) / 2, (height - image.getHeight()) / 2);
    }

    private final void drawImageAt(Image image, int x, int y)
    {
        drawImageClipped(image, 0, 0, image.getWidth(), image.getHeight(), x, y);
    }

    /**
     * Copies a w by h region at (srcX, srcY) of an atlas to (destX, destY): the clip limits
     * drawing to the destination box, and the image is shifted so the region lands inside it.
     * Anchor 20 is TOP|LEFT. Regions starting right of or below the screen are skipped, and the
     * clip stays set afterwards.
     */
    private final void drawImageClipped(Image image, int srcX, int srcY, int w, int h, int destX, int destY)
    {
        if (destX < this.width && destY < this.height)
        {
            this.graphics.setClip(destX, destY, w, h);
            this.graphics.drawImage(image, destX - srcX, destY - srcY, 20);
        }
    }

    /**
     * Collects garbage first to make room, and returns null when the image cannot be read.
     */
    private static Image loadImage(String imagePath)
    {
        System.gc();
        Image image = null;
        try
        {
            image = Image.createImage(imagePath);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return image;
    }

    /**
     * Breaks text at the first character that would push the line past maxWidth, without regard to
     * word boundaries. With characters 6 pixels wide and maxWidth 20, the fourth character makes
     * 24, so it starts a new line whose width begins at 6. Break offsets go into wrapIndices, from
     * 0 to the text length, so an empty text still yields one empty line.
     */
    private final String[] wrapTextByFont(String text, int maxWidth, Font font)
    {
        int lineWidth = 0;
        int appendCount = 1;
        wrapIndices[0] = 0;

        for (int x = 0; x < text.length(); x++)
        {
            int charWidth = font.stringWidth(text.substring(x, x + 1));
            if ((lineWidth += charWidth) > maxWidth)
            {
                wrapIndices[appendCount] = (short)x;

                lineWidth = charWidth;

                appendCount++;
            }
        }

        wrapIndices[appendCount] = (short)text.length();

        String[] lines = new String[appendCount];

        for (int j = 0; j < appendCount; j++)
        {
            lines[j] = text.substring(wrapIndices[j], wrapIndices[j + 1]);
        }

        return lines;
    }

    private final String[] wrapTextByGlyphs(String text, int maxWidth, byte[] glyphWidths, int glyphOffset, int spacing)
    {
        int currentLineStart = 0;
        int totalLinesCreated = 0;

        while (currentLineStart < text.length())
        {
            int currentLineWidth = 0;
            int scanPosition = currentLineStart;
            int lastWordBreak = currentLineStart;

            while (currentLineWidth < maxWidth)
            {
                if (scanPosition == text.length())
                {
                    lastWordBreak = scanPosition;
                    break;
                }

                char character = text.charAt(scanPosition++);

                if (character == ' ')
                {
                    lastWordBreak = scanPosition - 1;
                    character = 'A';
                }

                if (character == '\u00d1' || character == '\u00f1')
                {
                    character = '_';
                }

                try
                {
                    // Byte 2 of each six-byte glyph record is the glyph width, the same field
                    // measureText adds up.
                    currentLineWidth += glyphWidths[(character - glyphOffset) * 6 + 2] + spacing;
                }

                catch (Exception _ex)
                {
                    currentLineWidth += 4;
                }
            }

            if (lastWordBreak == currentLineStart)
            {
                lastWordBreak = scanPosition - 1;
            }

            if (currentLineStart < lastWordBreak)
            {
                wrapIndices[totalLinesCreated++] = (short)currentLineStart;
                wrapIndices[totalLinesCreated++] = (short)lastWordBreak;
            }

            currentLineStart = lastWordBreak;
            while (currentLineStart < text.length() && text.charAt(currentLineStart) == ' ')
            {
                currentLineStart++;
            }
        }

        String[] result;
        return result = new String[]{text};
    }

    /**
     * Waits one second, reads the screen size again, and forces a paint of the loading label
     * before the slower resource loading begins.
     */
    private final void startup()
    {
        try
        {
            Thread.sleep(1000L);
        }
        catch (Exception _ex)
        {
        }

        width = getWidth();
        height = getHeight();

        showLoading = true;

        needsLoad = true;

        waitForRepaint();

        String[] dependentFiles = new String[]
            {
                "/title.mid", "/fxerr.mid", "/fxglerr.mid", "/fxglsco.mid", "/fxinj.mid", "/fxok.mid", "/fxwis.mid"
            };

        markReady(dependentFiles);
    }

    /**
     * Makes the whole screen the text layout box.
     */
    private final void resetClip()
    {
        clipX = 0;
        clipY = 0;
        clipWidth = width;
        clipHeight = height;
    }

    private final void setClipRect(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    private final void setClipRectFromArray(int[] clip)
    {
        setClipRect(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Selects system-font mode and takes the line height from the font.
     */
    private final void setFont(Font font)
    {
        currentFont = font;
        fontHeight = font.getHeight();
        fontMode = 1;
    }

    /**
     * Selects sprite-font mode with the given atlas, six-byte glyph records, line height, first
     * code and letter spacing.
     */
    private final void setSpriteSheet(Image sprites, byte[] glyphData, int lineHeight, int glyphOffset, int letterSpacing)
    {
        fontSheet = sprites;
        glyphTable = glyphData;
        fontHeight = lineHeight;
        glyphBase = glyphOffset;
        glyphGap = letterSpacing;
        fontMode = 2;
    }

    private final void drawTextVCenter(String text)
    {
        drawTextFitted(text, 0, 0, 8, clipWidth);
    }

    private final void drawTextVCenterRight(String text)
    {
        drawTextFitted(text, 0, 0, 9, clipWidth);
    }

    /**
     * Draws text, shortening it with "..." when it is wider than maxWidth - 3 (never less than 1).
     * Each round drops the three dots and the last character and appends the dots again, so
     * "Barcelona..." becomes "Barcelon...", then "Barcelo...", until it fits.
     */
    private final void drawTextFitted(String text, int x, int y, int flags, int maxWidth)
    {
        int limit = maxWidth - 3;
        if (limit < 1)
        {
            limit = 1;
        }

        if (measureText(text) <= limit)
        {
            drawTextAligned(text, x, y, flags);
            return;
        }

        text = text + "...";

        while (measureText(text) > limit)
        {
            text = text.substring(0, text.length() - 4) + "...";
        }

        drawTextAligned(text, x, y, flags);
    }

    /**
     * Same as drawTextFitted but with a single '.', removing one character per round; it never
     * goes below one character and its dot.
     */
    private final void drawTextFittedDots(String text, int x, int y, int flags, int maxWidth)
    {
        int limit = maxWidth - 3;
        if (limit < 1)
        {
            limit = 1;
        }

        if (measureText(text) <= limit)
        {
            drawTextAligned(text, x, y, flags);
            return;
        }

        text = text + ".";

        while (measureText(text) > limit)
        {
            int length = text.length() - 2;
            if (length < 1)
            {
                text = text.substring(0, 1) + ".";
                break;
            }
            text = text.substring(0, length) + ".";
        }

        drawTextAligned(text, x, y, flags);
    }

    /**
     * Flags: 8 centres vertically and 4 bottom-aligns in the layout box; 2 centres and 1
     * right-aligns horizontally. In system-font mode, 8192 clips to the box, 32768 adds a black
     * shadow one pixel down and right, and 16384 a black outline. For example, 16394 is 16384 + 8
     * + 2: outlined and centred both ways.
     */
    private final void drawTextAligned(String text, int x, int y, int flags)
    {
        if ((flags & 8) != 0)
        {
            y += (clipHeight - fontHeight) / 2;
        }
        else if ((flags & 4) != 0)
        {
            y += clipHeight - fontHeight;
        }

        if ((flags & 2) != 0)
        {
            x += (clipWidth - measureText(text)) / 2;
        }
        else if ((flags & 1) != 0)
        {
            x += clipWidth - measureText(text);
        }

        x += clipX;
        y += clipY + textBaseline;

        switch (fontMode)
        {
            default:
                break;

            case 1:
                if ((flags & 8192) != 0)
                {
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                else
                {
                    graphics.setClip(0, 0, width, height);
                }

                graphics.setFont(currentFont);

                // 0x8000: drop shadow, 0x4000: outline
                if ((flags & 32768) != 0)
                {
                    int color = graphics.getColor();
                    graphics.setColor(0);
                    graphics.drawString(text, x + 1, y + 1, 20);
                    graphics.setColor(color);
                }
                else if ((flags & 16384) != 0)
                {
                    int color = graphics.getColor();
                    graphics.setColor(0);
                    graphics.drawString(text, x + 1, y, 20);
                    graphics.drawString(text, x - 1, y, 20);
                    graphics.drawString(text, x, y + 1, 20);
                    graphics.drawString(text, x, y - 1, 20);
                    graphics.setColor(color);
                }

                graphics.drawString(text, x, y, 20);
                break;

            // Sprite mode: each byte goes through charMap to a glyph code, except that '#' takes
            // the next byte as a raw code, and the code minus glyphBase indexes the six-byte
            // records. Indices out of range are not drawn but still advance by the width of index
            // 33, which with glyphBase 32 is the glyph measureText uses for index 0 (65 - 32).
            case 2:
                int drawX = 0;
                byte[] textBytes = text.getBytes();

                for (int x2 = 0; x2 < textBytes.length; x2++)
                {
                    try
                    {
                        int letter = textBytes[x2] & 255;

                        // '#' escapes a raw glyph code
                        if (letter == 35)
                        {
                            letter = textBytes[++x2] & 255;
                        }
                        else
                        {
                            letter = charMap[letter];
                        }

                        letter -= glyphBase;

                        if (letter == 209 || letter == 241)
                        {
                            letter = 95;
                        }

                        if (letter > 0 && letter < glyphTable.length / 6)
                        {
                            drawGlyph(fontSheet, x + drawX, y, letter, glyphTable);
                        }
                        else
                        {
                            letter = 33;
                        }

                        drawX += glyphTable[letter * 6 + 2] + glyphGap;
                    }

                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                break;
        }
    }

    /**
     * A glyph record holds x offset, y offset, width, height, then atlas x and y stored minus 128,
     * so byte -128 means 0 and 127 means 255. A glyph of width 0 draws nothing, and glyphs wholly
     * off screen are skipped.
     */
    private final void drawGlyph(Image atlas, int destX, int destY, int index, byte[] glyphTable)
    {
        int offset = index * 6;
        int destLeft = glyphTable[offset++] + destX;
        int destTop = glyphTable[offset++] + destY;

        byte glyphWidth = glyphTable[offset++];
        if (glyphWidth == 0)
        {
            return;
        }

        byte glyphHeight = glyphTable[offset++];
        int atlasX = glyphTable[offset++] + 128;
        int atlasY = glyphTable[offset] + 128;

        if (destLeft >= width || destTop >= height || destLeft + glyphWidth <= 0 || destTop + glyphHeight <= 0)
        {
            return;
        }

        graphics.setClip(destLeft, destTop, glyphWidth, glyphHeight);
        graphics.drawImage(atlas, destLeft - atlasX, destTop - atlasY, 20);
    }

    /**
     * Width in pixels in the current font mode: the font's own measure, or for sprites the sum of
     * each glyph's width plus glyphGap. Index 0 after subtracting glyphBase takes the width of
     * 'A', and bytes whose lookup fails add nothing.
     */
    private final int measureText(String text)
    {
        int totalWidth = 0;

        switch (fontMode)
        {
            default:
                break;

            case 1:
                totalWidth = currentFont.stringWidth(text);
                break;

            case 2:
                byte[] textBytes = text.getBytes();

                for (int x = 0; x < textBytes.length; x++)
                {
                    try
                    {
                        int letter = textBytes[x] & 255;

                        if (letter == 209 || letter == 241)
                        {
                            letter = 95;
                        }

                        if (letter == 35)
                        {
                            letter = textBytes[++x] & 255;
                        }
                        else
                        {
                            letter = charMap[letter];
                        }

                        letter -= glyphBase;

                        if (letter == 0)
                        {
                            letter = 65 - glyphBase;
                        }

                        totalWidth += glyphTable[letter * 6 + 2] + glyphGap;
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                break;
        }

        return totalWidth;
    }

    /**
     * Wraps each line with wrapText and joins the pieces in order, storing in lineCounts[i] the
     * number of pieces of line i; the 100-entry buffer bounds the total number of pieces.
     */
    private final String[] wrapEach(String[] lines, int width)
    {
        lineCounts = new short[lines.length];
        String[] wrappedLines = new String[100];
        int totalLines = 0;

        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++)
        {
            String[] wrapped = wrapText(lines[lineIndex], width);
            lineCounts[lineIndex] = (short)wrapped.length;

            for (int wrapIndex = 0; wrapIndex < wrapped.length; wrapIndex++)
            {
                wrappedLines[totalLines++] = wrapped[wrapIndex];
            }
        }

        String[] result = new String[totalLines];
        for (int i = 0; i < totalLines; i++)
        {
            result[i] = wrappedLines[i];
        }

        return result;
    }

    /**
     * Like wrapEach, but the pieces of each line are stored last first, with a 60-entry buffer.
     * paintMatch draws from the bottom upward, so a wrapped commentary line still reads top to
     * bottom while newer lines stay below older ones.
     */
    private final String[] wrapEachReversed(String[] lines, int width)
    {
        lineCounts = new short[lines.length];
        String[] wrappedLines = new String[60];
        int totalLines = 0;

        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++)
        {
            String[] wrapped = wrapText(lines[lineIndex], width);
            lineCounts[lineIndex] = (short)wrapped.length;

            for (int wrapIndex = wrapped.length - 1; wrapIndex >= 0; wrapIndex--)
            {
                wrappedLines[totalLines++] = wrapped[wrapIndex];
            }
        }

        String[] result = new String[totalLines];

        for (int i = 0; i < totalLines; i++)
        {
            result[i] = wrappedLines[i];
        }

        return result;
    }

    /**
     * Dispatches on fontMode; any other mode returns the text as a single line.
     */
    private final String[] wrapText(String text, int width)
    {
        switch (fontMode)
        {
            default:
                return new String[]{text};

            case 1:
                return wrapTextByFont(text, width, currentFont);

            case 2:
                String[] result;
                return result = wrapTextByGlyphs(text, width, glyphTable, glyphBase, glyphGap);
        }
    }

    /**
     * Sets ready, which playSound checks.
     */
    private void markReady(String[] resources)
    {
        ready = true;
    }

    /**
     * Does nothing while hidden or before ready. Otherwise it stops the current sound and, with
     * sound on, records soundId and loops as the current sound so that hideNotify can hold it.
     */
    private boolean playSound(int soundId, int loops)
    {
        if (hidden)
        {
            return false;
        }

        if (!ready)
        {
            return false;
        }

        stopSound();

        if (sfxEnabled)
        {
            currentSoundLoops = loops;
            currentSoundId = soundId;
        }

        return false;
    }

    /**
     * Clears the current sound; synchronized because it is reached both from hideNotify and from
     * the loop.
     */
    private synchronized void stopSound()
    {
        System.gc();
        currentSoundLoops = -1;
        currentSoundId = -1;
    }

    private final void fillRectColor(int color, int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
        setColor(color & 16777215);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Fills 4-pixel columns from left to right. Before a column it darkens each channel by its
     * step, but only within the first 32 pixels and past the middle, so the bar fades, stays flat,
     * then fades again. A step is channel * 512 / w + 10 in 1/256 units: red 255 over w 128 gives
     * 1030, so the first column is already 250 and the next 245, never below 0.
     */
    private final void fillGradientRect(int startColor, int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);

        int red = startColor >> 16 & 255;
        int green = startColor >> 8 & 255;
        int blue = startColor & 255;

        int redStep = red * 128 * 4 / w + 10;
        int greenStep = green * 128 * 4 / w + 10;
        int blueStep = blue * 128 * 4 / w + 10;

        for (int xOffset = 0; xOffset < w; xOffset += 4)
        {
            if (xOffset > w / 2 || xOffset < 32)
            {
                red = Math.max((red * 256 - redStep) / 256, 0);
                green = Math.max((green * 256 - greenStep) / 256, 0);
                blue = Math.max((blue * 256 - blueStep) / 256, 0);
            }

            graphics.setColor(red, green, blue);
            graphics.fillRect(x + xOffset, y, 4, h);
        }
    }

    private final void fillRectColor2(int color, int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
        setColor(color & 16777215);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Filled box with a black outer border and an inner border of colour 15513421 one pixel
     * inside.
     */
    private final void drawFramedBox(int fillColor, int reserved, int x, int y, int w, int h)
    {
        fillRectColor2(fillColor, x, y, w, h);

        setColor(0);
        graphics.drawRect(x, y, w - 1, h - 1);

        setColor(15513421);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * Main loop. It loads everything, then each 50 ms frame takes a snapshot of the keys, restarts
     * music after a pause if asked, advances the cheat sequence, updates the current screen and
     * waits for the requested paint. An exception in a frame is printed and the loop goes on. Once
     * finished is set, the sound stops and the MIDlet is destroyed.
     */
    public final void runGameLoop()
    {
        System.gc();
        startup();
        System.gc();
        loadResources();
        System.gc();

        gameStarted = true;

        while (!finished)
        {
            if (!hidden)
            {
                frameStart = System.currentTimeMillis();

                try
                {
                    // Copying and then clearing means keys pressed while this frame is processed
                    // go to the next frame.
                    pressedSoft = softKey;
                    pressedLeftRight = keyLeftRight;
                    pressedUpDown = keyUpDown;
                    pressedKey = keyCode;
                    pressedLast = lastKeyCode;
                    softKey = 0;
                    keyLeftRight = 0;
                    keyUpDown = 0;
                    keyCode = 0;
                    lastKeyCode = 0;

                    // Restart requested by showNotify.
                    if (resumeSound)
                    {
                        int tries = 0;

                        // Retries the restart up to 10 times, 300 ms apart, while playSound
                        // reports true; a false result ends the retries at once.
                        while (tries < 10)
                        {
                            if (playSound(resumeSoundId, resumeSoundLoops))
                            {
                                try
                                {
                                    Thread.sleep(300L);
                                }
                                catch (Exception _ex)
                                {
                                }

                                tries++;
                            }
                            else
                            {
                                tries = 1000;
                            }
                        }

                        resumeSound = false;
                        resumeSoundId = -1;
                        resumeSoundLoops = -1;
                    }

                    // A completed sequence toggles cheatOn at the start of the next frame.
                    // Example: the digits 2, 8, 2, 8, 4, 6, 4, 6 in order; a wrong digit restarts
                    // from the beginning.
                    if (cheatCode[cheatProgress] == -6)
                    {
                        cheatProgress = 0;
                        cheatOn = !cheatOn;
                    }

                    if (pressedKey != 0)
                    {
                        cheatProgress = cheatCode[cheatProgress] == pressedKey ? cheatProgress + 1 : 0;
                    }

                    updateState();
                    waitForRepaint();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // Sleeps for what remains of 50 ms: a 35 ms frame sleeps 15, and a hidden one 1.
            sleepTime = 50 - (int)(System.currentTimeMillis() - frameStart);

            if (sleepTime < 1)
            {
                sleepTime = 1;
            }

            try
            {
                Thread.sleep(sleepTime);
            }
            catch (Exception _ex)
            {
            }
        }

        stopSound();
        midlet.destroyApp(true);
    }

    /**
     * Reads a resource in two passes: the first only counts its bytes through a 1 KB buffer, then
     * a second stream starts again from the first byte and reads into an array of exactly that
     * size, looping because read may deliver fewer bytes than asked.
     */
    private byte[] readResource(String resourcePath)
    {
        System.gc();

        InputStream resourceStream = getClass().getResourceAsStream(resourcePath);
        byte[] tempBuffer = new byte[1024];
        byte[] result = tempBuffer;

        try
        {
            int bytesRead;
            int totalBytes = 0;

            // first pass only measures the resource size
            while ((bytesRead = resourceStream.read(tempBuffer, 0, tempBuffer.length)) > 0)
            {
                totalBytes += bytesRead;
            }

            resourceStream.close();
            System.gc();
            result = new byte[totalBytes];
            resourceStream = getClass().getResourceAsStream(resourcePath);

            int currentLength = resourceStream.read(result, 0, result.length);

            while (currentLength < result.length)
            {
                currentLength += resourceStream.read(result, currentLength, result.length - currentLength);
            }

            resourceStream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Free bytes in the named store, which is created if missing; 0 when the store cannot be
     * opened.
     */
    private static int getRecordStoreSize(String recordStoreName)
    {
        int size = 0;
        RecordStore recordStore;

        try
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            size = recordStore.getSizeAvailable();
            recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return size;
    }

    /**
     * Id 0 selects the options store and any other id the save store; each store keeps a single
     * record with id 1. Returns null when the store is empty or cannot be read.
     */
    private static byte[] loadRecord(int recordId)
    {
        RecordStore recordStore = null;
        byte[] recordData = null;

        try
        {
            recordStore = RecordStore.openRecordStore(recordId != 0 ? "fmsavegam" : "fmoptions", true);

            if (recordStore.getNumRecords() == 0)
            {
                recordData = null;
            }
            else
            {
                recordData = recordStore.getRecord(1);
            }

            recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return recordData;
    }

    /**
     * Adds record 1 to an empty store or overwrites it. The result is true on failure, not on
     * success.
     */
    private static boolean saveRecord(int recordId, byte[] recordData)
    {
        RecordStore recordStore = null;
        boolean error = false;

        try
        {
            recordStore = RecordStore.openRecordStore(recordId != 0 ? "fmsavegam" : "fmoptions", true);

            if (recordStore.getNumRecords() == 0)
            {
                recordStore.addRecord(recordData, 0, recordData.length);
            }
            else
            {
                recordStore.setRecord(1, recordData, 0, recordData.length);
            }

            recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            error = true;

            // A failed write still closes the store it opened.
            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (Exception _ex)
                {
                }
            }
        }

        return error;
    }

    /**
     * States 0 to 2 select the default system font, and 3 the sprite font with line height 9,
     * first code 32 and 1-pixel spacing; other values leave the font unchanged.
     */
    private final void setFontForState(int state)
    {
        switch (state)
        {
            case 0:
                setFont(Font.getFont(0, 0, 0));
                break;

            case 1:
                setFont(Font.getFont(0, 0, 0));
                break;

            case 2:
                setFont(Font.getFont(0, 0, 0));
                break;

            case 3:
                setSpriteSheet(spriteFontImage, fontMetrics, 9, 32, 1);
                break;
        }
    }

    /**
     * Switches the font state and returns its line height; layout code relies on the font staying
     * active after the call.
     */
    private final int setFontAndGetHeight(int state)
    {
        setFontForState(state);
        return fontHeight;
    }

    /**
     * Replaces texts with the chosen language's file, named by its locale prefix plus
     * "_Textos.txt".
     */
    private final void loadTexts(int language)
    {
        byte[] textBytes = readResource("/" + localeFiles[language] + "_Textos.txt");
        texts = parseTexts(textBytes);
    }

    // entries are single lines or "{...}" blocks of several lines
    private static String[][] parseTexts(byte[] textBytes)
    {
        // Two passes over the decoded text. The first records in positions a start and end offset
        // for each segment, which runs from its first printable character to a CR, LF, '|' or '}'.
        // Outside braces each segment is an entry of its own; a '{' reserves one slot that counts
        // the block's segments as a negative number. The second pass reads the slots back: a
        // negative value opens an entry of that many lines, any other value an entry of one line.
        int positionCount = 0;
        int currentEntry = 0;

        int currentPosition = 0;

        int segmentCount;
        String currentText;

        // Two slots per segment plus one per block, with text offsets stored as short.
        short[] positions = new short[1024];

        boolean isReading = false;
        boolean isProcessing = false;
        boolean isNewEntry = true;

        try
        {
            // Falls back to the platform encoding when UTF-8 is not supported.
            currentText = new String(textBytes, "UTF-8");
        }
        catch (Exception _ex)
        {
            currentText = new String(textBytes);
        }

        for (segmentCount = 0; segmentCount < currentText.length(); segmentCount++)
        {
            String workingString = currentText.substring(segmentCount, segmentCount + 1);

            if (isReading)
            {
                if (workingString.equals("}"))
                {
                    isProcessing = false;
                }

                // Ends the segment; '}' also closes the block, so a block's last line may end
                // right at the brace.
                if (workingString.equals("\n") || workingString.equals("\r") || workingString.equals("|") || workingString.equals("}"))
                {
                    positions[1 + positionCount] = (short)segmentCount;
                    positionCount += 2;
                    isReading = false;
                }
                continue;
            }

            if (workingString.equals("}"))
            {
                isProcessing = false;
                continue;
            }

            if (workingString.equals("{"))
            {
                currentPosition = positionCount;
                positionCount++;
                isProcessing = true;
                currentEntry++;
                isNewEntry = true;
                continue;
            }

            // Inside a block, a CR seen between segments first only clears isNewEntry; a further
            // CR before any new text adds an empty line, stored with end offset -1.
            if (isProcessing && workingString.equals("\r"))
            {
                if (!isNewEntry)
                {
                    // empty line inside a block
                    positionCount++;
                    positions[(positionCount++)] = -1;
                    positions[currentPosition]--;
                    continue;
                }

                isNewEntry = false;
                continue;
            }

            int byteValue;
            if (workingString.getBytes().length > 1)
            {
                // Any multi-byte character counts as printable, so it can start a segment.
                byteValue = 49;
            }
            else
            {
                byteValue = workingString.getBytes()[0];
            }

            // Control characters, such as the LF of a CR LF line end, are skipped between
            // segments.
            if (byteValue < 32)
            {
                continue;
            }

            isReading = true;
            positions[positionCount] = (short)segmentCount;

            // Outside a block the segment is a new entry; inside one it lowers the block's count
            // slot by one, so a block of three lines holds -3.
            if (!isProcessing)
            {
                currentEntry++;
            }
            else
            {
                positions[currentPosition]--;
            }

            isNewEntry = true;
        }

        String[][] textEntries = new String[currentEntry][];
        positionCount = 0;

        for (int entryIndex = 0; entryIndex < currentEntry; entryIndex++)
        {
            int segmentSize = 1;

            short currentValue;
            if ((currentValue = positions[positionCount]) < 0)
            {
                segmentSize = currentValue * -1;
                positionCount++;
            }

            textEntries[entryIndex] = new String[segmentSize];

            for (int segmentIndex = 0; segmentIndex < segmentSize; segmentIndex++)
            {
                short startPosition = positions[positionCount++];
                short endPosition = positions[positionCount++];

                // Empty lines have end offset -1 and become a single space.
                textEntries[entryIndex][segmentIndex] = endPosition >= 0 ? currentText.substring(startPosition, endPosition) : " ";
            }
        }

        return textEntries;
    }

    /**
     * Starts sound 0 only when it is not already running and sound is on, so repeated calls do not
     * restart it; switching off always stops the sound.
     */
    private final void setMusicOn(boolean sound)
    {
        if (sound)
        {
            if (!musicPlaying && sfxEnabled)
            {
                playSound(0, 0);
                musicPlaying = true;
            }
        }
        else
        {
            stopSound();
            musicPlaying = false;
        }
    }

    /**
     * Writes the 8-byte options record. Unless skipSound is set, the music is first started or
     * stopped to match sfxEnabled. The save result is ignored.
     */
    private final void saveOptions(boolean skipSound)
    {
        if (!skipSound)
        {
            setMusicOn(sfxEnabled);
        }

        byte[] optionsData = new byte[8];

        optionsData[0] = (byte)languageIndex;
        optionsData[1] = (byte)(sfxEnabled ? 1 : 0);
        optionsData[2] = (byte)(autoSave ? 1 : 0);

        saveRecord(0, optionsData);
    }

    /**
     * Reads or creates the options, loads the language list and texts, the sprite font and the
     * first splash image, which becomes screen 1. A stored language index beyond the language list
     * falls back to 0.
     */
    private void loadResources()
    {
        byte[] optionsData = loadRecord(0);

        if (optionsData == null)
        {
            languageIndex = 0;
            sfxEnabled = true;
            autoSave = false;
            // The defaults are written at once, so the next start finds an options record.
            saveOptions(true);
        }
        else
        {
            languageIndex = optionsData[0];
            sfxEnabled = optionsData[1] == 1;
            autoSave = optionsData[2] == 1;
        }

        String[][] localeData = parseTexts(readResource("/loc.txt"));
        localeFiles = localeData[0];
        localeNames = localeData[1];

        if (languageIndex >= localeFiles.length)
        {
            languageIndex = 0;
        }

        loadTexts(languageIndex);

        System.gc();

        fontMetrics = readResource("/fuenteg.cor");
        charMap = readResource("/trf");

        spriteFontImage = loadImage("/fuenteg.png");
        Image jamdatLogo = loadImage("/jamdat.png");

        System.gc();

        showImage(jamdatLogo);
        screenId = 1;
        showLoading = false;
    }

    private final void setColor(int color)
    {
        graphics.setColor(color);
    }

    /**
     * Text colour of a row from its flag bits, tested in the order 1, 2, 4, 8, so the lowest set
     * bit decides: flags 6 give red.
     */
    private final void setItemColor(int index)
    {
        int color = 16053492;

        if (itemFlags != null)
        {
            color = (itemFlags[index] & 1) != 0 ? 16776960 :
                (itemFlags[index] & 2) != 0 ? 16711680 :
                    (itemFlags[index] & 4) != 0 ? 65280 :
                        (itemFlags[index] & 8) != 0 ? 9408399 :
                            16053492;
        }

        setColor(color);
    }

    /**
     * Draws the header image, up to three 2-pixel colour stripes under it, the title and the
     * subtitle; the saved pre-match header is used during substitutions and on screens 40 to 42.
     * Texts wider than the screen scroll as a marquee, one copy at scrollOffset * 3 and a second
     * 20 pixels after its end. When the second copy reaches x 0 the offset resets, which looks
     * seamless: for a 100-pixel title that is at offset -40, after 6 seconds of 150 ms steps.
     */
    private final void paintHeader()
    {
        boolean useSaved = substitutionMode || screenId == 40 || screenId == 41 || screenId == 42;
        Image backgroundToUse = useSaved ? savedBackground : menuImage;

        if (backgroundToUse != null)
        {
            drawImageAt(backgroundToUse, 0, 0);
        }

        graphics.setClip(0, 0, width, height);

        int colorIndex = 0;

        if (screenId != 22 && backgroundToUse != null)
        {
            for (int yPos = backgroundToUse.getHeight(); yPos < backgroundToUse.getHeight() + 6; yPos += 2)
            {
                setColor(colorSet[colorIndex]);

                if (colorSet[colorIndex++] != 8947848)
                {
                    graphics.fillRect(0, yPos, width, 2);
                }
            }
        }

        setColor(5527623);
        setFontForState(headerFontIndex);

        int titleLineY = headerY;

        if (titleText != null)
        {
            if (measureText(titleText) > width)
            {
                setFontForState(headerFontIndex);
                int textWidth = measureText(titleText);

                drawTextAligned(titleText, scrollOffsetA * 3, titleLineY, 0);

                int wrapOffset;
                if ((wrapOffset = textWidth + 20 + scrollOffsetA * 3) < width)
                {
                    drawTextAligned(titleText, wrapOffset, titleLineY, 0);
                }

                if (wrapOffset <= 0)
                {
                    scrollOffsetA = 0;
                }
            }
            else
            {
                drawTextAligned(titleText, 0, headerY, 2);
            }
        }

        int subY;

        // The subtitle goes one pixel above the bottom of the header image, or right under the
        // title when there is no header image.
        if (menuImage == null)
        {
            subY = titleLineY + setFontAndGetHeight(headerFontIndex);
        }
        else if (useSaved)
        {
            if (savedBackground == null)
            {
                subY = titleLineY + setFontAndGetHeight(headerFontIndex);
            }
            else
            {
                subY = savedBackground.getHeight() - setFontAndGetHeight(subtitleFontIndex) - 1;
            }
        }
        else
        {
            subY = menuImage.getHeight() - setFontAndGetHeight(subtitleFontIndex) - 1;
        }

        if (subtitleText != null)
        {
            String sub = subtitleText;
            int subFont = subtitleFontIndex;

            if (measureText(sub) > width)
            {
                setFontForState(subFont);
                int subWidth = measureText(sub);

                drawTextAligned(sub, scrollOffsetC * 3, subY, 0);

                int subWrapOffset;
                if ((subWrapOffset = subWidth + 20 + scrollOffsetC * 3) < width)
                {
                    drawTextAligned(sub, subWrapOffset, subY, 0);
                }

                if (subWrapOffset <= 0)
                {
                    scrollOffsetC = 0;
                }
                return;
            }

            setFontForState(subFont);
            drawTextAligned(sub, 0, subY, 2);
        }
    }

    // redraws only the selected row so long entries can scroll
    private final void paintSelectedRow()
    {
        // Runs every 150 ms through needsRefresh. It repaints the header so its marquees move, and
        // redraws the cursor row only when that row's first cell is wider than itemWidth - 3. It
        // then clears the rest of the row, redraws the other cells with a shadow, and redraws the
        // scrollbar, separators and arrows that the row fill covered. Screen 22 is skipped, and
        // screen 23 keeps its header untouched.
        if (!popupActive && !popupVisible)
        {
            if (screenId == 22)
            {
                return;
            }

            resetClip();

            if (screenId != 23)
            {
                paintHeader();
            }

            if (selectedItemText != null && listMode)
            {
                setFontForState(bodyFontIndex);

                String[] cells;

                if (columnHeaders != null)
                {
                    cells = new String[columnHeaders.length];

                    // Rows starting with '|' carry all of their cells, as in paintScreen.
                    if (itemLabels[0][selectedItem].indexOf('|') == 0)
                    {
                        int start = 0;
                        for (int n = 0; n < cells.length; n++)
                        {
                            int end = itemLabels[0][selectedItem].indexOf('|', start + 1);
                            cells[n] = itemLabels[0][selectedItem].substring(start + 1, end);
                            start = end;
                        }
                    }
                    else
                    {
                        for (int n = 0; n < cells.length; n++)
                        {
                            cells[n] = itemLabels[n] != null ? itemLabels[n][selectedItem] : "";
                        }
                    }
                }
                else
                {
                    cells = new String[1];
                    cells[0] = selectedItemText;
                }

                String first = cells[0];

                if (measureText(first) > itemWidth - 3)
                {
                    // The fill spans the full width, which is why the scrollbar, separators and
                    // arrows are redrawn at the end.
                    fillRectColor(15640834, 0, itemY, width, setFontAndGetHeight(bodyFontIndex) + 1);

                    int textWidth = measureText(first);

                    setItemColor(selectedItem);
                    drawTextAligned(first, scrollOffsetB * 3, itemY, 32768);

                    int wrapOffset;
                    if ((wrapOffset = textWidth + 20 + scrollOffsetB * 3) < width)
                    {
                        drawTextAligned(first, wrapOffset, itemY, 32768);
                    }

                    if (wrapOffset <= 0)
                    {
                        scrollOffsetB = 0;
                    }

                    fillRectColor(15640834, itemWidth, itemY, width - itemWidth, setFontAndGetHeight(bodyFontIndex) + 1);
                    setItemColor(selectedItem);

                    if (columnHeaders != null)
                    {
                        for (int n = 1; n < columnHeaders.length; n++)
                        {
                            int x = 0;

                            if (n > 0)
                            {
                                x = width - (columnHeaders.length - n) * columnSpacing - 5;
                            }

                            if (cells[n].length() == 1)
                            {
                                x += currentFont.charWidth('9') / 2;
                            }

                            drawTextAligned(cells[n], x, itemY, 32768);
                        }
                    }

                    paintScrollbar();
                    paintSeparators();
                    paintFooterArrows();
                }
            }
        }
    }

    /**
     * Only drawn when the rows do not fit. The thumb length is the view height times the visible
     * row count over the item count, and its offset the view height times listTopIndex over the
     * item count. With an 85-pixel view, 17-pixel rows and 20 items, the thumb is 85 * 5 / 20 = 21
     * pixels long and sits 12 pixels down when the top row is 3.
     */
    private final void paintScrollbar()
    {
        if (listContentHeight > listViewHeight)
        {
            int yPos = scrollbarY;
            int scrollHeight = listViewHeight;

            int thumbHeight = scrollHeight * (listViewHeight / (setFontAndGetHeight(bodyFontIndex) + rowGap)) / itemLabels[0].length;
            int scrollOffset = scrollHeight * listTopIndex / itemLabels[0].length;

            graphics.setClip(width - 4, yPos, 4, scrollHeight);

            fillRectColor(15513421, width - 4, yPos, 4, scrollHeight);
            fillRectColor(0, width - 3, yPos + 1, 2, scrollHeight - 2);
            fillRectColor(15513421, width - 3, yPos + 1 + scrollOffset, 2, thumbHeight);
        }
    }

    /**
     * Draws the back and forward arrows when neither soft-key text is set. The left arrow is left
     * out while a popup is open and on screens 35 and 53 to 55, the right one on the screens
     * listed below.
     */
    private void paintFooterArrows()
    {
        if (leftSoftText == null && rightSoftText == null && arrowImage != null)
        {
            int arrowWidth = arrowImage.getWidth() / 3;
            int arrowHeight = arrowImage.getHeight();

            if (!popupActive && screenId != 55 && screenId != 53 && screenId != 54 && screenId != 35)
            {
                if (showBackButton)
                {
                    drawImageClipped(arrowImage, 0, 0, arrowWidth, arrowHeight, 4, height - 2 - arrowHeight);
                }
                else
                {
                    drawImageClipped(arrowImage, arrowWidth, 0, arrowWidth, arrowHeight, 4, height - 2 - arrowHeight);
                }
            }

            switch (screenId)
            {
                case 4:
                case 6:
                case 11:
                case 26:
                case 32:
                case 36:
                case 37:
                case 40:
                case 41:
                case 42:
                case 47:
                case 50:
                    return;
                default:
                    drawImageClipped(arrowImage, arrowWidth * 2, 0, arrowWidth, arrowHeight, width - 4 - arrowWidth, height - 2 - arrowHeight);
                    break;
            }
        }
    }

    /**
     * One-pixel vertical lines two pixels left of each right-hand column, from the column header
     * line down to 11 pixels above the bottom.
     */
    private final void paintSeparators()
    {
        if (columnHeaders != null)
        {
            for (int x = 0; x < columnHeaders.length; x++)
            {
                if (x > 0)
                {
                    fillRectColor(15513421, width - (columnHeaders.length - x) * columnSpacing - 5 - 2, separatorY, 1, height - separatorY - 1 - 10);
                }
            }
        }
    }

    /**
     * Full repaint: background, header, then the rows of the current screen with column headers,
     * cursor bar and scrollbar, the pitch or match view where the screen needs one, popups and
     * soft keys. It also stores the layout that paintSelectedRow and handleInput reuse: itemY,
     * itemWidth, selectedItemText, listContentHeight, listViewHeight and separatorY.
     */
    private final void paintScreen()
    {
        if (showLoading)
        {
            setFontForState(0);
            fillRectColor(16777215, 0, 0, width, height);
            resetClip();
            setColor(0);
            drawTextAligned(loadingLabel, 0, 0, 10);
        }

        resetClip();

        selectedItemText = null;
        itemY = 0;
        itemWidth = width;

        if (backgroundImage != null && menuImage != null)
        {
            fillRectColor(0, 0, 0, width, height);
            // The background is centred in the area below the header image.
            drawImageAt(backgroundImage, (width - backgroundImage.getWidth()) / 2, menuImage.getHeight() + (height - backgroundImage.getHeight() - menuImage.getHeight()) / 2);
        }

        if (backgroundImage != null && menuImage == null)
        {
            // Any-key (mode 3) screens get a white backdrop.
            if (screenMode == 3)
            {
                fillRectColor(16777215, 0, 0, width, height);
            }

            drawCentered(backgroundImage);

            // The title screen draws the waiting box here, because image screens return before the
            // general popup code below.
            if (screenId == 34 && popupVisible)
            {
                setFontForState(smallFontIndex);
                int boxWidth = measureText(texts[160][0]) + 6;
                int boxHeight = setFontAndGetHeight(smallFontIndex) + 4;
                int boxX = width / 2 - boxWidth / 2;
                int boxY = height / 2 - boxHeight / 2;
                fillRectColor2(0, boxX, boxY, boxWidth, boxHeight);
                setClipRect(boxX, boxY, boxWidth, boxHeight);
                setColor(16053492);
                drawTextAligned(texts[160][0], 0, 0, 16394);
                resetClip();
            }
        }

        paintHeader();

        int top = 0;

        if (menuImage != null)
        {
            top = menuImage.getHeight() + headerGap;
        }

        if (savedBackground != null && substitutionMode)
        {
            top = savedBackground.getHeight() + headerGap;
        }

        int pitchY = top;

        int y;
        if ((y = listStartY) == -1)
        {
            y = top;
        }

        // Image screens have no rows, so the popups and soft keys further down are not drawn for
        // them.
        if (itemLabels == null)
        {
            return;
        }

        separatorY = 0;

        if (columnHeaders != null)
        {
            setFontForState(subtitleFontIndex);
            fillRectColor(15513421, 0, y, width, 1);

            y += 2;

            for (int column = 0; column < columnHeaders.length; column++)
            {
                int x = 0;

                if (column > 0)
                {
                    // Right-hand columns are placed from the right edge: at width 176 with five
                    // columns and spacing 20, column 1 starts at 176 - 4 * 20 - 6 = 90 and column
                    // 4 at 150.
                    x = width - (columnHeaders.length - column) * columnSpacing - 6;
                }

                if (column == 0)
                {
                    // The first header gets the width left of the other columns and is shortened
                    // with a single dot.
                    drawTextFittedDots(columnHeaders[column], x, y, 0, width - (columnHeaders.length - 1) * columnSpacing - 6);
                }
                else
                {
                    drawTextAligned(columnHeaders[column], x, y, 0);
                }
            }

            y += setFontAndGetHeight(subtitleFontIndex) + 1;

            fillRectColor(15513421, 0, y, width, 1);

            separatorY = y;

            y++;
        }

        setFontForState(bodyFontIndex);

        int firstVisible = listTopIndex;
        // Last row index that fits above the 12-pixel footer; the top row is moved just far enough
        // to keep listCursor visible.
        int lastVisible = firstVisible + (height - y - 2 - 10) / (setFontAndGetHeight(bodyFontIndex) + rowGap) - 1;

        if (listCursor < firstVisible)
        {
            listTopIndex = listCursor;
        }
        else if (listCursor > lastVisible)
        {
            listTopIndex = listCursor - (lastVisible - firstVisible);
        }

        listContentHeight = (setFontAndGetHeight(bodyFontIndex) + rowGap) * itemLabels[0].length;

        listViewHeight = height - y;

        if (leftSoftText == null && rightSoftText == null)
        {
            listViewHeight -= 12;
        }
        else
        {
            listViewHeight -= setFontAndGetHeight(softKeyFontIndex) + 2;
            setFontForState(bodyFontIndex);
        }

        // Rounds the view down to whole rows: a 100-pixel view with 17-pixel rows keeps 85, which
        // is five rows.
        listViewHeight -= listViewHeight % (setFontAndGetHeight(bodyFontIndex) + rowGap);
        scrollbarY = y;
        setColor(16053492);

        if (columnHeaders != null)
        {
            // First-column width: 176 - 4 * 20 - 10 = 86 pixels for five columns at width 176.
            itemWidth = width - (columnHeaders.length - 1) * columnSpacing - 10;
        }
        else
        {
            itemWidth = width;
        }

        int firstRow;
        if ((firstRow = listTopIndex) < 0)
        {
            firstRow = 0;
        }

        int listTop = y;

        // Stops at the first row whose text would cross the bottom of the view.
        for (int row = firstRow; row < itemLabels[0].length && y + setFontAndGetHeight(bodyFontIndex) < listTop + listViewHeight; y += setFontAndGetHeight(bodyFontIndex) + rowGap, row++)
        {
            // The cursor row gets the gradient bar and is remembered for paintSelectedRow; the
            // marked row gets a grey bar.
            if (listCursor == row && listMode)
            {
                itemY = y;
                selectedItemText = itemLabels[0][row];
                selectedItem = row;
                fillGradientRect(15640834, 0, y, width, setFontAndGetHeight(bodyFontIndex) + 1);
                setColor(16053492);
            }
            else if (markedRow == row && listMode)
            {
                fillGradientRect(8421504, 0, y, width, setFontAndGetHeight(bodyFontIndex) + 1);
                setColor(16053492);
            }

            String[] cells = null;

            // rows starting with '|' hold all their columns
            if (itemLabels[0][row].indexOf('|') == 0)
            {
                cells = new String[columnHeaders.length];

                int start = 0;

                for (int n = 0; n < cells.length; n++)
                {
                    int end = itemLabels[0][row].indexOf('|', start + 1);
                    cells[n] = itemLabels[0][row].substring(start + 1, end);
                    start = end;
                }
            }

            if (columnHeaders != null)
            {
                for (int column = 0; column < columnHeaders.length; column++)
                {
                    int x = 0;

                    if (column > 0)
                    {
                        x = width - (columnHeaders.length - column) * columnSpacing - 5;
                    }

                    setItemColor(row);

                    String s = cells != null ? cells[column] : itemLabels[column][row];

                    // A one-character cell is moved right by half a digit width so it lines up
                    // with two-digit numbers.
                    if (s.length() == 1)
                    {
                        x += currentFont.charWidth('9') / 2;
                    }

                    if (listCursor == row && listMode)
                    {
                        drawTextFitted(s, x, y, 32768, itemWidth);
                    }
                    else
                    {
                        drawTextFitted(s, x, y, 0, itemWidth);
                    }
                }
            }
            else
            {
                setItemColor(row);

                int index = row;

                if (row < 0)
                {
                    index = 0;
                }

                if (index < itemLabels[0].length)
                {
                    if (listCursor == index && listMode)
                    {
                        drawTextFitted(itemLabels[0][index], 1, y, 32768, width);
                    }
                    else
                    {
                        drawTextFitted(itemLabels[0][index], 1, y, 0, width);
                    }
                }
            }
        }

        paintScrollbar();

        paintSeparators();

        switch (screenId)
        {
        case 19:
        case 20:
            paintPitch(pitchY);
            break;

        case 22:
        case 23:
            paintMatch();
            break;

        default:
            break;
        }

        if (popupActive)
        {
            // Popup box 10 pixels in from the edges and above the soft-key line, with its text
            // wrapped to the inner width and centred vertically with a shadow.
            int boxWidth = width - 20;
            int boxHeight = height - 20 - setFontAndGetHeight(softKeyFontIndex) - 2;
            setClipRect(15, 15, boxWidth - 10, boxHeight - 10);
            setFontForState(smallFontIndex);
            drawFramedBox(popupColor, 230, 10, 10, boxWidth, boxHeight);
            String[] lines = wrapText(popupText, boxWidth - 10);
            int lineStep = setFontAndGetHeight(smallFontIndex) + rowGap;
            int lineY = (boxHeight - lines.length * lineStep) / 2;
            setColor(16053492);

            for (int n = 0; n < lines.length; n++)
            {
                drawTextAligned(lines[n], 0, lineY - 5, 32770);
                lineY += lineStep;
            }

            resetClip();
        }

        if (popupVisible)
        {
            setFontForState(smallFontIndex);
            int boxWidth = measureText(texts[160][0]) + 6;
            int boxHeight = setFontAndGetHeight(smallFontIndex) + 4;
            int boxX = width / 2 - boxWidth / 2;
            int boxY = height / 2 - boxHeight / 2;
            fillRectColor2(0, boxX, boxY, boxWidth, boxHeight);
            setClipRect(boxX, boxY, boxWidth, boxHeight);
            setColor(16053492);
            drawTextAligned(texts[160][0], 0, 0, 16394);
            resetClip();
        }

        paintFooterArrows();

        // Black bar behind the soft keys unless showSoftKeys is off, as it is on the live match
        // screens.
        if ((leftSoftText != null || rightSoftText != null) && showSoftKeys)
        {
            fillRectColor(0, 0, height - setFontAndGetHeight(softKeyFontIndex) - 2, width, setFontAndGetHeight(softKeyFontIndex) + 2);
        }

        if (leftSoftText != null)
        {
            setFontForState(softKeyFontIndex);
            // Each soft-key text is centred with an outline in its own half of the bottom line, 3
            // pixels away from the middle.
            setClipRect(0, height - setFontAndGetHeight(softKeyFontIndex), width / 2 - 3, setFontAndGetHeight(softKeyFontIndex));

            setColor(16053492);
            drawTextAligned(leftSoftText, 0, 0, 16386);
        }

        if (rightSoftText != null)
        {
            setFontForState(softKeyFontIndex);
            setClipRect(width - width / 2 + 3, height - setFontAndGetHeight(softKeyFontIndex), width / 2 - 3, setFontAndGetHeight(softKeyFontIndex));

            setColor(16053492);
            drawTextAligned(rightSoftText, 0, 0, 16386);
        }
    }

    /**
     * Draws the field centred below the header and the eleven starters at the byte offsets
     * formationCoords[formationIndex][2k] and [2k + 1], each marker with its shirt number centred
     * on it. Red means flag bit 2 or 4, blue the highlighted position, black the rest. When a
     * bench position is highlighted, a label appears in the middle of the field: texts[7] for
     * positions 16 to 29, texts[6] otherwise.
     */
    private final void paintPitch(int top)
    {
        int fieldX = (width - fieldImage.getWidth()) / 2;
        int fieldY = top;

        if (fieldImage != null)
        {
            drawImageAt(fieldImage, fieldX, fieldY);
        }

        setFontForState(fieldFontIndex);
        setColor(16777215);

        for (int k = 1; k < 12; k++)
        {
            byte px = Tournament.formationCoords[formationIndex][(k - 1) * 2];
            byte py = Tournament.formationCoords[formationIndex][(k - 1) * 2 + 1];
            String playerNumber = String.valueOf(k);

            Image marker = blackImage;

            if (itemFlags != null)
            {
                if ((itemFlags[k - 1] & 2) != 0)
                {
                    marker = redImage;
                }

                if ((itemFlags[k - 1] & 4) != 0)
                {
                    marker = redImage;
                }
            }

            if (highlightIndex == k - 1)
            {
                marker = blueImage;
            }

            // The number box is shifted one pixel right of and one pixel above the marker image.
            setClipRect(fieldX + px + 1, fieldY + py - 1, marker.getWidth(), marker.getHeight());

            drawImageAt(marker, fieldX + px, fieldY + py);

            drawTextAligned(playerNumber, 0, 0, 16394);
        }

        if (highlightIndex < 11)
        {
            return;
        }

        String text = texts[6][0];

        if (highlightIndex >= 16 && highlightIndex < 30)
        {
            text = texts[7][0];
        }

        setClipRect(fieldX, fieldY, fieldImage.getWidth(), fieldImage.getHeight());

        setFontForState(fieldFontIndex);

        int textWidth = measureText(text);
        int textHeight = setFontAndGetHeight(fieldFontIndex);

        int x = (fieldImage.getWidth() - textWidth) / 2;
        int y = (fieldImage.getHeight() - textHeight) / 2;

        fillRectColor(0, fieldX + x - 2, fieldY + y, textWidth + 3, textHeight);

        setColor(16777215);

        drawTextAligned(text, x, y, 0);
    }

    /**
     * Live match screen: commentary drawn upward from just above the soft keys with the newest at
     * the bottom, then the scoreboard image over the top with team names, kit stripes (not on
     * screen 23), score and clock, each in its fixed box.
     */
    private final void paintMatch()
    {
        int areaWidth = width - 7;
        int areaHeight = height - setFontAndGetHeight(softKeyFontIndex) - 3;

        setClipRect(3, 0, areaWidth, areaHeight);

        setFontForState(newsFontIndex);
        setColor(16777215);

        // Pieces come back reversed within each line, so drawing bottom-up still shows each line
        // top to bottom.
        String[] lines = wrapEachReversed(newsLines, areaWidth);

        int y = areaHeight - setFontAndGetHeight(newsFontIndex);

        for (int i = 0; i < lines.length; i++, y -= setFontAndGetHeight(newsFontIndex))
        {
            if (lines[i] != null)
            {
                drawTextAligned(lines[i], 0, y, 0);
            }
        }

        drawImageAt(menuImage, 0, 0);

        setFontForState(newsFontIndex);
        setColor(16777215);

        setClipRectFromArray(topBarRect);
        drawTextVCenterRight(gameState.matchTeams[0].name);

        setClipRectFromArray(midBarRect);
        drawTextVCenter(gameState.matchTeams[1].name);

        if (screenId != 23)
        {
            paintTeamColors(topBarRect, 0);
            paintTeamColors(midBarRect, 1);
        }

        setFontForState(scoreFontIndex);

        setClipRectFromArray(leftStatRect);
        drawTextAligned(String.valueOf(resultPointsA), 0, 0, 16394);

        setClipRectFromArray(rightStatRect);
        drawTextAligned(String.valueOf(resultPointsB), 0, 0, 16394);

        setFontForState(clockFontIndex);

        setClipRectFromArray(bottomStatRect);
        drawTextAligned(clockText, 0, 0, 16394);
    }

    /**
     * Three stripes, primary, secondary and primary, each rect[3] / 3 pixels high and rect[2] / 2
     * wide; the home team's are at the left edge and the away team's at the right. For topBarRect
     * {4, 3, 64, 13} they start at y 3 + 3 + 13 + 2 = 21 and are 32 by 4 pixels.
     */
    private final void paintTeamColors(int[] rect, int team)
    {
        Deck player = gameState.matchTeams[team];

        graphics.setClip(0, 0, width, height);

        int[] colors;

        (colors = new int[3])[0] = colors[2] = player.primaryColor;
        colors[1] = player.secondaryColor;

        int x = 2;

        if (team == 1)
        {
            x = width - rect[2] / 2 - 2;
        }

        int y = rect[1] + rect[1] + rect[3] + 2;

        for (int i = 0; i < 3; i++)
        {
            setColor(colors[i]);
            graphics.fillRect(x, y, rect[2] / 2, rect[3] / 3);
            y += rect[3] / 3;
        }

        setColor(16777215);
    }

    // 100..199: cursor moved to a row
    private static int menuIndexFromCode(int code)
    {
        if (code >= 100 && code < 200)
        {
            return code - 100;
        }

        return -1;
    }

    // 200..299: row selected
    private static int submenuIndexFromCode(int code)
    {
        if (code >= 200 && code < 300)
        {
            return code - 200;
        }

        return -1;
    }

    // 1: nothing, 2: any key, 3: left soft key, 4: right soft key
    private final int handleInput()
    {
        // Turns the frame's key snapshot into an action code and moves cursors as a side effect;
        // it also advances every marquee each 150 ms. Besides 1 to 4, list screens return 100 +
        // row when the cursor moves and 200 + row on selection, and a back press gives 200 + row
        // count, one past the last row. Every path clears the snapshot, so a second call in the
        // same frame returns 1.
        long currentTime;

        if ((currentTime = System.currentTimeMillis()) > lastAnimTime)
        {
            lastAnimTime = currentTime + 150L;
            needsRefresh = true;

            scrollOffsetC--;
            scrollOffsetB--;
            scrollOffsetA--;
        }

        int result = 1;

        // A popup takes all input: a soft or select key closes it and returns 3, which the screen
        // beneath receives in the same frame.
        if (popupActive)
        {
            if (pressedUpDown == 1)
            {
                popupTimer++;
                needsLoad = true;
            }
            else if (pressedUpDown == -1)
            {
                popupTimer--;
                needsLoad = true;
            }
            else if (pressedSoft > 0)
            {
                popupActive = false;

                if (screenId == 3)
                {
                    showBackButton = true;
                }

                needsLoad = true;
                result = 3;
            }

            pressedSoft = 0;
            pressedLeftRight = 0;
            pressedUpDown = 0;
            pressedKey = 0;
            pressedLast = 0;
            return result;
        }

        if (menuOpen)
        {
            // Left and right move within the row selectionMode points at, wrapping at both ends; a
            // category change goes back to its first slot.
            if (pressedLeftRight > 0)
            {
                if (selectionMode == 0)
                {
                    int next = selectedCategory + 1;
                    selectedCategory = next < categoryOrder.length ? next : 0;
                    needsLoad = true;
                    scrollOffsetB = 0;
                    selectedIndex = 0;
                }
                else
                {
                    selectedIndex = (selectedIndex + 1) % slotOrder[selectedCategory].length;
                    needsLoad = true;
                    scrollOffsetB = 0;
                }
            }
            else if (pressedLeftRight < 0)
            {
                if (selectionMode == 0)
                {
                    int previous = selectedCategory - 1;
                    selectedCategory = previous >= 0 ? previous : categoryOrder.length - 1;
                    needsLoad = true;
                    scrollOffsetB = 0;
                    selectedIndex = 0;
                }
                else
                {
                    selectedIndex = (slotOrder[selectedCategory].length + selectedIndex - 1) % slotOrder[selectedCategory].length;
                    needsLoad = true;
                    scrollOffsetB = 0;
                }
            }
            else if (pressedUpDown != 0)
            {
                selectionMode = 1 - selectionMode;
                needsLoad = true;
                scrollOffsetB = 0;
            }
        }
        else
        {
            scrollStep = 0;

            switch (screenMode)
            {
            case 1:
                if (pressedUpDown == 1)
                {
                    // Down past the last row wraps to row 0 and up from row 0 wraps to the last;
                    // the code returned is 100 + the new row.
                    int cursorAfterDown = listCursor + 1;
                    if (cursorAfterDown < itemLabels[0].length)
                    {
                        result = 100 + cursorAfterDown;
                        listCursor = cursorAfterDown;
                    }
                    else
                    {
                        result = 100;
                        listCursor = 0;
                    }
                    needsLoad = true;
                    scrollOffsetB = 0;
                    break;
                }

                if (pressedUpDown == -1)
                {
                    int cursorAfterUp = listCursor - 1;
                    if (cursorAfterUp >= 0)
                    {
                        result = 100 + cursorAfterUp;
                        listCursor = cursorAfterUp;
                    }
                    else
                    {
                        result = 100 + itemLabels[0].length - 1;
                        listCursor = itemLabels[0].length - 1;
                    }
                    needsLoad = true;
                    scrollOffsetB = 0;
                    break;
                }

                // softKey 1 and 2 select the cursor row. softKey -1 toggles the menu when
                // showBackButton is set and otherwise returns the back code, 200 + row count,
                // which is 207 for seven rows.
                if (pressedSoft != 1 && pressedSoft != 2)
                {
                    if (pressedSoft == -1)
                    {
                        if (showBackButton)
                        {
                            menuOpen = !menuOpen;
                            needsLoad = true;
                            break;
                        }

                        result = 200 + itemLabels[0].length;
                        break;
                    }

                    // The training screen also treats left and right as a selection and passes the
                    // direction in scrollStep.
                    if (screenId == 47 && pressedLeftRight != 0)
                    {
                        result = 200 + listCursor;
                        scrollStep = pressedLeftRight;
                    }
                    break;
                }

                result = 200 + listCursor;
                break;

            case 3:
                // Any key counts, including one with no mapped action, because lastKeyCode holds
                // every code.
                result = pressedLast != 0 ? 2 : 1;
                break;

            case 4:
                // softKey 1 returns 3 and softKey -1 returns 4.
                result = pressedSoft == 1 ? 3 : pressedSoft == -1 ? 4 : 1;
                break;

            case 5:
                result = 1;
                if (pressedUpDown == 1)
                {
                    // Scrolls by a whole row, with the cursor following the top row, and stops
                    // once the last row is in view: with 20 rows and 5 visible, at top row 15.
                    if (listContentHeight > listViewHeight && listTopIndex < itemLabels[0].length - listViewHeight / (setFontAndGetHeight(bodyFontIndex) + rowGap))
                    {
                        listTopIndex++;
                    }
                    listCursor = listTopIndex;
                    needsLoad = true;
                    break;
                }

                if (pressedUpDown == -1)
                {
                    if (listContentHeight > listViewHeight)
                    {
                        listTopIndex--;
                    }
                    if (listTopIndex < 0)
                    {
                        listTopIndex = 0;
                    }
                    listCursor = listTopIndex;
                    needsLoad = true;
                    break;
                }

                if (pressedSoft > 0)
                {
                    result = 2;
                    break;
                }

                if (pressedSoft < 0 && showBackButton)
                {
                    menuOpen = !menuOpen;
                    needsLoad = true;
                }
                break;

            case 6:
                result = 1;
                if (pressedUpDown == 1)
                {
                    // Same scrolling as mode 5, but this mode also returns 3 or 4 for the soft
                    // keys.
                    if (listTopIndex < itemLabels[0].length - listViewHeight / (setFontAndGetHeight(bodyFontIndex) + rowGap))
                    {
                        listTopIndex++;
                    }
                    listCursor = listTopIndex;
                    needsLoad = true;
                    break;
                }

                if (pressedUpDown == -1)
                {
                    if (listContentHeight > listViewHeight)
                    {
                        listTopIndex--;
                    }
                    if (listTopIndex < 0)
                    {
                        listTopIndex = 0;
                    }
                    listCursor = listTopIndex;
                    needsLoad = true;
                    break;
                }

                if (pressedSoft == -1)
                {
                    result = 4;
                    break;
                }

                if (pressedSoft == 1)
                {
                    result = 3;
                }
                break;

            default:
                break;
            }
        }

        pressedSoft = 0;
        pressedLeftRight = 0;
        pressedUpDown = 0;
        pressedKey = 0;
        pressedLast = 0;

        return result;
    }

    /**
     * Resets the shared screen fields for a selectable list whose columns are items[c][row];
     * callers set screenId, and often bodyFontIndex, afterwards.
     */
    private final void showList(String title, String subtitle, String[][] items, String[] headers, byte[] flags)
    {
        headerFontIndex = softKeyFontIndex;
        subtitleFontIndex = smallFontIndex;
        bodyFontIndex = softKeyFontIndex;
        listTopIndex = 0;
        listCursor = 0;
        listStartY = -1;
        listMode = true;
        titleText = title;
        subtitleText = subtitle;
        itemLabels = items;
        columnHeaders = headers;
        itemFlags = flags;
        leftSoftText = null;
        rightSoftText = null;
        screenMode = 1;
        needsLoad = true;
    }

    private final void showList(String title, String subtitle, String[][] items, String[] headers)
    {
        showList(title, subtitle, items, headers, null);
    }

    /**
     * Single-column form: it passes null items and then installs the one-column array.
     */
    private final void showList(String title, String subtitle, String[] items)
    {
        showList(title, subtitle, null, null);
        String[][] labels;
        (labels = new String[1][])[0] = items;
        itemLabels = labels;
    }

    /**
     * Text page in scrolling mode 5; listMode off means no cursor bar is drawn.
     */
    private final void showText(String title, String subtitle, String[] lines)
    {
        headerFontIndex = softKeyFontIndex;
        subtitleFontIndex = smallFontIndex;
        bodyFontIndex = softKeyFontIndex;
        listTopIndex = 0;
        listCursor = 0;
        listStartY = -1;
        listMode = false;
        titleText = title;
        subtitleText = subtitle;
        String[][] labels;
        (labels = new String[1][])[0] = lines;
        itemLabels = labels;
        columnHeaders = null;
        itemFlags = null;
        showSoftKeys = true;
        rightSoftText = null;
        leftSoftText = null;
        screenMode = 5;
        needsLoad = true;
    }

    /**
     * Text page that scrolls and also returns 3 or 4 for the soft keys (mode 6).
     */
    private final void showTextWithSoftKeys(String title, String subtitle, String leftText, String rightText, String[] lines)
    {
        showText(title, subtitle, lines);
        leftSoftText = leftText;
        rightSoftText = rightText;
        screenMode = 6;
    }

    private final void showConfirm(String title, String subtitle, String leftText, String rightText, String[] lines)
    {
        showConfirm(title, subtitle, leftText, rightText, lines, true);
    }

    /**
     * Text page that does not scroll and only answers the soft keys (mode 4); softKeysBar decides
     * whether the black bar is drawn.
     */
    private final void showConfirm(String title, String subtitle, String leftText, String rightText, String[] lines, boolean softKeysBar)
    {
        showText(title, subtitle, lines);
        screenMode = 4;
        leftSoftText = leftText;
        rightSoftText = rightText;
        showSoftKeys = softKeysBar;
    }

    private final void showPopup(String text, int color)
    {
        showPopup(text, color, true);
    }

    /**
     * Opens the modal box and closes the icon menu. Errors (10040098) play sound 1 and successes
     * (6728294) sound 5, unless withSound is false.
     */
    private final void showPopup(String text, int color, boolean withSound)
    {
        menuOpen = false;
        showBackButton = false;
        popupTimer = 0;
        popupColor = color;
        popupActive = true;
        popupText = text;
        needsLoad = true;

        if (color == 10040098 && withSound)
        {
            playSound(1, 1);
            return;
        }

        if (color == 6728294 && withSound)
        {
            playSound(5, 1);
        }
    }

    /**
     * Shows or hides the waiting box and paints at once, so it is on screen before the caller's
     * long work starts and gone once it ends.
     */
    private final void setWaiting(boolean visible)
    {
        popupVisible = visible;
        needsLoad = true;
        waitForRepaint();
    }

    /**
     * Image-only screen that answers any key (mode 3); it removes the header image and all list
     * content.
     */
    private final void showImage(Image image)
    {
        headerFontIndex = softKeyFontIndex;
        subtitleFontIndex = smallFontIndex;
        bodyFontIndex = softKeyFontIndex;
        listTopIndex = 0;
        listCursor = -1;
        listStartY = -1;
        listMode = false;
        backgroundImage = image;
        menuImage = null;
        titleText = null;
        subtitleText = null;
        itemLabels = null;
        columnHeaders = null;
        itemFlags = null;
        leftSoftText = null;
        rightSoftText = null;
        screenMode = 3;
        needsLoad = true;
    }

    /**
     * Reads the four data resources and builds a fresh Tournament with the current texts.
     */
    private final Tournament createTournament()
    {
        byte[] playerNames = readResource("/plyn");
        byte[] playerStats = readResource("/plys");
        byte[] teamData = readResource("/tms");
        byte[] constData = readResource("/const");
        Tournament tournament = new Tournament(texts);
        tournament.loadData(constData, playerNames, playerStats, teamData);
        return tournament;
    }

    /**
     * One frame of game logic. With the icon menu open, a soft key closes it (except on the hub,
     * screen 3) or runs the chosen item, and handleInput then moves the menu cursor. Otherwise
     * handleInput's code goes to the branch for screenId, which usually calls a show* method that
     * sets the next screenId.
     */
    private void updateState()
    {
        if (menuOpen)
        {
            if (pressedSoft < 0 && screenId != 3)
            {
                menuOpen = false;
                needsLoad = true;
            }
            else if (pressedSoft > 0)
            {
                markedRow = -1;
                executeMenuAction(0);
                needsLoad = true;
            }

            pressedSoft = 0;
            handleInput();
            return;
        }

        int action = handleInput();

        switch (screenId)
        {
            // First splash: stays at least 2 seconds unless a key is pressed, then loads the
            // second splash as screen 33.
            case 1:
                {
                    if (splashStartTime == -1L)
                    {
                        splashStartTime = System.currentTimeMillis();
                    }

                    needsLoad = true;
                    long elapsed = System.currentTimeMillis() - splashStartTime;

                    if (action == 1 && elapsed < 2000L)
                    {
                        return;
                    }

                    backgroundImage = null;
                    System.gc();
                    showImage(loadImage("/codemasters.png"));
                    splashStartTime = -1L;
                    screenId = 33;
                    return;
                }
            case 2:
                handleMainMenu(action);
                return;
            case 4:
                if (action == 1)
                {
                    return;
                }
                if (action == 4)
                {
                    showMainMenu();
                    return;
                }
                break;
            case 6:
                if (action == 1)
                {
                    return;
                }
                // Only the back code leaves the league table; the other rows are just for reading.
                if (submenuIndexFromCode(action) != itemCount)
                {
                    return;
                }
                if (fromSeasonMenu)
                {
                    showSeasonMenu();
                    return;
                }
                showBackButton = true;
                menuOpen = true;
                return;
            case 7:
                {
                    int index;
                    // Back from the league list returns to where team selection started.
                    if ((index = submenuIndexFromCode(action)) == leagueNames.length)
                    {
                        if (teamSelectFromSeason)
                        {
                            showSeasonMenu();
                            return;
                        }
                        showMainMenu();
                        return;
                    }
                    if (index >= 0)
                    {
                        // The chosen league is stored before its teams are listed.
                        gameState.league = index;
                        showTeamSelect(index);
                        return;
                    }
                    break;
                }
            case 8:
                {
                    int index;
                    if ((index = submenuIndexFromCode(action)) == teamNames.length)
                    {
                        showLeagueSelect(teamSelectFromSeason);
                        return;
                    }
                    if (index < 0)
                    {
                        return;
                    }
                    // Picking a team starts the season with that team's budget, behind the waiting
                    // box.
                    Tournament.playerTeam = gameState.teams[gameState.league][index];
                    setWaiting(true);
                    gameState.budget = Tournament.playerTeam.budget;
                    gameState.startSeason();
                    System.gc();
                    gameState.prepareRound(true);
                    System.gc();
                    setWaiting(false);
                    if (autoSave && saveAfterTeamPick)
                    {
                        saveGame();
                        saveAfterTeamPick = false;
                    }
                    showWelcome();
                    return;
                }
            case 9:
                if (action == 3)
                {
                    // A match cannot start while any of the first eleven is injured or suspended;
                    // the lineup opens with a warning instead.
                    if (Tournament.countUnavailable(11) > 0)
                    {
                        showLineup(false);
                        showPopup(texts[240][0], 10040098);
                        return;
                    }
                    startMatch();
                    return;
                }
                if (action == 4)
                {
                    showHub();
                    return;
                }
                break;
            case 11:
                if (action == 1)
                {
                    return;
                }
                if (submenuIndexFromCode(action) != fixtureCount)
                {
                    return;
                }
                if (fromSeasonMenu)
                {
                    showSeasonMenu();
                    return;
                }
                showBackButton = true;
                menuOpen = true;
                return;
            case 12:
                {
                    if (action == 1)
                    {
                        return;
                    }
                    int index;
                    if ((index = submenuIndexFromCode(action)) >= 0)
                    {
                        showTraining(index, 0);
                        return;
                    }
                    break;
                }
            case 17:
                {
                    if (action == 1)
                    {
                        return;
                    }
                    int index;
                    if ((index = submenuIndexFromCode(action)) < 0)
                    {
                        return;
                    }
                    short player = Tournament.playerTeam.cards[index];
                    // Toggles the for-sale mark of the chosen squad position and reports it. The
                    // message uses texts[61] either as one prefix per state or as prefix and
                    // suffix pairs; state 1 then gives texts[61][2] + name + texts[61][3].
                    playersForSale[index] = playersForSale[index] == 0 ? 1 : 0;
                    int state = playersForSale[index];
                    String message;
                    if (texts[61].length <= 2)
                    {
                        message = texts[61][state] + Tournament.playerName(player);
                    }
                    else
                    {
                        message = texts[61][state * 2] + Tournament.playerName(player) + texts[61][state * 2 + 1];
                    }
                    showPopup(message, 10040098);
                    showSellList();
                    showBackButton = true;
                    return;
                }
            case 19:
                {
                    int index;
                    // Selecting a formation makes it current, marks it and reopens the menu;
                    // moving the cursor only previews a formation on the pitch.
                    if ((index = submenuIndexFromCode(action)) >= 0)
                    {
                        gameState.formation = index;
                        menuOpen = true;
                        markedRow = gameState.formation;
                        needsLoad = true;
                    }
                    int highlighted;
                    if ((highlighted = menuIndexFromCode(action)) >= 0 && highlighted < texts[104].length)
                    {
                        formationIndex = highlighted;
                        needsLoad = true;
                        return;
                    }
                    if (highlighted == texts[104].length)
                    {
                        formationIndex = gameState.formation;
                        needsLoad = true;
                        return;
                    }
                    break;
                }
            case 20:
                handleLineup(action);
                return;
            case 21:
                if (action == 3)
                {
                    // Without an existing save the game is written directly; otherwise the
                    // overwrite question comes first.
                    if (!hasSave)
                    {
                        boolean failed = saveGame();
                        showMainMenu();
                        if (failed)
                        {
                            showPopup(texts[78][0], 10040098);
                            return;
                        }
                        hasSave = true;
                        return;
                    }
                    showOverwriteConfirm(true);
                    return;
                }
                if (action == 4)
                {
                    showMainMenu();
                    return;
                }
                break;
            case 22:
                updateMatch(action);
                return;
            case 23:
                handleMatchEnd(action);
                return;
            case 24:
                // Each help entry shows a title entry and a text entry of texts; index 8, one past
                // the eight entries, is the back code.
                switch (submenuIndexFromCode(action))
                {
                    case 0:
                        showHelpPage(22, 23);
                        return;
                    case 1:
                        showHelpPage(134, 135);
                        return;
                    case 2:
                        showHelpPage(141, 142);
                        return;
                    case 3:
                        showHelpPage(152, 153);
                        return;
                    case 4:
                        showHelpPage(154, 155);
                        return;
                    case 5:
                        showHelpPage(156, 157);
                        return;
                    case 6:
                        showHelpPage(158, 159);
                        return;
                    case 7:
                        showHelpPage(177, 136);
                        return;
                    case 8:
                        if (helpFromGame)
                        {
                            showHub();
                            return;
                        }
                        showMainMenu();
                        return;
                    default:
                        return;
                }
            case 25:
                {
                    int index;
                    // End-of-season menu: 0 continues with the same team, 1 picks a new team
                    // (saving right after the pick when auto-save is on), 2 to 4 show the tables,
                    // and 5 returns to the main menu.
                    if ((index = submenuIndexFromCode(action)) == 0)
                    {
                        gameState.startSeason();
                        gameState.prepareRound(true);
                        if (autoSave)
                        {
                            saveGame();
                        }
                        showObjective();
                        return;
                    }
                    if (index == 1)
                    {
                        if (autoSave)
                        {
                            saveAfterTeamPick = true;
                        }
                        showLeagueSelect(true);
                        return;
                    }
                    if (index == 2)
                    {
                        showLeagueTable(true);
                        return;
                    }
                    if (index == 3)
                    {
                        showGoalTable(true);
                        return;
                    }
                    if (index == 4)
                    {
                        showTopScorers(true);
                        return;
                    }
                    if (index == 5)
                    {
                        showMainMenu();
                        return;
                    }
                    break;
                }
            case 26:
                if (action == 1)
                {
                    return;
                }
                if (action == 4)
                {
                    showHelpMenu(helpFromGame);
                    return;
                }
                break;
            case 27:
                handleOptions(action);
                return;
            case 28:
                {
                    int index;
                    // A chosen language is saved and its texts reloaded behind the waiting box;
                    // the index equal to the language count is back.
                    if ((index = submenuIndexFromCode(action)) >= 0 && index < localeNames.length)
                    {
                        languageIndex = index;
                        setWaiting(true);
                        saveOptions(false);
                        loadTexts(index);
                        setWaiting(false);
                        showOptions();
                        return;
                    }
                    if (index == localeNames.length)
                    {
                        showOptions();
                        return;
                    }
                    break;
                }
            case 29:
                {
                    int index;
                    // Index 6, one past the six leagues, goes back to the transfer modes.
                    if ((index = submenuIndexFromCode(action)) == 6)
                    {
                        showTransferModes();
                        return;
                    }
                    if (index >= 0 && index <= 5)
                    {
                        selectedLeague = index;
                        showTransferTeams(index);
                        return;
                    }
                    break;
                }
            case 30:
                {
                    int index;
                    if ((index = submenuIndexFromCode(action)) == teamNames.length)
                    {
                        showTransferLeagues();
                        return;
                    }
                    if (index >= 0)
                    {
                        // The team array is released once a team is opened; back from its player
                        // list rebuilds it through showTransferTeams.
                        showTransferPlayers(transferTeams[index]);
                        transferTeams = null;
                        return;
                    }
                    break;
                }
            case 31:
                {
                    if (action == 1)
                    {
                        return;
                    }
                    int index;
                    if ((index = submenuIndexFromCode(action)) == itemCount)
                    {
                        showTransferTeams(selectedLeague);
                        return;
                    }
                    if (index < 0)
                    {
                        return;
                    }
                    short player = this.transferTeam.cards[index];
                    Deck seller = this.transferTeam;
                    int price = Tournament.playerPrice(player);
                    // Buying needs the seller to keep more than 16 players, enough budget, and a
                    // seller rating at most 7 above the player's team, so 68 against 60 is
                    // refused.
                    if (seller.size() <= 16)
                    {
                        showPopup(texts[238][0], 10040098);
                        showBackButton = true;
                        return;
                    }
                    if (gameState.budget < price)
                    {
                        showPopup(texts[191][0], 10040098);
                        showBackButton = true;
                        return;
                    }
                    int ownLevel = Tournament.playerTeam.rating();
                    if (seller.rating() - ownLevel > 7)
                    {
                        showPopup(texts[192][0], 10040098);
                        showBackButton = true;
                        return;
                    }
                    confirmTransfer(player);
                    return;
                }
            case 32:
                if (action == 1)
                {
                    return;
                }
                if (submenuIndexFromCode(action) != itemCount)
                {
                    return;
                }
                if (fromSeasonMenu)
                {
                    showSeasonMenu();
                    return;
                }
                showBackButton = true;
                menuOpen = true;
                return;
            case 33:
                {
                    // Second splash, then the title image with music as screen 34.
                    if (splashStartTime == -1L)
                    {
                        splashStartTime = System.currentTimeMillis();
                    }

                    needsLoad = true;
                    long elapsed = System.currentTimeMillis() - splashStartTime;

                    if (action == 1 && elapsed < 2000L)
                    {
                        return;
                    }

                    backgroundImage = null;
                    System.gc();
                    showImage(loadImage("/caratula.png"));
                    setMusicOn(true);
                    splashStartTime = -1L;
                    screenId = 34;
                    return;
                }
            case 34:
                {
                    if (splashStartTime == -1L)
                    {
                        splashStartTime = System.currentTimeMillis();
                    }

                    needsLoad = true;
                    long elapsed = System.currentTimeMillis() - splashStartTime;

                    if (action == 1 && elapsed < 2000L)
                    {
                        return;
                    }

                    // Title screen: after the same 2-second wait, builds the tournament and loads
                    // the shared images behind the waiting box, then shows the intro.
                    setWaiting(true);
                    backgroundImage = null;
                    menuImage = null;
                    System.gc();
                    gameState = createTournament();
                    System.gc();
                    backgroundImage = loadImage("/bg1.png");
                    menuImage = loadImage("/menu.png");

                    try
                    {
                        // Copies menu.png into a mutable image so the overlay text can be drawn
                        // into it once; anchor 17 is HCENTER|TOP.
                        Image image = Image.createImage(menuImage.getWidth(), menuImage.getHeight());
                        Graphics imageGraphics = image.getGraphics();
                        imageGraphics.drawImage(menuImage, 0, 0, 0);
                        imageGraphics.setFont(Font.getFont(0, 0, 0));
                        String overlayText = new String(overlayTextBytes, "UTF-8");
                        imageGraphics.setColor(15658734);
                        imageGraphics.drawString(overlayText, getWidth() / 2 - 1, menuImage.getHeight() / 2 - 1, 17);
                        menuImage = image;
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    fieldImage = loadImage("/field.png");
                    redImage = loadImage("/rojo.png");
                    blackImage = loadImage("/negro.png");
                    blueImage = loadImage("/azul.png");
                    arrowImage = loadImage("/arrow.png");
                    iconsImage = loadImage("/iconos.png");
                    System.gc();
                    showIntro();
                    setWaiting(false);
                    return;
                }
            case 35:
                if (action == 1 && System.currentTimeMillis() - creditsStartTime < 2000L)
                {
                    return;
                }
                // Clears the raw key fields so the key that skipped the intro is not also seen by
                // the main menu.
                softKey = 0;
                keyLeftRight = 0;
                keyUpDown = 0;
                keyCode = 0;
                lastKeyCode = 0;
                showMainMenu();
                return;
            case 36:
                if (action == 1)
                {
                    return;
                }
                if (action == 4)
                {
                    showMainMenu();
                    return;
                }
                break;
            case 37:
                if (action == 1)
                {
                    return;
                }
                if (action == 4)
                {
                    showHub();
                    return;
                }
                break;
            case 38:
                if (action == 4)
                {
                    // Declining the transfer returns to the same team's player list.
                    showTransferPlayers(this.transferTeam);
                    return;
                }
                if (action == 3)
                {
                    completeTransfer();
                    return;
                }
                break;
            case 39:
                if (action == 4)
                {
                    showLineup(true);
                    // Cancelling leaves the lineup unchanged and restores its scroll, cursor and
                    // highlight.
                    listTopIndex = swapScrollA;
                    listCursor = swapScrollB;
                    highlightIndex = swapB;
                    return;
                }
                if (action == 3)
                {
                    // A confirmed substitution uses one of the substitutions, swaps the players
                    // and returns to the lineup at the saved position.
                    substitutionsLeft--;
                    Tournament.playerTeam.swap(swapA, swapB);
                    showLineup(true);
                    listTopIndex = swapScrollA;
                    listCursor = swapScrollB;
                    highlightIndex = swapB;
                    return;
                }
                break;
            case 40:
                if (action == 1)
                {
                    return;
                }
                if (submenuIndexFromCode(action) == fixtureCount)
                {
                    showMatchEnd();
                    return;
                }
                break;
            case 41:
                if (action == 1)
                {
                    return;
                }
                if (submenuIndexFromCode(action) == fixtureCount)
                {
                    showMatchEnd();
                    return;
                }
                break;
            case 42:
                if (action == 1)
                {
                    return;
                }
                if (action == 4)
                {
                    showMatchEnd();
                    return;
                }
                break;
            case 43:
                if (action == 3)
                {
                    setMusicOn(false);
                    // Ends runGameLoop after this frame.
                    finished = true;
                    return;
                }
                if (action == 4)
                {
                    showMainMenu();
                    return;
                }
                break;
            case 44:
                if (action == 3)
                {
                    if (!hasSave)
                    {
                        boolean failed = saveGame();
                        showHub();
                        if (failed)
                        {
                            showPopup(texts[78][0], 10040098);
                            return;
                        }
                        hasSave = true;
                        return;
                    }
                    showOverwriteConfirm(false);
                    return;
                }
                if (action == 4)
                {
                    showHub();
                    return;
                }
                break;
            case 46:
                {
                    int index;
                    if ((index = submenuIndexFromCode(action)) >= 0)
                    {
                        gameState.mode = index;
                        markedRow = gameState.mode;
                        menuOpen = true;
                        needsLoad = true;
                        return;
                    }
                    break;
                }
            case 47:
                {
                    if (action == 1)
                    {
                        return;
                    }
                    int index;
                    // Row 0 is the pool itself and is ignored. Left returns a point from the
                    // chosen value to the pool and right spends one from the pool, both only
                    // within 0 to 99.
                    if ((index = submenuIndexFromCode(action)) == 0)
                    {
                        return;
                    }
                    // points move between the free pool (column 0) and a stat
                    if (scrollStep < 0)
                    {
                        if (scoreTable[trainingGroup][index] > 0 && scoreTable[trainingGroup][0] < 99)
                        {
                            scoreTable[trainingGroup][index]--;
                            scoreTable[trainingGroup][0]++;
                            showTraining(trainingGroup, index);
                            return;
                        }
                        break;
                    }
                    if (scrollStep > 0 && scoreTable[trainingGroup][0] > 0 && scoreTable[trainingGroup][index] < 99)
                    {
                        scoreTable[trainingGroup][index]++;
                        scoreTable[trainingGroup][0]--;
                        showTraining(trainingGroup, index);
                        return;
                    }
                    break;
                }
            case 51:
                if (action == 1)
                {
                    return;
                }
                if (action == 3)
                {
                    // Takes the loan and replaces the soft keys with a single one that returns to
                    // the hub.
                    gameState.hasLoan = true;
                    showDoneSoftKey();
                    showPopup(texts[294][4], 6728294);
                    return;
                }
                if (action == 4)
                {
                    showHub();
                    return;
                }
                break;
            case 52:
                if (action == 1)
                {
                    return;
                }
                if (action == 3)
                {
                    gameState.hasLoan = false;
                    showDoneSoftKey();
                    showPopup(texts[294][8], 6728294);
                    return;
                }
                if (action == 4)
                {
                    showHub();
                    return;
                }
                break;
            case 53:
                if (action == 1)
                {
                    return;
                }
                showHub();
                return;
            case 54:
                if (action == 1)
                {
                    return;
                }
                showMainMenu();
                return;
            case 55:
                if (action == 1)
                {
                    return;
                }
                showObjective();
                return;
            case 56:
                handleSale(action);
                return;
            case 57:
                if (action == 1)
                {
                    return;
                }
                showHub();
                return;
            case 70:
                handleTransferModes(action);
                return;
            case 71:
                handleSearch(action);
                return;
            case 72:
                handleSearchResults(action);
                return;
            case 73:
                handleSearchConfirm(action);
                break;
            case 74:
                if (action == 3)
                {
                    // Overwrite confirmed: saves, returns to where the question came from, and
                    // shows a popup if saving failed.
                    boolean failed = saveGame();
                    if (returnToMainMenu)
                    {
                        showMainMenu();
                    }
                    else
                    {
                        showHub();
                    }
                    if (failed)
                    {
                        showPopup(texts[78][0], 10040098);
                    }
                    return;
                }
                if (action != 4)
                {
                    return;
                }
                if (returnToMainMenu)
                {
                    showMainMenu();
                    return;
                }
                showHub();
                return;
            default:
                return;
        }
    }

    /**
     * Moves the chosen player from the seller to the player's team, using one transfer, paying the
     * price from the budget and adding it to transfer spending; invalidate is called once the
     * squad has changed.
     */
    private final void completeTransfer()
    {
        short player = this.transferPlayer;
        Deck seller = this.transferTeam;
        int price = Tournament.playerPrice(player);
        seller.removeCard(player);
        Tournament.playerTeam.addCard(player);
        gameState.transfersLeft--;
        gameState.budget -= price;
        gameState.transferSpending += price;
        Tournament.playerTeam.invalidate();
        showDoneSoftKey();
        showPopup(texts[63][0] + " " + Tournament.playerName(player) + " " + texts[64][0] + " " + seller.name, 6728294);
    }

    /**
     * Intro text page, screen 35; creditsStartTime starts its 2-second minimum.
     */
    private final void showIntro()
    {
        setFontForState(smallFontIndex);
        String[] lines = wrapText(texts[233][0], width - 8);
        showText(texts[203][0], null, lines);
        screenId = 35;
        bodyFontIndex = smallFontIndex;
        creditsStartTime = System.currentTimeMillis();
    }

    /**
     * Resets the header stripes, builds the menu with or without the continue entry depending on
     * an existing save, warns when the save store has under 3000 free bytes, and starts the music.
     */
    private final void showMainMenu()
    {
        colorSet[2] = 8947848;
        colorSet[1] = 8947848;
        colorSet[0] = 8947848;

        String[] withContinue = { texts[8][0], texts[9][0], texts[10][0], texts[11][0], texts[12][0], texts[196][0], texts[13][0] };
        String[] withoutContinue = { texts[8][0], texts[10][0], texts[11][0], texts[12][0], texts[196][0], texts[13][0] };
        String[] items;

        if (loadRecord(1) == null)
        {
            hasSave = false;
            items = withoutContinue;
        }
        else
        {
            hasSave = true;
            items = withContinue;
        }

        showList(texts[14][0], null, items);
        screenId = 2;

        if (getRecordStoreSize("fmsavegam") < 3000)
        {
            showPopup(texts[15][0], 10040098, false);
        }

        setMusicOn(true);
        showBackButton = false;
        menuOpen = false;
    }

    /**
     * Without a save, indices after entry 0 are raised by one so both menus share the with-save
     * numbering: entries 0 to 5 become 0, 2, 3, 4, 5, 6, and the back code 6 becomes 7. Both 6 and
     * 7 open the exit question.
     */
    private final void handleMainMenu(int action)
    {
        int index = submenuIndexFromCode(action);

        // without a save the "continue" entry is missing
        if (!hasSave && index > 0)
        {
            index++;
        }

        switch (index)
        {
            case 0:
                {
                    setMusicOn(false);
                    setWaiting(true);
                    gameState = null;
                    System.gc();
                    gameState = createTournament();
                    System.gc();
                    setWaiting(false);
                    showLeagueSelect(false);

                    // Each training group starts with 140 points split evenly over its seven
                    // values, and column 0 takes any remainder; 140 / 7 = 20 leaves none.
                    for (int group = 0; group < scoreTable.length; group++)
                    {
                        int total = 0;
                        for (int stat = 0; stat < scoreTable[group].length; stat++)
                        {
                            int share = 140 / scoreTable[group].length;
                            total += share;
                            scoreTable[group][stat] = share;
                        }
                        scoreTable[group][0] += 140 - total;
                    }
                    return;
                }
            case 1:
                {
                    setWaiting(true);
                    byte[] saveData = loadRecord(1);
                    setWaiting(false);

                    if (saveData == null)
                    {
                        showPopup(texts[16][0], 10040098, false);
                        return;
                    }

                    setMusicOn(false);
                    setWaiting(true);
                    gameState = null;
                    System.gc();
                    gameState = createTournament();
                    System.gc();

                    // deserialize returning true means the save could not be used; a popup reports
                    // it and the main menu stays.
                    if (gameState.deserialize(saveData))
                    {
                        setWaiting(false);
                        showPopup(texts[234][0], 10040098, false);
                        setMusicOn(true);
                        return;
                    }

                    gameState.prepareRound(false);
                    System.gc();
                    loadMenuImages();
                    setWaiting(false);
                    showHub();
                    return;
                }
            case 2:
                showOptions();
                return;
            case 3:
                showHelpMenu(false);
                return;
            case 4:
                showAbout();
                return;
            case 5:
                {
                    setFontForState(smallFontIndex);
                    // Information page, screen 36, wrapped in the small font.
                    String[] lines = wrapEach(texts[260], width - 8);
                    showText(texts[14][0], texts[196][0], lines);
                    screenId = 36;
                    screenMode = 6;
                    bodyFontIndex = smallFontIndex;
                    return;
                }
            case 6:
            case 7:
                showExitConfirm();
                break;
            default:
                break;
        }
    }

    /**
     * Exit question, screen 43; its first soft key ends the game.
     */
    private final void showExitConfirm()
    {
        setFontForState(softKeyFontIndex);
        String[] lines = wrapText(texts[235][0], width - 8);
        showTextWithSoftKeys(texts[14][0], null, texts[3][0], texts[2][0], lines);
        screenId = 43;
        menuOpen = false;
    }

    /**
     * Three rows: sound, auto-save and language; the back code 203 reaches case 3 of
     * handleOptions.
     */
    private final void showOptions()
    {
        String[] items = new String[3];
        items[0] = texts[19][0] + ": " + texts[sfxEnabled ? 20 : 21][0];
        items[1] = texts[263][0] + ": " + texts[autoSave ? 20 : 21][0];
        items[2] = texts[18][0];
        showList(texts[10][0], null, items);
        bodyFontIndex = softKeyFontIndex;
        screenId = 27;
    }

    /**
     * The sound and auto-save toggles are saved at once; after the auto-save toggle the cursor is
     * put back on its row, which the rebuilt list moved to 0.
     */
    private final void handleOptions(int action)
    {
        switch (submenuIndexFromCode(action))
        {
            case 0:
                sfxEnabled = !sfxEnabled;
                saveOptions(false);
                showOptions();
                return;
            case 1:
                autoSave = !autoSave;
                saveOptions(false);
                showOptions();
                listCursor = 1;
                return;
            case 2:
                showLanguages();
                return;
            case 3:
                showMainMenu();
                break;
            default:
                break;
        }
    }

    private final void showLanguages()
    {
        showList(texts[18][0], null, localeNames);
        screenId = 28;
    }

    /**
     * Help topics, screen 24; fromGame decides where back leads and whether the back arrow shows.
     */
    private final void showHelpMenu(boolean fromGame)
    {
        this.helpFromGame = fromGame;
        String[] items = { texts[22][0], texts[134][0], texts[141][0], texts[152][0], texts[154][0], texts[156][0], texts[158][0], texts[177][0] };
        showBackButton = this.helpFromGame;
        showList(texts[11][0], null, items);
        screenId = 24;
        menuOpen = false;
    }

    /**
     * Each line of the text entry is followed by a blank line before wrapping, which separates the
     * paragraphs.
     */
    private final void showHelpPage(int titleIndex, int textIndex)
    {
        int length = texts[textIndex].length;
        String[] lines = new String[length * 2];

        for (int n = 0; n < length; n++)
        {
            lines[n * 2] = texts[textIndex][n];
            lines[n * 2 + 1] = " ";
        }

        setFontForState(smallFontIndex);
        String[] wrapped = wrapEach(lines, width - 8);
        showText(texts[titleIndex][0], null, wrapped);
        screenId = 26;
        screenMode = 6;
        bodyFontIndex = smallFontIndex;
        showBackButton = false;
    }

    /**
     * About page, screen 4, including the MIDlet-Version property from the application descriptor.
     */
    private final void showAbout()
    {
        setFontForState(smallFontIndex);
        String[] lines = wrapEach(new String[] { texts[264][0] + " " + midlet.getAppProperty("MIDlet-Version"), " ", texts[259][0], " ", texts[259][1],
                texts[259][2], " ", texts[26][0] }, width - 8);
        showText(texts[14][0], texts[12][0], lines);
        screenId = 4;
        screenMode = 6;
        bodyFontIndex = smallFontIndex;
    }

    /**
     * League list, screen 7; fromSeason decides where back leads.
     */
    private final void showLeagueSelect(boolean fromSeason)
    {
        this.teamSelectFromSeason = fromSeason;
        leagueNames = new String[6];

        for (int n = 0; n < 6; n++)
        {
            leagueNames[n] = texts[95 + n][0];
        }

        showList(texts[31][0], null, leagueNames);
        screenId = 7;
    }

    /**
     * Two columns, team names and budgets, with the league's stripe colours in the header.
     */
    private final void showTeamSelect(int league)
    {
        String[] headers = { texts[32][0], texts[190][0] };
        int count = Tournament.teamsPerLeague[league];
        colorSet[0] = leagueColors[league][0];
        colorSet[1] = leagueColors[league][1];
        colorSet[2] = leagueColors[league][2];
        teamNames = new String[count];

        for (int n = 0; n < count; n++)
        {
            teamNames[n] = gameState.teams[league][n].name;
        }

        String[] budgets = new String[count];

        for (int n = 0; n < count; n++)
        {
            budgets[n] = Tournament.formatMoney(gameState.teams[league][n].budget);
        }

        String[][] columns;
        (columns = new String[2][])[0] = teamNames;
        columns[1] = budgets;
        showList(texts[34][0], texts[95 + league][0], columns, headers);
        bodyFontIndex = smallFontIndex;
        screenId = 8;
    }

    // Y, M, D and W stand for the date parts, '*' for the day suffix
    private static String formatDate(String pattern, int day)
    {
        // Tournament.formatDate gives the parts used by Y, M, D and W at indices 0, 1, 2 and 3;
        // the pattern "D*" with day "22" gives "22nd".
        String[] parts = Tournament.formatDate(day);
        String result = new String();

        for (int n = 0; n < pattern.length(); n++)
        {
            switch (pattern.charAt(n))
            {
                case '*':
                    // English ordinal suffix: 1, 21 and 31 take st; 2 and 22 nd; 3 and 23 rd;
                    // everything else th.
                    if (parts[2].equals("1") || parts[2].equals("21") || parts[2].equals("31"))
                    {
                        result = result + "st";
                    }
                    else if (parts[2].equals("2") || parts[2].equals("22"))
                    {
                        result = result + "nd";
                    }
                    else
                    {
                        result = !parts[2].equals("3") && !parts[2].equals("23") ? result + "th" : result + "rd";
                    }
                    break;
                case 'D':
                    result = result + parts[2];
                    break;
                case 'M':
                    result = result + parts[1];
                    break;
                case 'W':
                    result = result + parts[3];
                    break;
                case 'Y':
                    result = result + parts[0];
                    break;
                default:
                    result = result + pattern.charAt(n);
                    break;
            }
        }

        return result;
    }

    /**
     * The hub: team colours in the header, date, budget and league or cup status, with the icon
     * menu open. Once the waiting box is cleared, it may turn into a purchase offer for a listed
     * player (screen 56).
     */
    private final void showHub()
    {
        colorSet[0] = colorSet[2] = Tournament.playerTeam.primaryColor;
        colorSet[1] = Tournament.playerTeam.secondaryColor;

        // Day number step + phaseCount + 1 is formatted with the pattern in texts[52].
        String date = formatDate(texts[52][0], gameState.step + gameState.phaseCount + 1);
        String status = texts[122][0];

        if (!Tournament.cupMode)
        {
            status = texts[39][gameState.setup ? 1 : 0];
        }

        String[] lines = { date, texts[205][0] + ": " + Tournament.formatMoney(gameState.budget) + " " + texts[188][0], status };
        bodyFontIndex = 3;
        setFontForState(bodyFontIndex);
        String[] wrapped = wrapEach(lines, width - 8);
        screenId = 3;
        showText(texts[134][0], gameState.statusText, wrapped);
        menuOpen = true;
        showBackButton = true;
        setWaiting(false);

        // random purchase offer for a player listed for sale
        while (offerAttempts > 0)
        {
            // Keeps the slot index within 0 to 29.
            if (offerIndex >= 30)
            {
                offerIndex -= 30;
            }

            // Scans the 30 sale slots circularly from offerIndex, checking at most offerAttempts
            // of them. An offer needs a listed slot, a squad of more than 16, and
            // Tournament.nextRandom() % 128 of 74 or more. At most one offer is made per hub visit,
            // and offerIndex moves past the offered slot.
            if (playersForSale[offerIndex] == 1 && Tournament.playerTeam.size() > 16 && Tournament.nextRandom() % 128 >= 74)
            {
                confirmSale((short) offerIndex++);
                offerAttempts = 0;
                return;
            }

            offerIndex++;
            offerAttempts--;
        }
    }

    /**
     * Runs the menu item under the cursor, switching on the category's icon number: 0 match, 1
     * tactics, 5 tables, 8 training, 10 transfers, 14 game options, 17 finances. The menu closes
     * afterwards except after the sound toggle, which stays in the menu.
     */
    private final void executeMenuAction(int code)
    {
        boolean closeMenu = true;
        int closeCode = selectedCategory;

        switch (categoryOrder[closeCode])
        {
            case 0:
                showMatchPreview();
                break;
            case 1:
                closeCode = code;
                switch (selectedIndex)
                {
                    case 0:
                        showFormations();
                        break;
                    case 1:
                        showLineup(false);
                        break;
                    case 2:
                        showStrategy();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                if (selectedIndex == 0)
                {
                    showLeagueTable(false);
                    break;
                }
                if (selectedIndex == 1)
                {
                    showGoalTable(false);
                    break;
                }
                if (selectedIndex == 2)
                {
                    showSchedule();
                    break;
                }
                if (selectedIndex == 3)
                {
                    showTopScorers(false);
                }
                break;
            case 8:
                showList(texts[107][0], texts[108][0], texts[105]);
                bodyFontIndex = smallFontIndex;
                screenId = 12;
                showBackButton = true;
                break;
            case 10:
                if (selectedIndex == 0)
                {
                    // Buying needs room in the squad (fewer than 30 players) and a transfer left.
                    if (Tournament.playerTeam.size() < 30)
                    {
                        if (gameState.transfersLeft <= 0)
                        {
                            showPopup(texts[59][0], 10040098);
                            showDoneSoftKey();
                            break;
                        }
                        showTransferModes();
                        break;
                    }
                    showPopup(texts[60][0], 10040098);
                    showDoneSoftKey();
                    break;
                }
                showSellList();
                break;
            case 14:
                if (selectedIndex == 0)
                {
                    showHelpMenu(true);
                    break;
                }
                if (selectedIndex == 1)
                {
                    // The sound toggle plays a confirmation sound when switched on; the options
                    // record is not written here.
                    sfxEnabled = !sfxEnabled;
                    if (sfxEnabled)
                    {
                        playSound(5, 1);
                    }
                    closeMenu = false;
                    break;
                }
                if (selectedIndex == 2)
                {
                    showSaveGameConfirm();
                    break;
                }
                showSaveAndQuitConfirm();
                break;
            case 17:
                if (selectedIndex == 0)
                {
                    showFinances();
                    break;
                }
                if (selectedIndex == 1)
                {
                    if (gameState.hasLoan)
                    {
                        showLoanRepay();
                        break;
                    }
                    showLoanOffer();
                }
                break;
            default:
                break;
        }

        if (closeCode >= 0 && closeMenu)
        {
            menuOpen = false;
        }
    }

    /**
     * Five columns from gameState.sortedTable(): numbered name, points, wins, draws and losses;
     * itemCount becomes the back code.
     */
    private final void showLeagueTable(boolean fromSeason)
    {
        this.fromSeasonMenu = fromSeason;
        String[] headers = { texts[46][0], texts[47][0], texts[182][0], texts[183][0], texts[184][0] };
        Deck[] table = gameState.sortedTable();
        String[] names = new String[table.length];
        String[] points = new String[table.length];
        String[] wins = new String[table.length];
        String[] draws = new String[table.length];
        String[] losses = new String[table.length];

        for (int n = 0; n < names.length; n++)
        {
            names[n] = (n + 1) + ". " + table[n].name;
            points[n] = String.valueOf(table[n].points);
            wins[n] = String.valueOf(table[n].wins);
            draws[n] = String.valueOf(table[n].draws);
            losses[n] = String.valueOf(table[n].losses);
        }

        String[][] columns;
        (columns = new String[5][])[0] = names;
        columns[1] = points;
        columns[2] = wins;
        columns[3] = draws;
        columns[4] = losses;
        itemCount = table.length;
        showList(texts[44][0], this.fromSeasonMenu ? texts[94][0] : gameState.statusText, columns, headers);
        bodyFontIndex = smallFontIndex;
        screenId = 6;
    }

    /**
     * Same table with goal columns; the difference is computed here from goals for and against.
     */
    private final void showGoalTable(boolean fromSeason)
    {
        this.fromSeasonMenu = fromSeason;
        String[] headers = { texts[46][0], texts[47][0], texts[185][0], texts[186][0], texts[187][0] };
        Deck[] table = gameState.sortedTable();
        String[] names = new String[table.length];
        String[] points = new String[table.length];
        String[] goalsFor = new String[table.length];
        String[] goalsAgainst = new String[table.length];
        String[] goalDifference = new String[table.length];

        for (int n = 0; n < names.length; n++)
        {
            names[n] = (n + 1) + ". " + table[n].name;
            points[n] = String.valueOf(table[n].points);
            goalsFor[n] = String.valueOf(table[n].goalsFor);
            goalsAgainst[n] = String.valueOf(table[n].goalsAgainst);
            goalDifference[n] = String.valueOf(table[n].goalsFor - table[n].goalsAgainst);
        }

        String[][] columns;
        (columns = new String[5][])[0] = names;
        columns[1] = points;
        columns[2] = goalsFor;
        columns[3] = goalsAgainst;
        columns[4] = goalDifference;
        itemCount = table.length;
        showList(texts[44][0], this.fromSeasonMenu ? texts[94][0] : gameState.statusText, columns, headers);
        leftSoftText = null;
        rightSoftText = null;
        bodyFontIndex = smallFontIndex;
        screenId = 32;
    }

    /**
     * Lists up to 20 scorers, stopping at the first -1 entry. With none it shows a single
     * placeholder row and sets fixtureCount to 1, so the back code 201 still matches; from the
     * game menu the back arrow is shown.
     */
    private final void showTopScorers(boolean fromSeason)
    {
        setWaiting(true);
        this.fromSeasonMenu = fromSeason;
        String[] headers = { texts[4][0], texts[49][0] };

        int count;
        for (count = 0; count < 20 && gameState.topScorers[count] != -1; count++)
        {
        }

        String[] names = new String[count];
        String[] goals = new String[count];

        int n;
        for (n = 0; n < names.length; n++)
        {
            if (gameState.topScorers[n] == -1)
            {
                n++;
                break;
            }

            names[n] = (n + 1) + ". " + Tournament.playerName(gameState.topScorers[n]) + " ("
                    + gameState.teamOfPlayer(gameState.topScorers[n]).name + ")";
            goals[n] = String.valueOf(Tournament.playerGoals(gameState.topScorers[n]));
        }

        fixtureCount = n;

        String[][] columns;
        (columns = new String[2][])[0] = names;
        columns[1] = goals;

        if (n == 0)
        {
            columns[0] = new String[] { texts[297][4] };
            columns[1] = new String[] { "" };
            fixtureCount = 1;
        }

        showList(texts[45][0], this.fromSeasonMenu ? texts[94][0] : gameState.statusText, columns, headers);
        bodyFontIndex = smallFontIndex;
        screenId = 11;
        setWaiting(false);
        showBackButton = !this.fromSeasonMenu;
    }

    /**
     * Fixture list for the round, wrapped in the small font; the subtitle names the next round
     * only when there are at least two rounds.
     */
    private final void showSchedule()
    {
        setFontForState(smallFontIndex);
        String subtitle = gameState.round.length >= 2 ? texts[204][0] + " " + gameState.roundLabel(1) : "";
        showText(texts[122][0], subtitle, wrapEach(gameState.describePairs(), width - 8));
        bodyFontIndex = smallFontIndex;
        screenId = 37;
        leftSoftText = null;
        rightSoftText = null;
        screenMode = 6;
        showBackButton = true;
    }

    /**
     * Six columns: training names, current points, and four effect columns from
     * trainingEffects[n][1] to [4] shown as +n or 0; a row whose fourth effect is 0 shows '-' in
     * all four. The cursor goes back to the row just changed.
     */
    private final void showTraining(int group, int cursor)
    {
        markedRow = 0;
        this.trainingGroup = group;
        String[] effect1 = new String[7];
        String[] effect2 = new String[7];
        String[] effect3 = new String[7];
        String[] effect4 = new String[7];
        String[] points = new String[7];

        for (int n = 0; n < 7; n++)
        {
            points[n] = String.valueOf(scoreTable[group][n]);
            int first = Tournament.trainingEffects[n][1];
            effect1[n] = first <= 0 ? "0" : "+" + first;
            int second = Tournament.trainingEffects[n][2];
            effect2[n] = second <= 0 ? "0" : "+" + second;
            int third = Tournament.trainingEffects[n][3];
            effect3[n] = third <= 0 ? "0" : "+" + third;
            int fourth = Tournament.trainingEffects[n][4];
            effect4[n] = fourth <= 0 ? "0" : "+" + fourth;

            if (fourth == 0)
            {
                effect4[n] = "-";
                effect3[n] = "-";
                effect2[n] = "-";
                effect1[n] = "-";
            }
        }

        String[][] columns;
        (columns = new String[6][])[0] = texts[106];
        columns[1] = points;
        columns[2] = effect1;
        columns[3] = effect2;
        columns[4] = effect3;
        columns[5] = effect4;
        String[] headers = { texts[4][0], texts[107][3], texts[114][0], texts[115][0], texts[116][0], texts[117][0] };
        showList(texts[107][1], texts[105][group] + ": " + texts[107][2], columns, headers);
        this.listCursor = cursor;
        bodyFontIndex = smallFontIndex;
        screenId = 47;
        showBackButton = true;
    }

    /**
     * League list for buying, screen 29, with the budget in the subtitle.
     */
    private final void showTransferLeagues()
    {
        leagueNames = new String[6];

        for (int n = 0; n < 6; n++)
        {
            leagueNames[n] = texts[95 + n][0];
        }

        showList(texts[31][0], texts[205][0] + ": " + Tournament.formatMoney(gameState.budget) + " " + texts[188][0], leagueNames);
        screenId = 29;
    }

    /**
     * Lists a league's teams without the player's own; the count drops by one only in the player's
     * league.
     */
    private final void showTransferTeams(int league)
    {
        String[] headers;
        (headers = new String[2])[0] = texts[32][0];
        headers[1] = texts[33][0];

        int count = Tournament.teamsPerLeague[league];

        if (league == gameState.league)
        {
            count--;
        }

        teamNames = new String[count];
        transferTeams = new Deck[count];
        int n = 0;

        for (int t = 0; t < Tournament.teamsPerLeague[league]; t++)
        {
            if (gameState.teams[league][t] != Tournament.playerTeam)
            {
                teamNames[n] = gameState.teams[league][t].name;
                transferTeams[n] = gameState.teams[league][t];
                n++;
            }
        }

        showList(texts[34][0], texts[205][0] + ": " + Tournament.formatMoney(gameState.budget) + " " + texts[188][0], teamNames);
        bodyFontIndex = smallFontIndex;
        screenId = 30;
    }

    /**
     * Every row carries its four cells between '|', so columns 1 to 3 stay null; itemCount is the
     * back code.
     */
    private final void showTransferPlayers(Deck team)
    {
        this.transferTeam = team;
        String[] rows = new String[this.transferTeam.size()];

        int n;
        for (n = 0; n < rows.length; n++)
        {
            short player = this.transferTeam.cards[n];
            rows[n] = "|" + Tournament.playerName(player) + "|" + Tournament.playerPosition(player) + "|"
                    + Tournament.playerRating(player) + "|" + Tournament.formatMoney(Tournament.playerPrice(player)) + "|";
        }

        itemCount = n;

        String[][] columns;
        (columns = new String[4][])[0] = rows;
        columns[1] = null;
        columns[2] = null;
        columns[3] = null;
        String[] headers = { texts[4][0], texts[33][0], texts[194][0], texts[190][0] };
        showList(texts[56][0], texts[205][0] + ": " + Tournament.formatMoney(gameState.budget) + texts[188][0], columns, headers);
        bodyFontIndex = smallFontIndex;
        screenId = 31;
    }

    /**
     * Buying question, screen 38, wrapped in the commentary font; texts[207][1] is appended only
     * when that entry has a second line.
     */
    private final void confirmTransfer(short player)
    {
        this.transferPlayer = player;
        setFontForState(newsFontIndex);
        String suffix = "";

        if (texts[207].length > 1)
        {
            suffix = texts[207][1];
        }

        showTextWithSoftKeys(texts[56][0], texts[205][0] + ": " + Tournament.formatMoney(gameState.budget) + texts[188][0],
                texts[3][0], texts[2][0],
                wrapText(texts[206][0] + " " + Tournament.playerName(player) + " (" + transferTeam.name + ") " + " " + texts[207][0]
                        + " " + Tournament.formatMoney(Tournament.playerPrice(player)) + " " + texts[188][0] + suffix + texts[262][1], width - 8));
        bodyFontIndex = newsFontIndex;
        screenId = 38;
    }

    /**
     * Own squad with prices; positions listed for sale get flag 4 and are drawn green.
     */
    private final void showSellList()
    {
        String[] rows = new String[Tournament.playerTeam.size()];

        int n;
        for (n = 0; n < rows.length; n++)
        {
            short player = Tournament.playerTeam.cards[n];
            rows[n] = "|" + Tournament.playerName(player) + "|" + Tournament.playerPosition(player) + "|"
                    + Tournament.playerRating(player) + "|" + Tournament.formatMoney(Tournament.playerPrice(player)) + "|";
        }

        itemCount = n;

        String[][] columns;
        (columns = new String[4][])[0] = rows;
        columns[1] = null;
        columns[2] = null;
        columns[3] = null;
        String[] headers = { texts[4][0], texts[33][0], texts[194][0], texts[190][0] };
        showList(texts[57][0], texts[205][0] + ": " + Tournament.formatMoney(gameState.budget) + " " + texts[188][0], columns, headers);
        itemFlags = null;
        byte[] flags = new byte[rows.length];

        for (int i = 0; i < flags.length && i < 30; i++)
        {
            flags[i] = (byte) (playersForSale[i] * 4);
        }

        itemFlags = flags;
        bodyFontIndex = smallFontIndex;
        screenId = 17;
        showBackButton = true;
    }

    /**
     * Formation list below the pitch, with the current formation marked and the pitch preview
     * starting at formation 0.
     */
    private final void showFormations()
    {
        itemCount = texts[104].length;
        showList(texts[68][0], gameState.statusText, texts[104]);
        bodyFontIndex = smallFontIndex;
        listStartY = menuImage.getHeight() + fieldImage.getHeight() + 3 + headerGap;
        formationIndex = 0;
        highlightIndex = -1;
        screenId = 19;
        markedRow = gameState.formation;
    }

    /**
     * Name, position and four stats of one squad position, separated by '|' to fill the six lineup
     * columns.
     */
    private static String playerRow(int index)
    {
        short player = Tournament.playerTeam.cards[index];
        return Tournament.playerName(player) + " " + "|" + Tournament.playerPosition(player) + "|"
                + Tournament.playerStat(player, 0) + "|" + Tournament.playerStat(player, 1) + "|"
                + Tournament.playerStat(player, 2) + "|" + Tournament.playerStat(player, 3) + "|";
    }

    /**
     * When markReserves is set, positions 11 to 15 are marked "(S)" and 16 onward "(R)".
     */
    private final String[] buildPlayerRows(int count, boolean markReserves)
    {
        String[] rows = new String[count];

        for (int n = 0; n < rows.length; n++)
        {
            String prefix = "|";

            if (markReserves)
            {
                if (n >= 11 && n <= 15)
                {
                    prefix = "|(S) ";
                }
                else if (n >= 16)
                {
                    prefix = "|(R) ";
                }
            }

            rows[n] = prefix + playerRow(n);
        }

        return rows;
    }

    /**
     * Strategy list, screen 46, with the current strategy marked.
     */
    private final void showStrategy()
    {
        itemCount = 3;
        setFontForState(softKeyFontIndex);
        showList(texts[0][0], null, texts[162]);
        bodyFontIndex = softKeyFontIndex;
        newsLines = new String[0];
        screenId = 46;
        markedRow = gameState.mode;
    }

    /**
     * Squad list with six columns over the pitch. In substitution mode only the first 16 positions
     * are listed and flagged, and the match header stays. The list cursor is reset, so callers
     * that need it keep listTopIndex and listCursor and restore them afterwards.
     */
    private final void showLineup(boolean substitution)
    {
        titleText = null;
        subtitleText = null;
        itemLabels = null;
        columnHeaders = null;
        itemFlags = null;
        leftSoftText = null;
        rightSoftText = null;
        this.substitutionMode = substitution;
        System.gc();

        int count = Tournament.playerTeam.size();

        if (this.substitutionMode)
        {
            count = count >= 16 ? 16 : count;
        }

        String[] rows = buildPlayerRows(count, true);
        itemCount = rows.length;

        String[][] columns;
        (columns = new String[6][])[0] = rows;
        columns[1] = null;
        columns[2] = null;
        columns[3] = null;
        columns[4] = null;
        columns[5] = null;
        String[] headers = { texts[4][0], texts[33][0], texts[114][0], texts[115][0], texts[116][0], texts[117][0] };

        if (this.substitutionMode)
        {
            showList(texts[165][0], substitutionsLeft + " " + texts[166][0], columns, headers);
        }
        else
        {
            showList(texts[69][0], texts[70][0], columns, headers);
        }

        if (substitution)
        {
            updatePlayerFlags(16);
        }
        else
        {
            showBackButton = true;
            refreshLineupFlags();
        }

        bodyFontIndex = smallFontIndex;

        Image header;
        if (this.savedBackground != null && this.substitutionMode)
        {
            header = this.savedBackground;
        }
        else
        {
            header = menuImage;
        }

        listStartY = header.getHeight() + fieldImage.getHeight() + 3 + headerGap;
        formationIndex = gameState.formation;
        highlightIndex = 0;
        screenId = 20;
        pendingSwap = false;
    }

    /**
     * Flags the whole listed squad, up to 30 positions.
     */
    private final void refreshLineupFlags()
    {
        updatePlayerFlags(30);
    }

    /**
     * Fills itemFlags from Tournament.playerFlags for the first limit positions (at most 30); the
     * rest stay 0.
     */
    private final void updatePlayerFlags(int limit)
    {
        itemFlags = null;
        byte[] flags = new byte[itemLabels[0].length];

        for (int n = 0; n < flags.length && n < 30 && n < limit; n++)
        {
            flags[n] = Tournament.playerFlags(Tournament.playerTeam.cards[n]);
        }

        itemFlags = flags;
    }

    /**
     * Two picks swap two squad positions. In substitution mode a swap across the starter/bench
     * line at position 11 needs a substitution left, is refused when either player is injured, and
     * asks for confirmation; a swap within one side happens at once. A warning may follow: the
     * last check that applies wins, so injury beats suspension, which beats the second player's
     * position fit, which beats the first's.
     */
    private final void handleLineup(int action)
    {
        if (action == 1)
        {
            return;
        }

        int picked;
        if ((picked = submenuIndexFromCode(action)) == itemCount)
        {
            if (substitutionMode)
            {
                wasHidden = false;
                showMatchView();
                substitutionMode = false;
                return;
            }

            menuOpen = true;
            needsLoad = true;
            return;
        }

        int highlighted;
        if ((highlighted = menuIndexFromCode(action)) >= 0 && highlighted < itemCount)
        {
            highlightIndex = highlighted;
            needsLoad = true;
        }
        else if (highlighted == itemCount)
        {
            highlightIndex = -1;
            needsLoad = true;
        }

        if (picked >= 0)
        {
            // first pick marks the player, second pick swaps
            if (!pendingSwap)
            {
                subtitleText = texts[71][0] + " " + Tournament.playerName(Tournament.playerTeam.cards[picked]);

                if (substitutionMode)
                {
                    updatePlayerFlags(16);
                }
                else
                {
                    refreshLineupFlags();
                }

                // Bit 1 shows the first pick in yellow until the second pick.
                itemFlags[picked] |= 1;
                needsLoad = true;
                pendingSwap = true;
                swapIndex = picked;
                return;
            }

            if (substitutionMode)
            {
                updatePlayerFlags(16);
                short first = Tournament.playerTeam.cards[swapIndex];
                short second = Tournament.playerTeam.cards[picked];
                String firstName = Tournament.playerName(first);
                String secondName = Tournament.playerName(second);
                boolean noSubstitutionsLeft = false;
                boolean usesSubstitution = false;

                // A swap counts as a substitution when exactly one of the two positions is below
                // 11.
                if (picked < 11 && swapIndex >= 11 || swapIndex < 11 && picked >= 11)
                {
                    if (substitutionsLeft > 0)
                    {
                        usesSubstitution = true;
                    }
                    else
                    {
                        noSubstitutionsLeft = true;
                    }
                }

                int firstPosition = Tournament.playerPositionCode(first);
                // Fit of the first player for the slot they move into; slot codes 64 and 96 skip
                // the lookup and count as 100 percent.
                byte firstSlot = Tournament.formationPositions[gameState.formation][picked];
                int firstFitness = 100;

                if (firstSlot != 64 && firstSlot != 96)
                {
                    firstFitness = Tournament.positionFitness[firstPosition][firstSlot];
                }

                int secondPosition = Tournament.playerPositionCode(second);
                byte secondSlot = Tournament.formationPositions[gameState.formation][swapIndex];
                int secondFitness = 100;

                if (secondSlot != 64 && secondSlot != 96)
                {
                    secondFitness = Tournament.positionFitness[secondPosition][secondSlot];
                }

                String warning = null;

                if (firstFitness < 100)
                {
                    warning = texts[74][0] + " " + firstFitness + "% " + texts[75][0] + " (" + firstName + ")";
                }

                if (secondFitness < 100)
                {
                    warning = texts[74][0] + " " + secondFitness + "% " + texts[75][0] + " (" + secondName + ")";
                }

                // Suspension and injury are reported here only when picked is one of the first
                // eleven.
                if (picked < 11 && Tournament.isSuspended(first) && firstPosition != 96)
                {
                    warning = firstName + " " + texts[72][0];
                }

                if (picked < 11 && Tournament.isInjured(first) && firstPosition != 96)
                {
                    warning = firstName + " " + texts[73][0];
                }

                String secondWarning = null;

                if (picked < 11 && Tournament.isSuspended(second) && firstPosition != 96)
                {
                    secondWarning = secondName + " " + texts[72][0];
                }

                if (picked < 11 && Tournament.isInjured(second) && firstPosition != 96)
                {
                    secondWarning = secondName + " " + texts[73][0];
                }

                boolean injuredSwap = false;

                if ((Tournament.isInjured(first) || Tournament.isInjured(second)) && usesSubstitution)
                {
                    injuredSwap = true;
                }

                if (noSubstitutionsLeft)
                {
                    showPopup(texts[167][0], 10040098);
                }
                else if (injuredSwap)
                {
                    if (Tournament.isInjured(first))
                    {
                        showPopup(firstName + " " + texts[239][0], 10040098);
                    }
                    else
                    {
                        showPopup(secondName + " " + texts[239][0], 10040098);
                    }
                }
                else
                {
                    if (usesSubstitution)
                    {
                        pendingSwap = false;
                        confirmSubstitution(swapIndex, picked, this.listTopIndex, this.listCursor);
                        return;
                    }

                    Tournament.playerTeam.swap(swapIndex, picked);

                    if (warning != null)
                    {
                        showPopup(warning, 10040098);
                    }
                    else if (secondWarning != null)
                    {
                        showPopup(secondWarning, 10040098);
                    }
                }

                pendingSwap = false;
                swapIndex = -1;
                int top = this.listTopIndex;
                int cursor = this.listCursor;
                showLineup(true);
                this.listTopIndex = top;
                this.listCursor = cursor;
                highlightIndex = picked;
                subtitleText = substitutionsLeft + " " + texts[166][0];
                return;
            }

            subtitleText = texts[70][0];
            refreshLineupFlags();
            short first = Tournament.playerTeam.cards[swapIndex];
            short second = Tournament.playerTeam.cards[picked];
            String firstName = Tournament.playerName(first);
            String secondName = Tournament.playerName(second);
            int firstPosition = Tournament.playerPositionCode(first);
            byte firstSlot = Tournament.formationPositions[gameState.formation][picked];
            int firstFitness = 100;

            if (firstSlot != 64 && firstSlot != 96)
            {
                firstFitness = Tournament.positionFitness[firstPosition][firstSlot];
            }

            int secondPosition = Tournament.playerPositionCode(second);
            byte secondSlot = Tournament.formationPositions[gameState.formation][swapIndex];
            int secondFitness = 100;

            if (secondSlot != 64 && secondSlot != 96)
            {
                secondFitness = Tournament.positionFitness[secondPosition][secondSlot];
            }

            String warning = null;

            if (firstFitness < 100)
            {
                warning = texts[74][0] + " " + firstFitness + "% " + texts[75][0] + " (" + firstName + ")";
            }

            if (secondFitness < 100)
            {
                warning = texts[74][0] + " " + secondFitness + "% " + texts[75][0] + " (" + secondName + ")";
            }

            if (Tournament.isSuspended(first) && firstPosition != 96)
            {
                warning = firstName + " " + texts[72][0];
            }

            if (Tournament.isInjured(first) && firstPosition != 96)
            {
                warning = firstName + " " + texts[73][0];
            }

            String secondWarning = null;

            if (Tournament.isSuspended(second) && firstPosition != 96)
            {
                secondWarning = secondName + " " + texts[72][0];
            }

            if (Tournament.isInjured(second) && firstPosition != 96)
            {
                secondWarning = secondName + " " + texts[73][0];
            }

            Tournament.playerTeam.swap(swapIndex, picked);

            if (warning != null)
            {
                showPopup(warning, 10040098);
            }
            else if (secondWarning != null)
            {
                showPopup(secondWarning, 10040098);
            }

            pendingSwap = false;
            swapIndex = -1;
            int top = this.listTopIndex;
            int cursor = this.listCursor;
            showLineup(false);
            this.listTopIndex = top;
            this.listCursor = cursor;
            highlightIndex = picked;
        }
    }

    /**
     * Keeps the pending substitution and list position, then asks for confirmation on screen 39.
     */
    private final void confirmSubstitution(int swapA, int swapB, int swapScrollA, int swapScrollB)
    {
        this.swapA = swapA;
        this.swapB = swapB;
        this.swapScrollA = swapScrollA;
        this.swapScrollB = swapScrollB;
        setFontForState(newsFontIndex);
        showConfirm(texts[83][0], texts[208][0], texts[3][0], texts[2][0],
                wrapText(texts[209][0] + " " + Tournament.playerName(Tournament.playerTeam.cards[swapA]) + " "
                        + texts[209][1] + " " + Tournament.playerName(Tournament.playerTeam.cards[swapB]) + "?", width - 8));
        bodyFontIndex = newsFontIndex;
        screenId = 39;
    }

    // returns true when saving failed
    private final boolean saveGame()
    {
        // Serializes the game into the save store behind the waiting box.
        setWaiting(true);
        boolean failed = saveRecord(1, gameState.serialize());
        setWaiting(false);
        return failed;
    }

    /**
     * Overwrite question, screen 74; toMainMenu decides where it returns.
     */
    private final void showOverwriteConfirm(boolean toMainMenu)
    {
        setFontForState(softKeyFontIndex);
        String[] lines = wrapText(texts[76][1], width - 8);
        showTextWithSoftKeys(texts[77][0], null, texts[3][0], texts[2][0], lines);
        screenId = 74;
        menuOpen = false;
        this.returnToMainMenu = toMainMenu;
    }

    /**
     * Save-and-quit question, screen 21.
     */
    private final void showSaveAndQuitConfirm()
    {
        setFontForState(softKeyFontIndex);
        String[] lines = wrapText(texts[76][0], width - 8);
        showTextWithSoftKeys(texts[77][0], null, texts[3][0], texts[2][0], lines);
        screenId = 21;
        menuOpen = false;
    }

    /**
     * Save question from the game menu, screen 44.
     */
    private final void showSaveGameConfirm()
    {
        setFontForState(softKeyFontIndex);
        String[] lines = wrapText(texts[266][0], width - 8);
        showConfirm(texts[265][0], null, texts[3][0], texts[2][0], lines);
        screenId = 44;
        menuOpen = false;
    }

    /**
     * Fixture line, then the names of injured or suspended players among the first eleven; the
     * array has room for exactly that many names after the two leading lines.
     */
    private final void showMatchPreview()
    {
        int unavailable = Tournament.countUnavailable(11);
        String[] lines;
        (lines = new String[2 + unavailable])[0] = gameState.matchTeams[0].name + " " + texts[79][0] + " " + gameState.matchTeams[1].name;

        if (unavailable > 0)
        {
            lines[1] = texts[211][0] + ":";
            int line = 2;

            for (int n = 0; n < 11; n++)
            {
                if (Tournament.isInjured(Tournament.playerTeam.cards[n]) || Tournament.isSuspended(Tournament.playerTeam.cards[n]))
                {
                    lines[line] = Tournament.playerName(Tournament.playerTeam.cards[n]);
                    line++;
                }
            }
        }
        else
        {
            lines[1] = "";
        }

        setFontForState(newsFontIndex);
        String[] wrapped = wrapEach(lines, width - 8);
        showTextWithSoftKeys(texts[80][0], texts[81][0], texts[3][0], texts[2][0], wrapped);
        screenId = 9;
        bodyFontIndex = newsFontIndex;
        menuOpen = false;
        showBackButton = false;
    }

    /**
     * Returns to the live match screen after substitutions without restarting the match.
     */
    private final void showMatchView()
    {
        screenId = 22;
        String[] noLines = new String[0];
        showConfirm("", "", texts[82][0], texts[83][0], noLines, false);
        needsLoad = true;
    }

    /**
     * Prepares a match: loads the match background and the scoreboard, keeping the old header for
     * substitutions, plays the other matches when not in setup, kicks off, and resets clock,
     * commentary and score. At one minute per 333 ms tick, a 90-minute match takes about 30
     * seconds.
     */
    private final void startMatch()
    {
        wasHidden = false;
        String[] noLines = new String[0];
        setWaiting(true);
        backgroundImage = null;
        System.gc();
        backgroundImage = loadImage("/bg3.png");
        savedBackground = menuImage;
        menuImage = loadImage("/marcador.png");
        screenId = 22;

        if (!gameState.setup)
        {
            gameState.playOtherMatches();
        }

        gameState.kickOff();
        gameState.canvas = this;
        matchMinute = 0;
        clockText = twoDigits(matchMinute);
        newsLines = new String[0];
        // The match lasts 90 plus Tournament.nextRandom() % 4 minutes.
        matchLength = 90 + Tournament.nextRandom() % 4;
        resultPointsA = 0;
        resultPointsB = 0;
        pendingEvent = null;
        showConfirm("", "", texts[82][0], texts[83][0], noLines, false);
        setWaiting(false);
        substitutionsLeft = 3;
    }

    /**
     * Pads 0 to 9 with a leading zero.
     */
    private static String twoDigits(int value)
    {
        if (value < 10)
        {
            return "0" + value;
        }

        return String.valueOf(value);
    }

    /**
     * Adds a commentary line at the top of newsLines, keeping at most 10. An event line is stamped
     * at second 05 and holds the match: its second soft-key label is removed, pendingEvent keeps
     * the text, and eventDelay counts 6 ticks, about 2 seconds, before updateMatch posts it again
     * as a normal line. A normal line plays any queued sound.
     */
    public final void addCommentary(String text, String event)
    {
        String[] noLines = new String[0];
        int count;

        if ((count = newsLines.length + 1) > 10)
        {
            count = 10;
        }

        String[] lines = new String[count];
        // Shifts the older lines down one slot; when 10 are already held, the oldest falls off.
        System.arraycopy(newsLines, 0, lines, 1, lines.length - 1);

        if (event != null && text != null)
        {
            // Event lines are stamped at second 05. Other lines get eventSecond + 2 plus
            // Tournament.nextRandom() % 2; for example, 07 after an event when the remainder is 0.
            eventSecond = 5;
            lines[0] = twoDigits(matchMinute) + ":" + twoDigits(eventSecond) + " - " + text;
        }
        else
        {
            lines[0] = twoDigits(matchMinute) + ":" + twoDigits(eventSecond + 2 + Tournament.nextRandom() % 2) + " - " + text;
        }

        newsLines = lines;
        this.pendingEvent = event;

        if (event != null)
        {
            showConfirm("", "", texts[82][0], null, noLines, false);
            eventDelay = 6;
            return;
        }

        eventDelay = 0;

        if (queuedSound > -1)
        {
            playSound(queuedSound, 1);
            queuedSound = -1;
        }
    }

    /**
     * Advances the live match one minute per 333 ms tick while no key is pressed, and a pending
     * event stops the clock until eventDelay runs out. The first soft key opens substitutions (not
     * during an event), and the second simulates the rest at once; finishMatch runs once the clock
     * reaches matchLength.
     */
    private final void updateMatch(int action)
    {
        String[] noLines = new String[0];

        if (action == 1 && matchMinute < matchLength)
        {
            // Sound 6 marks half time and two minutes before the end.
            if (matchMinute == 45)
            {
                playSound(6, 1);
            }

            if (matchMinute == matchLength - 2)
            {
                playSound(6, 1);
            }

            // After the canvas was hidden, the match pauses on the substitution screen.
            if (wasHidden)
            {
                showLineup(true);
                showPopup(texts[270][0], 6728294);
                wasHidden = false;
                return;
            }

            // Frames between ticks do nothing more.
            if (nextTickTime > frameStart)
            {
                return;
            }

            if (pendingEvent == null)
            {
                matchMinute++;
                String news;

                // When simulateMinute returns news and playerSidelined is set, the substitution
                // screen opens with that news.
                if ((news = gameState.simulateMinute(true)) != null && gameState.playerSidelined)
                {
                    showLineup(true);
                    showPopup(news, 6728294);
                }
            }
            else
            {
                eventDelay--;

                // The event is posted again as a normal line, the score is copied to the
                // scoreboard, and the clock moves on, capped at matchLength.
                if (eventDelay <= 0)
                {
                    showConfirm("", "", texts[82][0], texts[83][0], noLines, false);
                    addCommentary(pendingEvent, null);
                    resultPointsA = gameState.matchTeams[0].goals;
                    resultPointsB = gameState.matchTeams[1].goals;
                    matchMinute++;

                    if (matchMinute >= matchLength)
                    {
                        matchMinute = matchLength;
                    }
                }
            }

            nextTickTime = frameStart + 333L;
            clockText = twoDigits(matchMinute) + ":00";
            needsLoad = true;
            return;
        }

        if (matchMinute >= matchLength)
        {
            resultPointsA = gameState.matchTeams[0].goals;
            resultPointsB = gameState.matchTeams[1].goals;
            // The final clock shows the last minute with a random second from 00 to 59.
            clockText = twoDigits(matchLength) + ":" + twoDigits(Tournament.nextRandom() % 60);
            gameState.finishMatch();
            showMatchEnd();
            showPopup(gameState.resultText, 6728294);
            return;
        }

        if (action == 3)
        {
            if (eventDelay <= 0)
            {
                showLineup(true);
                return;
            }
        }
        else if (action == 4)
        {
            // skip to the end of the match
            while (matchMinute < matchLength)
            {
                gameState.simulateMinute(false);
                matchMinute++;
            }

            resultPointsA = gameState.matchTeams[0].goals;
            resultPointsB = gameState.matchTeams[1].goals;
            clockText = twoDigits(matchLength) + ":" + twoDigits(Tournament.nextRandom() % 60);
            gameState.finishMatch();
            eventDelay = -1;
            pendingEvent = null;
            showMatchEnd();
            showPopup(gameState.resultText, 6728294);
            return;
        }
    }

    /**
     * After-match menu of four rows. itemCount is 3, so both the fourth row and the back code 204
     * reach the continue branch of handleMatchEnd.
     */
    private final void showMatchEnd()
    {
        resultPointsA = gameState.matchTeams[0].goals;
        resultPointsB = gameState.matchTeams[1].goals;
        String[] items = { texts[212][0], texts[213][0], texts[214][0], texts[134][0] };
        itemCount = 3;
        setFontForState(softKeyFontIndex);
        showList("", "", items);
        bodyFontIndex = softKeyFontIndex;
        newsLines = new String[0];
        screenId = 23;
    }

    /**
     * Continue advances the season: the next round if one is left, where a negative budget ends
     * the game; otherwise the season-end screen or, when seasonSucceeded, the season menu.
     * savedBackground is dropped here because the match header is no longer needed.
     */
    private final void handleMatchEnd(int action)
    {
        int index;

        if ((index = submenuIndexFromCode(action)) == 0)
        {
            showMatchReport();
            return;
        }

        if (index == 1)
        {
            if (!gameState.setup)
            {
                showRoundResults();
                return;
            }

            showPopup(texts[297][4], 6728294);
            return;
        }

        if (index == 2)
        {
            if (gameState.cupTeams != null)
            {
                showCupResults();
                return;
            }

            showPopup(texts[215][0], 6728294);
            return;
        }

        if (index >= itemCount)
        {
            setWaiting(true);
            savedBackground = null;

            if (gameState.step < gameState.maxStep)
            {
                gameState.nextRound();
                gameState.prepareRound(true);
                System.gc();

                if (gameState.budget < 0)
                {
                    showBankrupt();
                }
                else
                {
                    loadMenuImages();
                    showHub();
                    System.gc();

                    if (autoSave)
                    {
                        saveGame();
                    }
                }

                setWaiting(false);
                return;
            }

            loadMenuImages();
            System.gc();
            setWaiting(false);

            if (!gameState.seasonSucceeded())
            {
                showSeasonEnd();
                return;
            }

            showSeasonMenu();
            showPopup(texts[91][0] + " " + gameState.describePosition() + texts[296][3], 6728294);
            return;
        }
    }

    /**
     * fixtureTeams and fixtureScores hold pairs at 2n and 2n + 1; each row shows "home vs. away"
     * and both scores.
     */
    private final void showRoundResults()
    {
        String[] headers = { texts[37][0], "", "" };
        String[] rows = new String[gameState.fixtureTeams.length / 2];

        int n;
        for (n = 0; n < rows.length; n++)
        {
            rows[n] = "|" + gameState.fixtureTeams[n * 2].name + " vs. " + gameState.fixtureTeams[n * 2 + 1].name
                    + "|" + gameState.fixtureScores[n * 2] + "|" + gameState.fixtureScores[n * 2 + 1] + "|";
        }

        fixtureCount = n;

        String[][] columns;
        (columns = new String[3][])[0] = rows;
        columns[1] = null;
        columns[2] = null;
        showList(texts[213][0], texts[123][0] + " " + (gameState.step + 1), columns, headers);
        bodyFontIndex = newsFontIndex;
        screenId = 40;
    }

    /**
     * Cup pairs are laid out as in the round results; on a level score, cupQualified marks which
     * side went through. The subtitle asks roundLabel for 1 or 2, depending on the parity of
     * cupLegs and the round length.
     */
    private final void showCupResults()
    {
        String[] headers = { texts[37][0], "", "" };
        String[] rows = new String[gameState.cupTeams.length / 2];

        int n;
        for (n = 0; n < rows.length; n++)
        {
            byte homeScore = gameState.cupScores[n * 2];
            byte awayScore = gameState.cupScores[n * 2 + 1];
            rows[n] = "|" + gameState.cupTeams[n * 2].name + " vs. " + gameState.cupTeams[n * 2 + 1].name;

            // '*' marks the penalty shoot-out winner
            if (homeScore != awayScore)
            {
                rows[n] = rows[n] + "|" + homeScore + "|" + awayScore + "|";
            }
            else if (gameState.cupQualified[n * 2] == 1)
            {
                rows[n] = rows[n] + "|*" + homeScore + "|" + awayScore + "|";
            }
            else if (gameState.cupQualified[n * 2 + 1] == 1)
            {
                rows[n] = rows[n] + "|" + homeScore + "|*" + awayScore + "|";
            }
            else
            {
                rows[n] = rows[n] + "|" + homeScore + "|" + awayScore + "|";
            }
        }

        fixtureCount = n;

        String[][] columns;
        (columns = new String[3][])[0] = rows;
        columns[1] = null;
        columns[2] = null;
        showList(texts[214][0], gameState.roundLabel(gameState.cupLegs % 2 != 0 && gameState.round.length != 2 ? 1 : 2), columns, headers);
        bodyFontIndex = newsFontIndex;
        screenId = 41;
    }

    /**
     * Result line, prize money when the player's team was at home, final position on the last
     * step, then injured players with weeks out. The prize is (teams - position) * 35 / teams, so
     * 5th of 20 gets 15 * 35 / 20 = 26.
     */
    private final void showMatchReport()
    {
        int injuredCount = gameState.sidelinedPlayers.length;
        String[] lines;
        (lines = new String[4 + injuredCount])[0] = "- " + gameState.resultText;

        if (gameState.matchTeams[0] == Tournament.playerTeam)
        {
            int bonus = (gameState.teams[gameState.league].length - gameState.tablePosition()) * 35 / gameState.teams[gameState.league].length;
            lines[1] = "- " + texts[193][0] + " " + Tournament.formatMoney(bonus) + " " + texts[188][0];
        }
        else
        {
            lines[1] = "";
        }

        if (gameState.step == gameState.maxStep)
        {
            lines[2] = "- " + texts[91][0] + " " + gameState.describePosition();
        }
        else
        {
            lines[2] = "";
        }

        if (injuredCount > 0)
        {
            lines[3] = "- " + texts[216][0] + ":";
            int line = 4;

            for (int n = 0; n < gameState.sidelinedPlayers.length; n++, line++)
            {
                // findStatusValue minus one is shown as weeks; 1 or less picks texts[258],
                // anything more texts[132].
                int weeks = Tournament.findStatusValue(gameState.sidelinedPlayers[n]) - 1;
                lines[line] = Tournament.playerName(gameState.sidelinedPlayers[n]) + " (" + weeks + " " + texts[weeks <= 1 ? 258 : 132][0] + ")";
            }
        }
        else
        {
            lines[3] = "";
        }

        setFontForState(newsFontIndex);
        String[] wrapped = wrapEach(lines, width - 8);
        showText(texts[212][0], null, wrapped);
        screenMode = 6;
        bodyFontIndex = newsFontIndex;
        screenId = 42;
    }

    /**
     * End-of-season menu, screen 25, with the final position in the subtitle.
     */
    private final void showSeasonMenu()
    {
        String[] items = { texts[267][0] + " " + Tournament.playerTeam.name, texts[268][0], texts[44][0] + " 1", texts[44][0] + " 2", texts[45][0], texts[43][0] };
        loadMenuImages();
        showList(texts[94][0], texts[91][0] + " " + gameState.describePosition(), items);
        showBackButton = false;
        screenId = 25;
    }

    /**
     * Drops the current images before loading, so old and new are not held together; the cup uses
     * bg2.png and the league bg1.png.
     */
    private void loadMenuImages()
    {
        backgroundImage = null;
        menuImage = null;
        System.gc();
        backgroundImage = loadImage(Tournament.cupMode ? "/bg2.png" : "/bg1.png");
        menuImage = loadImage("/menu.png");
    }

    /**
     * Finance page: budget, loan, sale income, wage bill and transfer spending.
     */
    private final void showFinances()
    {
        String[] lines = wrapEach(new String[] {
                texts[293][2] + Tournament.formatMoney(gameState.budget) + " " + texts[188][0],
                texts[293][3],
                texts[293][4] + Tournament.formatMoney(gameState.hasLoan ? gameState.loanAmount : 0) + " " + texts[188][0],
                texts[293][5] + Tournament.formatMoney(gameState.saleIncome) + " " + texts[188][0],
                texts[293][6],
                texts[293][7] + Tournament.formatMoney(Tournament.wageBill()) + " " + texts[188][0],
                texts[293][8] + Tournament.formatMoney(gameState.transferSpending) + " " + texts[188][0] },
                width - 8);
        screenId = 50;
        showText(texts[293][0], texts[293][1], lines);
        bodyFontIndex = smallFontIndex;
        showBackButton = true;
    }

    /**
     * Loan offer, screen 51; closes the menu and any popup first.
     */
    private final void showLoanOffer()
    {
        String[] lines = wrapEach(new String[] { texts[294][1] + Tournament.formatMoney(gameState.loanAmount) + texts[188][0] + texts[294][2] }, width - 8);
        screenId = 51;
        showTextWithSoftKeys(texts[294][0], texts[294][3], texts[3][0], texts[2][0], lines);
        bodyFontIndex = smallFontIndex;
        menuOpen = false;
        popupActive = false;
    }

    private final void showLoanRepay()
    {
        String[] lines = wrapEach(new String[] { texts[294][5] }, width - 8);
        screenId = 52;
        showTextWithSoftKeys(texts[294][0], texts[294][6] + Tournament.formatMoney(gameState.loanAmount) + " " + texts[188][0] + texts[294][7],
                texts[3][0], texts[2][0], lines);
        bodyFontIndex = smallFontIndex;
        menuOpen = false;
        popupActive = false;
    }

    /**
     * Offer to sell the listed player at the given squad position, answered in handleSale.
     */
    private final void confirmSale(short selectedSlot)
    {
        this.selectedSlot = selectedSlot;
        short player = Tournament.playerTeam.cards[selectedSlot];
        setFontForState(newsFontIndex);
        String suffix = "";

        if (texts[262].length > 2)
        {
            suffix = texts[262][2];
        }

        showTextWithSoftKeys(texts[57][0], texts[205][0] + ": " + Tournament.formatMoney(gameState.budget) + " " + texts[188][0],
                texts[3][0], texts[2][0],
                wrapText(texts[262][0] + " " + Tournament.playerName(player) + suffix + " " + texts[207][0] + " "
                        + Tournament.formatMoney(Tournament.playerSalePrice(player)) + " " + texts[188][0] + texts[262][1], width - 8));
        bodyFontIndex = newsFontIndex;
        screenId = 56;
        menuOpen = false;
        popupActive = false;
    }

    /**
     * On acceptance it keeps asking pickBuyer for a team until one other than the player's own
     * comes back, then moves the player there for Tournament.salePrice. Goals are reset and the
     * scorer list re-sorted when the buyer plays in another league.
     */
    private final void handleSale(int action)
    {
        if (action == 1)
        {
            return;
        }

        if (action == 4)
        {
            showHub();
            return;
        }

        if (action == 3)
        {
            short player = Tournament.playerTeam.cards[selectedSlot];
            int clubCode = Tournament.playerRating(player);
            Deck buyer = Tournament.playerTeam;

            while (true)
            {
                Deck candidate = buyer;

                if (buyer != Tournament.playerTeam)
                {
                    gameState.budget += Tournament.salePrice;
                    gameState.saleIncome += Tournament.salePrice;
                    Tournament.playerTeam.removeCard(player);
                    candidate.addCard(player);
                    Tournament.playerTeam.invalidate();
                    showPopup(texts[66][0] + " " + Tournament.playerName(player) + ". " + texts[67][0] + " " + candidate.name, 6728294);

                    if (Tournament.playerTeam.leagueIndex != candidate.leagueIndex)
                    {
                        Tournament.setPlayerGoals(player, 0);
                        gameState.sortTopScorers();
                    }

                    showDoneSoftKey();
                    return;
                }

                buyer = gameState.pickBuyer(clubCode - 30);
            }
        }
    }

    /**
     * Objective text for gameState.tier 1 to 4.
     */
    private final void showObjective()
    {
        setFontForState(smallFontIndex);
        String[] objectives = { texts[295][1], texts[295][2], texts[295][3], texts[295][4] };
        setFontForState(0);
        String[] lines = wrapText(objectives[gameState.tier - 1], width - 8);
        screenId = 53;
        showText(texts[295][0], null, lines);
        bodyFontIndex = smallFontIndex;
    }

    /**
     * Season-end page, screen 54, which leads back to the main menu.
     */
    private final void showSeasonEnd()
    {
        String[] lines = { texts[91][0] + " " + gameState.describePosition(), texts[296][1] };
        setFontForState(0);
        String[] wrapped = wrapEach(lines, width - 8);
        screenId = 54;
        showText(texts[296][0], null, wrapped);
        bodyFontIndex = smallFontIndex;
        menuOpen = false;
        loadMenuImages();
    }

    /**
     * Bankruptcy page on the same screen 54.
     */
    private final void showBankrupt()
    {
        String[] lines = { texts[296][2] };
        setFontForState(0);
        String[] wrapped = wrapEach(lines, width - 8);
        screenId = 54;
        showText(texts[296][0], null, wrapped);
        bodyFontIndex = smallFontIndex;
        menuOpen = false;
        loadMenuImages();
    }

    /**
     * Welcome page, screen 55, followed by the objective.
     */
    private final void showWelcome()
    {
        String[] lines = { texts[297][1] + Tournament.playerTeam.name + texts[297][2] };
        setFontForState(0);
        String[] wrapped = wrapEach(lines, width - 8);
        screenId = 55;
        showText(texts[297][0], null, wrapped);
        bodyFontIndex = smallFontIndex;
        menuOpen = false;
    }

    /**
     * Keeps the current content but switches to screen 57 with a single soft-key label, so the
     * next action returns to the hub.
     */
    private final void showDoneSoftKey()
    {
        leftSoftText = null;
        rightSoftText = texts[92][0];
        screenId = 57;
        menuOpen = false;
    }

    /**
     * Choice between browsing teams and searching, screen 70.
     */
    private final void showTransferModes()
    {
        String[] items = { texts[298][2], texts[298][3] };
        showBackButton = true;
        screenId = 70;
        showList(texts[298][0], texts[298][1], items);
        bodyFontIndex = smallFontIndex;
    }

    private final void handleTransferModes(int action)
    {
        int index;

        if ((index = submenuIndexFromCode(action)) == 0)
        {
            showTransferLeagues();
            return;
        }

        if (index == 1)
        {
            showSearch(0);
        }
    }

    /**
     * Search form: league (6 means all), position (4 means any), maximum price, and start. The
     * cursor goes back to the row just changed.
     */
    private final void showSearch(int cursor)
    {
        String[] items = new String[4];
        items[0] = texts[299][3] + (filterCategory != 6 ? texts[95 + filterCategory][0] : texts[299][2]);
        items[1] = texts[299][4] + (filterPosition != 4 ? texts[110 + filterPosition][0] : texts[299][2]);
        items[2] = texts[299][5] + Tournament.formatMoney(filterMaxPrice) + texts[188][0];
        items[3] = texts[299][6];
        showBackButton = true;
        screenId = 71;
        showList(texts[299][0], texts[299][1], items);
        bodyFontIndex = smallFontIndex;
        this.listCursor = cursor;
    }

    /**
     * Rows 0 to 2 cycle their filter: league through 0 to 6, position through 0 to 4, and price up
     * by 5, back to 50 once it exceeds the budget. With a budget of 62, prices go 50, 55, 60, then
     * 50.
     */
    private final void handleSearch(int action)
    {
        int index = submenuIndexFromCode(action);

        if (action == 1)
        {
            return;
        }

        switch (index)
        {
            case 0:
                filterCategory = (filterCategory + 1) % 7;
                break;
            case 1:
                filterPosition = (filterPosition + 1) % 5;
                break;
            case 2:
                filterMaxPrice += 5;
                if (filterMaxPrice > gameState.budget)
                {
                    filterMaxPrice = 50;
                }
                break;
            case 3:
                runSearch();
                break;
            default:
                break;
        }

        if (index >= 0 && index < 3)
        {
            showSearch(index);
        }
    }

    /**
     * Two passes over every team except the player's: the first counts matching players, the
     * second fills up to 95 rows in the same order, with filteredCards holding the player of each
     * row.
     */
    private final void runSearch()
    {
        int found = 0;
        setWaiting(true);

        for (int league = 0; league < gameState.teams.length; league++)
        {
            if (league == filterCategory || filterCategory == 6)
            {
                for (int t = 0; t < gameState.teams[league].length; t++)
                {
                    Deck team;
                    if ((team = gameState.teams[league][t]) != Tournament.playerTeam)
                    {
                        for (int p = 0; p < team.size(); p++)
                        {
                            short player = team.cards[p];
                            if ((Tournament.playerPositionCode(player) == filterPosition || filterPosition == 4) && Tournament.playerPrice(player) <= filterMaxPrice)
                            {
                                found++;
                            }
                        }
                    }
                }
            }
        }

        if (found == 0)
        {
            setWaiting(false);
            showPopup(texts[299][8], 10040098);
            return;
        }

        if (found >= 95)
        {
            found = 95;
        }

        String[] rows = new String[found];
        filteredCards = new short[found + 2];
        int n = 0;

        for (int league = 0; league < gameState.teams.length; league++)
        {
            if (league == filterCategory || filterCategory == 6)
            {
                for (int t = 0; t < gameState.teams[league].length; t++)
                {
                    Deck team;
                    if ((team = gameState.teams[league][t]) != Tournament.playerTeam)
                    {
                        for (int p = 0; p < team.size(); p++)
                        {
                            short player = team.cards[p];
                            if ((Tournament.playerPositionCode(player) == filterPosition || filterPosition == 4) && Tournament.playerPrice(player) <= filterMaxPrice && n < found)
                            {
                                rows[n] = "|" + Tournament.playerName(player) + "|" + Tournament.playerPosition(player) + "|"
                                        + Tournament.playerRating(player) + "|" + Tournament.formatMoney(Tournament.playerPrice(player)) + "|";
                                filteredCards[n] = player;
                                n++;
                            }
                        }
                    }
                }
            }
        }

        setWaiting(false);
        itemCount = n;

        String[][] columns;
        (columns = new String[4][])[0] = rows;
        columns[1] = null;
        columns[2] = null;
        columns[3] = null;
        String[] headers = { texts[4][0], texts[33][0], texts[194][0], texts[190][0] };
        showBackButton = true;
        screenId = 72;
        showList(texts[56][0], texts[205][0] + ": " + Tournament.formatMoney(gameState.budget) + texts[188][0], columns, headers);
        bodyFontIndex = smallFontIndex;
    }

    /**
     * Finds the team holding the chosen player, then applies the same three checks as buying from
     * a team list.
     */
    private final void handleSearchResults(int action)
    {
        if (action == 1)
        {
            return;
        }

        int index;

        if ((index = submenuIndexFromCode(action)) == itemCount)
        {
            showSearch(0);
            return;
        }

        if (index >= 0)
        {
            short player = filteredCards[index];
            Deck seller = null;

            for (int league = 0; league < gameState.teams.length; league++)
            {
                for (int t = 0; t < gameState.teams[league].length; t++)
                {
                    if (gameState.teams[league][t].contains(player))
                    {
                        transferTeam = gameState.teams[league][t];
                        seller = transferTeam;
                        break;
                    }
                }
            }

            int price = Tournament.playerPrice(player);

            if (seller.size() <= 16)
            {
                showPopup(texts[238][0], 10040098);
                showBackButton = true;
                return;
            }

            if (gameState.budget < price)
            {
                showPopup(texts[191][0], 10040098);
                showBackButton = true;
                return;
            }

            int ownLevel = Tournament.playerTeam.rating();

            if (seller.rating() - ownLevel > 7)
            {
                showPopup(texts[192][0], 10040098);
                showBackButton = true;
                return;
            }

            confirmSearchTransfer(player);
        }
    }

    /**
     * Same question as confirmTransfer but answered on screen 73, whose back key returns to the
     * search results.
     */
    private final void confirmSearchTransfer(short player)
    {
        this.transferPlayer = player;
        setFontForState(newsFontIndex);
        screenId = 73;
        String suffix = "";

        if (texts[207].length > 1)
        {
            suffix = texts[207][1];
        }

        showTextWithSoftKeys(texts[56][0], texts[205][0] + ": " + Tournament.formatMoney(gameState.budget) + texts[188][0],
                texts[3][0], texts[2][0],
                wrapText(texts[206][0] + " " + Tournament.playerName(player) + " (" + transferTeam.name + ") " + " " + texts[207][0]
                        + " " + Tournament.formatMoney(Tournament.playerPrice(player)) + " " + texts[188][0] + suffix + texts[262][1], width - 8));
        bodyFontIndex = newsFontIndex;
    }

    /**
     * Back reruns the search to rebuild the results list.
     */
    private final void handleSearchConfirm(int action)
    {
        if (action == 4)
        {
            runSearch();
            return;
        }

        if (action == 3)
        {
            completeTransfer();
        }
    }
}
