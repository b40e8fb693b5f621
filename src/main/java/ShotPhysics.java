/*
 * Runs a game in which the player walks under a ball that falls in 20.12 fixed point and hits it
 * back up with body zones. onInput sets the walk direction and the power meter; update(dt) moves
 * the player, sweeps the meter, flies the ball and tests it against the zones. A hit scores
 * points, relaunches the ball at an angle set by where it struck, and plays a reaction animation.
 * Reaching the ground ends the round, and reset starts a new one. render draws everything from the
 * same fields, and reset must run before update or render because activeSprite starts out null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShotPhysics {

    /**
     * Per-level tables indexed by level 0 to 3: the launch speed range after a hit, and how many
     * ms a released charge keeps the zones live; higher levels lower both speeds and shorten the
     * window.
     */
    public static final int[] MIN_POWER = {100, 80, 60, 40};
    public static final int[] MAX_POWER = {425, 400, 375, 350};
    public static final int[] CHARGE_TIME = {800, 700, 600, 500};
    /**
     * Points per hit zone; index 0, the whole body, is never scored because the hit test starts at
     * zone 1.
     */
    public static final int[] ZONE_POINTS = {0, 4, 2, 2, 2, 2, 2, 6, 6, 4};
    /**
     * Banked points needed, per level, to start a random special kick; the surplus carries over.
     */
    public static final int[] BONUS_THRESHOLD = {20, 40, 60, 100};
    public static final int Y_OFFSET = -15;
    /**
     * The same offset in 20.12, for comparing with ball positions before they are shifted to
     * pixels.
     */
    public static final int Y_OFFSET_FP = Y_OFFSET << 12;
    // Hit zones relative to the player as {x1, y1, x2, y2} in 20.12 fixed point; zone 0 is the whole player
    public static final int[][] ZONES = {{-69632, -245760, 73728, 0}, {-16384, -245760, 20480, -245760}, {-53248, -184320, -20480, -196608}, {24576, -196608, 49152, -184320}, {-12288, -172032, 16384, -172032}, {-45056, -81920, -24576, -81920}, {24576, -81920, 45056, -81920}, {-65536, -8192, -45056, -8192}, {40960, -8192, 65536, -8192}, {-12288, -16384, 12288, -16384}};
    /**
     * Edges of zones 1 and 2 split the space around the player into the 3x3 grid that picks the
     * aim layer.
     */
    public static final int ZONE1_LEFT = ZONES[1][0];
    public static final int ZONE1_RIGHT = ZONES[1][2];
    public static final int ZONE1_TOP = ZONES[1][1];
    public static final int ZONE2_TOP = ZONES[2][1];
    /**
     * Per flight type: gravity for the 40140 * gravity * t * t >> 33 drop term, then ball extents
     * {left, top, right, bottom} relative to its position in 20.12.
     */
    public static final int[] GRAVITY = {18432, 8192, 24576, 16384};
    public static final int[][] BALL_BOUNDS = {{-12288, -28672, 12288, -4096}, {-12288, -32768, 16384, -4096}, {-12288, -28672, 12288, -4096}, {-4096, -12288, 8192, -4096}};
    public MatchScreen match;
    public int score;
    public int goalTarget;
    private Image shadowImage;
    private Image markerImage;
    private int level;
    /**
     * Animation state and sprite index: 0 idle, 1 walking left, 2 walking right, 3 to 11 reactions
     * to zones 1 to 9, 12 the ball-lost sequence.
     */
    private int state;
    private int playerX;
    private int playerY;
    /**
     * Held walk direction, -1, 0 or 1; setState writes it even when it refuses the state change,
     * so a direction pressed during a reaction applies once the reaction ends.
     */
    private int dirX;
    /**
     * Power meter in 0..4096, where 4096 is full; chargeDir is its sweep direction and is 0 when
     * the meter is frozen.
     */
    private int chargeLevel;
    private int chargeDir;
    /**
     * Remaining ms of the window opened by releasing OK; while it is positive the zones are live
     * and a hit uses chargeLevel as power.
     */
    private int chargeTimer;
    /**
     * Points gained toward the next special kick.
     */
    private int kickProgress;
    /**
     * Active special kick 0 to 5, or -1 for none; kickTimer holds its remaining ms.
     */
    private int kickType;
    private int kickTimer;
    /**
     * ms since the last startKick; drives the banner.
     */
    private int elapsed;
    /**
     * Which of the nine aim layers (row * 3 + column) of the idle and walking sprites is visible.
     */
    private int aimIndex;
    private SpriteSet[] sprites;
    private SpriteSet activeSprite;
    /**
     * Output of FootballCareer.intersect: the x, y where the ball path crossed a zone.
     */
    private int[] hitPoint = new int[2];
    private Image spriteImage;
    /**
     * False from the first ground contact until reset; it stops hit tests and triggers state 12.
     */
    private boolean ballInPlay;
    /**
     * Ball behaviour 0 to 3, which selects GRAVITY, BALL_BOUNDS and the draw frames; it is -1 only
     * inside reset, to force setFlightType to apply.
     */
    private int flightType;
    private int posX;
    private int posY;
    /**
     * Trajectory origin: each step recomputes posX and posY from the launch point, velX, velY and
     * airTime rather than integrating them.
     */
    private int launchX;
    private int launchY;
    /**
     * Launch speed; 0 stops all ball motion.
     */
    private int speed;
    private int velX;
    private int velY;
    /**
     * Launch direction in degrees, where 90 is straight up; the wall and range code treat values
     * below 90 as heading for the right wall.
     */
    private int angleDeg;
    private int airTime;
    /**
     * airTime at which the ball first moved downward in this flight, or 0 before that.
     */
    private int apexTime;
    private int gravity;
    private int[] bounds;
    /**
     * 1 while the +points label flies along its own arc from startX, startY; otherwise 0.
     */
    private int popupPhase;
    private int lastPoints;
    private int popupX;
    private int popupY;
    private int startX;
    private int startY;
    private int arcPower;
    private int arcVelX;
    private int arcVelY;
    private int arcAngle;
    private int arcTime;
    /**
     * Counts down from 200 ms after each hit and is passed to drawHud as a flag while positive.
     */
    private int kickDelay;

    /**
     * Loads the sprite set and images only; activeSprite stays null until reset.
     */
    public ShotPhysics(MatchScreen m) throws Exception {
        match = m;
        sprites = SpriteSet.load("/bc");
        shadowImage = Image.createImage("/b.png");
        markerImage = sprites[0].images[0];
        spriteImage = sprites[0].images[1];
    }

    public final void reset() {
        if (activeSprite != null) {
            activeSprite.stop();
        }
        activeSprite = null;
        kickType = -1;
        kickTimer = 0;
        kickProgress = 0;
        chargeTimer = 0;
        dirX = 0;
        chargeDir = 0;
        chargeLevel = 0;
        playerX = MatchScreen.START_X;
        playerY = MatchScreen.GROUND_Y - 16376;
        aimIndex = 4;
        setState(0);
        ballInPlay = true;
        posX = MatchScreen.START_X;
        posY = 0;
        // Setting -1 first makes setFlightType(0, true) see a change, so gravity, bounds and the
        // trajectory are always reinitialised.
        flightType = -1;
        setFlightType(0, true);
        popupPhase = 0;
        kickDelay = 0;
        score = 0;
        // For example, stage 60 needs 900 points and plays at level 2.
        goalTarget = match.stage * 15;
        level = Math.min(3, match.stage / 25);
        // A 1 ms update places the sprite and picks the aim layer before the first render.
        update(1);
    }

    /**
     * Switches only from idle or walking, or once the running animation has ended. A switch clears
     * the meter, which means walking off cancels a charge, and restarts the state's sprite.
     */
    private void setState(int newState) {
        if (newState == 1) {
            dirX = -1;
        } else if (newState == 2) {
            dirX = 1;
        } else {
            dirX = 0;
        }
        // Idle and walking states can always be interrupted; others only once their animation ended
        if (state == 0 || state == 1 || state == 2 || activeSprite == null || !activeSprite.isPlaying()) {
            state = newState;
            chargeDir = 0;
            chargeLevel = 0;
            if (activeSprite != null) {
                activeSprite.stop();
            }
            // The sprite set index equals the state number.
            activeSprite = sprites[state];
            activeSprite.start();
            if (state == 0 || state == 1 || state == 2) {
                // Idle and walking sprites hold one layer per aim cell, and only the current
                // aimIndex is opaque.
                for (int i = 0; i < 9; i++) {
                    activeSprite.layers[i].alpha = aimIndex == i ? 255 : 0;
                }
            }
            activeSprite.advance(65);
        }
    }

    /**
     * Starts special kick k, or ends the current one when k is -1. Kicks 0, 1 and 2 switch to
     * flight types 1, 2 and 3 but keep the current trajectory. Kicks 3 to 5 keep type 0. -1
     * returns to type 0 and, if the type changed, restarts the ball at its apex from the current
     * position. Kicks 1, 4 and 5 last 10000 ms; the others last randomRange(10000, 20000).
     */
    private void startKick(int k) {
        int flight = -1;
        if (k == 0) {
            kickTimer = FootballCareer.randomRange(10000, 20000);
            flight = 1;
        } else if (k == 1) {
            kickTimer = 10000;
            flight = 2;
        } else if (k == 2) {
            kickTimer = FootballCareer.randomRange(10000, 20000);
            flight = 3;
        } else if (k == 3) {
            kickTimer = FootballCareer.randomRange(10000, 20000);
            flight = 0;
        } else if (k == 4) {
            kickTimer = 10000;
            flight = 0;
        } else if (k == 5) {
            kickTimer = 10000;
            flight = 0;
        }
        setFlightType(flight != -1 ? flight : 0, flight == -1);
        kickType = k;
        if (kickType != -1 && match.vibrationEnabled) {
            DrawUtil.vibrate(250);
        }
        // Restarts the banner timing used by render.
        elapsed = 0;
    }

    /**
     * Does nothing if f is already active. With reset set, the ball restarts from its current
     * position with a straight-up speed of 100, and airTime is set so it sits at the apex.
     */
    private void setFlightType(int f, boolean reset) {
        if (flightType != f) {
            flightType = f;
            gravity = GRAVITY[flightType];
            bounds = BALL_BOUNDS[flightType];
            if (reset) {
                launchX = posX;
                launchY = posY;
                angleDeg = 90;
                velX = 0;
                speed = 100;
                velY = 100;
                // Start at the apex of a vertical throw
                airTime = (int) (((long) velY << 32) / (40140L * gravity));
                apexTime = 0;
            }
        }
    }

    /**
     * Advances dt ms. The sprite advances once, by at most 62 ms; everything else runs in substeps
     * of up to 50 ms, so dt = 120 gives substeps of 50, 50 and 20.
     */
    public final void update(int dt) {
        elapsed += dt;
        kickDelay -= dt;
        activeSprite.advance(Math.min(dt, 62));
        for (int rem = dt; rem > 0; rem -= 50) {
            int stepDt = Math.min(rem, 50);
            // A held direction turns idle into walking, and the player moves only in the walking
            // states.
            if (dirX != 0) {
                if (state == 0) {
                    setState(dirX < 0 ? 1 : 2);
                }
                if (state == 1 || state == 2) {
                    // 200 units per ms in 20.12 is about 49 px per second.
                    playerX += 200 * stepDt * dirX;
                    // Clamps so that the whole-body zone 0 stays within 0 to FIELD_WIDTH.
                    if (playerX + ZONES[0][0] < 0) {
                        playerX = -ZONES[0][0];
                    } else if (playerX + ZONES[0][2] >= MatchScreen.FIELD_WIDTH) {
                        playerX = MatchScreen.FIELD_WIDTH - ZONES[0][2];
                    }
                }
            }
            if (chargeDir != 0) {
                // While OK is held the meter sweeps 0 to 4096 and back at 5 units per ms, about
                // 820 ms per sweep, and bounces at both ends.
                chargeLevel += 5 * stepDt * chargeDir;
                if (chargeLevel < 0) {
                    chargeLevel = 0;
                    chargeDir = 1;
                } else if (chargeLevel > 4096) {
                    chargeLevel = 4096;
                    chargeDir = -1;
                }
            }
            if (chargeTimer > 0) {
                chargeTimer = Math.max(0, chargeTimer - stepDt);
                // If the window closes without a hit, the meter is cleared.
                if (chargeTimer == 0) {
                    chargeDir = 0;
                    chargeLevel = 0;
                }
            }
            if (kickType != -1) {
                kickTimer -= stepDt;
                // startKick(-1) also sets kickType back to -1.
                if (kickTimer <= 0) {
                    kickTimer = 0;
                    startKick(-1);
                }
            }
            if (popupPhase == 1) {
                arcTime += stepDt;
                if (arcTime < 1000) {
                    popupX = startX + arcVelX * arcTime;
                    // The popup label follows its own parabola for 1000 ms, independent of the
                    // ball.
                    popupY = startY - arcVelY * arcTime + (int) (657653760L * arcTime * arcTime >> 33);
                } else {
                    popupPhase = 0;
                }
            }
            if (speed != 0) {
                airTime += stepDt;
                int at = airTime;
                // Level scales the time fed to the trajectory: level 0 runs 20/128 slower, levels
                // 2 and 3 run 20/128 and 40/128 faster. At airTime 640, level 3 evaluates the
                // curve at 840.
                if (level == 0) {
                    at -= at * 20 >> 7;
                } else if (level == 2) {
                    at += at * 20 >> 7;
                } else if (level == 3) {
                    at += at * 40 >> 7;
                }
                int prevX = posX;
                int prevY = posY;
                // The position is a closed-form parabola from the launch point; flight type 1
                // halves both velocity terms but not the gravity term.
                if (flightType == 1) {
                    posX = launchX + (velX * at >> 1);
                    posY = launchY - (velY * at >> 1) + (int) (40140L * gravity * at * at >> 33);
                } else {
                    posX = launchX + velX * at;
                    posY = launchY - velY * at + (int) (40140L * gravity * at * at >> 33);
                }
                // Reflect off the side walls
                if (prevX + bounds[0] < 0) {
                    prevX = -(prevX + bounds[0] + bounds[0]);
                } else if (prevX + bounds[2] > MatchScreen.FIELD_WIDTH) {
                    prevX = MatchScreen.FIELD_WIDTH - (prevX + bounds[2] + bounds[2] - MatchScreen.FIELD_WIDTH);
                }
                // Mirrors the ball edge back inside, so a left edge at -x ends at +x. Because the
                // position is recomputed from launchX, this mirrors the rest of the path instead
                // of changing velX; angleDeg flips only if it still points at that wall.
                if (posX + bounds[0] < 0) {
                    posX = -(posX + bounds[0] + bounds[0]);
                    if (angleDeg > 90) {
                        angleDeg = 180 - angleDeg;
                    }
                } else if (posX + bounds[2] > MatchScreen.FIELD_WIDTH) {
                    posX = MatchScreen.FIELD_WIDTH - (posX + bounds[2] + bounds[2] - MatchScreen.FIELD_WIDTH);
                    if (angleDeg < 90) {
                        angleDeg = 180 - angleDeg;
                    }
                }
                if (ballInPlay) {
                    int hitZone = -1;
                    int dy;
                    if ((dy = posY - prevY) != 0) {
                        if (dy > 0 && apexTime == 0) {
                            apexTime = airTime;
                        }
                        // Zones are tried in order 1 to 9, and the first one crossed wins.
                        for (int zoneIdx = 1; zoneIdx < ZONES.length && hitZone == -1; zoneIdx++) {
                            // Zones are live only during a released charge window. Kick 5 also
                            // lets the three lowest zones, 7, 8 and 9, catch a falling ball
                            // without charging.
                            if (chargeTimer > 0 || kickType == 5 && dy > 0 && (zoneIdx == 7 || zoneIdx == 8 || zoneIdx == 9)) {
                                int[] zr = ZONES[zoneIdx];
                                int x1 = playerX + zr[0];
                                int y1 = playerY + zr[1];
                                int x2 = playerX + zr[2];
                                int y2 = playerY + zr[3];
                                // The step is tested as three segments: the ball's position and
                                // its left and right edges, so a flat zone line is not slipped
                                // past. An edge hit is shifted back by that edge's offset.
                                if (FootballCareer.intersect(prevX, prevY, posX, posY, x1, y1, x2, y2, hitPoint)) {
                                    hitZone = zoneIdx;
                                } else if (FootballCareer.intersect(prevX + bounds[0], prevY, posX + bounds[0], posY, x1, y1, x2, y2, hitPoint)) {
                                    hitZone = zoneIdx;
                                    hitPoint[0] -= bounds[0];
                                } else if (FootballCareer.intersect(prevX + bounds[2], prevY, posX + bounds[2], posY, x1, y1, x2, y2, hitPoint)) {
                                    hitZone = zoneIdx;
                                    hitPoint[0] -= bounds[2];
                                }
                            }
                        }
                    }
                    if (hitZone != -1) {
                        SoundManager.play(2, 1, false);
                        int pts = ZONE_POINTS[hitZone];
                        // Kick 3 doubles the zone value and kick 4 halves it, so a 2-point zone
                        // gives 4 or 1.
                        if (kickType == 3) {
                            pts <<= 1;
                        } else if (kickType == 4) {
                            pts >>= 1;
                        }
                        score += pts;
                        kickProgress += pts;
                        // For example, at level 0 with 18 banked, a 4-point hit reaches 22, starts
                        // a random kick and keeps 2.
                        if (kickProgress >= BONUS_THRESHOLD[level]) {
                            kickProgress -= BONUS_THRESHOLD[level];
                            startKick(FootballCareer.randomRange(0, 5));
                        }
                        kickDelay = 200;
                        int zoneW = ZONES[hitZone][2] - ZONES[hitZone][0];
                        int zoneCX = playerX + ZONES[hitZone][0] + (zoneW >> 1);
                        // Offset of the hit from the zone centre steers the new direction
                        int zoneOff = (hitPoint[0] - zoneCX << 12) / zoneW;
                        // zoneOff is the hit offset from the zone centre as a fraction of zone
                        // width, with 4096 as one width, so edge hits give about ±2048. At level 0
                        // a right-edge hit gives 90 - (20 * 2048 >> 12) = 80; at level 3 the same
                        // hit tilts 17 degrees.
                        angleDeg = 90 - ((20 + level * 5) * zoneOff >> 12);
                        posX = launchX = hitPoint[0];
                        posY = launchY = hitPoint[1];
                        // A charged hit maps the frozen meter onto MIN_POWER..MAX_POWER. An
                        // uncharged one, a kick 5 foot catch, uses the midpoint, which is 262 at
                        // level 0.
                        if (chargeTimer > 0) {
                            speed = MIN_POWER[level] + ((MAX_POWER[level] - MIN_POWER[level]) * chargeLevel >> 12);
                        } else {
                            speed = MIN_POWER[level] + ((MAX_POWER[level] - MIN_POWER[level]) * 2048 >> 12);
                        }
                        long wallDistance;
                        long range;
                        // Steepen the angle until the horizontal range stays inside the field
                        do {
                            wallDistance = angleDeg < 90 ? MatchScreen.FIELD_WIDTH - (launchX + 10) : launchX + 10;
                            // range is speed² · sin(2·angle) / g in these units. While it would
                            // pass the wall the ball is heading for, each pass moves the angle 10
                            // degrees toward 90.
                            if ((range = Math.abs((speed * speed * 1000000L >> 12) * FootballCareer.sin(angleDeg << 1) / (40140L * gravity >> 12))) > wallDistance) {
                                angleDeg += angleDeg < 90 ? 10 : -10;
                            }
                        } while (range > wallDistance);
                        // A straight-up launch gets a nonzero tilt, because non-negative draws are
                        // shifted up by one.
                        if (angleDeg == 90) {
                            int tilt = FootballCareer.randomRange(-2, 1);
                            angleDeg += tilt < 0 ? tilt : tilt + 1;
                        }
                        // Velocity components treat sin and cos results as 12-bit fractions, hence
                        // the >> 12.
                        velX = (int) (speed * (long) FootballCareer.cos(angleDeg) >> 12);
                        velY = (int) (speed * (long) FootballCareer.sin(angleDeg) >> 12);
                        apexTime = 0;
                        airTime = 0;
                        chargeTimer = 0;
                        chargeDir = 0;
                        chargeLevel = 0;
                        // Hit zone n asks for reaction state n + 2; setState ignores the request
                        // while another reaction is still playing.
                        if (hitZone == 1) {
                            setState(3);
                        } else if (hitZone == 2) {
                            setState(4);
                        } else if (hitZone == 3) {
                            setState(5);
                        } else if (hitZone == 4) {
                            setState(6);
                        } else if (hitZone == 5) {
                            setState(7);
                        } else if (hitZone == 6) {
                            setState(8);
                        } else if (hitZone == 7) {
                            setState(9);
                        } else if (hitZone == 8) {
                            setState(10);
                        } else if (hitZone == 9) {
                            setState(11);
                        }
                        lastPoints = pts;
                        popupX = startX = posX;
                        popupY = startY = posY;
                        // The label flies at 45 or 135 degrees: toward the screen interior when
                        // within 10 px of either edge, otherwise opposite to the ball's new
                        // direction.
                        if (popupX < 40960) {
                            arcAngle = 45;
                        } else if (popupX > DrawUtil.screenWidth - 10 << 12) {
                            arcAngle = 135;
                        } else {
                            arcAngle = angleDeg < 90 ? 135 : 45;
                        }
                        arcPower = 125;
                        arcVelX = (int) (arcPower * (long) FootballCareer.cos(arcAngle) >> 12);
                        arcVelY = (int) (arcPower * (long) FootballCareer.sin(arcAngle) >> 12);
                        arcTime = 0;
                        popupPhase = 1;
                    }
                }
                // Ground contact loses the ball. Each contact halves speed, and while speed stays
                // above 5 the ball bounces from GROUND_Y at the same angle. For example 262
                // bounces at 131, 65, 32, 16 and 8; at 4 it stops bouncing, and later steps below
                // ground halve it to 0, which stops motion.
                if (posY > MatchScreen.GROUND_Y) {
                    if (score < goalTarget && state != 12) {
                        SoundManager.play(2, 1, false);
                    }
                    speed >>= 1;
                    ballInPlay = false;
                    if (speed > 5) {
                        launchX = posX;
                        launchY = MatchScreen.GROUND_Y;
                        posY = launchY;
                        velX = (int) (speed * (long) FootballCareer.cos(angleDeg) >> 12);
                        velY = (int) (speed * (long) FootballCareer.sin(angleDeg) >> 12);
                        airTime = 0;
                    }
                }
            }
            // Switches to state 12, retrying each step until setState accepts it.
            if (state != 12 && !ballInPlay) {
                setState(12);
                SoundManager.playOnce(6);
            }
            // Finished reactions return to idle or walking, following the held direction; a
            // finished state 12 starts a new round via reset.
            if (!activeSprite.isPlaying() && state != 0 && state != 1 && state != 2) {
                if (state == 12) {
                    reset();
                } else if (dirX == 0) {
                    setState(0);
                } else {
                    setState(dirX < 0 ? 1 : 2);
                }
            }
            // Columns are split by zone 1's left and right edges, using the ball's nearer edge;
            // rows are split by the tops of zones 1 and 2. The index is row * 3 + column.
            if (state == 0 || state == 1 || state == 2) {
                activeSprite.layers[aimIndex].alpha = 0;
                if (posX + bounds[2] < playerX + ZONE1_LEFT) {
                    if (posY > playerY + ZONE2_TOP) {
                        aimIndex = 6;
                    } else if (posY > playerY + ZONE1_TOP) {
                        aimIndex = 3;
                    } else {
                        aimIndex = 0;
                    }
                } else if (posX + bounds[0] > playerX + ZONE1_RIGHT) {
                    if (posY > playerY + ZONE2_TOP) {
                        aimIndex = 8;
                    } else if (posY > playerY + ZONE1_TOP) {
                        aimIndex = 5;
                    } else {
                        aimIndex = 2;
                    }
                } else if (posY > playerY + ZONE2_TOP) {
                    aimIndex = 7;
                } else if (posY > playerY + ZONE1_TOP) {
                    aimIndex = 4;
                } else {
                    aimIndex = 1;
                }
                activeSprite.layers[aimIndex].alpha = 255;
            }
            // Frames are 128 px wide. Vertically the screenHeight terms cancel, which leaves
            // playerY in px minus 128 minus 15.
            activeSprite.offsetX = (DrawUtil.screenWidth - 128 >> 1) + (playerX >> 12) - DrawUtil.centerX;
            activeSprite.offsetY = DrawUtil.screenHeight - 128 + (playerY >> 12) - DrawUtil.screenHeight + Y_OFFSET;
        }
    }

    /**
     * Draws back to front: ground image, ball shadow, player, meter, kick banner, points popup,
     * ball with top marker, then the HUD. Anchor 33 is HCENTER|BOTTOM, 17 is HCENTER|TOP and 20 is
     * TOP|LEFT.
     */
    public final void render(Graphics graphics) {
        graphics.drawImage(shadowImage, DrawUtil.centerX, DrawUtil.screenHeight, 33);
        int shadowStep = 3;
        if (flightType != 3) {
            // Shadow step 0..3 comes from height above ground in 32 px units (>> 17 drops 12
            // fraction bits and 5 more); flight type 3 always uses step 3.
            shadowStep = Math.max(0, Math.min(3, MatchScreen.GROUND_Y - posY >> 17));
        }
        // Shadow frames sit side by side: step s starts at (13 - s) * s and is 12 - 2s wide,
        // giving 0..12, 12..22, 22..30 and 30..36.
        DrawUtil.drawRegion(graphics, spriteImage, (13 - shadowStep) * shadowStep, 16, 12 - shadowStep * 2, 5, posX >> 12, DrawUtil.screenHeight + Y_OFFSET, 33);
        activeSprite.draw(graphics);
        // The meter frame is 61 px wide; its fill grows to 55 px at 4096 and is never less than 1
        // px.
        if (chargeLevel > 0) {
            int bx = DrawUtil.centerX - 30;
            DrawUtil.drawRegion(graphics, match.hudImage, 105, 0, 61, 7, bx, 12, 20);
            if (chargeLevel > 0) {
                DrawUtil.drawRegion(graphics, match.hudImage, 108, 7, Math.max(1, 55 * chargeLevel >> 12), 3, bx + 3, 14, 20);
            }
        }
        if (kickType != -1 && elapsed < 1128) {
            // The banner stays 14 px high until elapsed 1000, then its clip shrinks over 128 ms.
            // At elapsed 1064 it is 14 * 64 >> 7 = 7 px, centred on the text band.
            int bannerHeight = Math.min(14, 14 * (1128 - elapsed) >> 7);
            if (bannerHeight > 0) {
                graphics.setClip(0, 16 + (14 - bannerHeight >> 1), DrawUtil.screenWidth, bannerHeight);
                match.bannerFont.draw(graphics, match.texts[3 + kickType], DrawUtil.centerX, 16, 17);
                graphics.setClip(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
            }
        }
        if (popupPhase == 1) {
            match.scoreFont.draw(graphics, match.textBuilder.reset().append("+").append(lastPoints), popupX >> 12, (popupY >> 12) + Y_OFFSET, 33);
        }
        // The ball blinks while a special kick is about to run out
        if (kickType == -1 || kickTimer > 1500 || (kickTimer & 0xff) < 128) {
            if (flightType == 0) {
                // The spin period per frame shrinks with speed, with a floor of 30 ms; at speed
                // 262 each of the three frames shows for 38 ms.
                int rot = Math.max(30, 300 - speed);
                int frame = airTime % (rot * 3) / rot;
                int sx = 0;
                // The sheet column sets the ball's look: 54, 62 or 70 for kicks 3, 4 or 5 while in
                // play, otherwise 38.
                if (kickType != -1 && ballInPlay) {
                    if (kickType == 3) {
                        sx = 54;
                    } else if (kickType == 4) {
                        sx = 62;
                    } else if (kickType == 5) {
                        sx = 70;
                    }
                } else {
                    sx = 38;
                }
                DrawUtil.drawRegion(graphics, spriteImage, sx, 8 * frame, 8, 8, posX >> 12, (posY >> 12) + Y_OFFSET, 33);
            } else if (flightType == 1) {
                // For the first 180 ms of air time, type 1 draws one fixed 11x11 frame; after that
                // its four phases map to frames 0, 1, 0, 2.
                if (airTime > 180) {
                    int rot = Math.max(400, 1000 - speed);
                    int frame = airTime % (rot * 4) / rot;
                    if (frame == 2) {
                        frame = 0;
                    } else if (frame == 3) {
                        frame = 2;
                    }
                    DrawUtil.drawRegion(graphics, spriteImage, 9 * frame, 0, 9, 16, posX >> 12, (posY >> 12) + Y_OFFSET + 4, 33);
                } else {
                    DrawUtil.drawRegion(graphics, spriteImage, 9 * 3, 0, 11, 11, posX >> 12, (posY >> 12) + Y_OFFSET + 1, 33);
                }
            } else if (flightType == 2) {
                // Type 2 cycles three 8x8 frames, and type 3 below cycles two 5x5 frames; both run
                // faster at higher speed.
                int rot = Math.max(40, 700 - speed);
                int frame = airTime % (rot * 3) / rot;
                DrawUtil.drawRegion(graphics, spriteImage, 18 + 16 + 4 + 8, 8 * frame, 8, 8, posX >> 12, (posY >> 12) + Y_OFFSET, 33);
            } else if (flightType == 3) {
                int rot = Math.max(20, 350 - speed);
                int frame = airTime % (rot * 2) / rot;
                DrawUtil.drawRegion(graphics, spriteImage, 9 * 3 + frame * 5, 11, 5, 5, posX >> 12, (posY >> 12) + Y_OFFSET, 33);
            }
            // Marker at the top edge while the ball is above the screen
            if (ballInPlay && posY + Y_OFFSET_FP <= bounds[3]) {
                // The marker alternates between two 7 px frames every 256 ms of currentTime and is
                // pinned to the top edge at the ball's x.
                DrawUtil.drawRegion(graphics, markerImage, 7 * ((DrawUtil.currentTime() & 0x1ff) >> 8), 0, 7, 13, posX >> 12, 0, 17);
            }
        }
        // The flag passed here is true for 200 ms after each hit.
        match.drawHud(graphics, score, goalTarget, kickDelay > 0, true);
    }

    /**
     * On a press, left or right starts walking and OK while idle starts the meter sweep. On a
     * release, a direction returns to idle, and OK while idle with a nonzero meter freezes it and
     * opens the CHARGE_TIME hit window.
     */
    public final void onInput(boolean left, boolean right, boolean up, boolean down, boolean ok, boolean pressed) {
        if (pressed) {
            if (left) {
                setState(1);
                return;
            } else if (right) {
                setState(2);
                return;
            } else if (ok && state == 0) {
                chargeLevel = 0;
                chargeDir = 1;
                return;
            }
        } else {
            if (left || right) {
                setState(0);
                return;
            } else if (ok && state == 0 && chargeLevel > 0) {
                chargeTimer = CHARGE_TIME[level];
                chargeDir = 0;
            }
        }
    }
}
