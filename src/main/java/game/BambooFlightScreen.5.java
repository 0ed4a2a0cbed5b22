package game;

import engine.core.util.GameCanvas;
import engine.core.util.MathUtil;
import javax.microedition.lcdui.Image;

/**
 * Holds the state of the bamboo flight stages: stage setup, effect movement, projectile hits and
 * phase scripting.
 */
public final class BambooFlightScreen {
   private Box bounds;
   private boolean initialized = false;
   private boolean paused = false;
   private boolean finished = false;
   private boolean visible;
   private int step = 4;
   private int delay = 250;
   private Image backdrop;
   private Player player;
   private int startX;
   /**
    * Private and static, so every instance shares it; within this class only loadStage assigns it.
    */
   private static Scroll camera;
   private static Scroll backgroundLayer;
   private int animTick;
   private int frame;
   private Enemy[] enemies;
   private int stage;
   private boolean bossReady;
   private boolean active;
   private int phaseTick;
   private int phase;
   private int cursor;
   private int duration;
   private int subStep;
   private int[] bulletX;
   private int[] delayTimes;
   private int[] enemyY2;
   private int[] coinX;
   private int[] coinY;
   private int[] coinSpin;
   private int[] particleH;
   private int[] particleColors;
   private boolean bonusUnlocked;
   private boolean bonusActive;
   private int bonusTimer;
   private int comboCounter;
   private int chainCount;

