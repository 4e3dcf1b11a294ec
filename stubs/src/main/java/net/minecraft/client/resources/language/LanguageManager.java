// Stand-in for Minecraft's LanguageManager: keeps the selection; the stand-in game has en_us text only.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public void setSelected(String code) {
        selected = code;
    }

    public String getSelected() {
        return selected;
    }
}
