package Norlania.FurryLegends;

import widget.Graphics;

// AnimatedSprite.java - standalone animated sprite
//
// represents a self-contained animated sprite with a "kind" that
// decides what finish() does:
//   0, 4, 6, 7 - one-shot (sets finished = true)
//   1 - restarts the base sequence, sometimes adding a random 0..2
//   3 - steps back two sequences from the target
//
// each kind's finish() behavior works by manipulating the
// animation's sequence & loop fields
public class AnimatedSprite implements Renderable {
    // the animation player that drives this sprite's frame advancement
    public AnimationPlayer animation;
    public int kind;

    public FrameSet sprite;

    // current screen position
    public int posX;
    public int posY;
    // frame dimensions from the first marker point (used for centering)
    public int frameWidth;
    public int frameHeight;
    // when true, update() advances the animation; when false, external code does
    public boolean autoUpdate;
    // for kind 1: stores the base frame index to which a random offset is applied
    public int targetFrame;
    public boolean finished;

    // loop controls whether the animation loops or plays once
    public AnimatedSprite(int slot, int seq, boolean loop, int kind) {
        this(slot, seq, loop, true, kind);
    }

    // full constructor with autoLoop flag - when false, external
    // code must call animation.nextFrame() manually
    public AnimatedSprite(int adIndex, int seq, boolean loop, boolean autoLoop,
            int kind) {
        sprite = SceneLoader.getRegionSlot(adIndex);
        animation = new AnimationPlayer(sprite, this);
        // starting frame sequence within the animset
        animation.setSequence(seq);
        // loop limit: 0 loops back to the first frame, -1 plays once and then calls finish()
        animation.setLoopLimit(loop ? 0 : -1);
        this.kind = kind;
        int[] md = animation.getMarkerPoint(0);

        if (md != null) {
            frameWidth = md[2];
            frameHeight = md[3];
        }

        if (this.kind == 1) {
            // for the random variant, store the base frame index
            // (the adIndex tells which frameset slot to use)
            targetFrame = adIndex * 3;
        }

        autoUpdate = autoLoop;
    }

    public AnimatedSprite(int slot, boolean loop, int kind) {
        this(slot, 0, loop, kind);
    }

    // sets the screen-space position of this sprite
    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void draw(Graphics g, int x, int y) {
        draw(g, x, y, false);
    }

    public void draw(Graphics g, int x, int y, boolean flipped) {
        animation.drawAt(g, x, y);
    }

    public void setAnimation(int frame, int loops) {
        if (kind == 1) {
            targetFrame = frame * 3;
        } else {
            targetFrame = frame;
        }

        animation.setSequence(targetFrame);
        animation.setLoopLimit(loops);
    }

    // update is a no-op when autoUpdate is false (externally driven instead)
    public void update() {
        if (autoUpdate) {
            animation.nextFrame();
        }
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public AnimationPlayer getAnimation() {
        return animation;
    }

    // returns the current animation sequence index
    public int getAnimationIndex() {
        return animation.getSequence();
    }

    // per-kind frame advancement logic
    //   kind 0/4/6/7: finished = true
    //   kind 1: jumps to a random frame in groups of three
    //   kind 3: goes back two sequences from the target
    //   other kinds: no change
    @Override
    public void finish() {
        switch (kind) {
            case 1:
                if (animation.getSequence() % 3 == 0) {
                    // pick a random offset 0-2 and add it to the base frame
                    this.animation
                            .setSequence(this.targetFrame + GameCanvas.randomInt(3));
                } else {
                    // reset to base frame so the random jump is always
                    // relative to the base frame, not a previous random one
                    this.animation.setSequence(this.targetFrame);
                }

                // -1 loop limit = infinite forward loop
                this.animation.setLoopLimit(-1);
                break;
            case 3:
                if (this.targetFrame > 1) {
                    // go back two frames from the target
                    this.animation.setSequence(this.targetFrame - 2);
                }
                break;
            case 0:
            case 4:
            case 6:
            case 7:
                finished = true;
                break;
        }
    }

    // centers the sprite on screen using the frame width/height
    @Override
    public int getOffsetX() {
        return (GameCanvas.screenWidth - frameWidth) / 2;
    }

    @Override
    public int getOffsetY() {
        return (GameCanvas.screenHeight - frameHeight) / 2;
    }

    @Override
    public byte getFlip() {
        return 0;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void dispose() {
        if (animation != null) {
            animation.release();
        }
        animation = null;
        sprite = null;
    }

}