   /**
    * Every enemy slot is cleared first, then the stage's player, bounds, scrolls and enemies are
    * built. Cases ending in break setup jump straight to the array rebuild at the end.
    */
   private void loadStage(int stage) {
      this.frame = 0;
      GameUtil.shake = 0;
      this.stage = stage;
      int index = 0;

      while(index < this.enemies.length) {
         this.enemies[index] = null;
         ++index;
      }

      GameCanvas.sentinelX = 268435455;
      GameCanvas.sentinelY = 268435455;

    setup:
      switch(this.stage) {
      case 1:
         if(this.active) {
            // startPhase may return without change in bonus mode or when the phase is already 1 or
            // higher, but cursor is reset either way.
            this.startPhase(1);
            this.cursor = 0;
         }

         backgroundLayer = new Scroll(0, 10, -1, 0);
         GameUtil.setBounds(0, 1260);
         this.player = new Player(this.startX, 100, 256);
         this.enemies[0] = new Enemy(1, 300, 100, 1);
         this.enemies[0].setRange(180, 580);
         this.enemies[1] = new Enemy(2, 560, 100, 1);
         this.enemies[1].setRange(400, 900);
         this.enemies[2] = new Enemy(3, 800, 100, 1);
         this.enemies[2].setRange(700, 1200);
         this.enemies[3] = new Enemy(1, 176, 258, 0);
         this.enemies[3].setRange(12, 370);
         this.enemies[4] = new Enemy(2, 572, 227, 0);
         this.enemies[4].setRange(570, 757);

         // Within loadStage, only stage 1 calls updateScreen on each placed enemy right after
         // placing it.
         for(index = 0; index < this.enemies.length; ++index) {
            if(this.enemies[index] != null) {
               this.enemies[index].updateScreen();
            }
         }

         this.player.y = 10;
         this.bossReady = false;
         break;
      case 2:
         this.active = false;
         this.bossReady = false;
         this.backdrop = null;
         camera = null;
         camera = new Scroll(6, 7, 0, 1);
         // An existing player is kept and only moved; a new one is built only when none exists
         // yet.
         if(this.player == null) {
            this.player = new Player(this.startX, 330, 200);
         } else {
            this.player.setPosition(330, 200);
         }

         this.player.setState(2);
         GameUtil.setBounds(330, 737);
         index = 0;

         while(true) {
            if(index >= this.enemies.length) {
               this.enemies[0] = new Enemy(1, 550, 120, 1);
               this.enemies[0].updating = false;
               this.enemies[0].facingRight = false;
               this.frame = 0;
               this.player.active = false;
               this.player.facingRight = true;
               this.player.variant = 0;
               this.animTick = 0;
               break setup;
            }

            this.enemies[index] = null;
            ++index;
         }
      case 3:
         this.active = false;
         this.backdrop = null;
         this.backdrop = Image.createImage(180, 130);
         this.backdrop = createShadowImage(this.backdrop, 350, 391714);
         if(this.player == null) {
            this.player = new Player(this.startX, 330, 200);
         } else {
            this.player.setPosition(330, 200);
         }

         camera = null;
         camera = new Scroll(6, 7, 0, 1);
         GameUtil.setBounds(330, 737);
         index = 0;

         while(true) {
            if(index >= this.enemies.length) {
               this.enemies[0] = new Enemy(2, 550, 120, 1);
               this.enemies[0].updating = false;
               this.enemies[0].facingRight = false;
               this.player.setState(2);
               this.player.active = false;
               this.player.facingRight = true;
               this.player.variant = 3;
               this.animTick = 0;
               break setup;
            }

            this.enemies[index] = null;
            ++index;
         }
      case 4:
         backgroundLayer = new Scroll(0, 9, -1, 0);
         this.active = false;
         this.backdrop = null;
         this.backdrop = Image.createImage(180, 130);
         this.backdrop = createShadowImage(this.backdrop, 350, 391714);
         camera = null;
         camera = new Scroll(6, 7, 0, 1);
         if(this.player == null) {
            this.player = new Player(this.startX, 740, 200);
         } else {
            this.player.setPosition(740, 200);
         }

         GameUtil.setBounds(737, 2496);
         index = 0;

         while(true) {
            if(index >= this.enemies.length) {
               this.enemies[0] = new Enemy(3, 957, 120, 1);
               this.enemies[0].updating = false;
               this.enemies[0].facingRight = false;
               this.enemies[1] = new Enemy(2, 1104, 249, 0);
               this.enemies[1].setRange(1008, 1104);
               this.enemies[2] = new Enemy(1, 1273, 224, 0);
               this.enemies[2].setRange(1136, 1273);
               this.enemies[3] = new Enemy(3, 1350, 199, 0);
               this.enemies[3].setRange(1297, 1401);
               this.enemies[4] = new Enemy(3, 1520, 240, 0);
               this.enemies[4].setRange(1431, 1569);
               this.enemies[5] = new Enemy(2, 1561, 240, 0);
               this.enemies[5].setRange(1561, 1704);
               this.enemies[6] = new Enemy(1, 1800, 232, 0);
               this.enemies[6].setRange(1808, 1984);
               this.enemies[7] = new Enemy(3, 2010, 184, 0);
               this.enemies[7].setRange(2009, 2192);
               this.enemies[8] = new Enemy(1, 2250, 233, 0);
               this.enemies[8].setRange(2225, 2377);
               this.enemies[9] = new Enemy(3, 2250, 233, 0);
               this.enemies[9].setRange(2360, 2479);
               this.player.setState(2);
               this.player.active = false;
               this.player.facingRight = true;
               this.player.variant = 3;
               this.animTick = 0;
               break setup;
            }

            this.enemies[index] = null;
            ++index;
         }
      case 5:
    	  this.bonusUnlocked = false;
    	  this.bonusActive = false;
    	  this.bonusTimer = 0;
    	  this.comboCounter = 0;
    	  this.chainCount = 0;
    	  
          this.active = false;
          this.backdrop = null;
          camera = null;
          camera = new Scroll(0, 11, 3, 0);
          backgroundLayer = new Scroll(0, 12, -1, 0);
          if(this.player == null) {
             this.player = new Player(this.startX, 10, 260);
          } else {
             this.player.setPosition(10, 260);
          }

          this.player.setState(1);
          this.player.variant = 2;
          GameUtil.setBounds(0, 240);
          index = 0;

          while(true) {
             if(index >= this.enemies.length) {
                this.enemies[0] = new Enemy(3, 210, 170, 1);
                this.enemies[0].updating = false;
                this.enemies[0].facingRight = false;
                this.enemies[0].cooldown = 3;
                break setup;
             }

             this.enemies[index] = null;
             ++index;
          }
      case 6:
         // Stage 6 always builds a new Player instead of moving an existing one, and places no
         // enemies.
         this.player = new Player(this.startX, 144, 222);
         this.player.facingRight = true;
         this.player.y = 10;
         GameUtil.setBounds(0, 300);
         break;
      case 7:
         this.active = false;
         this.bossReady = true;
         camera = null;
         camera = new Scroll(6, 7, 0, 1);
         // Stage 7 also always builds a new Player, and it sets bossReady while leaving every
         // enemy slot empty.
         this.player = new Player(this.startX, 740, 199);
         GameUtil.setBounds(800, 2496);
         index = 0;

         while(true) {
            if(index >= this.enemies.length) {
               this.player.setState(1);
               this.player.facingRight = true;
               this.player.variant = 2;
               this.animTick = 0;
               break;
            }

            this.enemies[index] = null;
            ++index;
         }
      }

      // These are rebuilt at the enemies' length on every load because resolveHits indexes them in
      // step with enemies.
      this.delayTimes = new int[this.enemies.length];
      this.enemyY2 = new int[this.enemies.length];
   }

