/*
 * Plays the game through a Phone object by pressing keys, waiting for state numbers and reading,
 * setting or calling the game's fields and methods by name. Some tests go through the menus
 * (startToMenu, startToPlay); others call game methods straight after startToHelp. Both kinds
 * check gold (budget), power, health, towers and enemy slots against figures traced in the
 * comments. Each test closes its Phone at the end, and restart hands back a new Phone that reads
 * what the first one stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/** The game itself: chapters, play, panels, waves, the pause menu, saving and continuing. */
public class GameTest
{
    /**
     * Key codes of the number keys as the phone reports them: 48 is '0', so KEY_n is 48 + n.
     */
    private static final int KEY_0 = 48, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    /**
     * The value that an empty slot of the unit and tower arrays holds; tests compare enemyX2 and
     * towerX with it to see whether a slot is used.
     */
    private static final int EMPTY = -1979;

    @Test
    public void newGameStartsTheFirstChapterAndChapterSelectOffersTheOpenOnes() throws Exception
    {
        Phone phone = Phone.startToMenu();
        // On the main menu 5 takes the item under the cursor, here a new game in the first
        // chapter: selectedItem 0 and a 12-column map.
        phone.press(KEY_5);
        phone.waitForState(14);
        assertEquals(0, phone.intField("selectedItem"));
        assertEquals("the first chapter's map", 12, phone.intField("levelCols"));
        phone.press(KEY_5);
        // State 24 shows the chapter's text in textBuffer, and 5 moves past it.
        phone.waitForState(24);
        assertTrue(phone.field("textBuffer").toString().startsWith("Chapter 1"));
        phone.press(KEY_5);

        // With maxChapter 1 the chapter list offers chapters 0 and 1, so 8 moves to 1 and a second
        // 8 wraps back to 0.
        phone.set("maxChapter", 1);
        phone.saveAndQuit();
        // With a save present the menu cursor starts at 0, so 6 then 5 takes the next item, which
        // opens the chapter list in state 9.
        phone.press(KEY_6, KEY_5);
        phone.waitForState(9);
        phone.press(KEY_8);
        assertEquals(1, phone.intField("selectedItem"));
        phone.press(KEY_8);
        assertEquals("only the open chapters are offered", 0, phone.intField("selectedItem"));
        // 2 from chapter 0 wraps up to chapter 1, whose map has 14 columns.
        phone.press(KEY_2, KEY_5);
        phone.waitForState(14);
        assertEquals(1, phone.intField("selectedItem"));
        assertEquals("the second chapter's map", 14, phone.intField("levelCols"));
        phone.close();
    }

