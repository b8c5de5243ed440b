package net.calnotix.compat.opengl;

import java.util.HashSet;
import java.util.Set;

import net.calnotix.Initializer;

/// Policy for `glClearStencil` under the current `glStencilMask`.
public final class GlStencilClear {
	/// Vulkan stencil clears are opaque operations over an aspect and rectangle;
	/// they cannot apply OpenGL's integer update mask. The exact all-bit case is
	/// semantically complete. A partial mask cannot be expressed by a full clear
	/// and is therefore reported instead of silently widened.
	public enum Mode {
		NO_OP,
		FULL_CLEAR,
		MASKED_UNSUPPORTED
	}

	private static final Set<Integer> LOGGED_MASKS = new HashSet<>();
	private static int maskedUnsupportedRequests;

	private GlStencilClear() {
	}

	/**
	 * stencilBits must be between 1 and 31, because 1 << 32 wraps in int. For example, 8 bits
	 * gives a mask of 0xff: writeMask 0xff is FULL_CLEAR, 0x0f is MASKED_UNSUPPORTED, and 0x100 is
	 * NO_OP.
	 */
	public static Mode mode(int writeMask, int stencilBits) {
		if (stencilBits <= 0 || stencilBits > 31) {
			throw new IllegalArgumentException(
				"Unsupported stencil bit width: " + stencilBits
			);
		}

		int stencilMask = (1 << stencilBits) - 1;
		int effectiveMask = writeMask & stencilMask;
		if (effectiveMask == 0) {
			return Mode.NO_OP;
		}
		return effectiveMask == stencilMask
			? Mode.FULL_CLEAR
			: Mode.MASKED_UNSUPPORTED;
	}

	public static void recordMaskedUnsupported(
		int writeMask,
		int clearValue
	) {
		// Nothing is counted or logged unless one of the two dev properties is set.
		if (!Boolean.getBoolean("calnotix.devMode")
			&& !Boolean.getBoolean("calnotix.devStencilProbe")) {
			return;
		}

		// This masks to 8 bits, independent of the stencilBits passed to mode.
		int effectiveMask = writeMask & 0xff;
		maskedUnsupportedRequests++;
		// A warning is logged once per distinct effective mask, while the counter grows on every
		// request.
		if (LOGGED_MASKS.add(effectiveMask)) {
			Initializer.LOGGER.warn(
				"[CalnoTix/Compat] Partial stencil clear requested: "
					+ "writeMask=0x{} clearValue=0x{}",
				Integer.toHexString(effectiveMask),
				Integer.toHexString(clearValue & 0xff)
			);
		}
	}

	public static int maskedUnsupportedRequests() {
		return maskedUnsupportedRequests;
	}

	public static int uniqueUnsupportedMasks() {
		return LOGGED_MASKS.size();
	}
}