   /**
    * getTile and isBlocked read the static camera map. Stages 1 and 6 leave it as the last stage
    * that built one set it.
    */
   public static int getTile(int x, int y) {
      int column = 0;
      int row = 0;
   
      // Tiles are 8 pixels square and stored row by row: x 20, y 17 gives column 2, row 2, index 2
      // * columns + 2. Java division truncates toward zero, so x from -7 to -1 still maps to
      // column 0. Out-of-range coordinates are only printed here; the lookup below still runs on
      // them.
      if(((row = y / 8) * camera.columns + (column = x / 8)) > camera.tiles.length || row * camera.columns + column < 0) {
         System.out.println(new StringBuffer().append("x:").append(x).append(" y:").append(y).toString());
      }
   
      return camera.tiles[row * camera.columns + column];
   }

   /**
    * No range check is made, so x and y must lie inside the current map.
    */
   public static boolean isBlocked(int x, int y) {
      int column = x / 8;
      int row = y / 8;
      return GameUtil.isSolid(camera.tiles[row * camera.columns + column]);
   }

   private void moveEnemiesToward(int targetX, int targetY, int mode) {
      int index = 0;

      while(index < this.enemies.length) {
         if(this.enemies[index] != null && this.enemies[index].effect != null) {
            // distance combines the vertical and horizontal gaps between the effect and the
            // target. Types 3 and 5 use it below.
            int distance = MathUtil.distance(Math.abs(this.enemies[index].effect.posY - targetY), Math.abs(this.enemies[index].effect.posX - targetX));
            // offsetX selects the motion type. Before each move, prevY and spriteId take the old
            // posX and posY.
            switch(this.enemies[index].effect.offsetX) {
            case 1:
               if(this.stage == 5) {
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posX;
                  this.enemies[index].effect.spriteId = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.movingRight?10:-10;
               } else {
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posX;
                  this.enemies[index].effect.spriteId = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.movingRight?20:-20;
               }
               break;
            case 3:
               // Type 3 homes on the target. Within 3 pixels horizontally it snaps to targetX and
               // closes vertically by 10. On the same row it closes horizontally by 10. Otherwise
               // it steps diagonally only when distance is 1 to 89; farther away it stays put.
               if(GameUtil.inRange(targetX - 3, targetX + 3, this.enemies[index].effect.posX)) {
                  this.enemies[index].effect.posX = targetX;
                  this.enemies[index].effect.posY += this.enemies[index].effect.posY - targetY > 0?-10:10;
               } else if(this.enemies[index].effect.posY == targetY) {
                  this.enemies[index].effect.posX += this.enemies[index].effect.posX - targetX > 0?-10:10;
               } else if(distance > 0 && distance < 90) {
                  this.enemies[index].effect.posX += this.enemies[index].effect.posX - targetX > 0?-MathUtil.randomOffsetX(distance, 10):MathUtil.randomOffsetX(distance, 10);
                  this.enemies[index].effect.posY += this.enemies[index].effect.posY - targetY > 0?-MathUtil.randomOffsetY(distance, 10):MathUtil.randomOffsetY(distance, 10);
               }
               break;
            case 4:
            case 9:
               switch(this.stage) {
               default:
                  break;
               case 1:
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posX;
                  this.enemies[index].effect.spriteId = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.movingRight?MathUtil.randomOffsetX(20, 20):-MathUtil.randomOffsetX(20, 20);
                  this.enemies[index].effect.posY += MathUtil.randomOffsetY(20, 20);
                  // In stage 1 this type is removed once adjustForState reports true, leaving a
                  // hit effect 10 pixels below.
                  if(this.enemies[index].effect.adjustForState()) {
                     GameUtil.spawnHitEffect(true, this.enemies[index].effect.posX, this.enemies[index].effect.posY + 10);
                     this.enemies[index].effect = null;
                  }
                  break;
               case 2:
               case 3:
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posX;
                  this.enemies[index].effect.spriteId = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.movingRight?MathUtil.randomOffsetX(20, 20):-MathUtil.randomOffsetX(60, 20);
                  this.enemies[index].effect.posY += MathUtil.randomOffsetY(60, 20);
                  break;
               case 4:
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posX;
                  this.enemies[index].effect.spriteId = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.movingRight?MathUtil.randomOffsetX(20, 20):-MathUtil.randomOffsetX(65, 20);
                  this.enemies[index].effect.posY += MathUtil.randomOffsetY(60, 20);
                  break;
               case 5:
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posX;
                  this.enemies[index].effect.spriteId = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.movingRight?MathUtil.randomOffsetX(55, 10):-MathUtil.randomOffsetX(55, 10);
                  this.enemies[index].effect.posY += MathUtil.randomOffsetY(55, 10);
               }
               break;
            case 5:
               if(this.stage == 5) {
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posX;
                  this.enemies[index].effect.spriteId = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.movingRight?MathUtil.randomOffsetX(55, 10):-MathUtil.randomOffsetX(55, 10);
                  this.enemies[index].effect.posY -= MathUtil.randomOffsetY(55, 10);
               } else {
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posX;
                  this.enemies[index].effect.spriteId = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.movingRight?MathUtil.randomOffsetX(distance, 20):-MathUtil.randomOffsetX(distance, 20);
                  this.enemies[index].effect.posY -= MathUtil.randomOffsetY(distance, 20);
               }
               break;
            case 7:
               this.enemies[index].effect.prevY = this.enemies[index].effect.posX;
               this.enemies[index].effect.spriteId = this.enemies[index].effect.posY;
               this.enemies[index].effect.posX += this.enemies[index].effect.movingRight?3:-3;
               // Type 7 drifts 3 sideways and drops 7 each update until adjustForState reports
               // true, then it is removed.
               this.enemies[index].effect.posY += 7;
               this.enemies[index].effect.updateHitbox();
               if(this.enemies[index].effect.adjustForState()) {
                  this.enemies[index].effect = null;
               }
               break;
            case 8:
               this.enemies[index].effect.prevY = this.enemies[index].effect.posX;
               this.enemies[index].effect.spriteId = this.enemies[index].effect.posY;
               this.enemies[index].effect.posX += this.enemies[index].effect.movingRight?3:-3;
               this.enemies[index].effect.updateHitbox();
               break;
            default:
               break;
            }

            // The effect may have been cleared above, hence the check before selectImage.
            if(this.enemies[index].effect != null) {
               this.enemies[index].effect.selectImage();
            }
         }

         ++index;
      }
   }

