/*
 * Base class for on-screen characters. It plays frame animations from tables, moves them in fixed
 * steps, and either runs a byte script or calls the subclass's think() whenever it returns to
 * idle. setAction resets the per-action state: facing from defaultDirection, frame 0, walk offsets
 * and the attack effect sprite. advanceFrame steps through frames and hands over to nextAction at
 * the end of a row, so control cycles advanceFrame, then setAction(ACTION_IDLE), then updateScript
 * or think, then setAction again. draw maps actionState to an animation row and blits each part of
 * the frame from the sheet. Moving the hero (type 0) also drags the shared camera held in
 * GameData.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor {
  
  /**
   * game is kept for the script's message and scene-change calls and for the world data that
   * subclasses query.
   */
  public Actor(int i,GameCanvas game) { this.game = game; type = i;}//npc 1 主角 0 怪物2
  /**
   * move keeps it at the actor's position, and setAction starts it for attacks.
   */
  public Sprite sprite = new Sprite(); // 附着在角色上的特效动画
  public byte actionState; // 动画工作状态
  /**
   * The action codes run from 0 to 15 in this order, so each fits in the low four bits of a script
   * byte (command = byte % 16).
   */
  public static final byte ACTION_STAND = 0;
  public static final byte ACTION_IDLE = ACTION_STAND + 1;
  public static final byte ACTION_STOP = ACTION_IDLE + 1;
  public static final byte ACTION_WALK = ACTION_STOP + 1;
  public static final byte ACTION_WALK_ALT = ACTION_WALK + 1;
  public static final byte ACTION_ATTACK = ACTION_WALK_ALT + 1;
  public static final byte ACTION_HURT = ACTION_ATTACK + 1;
  public static final byte ACTION_DEAD = ACTION_HURT + 1;
  public static final byte ACTION_SKILL = ACTION_DEAD + 1;
  public static final byte ACTION_SHOOT = ACTION_SKILL + 1;
  public static final byte ACTION_CAST = ACTION_SHOOT + 1;
  public static final byte ACTION_AREA_SWING = ACTION_CAST + 1;
  public static final byte ACTION_AREA_CAST = ACTION_AREA_SWING + 1;
  public static final byte ACTION_COMBO2 = ACTION_AREA_CAST + 1;
  public static final byte ACTION_COMBO3 = ACTION_COMBO2 + 1;
  public static final byte ACTION_KNOCKBACK = ACTION_COMBO3 + 1;
  /**
   * Counted down once per advanceFrame call; interruptFlag is cleared on every tick where the
   * timer is already zero.
   */
  byte pauseTimer;
  byte interruptFlag;
  public static final byte KIND_MELEE = 1;
  public static final byte KIND_RANGED = 2;
  public static final byte KIND_MAGIC = 3;
  public static final byte KIND_SUPPORT = 4;
  public static final byte KIND_BOSS = 5;
  int frameCounter;
  public static final byte DIR_UP = 0;
  public static final byte DIR_DOWN = 1;
  public static final byte DIR_LEFT = 2;
  public static final byte DIR_RIGHT = 3;
  /**
   * Walk step in pixels used by wander; setAction writes the same 4 as a literal for walk offsets.
   */
  public final int speed = 4;
  /**
   * Per-tick displacement that setAction sets for walking and zeroes for every other action;
   * subclasses apply it through move.
   */
  public int offsetX;
  public int offsetY;
  /**
   * Map coordinates: draw converts them with GameData.toScreenX/toScreenY and collision checks use
   * them directly.
   */
  protected int posX;//绘制的X
  protected int posY;//绘制的Y
  public byte direction;
  private Image sheet;//图片数据
  /**
   * Four bytes per texture region: x, y, width and height. draw adds 255 to a negative x or y
   * byte.
   */
  private byte[] frameRects;// 贴图帧frame,
  /**
   * Indexed by frame number minus one; each frame is a run of byte triples: region code (its sign
   * is passed to drawRegion), x offset and y offset.
   */
  private byte[][] frameOffsets; //角色帧
  /**
   * Indexed [row from toActionIndex][direction][frameIndex]; entries are 1-based frame numbers,
   * and 0 draws no body parts for that tick.
   */
  private byte[][][] animTable; //动画表
  int frameIndex;  //动画帧索引
  /**
   * setAction resets this to ACTION_IDLE, so a different follow-up must be set after setAction is
   * called.
   */
  public byte nextAction; //动画结束后切换到的动作
  public byte defaultDirection;//默认方向
  public int type;
  /**
   * Picks the hero's effect frame set in setAction; only values 0 and 1 produce an effect.
   */
  static int heroClass;
  /**
   * Shared by all actors and cleared by every setAction call.
   */
  static boolean hitPending; 
  short curCode;
  short curCommand;
  /**
   * Number of extra ticks a hurt or knockback animation holds its first frame before advancing.
   */
  int waitCounter;
  GameCanvas game;
  /**
   * Index into scripts[scriptId]; each executed step, positive or negative, advances it by one.
   */
  public int scriptPos; //npc 脚本指针
  public byte command; //动作数字代码
  byte scriptId;
  // 脚本表：每个字节高位为方向，低位为动作；负数为生成命令
  public static byte[][] scripts;
  public static final short[][] npcTable = { { 21, 3, 3, 0, 55, 218, 0x0, 0x0, 0x0, 0x0, -1, 10 },
      { 22, 3, 3, 0, 85, 218, 0x0, 0x0, 0x0, 8, -1, 11 },
      { 23, 3, 3, 0, 115, 218, 0x0, 0x0, -1, 1, -1, 12 },
      { 24, 3, 3, 0, 145, 218, 0x0, 0x0, -1, 1, -1, 13 },
      { 25, 1, 1, 0, 60, 82, 2, 0x0, -1, 1, -1, 14 },
      { 26, 1, 1, 2, 127, 100, 1, -1, -1, 0, -1, 27 },
      { 27, 1, 1, 0, 100, 120, 1, -1, -1, 0, -1, 28 },
      { 28, 16, 16, 0, 46, 404, 0, -1, 0, 0, -1, 29 },
      { 29, 16, 16, 0, 276, 147, 0, -1, 0, 0, -1, 31 },
      { 30, 6, 6, 1, 142, 100, 1, -1, -1, 88, -1, 32 }
  };
  public static final short[][] eventTable = { 
    { 31, 0, 9, 1, 1, 371, 208, 1, 0, 30, 0, 0, 0, 1, 2, 15 },
    { 32, 0, 9, 1, 3, 100, 244, 80, 5, 30, 0, 0, 0, 1, 2, 16 },
    { 33, 1, 9, 1, 1, 375, 215, 1, 25, 35, 0, 0, 0, 1, 2, 17 },
    { 34, 0, 9, 1, 1, 243, 125, 1, 0, 30, 0, 0, 0, 1, 2, 18 },
    { 35, 1, 9, 1, 0, 40, 82, 200, 100, 30, 0, 0, 0, 1, 2, 19 },
    { 36, 0, 9, 1, 1, 40, 92, 80, 25, 35, 0, 0, 0, 1, 2, 20 },
    { 37, 0x15, 12, 4, 1, 140, 130, 5, 25, 35, 0, 0, 0, 1, 2, 21 },
    { 38, 0, 10, 2, 1, 246, 131, 1, 0, 30, 0, 0, 0, 1, 2, 22 },
    { 39, 0, 10, 2, 1, -20, 180, 1, 0, 0, 1, 0, 0, 0, 0, 23 },
    { 40, 0, 10, 2, 1, 260, 190, 2, 0, 0, 1, 0, 0, 0, 0, 24 },
    { 41, 1, 9, 1, 0, 265, 230, 200, 100, 30, 0, 0, 0, 1, 2, 25 },
    { 42, 0, 9, 1, 1, -20, 230, 80, 25, 35, 0, 0, 0, 1, 2, 26 },
    { 43, 0x15, 12, 4, 2, 150, 130, 5, 25, 35, 0, 0, 0, 1, 2, 30 } }; 
  
   // 动作状态映射到动画表索引，-1 表示不绘制
   public int toActionIndex(byte i) {
    // Some actions share a row: stand, idle and stop use row 0, attack and area swing row 2, cast
    // and area cast row 5. WALK_ALT uses row 9, so the table needs ten rows for it. DEAD and SKILL
    // return -1, which makes draw skip the actor entirely.
    switch (i) {
      case ACTION_STAND:
      case ACTION_IDLE:
      case ACTION_STOP:
        return 0;

      case ACTION_WALK:
        return 1;

      case ACTION_WALK_ALT:
        return 9;

      case ACTION_AREA_SWING:
      case ACTION_ATTACK:
        return 2;

      case ACTION_HURT:
        return 3;

      case ACTION_SHOOT:
        return 4;

      case ACTION_AREA_CAST:
      case ACTION_CAST:
        return 5;

      case ACTION_COMBO2:
        return 6;

      case ACTION_COMBO3:
        return 7;

      case ACTION_KNOCKBACK:
        return 8;

      default:
        return -1;
    }
  }

  // 执行脚本的下一条命令，脚本结束时切换场景
  public void updateScript() {
    // Zeroed first, so a message step leaves no walk displacement behind.
    offsetX = 0;
    offsetY = 0;
    if (scriptPos < scripts[scriptId].length) {
      curCommand = (short) scripts[scriptId][scriptPos];
      if (curCommand >= 0) {
        curCode = (short) scripts[scriptId][scriptPos];
        // Example: byte 53 gives direction 53/16 = 3 (right) and action 53%16 = 5 (ACTION_ATTACK).
        defaultDirection =(byte) (curCode / 16);
        command = (byte) (curCommand % 16);
        // When GameCanvas.heroType is 2, the attack and both combo steps are played as
        // ACTION_SHOOT instead.
        if ((GameCanvas.heroType == 2) &&(command == ACTION_ATTACK || command == ACTION_COMBO2 || command == ACTION_COMBO3)) {
          command = ACTION_SHOOT;
        }
        setAction(command); //更新动画
        scriptPos++; //下一个动作  
      } else {
        // A negative byte switches the game to sub-state 3 and shows message |command|-1, for
        // example -4 shows message 3. It is shown with the direction left by the last positive
        // step.
        game.setSubState((byte) 3);
        command = (byte) curCommand;
        game.showMessage(3, 0, defaultDirection, Math.abs(command) - 1);
        scriptPos++;
      }
    } else {
      // Past the end of the script, the scene table's column 8 for the current world index picks
      // the exit. A positive value returns to the world map; zero or a negative value enters scene
      // |mapId|.
      game.skipCutscene();
      GameData.mapId = GameCanvas.sceneTable[game.world.currentIndex][8];
      if (GameData.mapId > 0) {
        game.changeState(GameCanvas.STATE_WORLD);
      } else {
        game.enterScene(Math.abs(GameData.mapId));
      }
    }
  }

  /**
   * Stores references to the given tables and image, so actors sharing an actor resource share the
   * same arrays.
   */
  public void load(int px, int py, int dir, byte[] frameData, byte[][] actorFrame, byte[][][] animArg, Image image) {
    posX = px;
    posY = py;
    direction = (byte) dir;
    frameRects = frameData;
    frameOffsets = actorFrame;
    animTable = animArg;
    sheet = image;
    frameIndex = 0;
    // Starts in ACTION_IDLE without calling setAction, so no script step or think() runs on load.
    actionState = ACTION_IDLE;
    nextAction = ACTION_IDLE;
  }

  // 移动坐标，主角移动时镜头跟随
  public void move(int dx, int dy, int dir) {
    // Only the attached sprite and, for the hero, the camera follow; dir decides the axis along
    // which the camera re-centres.
    posX += dx;
    posY += dy;
    if (sprite.isActive()) {
      sprite.setPosition(posX, posY);
    }
    if (type == 0) {
      followCamera(dir); //跟随镜头
    }
  }

  public boolean isInBounds(int offsetX, int offsetY) {
    // Tests a 24x32 box against a fixed 208x208 area. Example: with posX 180, offsetX 4 gives 208
    // and stays inside, while offsetX 8 gives 212 and is refused.
    if (posX+offsetX < 0 || posY+offsetY < 0 || posX+offsetX+24 > 208 ||
        posY +offsetY+32 > 208 ) {
      return false;
    } else {
      return true;
    }
  }

  public void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  public int getX() {
    return posX;
  }

  public int getY() {
    return posY;
  }

  public int getDirection() {
    return direction;
  }

  public int getMaxFrame() {
      // Only valid while actionState maps to an animation row; DEAD and SKILL map to -1.
      return animTable[toActionIndex(actionState)][direction].length - 1;
  }

  public void advanceFrame() {
    // A dead actor keeps its current frame indefinitely; only the pause timer below still runs.
    if (actionState != ACTION_DEAD) {
      switch (actionState) {
        case ACTION_STOP:
          // A stop lasts a single tick regardless of its frame count, then returns to idle.
          setAction(ACTION_IDLE);
          break;
        case ACTION_HURT:
        case ACTION_KNOCKBACK:
          // 等待计数归零后才继续播放
          if (waitCounter == 0) {
            // Example: with waitCounter 3, the counter drops to 0 over three ticks and the fourth
            // tick shows frame 1; from then on frames advance one per tick.
            if (frameIndex < animTable[toActionIndex(actionState)][direction].length - 1) {
              frameIndex++;
              break;
            }
            setAction(nextAction);
            break;
          }
          waitCounter--;
          break;
        default:
          if (frameIndex < animTable[toActionIndex(actionState)][direction].length - 1) {
            frameIndex++;
          } else {
            // Reaching the last frame hands over to nextAction, which setAction resets to
            // ACTION_IDLE, so a finished animation normally leads to the next script step or
            // think().
            setAction(nextAction);
          }
          break;
      }
    }
    // Runs even for a dead actor, since it sits outside the ACTION_DEAD check.
    if (pauseTimer != 0) {
      pauseTimer--;
    } else {
      interruptFlag = 0;
    }
  }

  public final boolean overlaps(int x, int y, int width, int height) {
    // Uses a fixed 16x16 actor box with inclusive edges, so boxes that only touch count as
    // overlapping; for example, an actor at x 0 overlaps a box starting at x 16.
    if (getY() + 16 >= y && getY() <= y + height && getX() + 16 >= x && getX() <= x + width) {
      return true;
    } else {
      return false;
    }
  }

  public void setAction(byte i) {
    actionState = i;
    // Facing is re-taken from defaultDirection on every action change, so scripts and wander turn
    // the actor by setting defaultDirection first.
    direction = defaultDirection;
    nextAction = ACTION_IDLE;
    frameIndex = 0;
    offsetX = 0;
    offsetY = 0;
    hitPending = false;
    switch (actionState) {
      case ACTION_IDLE:
        // Returning to idle pulls the next step: from the script in sub-state 0, otherwise from
        // the subclass's think().
        if (GameCanvas.subState == 0) {
          updateScript();
          break;
        }
        think();
        break;
      case ACTION_WALK:
      case ACTION_WALK_ALT:
        // 按方向设置每帧位移
        switch (direction) {
          case DIR_UP:
            offsetY = -4;
            break;
          case DIR_DOWN:
            offsetY = 4;
            break;
          case DIR_LEFT:
            offsetX = -4;
            break;
          case DIR_RIGHT:
            offsetX = 4;
            break;
          default:
            break;
        }
        break;
      // Only ATTACK and COMBO3 start an effect sprite; COMBO2 and the other attack actions do not.
      case ACTION_ATTACK:
      case ACTION_COMBO3:
        // 按角色类型启动特效动画
        switch (type) {
          case 0:
            // The hero gets an effect only as class 0 or 1, using row 0 for the attack and row 1 for
            // combo hit 3.
            switch (heroClass) {
              case 0:
              case 1:
                {
                  int row = actionState == ACTION_ATTACK ? 0 : 1;
                  sprite.setup(posX, posY, 20, 30, GameData.effectRects, GameData.effectFrames[heroClass], GameData.effectAnims[row][direction], GameData.effectImages[0], 1);
                  break;
                }
              default:
                break;
            }
            break;
          case 2:
            sprite.setup(posX, posY, 16, 16, GameData.effectRects, GameData.effectFrames[2], GameData.effectAnims[2][direction], GameData.effectImages[1], 1);
            break;
          case 3:
            sprite.setup(posX, posY, 16, 16, GameData.effectRects, GameData.effectFrames[2], GameData.effectAnims[2][direction], GameData.effectImages[1], 1);
            break;
          case 4:
            sprite.setup(posX, posY, 16, 16, GameData.effectRects, GameData.effectFrames[3], GameData.effectAnims[3][direction], GameData.effectImages[2], 1);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  protected abstract void think();

  public void draw(Graphics g) {
    // These locals shadow the walk-offset fields; offsetX here holds the texture region's x.
    int k = 0, offsetX = 0, offsetY = 0;
    try {
      if (toActionIndex(actionState) == -1) {
        return;
      }
      // 上下方向时特效画在角色之前
      if (direction == DIR_UP || direction == DIR_DOWN) {
        if (sprite.isActive()) {
          sprite.draw(g);
        }
      }
      // Subtracting one turns the 1-based table entry into a frameOffsets index; an entry of 0
      // becomes -1 and skips the body, while the effect sprite is still drawn.
      int frame = (animTable[toActionIndex(actionState)][direction])[frameIndex] - 1;
      if (frame >= 0) { 
        for (int part = 0; part < frameOffsets[frame].length / 3; part++) {
          // 每个部件三个字节：贴图编号(含翻转), x偏移, y偏移
          int base = part * 3;
          if (frameOffsets[frame][base] != 0) {
            // Region start is (|code| - 1) * 4; for example, code -3 reads bytes 8 to 11. The sign
            // stays in the value passed to drawRegion.
            int rect = ((int) Math.abs(frameOffsets[frame][base]) - 1 << 2);
            // Example: a stored x byte of -56 becomes 199.
            if(frameRects[rect] < 0){
              k = frameRects[rect]+255;
            }else{
              k = frameRects[rect];
            }
            if(frameRects[rect+1]<0){
                offsetX = frameRects[rect+1]+255;
              }else{
                offsetX = frameRects[rect+1];
              }
            try{
            // Part offsets are measured from (posX + 8, posY + 16) in map coordinates before
            // conversion to the screen.
            GameData.drawRegion(g, k, offsetX, frameRects[rect + 2], frameRects[rect + 3],
          GameData.toScreenX(posX + 8+frameOffsets[frame][base + 1]),
          GameData.toScreenY(posY + 16 + frameOffsets[frame][base + 2]),
          frameOffsets[frame][base], sheet);  
            }catch(Exception e){
                System.out.println("11111111111111111111");
            }
          }
        }
      }
      // 左右方向时特效画在角色之后
      if (direction == DIR_LEFT || direction == DIR_RIGHT) {
        if (sprite.isActive()) {
          sprite.draw(g);
        }
      }
    } catch (Exception e) {
      System.out.println("draw actor error:" + e + ",,action_id(action_state)  ==" + toActionIndex(actionState) + "  type:" + type);
    }
  }

  // 镜头跟随，每次最多移动 2 像素，距离不超过 8 时直接对齐
  private void followCamera(int i) {
    // The camera moves at most 2 pixels per call and snaps to its target once within 8 pixels.
    int step = 2;
    // Map size in pixels assumes 16-pixel tiles, with collisionMap indexed by row, then column.
    int mapWidth = GameData.collisionMap[0].length * 16;
    int mapHeight = GameData.collisionMap.length * 16;
    int targetX = 0;
    int targetY = 0;
    // Up or down re-centres only the vertical axis and left or right only the horizontal one; the
    // other axis keeps the current camera value as its target.
    switch (i) {
      default:
        break;

      case 0:
      case 1:
        targetY = posY - GameData.viewHeight / 2;
        targetX = GameData.cameraX;
        break;

      case 2:
      case 3:
        targetX = posX - GameData.viewWidth / 2;
        targetY = GameData.cameraY;
        break;
    }
    // Clamps the target so the view stays within the map, measured as map size minus view size.
    if (targetX < 0) {
      targetX = 0;
    } else if (targetX > mapWidth - GameData.viewWidth) {
      targetX = mapWidth - GameData.viewWidth;
    }
    if (targetY < 0) {
      targetY = 0;
    } else if (targetY > mapHeight - GameData.viewHeight)
     {
      targetY = mapHeight - GameData.viewHeight;
    }
    // Example: with cameraX 100 and a target of 120, the gap of 20 moves the camera to 102. Once
    // the camera reaches 112 the gap is 8, so it snaps to 120.
    if (Math.abs(GameData.cameraX - targetX) > 8) {
      if (GameData.cameraX > targetX) {
        GameData.cameraX -= step;
      } else if (GameData.cameraX < targetX) {
        GameData.cameraX += step;
      }
    } else {
      GameData.cameraX = (short) targetX;
    }
    if (Math.abs(GameData.cameraY - targetY) > 8) {
      if (GameData.cameraY > targetY) {
        GameData.cameraY -= step;
      } else if (GameData.cameraY < targetY) {
        GameData.cameraY += step;
      }
    } else {
      GameData.cameraY = (short) targetY;
    }
  }

  /**
   * Returns {x, y, width, height}; f mirrors the box to the other side of the position. The fO and
   * frameOffsets parameters shadow the field. An unknown dir returns all zeros. Example: dir 2,
   * posX 100, fO 20, f false gives x 80 and size 21x35.
   */
  public int[] computeHitBox(int dir, int posX, int posY, int fO, int frameOffsets, boolean f) {
    int hitBox[] = new int[4];
    switch (dir) {
      default:
        break;

      case 0: // '\0'
        if (f) {
          hitBox[1] = posY + frameOffsets;
        } else {
          hitBox[1] = posY - frameOffsets;
        }
        hitBox[0] = posX - 8;
        hitBox[2] = fO;
        hitBox[3] = 2 * frameOffsets;
        break;

      case 1: // '\001'
        if (f) {
          hitBox[1] = posY - frameOffsets;
        } else {
          hitBox[1] = posY + frameOffsets;
        }
        hitBox[0] = posX;
        hitBox[2] = 35;
        hitBox[3] = 21;
        break;

      case 2: // '\002'
        if (f) {
          hitBox[0] = posX + fO;
        } else {
          hitBox[0] = posX - fO;
        }
        hitBox[1] = posY;
        hitBox[2] = 21;
        hitBox[3] = 35;
        break;

      case 3: // '\003'
        if (f) {
          hitBox[0] = posX - fO;
        } else {
          hitBox[0] = posX + fO;
        }
        hitBox[1] = posY;
        hitBox[2] = 21;
        hitBox[3] = 35;
        break;
    }
    return hitBox;
  }

  // 随机游走：约四分之一的几率换方向并开始移动
  void wander() {
    // No wandering happens during scripted sub-state 0 or message sub-state 3.
    if (GameCanvas.subState == 3 || GameCanvas.subState == 0) {
      return;
    }
    int roll = GameData.random(0, 20);
    byte newDir = -1;
    int dx = 0;
    int dy = 0;
    if (roll >= 15) {
      // dx and dy probe one step ahead in the current direction, only to decide whether the turn
      // must avoid that direction.
      switch (direction) {
        default:
          break;
        case 0: // '\0'
          dy = -speed;
          break;
        case 1: // '\001' 
          dy = speed;
          break;

        case 2: // '\002'
          dx = -speed;
          break;

        case 3: // '\003'
          dx = speed;
          break;
      }
      // Inside the bounds any of the four directions can be drawn, including the current one.
      // Outside, the loop redraws until the result differs from the current facing.
      if (isInBounds(dx, dy)) {
        defaultDirection = (byte) GameData.random(0, 3);
      } else { // 出界时换一个不同的方向
        while (newDir == getDirection() || newDir == -1) {
          newDir = (byte) GameData.random(0, 3);
        }
        defaultDirection = newDir;
      }
      // setAction copies defaultDirection into direction and sets the walk offsets; the subclass's
      // update then applies the movement.
      setAction(ACTION_WALK);
    }
  }
}
