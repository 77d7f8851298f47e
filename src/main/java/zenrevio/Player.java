/*
 * Runs the hero: it holds the stats, gold, bag, equipment and story flags, turns key presses into
 * a queued action and direction, and carries out that action on each tick. onKeyPressed only sets
 * nextAction, defaultDirection and attackAction. update then runs checkTriggers, acts on
 * actionState at fixed animation frames through interact or interactAtPosition, and finally
 * advances the frame through Actor. interactAtPosition decides what the tile ahead means (talk,
 * pick up, change scene, open a chest or step) and leaves the reaction to GameCanvas. loadPlayer
 * reads equipment[0], which resetStats fills for a new game, and the static switchFlags is shared
 * by every instance.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;

public class Player extends Actor
{
    /**
     * Owning canvas; every hit test, scene change, message and reward display goes through it.
     */
    GameCanvas game;
    /**
     * Ticks spent walking since the last non-direction key. update reloads the probe offset only
     * once this reaches 2.
     */
    int stepCount;
    int spare;
    int tilesetId = 32;
    int prevState;
    /**
     * Changed by addGold, by spendGold and by type-0 chest rewards.
     */
    int gold;
    /**
     * Zeroed on every level up, so it counts progress toward expToNext only, not a lifetime total.
     */
    int exp;

    String name;
    int level;
    /**
     * Starts at 100 in resetStats and is recomputed by gainExp after each level, e.g. 340 on
     * reaching level 2.
     */
    int expToNext;
    int defense;
    int hp;
    int maxHp;
    /**
     * Kept equal to maxHp by resetStats and gainExp.
     */
    int baseMaxHp;
    int mp;
    int maxMp;
    int baseMaxMp;
    /**
     * The base value from loadPlayer plus the weapon's column 6. gainExp raises it further on each
     * level.
     */
    int attack;

    /**
     * Which action key 5 starts: ACTION_SHOOT or ACTION_CAST are started directly, and any other
     * value runs the melee chain picked by interruptFlag.
     */
    int attackAction;

    /**
     * Set by gainExp. paintLevelUp clears it after 30 frames and restoreState clears it on load.
     */
    boolean levelUpFlash;

    /**
     * Counts paintLevelUp calls while levelUpFlash is set. Text is drawn only on multiples of 4
     * below 30.
     */
    int flashTimer;
    /** 技能 */
    byte[] equipment = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /** 物品栏：每行为物品编号及其属性，-1 表示空位 */
    int[][] bag = new int[20][6];

    /**
     * One byte per task, 17 entries.
     */
    byte[] taskStates = new byte[17];

    /** 开关表 */
    static byte[] switchFlags = new byte[3];

    /**
     * getSkillDamage reads only even indices (index × 2), e.g. index 1 reads entry 2, which is 20.
     */
    byte[] skillBonus = {15, 8, 20, 25, 35, 40, 20, 10, 25, 30, 40, 50, 5, 10, 10, 20, 15, 30};
    /** 已播放过的剧情 */
    byte[] visited = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Row of GameCanvas.sceneTable picked by enterScene from a non-positive scene id. triggerEvent
     * reads it later for the map id.
     */
    int currentIndex;

    /** 反方向数组 */
    byte[] reverseDir = {1, 0, 3, 2};

    /**
     * Two rows of four values that initBag copies into bag rows 0 and 1. Column 0 is the item id,
     * so both rows count as occupied.
     */
    byte[][] startItems = {{0, 1, 3, 0}, {1, 2, 4, 1}};

    /** 踩到陷阱后所要减掉的数值 */
    byte[] hitDamage = {50, 20};

    static final byte DEFAULT_FLAG = 0;

    /**
     * Passed with frameOffsets2 and frameSequence[0] to sprite.setup in gainExp for the level-up
     * effect.
     */
    private final byte[] framePattern = {0, 0, 35, 33, 35, 0, 31, 28, 66, 0, 22, 25, 88, 0, 6, 6, 94, 0, 20, 24, 114, 0, 35, 35,
            -106, 0, 36, 37};
    private final byte[][] frameOffsets2 = {{1, -18, -33}, {2, -17, -32}, {3, -11, -30}, {4, -3, -20}, {5, -11, -29},
            {6, -19, -35}, {7, -18, -36}};
    /**
     * Plays each of frames 1 to 7 for two steps.
     */
    private final byte[][] frameSequence = {{1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7}};

    static final String[] questTexts = {"\u5bfb\u627e\u6d77\u4f26", "\u9a71\u6563\u9ab7\u9ac5\u58eb\u5175",
            "\u524d\u5f80\u739b\u73d0\u4e3b\u57ce\u9001\u4fe1", "\u8fdb\u5165\u796d\u7940\u795e\u6bbf",
            "\u8bf7\u6559\u6267\u4e8b", "\u6bd2\u6db2\u7cbe\u534e", "\u9a71\u9b54\u4e4b\u6cb9",
            "\u9644\u9b54\u6c34\u6676", "\u524d\u5f80\u7687\u5bab", "\u9999\u69ad\u4e1b\u6797",
            "\u62a5\u544a\u56fd\u738b", "\u63a2\u7d22\u9999\u69ad\u5bab\u6bbf", "\u8bf7\u6559\u8428\u5229",
            "\u51dd\u8840\u739b\u7459", "\u6d88\u9664\u7ea2\u8272\u6c34\u6676", "\u5bfb\u627e\u4f20\u9001\u9635",
            "\u524d\u5f80\u6d77\u4f26\u5bb6", "\u8fdb\u5165\u98ce\u4e4b\u8c371\u573a\u666f",
            "\u6d88\u706d10\u4e2a\u9ab7\u9ac5\u58eb\u5175", "\u4e0e\u739b\u73d0\u57ce\u56fd\u738b\u5bf9\u8bdd",
            "\u8fdb\u5165\u796d\u7940\u795e\u6bbf\u6700\u540e\u4e00\u4e2a\u573a\u666f",
            "\u4e0e\u6267\u4e8b\u5927\u4eba\u5bf9\u8bdd", "\u6536\u96c65\u4e2a\u6bd2\u6db2\u7cbe\u534e",
            "\u4e0e\u836f\u5242\u5e97\u7684\u8428\u5229\u5bf9\u8bdd", "\u8c03\u67e5\u9644\u9b54\u6c34\u6676",
            "\u4e0e\u7687\u5bab\u524d\u7684\u4f8d\u536b\u5bf9\u8bdd", "\u524d\u5f80\u9999\u69ad\u4e1b\u6797",
            "\u4e0e\u739b\u73d0\u56fd\u738b\u5bf9\u8bdd", "\u8fdb\u5165\u9999\u69ad\u5bab\u6bbf",
            "\u4e0e\u8428\u5229\u5bf9\u8bdd", "\u6536\u96c65\u4e2a\u51dd\u8840\u739b\u7459",
            "\u8c03\u67e5\u7ea2\u8272\u6c34\u6676", "\u8fdb\u5165\u6700\u540e\u4e00\u4e2a\u573a\u666f",
            "\u4e0e\u6d77\u4f26\u7684\u5988\u5988\u5bf9\u8bdd",
            "\u53bb\u57ce\u9547\u5916\u9762\u7684\u98ce\u4e4b\u8c37\u627e\u627e\u770b",
            "\u98ce\u4e4b\u8c37\u4e2d\u5f98\u5f8a\u5927\u91cf\u9ab7\u9ac5\u58eb\u5175",
            "\u7a7f\u8fc7\u98ce\u4e4b\u8c37\u5c31\u53ef\u4ee5\u5230\u8fbe\u739b\u73d0\u57ce\uff0c\u4f60\u53ef\u4ee5\u5728\u57ce\u5821\u7684\u738b\u5ea7\u4e0a\u627e\u5230\u56fd\u738b\u3002",
            "\u53bb\u795e\u6bbf\u7684\u5c3d\u5934\u770b\u770b\u80fd\u627e\u5230\u4ec0\u4e48",
            "\u57ce\u4e2d\u7684\u4f20\u9001\u9635\u53ef\u4ee5\u8ba9\u4f60\u76f4\u63a5\u8fd4\u56de\u98ce\u6797\u5c0f\u9547",
            "\u739b\u73d0\u57ce\u7684\u8d44\u6599\u5e93\u91cc\u6709\u901a\u5f80\u5730\u4e0b\u76d1\u72f1\u7684\u5165\u53e3\uff0c\u76d1\u72f1\u91cc\u6709\u5f88\u591a\u5267\u6bd2\u8759\u8760\u3002",
            "\u524d\u5f80\u836f\u5242\u5e97\u4e0e\u8428\u5229\u5bf9\u8bdd",
            "\u8c03\u67e5\u5730\u4e0b\u76d1\u72f1\u91cc\u7684\u9644\u9b54\u6c34\u6676",
            "\u7687\u5bab\u5c31\u5728\u57ce\u9547\u7684\u5317\u65b9",
            "\u9999\u69ad\u57ce\u4e1c\u8fb9\u7684\u51fa\u53e3\u901a\u5f80\u9999\u69ad\u4e1b\u6797",
            "\u9999\u69ad\u57ce\u7684\u4f20\u9001\u9635\u5728\u57ce\u9547\u7684\u897f\u5357\u89d2",
            "\u5c3d\u5feb\u524d\u5f80\u9999\u69ad\u5bab\u6bbf\uff01",
            "\u53ef\u4ee5\u5229\u7528\u4f20\u9001\u95e8\u8fd4\u56de\u98ce\u6797\u5c0f\u9547",
            "\u9999\u69ad\u5bab\u6bbf\u4e2d\u7684\u706b\u7130\u516c\u7235\u6301\u6709\u8fd9\u79cd\u7269\u54c1",
            "\u7ea2\u8272\u6c34\u6676\u5728\u9999\u69ad\u57ce\u5821\u7684\u6700\u540e\u4e00\u4e2a\u623f\u95f4\u91cc",
            "\u8fd9\u91cc\u7684\u654c\u4eba\u5f88\u5f3a\uff0c\u5efa\u8bae\u591a\u5e26\u4e9b\u56de\u590d\u7269\u54c1\u3002",
            "\u6d77\u4f26\u5bb6\u5c31\u5728\u5170\u65af\u5bb6\u7684\u65c1\u8fb9",
            "\u5de6\u8f6f\u952e\u5f39\u51fa\u83dc\u5355", "*\u952e\u4f7f\u7528\u9b54\u6cd5",
            "0\u952e\u5f39\u51fa\u5c0f\u5730\u56fe",
            "\u52a0\u6cb9\u554a\uff0c\u65b0\u6311\u6218\u7b49\u5f85\u7740\u4f60\u3002"};
    static final String[] classTexts = {"\u6218\u58eb", "\u53cc\u624b\u5251", "\u708e\u9b54\u5203", "\u77f3\u4e2d\u5251",
            "\u661f\u5149\u65a9",
            "\u653b\u9632\u4e00\u4f53\u7684\u804c\u4e1a\uff0c\u5404\u9879\u80fd\u529b\u5341\u5206\u5e73\u8861\uff0c\u653b\u51fb\u901f\u5ea6\u66f4\u662f\u4e00\u6d41\u3002",
            "\u6e38\u4fa0", "\u77db", "\u6708\u795e\u67aa", "\u51b0\u971c\u523a", "\u7206\u88c2\u67aa",
            "\u62e5\u6709\u6700\u9ad8\u7684\u6740\u4f24\u529b\uff0c\u653b\u51fb\u8303\u56f4\u4e5f\u5f88\u5927\uff0c\u552f\u4e00\u7f3a\u70b9\u662f\u653b\u51fb\u901f\u5ea6\u7a0d\u6162\u3002",
            "\u5c04\u624b", "\u5f13", "\u70c8\u706b\u7bad", "\u591a\u91cd\u7bad", "\u5149\u4e4b\u7bad",
            "\u8d85\u8fdc\u7684\u653b\u51fb\u8303\u56f4\u53ef\u4ee5\u4ee4\u5927\u90e8\u5206\u654c\u4eba\u90fd\u65e0\u6cd5\u8fd1\u8eab\uff0c\u53ea\u662f\u653b\u51fb\u529b\u7a0d\u4f4e\u3002"};
    public static final short[] rectTable = {0, 5, 24, 30, 49, 3, 20, 32, 24, 4, 25, 31, 69, 0, 22, 35, 121, 3, 31, 32, 91, 4,
            30, 31, 152, 5, 25, 30, 199, 3, 24, 32, 177, 4, 22, 31};
    public static final short[] pointTable = {74, 103, 78, 102, 75, 103, 81, 102, 80, 103, 30, 149, 35, 148, 37, 145, 33, 148,
            40, 149, 122, 149, 123, 148, 117, 149, 118, 148, 122, 150};

    /**
     * Rows 0 and 1 of the 20×6 bag table are skipped here because initBag overwrites
     * them straight after. Rows 2 to 19 get -1 in every column, and -1 in column 0 is what
     * addItem and removeItem treat as an empty slot.
     */
    public Player(GameCanvas canvas) {

        // Actor takes type 0 and the canvas.
        super(0, canvas);
        game = canvas;
        for(int i=2;i< bag.length;i++){
            for(int j=0;j< bag[i].length;j++){
                bag[i][j]=-1;
            }
        }
        // Runs after the clearing loop so rows 0 and 1 end up with the starting items instead of
        // -1.
        this.initBag();
    }

    /**
     * Copies the four columns of each startItems row into bag rows 0 and 1. Columns 4
     * and 5 of those rows keep their default 0.
     */
    void initBag(){
        for(int i=0;i<this.startItems.length;i++){
            for(int j=0;j< this.startItems[i].length;j++){
                bag[i][j]=this.startItems[i][j];
            }
        }
    }

    /**
     * Stats are applied even if the animation load throws, because that exception is caught and
     * only printed. Attack is the base value plus column 6 of the item in equipment[0], so
     * equipment[0] must already hold a valid item id.
     */
    public void loadPlayer(String playerName, int x, int y, int dir, int playerLevel, int playerHp, int baseAttack, int playerDefense, int extra1, int extra2, int extra3, int playerMp, int playerGold) {
        // The same action index selects both the rectangle row in Enemy.frameRects and the frame
        // row in GameData.actorFrames.
        int actionIndex = this.toActionIndex((byte)1);

        try{
            byte[] actions = Enemy.frameRects[actionIndex];
            byte[][] frames = GameData.actorFrames[actionIndex];
            byte[][][][] heroAnims = GameData.heroAnims;
            // heroType picks which class's body animation set is used, drawn from image sheet 0.
            this.load(x, y, dir, actions, frames, heroAnims[GameCanvas.heroType], GameData.images[0]);
        }catch (Exception e){
            System.out.println("222222222222222");
        }

        this.name = playerName;

        this.level = playerLevel;
        this.hp = playerHp;
        this.maxHp = this.maxHp;
        this.baseMaxHp = this.baseMaxHp;
        this.defense = playerDefense;
        this.mp = playerMp;
        this.maxMp = this.maxMp;
        this.baseMaxMp = this.baseMaxMp;
        this.gold = playerGold;
        this.attack = baseAttack + GameData.itemTable[GameData.findItemIndex(this.equipment[0])][6];
        // The level-up effect sprite starts hidden. gainExp switches it on.
        this.sprite.setActive(false);
        this.waitCounter = 0;
        // The starting facing is stored as the queued direction, so the first tick keeps the
        // loaded direction.
        this.defaultDirection = (byte)dir;
    }

    /**
     * Sets new-game stats: level-1 thresholds, 500 HP and 50 MP, plus the class's starting item in
     * equipment[0].
     */
    void resetStats() {
        this.exp = 0;
        this.expToNext = 100;
        this.maxHp = 500;
        this.baseMaxHp = 500;
        this.maxMp =50;
        this.baseMaxMp = 50;
        // 按职业决定初始技能
        byte base = (byte)(20 + GameCanvas.heroType * 4);
        // Slot 0 gets 40 + 4 × heroType, e.g. class 0 → 40, class 1 → 44, class 2 → 48.
        this.equipment[0] = (byte)(base + 20);
        // Must follow the equipment assignment so the class attack matches the new hero.
        this.initAttackAction();
    }

    /**
     * Rebuilds after a load what the record does not hold: the attack of the class (initAttackAction),
     * with no level-up text left over from the last game.
     */
    void restoreState() {
        this.initAttackAction();
        this.levelUpFlash = false;
    }

    /**
     * Class 2 starts with attackAction 9, which makes key 5 start action 9. Every other class gets 5,
     * a melee swing.
     */
    void initAttackAction() {
        if(GameCanvas.heroType == 2) {
            this.attackAction = ACTION_SHOOT;
        } else {
            this.attackAction = ACTION_ATTACK;
        }
    }

    /**
     * Called by update on fixed frames of the attack and cast states. Returns true only when a
     * melee swing lands (hitEnemies returns 1), which lets update open the combo window.
     */
    boolean interact() {
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;

        // Column 1 minus 1 equal to 2 (column value 3) marks a ranged weapon. For one, the method
        // only switches to shooting and charges the cast cost, with no hit box tests.
        if(GameData.itemTable[GameData.findItemIndex(this.equipment[0])][1] - 1 == 2) {
            this.attackAction = ACTION_SHOOT;
            if(this.actionState == ACTION_CAST) {
                // 施法消耗魔法
                if(GameCanvas.subState != 0) {
                    // The cost is a percentage of maxMp from item column 9, truncated. E.g. maxMp
                    // 50 and cost 20 gives 10. Nothing is deducted while subState is 0.
                    this.mp -= this.maxMp * GameData.itemTable[GameData.findItemIndex(this.equipment[0])][9] / 100;
                }
            }
        } else {
            int areaX = 0;
            int areaY = 0;
            int areaW = 35; // 攻击范围宽
            int areaH = 21; // 攻击范围高
            // Facing is captured once so the forward probes below use the same direction even if
            // it changes mid-call.
            int facing = this.getDirection();
            switch(this.actionState) {
                case ACTION_ATTACK:
                case ACTION_COMBO2:
                case ACTION_COMBO3:
                    {
                        // Front box of 25 by 27 from computeHitBox for the three melee swings. The
                        // other states keep the 35 by 21 default or the area box.
                        int[] box = this.computeHitBox(facing, this.posX, this.posY, 25, 27, false);
                        areaX = box[0];
                        areaY = box[1];
                        areaW = box[2];
                        areaH = box[3];
                        break;
                    }
                case ACTION_AREA_SWING:
                case ACTION_AREA_CAST:
                    // 范围攻击
                    areaX = this.posX - 64;
                    // Box for both area states: a 208 by 208 square starting 64 pixels left of and
                    // 65 above the hero's position.
                    areaY = this.posY - 48 - 17;
                    areaW = 208;
                    areaH = 208;
                    break;
                default:
                    break;
            }
            switch(this.actionState) {
                case ACTION_ATTACK:
                case ACTION_COMBO2:
                case ACTION_COMBO3:
                    {
                        // Damage is the plain attack stat. A hit refills 1 MP, up to maxMp, and
                        // reports success.
                        int damage = getAttack();
                        if(this.game.hitEnemies(areaX, areaY, areaW, areaH, damage, 0, 0, this.actionState) == 1) {
                            // 命中时回复魔法
                            if(this.mp < this.maxMp) {
                                ++this.mp;
                            }
                            return true;
                        }
                        // On a miss, two probes with damage 0 only detect enemies: one 41 pixels
                        // ahead, then one behind. If only the rear one finds something,
                        // defaultDirection becomes the reverse, e.g. facing 2 becomes 3, so the
                        // next swing turns around.
                        int facingNow = this.getDirection();
                        int[] box = this.computeHitBox(facing, this.posX, this.posY, 41, 35, false);
                        int frontX = box[0];
                        int frontY = box[1];
                        // Reuses the width and height of the first melee box for the detection
                        // probes.
                        if(this.game.hitEnemies(frontX, frontY, areaW, areaH, 0, 0, 0, 0) == 1) {
                            break;
                        }
                        int[] backBox = this.computeHitBox(facingNow, this.posX, this.posY, 25, 35, true);
                        int backX = backBox[0];
                        int backY = backBox[1];
                        if(this.game.hitEnemies(backX, backY, areaW, areaH, 0, 0, 0, 0) == 1) {
                            this.defaultDirection = this.reverseDir[facing];
                        }
                        break;
                    }
                case ACTION_CAST:
                    if(GameCanvas.subState != 0) {
                        this.mp -= this.maxMp * GameData.itemTable[GameData.findItemIndex(this.equipment[0])][9] / 100;
                    }
                    break;
                case ACTION_AREA_SWING:
                    {
                        // Area swing damage is attack + level + skillBonus[2], e.g. attack 40 at
                        // level 3 gives 63.
                        int skillDamage = this.getSkillDamage(1);
                        this.game.hitEnemies(areaX, areaY, areaW, areaH, skillDamage, 0, 0, 0);
                        break;
                    }
                case ACTION_AREA_CAST:
                    // spare1 to spare3 are all 0, so this area call passes zero damage.
                    this.game.hitEnemies(areaX, areaY, areaW, areaH, spare1, spare2, spare3, 0);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Death leads to cutscene 6.
     */
    void gameOver() { this.game.startCutscene((byte)6); }

    /**
     * Trap damage is reduced by world.defense percent, truncated. E.g. hitDamage[0] = 50
     * with 20% reduction gives 40.
     */
    public void takeHit(int index) { this.applyDamage(hitDamage[index] * (100 - this.game.world.defense) / 100); }

    /**
     * Each tick, tests a 16 by 16 box at the probe point against every active entry of itemSlots2
     * (kind -1 is skipped). Hazards hurt only on one frame of their animation: kind 0 on frame 4
     * with hitDamage[0], kinds 2 and 6 on frame 0, and kinds 5 and 7 on frame 2 with hitDamage[1].
     * Damage repeats on every tick in which the overlap and the frame both hold.
     */
    public void checkTriggers() {
        for(int index = 0; index < GameCanvas.itemSlots2.length; ++index) {
            if(GameCanvas.itemSlots2[index].kind != -1 && GameCanvas.itemSlots2[index].overlaps(this.posX + this.offsetX, this.posY + this.offsetY, 16, 16)) {
                switch(GameCanvas.itemSlots2[index].kind) {
                    case 0:
                        if(GameCanvas.itemSlots2[index].getFrameIndex() == 4) {
                            this.takeHit(0);
                        }
                        break;
                    case 2:
                    case 6:
                        if(GameCanvas.itemSlots2[index].getFrameIndex() == 0) {
                            this.takeHit(1);
                        }
                        break;
                    case 5:
                    case 7:
                        if(GameCanvas.itemSlots2[index].getFrameIndex() == 2) {
                            this.takeHit(1);
                        }
                        break;
                    // Kind 8 carries the hero by its own dx and dy while its moving flag is set.
                    case 8:
                        // 传送
                        switch(this.actionState) {
                            case ACTION_IDLE:
                                // When idle, the carrier's step is added to the current probe
                                // offset.
                                if(GameCanvas.itemSlots2[index].moving) {
                                    this.move(GameCanvas.itemSlots2[index].dx + this.offsetX, GameCanvas.itemSlots2[index].dy + this.offsetY, GameCanvas.itemSlots2[index].moveDirection);
                                }
                                break;
                            case ACTION_WALK:
                                // While walking, the probe offset is added to the destination only
                                // if findSwitchAt finds something at the probe. Otherwise the raw
                                // destination is used.
                                if(this.game.findSwitchAt(this.posX + this.offsetX, this.posY + this.offsetY, 16, 16) >= 0) {
                                    if(GameCanvas.itemSlots2[index].moving) {
                                        this.move(GameCanvas.itemSlots2[index].dx + this.offsetX, GameCanvas.itemSlots2[index].dy + this.offsetY, GameCanvas.itemSlots2[index].moveDirection);
                                    }
                                    break;
                                }
                                if(GameCanvas.itemSlots2[index].moving) {
                                    this.move(GameCanvas.itemSlots2[index].dx, GameCanvas.itemSlots2[index].dy, GameCanvas.itemSlots2[index].moveDirection);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Order per tick: triggers first, then the state's own work, then the frame advance. Any
     * exception is caught and printed, so one bad tick does not stop the game loop.
     */
    public void update(){
        try{
            this.checkTriggers();

            switch(this.actionState) {
                case ACTION_WALK:
                case ACTION_WALK_ALT:
                    // stepCount is reset to 0 by non-direction keys in onKeyPressed. From the
                    // second walking tick on, the probe offset is recomputed every tick, unless
                    // subState is 0.
                    ++stepCount;
                    if(stepCount >= 2) {
                        if(GameCanvas.subState != 0){
                            this.loadPosition();
                        }
                    }
                    // Runs on every walking tick, so movement, talking, pickups and chests all go
                    // through the probe point.
                    this.interactAtPosition();
                    break;
                case ACTION_ATTACK:
                    {
                        boolean hit = false;
                        // The melee hit test happens only on frame 4 of the swing.
                        if(this.frameIndex == 4) {
                            hit = this.interact();
                        }
                        if(this.frameIndex == this.getMaxFrame() && hit) {
                            // interruptFlag 1 makes the next key 5 queue ACTION_COMBO2, and
                            // pauseTimer 7 goes along with it.
                            this.interruptFlag = 1;
                            this.pauseTimer = 7;
                        }
                        break;
                    }
                case ACTION_HURT:
                    if(this.hp <= 0) {
                        // Only reached once hp is 0 or below. The next tick then calls gameOver.
                        this.actionState = ACTION_DEAD;
                    }
                    break;
                case ACTION_DEAD:
                    // gameOver is called on every tick while dead, because the frame advance below
                    // is skipped and the state never leaves ACTION_DEAD here.
                    this.gameOver();
                    break;
                case ACTION_SHOOT:
                    if(this.frameIndex == 1) {
                        // Effect 2 is spawned once, on frame 1, in the facing direction.
                        game.addEffect(2, this.direction);
                    }
                    break;
                case ACTION_CAST:
                    // Frame 0 charges the MP cost through interact. Frames 0 to 5 each spawn a
                    // shot group of the type in the weapon's column 12.
                    if(this.frameIndex == 0) {
                        this.interact();
                    }
                    if(this.frameIndex < 6) {
                        this.game.spawnShotGroup(GameData.itemTable[GameData.findItemIndex(this.equipment[0])][12], this.direction);
                    }
                    break;
                case ACTION_AREA_SWING:
                case ACTION_AREA_CAST:
                    if(this.frameIndex == 1) {
                        this.interact();
                    }
                    break;
                case ACTION_COMBO2:
                    if(this.frameIndex == 1) {
                        this.interact();
                    }
                    if(this.frameIndex == this.getMaxFrame()) {
                        // The end of the second swing sets flag 2, so key 5 next queues
                        // ACTION_COMBO3.
                        this.interruptFlag = 2;
                        this.pauseTimer = 3;
                    }
                    break;
                case ACTION_COMBO3:
                    if(this.frameIndex == 1) {
                        this.interact();
                    }
                    if(this.frameIndex == this.getMaxFrame()) {
                        // The third swing resets the chain, so the next key 5 starts again from
                        // ACTION_ATTACK.
                        this.interruptFlag = 0;
                        this.pauseTimer = 0;
                    }
                    break;
                default:
                    break;
            }
            if(this.actionState != ACTION_DEAD) {
                super.advanceFrame();
            }
        } catch (Exception error) {
            System.out.println("player update error:" + error + " state:" + this.actionState);
        }
    }

    public void think(){}

    /**
     * The probe point is 8 pixels ahead in the current direction. checkTriggers and
     * interactAtPosition both test at posX plus offsetX and posY plus offsetY.
     */
    void loadPosition() {
        // 根据玩家方向获取预期移动的位置
        byte[] offset = GameData.getOffsets(this.direction, 8, true);
        this.offsetX = offset[0];
        this.offsetY = offset[1];
    }

    /**
     * Tests the 16 by 16 box at the probe point in a fixed order: NPC, enemy, tool, beam pickup,
     * door or trap, chest, and finally free space. Only the first match acts, and the hero moves
     * only when nothing earlier matched and the area is free.
     */
    public void interactAtPosition() {
        try {
            int rectX = -1;
            int rectY = -1;
            int rectW = -1;
            int rectH = -1;
            int targetX = this.posX + this.offsetX;
            int targetY = this.posY + this.offsetY;
            int index;
            if((index = this.game.findNpcAt(targetX, targetY, 16, 16)) >= 0) {
                // 与 NPC 对话
                this.frameIndex = 0;
                this.actionState = ACTION_IDLE;
                this.nextAction = ACTION_IDLE;
                // The NPC is turned toward the hero: reverseDir maps 0 to 1 and 2 to 3, both ways.
                byte faceDir = this.reverseDir[this.direction];
                this.game.keyState[1] = 0;
                this.game.keyState[3] = 0;
                // An NPC with a linked id opens sub-state 7 with that id in GameData.shopId,
                // instead of showing a message.
                if(this.game.npcSlots[index].linkedId != -1) {
                    GameData.shopId = this.game.npcSlots[index].linkedId;
                    this.game.setSubState((byte)7);
                } else {
                    this.game.npcSlots[index].setStateAndDir(true, faceDir);
                    this.game.showingMessage = true;
                    this.game.setSubState((byte)1);
                    if(this.game.showingMessage) {
                        this.game.showMessage(1, index, this.game.npcSlots[index].direction, -1);
                    }
                }
                this.game.npcSlots[index].reset();
            } else if(this.game.hitEnemies(targetX, targetY, 16, 16, 0, 0, 0, 0) < 1) {
                int blockIndex;
                // A tool ahead passes the facing and the value 3 to its interactWithNeighbours.
                if((blockIndex = this.game.findToolAt(targetX, targetY, 16, 16, -1)) != -1) {
                    GameCanvas.itemSlots[blockIndex].interactWithNeighbours(this.direction, 3);
                } else {
                    int pickupIndex;
                    if((pickupIndex = this.game.findBeamAt(targetX, targetY, 16, 16)) >= 0) {
                        this.setAction(ACTION_IDLE);
                        int id = GameCanvas.beamSlots[pickupIndex].itemId;
                        short[] entry = Pickup.itemTable[id];
                        // Pickup row layout as used here: column 3 equal to 0 makes the entry
                        // usable, column 4 is a task requirement (0 means none), column 10 is the
                        // itemUseState slot, and columns 5 to 7 are the target scene and position.
                        if(entry[3] == 0) {
                            if(entry[4] == 0) {
                                this.enterScene(entry[5], entry[6], entry[7]);
                            } else if(this.game.itemUseState[entry[10]] == 0) {
                                // 需要钥匙物品才能开锁
                                if(this.game.isTaskConditionMet(entry[4])) {
                                    if(entry[10] == 2) {
                                        // Slot 2 stays locked unless switchFlags[0] is 1, even
                                        // when the task condition holds, though the travel below
                                        // still runs.
                                        if(switchFlags[0] == 1) {
                                            this.game.itemUseState[entry[10]] = 1;
                                        }
                                    } else {
                                        this.game.itemUseState[entry[10]] = 1;
                                    }
                                    // Ids 7, 100 and 47 go through enterScene, so they can start a
                                    // cutscene.
                                    if(id != 7 && id != 100 && id != 47) {
                                        switch(id) {
                                            case 120:
                                            case 121:
                                            case 122:
                                                // Ids 120 to 122 only record the portal target and
                                                // position and switch to sub-state 10. The map does
                                                // not change here.
                                                GameCanvas.portalTarget = entry[5];
                                                GameCanvas.portalX = entry[6];
                                                GameCanvas.portalY = entry[7];
                                                this.game.setSubState((byte)10);
                                                break;
                                            default:
                                                GameData.mapId = entry[5];
                                                this.setPosition(entry[6], entry[7]);
                                                this.game.changeState(GameCanvas.STATE_WORLD);
                                                break;
                                        }
                                    } else {
                                        this.enterScene(entry[5], entry[6], entry[7]);
                                    }
                                } else {
                                    // An unmet requirement shows the tip for the lock slot and
                                    // leaves it locked.
                                    this.game.showTip(entry[10]);
                                }
                            } else if(id != 7 && id != 100 && id != 47) {
                                switch(id) {
                                    case 120:
                                    case 121:
                                    case 122:
                                        GameCanvas.portalTarget = entry[5];
                                        GameCanvas.portalX = entry[6];
                                        GameCanvas.portalY = entry[7];
                                        this.game.setSubState((byte)10);
                                        break;
                                    default:
                                        GameData.mapId = entry[5];
                                        this.setPosition(entry[6], entry[7]);
                                        this.game.changeState(GameCanvas.STATE_WORLD);
                                        break;
                                }
                            } else {
                                this.enterScene(entry[5], entry[6], entry[7]);
                            }
                        } else if(entry[3] == 1) {
                        }
                    } else if(this.game.findDoorAt(targetX, targetY, 16, 16) == -1 && this.game.findTrapAt(this.posX + this.offsetX, this.posY + this.offsetY, 16, 16) == -1) {
                        int chestIndex;
                        if((chestIndex = this.game.findChestAt(targetX, targetY, 16, 16)) >= 0) {
                            // A chest whose animating flag is false gives its reward. Otherwise
                            // the variant is a heal percentage.
                            if(!GameCanvas.chestSlots[chestIndex].animating) {
                                int goldAmount = 0;
                                int itemId = -1;
                                int hpAmount = 0;
                                // applyReward runs for every non-heal chest with shapeIndex as its
                                // type. So types 1 and 2 also restore MP or HP by variant
                                // percent, as well as giving item 0 or 1.
                                this.applyReward(GameCanvas.chestSlots[chestIndex].shapeIndex, GameCanvas.chestSlots[chestIndex].variant);
                                if(GameCanvas.chestSlots[chestIndex].shapeIndex == 0) {
                                    // Shape 0 is gold, e.g. variant 30 gives 30 gold. Any other
                                    // shape gives item index shape minus 1, e.g. shape 3 gives
                                    // item 2.
                                    goldAmount = GameCanvas.chestSlots[chestIndex].variant;
                                } else {
                                    int itemIndex = GameCanvas.chestSlots[chestIndex].shapeIndex - 1;
                                    itemId = itemIndex;
                                    // 物品栏已满
                                    if(!this.addItem(itemIndex, GameData.itemTable[itemIndex][1], GameData.itemTable[itemIndex][2], GameData.itemTable[itemIndex][GameData.itemTable[itemIndex].length - 3] - 1)) {
                                        // A full bag shows id 8 in the reward display instead of
                                        // the item.
                                        itemId = 8;
                                    }
                                }
                                this.game.showSpriteRegion(goldAmount, itemId, hpAmount, this.posX, this.posY, 0, true, 3);
                            } else {
                                this.healHp(GameCanvas.chestSlots[chestIndex].variant);
                                // The shown amount matches what healHp adds, e.g. variant 20 with
                                // maxHp 500 shows 100.
                                this.game.showSpriteRegion(0, 0, GameCanvas.chestSlots[chestIndex].variant * this.maxHp / 100, this.posX, this.posY, 0, true, 1);
                            }
                            // Both chest flags are cleared after either kind of opening.
                            GameCanvas.chestSlots[chestIndex].animating = false;
                            GameCanvas.chestSlots[chestIndex].ready = false;
                        } else if(!this.game.isSwitchOnAt(targetX, targetY, 16, 16) && this.game.isAreaFree(targetX, targetY, 16, 16)) {
                            // A step happens only when no switch is on at the probe and the area
                            // is free. The move uses the probe offset itself.
                            this.move(this.offsetX, this.offsetY, this.direction);
                        }
                    }
                }
            }
        } catch (Exception error) {
            System.out.println(" playerwalk  error " + error);
        }
    }

    /**
     * The map comes from column 0 of the scene row picked by enterScene, and the position from
     * columns 6 and 7 of Pickup row id.
     */
    public void triggerEvent(int index, int id) {
        GameData.mapId = GameCanvas.sceneTable[this.currentIndex][0];
        this.setPosition(Pickup.itemTable[id][6], Pickup.itemTable[id][7]);
        this.game.changeState(GameCanvas.STATE_WORLD);
    }

    void enterScene(int sceneId, int x, int y) {
        try {
            // A positive id is a plain map change. Zero or below names a story scene by magnitude.
            if(sceneId > 0) {
                GameData.mapId = sceneId;
                this.setPosition(x, y);
                this.game.changeState(GameCanvas.STATE_WORLD);
            } else {
                // 负值表示剧情编号
                this.currentIndex = (byte)Math.abs(sceneId) - 1;
                // Column 9 equal to 1 plays the scene once and marks it in visited. Later entries
                // go straight to the map in column 2 at the given position. Any other value does
                // nothing.
                switch(GameCanvas.sceneTable[this.currentIndex][9]) {
                    case 1:
                        if(this.visited[this.currentIndex] == 0) {
                            this.game.enterScene(this.currentIndex);
                            this.visited[this.currentIndex] = 1;
                            break;
                        }
                        GameData.mapId = GameCanvas.sceneTable[this.currentIndex][2];
                        this.setPosition(x, y);
                        this.game.changeState(GameCanvas.STATE_WORLD);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception error) {
            System.out.println("IntoCartoon err:  " + error);
        }
    }

    /**
     * Movement keys count only while walking or idle and with no pending hit. Key 5, * and 0 are
     * read from gameKey, regardless of state.
     */
    public void onKeyPressed(int keyCode, int gameKey) {
        if((this.actionState == ACTION_WALK || this.actionState == ACTION_IDLE) && !Actor.hitPending) {
            switch(keyCode) {
                // The arrow codes -1 to -4 and the keypad digits 2, 8, 4 and 6 (codes 50, 56, 52,
                // 54) map to directions 0, 1, 2 and 3.
                case -4:
                case 54:
                    this.nextAction = ACTION_WALK;
                    this.defaultDirection = 3;
                    break;
                case -3:
                case 52:
                    this.nextAction = ACTION_WALK;
                    this.defaultDirection = 2;
                    break;
                case -2:
                case 56:
                    this.nextAction = ACTION_WALK;
                    this.defaultDirection = 1;
                    break;
                case -1:
                case 50:
                    this.nextAction = ACTION_WALK;
                    this.defaultDirection = 0;
                    break;
                default:
                    // Any other key while walking queues ACTION_STOP, jumps to the last frame and
                    // resets stepCount, so the probe reload waits two ticks again.
                    if(this.actionState != ACTION_IDLE) {
                        this.nextAction = ACTION_STOP;
                        this.frameIndex = this.getMaxFrame();
                        this.stepCount = 0;
                    }
                    break;
            }
        }
        switch(gameKey) {
            case 42:
                // * 键使用魔法，需满魔
                if(this.mp == this.maxMp) {
                    this.attackAction = ACTION_CAST;
                    this.nextAction = ACTION_CAST;
                    Actor.hitPending = true;
                }
                break;
            case 48:
                // 0 键切换小地图
                this.game.showMiniMap = !this.game.showMiniMap;
                break;
            case 53:
                // Every branch returns, so key 5 never falls through to the default case.
                switch(this.attackAction) {
                    case ACTION_SHOOT:
                        this.nextAction = ACTION_SHOOT;
                        this.startClassAttack();
                        return;
                    case ACTION_CAST:
                        if(!Actor.hitPending) {
                            // Pressing 5 after a cast puts the class's normal attack back in
                            // attackAction.
                            this.startClassAttack();
                        }
                        return;
                    default:
                        if(!Actor.hitPending) {
                            // interruptFlag, set by update at the end of each swing, picks the
                            // chain step: 0 attack, 1 second swing, 2 third swing.
                            switch(this.interruptFlag) {
                                case 0:
                                    this.nextAction = ACTION_ATTACK;
                                    break;
                                case 1:
                                    this.nextAction = ACTION_COMBO2;
                                    break;
                                case 2:
                                    this.nextAction = ACTION_COMBO3;
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Queues the class's default attack and also stores it as attackAction, so a previous cast
     * choice is dropped.
     */
    void startClassAttack() {
        if(GameCanvas.heroType == 2) {
            this.attackAction = ACTION_SHOOT;
            this.nextAction = ACTION_SHOOT;
        } else {
            this.attackAction = ACTION_ATTACK;
            this.nextAction = ACTION_ATTACK;
        }
    }

    /**
     * Row 0 of sceneTable supplies the first map (column 0) and the start position (columns 6 and
     * 7). The hero starts idle, facing direction 1.
     */
    void startNewGame() {
        this.currentIndex = 0;
        actionState=ACTION_IDLE;
        this.defaultDirection = 1;
        GameData.mapId = GameCanvas.sceneTable[0][0];
        this.setPosition(GameCanvas.sceneTable[0][6], GameCanvas.sceneTable[0][7]);
        this.game.changeState(GameCanvas.STATE_WORLD);
    }

    void paintLevelUp(Graphics graphics) {
        this.draw(graphics);
        if(this.levelUpFlash) {
            // 65535 is 0x00FFFF, cyan in the MIDP RGB form.
            graphics.setColor(65535);
            if(this.flashTimer >= 0 && this.flashTimer < 30) {
                // 闪烁显示升级提示
                if(this.flashTimer % 4 == 0) {
                    graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                    // Anchor 20 is Graphics.TOP | LEFT. The text sits 35 pixels above the hero.
                    graphics.drawString(GameData.texts[46], GameData.toScreenX(this.posX - 2), GameData.toScreenY(this.posY - 35), 20);
                }
            } else if(this.flashTimer >= 30) {
                this.levelUpFlash = false;
                // The increment below still runs, so flashTimer is left at 1 and the next flash
                // first draws at 4.
                this.flashTimer = 0;
            }
            ++this.flashTimer;
        }
    }

    void addGold(int amount) { this.gold += amount; }

    /**
     * No lower bound is applied, so callers check the balance before spending.
     */
    void spendGold(int amount) {
        this.gold -= amount;
    }

    public void gainExp(int amount) {
        this.exp += amount;
        // exp is zeroed inside the loop, so surplus experience is dropped. With level at least 1
        // the new threshold is 100 or more, so the loop runs at most once.
        while(this.exp >= this.expToNext) {
            ++this.level;
            this.levelUpFlash = true;
            // Shows the level-up effect 8 pixels right of and 16 below the hero, and forces the
            // idle state.
            this.sprite.setActive(true);
            this.actionState = ACTION_IDLE;
            this.sprite.setup(this.posX + 8, this.posY + 16, 17, 17, this.framePattern, this.frameOffsets2, this.frameSequence[0], GameData.effectImages[1], 1);
            // The HP gain grows with the new level, e.g. level 3 adds 160 plus a random 2 to 6.
            this.maxHp += 100 + this.level * 20 + GameData.random(2, 6);
            this.baseMaxHp = this.maxHp;
            this.attack += this.level * 2 + GameData.random(3, 5);
            this.defense += this.level + GameData.random(1, 2);
            this.hp = this.maxHp;
            this.baseMaxMp = this.maxMp;
            // maxMp does not grow here, but MP and HP are both refilled.
            this.mp = this.maxMp;
            this.exp = 0;
            // For example level 3 gives 30 × (9 + 15) − 80 = 640.
            this.expToNext = 30 * (this.level * this.level + 5 * this.level) - 80;
        }
    }

    int getAttack() {
        return this.attack;
    }

    int getSkillDamage(int index) {
        // Uses the even-indexed bonus entry, e.g. index 0 reads 15 and index 1 reads 20.
        return this.attack + this.level + this.skillBonus[index * 2];
    }

    void healHp(int percent) {
        // Percent of maxHp with integer division, capped at maxHp, e.g. 30 with maxHp 500 adds
        // 150.
        this.hp += percent * this.maxHp / 100;
        if(this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
    }

    void restoreMp(int percent) {
        // Same rule for MP, e.g. 20 with maxMp 50 adds 10.
        this.mp += percent * this.maxMp / 100;
        if(this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
    }

    void applyReward(int type, int value) {
        // Type 0 gives gold, 1 restores MP and 2 restores HP, in percent. Other types do nothing.
        switch(type) {
            case 0:
                this.addGold(value);
                break;
            case 1:
                this.restoreMp(value);
                break;
            case 2:
                this.healHp(value);
                break;
            default:
                break;
        }
    }

    public boolean removeItem(int slot) {
        // Column 0 equal to -1 marks an empty slot, so this returns false and changes nothing.
        // Only columns 0 to 3 are reset, and a slot outside 0 to 19 throws.
        if(this.bag[slot][0] != -1){
            for(int i=0;i<4;i++){
                this.bag[slot][i]=-1;
            }
            return true;
        }
        return false;
    }

    boolean addItem(int id, int value1, int value2, int value3) {
        // 放入第一个空位
        for(int slot = 0; slot < this.bag.length; ++slot) {
            if(this.bag[slot][0] == -1) {
                this.bag[slot][0] = id;
                this.bag[slot][1] = value1;
                this.bag[slot][2] = value2;
                this.bag[slot][3] = value3;
                return true;
            }
        }
        return false;
    }

    /**
     * Ignored while subState is 0. A hit that takes hp to 0 or below leaves it negative. State 7
     * is set here only if hp was already 0 or below before this hit.
     */
    public void applyDamage(int damage) {
        if(GameCanvas.subState != 0) {
            if(this.hp <= 0) {
                this.hp = 0;
                this.actionState = ACTION_DEAD;
            }
            // Damage is shown as a region of type 2 at the hero's position. waitCounter is reset
            // on every hit.
            this.hp -= damage;
            this.waitCounter = 0;
            this.game.showSpriteRegion(0, 0, damage, this.posX, this.posY, 0, true, 2);
        }
    }
}
