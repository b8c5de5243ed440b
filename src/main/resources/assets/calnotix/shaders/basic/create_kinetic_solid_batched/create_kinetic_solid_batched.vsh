#version 450

// DefaultVertexFormat.BLOCK; the normal is not read.
layout(location = 0) in vec3 Position;
layout(location = 1) in vec4 Color;
layout(location = 2) in vec2 UV0;
layout(location = 3) in ivec2 UV2;

layout(binding = 0) uniform UniformBufferObject {
    mat4 MVP;
};

// CreateInstanceData: 88 bytes of data, a 96-byte stride under std430.
struct Instance {
    mat4 objectTransform;
    vec4 color;
    ivec2 light;
};

// Added by PipelineManager at binding 4; the draw's first instance is the record's index.
layout(std430, binding = 4) readonly buffer Instances {
    Instance instances[];
};

layout(binding = 2) uniform sampler2D Sampler2;

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec2 texCoord0;

void main() {
    Instance instance = instances[gl_InstanceIndex];
    gl_Position = MVP * instance.objectTransform * vec4(Position, 1.0);
    vertexColor = Color * instance.color * texelFetch(Sampler2, max(UV2, instance.light) / 16, 0);
    texCoord0 = UV0;
}
