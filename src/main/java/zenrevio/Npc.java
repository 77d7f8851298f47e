/*
 * Non-player actor set up from a short array. loadConfig copies the row and reads its id, facing,
 * script, activity and respawn fields, and loadSprite then loads the actor resource and animation
 * set and places the actor. Each tick, updateNpc advances the animation; an active walking NPC
 * moves only while isFree finds the next 16x16 square clear, otherwise it drops to idle. Returning
 * to idle calls think, which asks wander for a new random step. setStateAndDir can suspend updates
 * and set facing.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;

public class Npc extends Actor
{

    public Npc(GameCanvas gamecanvas)
    {
        // Type 1 selects the NPC branches in Actor, which means no hero camera and no attack
        // effect.
        super(1,gamecanvas); 
        game = gamecanvas;
    }

    /**
     * Values outside 0 to 4 return null, and loadSprite then skips load, leaving the actor without
     * tables.
     */
    private byte[][][] spriteTableFor(int i)
    {
        byte table[][][] = (byte[][][])null;
        switch(i)
        {
        case 0: // '\0'
            table = GameData.npcAnims;
            break;

        case 1: // '\001'
            table = GameData.guardAnims;
            break;

        case 2: // '\002'
            table = GameData.monsterAnims;
            break;

        case 3: // '\003'
            table = GameData.propAnims;
            break;

        case 4: // '\004'
            table = GameData.bossAnims;
            break;
        }
        return table;
    }

    // 载入配置对应的资源与动画
    public void loadSprite()
    {
        // The resource for config[2] is loaded before its frames and image are read. config[4],
        // [5] and [6] give the position and facing.
        GameData.loadActor(2, config[2]);
        if(spriteTableFor(config[3]) != null)
        load(config[4], config[5], config[6], Enemy.frameRects[config[2]], GameData.actorFrames[config[2]], spriteTableFor(config[3]), GameData.actorImages[config[2]]);
        // A linked NPC gets a marker sprite placed 1 pixel left of and 32 pixels above its
        // position.
        if(linkedId >= 0)
        {
          sprite.setup(config[4] - 1, config[5]  - 32, 16, 16, GameCanvas.markerFrames, GameCanvas.markerSequence, GameCanvas.markerAnimations[2], GameData.iconImages[0], 0);
        }       
    }

    void loadConfig(short data[])
    {
        // Copied into a new array, so later changes to the source row do not reach config.
        config = new short[data.length];
        System.arraycopy(data, 0, config, 0, data.length);
        loaded = true;
        npcId = data[0];
        // 对应剧情标记已设置时清除这些 NPC 的编号
        if(game.world.taskStates[11] >= 1 && (npcId == 29 || npcId == 30) || game.world.taskStates[14] >= 1 && npcId == 31 || game.world.taskStates[7] >= 1 && npcId == 32)
        {
            // During scripted sub-state 0 the id is kept, so the NPC still takes part in the
            // scene.
            if(GameCanvas.subState != 0)
            {
                npcId = 0;
            }
        }
        linkedId = data[10];
        defaultDirection = (byte)data[6];
        // The script is only taken in sub-state 0; otherwise scriptId keeps its previous value.
        if(GameCanvas.subState == 0)
        {
            scriptId = (byte)data[11];
        }
        // An inactive NPC never wanders in think and is never moved by updateNpc.
        if(data[7] == -1)
        {
            active = false;
        } else
        {
            active = true;
        }
        respawnTime = data[9];
    }

    public void setStateAndDir(boolean flag, int i)
    {
        disabled = flag;
        // In sub-state 3 the facing is stored in defaultDirection, so the next setAction applies
        // it. Otherwise it takes effect at once but is replaced by defaultDirection on the next
        // action change.
        if(GameCanvas.subState == 3)
        {
            defaultDirection = (byte)i;
        } else
        {
            direction = (byte)i;
        }
    }

    public void updateNpc()
    {
        if(disabled)
        {
            return;
        }
        // This call can reach setAction, think and wander, so actionState below may already be a
        // new walk.
        super.advanceFrame();
        if(active)
        {
            switch(actionState)
            {
            case ACTION_WALK:
                // A blocked walk drops to idle, which calls think again and may choose another
                // direction. In sub-state 0 a scripted walk moves without any obstacle check.
                if( (!isFree()) && (GameCanvas.subState != 0))
                {
                    setAction(ACTION_IDLE);
                } else
                {
                    move(offsetX, offsetY, direction);
                }
                break;
            }
        }
    }

    public void think()
    {
        
        if(active)
        {
            wander();
        }
    }

    void reset()
    {
        // Set directly rather than through setAction, so no script step or think runs.
        frameIndex = 0;
        actionState = ACTION_IDLE;
    }

    void paint(Graphics g)
    {
    
        draw(g);
    }

    // 下一步位置没有阻挡且不与其他对象重叠
    public boolean isFree()
    {
        // Tests the square the NPC would reach after this tick's offset against the hero, the
        // area, other NPCs, items and chests, each as a 16x16 box.
        int i = posX + offsetX;
        int j = posY + offsetY;   
        if(game.isHeroClear(i, j, 16, 16) && game.isAreaFree(i, j, 16, 16) && game.findNpcAt(i, j, 16, 16) == -1 && game.findItemAt(i, j, 16, 16) == -1)
        {
            int k = game.findChestAt(i, j, 16, 16);
            if(k == -1)
            {
                return true;
            }
        }
        return false;
    }

    static final short frameStarts[] = {
        0, 25, 36, 61, 82, 113, 132, 167, 176, 207, 
        248, 269, 290, 321, 332, 335, 340, 345, 382, 407, 
        444, 451, 474, 507, 532, 565, 588, 615, 638, 661, 
        682, 705, 726, 755, 776, 829, 872, 877, 880, 885, 
        890, 895, 900, 903, 906, 909, 914, 917, 922, 925, 
        930, 933, 938, 943, 946, 951, 956, 961, 966, 969
    };
    static String placeNames[] = {
        "\u67AB\u6797\u5C0F\u9547", "\u67AB\u4E4B\u8C37", "\u67AB\u4E4B\u8C37", "\u67AB\u4E4B\u8C37", "\u67AB\u4E4B\u8C37", "\u739B\u73D0\u57CE", "\u739B\u73D0\u57CE", "\u739B\u73D0\u5BAB\u6BBF", "\u739B\u73D0\u5C0F\u5F84", "\u739B\u73D0\u5C0F\u5F84", 
        "\u796D\u7940\u795E\u6BBF", "\u796D\u7940\u795E\u6BBF", "\u796D\u7940\u795E\u6BBF", "\u796D\u7940\u795E\u6BBF", "\u739B\u73D0\u5BAB\u6BBF", "\u739B\u73D0\u5BAB\u6BBF", "\u739B\u73D0\u5BAB\u6BBF", "\u5730\u4E0B\u76D1\u72F1", "\u5730\u4E0B\u76D1\u72F1", "\u5730\u4E0B\u76D1\u72F1", 
        "\u9999\u69AD\u4E1B\u6797", "\u9999\u69AD\u57CE", "\u9999\u69AD\u4E1B\u6797", "\u9999\u69AD\u4E1B\u6797", "\u9999\u69AD\u4E1B\u6797", "\u9999\u69AD\u4E1B\u6797", "\u9999\u69AD\u5BAB\u6BBF", "\u9999\u69AD\u5BAB\u6BBF", "\u9999\u69AD\u5BAB\u6BBF", "\u9999\u69AD\u5BAB\u6BBF", 
        "\u5730\u4E0B\u8981\u585E", "\u5730\u4E0B\u8981\u585E", "\u5730\u4E0B\u8981\u585E", "\u5730\u4E0B\u8981\u585E", "\u5730\u4E0B\u8981\u585E", "\u5730\u4E0B\u8981\u585E", "\u5730\u4E0B\u8981\u585E", "\u4E3B\u89D2\u5BB6", "\u6C11\u5C45"
    };
    static String labelNames[] = {
        "2\u8FDE\u51FB", "3\u8FDE\u51FB", "\u751F\u547D\u836F\u6C34", "\u6012\u6C14\u836F\u5242", "\u6BD2\u6DB2\u7CBE\u534E", "\u51DD\u8840\u739B\u7459", "\u751F\u547D\u9879\u94FE", "\u9EC4\u91D1\u77DB", "\u7269\u54C1\u5DF2\u6EE1"
    };
    public int npcId;
    public int respawnTime;
    private boolean active;
    public boolean loaded;
    private boolean disabled;
    int linkedId;
    short config[];
}
