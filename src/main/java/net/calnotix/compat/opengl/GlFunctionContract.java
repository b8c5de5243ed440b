package net.calnotix.compat.opengl;

/// Immutable, self-contained description of one native GL provider export.
///
/// Only contracts with a handler and an exact, translated or emulated status
/// may be advertised.
public record GlFunctionContract(String name, GlNativeSignature signature,
        GlContractStatus status, GlThreadPolicy threadPolicy,
        boolean advertised, GlFunctionHandler handler) {

    public GlFunctionContract {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("name");
        }
        if (signature == null || status == null || threadPolicy == null) {
            throw new NullPointerException("contract metadata");
        }
        // Checked at construction, so an advertised contract always has a handler and an EXACT,
        // VULKAN_TRANSLATED or EMULATED status. Contracts that are not advertised may have a null
        // handler.
        if (advertised && (handler == null || !isAdvertisable(status))) {
            throw new IllegalArgumentException(
                    "Only implemented contracts may be advertised: " + name);
        }
    }

    private static boolean isAdvertisable(GlContractStatus status) {
        return status == GlContractStatus.EXACT
                || status == GlContractStatus.VULKAN_TRANSLATED
                || status == GlContractStatus.EMULATED;
    }
}
