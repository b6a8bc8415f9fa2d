// Stand-in for Minecraft's key binding (net.minecraft.client.KeyMapping): counts the clicks of its key and
// matches a key event against it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }

    private final String name;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    public String getName() {
        return name;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public String saveString() {
        return key.getName();
    }

    public boolean matches(KeyEvent event) {
        return !isUnbound() && key.equals(InputConstants.Type.KEYSYM.getOrCreate(event.key()));
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    // Host side: the mapping a player binds in the controls screen.
    public static KeyMapping find(String name) {
        return ALL.stream().filter(mapping -> mapping.name.equals(name)).findFirst().orElseThrow();
    }

    // Host side: a press of the key counts a click on every mapping bound to it.
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (!mapping.isUnbound() && mapping.key.equals(key)) {
                mapping.clickCount++;
            }
        }
    }
}
