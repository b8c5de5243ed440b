/*
 * Checks exclusive claiming of the production shader loader. While one owner holds a claim, every
 * other owner sees the loader unavailable, and claiming throws IllegalStateException. Shutting
 * down an owner that holds nothing leaves the claim alone; shutting down the holder revokes it, so
 * another owner can claim. The manager is reached only through static calls, so the finally block
 * shuts down both owners to leave no claim behind.
 */
package net.calnotix.internal.extension;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calnotix.api.shader.ShaderLoaderAccess;
import net.calnotix.api.shader.ShaderLoaderRegistration;
import org.junit.jupiter.api.Test;

class ShaderLoaderManagerTest {
    @Test
    void oneExclusiveClaimRevokedAtOwnerShutdown() {
        ShaderLoaderAccess first = ShaderLoaderManager.productionAccess("shader.first");
        ShaderLoaderAccess second = ShaderLoaderManager.productionAccess("shader.second");
        ShaderLoaderRegistration claim = first.claim();
        try {
            assertTrue(claim.isActive());
            assertFalse(second.isAvailable());
            assertThrows(IllegalStateException.class, second::claim);

            // This owner holds no claim, so shutting it down must not touch the first owner's
            // claim.
            ShaderLoaderManager.shutdownOwner("shader.second");
            assertTrue(claim.isActive());
            ShaderLoaderManager.shutdownOwner("shader.first");
            assertFalse(claim.isActive());
            ShaderLoaderRegistration next = second.claim();
            // Closing the revoked claim must not release the newer one.
            claim.close();
            assertTrue(next.isActive());
            next.close();
            // Once the newer claim closes, the loader is free again, even for the owner whose
            // earlier claim was revoked.
            assertTrue(first.isAvailable());
        } finally {
            ShaderLoaderManager.shutdownOwner("shader.first");
            ShaderLoaderManager.shutdownOwner("shader.second");
        }
    }
}
