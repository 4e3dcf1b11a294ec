// Stand-in for Minecraft's MutableComponent: keeps text or key, args, siblings and style.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    private final String text;
    private final String key;
    private final List<Object> args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = Collections.unmodifiableList(Arrays.asList(args.clone()));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        formats.add(format);
        return this;
    }

    /** Translatables resolve through en_us.json, as the client's language would. */
    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(key == null ? text : format(translation(key), args));
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override public String key() { return key; }
    @Override public String text() { return text; }
    @Override public List<Object> args() { return args; }
    @Override public List<Component> getSiblings() { return Collections.unmodifiableList(siblings); }
    @Override public List<ChatFormatting> formats() { return Collections.unmodifiableList(formats); }

    /** The English text of a key, or the key itself when en_us.json lacks it (also for I18n's stand-in). */
    public static String translation(String key) {
        return Lang.MAP.getOrDefault(key, key);
    }

    /** Fills %s and %1$s with the args; a placeholder without its arg stays as written. */
    static String format(String pattern, List<Object> args) {
        Matcher m = ARG.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String value;
            if (m.group(2).equals("%")) {
                value = "%";
            } else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                value = i >= 0 && i < args.size() ? string(args.get(i)) : m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        return m.appendTail(sb).toString();
    }

    private static String string(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    /** Loaded on first use from the classpath, over the few game keys the mod uses; only those when the file is absent. */
    private static final class Lang {
        static final Map<String, String> MAP = load();

        private static Map<String, String> load() {
            try (InputStream in = MutableComponent.class.getResourceAsStream("/assets/garnofen/lang/en_us.json")) {
                Map<String, String> map = new HashMap<>(Map.of("gui.done", "Done"));
                if (in == null) return map;
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
                    map.put(e.getKey(), e.getValue().getAsString());
                return map;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