    @Test
    public void builtTowersShootTheEnemiesAndTheStatsShow() throws Exception
    {
        final Phone phone = Phone.startToPlay();
        // A generator at 40, 60 costs 50 of the starting 200 gold and adds 100 power; a gun at 0,
        // 60 costs 20 and uses 10, which leaves 130 gold and 90 power.
        build(phone, 40, 60, 0);
        assertEquals(150, phone.intField("budget"));
        assertEquals("a generator makes power", 100, phone.intField("power"));
        build(phone, 0, 60, 1);
        assertEquals(130, phone.intField("budget"));
        assertEquals("a gun uses power", 90, phone.intField("power"));
        // A used slot whose npcScore is under 15 counts as hit; the wait allows up to a minute of
        // play.
        phone.waitUntil("the gun to hit an enemy", new Phone.Check()
        {
            public boolean holds() throws Exception
            {
                for (int unit = 0; unit < 40; unit++)
                {
                    if (phone.element("enemyX2", unit) != EMPTY && phone.element("npcScore", unit) < 15)
                    {
                        return true;
                    }
                }
                return false;
            }
        }, 60000);
        // 0 opens the stats panel (state 21, mode 5 in blinkTimer), and the left soft key returns
        // to play in state 6.
        phone.tap(KEY_0);
        phone.waitForState(21);
        assertEquals("0 opens the stats panel", 5, phone.intField("blinkTimer"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(6);

        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(18);
        // While paused (state 18), effect slot 29 is placed 80, 60 from the view corner with type
        // 3, and sprite 9 is kept so its position can be read after drawing.
        java.lang.reflect.Array.setInt(phone.field("effectX"), 29, phone.intField("viewX") + 80);
        java.lang.reflect.Array.setInt(phone.field("effectY"), 29, phone.intField("viewY") + 60);
        java.lang.reflect.Array.setInt(phone.field("effectTypes"), 29, 3);
        final Object shot = java.lang.reflect.Array.get(phone.field("sprites"), 9);
        // Once 6 is pressed the effect is drawn, and the sprite's Y must reach 60 plus barHeight
        // minus 3.
        phone.press(KEY_6);
        phone.waitUntil("the third type's shot drawn centred on its place", new Phone.Check()
        {
            public boolean holds() throws Exception
            {
                return shot.getClass().getMethod("getY").invoke(shot).equals(60 + phone.intField("barHeight") - 3);
            }
        });
        phone.close();
    }

    @Test
    public void aBuildFailsWithItsMessageForPowerAndForGold() throws Exception
    {
        Phone phone = Phone.startToPlay();
        moveTo(phone, 40, 60);
        // The build panel opens on the generator; 6 moves to the gun and 5 tries to build it,
        // which fails for power because there is no generator yet.
        phone.tap(KEY_5);
        phone.waitForState(21);
        phone.press(KEY_6, KEY_5);
        // A failed build shows its message in state 22, joined back from its wrapped lines by
        // text, and then returns to state 21 without a key press.
        assertEquals(22, phone.state());
        assertEquals("not enough power.", text(phone));
        phone.waitForState(21);
        // 4 moves back to the generator, which needs no power, and 10 gold makes that build fail
        // for gold instead.
        phone.press(KEY_4);
        phone.set("budget", 10);
        phone.press(KEY_5);
        assertEquals(22, phone.state());
        assertEquals("not enough gold.", text(phone));
        assertEquals("nothing was built", EMPTY, phone.element("towerX", 0));
        phone.close();
    }

    @Test
    public void aTowerIsUpgradedToItsTopLevelAndSold() throws Exception
    {
        Phone phone = Phone.startToPlay();
        build(phone, 40, 60, 0);
        build(phone, 0, 60, 1);
        // build leaves the new tower's index in pendingRemove.
        int gun = phone.intField("pendingRemove");
        // Each pass opens the gun's panel, picks upgrade with 6 (mode 1) and confirms, so the
        // level goes to 1 and then 2 for 20 gold each.
        for (int level = 1; level <= 2; level++)
        {
            phone.tap(KEY_5);
            phone.waitForState(21);
            phone.press(KEY_6);
            phone.waitUntil("the upgrade panel", slidIn(phone, 1));
            phone.press(KEY_5);
            phone.waitForState(6);
            assertEquals(level, phone.element("towerLevel", gun));
        }
        assertEquals(130 - 20 - 20, phone.intField("budget"));
        phone.tap(KEY_5);
        phone.waitForState(21);
        phone.press(KEY_6);
        // At level 2 the upgrade is refused, and blinkTimer shows 3.
        assertEquals("no upgrade past the top level", 3, phone.intField("blinkTimer"));
        // 4 then 5 sells the gun: of the 60 gold spent on it (20 to build, 40 in upgrades) three
        // quarters, 45, come back, and power returns to the generator's full 100.
        phone.press(KEY_4, KEY_5);
        phone.waitForState(6);
        assertEquals(EMPTY, phone.element("towerX", gun));
        assertEquals("a quarter of the price is lost", 90 + 60 / 4 * 3, phone.intField("budget"));
        assertEquals(100, phone.intField("power"));
        phone.close();
    }

    @Test
    public void buildUpgradeAndSellCheckGoldAndPower() throws Exception
    {
        Phone phone = Phone.startToHelp();
        // placeTower answers 0 when it builds, 1 for too little gold and 2 for too little power;
        // without a generator a gun gets 2.
        assertEquals("a gun needs power", (byte) 2, phone.call("placeTower", 0, 60, 1));
        assertEquals((byte) 0, phone.call("placeTower", 40, 60, 0));
        int generator = phone.intField("pendingRemove");
        // 19 gold is one short of a gun's 20.
        phone.set("budget", 19);
        assertEquals("a gun costs 20", (byte) 1, phone.call("placeTower", 0, 60, 1));
        phone.set("budget", 200);
        assertEquals((byte) 0, phone.call("placeTower", 0, 60, 1));
        int gun = phone.intField("pendingRemove");
        assertEquals(180, phone.intField("budget"));
        assertEquals(90, phone.intField("power"));

        // An upgrade needs 10 more power and 20 more gold, so 9 power or 19 gold is just short and
        // the level stays 0.
        phone.set("power", 9);
        assertEquals("the upgrade needs 10 more power", (byte) 2, phone.call("upgradeTower", gun));
        phone.set("power", 90);
        phone.set("budget", 19);
        assertEquals("the upgrade costs 20 more gold", (byte) 1, phone.call("upgradeTower", gun));
        assertEquals(0, phone.element("towerLevel", gun));
        phone.set("budget", 180);
        assertEquals((byte) 0, phone.call("upgradeTower", gun));
        assertEquals(160, phone.intField("budget"));
        assertEquals(80, phone.intField("power"));

        // Power stands at 80, less than the 100 the generator adds, so the generator cannot be
        // sold and stays in place.
        assertEquals("the generator's power is in use", (byte) 2, phone.call("sellTower", generator));
        assertTrue(phone.element("towerX", generator) != EMPTY);
        // Selling the gun returns 30 of its 40 gold and the 20 power it used, giving 190 gold and
        // 100 power.
        assertEquals((byte) 0, phone.call("sellTower", gun));
        assertEquals(160 + 40 / 4 * 3, phone.intField("budget"));
        assertEquals(100, phone.intField("power"));
        // The freed place takes a new gun.
        assertEquals((byte) 0, phone.call("placeTower", 0, 60, 1));
        phone.close();
    }

    @Test
    public void damageKillsAndAKillPaysGoldAndScore() throws Exception
    {
        Phone phone = Phone.startToHelp();
        // spawnUnit fills slot 0 with a type-3 unit, whose npcScore starts at 100.
        phone.call("spawnUnit", (byte) 3, (byte) 1, (byte) 0);
        int unit = 0;
        assertEquals(100, phone.element("npcScore", unit));
        // A type-5 hit of 40 cuts npcScore to 60 and sets npcTarget to 20 times the damage, 800.
        phone.call("damageUnit", unit, 5, 40);
        assertEquals(60, phone.element("npcScore", unit));
        assertEquals("a shot of type 5 slows", 20 * 40, phone.element("npcTarget", unit));
        assertTrue(phone.element("enemyX2", unit) != EMPTY);
        // 60 more kills it: the slot empties, gold gains the type's reward of 38, and itemCountA
        // gains 3 times 4 waypoints ahead times 1, which is 12.
        phone.call("damageUnit", unit, 1, 60);
        assertEquals(EMPTY, phone.element("enemyX2", unit));
        assertEquals("the reward of type 3", 200 + 38, phone.intField("budget"));
        assertEquals("type times the waypoints still ahead times the chapter", 3 * (5 - 1) * 1, phone.intField("itemCountA"));
        // A hit on an emptied slot pays nothing more.
        phone.call("damageUnit", unit, 1, 60);
        assertEquals("a dead enemy pays once", 238, phone.intField("budget"));
        phone.close();
    }

    @Test
    public void anEnemyThatGetsThroughCostsHealthByItsType() throws Exception
    {
        final Phone phone = Phone.startToPlay();
        pauseWithTheRoadCleared(phone);
        phone.call("spawnUnit", (byte) 4, (byte) 0, (byte) 0);
        // The unit is released on the last stretch of the road, heading down a step from the edge.
        setUnit(phone, 0, 50 - 9, 199, 4);
        // 5 resumes play; once the type-4 unit leaves the map, health reads 96.
        phone.press(KEY_5);
        phone.waitUntil("the enemy to leave the map", new Phone.Check()
        {
            public boolean holds() throws Exception
            {
                return phone.element("enemyX2", 0) == EMPTY;
            }
        });
        assertEquals(96, phone.intField("health"));
        phone.close();
    }

    @Test
    public void wavesChainRecordByRecordAndTheLastEndsTheChapter() throws Exception
    {
        Phone phone = Phone.startToHelp();
        // Each nextPathStep call starts the next wave, returns where it ends in the record list
        // and fills as many enemy slots as units lists for it. After the sixth wave it answers -1,
        // and again when called once more.
        int[] waveEnds = {0, 9, 14, 20, 22, 36};
        int[] units = {5, 9, 8, 8, 3, 18};
        for (int wave = 0; wave < waveEnds.length; wave++)
        {
            assertEquals(waveEnds[wave], phone.call("nextPathStep"));
            assertEquals(units[wave], phone.call("countFilled", phone.field("enemyX2")));
        }
        assertEquals(-1, phone.call("nextPathStep"));
        assertEquals(-1, phone.call("nextPathStep"));

        // With the road clear and no wave left, resuming shows the chapter's closing text; 5 then
        // goes on to the next chapter in state 14 and raises maxChapter to 1.
        phone.call("resetEnemyArrays");
        phone.press(KEY_5);
        phone.waitForState(24);
        assertTrue(phone.field("textBuffer").toString().startsWith("The valley is safe"));
        phone.press(KEY_5);
        phone.waitForState(14);
        assertEquals("the next chapter", 1, phone.intField("selectedItem"));
        assertEquals("and it is open", 1, phone.intField("maxChapter"));
        // A restarted phone reads maxChapter back from storage.
        phone = Phone.restart(phone);
        phone.waitForPrompt();
        assertEquals("the open chapter is kept", 1, phone.intField("maxChapter"));
        phone.close();
    }

    @Test
    public void aClearedWaveBringsTheNextWithItsTextASaveAndTheBonusShop() throws Exception
    {
        final Phone phone = Phone.startToPlay();
        pauseWithTheRoadCleared(phone);
        // The save is deleted first, so hasSavedRecords afterwards shows that the end of the wave
        // wrote one.
        phone.call("deleteSavedGame");
        phone.press(KEY_5);
        phone.waitForState(24);
        // The cleared wave sets levelNumber to 1 and pendingEvent to 9 before its text.
        assertEquals(1, phone.intField("levelNumber"));
        assertEquals(9, phone.intField("pendingEvent"));
        assertTrue(phone.field("textBuffer").toString().startsWith("Well done"));
        assertTrue("the wave is saved", (Boolean) phone.call("hasSavedRecords"));
        assertEquals("no enemy got far, so the bonus is every waypoint", 5, phone.intField("bonusScore"));
        phone.press(KEY_5);
        phone.waitUntil("the bonus shop", slidIn(phone, 2));
        // The right soft key leaves the shop for the pause menu, 6, 6, 5 opens settings (state 19)
        // and the right soft key comes back; 5 then returns to the shop with its cursor reset to
        // 0.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(18);
        phone.press(KEY_6, KEY_6, KEY_5);
        phone.waitForState(19);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(18);
        phone.press(KEY_5);
        phone.waitUntil("the shop again after the settings", slidIn(phone, 2));
        assertEquals(0, phone.intField("cursor"));
        // In the shop 6, 6, 4 sets cannonCount to 1; 8 leaves the cursor at 0 because the health
        // row is skipped; 5 buys one ammo for 12 gold and cannonCount goes back to 0.
        phone.press(KEY_6, KEY_6, KEY_4);
        assertEquals(1, phone.intField("cannonCount"));
        phone.press(KEY_8);
        assertEquals("health is full, so its row is not offered", 0, phone.intField("cursor"));
        phone.press(KEY_5);
        assertEquals(0, phone.intField("cannonCount"));
        assertEquals("ammo costs 12", 200 - 12, phone.intField("budget"));
        assertEquals(1, phone.intField("ammo"));
        phone.waitForState(6);
        phone.close();
    }

    @Test
    public void healthRunningOutLosesTheGame() throws Exception
    {
        final Phone phone = Phone.startToPlay();
        // With 1 health the first unit through ends the game: its text shows in state 24 with
        // nextState 16, and 5 leads to state 3 with the save removed.
        phone.set("health", 1);
        phone.waitUntil("the first enemy to get through", new Phone.Check()
        {
            public boolean holds() throws Exception
            {
                return phone.state() == 24;
            }
        }, 60000);
        assertTrue(phone.field("textBuffer").toString().startsWith("Too many enemies"));
        assertEquals(16, phone.intField("nextState"));
        phone.press(KEY_5);
        phone.waitForState(3);
        assertFalse("the lost game's save is gone", phone.flag("hasContinue"));
        phone.close();
    }

    @Test
    public void theLastChapterEndsInAWin() throws Exception
    {
        Phone phone = Phone.startToMenu();
        // maxChapter 3 opens chapters 0 to 3, so 2 from the first wraps to chapter 3.
        phone.set("maxChapter", 3);
        phone.press(KEY_5);
        phone.waitForState(9);
        phone.press(KEY_2, KEY_5);
        phone.waitForState(14);
        assertEquals(3, phone.intField("selectedItem"));
        phone.press(KEY_5);
        phone.waitForState(24);
        phone.press(KEY_5);
        phone.waitForState(6);
        pauseWithTheRoadCleared(phone);
        // With pathCursor at 35 and the road clear, resuming shows the win text; nextState 15 then
        // leads to state 3 with no save left.
        phone.set("pathCursor", 35);
        phone.press(KEY_5);
        phone.waitForState(24);
        assertTrue(phone.field("textBuffer").toString().startsWith("The citadel stands"));
        assertEquals(15, phone.intField("nextState"));
        phone.press(KEY_5);
        phone.waitForState(3);
        assertFalse(phone.flag("hasContinue"));
        phone.close();
    }

    @Test
    public void thePauseMenuContinuesRestartsOpensSettingsAndSaves() throws Exception
    {
        Phone phone = Phone.startToPlay();
        build(phone, 40, 60, 0);
        // The right soft key pauses (state 18), and 5 continues.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(18);
        phone.press(KEY_5);
        phone.waitForState(6);

        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(18);
        // 6, 6, 5 opens settings, 8, 8, 6 changes one there and the right soft key goes back to
        // the pause menu, leaving volume at 55.
        phone.press(KEY_6, KEY_6, KEY_5);
        phone.waitForState(19);
        phone.press(KEY_8, KEY_8, KEY_6, Phone.RIGHT_SOFT);
        phone.waitForState(18);
        assertEquals("the in-game settings were saved", 55, ((Number) phone.field("volume")).intValue());

        // 6, 5 restarts the chapter: gold goes back to 200 and the tower slots are empty.
        phone.press(KEY_6, KEY_5);
        phone.waitForState(14);
        assertEquals("restart drops the towers", 200, phone.intField("budget"));
        assertEquals(EMPTY, phone.element("towerX", 0));
        phone.press(KEY_5);
        phone.waitForState(24);
        phone.press(KEY_5);
        phone.waitForState(6);

        // After saveAndQuit a save exists and the menu cursor sits on item 0.
        phone.saveAndQuit();
        assertTrue(phone.flag("hasContinue"));
        assertEquals(0, phone.intField("currentIndex"));
        phone.close();
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception
    {
        Phone phone = Phone.startToPlay();
        build(phone, 40, 60, 0);
        build(phone, 0, 60, 1);
        phone.saveAndQuit();
        // The new phone reads the save; the right soft key answers the start-up prompt, and 5 on
        // menu item 0 restores gold, power and both towers, with bulletLife 1 showing that slot 1
        // holds a gun.
        phone = Phone.restart(phone);
        phone.waitForPrompt();
        phone.press(Phone.RIGHT_SOFT);
        phone.skipToMenu();
        assertEquals(0, phone.intField("currentIndex"));
        phone.press(KEY_5);
        phone.waitForState(14);
        assertEquals(130, phone.intField("budget"));
        assertEquals(90, phone.intField("power"));
        assertEquals(0, phone.element("towerLevel", 0));
        assertEquals(1, phone.element("bulletLife", 1));
        assertTrue(phone.element("towerX", 1) != EMPTY);
        phone.press(KEY_5);
        phone.waitForState(6);
        phone.close();
    }

    @Test
    public void theSaveRecordRestoresTheSameState() throws Exception
    {
        Phone phone = Phone.startToHelp();
        phone.call("placeTower", 40, 60, 0);
        phone.call("placeTower", 0, 60, 1);
        phone.call("upgradeTower", 1);
        phone.call("placeTower", 0, 100, 0);
        // With the second generator, power is 180, so selling the first leaves 80 power and slot 0
        // free, and the save has to keep that gap.
        assertEquals("the first tower slot is left free", (byte) 0, phone.call("sellTower", 0));
        // A wave, a damaged unit and an effect put data in the unit and effect arrays, and the set
        // calls give the plain fields known values.
        phone.call("nextPathStep");
        phone.call("damageUnit", 2, 1, 5);
        phone.call("addEffect", 10, 20, 30, 40, 2, 4, 3, 1, 2);
        phone.set("levelNumber", 2);
        phone.set("backState", 8);
        phone.set("itemCountA", 77);
        phone.set("health", 64);
        phone.set("ammo", 31);
        phone.set("bonusScore", 3);
        String[] fields = {"levelNumber", "hudY", "hudWidth", "viewX", "viewY", "itemCountA", "budget", "health", "ammo",
            "pathCursor", "slotCount", "bonusScore", "pendingEvent", "power"};
        String[] arrays = {"enemyX2", "enemyY", "enemyType3", "enemyDead", "dataBytes", "npcLevel", "npcScore", "npcTarget",
            "effectTypes", "effectEndX", "effectEndY", "effectSound", "effectTarget", "towerX", "towerY", "bulletLife",
            "towerLevel", "cooldowns", "delays", "damages", "itemX", "activeIds"};
        // The map is copied row by row so that it can be compared after loading.
        Object[] before = snapshot(phone, fields, arrays);
        byte[][] map = copy((byte[][]) phone.field("mapData"));
        phone.call("saveGame");

        // restartAndPlay resets play, then loadFromRecordStore has to bring every value back; the
        // selectedItem of 2 set in between is replaced by 0.
        phone.call("restartAndPlay");
        phone.set("selectedItem", 2);
        phone.call("loadFromRecordStore");
        assertEquals(0, phone.intField("selectedItem"));
        assertEquals("backState comes back as the state after the help", 8, phone.intField("nextState"));
        Object[] after = snapshot(phone, fields, arrays);
        for (int i = 0; i < before.length; i++)
        {
            String name = i < fields.length ? fields[i] : arrays[i - fields.length];
            assertEquals(name, before[i].toString(), after[i].toString());
        }
        assertTrue(java.util.Arrays.deepEquals(map, (byte[][]) phone.field("mapData")));
        phone.close();
    }

    @Test
    public void hidingTheScreenDuringPlayPausesIt() throws Exception
    {
        Phone phone = Phone.startToPlay();
        // Hiding the canvas during play sets nextState to the pause menu's 18; showing it again
        // reaches that state, and 5 resumes.
        Object canvas = phone.canvas();
        phone.showOther();
        assertEquals("the pause menu is on its way", 18, phone.intField("nextState"));
        phone.show(canvas);
        phone.waitForState(18);
        phone.press(KEY_5);
        phone.waitForState(6);
        phone.close();
    }

    @Test
    public void musicPlaysOnTheMenusAndStopsForTheGame() throws Exception
    {
        Phone phone = Phone.startPastSplash();
        // Answering the start-up prompt with the left soft key leads to the title tune playing on
        // the menu, and starting a game sets musicPlayer to null.
        phone.press(Phone.LEFT_SOFT);
        phone.skipToMenu();
        assertTrue("the title tune plays", (Boolean) phone.call("isMidiPlaying"));
        phone.press(KEY_5);
        phone.waitForState(14);
        assertNull("a new game stops it", phone.field("musicPlayer"));
        phone.close();

        // startToMenu leaves music off, so no player is made.
        phone = Phone.startToMenu();
        assertNull("with music off nothing plays", phone.field("musicPlayer"));
        phone.close();
    }

    /** Pauses play and clears the road of enemies, as if the towers had killed them all. */
    private static void pauseWithTheRoadCleared(Phone phone) throws Exception
    {
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(18);
        phone.call("resetEnemyArrays");
    }

    /** Moves the cursor with the keys to the cell whose corner is x, y. */
    private static void moveTo(Phone phone, int x, int y) throws Exception
    {
        while (phone.intField("hudY") > x)
        {
            phone.tap(KEY_4);
        }
        while (phone.intField("hudY") < x)
        {
            phone.tap(KEY_6);
        }
        while (phone.intField("hudWidth") > y)
        {
            phone.tap(KEY_2);
        }
        while (phone.intField("hudWidth") < y)
        {
            phone.tap(KEY_8);
        }
    }

    /** Builds a tower of the type with the keys: cursor, 5, the type with 6, 5. */
    private static void build(Phone phone, int x, int y, int type) throws Exception
    {
        moveTo(phone, x, y);
        // 5 opens the build panel (mode 0) and each 6 moves one type on; after 5 builds,
        // pendingRemove holds the new tower's index and its bulletLife holds the type.
        phone.tap(KEY_5);
        phone.waitUntil("the build panel", slidIn(phone, 0));
        for (int i = 0; i < type; i++)
        {
            phone.press(KEY_6);
        }
        phone.press(KEY_5);
        phone.waitForState(6);
        assertEquals(type, phone.element("bulletLife", phone.intField("pendingRemove")));
    }

    private static Phone.Check slidIn(final Phone phone, final int mode)
    {
        return new Phone.Check()
        {
            public boolean holds() throws Exception
            {
                // The panel state 21 with blinkTimer equal to mode; callers use 0 for the build
                // panel, 1 for upgrades and 2 for the bonus shop.
                return phone.state() == 21 && phone.intField("blinkTimer") == mode;
            }
        };
    }

    /** The wrapped lines of the message, joined again. */
    private static String text(Phone phone) throws Exception
    {
        // items holds the last wrapped message, whose first two entries are the wrap width and the
        // line count, so its lines start at index 2.
        Vector<?> items = (Vector<?>) phone.field("items");
        StringBuilder text = new StringBuilder();
        for (int i = 2; i < items.size(); i++)
        {
            text.append(i > 2 ? " " : "").append(items.elementAt(i));
        }
        return text.toString();
    }

    private static void setUnit(Phone phone, int unit, int x, int y, int heading) throws Exception
    {
        // Writes a unit straight into a slot: its place, npcHp and npcMaxHp derived from that
        // place, the heading in dataBytes, npcLevel 5 and enemyDead 0.
        java.lang.reflect.Array.setInt(phone.field("enemyX2"), unit, x);
        java.lang.reflect.Array.setInt(phone.field("enemyY"), unit, y);
        java.lang.reflect.Array.setInt(phone.field("npcHp"), unit, x * 10);
        java.lang.reflect.Array.setInt(phone.field("npcMaxHp"), unit, y * 10);
        java.lang.reflect.Array.setByte(phone.field("dataBytes"), unit, (byte) heading);
        java.lang.reflect.Array.setByte(phone.field("npcLevel"), unit, (byte) 5);
        java.lang.reflect.Array.setByte(phone.field("enemyDead"), unit, (byte) 0);
    }

    private static Object[] snapshot(Phone phone, String[] fields, String[] arrays) throws Exception
    {
        Object[] values = new Object[fields.length + arrays.length];
        for (int i = 0; i < fields.length; i++)
        {
            values[i] = phone.field(fields[i]);
        }
        for (int i = 0; i < arrays.length; i++)
        {
            // Each array becomes comma-joined text, because two arrays with equal contents are not
            // equal objects.
            Object array = phone.field(arrays[i]);
            StringBuilder text = new StringBuilder();
            for (int j = 0; j < java.lang.reflect.Array.getLength(array); j++)
            {
                text.append(java.lang.reflect.Array.get(array, j)).append(',');
            }
            values[fields.length + i] = text;
        }
        return values;
    }

    private static byte[][] copy(byte[][] map)
    {
        byte[][] copy = new byte[map.length][];
        for (int i = 0; i < map.length; i++)
        {
            // Each row is cloned, so later changes to mapData cannot alter this copy.
            copy[i] = map[i].clone();
        }
        return copy;
    }
}
