package art.arcane.pepsied.fabric;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawCall;
import net.minecraft.client.gui.components.AbstractWidget;

import java.util.List;
import java.util.Optional;

// Drives the open screen as a player does: finds widgets by label, clicks their centre, types, scrolls;
// a client tick follows each action.
final class FabricScreenDriver {
    private FabricScreenDriver() {
    }

    static Optional<AbstractWidget> find(Minecraft client, String label) {
        // Labels must match exactly. When labels repeat, the first widget in children order is
        // used.
        return client.screen.children().stream().filter(widget -> widget.getMessage().getString().equals(label)).findFirst();
    }

    static void click(Minecraft client, AbstractWidget widget) {
        client.screen.mouseClicked(widget.centre(), false);
        client.tick();
    }

    static void click(Minecraft client, String label) {
        // The failure message lists every label on screen, to show what was there instead.
        click(client, find(client, label).orElseThrow(() -> new AssertionError("no widget '" + label + "' in " + labels(client))));
    }

    static void type(Minecraft client, String text) {
        for (char character : text.toCharArray()) {
            // '\b' is sent like any other character, and callers use it to delete the prefilled
            // text.
            client.screen.charTyped(character);
        }
        client.tick();
    }

    static List<DrawCall> texts(Minecraft client) {
        return client.renderFrame().texts();
    }

    // Config screen: scrolls the section list until the section shows, then selects it.
    static void openSection(Minecraft client, String section) {
        // Scrolls down over the section list at most 20 times. If the section never appears, the
        // click below fails with the label list.
        for (int step = 0; step < 20 && find(client, section).isEmpty(); step++) {
            client.screen.mouseScrolled(60.0D, 150.0D, 0.0D, -1.0D);
        }
        click(client, section);
    }

    // Config screen: the action button on the card titled with the field's name.
    static AbstractWidget cardButton(Minecraft client, String field) {
        // The title is found among the drawn texts, so the card has to be visible.
        DrawCall title = texts(client).stream().filter(text -> text.text().equals(field)).findFirst()
                .orElseThrow(() -> new AssertionError("no card '" + field + "'"));
        // Takes the first widget right of the title whose centre lies less than 72 px below it.
        // The result depends on children order.
        return client.screen.children().stream()
                .filter(widget -> widget.centre().x() > title.x() && widget.centre().y() > title.y() && widget.centre().y() < title.y() + 72)
                .findFirst().orElseThrow();
    }

    private static List<String> labels(Minecraft client) {
        return client.screen.children().stream().map(widget -> widget.getMessage().getString()).toList();
    }
}
