// Plain stand-in for Minecraft's SignBlockEntity: a sign's front and back text.
package net.minecraft.world.level.block.entity;

import host.Out;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public SignText m_277142_() {
        return frontText;
    }

    public SignText m_277159_() {
        return backText;
    }

    /** Sets one side's text; true when it changed. A reader sees the new text. */
    public boolean m_276956_(SignText text, boolean front) {
        if (text == (front ? frontText : backText)) {
            return false;
        }
        if (front) {
            frontText = text;
        } else {
            backText = text;
        }
        m_6596_();
        if (level != null && !level.m_5776_()) {
            Out.line("sign " + worldPosition.m_123341_() + " " + worldPosition.m_123342_() + " " + worldPosition.m_123343_()
                    + " " + (front ? "front" : "back") + " " + text);
            level.m_7260_(worldPosition, getBlockState(), getBlockState(), 3);
        }
        return true;
    }
}
