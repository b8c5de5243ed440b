package net.calnotix.api.raytracing;

import java.util.Objects;

/**
 * One SPIR-V shader stage and its entry point.
 *
 * @param spirv SPIR-V words as bytes
 * @param entryPoint entry point name
 */
public record RayTracingShader(byte[] spirv, String entryPoint) {
  public RayTracingShader {
    Objects.requireNonNull(entryPoint, "entryPoint cannot be null");
    if (spirv == null || spirv.length == 0 || spirv.length % 4 != 0) {
      throw new RayTracingException(RayTracingFailure.INVALID_SHADER,
          "SPIR-V must be a nonempty whole number of 32-bit words");
    }
    spirv = spirv.clone();
  }

  @Override
  public byte[] spirv() {
    return spirv.clone();
  }
}
