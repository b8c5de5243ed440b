/*
 * Counts, for each uniform field of each uniform buffer, how often an upload leaves the field's
 * bytes unchanged. observe() reads each field from the mapped pointer and compares it with the
 * copy kept from the previous call. It refreshes that copy on every active call but counts only
 * during settled samples. Entries are keyed by the object identity of buffer and field.
 */
package net.calnotix.dev;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.calnotix.vulkan.shader.descriptor.UBO;
import net.calnotix.vulkan.shader.layout.Uniform;

import org.lwjgl.system.MemoryUtil;

public final class Phase4Uniforms {
   public static final boolean ENABLED = PerformanceProbe.ENABLED && PerformanceProbe.DETAIL && Boolean.getBoolean("calnotix.performance.uniformCensus");
   public static final class Entry { public String program, buffer, field; public int bytes; public long evaluated, dirty, identicalBytes; private transient byte[] previous; private transient boolean initialized; }
   private static final Map<UBO, IdentityHashMap<Uniform, Entry>> buffers = new IdentityHashMap<>();
   public static void clear() { if (ENABLED) buffers.clear(); }
   public static Object snapshot() { List<Entry> out = new ArrayList<>(); buffers.values().forEach(m -> out.addAll(m.values())); return out; }
   public static void observe(String program, UBO ubo, long pointer) {
      if (!ENABLED || !PerformanceProbe.active()) return;
      IdentityHashMap<Uniform, Entry> fields = buffers.computeIfAbsent(ubo, ignored -> new IdentityHashMap<>());
      for (Uniform field : ubo.getUniforms()) {
         // Size and offset are in 4-byte units; for example, size 16 means 64 bytes.
         Entry e = fields.get(field); int bytes = field.getSize() * 4;
         // A size change replaces the entry, which resets its counts.
         if (e == null || e.bytes != bytes) {
            e = new Entry(); e.program = program; e.buffer = ubo.name; e.field = field.getName(); e.bytes = bytes; e.previous = new byte[bytes]; fields.put(field, e);
         }
         // A new entry starts uninitialized, so its first read is never counted as unchanged.
         long source = pointer + field.getOffset() * 4L; boolean same = e.initialized;
         for (int i = 0; i < bytes; i++) { byte value = MemoryUtil.memGetByte(source + i); if (value != e.previous[i]) same = false; e.previous[i] = value; }
         e.initialized = true;
         if (PerformanceProbe.settledSample()) { e.evaluated++; if (same) e.identicalBytes += bytes; else e.dirty++; }
      }
   }
}