   private void startPhase(int phase) {
      // Bonus mode blocks every phase change.
      if(GameState.bonusMode == true) {
    	  return;
      }
      switch(GameState.stateId) {
      case 21:
         // In state 21 a phase may be restarted, or moved back, once the current phase is 5 or
         // more. Below 5, and in every other state, only a higher phase is accepted.
         if(this.phase < 5 && this.phase >= phase) {
            return;
         }
         break;
      default:
         if(this.phase >= phase) {
            return;
         }
         break;
      }

      this.active = true;
      this.phase = phase;
      this.phaseTick = 0;
      // State 20 has no break and runs into default, which only breaks.
      switch(GameState.stateId) {
      case 20:
         switch(this.phase) {
         case 1:
            this.subStep = 0;
            this.player.setPosition(100, 255);
            this.player.updatePosition();
            break;
         case 2:
            this.subStep = 0;
            this.player.setPosition(24, 255);
            this.player.updatePosition();
         }
      default:
         break;
      case 21:
         switch(this.phase) {
         case 1:
            this.bulletX = new int[5];
            this.bulletX[0] = 163;
            this.bulletX[1] = 209;
            this.bulletX[2] = 191;
            this.bulletX[3] = 81;
            this.bulletX[4] = 74;
            this.duration = 6;
            this.subStep = 1;
            break;
         case 2:
            this.bulletX = new int[1];
            this.bulletX[0] = 74;
            this.cursor = 0;
            this.duration = 3;
            this.subStep = 1;
            break;
         case 3:
            this.bulletX = new int[1];
            this.duration = 7;
            this.subStep = 0;
            break;
         case 4:
            this.bulletX = new int[1];
            this.duration = 4;
            this.subStep = 1;
            break;
         case 5:
            this.bulletX = new int[1];
            this.duration = 2;
            this.subStep = 1;
         }
         break;
      case 24:
         switch(this.phase) {
         case 1:
            this.subStep = 0;
            break;
         case 2:
            this.frame = 0;
            this.subStep = 0;
            this.player.setPosition(240, 231);
            this.player.setState(1);
         }
         break;
      case 27:
         this.subStep = 0;
         break;
      case 28:
         switch(this.phase) {
         case 1:
            this.bulletX = new int[8];
            this.bulletX[0] = 74;
            this.bulletX[1] = 97;
            this.bulletX[2] = 163;
            this.bulletX[3] = 81;
            this.bulletX[4] = 74;
            this.bulletX[5] = 187;
            this.bulletX[6] = 74;
            this.bulletX[7] = 171;
            this.duration = 6;
            this.subStep = 1;
            break;
         case 2:
            this.bulletX = new int[1];
            this.bulletX[0] = 74;
            this.duration = 4;
            this.subStep = 1;
         }
      }

      // Only state 21 runs updateStep right after its phase is set up.
      switch(GameState.stateId) {
      case 21:
         this.updateStep();
      default:
      }
   }

