#version 450

// DefaultVertexFormat.POSITION_COLOR_TEX: OverlayRenderer's unit quad, uv equal to xy.
layout(location = 0) in vec3 Position;
layout(location = 2) in vec2 UV0;

layout(binding = 0) uniform UniformBufferObject {
    mat4 ProjMat;
    mat4 ModelViewMat;
};

// OverlayInstanceLayout, 64 bytes: rectangle, texture rectangle, tint, rotation with its pivot.
struct Instance {
    vec4 rect;
    vec4 uv;
    vec4 color;
    vec4 rotation;
};

// Added by PipelineManager at binding 4; the draw's first instance is the batch's handle.
layout(std430, binding = 4) readonly buffer Instances {
    Instance instances[];
};

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec2 texCoord0;

void main() {
    Instance instance = instances[gl_InstanceIndex];
    vec2 pivot = instance.rotation.yz;
    vec2 offset = instance.rect.xy + Position.xy * instance.rect.zw - pivot;
    float c = cos(instance.rotation.x);
    float s = sin(instance.rotation.x);
    gl_Position = ProjMat * ModelViewMat * vec4(pivot + vec2(c * offset.x - s * offset.y, s * offset.x + c * offset.y), 0.0, 1.0);
    vertexColor = instance.color;
    texCoord0 = mix(instance.uv.xy, instance.uv.zw, UV0);
}
