#version 450

// DefaultVertexFormat.BLOCK; the normal is not read.
layout(location = 0) in vec3 Position;
layout(location = 1) in vec4 Color;
layout(location = 2) in vec2 UV0;
layout(location = 3) in ivec2 UV2;

layout(binding = 0) uniform UniformBufferObject {
    mat4 MVP;
};

// CreateDynamicObjectContract's 88-byte block: transform at 0, colour at 64, block/sky light (<< 4) at 80.
layout(push_constant) uniform PushConstants {
    mat4 ObjectTransform;
    vec4 InstanceColor;
    ivec2 InstanceLight;
};

layout(binding = 2) uniform sampler2D Sampler2;

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec2 texCoord0;

void main() {
    gl_Position = MVP * ObjectTransform * vec4(Position, 1.0);
    vertexColor = Color * InstanceColor * texelFetch(Sampler2, max(UV2, InstanceLight) / 16, 0);
    texCoord0 = UV0;
}