   private void resolveHits() {
      if(this.player.effect == null) {
         return;
      } else {
         int index;
         int other;

         // delayTimes and enemyY2 run in step with enemies. Each slot gets the horizontal distance
         // from the projectile and its own index, or -1 in both when empty. That way the -1
         // distance sorts to the end and the -1 index is skipped below.
         for(index = 0; index < this.enemies.length; ++index) {
            if(this.enemies[index] == null) {
               this.delayTimes[index] = -1;
               this.enemyY2[index] = -1;
            } else if(this.player.effect != null) {
               this.delayTimes[index] = Math.abs(this.player.effect.posX - this.enemies[index].posX);
               this.enemyY2[index] = index;
            }
         }

         // order the enemy indices by their distance to the player's projectile (swap without a temporary)
         for(index = 0; index < this.delayTimes.length; ++index) {
            // The swap fires whenever the entry at index is larger, which leaves both arrays in
            // descending order: distances 1, 2, 3 end up as 3, 2, 1, and the -1 marks of empty
            // slots end up last. The strict comparison also keeps an entry from being swapped with
            // itself, which the add-and-subtract swap would turn into zero.
            for(other = 0; other < this.delayTimes.length; ++other) {
               if(this.delayTimes[index] > this.delayTimes[other]) {
                  this.delayTimes[index] += this.delayTimes[other];
                  this.delayTimes[other] = this.delayTimes[index] - this.delayTimes[other];
                  this.delayTimes[index] = this.delayTimes[index] - this.delayTimes[other];
                  this.enemyY2[index] += this.enemyY2[other];
                  this.enemyY2[other] = this.enemyY2[index] - this.enemyY2[other];
                  this.enemyY2[index] = this.enemyY2[index] - this.enemyY2[other];
               }
            }
         }

         index = 0;

         // This loop always ends at the return below, so its body runs once.
         while(true) {
            while(index < this.enemyY2.length) {
               if(this.enemyY2[index] < 0 || this.enemies[this.enemyY2[index]] == null || this.enemies[this.enemyY2[index]].state == 14) {
                  ++index;
                  continue;
               }

               int shift;
               // Only variant 0 is tested here; variants 1, 2 and any other pass on to the next
               // enemy.
               switch(this.enemies[this.enemyY2[index]].variant) {
               case 0:
                  if(this.player.effect == null) {
                     return;
                  }
   
                  this.enemies[this.enemyY2[index]].updateScreen();
                  other = 0;
                  shift = 0;
   
                  while(shift < 24) {
                     // Each shift moves the projectile box one pixel further along its path from
                     // the previous x, offset by -10 and by 20 back against the facing. Facing
                     // right with prevY 100 and shift 5 gives x = 100 + 5 - 10 - 20 = 75.
                     this.player.effect.hitBox.setPosition(this.player.effect.prevY + (this.player.facingRight?shift:-shift) - 10 + (this.player.facingRight?-20:20), this.player.effect.spriteId - 20);
                     // The first enemy struck ends the call, so one projectile damages at most one
                     // enemy per update.
                     if(Box.intersects(this.player.effect.hitBox, this.enemies[this.enemyY2[index]].hitBox)) {
                        this.enemies[this.enemyY2[index]].facingRight = this.enemies[this.enemyY2[index]].posX <= this.player.posX;
                        this.enemies[this.enemyY2[index]].speed = this.enemies[this.enemyY2[index]].facingRight?4:1;
                        // A cooldown above 1 only sets state 4. Otherwise the enemy goes to state
                        // 14, which the check above skips from then on.
                        if(this.enemies[this.enemyY2[index]].cooldown > 1) {
                           this.enemies[this.enemyY2[index]].setState(4);
                        } else {
                           this.enemies[this.enemyY2[index]].setState(14);
                           if(GameState.bonusMode == true) {
                        	   GameUtil.addScore();
                           }
                        }
   
                        GameUtil.spawnHitEffect(true, this.enemies[this.enemyY2[index]].posX, this.player.effect.posY + 10);
                        this.player.effect = null;
                        return;
                     }
   
                     other = 0;
   
                     // scan the tiles the projectile swept over this step
                     while(other <= this.player.effect.hitBox.w) {
                        // The scan covers hitBox.w + 1 pixels from the previous x in the direction
                        // of travel. Tiles 1, 2 and 3 stop the projectile where it meets them.
                        if(this.player.effect.prevY < this.player.effect.posX) {
                           switch(getTile(this.player.effect.prevY + other, this.player.effect.spriteId)) {
                           case 1:
                           case 2:
                           case 3:
                              GameUtil.spawnHitEffect(true, this.player.effect.prevY + other, this.player.effect.posY + 10);
                              this.player.effect = null;
                              return;
                           }
                        } else {
                           switch(getTile(this.player.effect.prevY - other, this.player.effect.spriteId)) {
                           case 1:
                           case 2:
                           case 3:
                              GameUtil.spawnHitEffect(true, this.player.effect.prevY - other, this.player.effect.posY + 10);
                              this.player.effect = null;
                              return;
                           }
                        }
   
                        ++other;
                     }
   
                     ++shift;
                  }
               case 1:
               case 2:
               }
   
               ++index;
            }
   
            // The melee check runs once per call, after all enemies, and only on tick 4 of state
            // 8.
            if(this.player.state == 8 && this.player.tick == 4) {
               this.player.updateHitbox();
               other = 0;
               if(this.player.facingRight) {
                  other = 0;
   
                  while(other < 25) {
                     // With no break, a tile-2 match falls into default, so the scan always covers
                     // all 25 pixels and each tile-2 pixel spawns its own effect.
                     switch(getTile(this.player.body.getRight() + other, this.player.posY - 10)) {
                     case 2:
                    	 System.out.println("02");
                        GameUtil.spawnHitEffect(true, this.player.body.getRight() + other, this.player.posY + 10);
                        this.player.effect = null;
                     default:
                        ++other;
                     }
                  }
               } else {
                  other = 0;
   
                  while(other < 25) {
                     switch(getTile(this.player.body.getLeft() - other, this.player.posY - 10)) {
                     case 2:
                        GameUtil.spawnHitEffect(true, this.player.body.getLeft() - other, this.player.posY + 10);
                        this.player.effect = null;
                     default:
                        ++other;
                     }
                  }
               }
            }
   
            return;
         }
      }
   }

   private void randomizeSpawn(int slot) {
      // slot must be valid for all five arrays. Coin x is drawn from 240 to 720, y from 5 to 315
      // and spin from 20 to 120, with height 1 or 2. Draws below 6 pick colour 3844050, the rest
      // 16777215.
      this.coinX[slot] = GameCanvas.randomBetween(240, 720);
      this.coinY[slot] = GameCanvas.randomBetween(5, 315);
      this.coinSpin[slot] = GameCanvas.randomBetween(20, 120);
      this.particleH[slot] = GameCanvas.randomBetween(1, 2);
      this.particleColors[slot] = GameCanvas.randomBetween(1, 10) < 6?3844050:16777215;
   }
}
