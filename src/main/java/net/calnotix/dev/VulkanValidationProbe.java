/*
 * Collects Vulkan debug messages of warning or error severity into one ordered list and into a map
 * of the first message seen per id, both guarded by a single lock. record is the only writer, and
 * the query methods count or format under the same lock. Callers take messageCount() or
 * errorCount() as a baseline before an operation and pass it to the matching Since method
 * afterwards, to see only what was recorded in between.
 */
package net.calnotix.dev;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.vulkan.EXTDebugUtils;

/** Thread-safe capture of validation-layer warnings and errors. */
public final class VulkanValidationProbe {
    private static final Object LOCK = new Object();
    private static final List<Message> MESSAGES = new ArrayList<>();
    /**
     * Keeps insertion order, so firstOccurrences lists ids in the order they first appeared; later
     * messages with an id already seen are not stored here.
     */
    private static final Map<String, Message> FIRST_BY_ID = new LinkedHashMap<>();

    private VulkanValidationProbe() {}

    public static void record(int severity, String messageId, String text) {
        // A message with both bits set counts only as an error; info and verbose messages are
        // dropped before the lock is taken.
        boolean error = (severity & EXTDebugUtils.VK_DEBUG_UTILS_MESSAGE_SEVERITY_ERROR_BIT_EXT) != 0;
        boolean warning = (severity & EXTDebugUtils.VK_DEBUG_UTILS_MESSAGE_SEVERITY_WARNING_BIT_EXT) != 0;
        if (!error && !warning) return;
        Message message = new Message(error, messageId == null ? "<unnamed>" : messageId, text == null ? "<empty>" : text);
        synchronized (LOCK) {
            MESSAGES.add(message);
            FIRST_BY_ID.putIfAbsent(message.id(), message);
        }
    }

    public static int warningCount() { synchronized (LOCK) { return (int) MESSAGES.stream().filter(m -> !m.error()).count(); } }
    public static int errorCount() { synchronized (LOCK) { return (int) MESSAGES.stream().filter(Message::error).count(); } }
    /** Current error total minus a baseline, never negative. */
    public static int errorCountSince(int baselineErrorCount) { return Math.max(0, errorCount() - baselineErrorCount); }
    public static int messageCount() { synchronized (LOCK) { return MESSAGES.size(); } }
    /** Counts stencil/attachment/render-pass/image/use-after-free errors recorded after the baseline message index. */
    public static int attachmentOrLifetimeErrorCountSince(int baselineMessageCount) {
        synchronized (LOCK) {
            // The baseline is a message index clamped to the list size: baseline 5 with 8 messages
            // checks the 3 newest, and baseline 10 checks none.
            return (int) MESSAGES.stream().skip(Math.min(baselineMessageCount, MESSAGES.size()))
                .filter(m -> m.error() && isAttachmentOrLifetimeRelated(m)).count();
        }
    }
    public static List<String> attachmentOrLifetimeErrorsSince(int baselineMessageCount) {
        synchronized (LOCK) {
            return MESSAGES.stream().skip(Math.min(baselineMessageCount, MESSAGES.size()))
                .filter(m -> m.error() && isAttachmentOrLifetimeRelated(m))
                .map(m -> m.id() + ": " + m.text()).distinct().toList();
        }
    }
    public static List<String> firstOccurrences() {
        synchronized (LOCK) {
            return FIRST_BY_ID.values().stream().map(m -> m.id() + ": " + m.text()).toList();
        }
    }

    public static String summary() {
        // Each part takes the lock separately, so a concurrent record can make the counts and the
        // list reflect slightly different moments.
        return "warnings=" + warningCount() + " errors=" + errorCount() + " firstOccurrences=" + firstOccurrences();
    }

    private static boolean isAttachmentOrLifetimeRelated(Message message) {
        // Matching is by lowercase substring of the id or of a few text phrases, using Locale.ROOT
        // so that locale case rules cannot change the result.
        String id = message.id().toLowerCase(Locale.ROOT), text = message.text().toLowerCase(Locale.ROOT);
        return id.contains("stencil") || id.contains("attachment") || id.contains("renderpass") || id.contains("render-pass")
            || id.contains("framebuffer") || id.contains("image-layout") || id.contains("imagelayout")
            || id.contains("imageview") || id.contains("use-after-free") || id.contains("double-free")
            || text.contains("stencil attachment") || text.contains("framebuffer attachment")
            || text.contains("use-after-free") || text.contains("double-free");
    }

    public record Message(boolean error, String id, String text) {}
}
