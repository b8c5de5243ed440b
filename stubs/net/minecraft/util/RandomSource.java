// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {

    static RandomSource create() {
        // Seeds from System.nanoTime alone; Minecraft XORs it with an updated counter so quick
        // calls differ.
        return create(System.nanoTime());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public void setSeed(long newSeed) {
                random.setSeed(newSeed);
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }
        };
    }

    void setSeed(long seed);

    int nextInt(int bound);

    long nextLong();

    float nextFloat();
}
