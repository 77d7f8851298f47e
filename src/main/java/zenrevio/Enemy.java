/*
 * Runs one map enemy: loadConfig copies a short[] record and derives stats, place loads the
 * graphics and sets the spawn position, think picks nextAction and defaultDirection from one of
 * nine aiMode behaviours, and update carries out the current actionState on each call. Damage
 * enters through takeDamage, which either marks the enemy dead or starts a hurt or knockback state
 * with a hit effect through startState. die pays out experience, gold and a random chest, and
 * records boss defeats in Player.switchFlags so later loads skip them. The config copy, kind and
 * the static unlockCount are the state these steps share; loadConfig must run before place, since
 * place reads kind and config.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;

public class Enemy extends Actor
{
  /**
   * Enemy kind from config[0]; above 100 marks a boss whose defeat is stored in
   * Player.switchFlags[kind - 101], 102 has its own death handling, and die sets it back to 0.
   */
  int kind;
  int health;
  int maxHealth;
  /**
   * Damage dealt to the player by a plain melee hit in performAction.
   */
  int power;
  int expReward;
  int bonus;
  /**
   * Selects the branch of think(), 0 to 8, from config[1]; any other value leaves nextAction
   * unchanged.
   */
  int aiMode;

  /**
   * Ticks left before aiMode 6 takes its next patrol step; set from the step's duration and
   * counted down once per think() call.
   */
  int cooldown = 0; //冷却
  /**
   * Next row of behaviorTable[1] for the enraged aiMode 6 route; reset() and the wrap in think()
   * set it back to 0.
   */
  int patrolIndex = 0;
  /**
   * Chooses the attack in performAction: 0 is a melee hit, any positive value is passed to
   * addHaloEffect, and 4 also rotates through spinDirections. aiModes 5 and 6 overwrite it in some
   * branches.
   */
  int effectType;
  /**
   * Position in spinDirections for the next effect type 4 shot; kept in 0 to 7 by the wrap in
   * performAction.
   */
  int spinIndex = 0;
  /**
   * Static, so shared by every enemy: recordEvent adds qualifying kills from all instances to this
   * one count.
   */
  static int unlockCount;
  /**
   * Cycled by spinIndex for effect type 4 projectiles.
   */
  byte[] spinDirections = {1, 4, 3, 6, 0, 7, 2, 5};
  /**
   * Set when config[11] is 0; update() turns a walk into idle for an enemy that is not mobile.
   */
  boolean mobile;

  /**
   * Counter for aiMode 2: each in-range think() call decrements it and only the call that reaches
   * 0 attacks, so 3 gives one attack per three in-range calls.
   */
  byte attackCountdown = 3;
  /**
   * Second effect layer, set up only for hit type 2 in startState and drawn before the body in
   * paint().
   */
  Sprite overlaySprite = new Sprite();
  /**
   * Private copy of the spawn record: 0 kind, 1 aiMode, 2 graphics slot, 3 animation set, 4 to 6
   * facing, x and y, 7 health, 8 experience, 9 power, 10 effectType, 11 mobility, 12 onward drop
   * slots, 15 scriptId.
   */
  short[] config;
  /**
   * Frame data for the burst shown through game.showSpriteFrames on death and on hit type 3,
   * paired with animFrames and animIndex.
   */
  public final byte[] spriteData = {0, 0, 14, 16, 14, 0, 14, 16, 28, 0, 14, 16, 42, 0, 14, 16};
  public final byte[][] animFrames = {{1, 0, 0, 0}, {2, 0, 0, 0}, {3, 0, 0, 0}, {4, 0, 0, 0}};
  public final byte[][] animIndex = {{1, 1, 2, 2, 3, 3, 4, 4}};
  public final byte[][] effectFrames = {{16, 0, 0, 0}};
  public final byte[][] effectIndex = {{1, 1, 1, 1}};
  public final byte[][] hitboxFrames = {{46, -2, -13, 0}, {47, -2, -13, 0}, {48, -2, -13, 0}};
  public final byte[][] hitboxIndex = {{1, 1, 1, 2, 2, 2, 3, 3, 3}};
  public final byte[][] fireFrames = {{49, 2, -35, 50, 0, -20}, {51, 2, -20, 0}, {52, 2, -20, 0}};
  public final byte[][] fireIndex = {{1, 1, 1, 2, 2, 2, 3, 3, 3}};
  public final byte[][] deathFrames = {{53, 0, -17, 54, 0, 0}};
  public final byte[][] deathIndex = {{1, 1, 1}};
  public final byte[][] moveFrames = {{1, -12, -94}, {2, -16, -94}, {3, -18, -62}};
  public final byte[][] moveIndex = {{1, 2, 3}};
  public final byte[] pathData = {0, 1, 27, 93, 27, 0, 33, 93, 60, 33, 33, 61};
  // each step: {action, x, y, direction, duration}
  int[][][] behaviorTable = {{{9, 150, 90, 1, 30}, {9, 200, 90, 1, 30}, {9, 250, 90, 1, 30}, {9, 100, 100, 3, 30},
          {9, 100, 180, 3, 30}},
          {{9, 82, 122, 1, 5}, {9, 149, 127, 1, 5}, {9, 228, 125, 1, 5}, {9, 270, 169, 2, 5}, {9, 267, 212, 2, 5},
          {9, 143, 325, 0, 5}, {9, 31, 241, 3, 5}, {9, 38, 182, 3, 5}, {9, 38, 135, 3, 5}, {9, 148, 194, 1, 5}},
          {{12, 0, 0, 3, 10}, {5, 0, 0, 3, 10}, {3, 0, 0, 3, 10}, {12, 0, 0, 3, 10}}};
  byte[][] attackActions = {{5, 12, 5, 12, 5, 5, 12, 5, 5, 5}};
  /**
   * Indexed by config[2], the same index used for actorFrames and actorImages. Entry 7 is
   * empty.
   */
  public static final byte[][] frameRects = {{1, 0, 20, 32, 21, 0, 21, 31, 42, 0, 29, 31, 71, 0, 27, 31, 98, 0, 25, 31, 1, 32,
          20, 31, 21, 31, 25, 34, 46, 31, 21, 22, 67, 31, 22, 18, 90, 31, 28, 43, 117, 33, 12, 15, 46, 53, 21, 19, 67,
          49, 22, 16, 117, 48, 13, 14, 117, 62, 12, 12, 1, 63, 19, 26, 20, 65, 23, 20, 43, 72, 23, 10, 67, 65, 22, 20,
          66, 85, 20, 11, 89, 74, 20, 21, 109, 74, 19, 21, 0, 89, 21, 22, 21, 85, 18, 21, 40, 93, 20, 26, 60, 96, 19,
          30, 79, 96, 18, 28, 97, 95, 16, 21, 113, 95, 15, 10, 0, 111, 21, 23, 21, 106, 19, 16, 21, 122, 15, 11, 40,
          119, 16, 24, 56, 126, 19, 20, 79, 124, 19, 19, 98, 116, 19, 20, 117, 105, 11, 18, 117, 123, 15, 13, 0, -121,
          19, 21, 19, -121, 17, 21, 36, -112, 20, 15, 56, -109, 21, 12, 77, -112, 19, 11, 98, -119, 16, 25, 114, -119,
          16, 21, 0, -100, 15, 8, 15, -100, 15, 11, 77, -101, 16, 11, 43, 82, 23, 11, 0, -89, 28, 35, 30, -89, 28, 33,
          62, -89, 28, 30, 93, -94, 28, 33, 122, -98, 6, 14, 123, 0, 7, 26, -125, 0, 7, 34, -118, 0, 13, 23, -118, 23,
          15, 10, -125, 34, 11, 12, -114, 34, 16, 10, -125, 46, 7, 9, -118, 46, 15, 8, -125, 56, 7, 16, -118, 54, 18,
          27, -124, 72, 6, 12, -127, 84, 19, 27, -124, 111, 19, 29, -125, -114, 24, 13, -127, -92, 29, 19, 121, -73,
          32, 19, 33, -97, 43, 7},
          {0, 0, 15, 14, 15, 0, 16, 15, 31, 0, 16, 15, 47, 0, 21, 20, 68, 0, 17, 20, 0, 14, 15, 21, 15, 15, 15, 20,
          30, 15, 16, 19, 45, 20, 15, 19, 61, 20, 17, 21, 78, 20, 14, 20, 0, 35, 16, 17, 16, 35, 16, 14, 33, 34, 14,
          18},
          {0, 0, 18, 17, 18, 0, 16, 15, 34, 0, 16, 14, 50, 0, 16, 19, 66, 0, 16, 19, 82, 0, 18, 20, 0, 17, 16, 19, 16,
          17, 15, 19, 31, 15, 17, 18, 48, 19, 16, 20, 64, 19, 18, 20},
          {0, 0, 15, 14, 15, 0, 16, 14, 31, 0, 16, 14, 47, 0, 15, 11, 62, 0, 13, 11, 75, 0, 16, 12, 0, 14, 12, 11, 10,
          14, 16, 11, 28, 14, 15, 11, 43, 14, 15, 11, 58, 10, 15, 11},
          {0, 0, 16, 18, 16, 0, 16, 18, 32, 0, 16, 20, 48, 0, 16, 17, 64, 0, 13, 17, 77, 0, 16, 16, 93, 0, 14, 18, 0,
          18, 21, 18, 21, 20, 20, 17, 41, 20, 21, 14, 62, 17, 20, 15},
          {0, 0, 16, 17, 16, 0, 16, 16, 32, 0, 16, 21, 48, 0, 16, 15, 64, 0, 14, 14, 78, 0, 17, 15, 95, 0, 15, 14,
          110, 0, 17, 16, 127, 0, 16, 17, -112, 0, 16, 16, -96, 0, 18, 18},
          {0, 0, 15, 37, 15, 0, 25, 37, 40, 0, 17, 37}, new byte[0],
          {0, 0, 16, 25, 16, 5, 16, 20, 32, 0, 13, 25, 45, 5, 16, 20, 61, 0, 26, 23, 87, 0, 18, 28, 0, 25, 16, 26, 16,
          25, 16, 24, 32, 25, 16, 21, 61, 23, 12, 27, 73, 27, 28, 20},
          {0, 0, 11, 11, 11, 0, 11, 11, 22, 0, 12, 11, 34, 0, 11, 10, 45, 0, 13, 11, 58, 0, 10, 12, 68, 0, 12, 9, 80,
          0, 11, 9, 91, 0, 11, 12, 0, 11, 21, 16, 21, 11, 22, 17, 43, 12, 31, 15, 74, 12, 13, 17, 87, 12, 22, 18, 0,
          28, 15, 18, 15, 28, 17, 22, 32, 28, 21, 20, 53, 28, 21, 21, 74, 30, 23, 19, 0, 46, 15, 19, 15, 50, 21, 21,
          36, 49, 19, 20, 55, 49, 17, 18, 72, 49, 20, 31, 92, 49, 20, 37, 0, 65, 15, 19, 39, 69, 16, 18, 55, 67, 17,
          20},
          {0, 0, 27, 31, 27, 0, 23, 32, 50, 0, 29, 32, 79, 0, 29, 31, 0, 32, 27, 18, 28, 32, 29, 17, 57, 32, 29, 17,
          86, 31, 25, 19, 0, 50, 24, 16, 24, 50, 27, 22, 51, 50, 27, 31, 78, 50, 32, 24, 0, 66, 21, 17, 26, 72, 20,
          23, 29, 112, 28, 19, 57, 112, 20, 15, 94, 74, 18, 14, 0, 96, 29, 21, 29, 95, 22, 14, 51, 91, 32, 21, 83, 90,
          30, 19},
          {0, 0, 26, 12, 26, 0, 22, 14, 48, 0, 19, 12, 67, 0, 22, 8, 89, 0, 21, 14, 0, 12, 26, 13, 26, 14, 24, 9, 54,
          14, 24, 17, 78, 14, 32, 20, 0, 25, 26, 35, 26, 25, 25, 32, 51, 34, 32, 27, 83, 34, 30, 31, 0, 61, 32, 35,
          32, 61, 34, 35, 66, 65, 32, 27},
          {4, 0, 14, 33, 18, 0, 14, 33, 31, 1, 19, 35, 50, 0, 18, 39, 68, 0, 19, 39, 87, 0, 27, 39, 114, 0, 27, 39,
          -114, 1, 27, 38, -87, 0, 27, 39, 0, 34, 18, 5, 18, 34, 14, 5},
          {0, 2, 21, 29, 21, 1, 20, 30, 41, 0, 31, 31, 72, 0, 19, 22, 0, 31, 18, 5, 18, 31, 14, 5, 73, 22, 16, 16},
          {0, 0, 22, 36, 22, 0, 22, 36, 44, 0, 22, 36, 66, 0, 22, 36, 88, 0, 22, 36}, {0, 0, 22, 39},
          {0, 0, 23, 25, 0, 26, 23, 25, 23, 0, 23, 31, 46, 0, 23, 29, 69, 0, 23, 29, 46, 29, 23, 25, 69, 29, 23, 25,
          23, 31, 23, 21}};

  public Enemy(GameCanvas gamecanvas)
  {
    super(2, gamecanvas);
    game = gamecanvas;
  }

  /**
   * Maps config[3] to one of seven GameData animation sets; any other id returns null, and place()
   * then skips loading the sprite.
   */
  private byte[][][] getSpriteTable(int tableId)
  {
    byte[][][] table = (byte[][][])null;
    switch (tableId) {
    case 0:
      table = GameData.firstAnimationSet;
      break;
    case 1:
      table = GameData.secondAnimationSet;
      break;
    case 2:
      table = GameData.thirdAnimationSet;
      break;
    case 3:
      table = GameData.fourthAnimationSet;
      break;
    case 4:
      table = GameData.fifthAnimationSet;
      break;
    case 5:
      table = GameData.sixthAnimationSet;
      break;
    case 6:
      table = GameData.seventhAnimationSet;
    }
    return table;
  }

  /**
   * Copies the record into a new array so later writes to the caller's array do not reach this
   * enemy; must run before place().
   */
  void loadConfig(short[] config)
  {
    this.config = new short[config.length];
    System.arraycopy(config,0,this.config,0,config.length);
    // Kind 100 stops here with the config copied but no stats set. Kinds above 100 are bosses,
    // indexed from 0 at Player.switchFlags[kind - 101], and are skipped once defeated.
    if (config[0] >= 100) {
      if (config[0] <= 100) {
        return;
      }
      if (Player.switchFlags[(config[0] - 101)] == 1) {
        return;
      }
    }

    this.kind = config[0];

    actionState = ACTION_IDLE;

    // Stats come straight from the record; maxHealth keeps the starting health so takeDamage can
    // scale percentage hits and paint() can size the health bar.
    expReward = config[8];
    power = config[9];
    health = config[7];
    maxHealth = health;
    aiMode = config[1];
    effectType = config[10];

    cooldown = 0;
    // scriptId is read only when GameCanvas.subState is 0; in other sub-states it keeps its
    // earlier value.
    byte mode = GameCanvas.subState;
    if (mode == 0) {
      scriptId = (byte)config[15];
    }

    // Type by kind range: bosses above 100 get 3, kinds below 63 get 2, 72 to 74 get 4, and every
    // other kind gets 5.
    if (kind > 100) {
      type = 3;
    } else if (kind < 63) {
      type = 2;
    } else if ((kind >= 72) && (kind <= 74)) {
      type = 4;
    } else {
      type = 5;
    }

    if (config[11] == 0)
      mobile = true;
    else
    {
      mobile = false;
    }
  }

  /**
   * Repeats the boss check from loadConfig using kind, then loads the actor graphics and positions
   * the sprite, which starts inactive.
   */
  public void place()
  {
    int[] spawn;
    if (kind >= 100) {
      if (kind <= 100) {
        return;
      }
      if (Player.switchFlags[(kind - 101)] == 1) {
        return;
      }
    }

    GameData.loadActor(3, config[2]);
    int i;
    int k;
    int j;
    // -1 in all three slots means a random spawn point
    if ((config[4] == -1) && (config[5] == -1) && (config[6] == -1))
    {
      spawn = findSpawnPoint();
      i = spawn[0];
      k = spawn[1];
      j = spawn[2];
      defaultDirection = ((byte)j);
    } else {
      // A fixed spawn reads x from config[5], y from config[6] and the facing from config[4].
      i = config[5];
      k = config[6];
      j = config[4];
      defaultDirection = ((byte)config[4]);
    }

    // Load runs only for a known animation set; with config[3] outside 0 to 6 no sprite is loaded
    // for this enemy.
    if (getSpriteTable(config[3]) != null) {
      load(i, k, j, frameRects[config[2]], GameData.actorFrames[config[2]], getSpriteTable(config[3]), GameData.actorImages[config[2]]);
      sprite.setActive(false);
    }
  }

  /**
   * Draws random pixel positions over the whole collision map until one is tile aligned and passes
   * checkPlacement for a 35 by 40 area; the facing is random(3).
   */
  int[] findSpawnPoint() {
    int[] spawn = { -1, -1, -1 };

    // Starts at -3 so the loop runs until an aligned point is tested. checkPlacement returns -2
    // only on success, so a failed check (zeros) or an unaligned draw, which keeps the old result,
    // keeps looping.
    int[] check = { -3, -3 };
    do {
      spawn[0] = GameData.random(GameData.collisionMap[0].length * 16);
      spawn[1] = GameData.random(GameData.collisionMap.length * 16);
      spawn[2] = GameData.random(3);

      // Only multiples of 16 are tested; for example 48,32 is checked while 50,32 is drawn again.
      if ((spawn[0] % 16 == 0) && (spawn[1] % 16 == 0)) {
        check = checkPlacement(spawn[0], spawn[1], 35, 40);
      }
    }
    while ((check[0] != -2) && (check[1] != -2));
    return spawn;
  }

  /**
   * Returns {-2, -2} when the area overlaps no enemy, hero, NPC, item, tool or chest and
   * isAreaFree agrees; the first conflict returns {0, 0}.
   */
  int[] checkPlacement(int x, int y, int width, int height)
  {
    int[] result = new int[2];
    if (game.hitEnemies(x, y, width, height, 0, 0, 0, 0) != -1)
      return result;
    if (!game.isHeroClear(x, y, width, height))
      return result;
    if (game.findNpcAt(x, y, width, height) != -1)
      return result;
    if (game.findItemAt(x, y, width, height) != -1)
      return result;
    if (game.findToolAt(x, y, width, height, -1) != -1)
      return result;
    if (game.findChestAt(x, y, width, height) != -1)
      return result;
    if (!game.isAreaFree(x, y, width, height))
      return result;
    result[0] = -2;
    result[1] = -2;
    return result;
  }

  /**
   * Chooses nextAction and defaultDirection once per call from the player's distance. Any
   * exception inside is caught and printed, so a bad table index only ends the decision for that
   * call.
   */
  public void think()
  {
    byte mode = GameCanvas.subState;
    // Sub-state 3 makes every enemy skip its decision.
    if (mode == 3) {
    	return;
    }
    int j = 0;
    int k = 0;
    int l = 0;
    int playerX = game.world.posX;
    int playerY = game.world.posY;
    // Distance is Manhattan: an enemy at 100,100 and the player at 130,110 give dx 30, dy 10, dist
    // 40.
    int dx = Math.abs(playerX - posX);
    int dy = Math.abs(playerY - posY);
    int dist = dx + dy;
    // Tile coordinates use the point 8 pixels in on each axis; only aiMode 5 uses them, through
    // directionTo.
    int playerCol = GameData.tileColumn(game.world.posX + 8);
    int playerRow = GameData.tileRow(game.world.posY + 8);
    int col = GameData.tileColumn(posX + 8);
    int row = GameData.tileRow(posY + 8);

    try {
      // Facing codes below: 0 toward smaller y, 1 toward larger y, 2 toward smaller x, 3 toward
      // larger x, each aimed at the player unless noted.
      switch (aiMode) {
      case 0:
        // Melee range is within 40 and lined up within 15 on one axis. With the numbers above, dy
        // 10 is under 15 and dy < dx, so the enemy faces 3 and attacks. A tie between dx and dy
        // picks a vertical facing here but a horizontal one in the chase branch.
        if ((dist <= 40) && ((dy <= 15) || (dx <= 15))) {
          if (dy < dx) {
            if (posX > playerX)
              defaultDirection = 2;
            else {
              defaultDirection = 3;
            }
          }
          else if (posY > playerY)
            defaultDirection = 0;
          else {
            defaultDirection = 1;
          }

          nextAction = ACTION_ATTACK;
        }
        else {
          // Outside melee range it chases while dist is under 60, attacking at 50 or less; farther
          // away wander() decides.
          nextAction = ACTION_WALK;
          if (dist < 60) {
            if (dy > dx) {
              if (posY > playerY)
                defaultDirection = 0;
              else
                defaultDirection = 1;
            }
            else if (posX > playerX)
              defaultDirection = 2;
            else {
              defaultDirection = 3;
            }

            if (dist <= 50) {
              nextAction = ACTION_ATTACK;
            }
            else {
              nextAction = ACTION_WALK;
            }
          }
          else {
            wander();
          }

        }

        break;
      case 1:
        // Same as aiMode 0 with wider reaches: melee 45, chase under 70, attack at 55 or less.
        if ((dist <= 45) && ((dy <= 15) || (dx <= 15))) {
          if (dy < dx) {
            if (posX > playerX)
              defaultDirection = 2;
            else
              defaultDirection = 3;
          }
          else
          {
            if (posY > playerY)
              defaultDirection = 0;
            else {
              defaultDirection = 1;
            }
          }

          nextAction = ACTION_ATTACK;
        } else {
          nextAction = ACTION_WALK;
          if (dist < 70) {
            if (dy > dx) {
              if (posY > playerY)
                defaultDirection = 0;
              else
                defaultDirection = 1;
            }
            else if (posX > playerX)
              defaultDirection = 2;
            else {
              defaultDirection = 3;
            }

            if (dist <= 55) {
              nextAction = ACTION_ATTACK;
            } else {
              nextAction = ACTION_WALK;
            }

          }
          else {
            wander();
          }

        }

        break;
      case 2:
        // Ranged stance: within 85 and within 40 on one axis it only turns to the player;
        // nextAction is left as it was except on the call that attacks.
        if ((dist <= 85) && ((dy < 40) || (dx < 40))) {
          if (dy > dx) {
            if (posY > playerY)
              defaultDirection = 0;
            else
              defaultDirection = 1;
          }
          else if (posX > playerX)
            defaultDirection = 2;
          else {
            defaultDirection = 3;
          }
          // The countdown survives calls out of range, so in-range calls run 3, 2, 1, then attack
          // and go back to 3.
          if (--attackCountdown == 0) {
            nextAction = ACTION_ATTACK;  //强制进攻第三次
            attackCountdown = 3;
          }
        }
        else {
          wander();
        }
        break;

      case 3:
        // Counter-attacks only while hurt, facing the reverse of the player's direction, which
        // turns it toward a player facing it; otherwise it wanders.
        if (actionState == ACTION_HURT) {
          byte byte2 = game.world.direction;
          switch (byte2) {
          case 0:
            defaultDirection = 1;
            break;
          case 1:
            defaultDirection = 0;
            break;
          case 2:
            defaultDirection = 3;
            break;
          case 3:
            defaultDirection = 2;
          }

          nextAction = ACTION_ATTACK;
        } else {
          wander();
        }

        break;
      case 4:
        // keeps its distance: faces away from the player
        if (dist > 162) {
          int marker = 0;
          wander();
          break;
        }
        nextAction = ACTION_WALK;
        // Beyond 50 it turns away along the longer axis; at 50 or closer, dx above 3 makes it turn
        // away horizontally, else vertically. These facings are the reverse of the other modes'.
        if (dist > 50) {
          if (dy > dx) {
            if (posY > playerY)
              defaultDirection = 1;
            else
              defaultDirection = 0;
          }
          else if (posX > playerX)
            defaultDirection = 3;
          else {
            defaultDirection = 2;
          }
        }
        else if (dx > 3) {
          if (posX > playerX)
            defaultDirection = 3;
          else
            defaultDirection = 2;
        }
        else if (posY > playerY)
          defaultDirection = 1;
        else {
          defaultDirection = 0;
        }
        break;

      case 5:
        if ((dist <= 40) && ((dy <= 15) || (dx <= 15))) {
          // Facing here comes from tile positions through directionTo rather than pixel distances;
          // effectType 0 makes the attack a melee hit.
          defaultDirection = directionTo(playerCol, playerRow, col, row);
          effectType = 0;
          nextAction = ACTION_ATTACK;
        }
        else {
          nextAction = ACTION_WALK;
          defaultDirection = directionTo(playerCol, playerRow, col, row);
          // Above 60 and up to 80, lined up within 40, it may fire: effectType becomes random(0,
          // 2) and only a result of 1 attacks, through a halo effect. Outside that band wander()
          // is called after the walk is set.
          if ((dist > 60) && (dist <= 80) && ((dy < 40) || (dx < 40))) {
            effectType = GameData.random(0, 2);
            if (effectType == 1) {
              nextAction = ACTION_ATTACK;
            } else {
              nextAction = ACTION_WALK;
            }
          }
          else {
            wander();
          }
        }

        break;
      case 6:
        // Integer half: with maxHealth 100 the enemy stays in normal melee mode at 51 and switches
        // to the patrol route at 50 or below.
        if (health > maxHealth / 2) {
          if ((dist <= 35) && ((dy <= 15) || (dx <= 15))) {
            if (dy > dx) {
              if (posY > playerY)
                defaultDirection = 0;
              else
                defaultDirection = 1;
            }
            else if (posX > playerX)
              defaultDirection = 2;
            else {
              defaultDirection = 3;
            }
            effectType = 0;
            nextAction = ACTION_ATTACK;
          }
          else {
            nextAction = ACTION_WALK;
            if (dist <= 65) {
              if (dy > dx) {
                if (posY > playerY)
                  defaultDirection = 0;
                else
                  defaultDirection = 1;
              }
              else if (posX > playerX)
                defaultDirection = 2;
              else {
                defaultDirection = 3;
              }

              if (dist <= 35) {
                nextAction = ACTION_ATTACK;
              }

            }
            else {
              wander();
            }
          }
        }
        else {
          //狂化: below half health, follows the route in behaviorTable[1]
          if (cooldown == 0) {
            // Each step moves the enemy with setPosition to the row's x and y, sets action, facing
            // and effectType 1, and sets cooldown to the step's duration.
            if (this.patrolIndex < behaviorTable[1].length + 1) {
              effectType = 1;
              nextAction = ((byte)behaviorTable[1][patrolIndex][0]);
              cooldown = behaviorTable[1][patrolIndex][4];
              defaultDirection = ((byte)behaviorTable[1][patrolIndex][3]);
              setPosition(behaviorTable[1][patrolIndex][1], behaviorTable[1][patrolIndex][2]);

              patrolIndex += 1;
            }

          }
          else {
            cooldown -= 1;
            // The wrap happens on a cooldown tick: after step 9 patrolIndex is 10 and cooldown 5,
            // and the next call sees 10 equal to the row length and resets it to 0 before index 10
            // is read.
            if (patrolIndex == behaviorTable[1].length) {
              patrolIndex = 0;
            }
          }

        }

        break;
      case 7:
        // Melee needs dist 35 and alignment within 10; the chase runs within 65 and attacks at 35
        // or less even when not lined up.
        if ((dist <= 35) && ((dy <= 10) || (dx <= 10))) {
          if (dy > dx) {
            if (posY > playerY)
              defaultDirection = 0;
            else
              defaultDirection = 1;
          }
          else if (posX > playerX)
            defaultDirection = 2;
          else {
            defaultDirection = 3;
          }

          // Three of the ten attackActions[0] entries are action 12 and the rest are 5. The argument
          // 10 must match the row length.
          nextAction = attackActions[0][GameData.random(10)];
        } else {
          nextAction = ACTION_WALK;
          if (dist <= 65) {
            if (dy > dx) {
              if (posY > playerY)
                defaultDirection = 0;
              else
                defaultDirection = 1;
            }
            else if (posX > playerX)
              defaultDirection = 2;
            else {
              defaultDirection = 3;
            }

            if (dist <= 35) {
              nextAction = attackActions[0][GameData.random(10)];
            }

          }
          else {
            wander();
          }

        }

        break;
      case 8:
        // Always attacks, keeping the effectType loaded from config[10].
        effectType = effectType;
        nextAction = ACTION_ATTACK;
      }

    }
    catch (Exception ex)
    {
      // Errors are only logged; the enemy keeps whatever nextAction and facing were set before the
      // exception.
      System.out.println(new StringBuffer().append(" enemy Thinking err:").append(ex).toString());
    }
  }

  /**
   * Compares player tile (i, j) with enemy tile (k, l): larger column and smaller row gives 0,
   * larger and larger 1, smaller column and larger row 2, smaller and smaller 3; a shared row or
   * column falls through to 0. Player 5,2 and enemy 3,4 give 0.
   */
  byte directionTo(int i, int j, int k, int l)
  {
    byte byte1 = 0;
    if ((i > k) && (j < l))
      byte1 = 0;
    else if ((i > k) && (j > l))
      byte1 = 1;
    else if ((i < k) && (j < l))
      byte1 = 3;
    else if ((i < k) && (j > l)) {
      byte1 = 2;
    }

    return byte1;
  }

  /**
   * Advances the animation, then acts on actionState: walking and knockback move by offsetX and
   * offsetY, attack states call performAction, and a dead enemy is paid out through die().
   */
  void update()
  {
    super.advanceFrame();

    switch (actionState)
    {
    case ACTION_WALK:
      if (mobile) {
        byte mode = GameCanvas.subState;
        // In sub-state 0 a walking enemy moves even when canPlaceHere fails; in other sub-states a
        // blocked step turns it idle.
        if ((!canPlaceHere()) && (mode != 0)) {
          setAction(ACTION_IDLE);
        } else {
          move(offsetX, offsetY, direction);
        }
      } else {
        setAction(ACTION_IDLE);
      }

      break;
    case ACTION_ATTACK:
    case ACTION_SHOOT:
    case ACTION_AREA_CAST:
      performAction();
      break;
    case ACTION_KNOCKBACK:
      // A blocked knockback zeroes the offsets so later ticks in this state stay put.
      if (!canPlaceHere()) {
        offsetX = 0;
        offsetY = 0;
      } else {
        move(offsetX, offsetY, direction);
      }

      break;

    case ACTION_DEAD:
      // die() resets kind and actionState, so the payout runs once; the cases below do nothing.
      die();
    case ACTION_WALK_ALT: case ACTION_HURT: case ACTION_SKILL: case ACTION_CAST: case ACTION_AREA_SWING:
    case ACTION_COMBO2: case ACTION_COMBO3: } }

  /**
   * Clears the aiMode 6 route state and hides the effect sprite; startState calls it for hit type
   * 0 and any type without an effect.
   */
  void reset() {
    cooldown = 0;
    this.patrolIndex = 0;
    sprite.setActive(false);
  }

  /**
   * Pays out rewards, records boss and quest kills, then zeroes kind. The order matters:
   * switchFlags, triggerEvent and recordEvent all read kind before it is cleared.
   */
  void die()
  {
    // Kind 102 gives no experience, gold or drop; it only clears keyState[1] and calls
    // triggerEvent.
    if (kind != 102)
    {
      // expReward (config[8]) is what is awarded as experience.
      game.world.gainExp(expReward);

      game.world.gold += bonus;
      game.showSpriteFrames(posX, posY, 14, 16, spriteData, animFrames, animIndex[0], GameData.effectImages[2], 1);
      byte mode = GameCanvas.subState;
      if (mode != 0)
      {
        // drop slots start at config[12]
        int k = config.length - 12;
        // Picks one drop slot from config[12] on: with a 16-entry record this is random(4) plus
        // 12; a -1 slot drops nothing.
        k = GameData.random(k);
        k += 12;
        if (config[k] != -1) {
          game.spawnChest(posX, posY, config[k]);
        }

      }

    }

    //需要额外解锁情形。
    if (kind == 102)
    {
      game.keyState[1] = 0;
      game.triggerEvent(kind);
    } else if (kind > 100) {
      // Marks this boss defeated so loadConfig and place skip it on later calls.
      Player.switchFlags[(kind - 101)] = 1;
      game.triggerEvent(kind);
    }

    // Kill counters: taskStates[1] equal to 1 counts kinds 61 and 62, and map 14 counts kinds 62
    // and 69; both feed the shared unlockCount.
    if (game.world.taskStates[1] == 1)
      recordEvent(kind, 0);
    if (GameData.mapId == 14) {
      recordEvent(kind, 1);
    }
    kind = 0;
    actionState = ACTION_IDLE;
  }

  /**
   * Mode 0 counts kinds 61 and 62 only while unlockCount is under 10; mode 1 counts kinds 62 and
   * 69 with no cap; other modes and kinds change nothing.
   */
  void recordEvent(int i, int mode) {
    if (mode == 0) {
      if (unlockCount < 10) {
        switch (i) {
        case 61:
        case 62:
          unlockCount += 1;
        }
      }
    } else {
      if (mode == 1) {
        switch (i) {
        case 62:
        case 69:
          unlockCount += 1;
        }
      }
    }
  }

  /**
   * Zero damage returns before any state change or hit effect. damageMode also becomes the hit
   * type passed to startState.
   */
  void takeDamage(int damage, int damageMode, int waitTime, int hitAction)
  {
    if (damage == 0) {
      return;
    }

    switch (damageMode) {
    case 0:
      break;
    default:
      // Any non-zero mode reads damage as a percent of maxHealth: 25 against maxHealth 80 gives
      // 20, by integer division.
      damage = damage * maxHealth / 100;
    }

    switch (kind)
    {
    case 101:
      // Boss 101 takes its full damage only while idle; in any other state each hit costs a flat
      // 20.
      if (actionState != ACTION_IDLE)
        health -= 20;
      else {
        health -= damage;
      }
      break;
    default:
      health -= damage;
    }

    // Health is clamped at 0 and the dead state is left for update() to finish through die(); the
    // hit effect below still shows.
    if (health <= 0) {
      actionState = ACTION_DEAD; //die
      health = 0;
    } else {
      startState(damageMode, waitTime, hitAction);
    }
    game.showSpriteRegion(0, 0, 0, posX, posY, 0, true, 4);
  }

  /**
   * Enters knockback when action is 14, else hurt, stores hitType in frameCounter and waitTime in
   * waitCounter, and sets up the effect sprite that paint() shows for that hit type.
   */
  void startState(int hitType, int waitTime, int action)
  {
    frameCounter = hitType;
    waitCounter = waitTime;
    if (action == 14)
      actionState = ACTION_KNOCKBACK;
    else {
      actionState = ACTION_HURT;
    }

    // Maps each facing to its reverse (0 and 1, 2 and 3); indexed by the player's direction, which
    // must be 0 to 3.
    byte[] opposite = { 1, 0, 3, 2 };

    // The push is 10 units from GameData.getOffsets, stored in offsetX and offsetY, which update()
    // applies on each knockback tick.
    byte[] knockback = GameData.getOffsets(opposite[game.world.direction], 10, false);

    offsetX = knockback[0];
    offsetY = knockback[1];

    frameIndex = 0;
    switch (frameCounter)
    {
    case 1:
      sprite.setup(posX, posY - 16, 23, 15, GameData.effectRects, fireFrames, fireIndex[0], GameData.effectImages[0], 0);

      break;
    case 2:
      overlaySprite.setup(posX + 5, posY - 16, 28, 14, GameData.effectRects, GameData.effectFrames[3], GameData.effectAnims[2][opposite[game.world.direction]], GameData.effectImages[0], 1);
      sprite.setup(posX, posY - 16, 28, 14, GameData.effectRects, hitboxFrames, hitboxIndex[0], GameData.effectImages[0], 0);

      break;
    case 3:
      game.showSpriteFrames(posX + 5, posY - 5, 14, 16, spriteData, animFrames, animIndex[0], GameData.effectImages[2], 1);
      sprite.setup(posX, posY, 20, 16, GameData.effectRects, effectFrames, effectIndex[0], GameData.effectImages[0], 0);

      break;
    case 4:
      sprite.setup(posX, posY, 20, 16, GameData.effectRects, deathFrames, deathIndex[0], GameData.effectImages[0], 0);
      break;
    case 5:
      sprite.setup(posX, posY, 20, 16, pathData, moveFrames, moveIndex[0], GameData.effectImages[1], 1);

      break;
    default:
      // Hit type 0 and unknown types have no effect: reset() hides the sprite and also clears
      // cooldown and patrolIndex, restarting an aiMode 6 route.
      reset();
    }
  }

  /**
   * Applies the attack once per action: it returns unless frameIndex is 0, the first frame.
   */
  void performAction()
  {
    if (frameIndex != 0) {
      return;
    }
    int i = 0;
    int j = 0;
    int[] hitPoint;
    if (effectType > 0) {
      if (effectType == 4) {
        game.addHaloEffect(effectType, this.spinDirections[spinIndex], posX + 3, posY, 1);

        // Post-increment check: index 7 is used, then spinIndex wraps to 0, so all eight
        // spinDirections entries fire in turn.
        if (spinIndex++ > 6)
          spinIndex = 0;
      }
      else {
        game.addHaloEffect(effectType, direction, posX + 3, posY, 1);
      }


    }
    else
    {
      // computeHitBox gives the point in front of the enemy that is tested against the player
      // below.
      hitPoint = computeHitBox(direction, posX, posY, 35, 20, false);

      i = hitPoint[0];
      j = hitPoint[1];
      switch (this.actionState)
      {
      case ACTION_AREA_CAST:
        if (game.world.overlaps(i, j, 30, 40)) {
          // Area cast hits for 10 percent of the player's missing health: maxHp 200 and hp 120
          // give 10 * 80 / 100 = 8, and a player at full health takes 0.
          game.world.applyDamage(10 * (game.world.maxHp - game.world.hp) / 100);
        }
        break;

      default:
        if (game.world.overlaps(i, j, 35, 40)) {
          game.world.applyDamage(power);
        }
      }
    }
  }

  public boolean canPlaceHere() {
    int i = posX + offsetX;
    int j = posY + offsetY;
    // Tests the spot after this tick's offset: the hero with a 16 by 16 box, the rest with 23 by
    // 32. Unlike checkPlacement it also checks beams but not other enemies.
    if ((game.isHeroClear(i, j, 16, 16)) && (game.findToolAt(i, j, 23, 32, -1) == -1) && (game.isAreaFree(i, j, 23, 32)) && (game.findChestAt(i, j, 23, 32) == -1) && (game.findItemAt(i, j, 23, 32) == -1) && (game.findNpcAt(i, j, 23, 32) == -1) && (game.findBeamAt(i, j, 23, 32) == -1))
    {
      return true;
    }

    return false;
  }

  void paint(Graphics g) {
    int k;
    // With hit types 3 and 4 the hurt enemy's body is not drawn, only the active effect sprite.
    if (((frameCounter == 3) && (actionState == ACTION_HURT)) || ((frameCounter == 4) && (actionState == ACTION_HURT)))
    {
      if (sprite.isActive()) {
        sprite.draw(g);
      }

    }
    else
    {
      if (overlaySprite.isActive()) {
        overlaySprite.draw(g);
      }

      draw(g);
    }

    // The health bar shows only while hurt or knocked back; the clip is reset to the whole screen
    // first so a clip left by sprite drawing does not cut the bar.
    if (((health != -1) && (actionState == ACTION_HURT)) || ((health != -1) && (actionState == ACTION_KNOCKBACK)))
    {
      k = posX - GameData.cameraX;
      int j = posY - GameData.cameraY;
      g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
      drawHealthBar(g, k, j, 24, health, maxHealth);
    }
  }

  /**
   * Outline k pixels wide and 4 tall, placed 5 left of and 25 above the screen position.
   */
  void drawHealthBar(Graphics g, int i, int j, int k, int health, int maxHealth) {
    g.setColor(0);

    g.drawRect(i - 5, j - 25, k, 4);
    g.setColor(16252928);
    // Fill width scales with health: k 24 and health 30 of 60 give 23 * 30 / 60 = 11 pixels;
    // maxHealth must not be 0.
    g.fillRect(i + 1 - 5, j - 24, health * (k - 1) / maxHealth, 3);
  }
}
