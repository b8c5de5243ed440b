/*
 * Collects per-chunk-build timing and size rows when chunk detail probing is on. begin() pushes a
 * Row onto a per-thread chain. blockState, start/stop, growth and output then add to the current
 * Row. end() hashes the recorded block states, pops the Row and appends it to a shared list, which
 * snapshot() copies under lock. Each begin needs a matching end on the same thread, and each start
 * a matching stop.
 */
package net.calnotix.dev;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public final class Phase4Chunks {
   public static final boolean ENABLED = PerformanceProbe.ENABLED && Boolean.getBoolean("calnotix.performance.chunkDetail");

   public enum Scope { MATERIAL, BLOCK_ATTRIBUTES, MID_UV_AND_PACK, TANGENT, NORMAL, VERTEX, MID_BLOCK, GROWTH }

   public static final class Row {
      public String scene;
      public String populationDigest;
      public int blockCount;
      /**
       * 16384 bytes, room for 4096 four-byte states; dropped at end() once hashed.
       */
      private transient byte[] population = new byte[16 * 16 * 64];
      public int x, y, z;
      public boolean shader;
      public long elapsedNs, outputBytes, outputCapacity, growths, movedGrowths, retainedBytesAtGrowth;
      public long[] exclusiveNs = new long[Scope.values().length];
      public long[] calls = new long[Scope.values().length];
      private long started;
      /**
       * children[d] sums the time of scopes nested directly inside the open scope at depth d; the
       * 16 slots bound the nesting depth.
       */
      private long[] children = new long[16];
      private int depth;
      /**
       * Row that was current when this one began, restored by end() so a nested build hands
       * control back to its parent.
       */
      private Row previous;
   }

   private static final ThreadLocal<Row> current = new ThreadLocal<>();
   private static final List<Row> rows = new ArrayList<>();

   public static void begin(int x, int y, int z, boolean shader) {
      if (!ENABLED) return;
      Row r = new Row(); r.previous = current.get(); r.scene = PerformanceChunks.scene; r.x = x; r.y = y; r.z = z; r.shader = shader; r.started = System.nanoTime(); current.set(r);
   }

   public static void end() {
      if (!ENABLED) return;
      Row r = current.get();
      if (r == null) {
         return;
      }
      r.elapsedNs = System.nanoTime() - r.started;
      // SHA-256 is required on every Java platform, so a missing algorithm is treated as
      // impossible.
      try { r.populationDigest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(r.population)); } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
      r.population = null;
      synchronized (rows) {
         rows.add(r);
      }
      // Clearing previous afterwards keeps a finished row from holding the parent chain.
      current.set(r.previous);
      r.previous = null;
   }

   public static void blockState(int state) {
      if (!ENABLED) return;
      // Writes the state low byte first at index blockCount*4. For example, the fifth state
      // 0x01020304 lands in bytes 16 to 19 as 04 03 02 01.
      Row r = current.get(); if (r == null) return; int i = r.blockCount++ * 4;
      for (int j = 0; j < 4; j++) r.population[i + j] = (byte) (state >>> (j * 8));
   }

   public static Object snapshot() {
      synchronized (rows) {
         return new ArrayList<>(rows);
      }
   }

   /**
    * Returns 0 as a "not timing" marker that stop() skips; otherwise opens a depth level with zero
    * child time.
    */
   public static long start(Scope scope) {
      if (!ENABLED) return 0;
      Row r = current.get();
      if (r == null) {
         return 0L;
      }
      r.children[r.depth++] = 0;
      return System.nanoTime();
   }

   public static void stop(Scope scope, long start) {
      if (start == 0) {
         return;
      }
      Row r = current.get();
      long elapsed = System.nanoTime() - start;
      int depth = --r.depth;
      // Exclusive time excludes nested scopes. For example, a 10 µs scope holding a 4 µs child
      // adds 6 µs here, and its full 10 µs goes to the parent's children slot.
      r.exclusiveNs[scope.ordinal()] += elapsed - r.children[depth];
      r.calls[scope.ordinal()]++;
      if (depth > 0) {
         r.children[depth - 1] += elapsed;
      }
   }

   public static void growth(long oldAddress, long newAddress, int retained) {
      if (!ENABLED) return;
      Row r = current.get();
      if (r != null) {
         r.growths++;
         r.retainedBytesAtGrowth += retained;
         // A growth counts as moved when the buffer address changed.
         if (oldAddress != newAddress) {
            r.movedGrowths++;
         }
      }
   }

   public static void output(int bytes, int capacity) {
      if (!ENABLED) return;
      Row r = current.get();
      if (r != null) {
         r.outputBytes += bytes;
         r.outputCapacity += capacity;
      }
   }
}
