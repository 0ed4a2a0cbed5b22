package game;

import framework.engine.ui.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class BambooFlightScreen {
    private int baseY;
    private Enemy boss;
    private int[] colorTable;
    private CollisionRect background;
    private CollisionRect bottomBamboo;
    private boolean paused = false;
    private boolean active2 = false;
    private boolean active3 = false;
    private boolean active4 = false;
    private boolean jumping = false;
    private int speed = 4;
    private int timer = 0;
    private boolean ended;
    private int anchorX = 0;
    private int fallSpeed = 4;
    private int gravity = 4;
    private int cameraOffset = 0;
    private int cloud1X2 = 250;
    private int scrollLimit = 250;
    private int cloud1Y = 30;
    private int cloud2Y = 100;
    private boolean allCleared = false;
    private boolean bossIntro = false;
    private int phase2 = 1;
    private int jumpPower = 3;
    private int itemCount = 0;
    private int groundY = 70;
    private int dataIndex = 0;
    private boolean hasHint;
    private boolean gameOver;
    private boolean dying;
    private Player player;
    private int startX;
    private static Scroll camera;
    private int frame;
    private Enemy[] enemies;
    private boolean active;
    private int animFrame;
    private int phase;
    private int cursor;
    private int subStep;
    private int[] bulletX;
    private int[] coinX;
    private int[] coinY;
    private int[] coinSpin;
    private int[] particleH;
    private int[] particleColors;
    private boolean advance;
    private String message;
    private boolean gameOver2;
    private boolean hintShown;

    protected final void update() {
       boolean landed;
       // Other code sees a running cutscene as not playing.
       if (this.active) {
          GameState.playing = false;
       } else {
          GameState.playing = true;
       }

       if (!GameState.loaded) {
          this.loadStage();
       } else if (GameState.loadProgress >= 60) {
          camera.x = GameUtil.view.offsetX;
          camera.y = GameUtil.view.offsetY - GameUtil.verticalShift;
          if (this.player != null) {
             // Riding copters sink 5 px per frame high on screen and 4 px lower down.
             if (this.player.y < 100) {
                this.gravity = 5;
             } else {
                this.gravity = 4;
             }
          }

          if (!this.gameOver && !this.hasHint) {
             if (this.dying) {
                // During the life-lost sequence the stage is re-entered at frame 11 while the
                // overlay is still drawn, and control returns at frame 34.
                if (this.frame == 11) {
                   this.enterStage();
                }

                if (this.frame == 34) {
                   this.dying = false;
                }

                ++this.frame;
             } else if (!GameUtil.transitioning) {
                // Returning here also stops the frame counter while the menu is open.
                if (GameState.menuOpen) {
                   return;
                }

                // Phase 1 is requested every frame while waiting. Replay mode skips this cutscene.
                if (GameUtil.waitingForItem) {
                   if (!GameState.replayMode) {
                      this.startPhase(1);
                      if (this.phase == 1) {
                         this.showText("Chúng ta phải dùng chong chóng tre bay qua.", 10, 275);
                      }
                   }

                   return;
                }

                // updateStep may finish the cutscene. Gameplay resumes only if it did so without
                // starting a transition.
                if (this.active) {
                   this.updateStep();
                   if (this.active) {
                      return;
                   }

                   if (GameUtil.transitioning) {
                      return;
                   }
                }

                // Gameplay stays frozen while the hint is up. render clears hintShown and sets
                // gameOver2 on the key press, so the hint appears only once.
                if (this.hintShown) {
                   return;
                }

                if (!this.gameOver2 && this.frame > 0 && !this.hintShown) {
                   GameCanvas.graphics.fillRect(0, 120, 240, 80);
                   this.hintShown = true;
                }

                // timer keeps the score from before addScore. A bonus is granted only when the
                // score actually rose to a positive multiple of 5, for example 4 to 5.
                if (GameState.replayMode && this.jumping) {
                   this.timer = GameUtil.score;
                   GameUtil.addScore();
                   if (GameUtil.score > 0 && GameUtil.score % 5 == 0 && this.timer < GameUtil.score) {
                      GameUtil.rewardBonus();
                   }
                }

                // Within 120 px of the level end the outro starts and both copters are removed.
                // Replay mode never ends the stage this way.
                if (!GameState.replayMode && this.player.x > GameUtil.view.levelWidth - 120) {
                   this.startPhase(2);
                   this.background = null;
                   this.bottomBamboo = null;
                } else {
                   this.player.update();
                   switch (this.player.state) {
                      case 3:
                         if (!this.jumping) {
                            this.jumping = true;
                         }

                         // Once the jump animation starts, the copter the player was riding is
                         // released, so it changes from ridden to falling.
                         if (this.player.animStep >= 0) {
                            if (this.paused) {
                               this.paused = false;
                               this.active3 = true;
                            }

                            if (this.active2) {
                               this.active2 = false;
                               this.active4 = true;
                            }
                         }

                         if (GameUtil.inRange(0, 7, this.player.animStep)) {
                            if (this.active3) {
                               // Multiplication binds tighter than the shift, so the released
                               // copter drops 4·animStep² px. At step 3 that is 36 px.
                               this.background.y += this.player.animStep * this.player.animStep << 2;
                            }

                            if (this.active4) {
                               this.bottomBamboo.y += this.player.animStep * this.player.animStep << 2;
                            }
                         }

                         // At step 8 the released copter is dropped. The upper one is checked
                         // first, so at most one copter is cleared in a frame.
                         if (this.player.animStep == 8) {
                            if (this.active3) {
                               this.paused = false;
                               this.active3 = false;
                               this.background = null;
                            } else if (this.active4) {
                               this.active2 = false;
                               this.active4 = false;
                               this.bottomBamboo = null;
                            }
                         }
                         break;
                      case 14:
                         // step toward the jump target, landing on a bamboo copter if one is reached from above
                         landed = false;
                         int step = 0;
                         int stepX = 0;
                         int stepY = 0;
                         // The probe offsets grow by one per step and each is capped at its own
                         // distance, so the probe moves diagonally until one axis is used up and
                         // then straight. For example, with dx 10 and dy 4 the y offset stops at 4
                         // after four steps while x runs on to 10. The loop tries maxSteps + 1
                         // positions.
                         int maxSteps = Math.abs(this.player.y - this.player.targetY) > Math.abs(this.player.x - this.player.targetX) ? Math.abs(this.player.y - this.player.targetY) : Math.abs(this.player.x - this.player.targetX);

                         while(true) {
                            if (step <= maxSteps) {
                               ++stepX;
                               ++stepY;
                               if (Math.abs(this.player.y - this.player.targetY) < stepY) {
                                  stepY = Math.abs(this.player.y - this.player.targetY);
                               }

                               if (stepX > Math.abs(this.player.x - this.player.targetX)) {
                                  stepX = Math.abs(this.player.x - this.player.targetX);
                               }

                               this.player.bounds.setPosition(this.player.x + stepX, this.player.y + stepY);
                               // The lower copter is tested before the upper one, so when both
                               // overlap the probe the lower copter wins. A landing needs the
                               // player's current y to be at most 5 px below the copter top. Any
                               // other contact switches to state 15 and ends the search.
                               if (this.bottomBamboo != null && CollisionRect.intersects(this.player.bounds, this.bottomBamboo)) {
                                  if (this.player.y - this.bottomBamboo.y <= 5) {
                                     this.player.x += stepX;
                                     // Standing on a copter always puts the player 3 px below its
                                     // top. The riding code further down keeps the same offset.
                                     this.player.y = this.bottomBamboo.y + 3;
                                     landed = true;
                                     this.active2 = true;
                                  } else {
                                     this.player.setState(15);
                                  }
                                  break;
                               }

                               if (this.background != null && CollisionRect.intersects(this.player.bounds, this.background)) {
                                  if (this.player.y - this.background.y <= 5) {
                                     this.player.x += stepX;
                                     this.player.y = this.background.y + 3;
                                     landed = true;
                                     this.paused = true;
                                  } else {
                                     this.player.setState(15);
                                  }
                                  break;
                               }

                               ++step;
                               continue;
                            }

                            landed = false;
                            break;
                         }

                         if (landed) {
                            this.player.setState(1);
                         }
                         break;
                      case 26:
                         if (this.player.animStep == 6) {
                            if (!this.jumping) {
                               // Spawns 50 px ahead of the player, centred on the 32 px width.
                               // Before the first jump the upper copter is always replaced. After
                               // it, the upper slot fills first and then the lower one, and
                               // nothing spawns while both exist. Above y 40 the copter is placed
                               // at the player's height instead of 39 px above, so it stays on
                               // screen.
                               this.background = new CollisionRect(this.player.x + 50 - 32 / 2, this.player.y - 39, 32, 38);
                            } else if (this.background == null) {
                               this.background = new CollisionRect(this.player.x + 50 - 32 / 2, this.player.y < 40 ? this.player.y : this.player.y - 39, 32, 38);
                            } else if (this.bottomBamboo == null) {
                               this.bottomBamboo = new CollisionRect(this.player.x + 50 - 32 / 2, this.player.y < 40 ? this.player.y : this.player.y - 39, 32, 38);
                            }
                         }
                   }

                   // While a copter is ridden it sinks by gravity each frame and carries the
                   // player with it. The player is pinned 3 px below its top.
                   if (this.paused && this.background != null) {
                      this.background.y += this.gravity;
                      this.player.y = this.background.y + 3;
                   }

                   if (this.active2) {
                      this.bottomBamboo.y += this.gravity;
                      this.player.y = this.bottomBamboo.y + 3;
                   }

                   // After the first jump the world scrolls on its own. The copters and the player
                   // move 4 px right per frame, while the pursuer moves 6 or 7 px and closes in by
                   // 2–3 px each frame.
                   if (this.jumping) {
                      if (this.background != null) {
                         this.background.x += this.speed;
                      }

                      if (this.bottomBamboo != null) {
                         this.bottomBamboo.x += this.speed;
                      }

                      this.player.x += this.speed;
                      this.groundY += this.speed + (GameUtil.randomChance(2) ? 3 : 2);
                      // Caps the lead at 140 px. For example, player.x 500 snaps the pursuer to
                      // 360.
                      if (this.player.x - this.groundY > 140) {
                         this.groundY = this.player.x - 160 + 20;
                      }
                   }

                   // the pursuer caught up: hurt the player and push the pursuer back for a few frames
                   this.player.hurt = false;
                   // Each frame the gap is under 59 px costs one health and restarts the knockback
                   // counter at 1.
                   if (this.player.x - this.groundY < 59) {
                      this.player.health--;
                      this.player.hurt = true;
                      this.cameraOffset = 1;
                   }

                   // Knockback pushes the pursuer back 15, 13, 11, 9 and 7 px at counter values 1
                   // to 5, for 55 px in total. At 6 the counter resets.
                   if (this.cameraOffset > 0) {
                      this.groundY -= 15 - (this.cameraOffset - 1 << 1);
                      ++this.cameraOffset;
                   }

                   if (this.cameraOffset > 5) {
                      this.cameraOffset = 0;
                   }

                   // The camera is centred before movement is applied, and camera.x is read back
                   // afterwards so render uses the updated view.
                   this.centerCamera();
                   this.player.applyMovement();
                   camera.x = GameUtil.view.offsetX;
                   ++this.frame;
                   // Falling below y 360 costs a life through handleFall.
                   if (this.player.y >= 360) {
                      this.player.health = 0;
                   }

                   this.handleFall();
                }
             }
          } else {
             ++this.frame;
          }
       }
    }

    /**
     * Does nothing while health remains. Otherwise it spends one life from baseY. With 0 or more
     * lives left the dying sequence restarts at frame 0. For example, baseY 1 becomes 0 and the
     * player keeps dying-and-returning, while baseY 0 becomes -1 and the game is over.
     */
    private void handleFall() {
       if (this.player.health > 0) {
          return;
       }

       if (this.player.health <= 0) {
          --this.baseY;
       }

       if (this.baseY >= 0) {
          this.dying = true;
          this.frame = 0;
          return;
       }

       this.gameOver = true;
       this.frame = 0;
    }

    /**
     * Two clouds drift left at 3 and 2 px per frame. Once past x -60, each respawns at x 250–270
     * with a new y of 10–100. Anchor 20 is TOP | LEFT.
     */
    private void scrollClouds(int intensity) {
       GameCanvas.graphics.drawImage(GameUtil.cloudImages.getImage(2), this.cloud1X2, this.cloud1Y, 20);
       GameCanvas.graphics.drawImage(GameUtil.cloudImages.getImage(3), this.scrollLimit, this.cloud2Y, 20);
       this.cloud1X2 -= 3;
       this.scrollLimit -= 2;
       if (this.cloud1X2 < -60) {
          this.cloud1X2 = GameCanvas.randomBetween(250, 270);
          this.cloud1Y = GameCanvas.randomBetween(10, 100);
       }

       if (this.scrollLimit < -60) {
          this.scrollLimit = GameCanvas.randomBetween(250, 270);
          this.cloud2Y = GameCanvas.randomBetween(10, 100);
       }
    }

    /**
     * Acts only after bossIntro. A round is clear when every enemy slot is null. The two branches
     * exclude each other: either the stage is cleared or the next round is loaded.
     */
    private void checkRoundClear() {
       if (this.bossIntro) {
          this.allCleared = true;

          for(int index = 0; index < this.enemies.length; ++index) {
             if (this.enemies[index] != null) {
                this.allCleared = false;
             }
          }

          if (this.allCleared && this.phase2 >= this.jumpPower) {
             this.hasHint = true;
             this.frame = 0;
             // Unlocks currentLevel - 19, for example level 25 unlocks 6. Progress is only raised
             // and saved, and only while below 10.
             if (GameState.unlockedLevel < 10 && GameState.unlockedLevel < GameState.currentLevel - 20 + 1) {
                GameState.unlockedLevel = GameState.currentLevel - 20 + 1;
                GameState.save();
             }
          }

          if (this.allCleared && this.phase2 < this.jumpPower) {
             this.dataIndex = 0;
             this.loadEnemies();
             // Replay mode does not advance phase2, so it reloads rounds without ever reaching the
             // clear.
             if (!GameState.replayMode) {
                ++this.phase2;
             }
          }

       }
    }

    protected final void render() {
       if (!GameUtil.transitioning) {
          if (this.jumping) {
             this.drawBackdrop(12);
          } else {
             this.drawBackdrop(0);
          }

          if (this.jumping) {
             this.scrollClouds(3);
          }

          // The pursuer is stored in world x, and adding the view offset converts it to screen x.
          EffectPool.sprites[EffectPool.indexOf(199)].draw(true, this.groundY + GameUtil.view.offsetX, 35);
          EffectPool.sprites[EffectPool.indexOf(199)].drawEffect(true, this.groundY + GameUtil.view.offsetX, 35 - (this.frame / 2 % 2 == 0 ? 2 : 0), this.frame / 2 % 4 + 21);
          EffectPool.sprites[EffectPool.indexOf(202)].drawEffect(true, this.groundY + GameUtil.view.offsetX + 5, 203, this.frame % 4 + 21);
          EffectPool.sprites[EffectPool.indexOf(50)].drawEffect(true, this.groundY + GameUtil.view.offsetX, 63, this.frame / 2 % 2 + 21);
          camera.draw();
          if (this.background != null) {
             GameCanvas.graphics.drawImage(GameUtil.propImages.getImage(54), this.background.x + GameUtil.view.offsetX, this.background.y, 20);
          }

          if (this.bottomBamboo != null) {
             GameCanvas.graphics.drawImage(GameUtil.propImages.getImage(54), this.bottomBamboo.x + GameUtil.view.offsetX, this.bottomBamboo.y, 20);
          }

          if (!this.active && !this.hasHint) {
             this.player.draw();
             // White streaks, two pixels thick, during the first frames of the summon swing.
             if (this.player.state == 26 && GameUtil.inRange(0, 2, this.player.animStep)) {
                // swing streaks in front of the player
                int lineX = this.player.screenX + 10;
                int lineY = this.player.screenY - 42;
                GameCanvas.graphics.setColor(16777215);

                for(int i = 0; i < 2; ++i) {
                   GameCanvas.graphics.drawLine(lineX, lineY - i, lineX + 20, lineY - i - 10);
                   GameCanvas.graphics.drawLine(lineX, lineY + i + 10, lineX + 20, lineY + i + 10 + 10);
                }
             }
          }

          if (this.jumping) {
             Graphics graphics = GameCanvas.graphics;

             // Speed streaks move 50 px left per rendered frame and respawn once fully past the
             // left edge. The colour, y, width and height arrays are indexed in step with coinX.
             for(int index = 0; index < this.coinX.length; ++index) {
                graphics.setColor(this.particleColors[index]);
                graphics.fillRect(this.coinX[index], this.coinY[index], this.coinSpin[index], this.particleH[index]);
                this.coinX[index] -= 50;
                if (this.coinX[index] + this.coinSpin[index] < 0) {
                   this.randomizeSpawn(index);
                }
             }
          }

          if (this.active) {
             Graphics graphics = GameCanvas.graphics;
             if (this.active) {
                switch (this.phase) {
                   case 1:
                      EffectPool.sprites[EffectPool.indexOf(192)].draw(this.ended, 310 + GameUtil.view.offsetX, 233);
                      EffectPool.sprites[EffectPool.indexOf(173)].draw(this.ended, 360 + GameUtil.view.offsetX, 233);
                      EffectPool.sprites[EffectPool.indexOf(106)].draw(this.ended, 330 + GameUtil.view.offsetX, 233);
                      EffectPool.sprites[EffectPool.indexOf(210)].draw(this.ended, 340 + GameUtil.view.offsetX, 233);
                      if (GameUtil.waitingForItem) {
                         EffectPool.sprites[EffectPool.indexOf(77)].draw(this.ended, 380 + GameUtil.view.offsetX, 233);
                      } else {
                         switch (this.subStep) {
                            case 1:
                            case 3:
                               if (!this.advance) {
                                  EffectPool.sprites[EffectPool.indexOf(77)].draw(this.ended, 380 + GameUtil.view.offsetX, 233);
                                  if (this.cursor < this.bulletX.length) {
                                     // Even cursors show the portrait mirrored on the left, odd
                                     // cursors on the right. Anchor 36 puts the dialog box's
                                     // bottom-left at the screen bottom.
                                     EffectPool.sprites[EffectPool.indexOf(this.bulletX[this.cursor])].draw(this.cursor % 2 != 0, this.cursor % 2 == 0 ? 40 : 200, 262 - EffectPool.sprites[EffectPool.indexOf(this.bulletX[this.cursor])].height / 2);
                                     graphics.drawImage(GameUtil.uiImages.getImage(34), 0, 320, 36);
                                     // The message is drawn only for cursors 0 to 7.
                                     switch (this.cursor) {
                                        case 0:
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                           this.drawText(this.message, 1670146, 11);
                                           break;
                                        default:
                                           break;
                                     }
                                  }
                               }
                               break;
                            case 2:
                               EffectPool.sprites[EffectPool.indexOf(77)].draw(this.ended, 380 + GameUtil.view.offsetX, 233);
                               break;
                            case 4:
                               this.player.draw();
                               break;
                            case 5:
                               this.player.draw();
                               if (!this.advance) {
                                  EffectPool.sprites[EffectPool.indexOf(this.bulletX[this.cursor])].draw(this.cursor % 2 != 0 && this.cursor <= 4, this.cursor % 2 != 0 && this.cursor <= 4 ? 200 : 40, 262 - EffectPool.sprites[EffectPool.indexOf(this.bulletX[this.cursor])].height / 2);
                                  graphics.drawImage(GameUtil.uiImages.getImage(34), 0, 320, 36);
                                  this.drawText(this.message, 1670146, 11);
                               }
                               break;
                            case 6:
                               this.player.draw();
                               break;
                            default:
                               break;
                         }
                      }
                      break;
                   case 2:
                      switch (this.subStep) {
                         case 1:
                            GameCanvas.graphics.drawImage(GameUtil.propImages.getImage(54), 180, 177, 20);
                            EffectPool.sprites[EffectPool.indexOf(173)].draw(true, 200, 180);
                            break;
                         case 2:
                            GameCanvas.graphics.drawImage(GameUtil.propImages.getImage(54), 180, 177, 20);
                            EffectPool.sprites[EffectPool.indexOf(173)].draw(true, 200, 180);
                            EffectPool.sprites[EffectPool.indexOf(this.bulletX[0])].draw(false, 40, 262 - EffectPool.sprites[EffectPool.indexOf(this.bulletX[0])].height / 2);
                            graphics.drawImage(GameUtil.uiImages.getImage(34), 0, 320, 36);
                            this.drawText(this.message, 1670146, 11);
                            // Once the fade timer reaches 250, the whole screen is blacked out
                            // over the scene.
                            if (GameUtil.fadeTimer >= 250) {
                               GameCanvas.graphics.setColor(0);
                               GameCanvas.graphics.fillRect(0, 0, 240, 320);
                            }
                            break;
                         case 3:
                            EffectPool.sprites[EffectPool.indexOf(164)].drawEffect(true, 140, 175 + (this.animFrame % 2 == 0 ? 0 : 1), this.animFrame % 2 == 0 ? 21 : 22);
                            EffectPool.sprites[EffectPool.indexOf(164)].draw(true, 140, 175 + (this.animFrame % 2 == 0 ? 0 : 1));
                            EffectPool.sprites[EffectPool.indexOf(86)].drawEffect(true, 120, 200 + (this.animFrame % 2 == 0 ? 1 : 0), this.animFrame % 2 == 0 ? 21 : 22);
                            EffectPool.sprites[EffectPool.indexOf(86)].draw(true, 120, 200 + (this.animFrame % 2 == 0 ? 1 : 0));
                            EffectPool.sprites[EffectPool.indexOf(207)].drawEffect(true, 95, 165 + (this.animFrame % 2 == 0 ? 0 : 1), this.animFrame % 2 == 0 ? 21 : 22);
                            EffectPool.sprites[EffectPool.indexOf(207)].draw(true, 95, 165 + (this.animFrame % 2 == 0 ? 0 : 1));
                            EffectPool.sprites[EffectPool.indexOf(184)].drawEffect(true, 70, 195 + (this.animFrame % 2 == 0 ? 1 : 0), this.animFrame % 2 == 0 ? 21 : 22);
                            EffectPool.sprites[EffectPool.indexOf(184)].draw(true, 70, 195 + (this.animFrame % 2 == 0 ? 1 : 0));
                            if (this.player.state == 7) {
                               EffectPool.sprites[EffectPool.indexOf(this.player.spriteId)].drawEffect(this.player.facingRight, this.player.screenX + this.player.drawOffsetX, this.player.screenY - this.player.drawOffsetY - GameUtil.verticalShift, this.animFrame % 2 == 0 ? 21 : 22);
                            }

                            this.player.draw();
                            if (!this.advance) {
                               EffectPool.sprites[EffectPool.indexOf(this.bulletX[0])].draw(false, 40, 262 - EffectPool.sprites[EffectPool.indexOf(this.bulletX[0])].height / 2);
                               graphics.drawImage(GameUtil.uiImages.getImage(34), 0, 320, 36);
                               this.drawText(this.message, 1670146, 11);
                            }

                            if (GameUtil.fadeTimer >= 250) {
                               GameCanvas.graphics.setColor(0);
                               GameCanvas.graphics.fillRect(0, 0, 240, 320);
                            }
                            break;
                         case 4:
                            EffectPool.sprites[EffectPool.indexOf(165)].drawEffect(true, this.anchorX - 30, 175 + (this.animFrame % 2 == 0 ? 0 : 1), this.animFrame % 3 + 21);
                            EffectPool.sprites[EffectPool.indexOf(165)].draw(true, this.anchorX - 30, 175 + (this.animFrame % 2 == 0 ? 0 : 1));
                            EffectPool.sprites[EffectPool.indexOf(87)].drawEffect(true, this.anchorX - 50, 200 + (this.animFrame % 2 == 0 ? 0 : 1), this.animFrame % 3 + 21);
                            EffectPool.sprites[EffectPool.indexOf(87)].draw(true, this.anchorX - 50, 200 + (this.animFrame % 2 == 0 ? 0 : 1));
                            EffectPool.sprites[EffectPool.indexOf(208)].drawEffect(true, this.anchorX - 75, 165 + (this.animFrame % 2 == 0 ? 0 : 1), this.animFrame % 3 + 21);
                            EffectPool.sprites[EffectPool.indexOf(208)].draw(true, this.anchorX - 75, 165 + (this.animFrame % 2 == 0 ? 0 : 1));
                            EffectPool.sprites[EffectPool.indexOf(185)].drawEffect(true, this.anchorX - 100, 195 + (this.animFrame % 2 == 0 ? 0 : 1), this.animFrame % 3 + 21);
                            EffectPool.sprites[EffectPool.indexOf(185)].draw(true, this.anchorX - 100, 195 + (this.animFrame % 2 == 0 ? 0 : 1));
                            EffectPool.sprites[EffectPool.indexOf(68)].drawEffect(true, this.anchorX, 190 + (this.animFrame % 2 == 0 ? 0 : 1), this.animFrame % 3 + 21);
                            EffectPool.sprites[EffectPool.indexOf(68)].draw(true, this.anchorX, 190 + (this.animFrame % 2 == 0 ? 0 : 1));
                            // The first two animation frames of this step are fully black.
                            if (this.animFrame <= 1) {
                               graphics.setColor(0);
                               graphics.fillRect(0, 0, 240, 320);
                            }
                      }
                }
             }
          }

          if (this.hintShown) {
             Graphics graphics = GameCanvas.graphics;
             graphics.setColor(0);
             graphics.fillRect(0, 130, 240, 60);
             graphics.setColor(16777215);
             String line = "Nhấn phím 5 để sử dụng đạo cụ";
             graphics.drawString(line, 120, 160, 33);
             line = "Nhấn phím 6/3 để nhảy tới trước";
             graphics.drawString(line, 120, 178, 33);
             // The key is checked here because update returns early while the hint is shown. 53 is
             // KEY_NUM5.
             if (GameCanvas.keyCode == -5 || GameCanvas.keyCode == 53) {
                this.gameOver2 = true;
                this.hintShown = false;
             }
          }

          GameUtil.beginHud();
          // The HUD is hidden during cutscenes. hasHint here marks stage clear.
          if (!this.active) {
             GameUtil.drawHud(GameCanvas.graphics, this.startX, this.baseY, this.player.health);
          }

          if (this.hasHint) {
             GameUtil.drawStageClear(53, 144, this.frame);
          }

          if (this.gameOver) {
             GameUtil.drawGameOver(51, 144, this.frame);
          }

          if (this.dying) {
             GameUtil.drawLifeLost(this.startX, this.baseY, this.frame, 100, 160);
          }

          GameUtil.endHud();
       }
    }
}
