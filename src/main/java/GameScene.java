/*
 * Drives a timed M3G presentation: either a two-unit exchange sequence or a single-unit rotating
 * showcase. reset copies scores from GameLogic, builds the shared rendering modes and calls
 * setupScene, which loads camera keyframes, models, overlay meshes and transforms into static
 * fields. update advances a byte state machine by the elapsed delta, and render draws whatever the
 * current state shows, so both rely on setupScene having filled the fields for the current mode.
 * release drops these objects and then flags the MIDlet instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public class GameScene {
    /**
     * 0 is the intro cutscene; 1 and 4 fade in wheel frames; 2 and 5 count a score down; 3 and 6
     * loop a highlight; 7 is the closing cutscene; 8 is the showcase started by startRace.
     */
    public static byte state;
    /**
     * Accumulates update's delta within the current state; most transitions reset it to zero.
     */
    private static int stateTimer;
    private static boolean finished;
    private static String titleText;
    /**
     * Shown value that state 5 steps down toward leftTarget; leftLabel mirrors it as text, and the
     * right-hand fields work the same way in state 2.
     */
    private static int leftValue;
    private static int rightValue;
    private static String leftLabel;
    private static String rightLabel;
    private static int leftTarget;
    private static int rightTarget;
    /**
     * Fixed point with 16 fractional bits; update keeps the integer part below 8.
     */
    private static int scrollOffset;
    private static ViewCamera camera;
    /**
     * Selects which player render draws: true draws leftPlayer, false draws rightPlayer.
     */
    private static boolean cameraPlaced;
    /**
     * Seven camera slots of six shorts each, position x,y,z then target x,y,z, starting at offsets
     * 0, 6, 12, 18, 24, 30 and 36.
     */
    private static short[] keyframeData;
    private static int leftModelIndex;
    private static int rightModelIndex;
    private static ResourceGroup leftPlayer;
    private static ResourceGroup rightPlayer;
    private static Transform worldTransform;
    /**
     * Indexed by unit type; its 23 entries match the 23 entries of textureIndexes and the 23 pairs
     * of scaleTable.
     */
    private static final String[] modelPaths = {"/op_tk.m3g", "/ratchet_tk.m3g", "/megatron_tk.m3g", "/ss_tk.m3g", "/metroplex_tk.m3g", "/blaster_tk.m3g", "/eject_tk.m3g", "/eject_tk.m3g", "/trypticon_tk.m3g", "/soundwave_tk.m3g", "/ratchet_tk.m3g", "/bumblebee_tk.m3g", "/grimlock_tk.m3g", "/ss_tk.m3g", "/ss_tk.m3g", "/prowl_tk.m3g", "/prowl_tk.m3g", "/jetfire_tk.m3g", "/sideswipe_tk.m3g", "/eject_tk.m3g", "/eject_tk.m3g", "/shockwave_tk.m3g", "/sideswipe_tk.m3g"};
    /**
     * A non-negative value is the resource id of an image that replaces the model's first texture;
     * -1 keeps the model's own texture.
     */
    private static final int[] textureIndexes = {-1, -1, -1, -1, -1, -1, -1, 65611, -1, -1, 65608, -1, -1, 65613, 65617, 65614, -1, -1, 65616, 65607, 65612, -1, -1};
    /**
     * Six shorts per model index: the wheel mesh offset x,y,z, then a second offset x,y,z used
     * only when its x or y is non-zero.
     */
    private static short[] boneData;
    /**
     * Phase boundaries. Phase p starts at frameCounts[p-1] (or at 0 for phase 0) and plays up to
     * frameCounts[p]-2.
     */
    private static short[] frameCounts;
    private static PolygonMode polygonMode;
    private static CompositingMode compositingMode;
    /**
     * Wheel mesh pair currently shown, 1 to 12; 0 means none.
     */
    private static int activeFrame;
    private static ResourceGroup[] wheelMeshes;
    private static Transform meshTransform;
    private static Transform wheelTransform;
    private static boolean hasWheelAnim;
    /**
     * Highlight mesh currently fading in, 1 to 6.
     */
    private static int highlightIndex;
    private static ResourceGroup highlightGroup;
    private static Transform cameraTransform;
    private static Sprite leftBadge;
    private static Sprite rightBadge;
    /**
     * Both badge arrays are indexed by GameModel.skinIndex.
     */
    public static final int[] leftBadgeFrames = {65622, 65620, 65618};
    public static final int[] rightBadgeFrames = {65623, 65621, 65619};
    /**
     * Two floats per unit type: the uniform scale at 2*type and the vertical translation at
     * 2*type+1.
     */
    private static final float[] scaleTable = {0.3F, 100.0F, 0.26F, 100.0F, 0.3F, 100.0F, 0.3F, 90.0F, 0.3F, 110.0F, 0.3F, 90.0F, 0.2F, 100.0F, 0.2F, 100.0F, 0.225F, 70.0F, 0.3F, 80.0F, 0.26F, 100.0F, 0.3F, 90.0F, 0.225F, 80.0F, 0.3F, 90.0F, 0.3F, 90.0F, 0.3F, 90.0F, 0.3F, 90.0F, 0.3F, 100.0F, 0.285F, 120.0F, 0.2F, 100.0F, 0.2F, 100.0F, 0.3F, 90.0F, 0.285F, 120.0F};

    public static final boolean isFinished() {
        return finished;
    }

    public static final void reset() {
        finished = false;
        state = 0;
        stateTimer = 0;
        // Scores and morale targets are copied only when both units exist; otherwise the previous
        // values remain.
        if (GameLogic.currentItem != null) {
            if (GameLogic.secondaryItem != null) {
                leftValue = GameLogic.leftScore;
                leftLabel = String.valueOf(leftValue);
                rightValue = GameLogic.rightScore;
                rightLabel = String.valueOf(rightValue);
                leftTarget = GameLogic.currentItem.morale;
                rightTarget = GameLogic.secondaryItem.morale;
            }
        }
        // The modes are rebuilt on every reset; setupScene then assigns compositingMode to the
        // overlay meshes.
        camera = new ViewCamera();
        polygonMode = new PolygonMode();
        polygonMode.setShading(164);
        polygonMode.setPerspectiveCorrectionEnable(true);
        compositingMode = new CompositingMode();
        compositingMode.setDepthTestEnable(false);
        compositingMode.setDepthWriteEnable(false);
        compositingMode.setAlphaWriteEnable(false);
        compositingMode.setBlending(64);
        Cutscene.start();
        // Two units make a battle, which loads both models.
        if (GameLogic.secondaryItem != null) {
            setupScene(true);
        }
    }

    /**
     * Fills values in order. A read failure stops early, leaving the rest of the array as
     * allocated.
     */
    private static final void readShorts(DataInputStream stream, short[] values) {

        try {
            int length = values.length;
            for (int index = 0; index < length; index++) {
                values[index] = stream.readShort();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static final void loadKeyframes() {
        try {
            // All three arrays are read in sequence from one stream, so their sizes and their
            // order must match the resource layout.
            byte[] data = PakResources.loadResourceById(65663);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream stream1 = new DataInputStream(stream);
            keyframeData = new short[42];
            readShorts(stream1, keyframeData);
            boneData = new short[138];
            readShorts(stream1, boneData);
            frameCounts = new short[4];
            readShorts(stream1, frameCounts);

            stream1.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void startRace() {
        // The state is set before the scene is loaded, so render and update already treat this as
        // the showcase.
        state = (byte)8;
        GameScreen.refreshScreen();
        setupScene(false);
    }

    private static final void setupScene(boolean arena) {

        // Collects garbage before the models are loaded, to free memory from the previous scene.
        System.gc();
        loadKeyframes();
        // Resets the wheel and highlight counters so that the first update of the new scene starts
        // from no visible frame.
        hasWheelAnim = false;
        activeFrame = 0;
        highlightIndex = 0;
        leftModelIndex = GameLogic.currentItem.type;
        if (arena) {
            rightModelIndex = GameLogic.secondaryItem.type;
        }
        try {
            // The camera slot follows the first active state: slot 6 for single mode (state 1),
            // slot 24 otherwise (state 4), and slot 36 for the showcase.
            if (arena) {
                if (GameLogic.isSingle) {
                    moveCamera(6);
                } else {
                    moveCamera(24);
                }
            } else {
                moveCamera(36);
                // shift the camera by a screen-space offset measured at the camera's distance
                float viewHeight;
                // viewHeight is the camera distance times tan(15 degrees). offsetX scales it by
                // the viewport aspect and by the fraction (half width - 60)/(half width). offsetY
                // and offsetZ use (half height - 115)/(half height), split by the camera angle.
                // For example, a 320-high screen gives 45/160 of viewHeight before the cosine or
                // sine.
                float offsetX = (viewHeight = (float) (camera.getDistance() * Math.tan(0.2617994F))) * Render3D.viewportWidth * (FontRegistry.screenWidth / 2 - 0 - 60) / (Render3D.viewportHeight * FontRegistry.screenWidth / 2);
                // Converts the camera angle from degrees to radians for Math.cos and Math.sin.
                float angle = (float) (camera.getAngle() * 3.141592653589793 / 180.0);
                float offsetY = (float) (viewHeight * (FontRegistry.screenHeight / 2 - 40 - 75) * Math.cos(angle) / (FontRegistry.screenHeight / 2));
                float offsetZ = (float) (viewHeight * (FontRegistry.screenHeight / 2 - 40 - 75) * Math.sin(angle) / (FontRegistry.screenHeight / 2));
                // The X offset flips sign with the unit's side.
                if (GameLogic.currentItem.side == 0) {
                    camera.setPosition(keyframeData[36] + offsetX, keyframeData[37] - offsetY, keyframeData[38] + offsetZ, 0);
                    camera.setTarget(keyframeData[39] + offsetX, keyframeData[40] - offsetY, keyframeData[41] + offsetZ);
                } else {
                    camera.setPosition(keyframeData[36] - offsetX, keyframeData[37] - offsetY, keyframeData[38] + offsetZ, 0);
                    camera.setTarget(keyframeData[39] - offsetX, keyframeData[40] - offsetY, keyframeData[41] + offsetZ);
                }
                // Set after setPosition so the showcase draws leftPlayer.
                cameraPlaced = true;
            }
            if (arena) {
                // Place 1 seeks the players to the start of phase 1. The showcase uses place 3,
                // which starts at frameCounts[2].
                leftPlayer = loadPlayer(leftModelIndex, 1);
                rightPlayer = loadPlayer(rightModelIndex, 1);
            } else {
                leftPlayer = loadPlayer(leftModelIndex, 3);
            }
            worldTransform = new Transform();
            if (arena) {
                worldTransform.scale(0.5F, 0.5F, 0.5F);
            } else {
                // For example, type 2 scales by scaleTable[4] = 0.3 and translates by
                // scaleTable[5] = 100.
                worldTransform.scale(scaleTable[GameLogic.currentItem.type << 1], scaleTable[GameLogic.currentItem.type << 1], scaleTable[GameLogic.currentItem.type << 1]);
                worldTransform.translate(0.0F, scaleTable[(GameLogic.currentItem.type << 1) + 1], 0.0F);
            }
            // These two rotations follow the scale on every transform here (world, wheel, camera),
            // which orients the models the same way.
            worldTransform.rotate(180.0F, 0, 0, 1);
            worldTransform.rotate(90.0F, 1, 0, 0);
            if (arena) {
                // The wheel meshes and the highlight group are kept across scenes and disposed
                // only by release.
                if (wheelMeshes == null) {
                    wheelMeshes = new ResourceGroup[2];
                    wheelMeshes[0] = ResourceGroup.create(false);
                    wheelMeshes[0].load(65609, 3, 0);
                    wheelMeshes[1] = ResourceGroup.create(false);
                    wheelMeshes[1].load(65610, 4, 0);
                }
                meshTransform = new Transform();
                wheelTransform = new Transform();
                // Positions the wheels for whichever unit goes first: the left model in single
                // mode, the right model otherwise.
                if (GameLogic.isSingle) {
                    placeWheels(true, leftModelIndex);
                } else {
                    placeWheels(true, rightModelIndex);
                }
                int loop = 0;
                for (; loop < 2; loop++) {
                    ((Mesh) wheelMeshes[loop].getObject(1)).getAppearance(0).setCompositingMode(compositingMode);
                    ((Mesh) wheelMeshes[loop].getObject(2)).getAppearance(0).setCompositingMode(compositingMode);
                    ((Mesh) wheelMeshes[loop].getObject(2)).getAppearance(0).setLayer(1);
                    // Objects 1 to 24 form 12 pairs. The odd object gets alpha 0.6, the shared
                    // compositing mode and default colour 0xFFFFFFFF in place of per-vertex
                    // colours. Both objects of a pair stay hidden until updateWheelVisibility
                    // enables them.
                    for (int j = 1; j <= 12; j++) {
                        Mesh mesh = (Mesh) wheelMeshes[loop].getObject(j * 2 - 1);
                        mesh.setRenderingEnable(false);
                        mesh.setAlphaFactor(0.6F);
                        mesh.getAppearance(0).setCompositingMode(compositingMode);
                        mesh.getVertexBuffer().setColors(null);
                        mesh.getVertexBuffer().setDefaultColor(-1);
                        ((Mesh) wheelMeshes[loop].getObject(j * 2)).setRenderingEnable(false);

                    }
                }
                if (highlightGroup == null) {
                    highlightGroup = ResourceGroup.create(false);
                    highlightGroup.load(65615, 5, 0);
                    ((Mesh) highlightGroup.getObject(1)).getAppearance(0).setCompositingMode(compositingMode);
                }
                // All six highlight meshes start hidden; animateHighlight turns two of them on at
                // a time.
                int loop1 = 1;
                for (; loop1 <= 6; loop1++) {
                    ((Mesh) highlightGroup.getObject(loop1)).setRenderingEnable(false);
                }
                cameraTransform = new Transform();
                updateCameraTilt(GameLogic.leftWon);
                leftBadge = new Sprite(leftBadgeFrames[GameModel.skinIndex]);
                rightBadge = new Sprite(rightBadgeFrames[GameModel.skinIndex]);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns null if any step throws, and callers store that result as is. place is passed to
     * seekPlayer, so 0 starts at frame 0 and p starts at frameCounts[p-1].
     */
    private static final ResourceGroup loadPlayer(int modelIndex, int place) {

        try {
            ResourceGroup group = ResourceGroup.create(false);
            group.load(modelPaths[modelIndex], 1, 0);
            extendAnimations((Group) group.objects[0]);
            if (textureIndexes[modelIndex] >= 0) {
                byte[] data = PakResources.loadResourceById(textureIndexes[modelIndex]);
                ((Texture2D) group.getObject(1)).setImage(new Image2D(99, Image.createImage(data, 0, data.length)));
            }
            seekPlayer(group, place);
            return group;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Walks the node tree depth first, adding 10 to the duration of every keyframe sequence. Child
     * groups are recursed into and then have their own tracks extended as well.
     */
    private static final void extendAnimations(Group group) {
        int count = group.getChildCount();
        for (int index = 0; index < count; index++) {
            Object3D node;
            if ((node = group.getChild(index)) instanceof Group) {
                extendAnimations((Group)node);
            }
            int trackCount = node.getAnimationTrackCount();
            for (int j = 0; j < trackCount; j++) {
                KeyframeSequence seq = node.getAnimationTrack(j).getKeyframeSequence();
                seq.setDuration(seq.getDuration() + 10);
            }
        }
    }

    /**
     * With fade false, only the base scale and rotations are applied and the second transform is
     * disabled. For example, with fade true and model 2, the mesh is translated by
     * boneData[12..14], and the second transform uses boneData[15..17] when [15] or [16] is
     * non-zero.
     */
    private static final void placeWheels(boolean fade, int model) {

        meshTransform.resetTransform();
        meshTransform.scale(0.5F, 0.5F, 0.5F);
        meshTransform.rotate(180.0F, 0, 0, 1);
        meshTransform.rotate(90.0F, 1, 0, 0);
        if (fade) {
            int offset = model * 6;
            meshTransform.translate((float) boneData[offset], (float) boneData[offset + 1], (float) boneData[offset + 2]);
            offset += 3;
            if (boneData[offset] != 0 || boneData[offset + 1] != 0) {
                hasWheelAnim = true;
                wheelTransform.resetTransform();
                wheelTransform.scale(0.5F, 0.5F, 0.5F);
                wheelTransform.rotate(180.0F, 0, 0, 1);
                wheelTransform.rotate(90.0F, 1, 0, 0);
                wheelTransform.translate((float) boneData[offset], (float) boneData[offset + 1], (float) boneData[offset + 2]);
                return;
            } else {
                hasWheelAnim = false;
            }
        } else {
            hasWheelAnim = false;
        }
    }

    /**
     * The rotation about Y is the difference, in degrees, between the x/z direction from target to
     * position in slot 12 and the same direction in slot 30. It is applied before the standard
     * scale and rotations.
     */
    private static final void updateCameraTilt(boolean yaw) {
        cameraTransform.resetTransform();
        if (yaw) {
            float angleX = keyframeData[12] - keyframeData[15];
            float angleY = keyframeData[14] - keyframeData[17];
            float otherX = keyframeData[30] - keyframeData[33];
            float otherY = keyframeData[32] - keyframeData[35];
            float tilt = TrigMath.atan2(angleY, angleX) * 57.29578F - TrigMath.atan2(otherY, otherX) * 57.29578F;
            cameraTransform.rotate(tilt, 0, 1, 0);
        }
        cameraTransform.scale(0.5F, 0.5F, 0.5F);
        cameraTransform.rotate(180.0F, 0, 0, 1);
        cameraTransform.rotate(90.0F, 1, 0, 0);
    }

    /**
     * pos is an offset into keyframeData. Slots 0, 6, 12 and 36 set cameraPlaced true; slots 18,
     * 24 and 30 set it false.
     */
    private static final void moveCamera(int pos) {
        camera.setPosition(keyframeData[pos], keyframeData[pos + 1], keyframeData[pos + 2], 0);
        camera.setTarget(keyframeData[pos + 3], keyframeData[pos + 4], keyframeData[pos + 5]);
        cameraPlaced = pos <= 12 || pos == 36;
    }

    public static final void release() {
        camera = null;
        keyframeData = null;
        leftPlayer.dispose();
        if (rightPlayer != null) {
            rightPlayer.dispose();
        }
        worldTransform = null;
        boneData = null;
        frameCounts = null;
        polygonMode = null;
        compositingMode = null;
        if (wheelMeshes != null) {
            int loop = 0;
            for (; loop < wheelMeshes.length; loop++) {
                wheelMeshes[loop].dispose();
            }
            wheelMeshes = null;
        }
        meshTransform = null;
        wheelTransform = null;
        if (highlightGroup != null) {
            highlightGroup.dispose();
            highlightGroup = null;
        }
        cameraTransform = null;
        leftBadge = null;
        rightBadge = null;
        keyframeData = null;
        boneData = null;
        frameCounts = null;
        // The flag is raised only after every reference has been dropped.
        GameMIDletTRANSG1.instance.sceneReleased = true;
    }

    /**
     * On fade-in, nothing changes before 900; from 900 to 1400 the frame runs 1 to 6, since 1 +
     * 6*(-1)/500 truncates to 1 and 1 + 6*499/500 gives 6. On fade-out, the frame is 7 at timer 0
     * and 12 at 449, and it becomes 0 from 450.
     */
    private static final void updateWheelVisibility(boolean fadeIn, int model) {
        int frame = activeFrame;
        if (fadeIn) {
            if (stateTimer >= 900) {
                activeFrame = 1 + 6 * (stateTimer - 900 - 1) / 500;
            }
        } else if (stateTimer < 450) {
            activeFrame = 7 + (6 * stateTimer) / 450;
        } else {
            activeFrame = 0;
        }
        if (activeFrame != frame) {
            // The old pair is hidden. A FontRegistry command is issued only when the frame leaves
            // 0, with a different argument for left model 12 or right model 8.
            if (frame > 0) {
                ((Mesh) wheelMeshes[model].getObject(frame * 2 - 1)).setRenderingEnable(false);
                ((Mesh) wheelMeshes[model].getObject(frame * 2)).setRenderingEnable(false);
            } else if ((model == 0 && leftModelIndex == 12) || (model == 1 && rightModelIndex == 8)) {
                FontRegistry.handleCommand(5, 10);
            } else {
                FontRegistry.handleCommand(5, 9);
            }
            if (activeFrame > 0) {
                ((Mesh) wheelMeshes[model].getObject(activeFrame * 2 - 1)).setRenderingEnable(true);
                ((Mesh) wheelMeshes[model].getObject(activeFrame * 2)).setRenderingEnable(true);
            }
        }
    }

    private static final void animateHighlight() {

        // The mesh shown just before the current one, wrapping cyclically: current 1 gives 6, and
        // current 2 gives 1.
        int previousIndex = 1 + ((highlightIndex + 6 - 2) % 6);
        // The timer is shifted by 145 and cut into periods of 291. For example, timer 0 gives off
        // 145, mesh 1, and alpha values of about 0.52 for both meshes. Later in the period, the
        // current mesh rises toward 0.8 while the previous one falls toward 0.25.
        int off = stateTimer + 145;
        highlightIndex = 1 + ((off / 291) % 6);
        float alpha = (1.0F * off / 291) % 1.0F;
        alpha = 0.25F + 0.55F * alpha;
        float alpha1 = 1.0F - (1.0F * off / 291) % 1.0F;
        alpha1 = 0.25F + 0.55F * alpha1;
        int index;
        // Visibility changes only when the pair changes; the alpha values are updated on every
        // call.
        if ((index = 1 + ((highlightIndex + 6 - 2) % 6)) != previousIndex) {
            if (previousIndex > 0) {
                ((Mesh) highlightGroup.getObject(previousIndex)).setRenderingEnable(false);
            }
            if (highlightIndex > 0) {
                ((Mesh) highlightGroup.getObject(highlightIndex)).setRenderingEnable(true);
                ((Mesh) highlightGroup.getObject(index)).setRenderingEnable(true);
            }
        }
        ((Mesh) highlightGroup.getObject(highlightIndex)).setAlphaFactor(alpha);
        ((Mesh) highlightGroup.getObject(index)).setAlphaFactor(alpha1);
    }

    private static final void rotateWorld(int delta) {
        // Turns the world 120 degrees per 1000 units of delta about Z; the rotations add up on
        // worldTransform.
        worldTransform.rotate(delta * 120 / 1000.0F, 0, 0, 1);
    }

    public static final void render(Graphics g) {
        if (state == 8) {
            byte side = GameLogic.currentItem.side;
            // Uses the integer part of scrollOffset, which update keeps between 0 and 7.
            int offset = scrollOffset >> 16;
            GameScreen.drawStripedBox(g, -offset, -offset, FontRegistry.screenWidth + offset, FontRegistry.screenHeight + offset, side, false);
        } else if (state != 0) {
            // The badges are created only in arena setup, so they are drawn only in the non-zero
            // arena states.
            leftBadge.draw(g, 0, 0);
            rightBadge.draw(g, 0, leftBadge.height);
        }

        try {
            if (state != 0) {
                Render3D.renderScene(g, camera);
                Render3D.setupLights();
                // Only the looping highlight states draw the highlight meshes.
                if (state == 6 || state == 3) {
                    ResourceGroup.render(highlightGroup, cameraTransform);
                }
                if (cameraPlaced) {
                    ResourceGroup.render(leftPlayer, worldTransform);
                } else {
                    ResourceGroup.render(rightPlayer, worldTransform);
                }
                // States 1 and 2 show the left-side wheel set, and states 4 and 5 the right-side
                // set. The second transform is drawn only when placeWheels found a second offset.
                if (state == 1 || state == 2) {
                    if (hasWheelAnim) {
                        ResourceGroup.render(wheelMeshes[0], wheelTransform);
                    }
                    ResourceGroup.render(wheelMeshes[0], meshTransform);
                } else if (state == 4 || state == 5) {
                    if (hasWheelAnim) {
                        ResourceGroup.render(wheelMeshes[1], wheelTransform);
                    }
                    ResourceGroup.render(wheelMeshes[1], meshTransform);
                } else if (state == 7) {
                    Cutscene.render();
                }
            }
        } catch (Exception e) {
        } finally {
            // release runs even when rendering throws, so renderScene is always paired with it.
            if (state != 0) {
                Render3D.release();
            }
        }
        // Text and score overlays are drawn after the 3D pass so that they appear on top.
        switch (state) {
            case 1:
            case 6:
                GameModel.drawScore(g, 0, leftLabel, rightLabel, true);
                break;
            case 2:
            case 5:
                g.setColor(0xffffff);
                // The title slides from half the screen height at timer 0 up to the top at timer
                // 1000.
                int y = ((1000 - stateTimer) * (FontRegistry.screenHeight >> 1)) / 1000;
                BitmapFontCache.drawString(3, g, titleText, FontRegistry.screenWidth / 2, y, 33);
                GameModel.drawScore(g, 0, leftLabel, rightLabel, state == 5);
                break;
            case 3:
            case 4:
                GameModel.drawScore(g, 0, leftLabel, rightLabel, false);
                break;
            case 8:
                GameModel.drawSpecPanel(g);
                break;
        }
    }

    private static final void seekPlayer(ResourceGroup group, int place) {
        // For example, place 2 seeks to frameCounts[1].
        group.seek(place == 0 ? 0 : (int) frameCounts[place - 1]);
    }

    /**
     * For example, with frameCounts[1] = 60, currentFrame 55 and delta 5, the limit is 58, so a
     * one-shot phase advances by 3. update ignores the returned value.
     */
    private static final boolean advancePlayer(ResourceGroup group, int delta, int place, boolean loop) {
        int limit;
        // Playback stops two frames before the phase end. A looping phase jumps back to its
        // start, and a one-shot phase clamps at the limit. Either way the method returns true.
        if (group.currentFrame + delta >= (limit = frameCounts[place] - 2)) {
            if (loop) {
                seekPlayer(group, place);
            } else {
                group.advance(limit - group.currentFrame, -1);
            }
            return true;
        } else {
            group.advance(delta, -1);
            return false;
        }
    }

    public static final void update(int delta) {
        if (finished) {
            return;
        }
        switch (state) {
            case 0:
                Cutscene.update(delta);
                // After the intro, single mode starts with the left unit in state 1 and other
                // modes with the right unit in state 4.
                if ((stateTimer += delta) >= 1000) {
                    stateTimer = 0;
                    if (GameLogic.isSingle) {
                        state = 1;
                    } else {
                        state = 4;
                    }
                    Cutscene.start();
                    return;
                }
                break;
            // The left unit plays phase 1 while the wheel frames fade in.
            case 1:
                advancePlayer(leftPlayer, delta, 1, false);
                updateWheelVisibility(true, 0);
                if ((stateTimer += delta) >= 1400) {
                    stateTimer = 0;
                    state = 2;
                    titleText = String.valueOf(GameLogic.leftRound);
                    // Slot 18 clears cameraPlaced, so the right unit is drawn while its score
                    // counts down.
                    moveCamera(18);
                    updateWheelVisibility(false, 0);
                    // Passing false only resets the base transform and turns off the second wheel
                    // transform.
                    placeWheels(false, rightModelIndex);
                    seekPlayer(rightPlayer, 0);
                    if (GameModel.playerTypes[GameLogic.secondaryItem.side] == 0) {
                        FontRegistry.vibrate(500);
                        return;
                    }
                }
                break;
            case 2:
                advancePlayer(rightPlayer, delta, 0, false);
                updateWheelVisibility(false, 0);
                if (rightValue > rightTarget) {
                    int diff;
                    // The step grows with the gap: under 10 it is 1, under 20 it is 2, under 35 it
                    // is 3, otherwise 5. For example, a gap of 40 falls 5 to 35, and then by 3
                    // steps. The clamp below stops it from passing the target.
                    int inc = (diff = rightValue - rightTarget) < 10 ? 1 : (diff < 20 ? 2 : (diff < 35 ? 3 : 5));
                    if ((rightValue -= inc) <= rightTarget) {
                        rightValue = rightTarget;
                    }
                    rightLabel = String.valueOf(rightValue);
                }
                // Leaves only when at least 1000 has passed and the count has reached its target.
                if ((stateTimer += delta) >= 1000 && rightValue == rightTarget) {
                    stateTimer = 0;
                    activeFrame = 0;
                    placeWheels(true, rightModelIndex);
                    if (GameLogic.isFinalRound) {
                        // moveCamera(12) sets cameraPlaced true, so it is cleared afterwards to
                        // keep drawing the right unit under the tilted highlight.
                        if (rightModelIndex == 17) {
                            moveCamera(12);
                            updateCameraTilt(true);
                            cameraPlaced = false;
                        } else {
                            moveCamera(30);
                        }
                        state = 3;
                        seekPlayer(rightPlayer, 2);
                        animateHighlight();
                        return;
                    } else if (GameLogic.isSingle && GameLogic.hasMoreRounds) {
                        // Slot 24 keeps cameraPlaced false, so the right unit stays drawn in state
                        // 4.
                        moveCamera(24);
                        state = 4;
                        seekPlayer(rightPlayer, 1);
                        return;
                    } else {
                        Cutscene.attach(camera);
                        state = 7;
                        return;
                    }
                }
                break;
            // Loops phase 2 with the highlight for 3500, then hands the camera to the closing
            // cutscene.
            case 3:
                advancePlayer(rightPlayer, delta, 2, true);
                animateHighlight();
                if ((stateTimer += delta) >= 3500) {
                    Cutscene.attach(camera);
                    state = 7;
                    stateTimer = 0;
                    return;
                }
                break;
            // Mirrors state 1 with the right unit and the second wheel set.
            case 4:
                advancePlayer(rightPlayer, delta, 1, false);
                updateWheelVisibility(true, 1);
                if ((stateTimer += delta) >= 1400) {
                    stateTimer = 0;
                    state = 5;
                    titleText = String.valueOf(GameLogic.rightRound);
                    // Slot 0 sets cameraPlaced, so the left unit is drawn while its score counts
                    // down in state 5.
                    moveCamera(0);
                    updateWheelVisibility(false, 1);
                    placeWheels(false, leftModelIndex);
                    seekPlayer(leftPlayer, 0);
                    if (GameModel.playerTypes[GameLogic.currentItem.side] == 0) {
                        FontRegistry.vibrate(500);
                        return;
                    }
                }
                break;
            case 5:
                advancePlayer(leftPlayer, delta, 0, false);
                updateWheelVisibility(false, 1);
                if (leftValue > leftTarget) {
                    int diff;
                    int inc = (diff = leftValue - leftTarget) < 10 ? 1 : (diff < 20 ? 2 : (diff < 35 ? 3 : 5));
                    if ((leftValue -= inc) <= leftTarget) {
                        leftValue = leftTarget;
                    }
                    leftLabel = String.valueOf(leftValue);
                }
                if ((stateTimer += delta) >= 1000 && leftValue == leftTarget) {
                    stateTimer = 0;
                    activeFrame = 0;
                    placeWheels(true, leftModelIndex);
                    // Slot 12 sets cameraPlaced true, so the left unit is drawn in the highlight
                    // state.
                    if (GameLogic.leftWon) {
                        moveCamera(12);
                        state = 6;
                        seekPlayer(leftPlayer, 2);
                        animateHighlight();
                        return;
                    } else if (!GameLogic.isSingle && GameLogic.hasMoreRounds) {
                        // Slot 6 keeps cameraPlaced true for the next state 1.
                        moveCamera(6);
                        state = 1;
                        seekPlayer(leftPlayer, 1);
                        return;
                    } else {
                        Cutscene.attach(camera);
                        state = 7;
                        return;
                    }
                }
                break;
            case 6:
                advancePlayer(leftPlayer, delta, 2, true);
                animateHighlight();
                if ((stateTimer += delta) >= 3500) {
                    Cutscene.attach(camera);
                    state = 7;
                    stateTimer = 0;
                    return;
                }
                break;
            case 7:
                Cutscene.update(delta);
                // stateTimer is not reset here; reset clears it before the next run.
                if ((stateTimer += delta) >= 1000) {
                    Cutscene.start();
                    finished = true;
                    return;
                }
                break;
            case 8:
                // Key flag 4 steps backward and key flag 8 steps forward through the lanes.
                int direction = 0;
                if (GameScreen.testKeyFlag(4)) {
                    direction = -1;
                } else if (GameScreen.testKeyFlag(8)) {
                    direction = 1;
                }
                if (direction != 0) {
                    byte side = GameLogic.currentItem.side;
                    int laneIndex = GameModel.findSlot(GameLogic.currentItem.type);
                    Unit target;
                    // Steps at least once, because target starts null. Leaving either end switches
                    // side and wraps the lane. For example, with unitCount 5, lane 4 plus 1
                    // becomes lane 0 of the other side. Units whose type is not passable are
                    // skipped unless isLocked is set.
                    for (target = null; target == null || (!GameModel.passable[target.type] && !GameLogic.isLocked); target = GameModel.unitGrid[side][laneIndex]) {
                        if ((laneIndex += direction) < 0 || laneIndex >= GameModel.unitCount) {
                            side = side == 0 ? (byte) 1 : 0;
                            if (laneIndex < 0) {
                                laneIndex = GameModel.unitCount - 1;
                            } else {
                                laneIndex = 0;
                            }
                        }
                    }
                    // The current model is disposed before moveTo and startItem are called for the
                    // chosen unit.
                    leftPlayer.dispose();
                    GameModel.moveTo(target);
                    GameLogic.startItem(target);
                }
                scrollOffset += GameScreen.fixedPointMultiply(delta << 16, 1024);
                // Keeps the integer part of the offset between 0 and 7 by subtracting 8 in fixed
                // point.
                while (scrollOffset >> 16 >= 8) {
                    scrollOffset -= 8 << 16;
                }
                GameModel.advanceTrack(delta);
                rotateWorld(delta);
                break;
        }
    }
}
