// Stand-in for Minecraft's Component (and MutableComponent): a text, its style and what is appended.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public record Component(String text, Style style, List<Component> siblings) {
    public static Component literal(String text) {
        return new Component(text, Style.EMPTY, List.of());
    }

    /**
     * Like append, this returns a new component and leaves this one unchanged, whereas Minecraft's
     * MutableComponent changes itself in place and returns itself.
     */
    public Component withStyle(ChatFormatting color) {
        return new Component(text, style.withColor(color), siblings);
    }

    public Component withStyle(UnaryOperator<Style> change) {
        return new Component(text, change.apply(style), siblings);
    }

    public Component append(Component other) {
        List<Component> all = new ArrayList<>(siblings);
        all.add(other);
        return new Component(text, style, List.copyOf(all));
    }

    public Component copy() {
        return this;
    }

    /** the plain text, appended parts included */
    public String getString() {
        StringBuilder b = new StringBuilder(text);
        siblings.forEach(s -> b.append(s.getString()));
        return b.toString();
    }
}
