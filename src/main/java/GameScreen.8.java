import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

   public static Image backgroundImage;

   public static final StringBuffer textBuffer;

   public static final StringBuffer textBuffer2;

   public static Image[] images;

   public static Sprite[] sprites;

   public int currentIndex2;

   public static int charSpacing;

   public static int fontHeight;

   public static Font font;

   public static int lineHeight;

   //현재 게임상태
   public static int gameState2;

   public static int frameCounter;

   //게임 쓰레드
   public Thread gameThread;

   public static int lastGameAction;

   public static boolean paused;

   public static int level;

   public static boolean leftSoftKey;

   public static boolean actionPressed;

   public static boolean gameOver;

   public static boolean needsRedraw;

   public static boolean musicOn;

   public static boolean downHeld;

   public static boolean backHeld;

   public int offsetX;

   public int offsetY;

   public int scrollOffset;

   //record 저장용 Object
   public static RecordStore recordStore;

   public Vector entities;

   public int scrollX;

   public int scrollY;

   public static int mapRows;

   public static int[] enemyX;

   public static int[] costs;

   public static int[] enemyLife;

   public static int bonusScore;

   public static int archerCount;

   public static int cannonCount;

   public static int costA;

   public static int costB;

   public static int[] towerX;

   public static int[] towerY;

   public static int[] bulletSpeed;

   public static int[] bulletAngle;

   public static int[] bulletType;

   public static int[] bulletLife;

   public static int[] towerLevel;

   public static int[] particleY;

   public static int[] damages;

   public static int[] particleVy;

   public static int[] cooldowns;

   public static int[] particleColor;

   public static int[] itemX;

   public static int[] itemY;

   public static int[] delays;

   public static boolean[] fired;

   public static int[] directionTable;

   public static Sprite[] effectSprites;

   public static int[] activeIds;

   public static int pendingRemove;

   public static int blinkTimer;

   public static int cursor;

   public static int bossHealth;

   public static int comboCount;

   public static int bulletCount;

   public static int bonus;

   public static boolean animOffset;

   public static int headerX;

   public static int canvasWidth;

   public static int canvasHeight;

   public static int headerRight;

   public static int labelWidth;

   public static boolean currentLevelIndex;

   public static int currentBaseValue;

   public static int currentNextBaseValue;

   public static int currentLevelText;

   public static int currentRange;

   public static int currentCost;

   public static int currentDelay;

   public static int nextBaseValue;

   public static int nextRange;

   public static int nextCost;

   public static int nextDelay;

   public static int amount;

   public static int bonusTimer;

   public static int currentIcon;

   public static int iconWidth;

   public static int flashTimer;

   public static int altitude;

   public static String currentDescription;

   public static boolean canUpgradeArcher;

   public static boolean canUpgradeCannon;

   public static int bubbleCount;

   public static Image coinImage;

   public static Image backgroundImage2;

   public byte actionResult;

   public int countdown;

   public static int animFrame;

   public static int hudY;

   public static int hudWidth;

   public static int viewX;

   public static int viewY;

   public static int budget;

   public static int health;

   public static int ammo;

   public static int animDirection;

   public static int[] enemyX2;

   public static int[] enemyY;

   public static int[] enemyWidth;

   public static int[] enemyHeight;

   public static byte[] dataBytes;

   public static boolean bottomBarDirty;

   public static int barHeight;

   public Vector items;

   public ItemListView itemList;

   private static String[] stringTable;
   private static long keyOffset;
   private int hashC;
   private static int guardKey0 = 19526;
   private static long checkWrite = 163930757;
   private static long checkDelete = -1256792633;
   private static int guardKey4 = 456141970;
   private static long guardKey5 = 1319798952;
   private static int guardToken6 = -126577053;
   private static long checkLevelLabel = 3172581;
   private static long checkDefaults = 285017570;
   private static int guardToken10 = 520471573;
   private static long guardKey11 = -72193853;
   private static int checkSeed12 = 19526;
   private static long checkOptionMenu = 1393395799;
   private static int checkSeed14 = -1671684058;
   private static int checkCreate = 285017570;
   private static int guardToken18 = 466586879;
   private static long checkSave = 232498423;

   //장식벌 판매: 자리를 비우고 값의 3/4을 돌려준다. -1979는 빈 슬롯 표시
   private static byte sellTower(int index) {
      // On a check mismatch nothing is changed and 0 is returned, the same value a completed sale
      // returns.
      if (checkSave != checksum(stringTable[19]) - keyOffset) {
         return 0;
      }
      // Returns 2 when a type 0 tower would be sold while animDirection is below its power value.
      if (bulletLife[index] == 0 && animDirection < towerPower(bulletLife[index], towerLevel[index])) {
         return 2;
      }
      // Refund is three quarters of the price, divided first: a price of 50 gives 50 / 4 * 3 = 36.
      addMoney(towerPrice(bulletLife[index], towerLevel[index]) / 4 * 3);
      // The tower stands on two 20-pixel cells side by side. Both are cleared while towerX still
      // holds the position, so this must run before the slot is marked empty.
      setTile((towerX[index] + bulletSpeed[index] / 2 - 20) / 20, (towerY[index] + 4 + bulletAngle[index] / 2 - 20) / 20, (byte) 0);
      setTile((towerX[index] + bulletSpeed[index] / 2) / 20, (towerY[index] + 4 + bulletAngle[index] / 2 - 20) / 20, (byte) 0);
      // -1979 marks an empty slot in towerX, and also no selection in pendingRemove and no
      // sub-panel in headerX.
      towerX[index] = -1979;
      releaseTower(index);
      selectTower(-1979);
      // Recomputed after the slot is emptied so the sold tower no longer counts.
      animDirection = powerBalance();
      return 0;
   }

   //사거리 표시용 원 이펙트들을 만든다
   private static void showRangeRings(int index) {
      if (guardToken10 != checksum(stringTable[10]) - keyOffset) {
         return;
      }
      // Rings run from the range down to 20 in steps of 10; a range below 20 gives none. Rings at
      // multiples of 20 spin one way and the rest the other, so range 60 gives 60, 50, 40, 30, 20
      // alternating.
      for (int radius = particleY[index]; radius >= 20; radius -= 10) {
         int effect;
         configureEffect(effect = createEffect(towerX[index] + bulletSpeed[index] / 2, towerY[index] + bulletAngle[index] / 2, radius, radius, randomInt(360), 300 + randomInt(30), 65280, -1979, true),
                 2, 10 * (radius % 20 == 0 ? -1 : 1));
         attachEffect(index, effect);
      }
   }

   private static void selectTower(int towerIndex) {
      if (guardToken18 != checksum(stringTable[18]) - keyOffset) {
         return;
      }
      // The previous selection's rings go first, so only one tower shows rings at a time.
      hideRangeRings(pendingRemove);
      if (towerIndex != -1979) {
         showRangeRings(towerIndex);
      }
      pendingRemove = towerIndex;
   }

   //producers가 true면 0번 종류의 합, false면 나머지 종류의 합
   private static int sumPower(boolean producers) {
      if (checkSeed14 != checksum(stringTable[14]) - keyOffset) {
         return 0;
      }
      int total = 0;
      for (int i = 0; i < 200; i++) {
         if (towerX[i] != -1979) {
            if (bulletLife[i] == 0 && producers) {
               total += itemX[i];
            } else if (bulletLife[i] != 0 && !producers) {
               total += itemX[i];
            }
         }
      }
      return total;
   }

   /**
    * Type 0 towers add their itemX value and all other types subtract theirs. Producers of 5 and 3
    * with one other tower of 4 give 4.
    */
   private static int powerBalance() {
      if (checkLevelLabel != checksum(stringTable[7]) - keyOffset) {
         return 0;
      }
      int total = 0;
      for (int i = 0; i < 200; i++) {
         if (towerX[i] != -1979) {
            if (bulletLife[i] == 0) {
               total += itemX[i];
            } else {
               total -= itemX[i];
            }
         }
      }
      return total;
   }

   private static int findTowerAt(int x, int y) {
      if (guardKey5 != checksum(stringTable[5]) - keyOffset) {
         return 0;
      }
      for (int i = 0; i < 200; i++) {
         // Inverse of the placement offset: a tower's origin is its cell corner plus 20 minus half
         // its sprite size, raised 4 more pixels. The first matching slot wins; -1979 means no
         // tower there.
         if (towerX[i] == x + 20 - bulletSpeed[i] / 2 && towerY[i] == y + 20 - bulletAngle[i] / 2 - 4) {
            return i;
         }
      }
      return -1979;
   }

   //목표 방향에 맞춰 장식벌 프레임을 고른다
   private static void updateTowerFacing(int tower, int target) {
      if (guardToken6 != checksum(stringTable[6]) - keyOffset) {
         return;
      }
      int dx = towerX[tower] - enemyX2[target];
      int dy = towerY[tower] - enemyY[target];
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      // Ratio is the shorter axis over the longer, times 10. Below 5 the target lies closer to an
      // axis than to a diagonal.
      int ratio = absX > absY ? absY * 10 / absX : absX * 10 / absY;
      switch (bulletLife[tower]) {
         case 2:
            // Type 2 has two facings, type 3 four.
            bulletType[tower] = ratio < 5 ? 1 : 0;
            return;
         case 3:
            if (ratio < 5) {
               bulletType[tower] = absX > absY ? 3 : 1;
               return;
            }
            // For type 3 diagonal targets, the sign of dx * dy picks the frame.
            bulletType[tower] = dx * dy < 0 ? 2 : 0;
            break;
         default:
            break;
      }
   }

   private static void fireAtTarget(int tower, int target) {
      if (checkCreate != checksum(stringTable[16]) - keyOffset) {
         return;
      }
      int x = towerX[tower];
      int y = towerY[tower];
      int targetX = enemyX2[target] + enemyWidth[target] / 2;
      int targetY = enemyY[target] + enemyHeight[target] / 2;
      if (bulletLife[tower] == 5) {
         switch (towerLevel[tower]) {
            case 1:
               x -= 6;
               y += 4;
               x += 19;
               y += 12;
               break;
            case 2:
               x -= 7;
               y++;
               x += 20;
               y += 12;
               break;
            default:
               x -= 5;
               y += 6;
               x += 18;
               y += 11;
               break;
         }
         // Type 5 does not aim at the enemy. Its shot goes to a point one range down and right of
         // the tower centre, 10 pixels higher; the enemy is only passed along.
         targetX = towerX[tower] + bulletSpeed[tower] / 2 + particleY[tower];
         targetY = towerY[tower] + bulletAngle[tower] / 2 + particleY[tower] - 10;
      } else if (bulletLife[tower] == 4) {
         switch (towerLevel[tower]) {
            case 1:
               x += 10;
               y += 7;
               x += 7;
               y += 4;
               break;
            case 2:
               x += 9;
               y += 5;
               x += 8;
               y += 5;
               break;
            default:
               x += 11;
               y += 12;
               x += 6;
               y += 4;
               break;
         }
      } else {
         // Other types shoot from the sprite centre.
         x += bulletSpeed[tower] / 2;
         y += bulletAngle[tower] / 2;
      }
      spawnProjectile(x, y, targetX, targetY, bulletLife[tower], damages[tower], particleColor[tower], tower, target);
   }

   private static void updateTowers() {
      if (checkWrite != checksum(stringTable[1]) - keyOffset) {
         return;
      }
      for (int i = 0; i < 200; i++) {
         if (towerX[i] != -1979) {
            // A positive delay holds the tower idle; drawTowers also skips it until the delay
            // reaches 0.
            if (delays[i] > 0) {
               delays[i]--;
            } else {
               cooldowns[i]--;
               // Type 0 never attacks. Each period it spawns one effect per level, one to three in
               // all.
               if (bulletLife[i] == 0) {
                  if (cooldowns[i] <= 0) {
                     cooldowns[i] = particleVy[i];
                     switch (towerLevel[i]) {
                        case 0:
                           spawnEffect(2, towerX[i] + 10, towerY[i] + 1, 0, 4);
                           break;
                        case 1:
                           spawnEffect(2, towerX[i] + 4, towerY[i] + 1, 0, 4);
                           spawnEffect(2, towerX[i] + 14, towerY[i] - 4, randomInt(10), 4);
                           break;
                        case 2:
                           spawnEffect(2, towerX[i] + 4, towerY[i] + 1, 0, 4);
                           spawnEffect(2, towerX[i] + 14, towerY[i] - 4, randomInt(10), 4);
                           spawnEffect(2, towerX[i] + 16, towerY[i] + 3, randomInt(20), 4);
                           break;
                        default:
                           break;
                     }
                  }
               } else if (cooldowns[i] <= 0 || cooldowns[i] == particleVy[i] / 2) {
                  int target;
                  if ((target = findEnemyInRect(towerX[i] + bulletSpeed[i] / 2 - particleY[i], towerY[i] + bulletAngle[i] / 2 - particleY[i],
                          towerX[i] + bulletSpeed[i] / 2 + particleY[i], towerY[i] + bulletAngle[i] / 2 + particleY[i], itemY[i], 0)) != -1) {
                     updateTowerFacing(i, target);
                     //4, 5번 종류는 발사 전에 준비 이펙트를 먼저 띄운다
                     if (!fired[i] && (bulletLife[i] == 4 || bulletLife[i] == 5) && cooldowns[i] <= particleVy[i] / 3) {
                        if (bulletLife[i] == 4) {
                           switch (towerLevel[i]) {
                              case 0:
                                 // Charge effect length is half the period scaled by 40/120; a
                                 // period of 120 gives 60 * 40 / 120 = 20.
                                 spawnEffect(3, towerX[i] + 11, towerY[i] + 12, 0, particleVy[i] / 2 * 40 / 120);
                                 break;
                              case 1:
                                 spawnEffect(4, towerX[i] + 10, towerY[i] + 7, 0, particleVy[i] / 2 * 40 / 120);
                                 break;
                              case 2:
                                 spawnEffect(5, towerX[i] + 9, towerY[i] + 5, 0, particleVy[i] / 2 * 40 / 120);
                                 break;
                              default:
                                 break;
                           }
                        } else if (bulletLife[i] == 5) {
                           switch (towerLevel[i]) {
                              case 0:
                                 // Here a third of the period is used, plus 2; a period of 120
                                 // gives 40 * 40 / 120 + 2 = 15.
                                 spawnEffect(6, towerX[i] - 5, towerY[i] + 6, 0, particleVy[i] / 3 * 40 / 120 + 2);
                                 break;
                              case 1:
                                 spawnEffect(7, towerX[i] - 6, towerY[i] + 4, 0, particleVy[i] / 3 * 40 / 120 + 2);
                                 break;
                              case 2:
                                 spawnEffect(8, towerX[i] - 7, towerY[i] + 1, 0, particleVy[i] / 3 * 40 / 120 + 2);
                                 break;
                              default:
                                 break;
                           }
                        }
                        fired[i] = true;
                        if (cooldowns[i] != particleVy[i] / 3) {
                           cooldowns[i] = particleVy[i] / 3;
                        }
                     }
                     // Types 4 and 5 fire only after the wind-up has run; other types fire as soon
                     // as the cooldown runs out.
                     if (cooldowns[i] <= 0 && (fired[i] || bulletLife[i] != 4 && bulletLife[i] != 5)) {
                        fireAtTarget(i, target);
                        cooldowns[i] = particleVy[i];
                        fired[i] = false;
                     }
                  } else if (fired[i]) {
                     fired[i] = false;
                  }
               }
            }
         }
      }
   }

   private static void drawTowers(Graphics graphics) {
      if (checkDefaults != checksum(stringTable[9]) - keyOffset) {
         return;
      }
      for (int i = 0; i < 200; i++) {
         // activeIds sets the drawing order; a slot holding -1979 is skipped.
         if (activeIds[i] != -1979 && delays[activeIds[i]] == 0 && isVisible(towerX[activeIds[i]], towerY[activeIds[i]], bulletSpeed[activeIds[i]], bulletAngle[activeIds[i]])) {
            // Sprite sheets hold 3 levels per facing, so facing 1 at level 2 is frame 5.
            effectSprites[activeIds[i]].setFrame(towerLevel[activeIds[i]] + bulletType[activeIds[i]] * 3);
            // Map coordinates are shifted by the view and pushed below the top bar.
            effectSprites[activeIds[i]].setPosition(towerX[activeIds[i]] - viewX, towerY[activeIds[i]] - viewY + barHeight);
            effectSprites[activeIds[i]].paint(graphics);
         }
      }
   }

   //선택된 장식벌(없으면 커서 종류)의 현재/다음 레벨 정보를 채운다
   private void updateTowerInfo() {
      if (guardKey11 != checksum(stringTable[11]) - keyOffset) {
         return;
      }
      // With nothing selected the panel shows the cursor type at level 0.
      int type = pendingRemove == -1979 ? cursor : bulletLife[pendingRemove];
      int towerLvl;
      currentNextBaseValue = towerLvl = pendingRemove == -1979 ? 0 : towerLevel[pendingRemove];
      currentIcon = spriteIndexFor(type);
      iconWidth = sprites[currentIcon].getWidth();
      flashTimer = sprites[currentIcon].getHeight();
      currentDescription = towerName(type);
      altitude = towerAttribute(type);
      currentLevelText = towerDamage(type, towerLvl);
      currentRange = towerRange(type, towerLvl);
      // Shown speed is 200 minus the speed value; type 0 shows 0.
      currentCost = type == 0 ? 0 : 200 - towerSpeed(type, towerLvl);
      currentDelay = towerPower(type, towerLvl);
      amount = towerPrice(type, towerLvl);
      // Level 2 is the top level; there the next-level fields keep whatever they held before.
      if (towerLvl + 1 < 3) {
         nextBaseValue = towerDamage(type, towerLvl + 1);
         nextRange = towerRange(type, towerLvl + 1);
         nextCost = 200 - towerSpeed(type, towerLvl + 1);
         nextDelay = towerPower(type, towerLvl + 1);
         bonusTimer = towerPrice(type, towerLvl + 1);
      }
   }

   private static void initPanelLayout() {
      if (guardKey4 != checksum(stringTable[4]) - keyOffset) {
         return;
      }
      bossHealth = 20;
      animFrame = 0;
      animFrame = 18;
      textBuffer.setLength(0);
      textBuffer.append("00000");
      // Width of a five-digit number: 5 * (charSpacing + 1).
      currentBaseValue = textBuffer.length() * (charSpacing + 1);
   }

   private void openPanel(int mode) {
      if (checkSave != checksum(stringTable[19]) - keyOffset) {
         return;
      }
      actionResult = 0;
      countdown = 0;
      blinkTimer = mode;
      cursor = 0;
      updateTowerInfo();
      bubbleCount = maxBuildableType();
      switch (blinkTimer) {
         case 0:
         case 3:
            bulletCount = 176 - images[33].getWidth() - (currentBaseValue + 5);
            bonus = 18 + lineHeight + 4 + 4 + 1 + 52 + 3 + lineHeight + 2;
            break;
         case 2:
            bulletCount = 35 + 2 * (currentBaseValue + 4) + 20 + 2 + 18;
            bonus = 45;
            // The panel shrinks from 45 to 32 rows when either upgrade is available, and the
            // cursor starts on 1 if canUpgradeArcher holds.
            canUpgradeArcher = ammo >= 75;
            canUpgradeCannon = health >= 100;
            if (!canUpgradeArcher && !canUpgradeCannon) {
               break;
            }
            bonus -= 13;
            cursor = canUpgradeArcher ? 1 : 0;
            break;
         case 5:
            {
               int width = 0;
               // Width adds 7 per entry equal to 1 and 4 otherwise over 16 entries; all 16 at 1
               // give 18 + 112 = 130.
               for (int i = 0; i < 16; i++) {
                  if (directionTable[i] == 1) {
                     width += 7;
                  } else {
                     width += 4;
                  }
               }
               bulletCount = 18 + width;
               bonus = 82;
               break;
            }
         default:
            break;
      }
      // 208 is the closed position the slide starts from; state 23 marks the slide.
      comboCount = 208;
      gameState2 = 23;
      headerX = -1979;
      // The old panel image is released and collected before the new one is made, so its memory
      // can be reclaimed first.
      if (coinImage != null) {
         coinImage = null;
         System.gc();
      }
      // One pixel larger than the panel size because drawPanelFrame draws its border at x =
      // bulletCount and y = bonus.
      coinImage = Image.createImage(bulletCount + 1, bonus + 1);
      renderPanel();
      animOffset = false;
      currentLevelIndex = false;
   }

   private void closePanel(boolean z1) {
      if (checkOptionMenu != checksum(stringTable[13]) - keyOffset) {
         return;
      }
      animOffset = true;
      currentLevelIndex = true;
      gameState2 = 23;
   }

   private void openUpgradePanel() {
      if (guardKey0 != checksum(stringTable[0]) - keyOffset) {
         return;
      }
      blinkTimer = 1;
      renderPanel();
      canvasWidth = 9 + lineHeight + 1;
      labelWidth = bossHealth + bulletCount + 1;
      canvasHeight = currentBaseValue + 2;
      headerRight = 60;
      // The sub-panel starts tucked under the main panel and slides 5 pixels a frame until its
      // left edge reaches labelWidth.
      headerX = labelWidth - canvasHeight;
      gameState2 = 23;
      if (backgroundImage2 != null) {
         backgroundImage2 = null;
         System.gc();
      }
      backgroundImage2 = Image.createImage(canvasHeight + 1, headerRight + 1);
      Graphics graphics;
      (graphics = backgroundImage2.getGraphics()).setFont(font);
      drawUpgradeFrame(graphics);
      drawUpgradeInfo(graphics);
      currentLevelIndex = false;
   }

   private static void closeUpgradePanel() {
      if (checkDelete != checksum(stringTable[3]) - keyOffset) {
         return;
      }
      gameState2 = 23;
      currentLevelIndex = true;
   }

   //패널이 열리고 닫히는 슬라이드 애니메이션
   private void animatePanel() {
      if (guardKey5 != checksum(stringTable[5]) - keyOffset) {
         return;
      }
      // State 22 holds a failure message. 920 less 40 per frame clears it on the 24th frame, then
      // input resumes in state 21.
      if (gameState2 == 22) {
         countdown -= 40;
         if (countdown < 0) {
            countdown = 0;
            actionResult = 0;
            renderPanel();
            gameState2 = 21;
            repaint();
         }
      }
      if (gameState2 != 23) {
         return;
      }
      if (headerX == -1979) {
         if (animOffset) {
            bottomBarDirty = true;
            comboCount += 30;
            if (comboCount >= 208) {
               comboCount = 208;
               gameState2 = 6;
            }
            repaint();
            serviceRepaints();
         } else {
            comboCount -= 30;
            // Open position is 208 - bonus - animFrame + 5; closing returns to 208 and sets state
            // 6.
            if (comboCount <= 208 - bonus - animFrame + 5) {
               comboCount = 208 - bonus - animFrame + 5;
               gameState2 = 21;
            }
            bottomBarDirty = true;
            repaint();
            serviceRepaints();
         }
      }
      if (headerX != -1979) {
         if (currentLevelIndex) {
            headerX -= 5;
            if (headerX > labelWidth - canvasHeight) {
               return;
            }
            // Closing the sub-panel ends back in mode 3 with the main panel redrawn.
            headerX = -1979;
            blinkTimer = 3;
            renderPanel();
         } else {
            headerX += 5;
            if (headerX >= labelWidth) {
               headerX = labelWidth;
               gameState2 = 21;
            }
         }
         repaint();
         serviceRepaints();
      }
   }

   private void handlePanelKey(int keyCode) {
      if (checkSeed12 != checksum(stringTable[12]) - keyOffset) {
         return;
      }
      // Any key first clears a shown failure message.
      if (actionResult != 0) {
         actionResult = 0;
         countdown = 0;
         renderPanel();
         requestRedraw();
      }
      // Input only counts once the panel has finished sliding.
      if (gameState2 != 21) {
         return;
      }
      updateKeyState(keyCode);
      if (gameOver) {
         switch (blinkTimer) {
            case 0:
               if (cursor - 1 >= 0) {
                  cursor--;
               }
               updateTowerInfo();
               break;
            case 1:
               closeUpgradePanel();
               break;
            case 2:
               if (cursor == 1 && archerCount > 0) {
                  archerCount--;
                  break;
               }
               if (cursor == 0 && cannonCount > 0) {
                  cannonCount--;
               }
               break;
            case 3:
               // Modes 3 and 4 toggle between each other on these two keys.
               blinkTimer = 4;
               break;
            default:
               break;
         }
         renderPanel();
         requestRedraw();
      }
      if (needsRedraw) {
         switch (blinkTimer) {
            case 0:
               if (cursor + 1 <= bubbleCount) {
                  cursor++;
               }
               updateTowerInfo();
               break;
            case 2:
               {
                  // Both counts are capped by what is left of the budget, by bonusScore in total,
                  // by health + archerCount below 100 and by ammo + cannonCount below 75.
                  int spent = costA * archerCount + costB * cannonCount;
                  int totalCount = archerCount + cannonCount;
                  if (cursor == 1 && budget - spent >= costA && totalCount < bonusScore && health + archerCount < 100) {
                     archerCount++;
                     break;
                  }
                  if (cursor == 0 && budget - spent >= costB && totalCount < bonusScore && ammo + cannonCount < 75) {
                     cannonCount++;
                  }
                  break;
               }
            case 3:
               // Mode 3 reads towerLevel[pendingRemove], so it needs a selected tower; upgrading
               // stops at level 2.
               if (towerLevel[pendingRemove] + 1 < 3) {
                  openUpgradePanel();
               }
               break;
            case 4:
               blinkTimer = 3;
               break;
            default:
               break;
         }
         renderPanel();
         requestRedraw();
      }
      if (musicOn) {
         switch (blinkTimer) {
            case 2:
               // The cursor only moves, wrapping between 0 and 1, when neither upgrade is
               // available.
               if (!canUpgradeArcher && !canUpgradeCannon) {
                  cursor--;
                  if (cursor < 0) {
                     cursor = 1;
                  }
               }
               break;
            default:
               break;
         }
         renderPanel();
         requestRedraw();
      }
      if (downHeld) {
         switch (blinkTimer) {
            case 2:
               if (!canUpgradeArcher && !canUpgradeCannon) {
                  cursor++;
                  if (cursor > 1) {
                     cursor = 0;
                  }
               }
               break;
            default:
               break;
         }
         renderPanel();
         requestRedraw();
      }
      if (actionPressed) {
         switch (blinkTimer) {
            case 0:
               actionResult = buildTower(hudY, hudWidth, cursor);
               break;
            case 1:
               actionResult = upgradeTower(pendingRemove);
               break;
            case 2:
               confirmPurchase();
               break;
            case 4:
               actionResult = sellTower(pendingRemove);
               break;
            default:
               break;
         }
         // 0 closes the panel. Otherwise the matching text is wrapped to the panel width less 36
         // and held for 920 countdown units.
         if (actionResult == 0) {
            closePanel(blinkTimer == 4 || blinkTimer == 2);
         } else {
            //실패 사유 문구를 띄운다
            textBuffer.setLength(0);
            if (actionResult == 1) {
               textBuffer.append(getText("10").toLowerCase());
            } else {
               textBuffer.append(getText("9").toLowerCase());
            }
            ItemListView.reset();
            items = itemList.wrapText(textBuffer.toString(), bulletCount - 36);
            renderPanel();
            countdown = 920;
            gameState2 = 22;
         }
         requestRedraw();
      }
      // leftSoftKey closes any mode; backHeld closes only mode 5.
      if (leftSoftKey || backHeld && blinkTimer == 5) {
         closePanel(true);
         requestRedraw();
      }
   }

   private static void drawPanelFrame(Graphics graphics) {
      if (checkWrite != checksum(stringTable[1]) - keyOffset) {
         return;
      }
      graphics.setColor(4877712);
      graphics.fillRect(0, 0, bulletCount + 1, bonus + 1);
      graphics.setColor(0);
      // Border lines stop one pixel short of each end, leaving the corners open.
      graphics.drawLine(1, 0, bulletCount - 1, 0);
      graphics.drawLine(0, 1, 0, bonus - 1);
      graphics.drawLine(bulletCount, 1, bulletCount, bonus - 1);
      graphics.drawLine(1, bonus, bulletCount - 1, bonus);
      graphics.setColor(11125211);
      graphics.drawLine(1, 2, bulletCount - 2, 2);
      graphics.drawLine(1, 4, bulletCount - 2, 4);
      graphics.drawLine(2, 1, 2, bonus - 2);
      graphics.drawLine(4, 1, 4, bonus - 2);
      graphics.drawLine(6, 1, 6, bonus - 2);
      graphics.drawLine(bulletCount - 2, 2, bulletCount - 2, bonus - 2);
      graphics.drawLine(2, bonus - 2, bulletCount - 2, bonus - 2);
      // In mode 1 the right border is painted over where the sub-panel joins, and images[59] is
      // drawn four times 13 pixels apart. Anchor 20 is TOP | LEFT.
      if (blinkTimer == 1) {
         graphics.setColor(4877712);
         graphics.fillRect(bulletCount - 2, canvasWidth + 1, 3, headerRight - 1);
         int top = canvasWidth + 4 + 4;
         graphics.drawImage(images[59], bulletCount - 4, top + 3, 20);
         graphics.drawImage(images[59], bulletCount - 4, 13 + top + 3, 20);
         graphics.drawImage(images[59], bulletCount - 4, 26 + top + 3, 20);
         graphics.drawImage(images[59], bulletCount - 4, 39 + top + 3, 20);
      }
   }
}
