// Stand-in for Minecraft 1.20.1's net.minecraft.util.GsonHelper (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import java.io.Reader;

public class GsonHelper {

    public static JsonObject parse(Reader reader) {
        return JsonParser.parseReader(reader).getAsJsonObject();
    }

    public static String getAsString(JsonObject json, String memberName) {
        JsonElement element = json.get(memberName);
        // A non-primitive member also reports Missing, where Minecraft names the wrong type.
        if (element == null || !element.isJsonPrimitive()) {
            throw new JsonSyntaxException("Missing " + memberName + ", expected to find a string");
        }
        return element.getAsString();
    }
}
