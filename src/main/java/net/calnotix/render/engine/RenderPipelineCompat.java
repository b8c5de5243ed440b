/*
 * Reads render settings from a RenderPipeline by reflection, so callers get values whichever
 * accessor methods or field names the object exposes. Each static accessor passes getValue a
 * target type, candidate method names and candidate field names. getValue tries the methods in
 * order, then the fields up the class hierarchy, and returns the first non-null value of that
 * type. When nothing matches, each accessor supplies its own fallback: a default enum constant, an
 * empty list, false, true, zero, "NONE" or null. No state is kept, so every call repeats the
 * reflective lookup.
 */
package net.calnotix.render.engine;

import net.calnotix.compat.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.calnotix.compat.blaze3d.pipeline.BlendFunction;
import net.calnotix.compat.blaze3d.platform.DepthTestFunction;
import net.calnotix.compat.minecraft.client.renderer.ShaderDefines;

final class RenderPipelineCompat
{
    private RenderPipelineCompat()
    {
    }

    static ResourceLocation location(RenderPipeline pipeline)
    {
        // Both method names are tried before the "location" and "name" fields, and the result is
        // null when none of them yields a ResourceLocation.
        return getValue(pipeline, ResourceLocation.class, List.of("getLocation", "location"), List.of("location", "name"));
    }

    static VertexFormat vertexFormat(RenderPipeline pipeline)
    {
        return getValue(pipeline, VertexFormat.class, List.of("getVertexFormat", "vertexFormat"), List.of("vertexFormat", "format"));
    }

    static VertexFormat.Mode vertexFormatMode(RenderPipeline pipeline)
    {
        VertexFormat.Mode value = getValue(pipeline, VertexFormat.Mode.class, List.of("getVertexFormatMode", "vertexFormatMode"), List.of("vertexFormatMode", "mode"));
        // Falls back to TRIANGLES when no accessor or field yields a Mode.
        return value != null ? value : VertexFormat.Mode.TRIANGLES;
    }

    static ResourceLocation vertexShader(RenderPipeline pipeline)
    {
        return getValue(pipeline, ResourceLocation.class, List.of("getVertexShader", "vertexShader"), List.of("vertexShader"));
    }

    static ResourceLocation fragmentShader(RenderPipeline pipeline)
    {
        return getValue(pipeline, ResourceLocation.class, List.of("getFragmentShader", "fragmentShader"), List.of("fragmentShader"));
    }

    static ShaderDefines shaderDefines(RenderPipeline pipeline)
    {
        ShaderDefines value = getValue(pipeline, ShaderDefines.class, List.of("getShaderDefines", "shaderDefines"), List.of("shaderDefines"));
        // A newly constructed ShaderDefines is returned instead of null when nothing matches.
        return value != null ? value : new ShaderDefines();
    }

    static List<?> uniforms(RenderPipeline pipeline)
    {
        // Asking for Object.class accepts any non-null value, so the type is narrowed here. A List
        // is returned as is, another Collection is copied with List.copyOf (which rejects null
        // elements), and anything else gives an empty list.
        Object value = getValue(pipeline, Object.class, List.of("getUniforms", "uniforms"), List.of("uniforms"));
        if(value instanceof List<?> values)
            return values;
        if(value instanceof Collection<?> collection)
            return List.copyOf(collection);
        return Collections.emptyList();
    }

    static List<String> samplers(RenderPipeline pipeline)
    {
        Object value = getValue(pipeline, Object.class, List.of("getSamplers", "samplers"), List.of("samplers"));
        // String.valueOf turns each element into its toString form, and a null element into
        // "null".
        if(value instanceof List<?> values)
            return values.stream().map(String::valueOf).toList();
        if(value instanceof Collection<?> collection)
            return collection.stream().map(String::valueOf).toList();
        return Collections.emptyList();
    }

    static DepthTestFunction depthTestFunction(RenderPipeline pipeline)
    {
        DepthTestFunction value = getValue(pipeline, DepthTestFunction.class, List.of("getDepthTestFunction", "depthTestFunction"), List.of("depthTestFunction"));
        return value != null ? value : DepthTestFunction.LEQUAL_DEPTH_TEST;
    }

    static boolean cull(RenderPipeline pipeline)
    {
        Boolean value = getValue(pipeline, Boolean.class, List.of("isCull", "getCull", "cull"), List.of("cull"));
        // A missing value counts as false here, while the write flags below default to true.
        return Boolean.TRUE.equals(value);
    }

    static Optional<BlendFunction> blendFunction(RenderPipeline pipeline)
    {
        Object value = getValue(pipeline, Object.class, List.of("getBlendFunction", "blendFunction"), List.of("blendFunction"));
        // The value may be stored either inside an Optional or bare. An Optional holding something
        // other than a BlendFunction becomes empty.
        if(value instanceof Optional<?> optional)
        {
            Object inner = optional.orElse(null);
            return inner instanceof BlendFunction blendFunction ? Optional.of(blendFunction) : Optional.empty();
        }
        return value instanceof BlendFunction blendFunction ? Optional.of(blendFunction) : Optional.empty();
    }

    static Object polygonMode(RenderPipeline pipeline)
    {
        // Returned untyped, and null when nothing matches.
        return getValue(pipeline, Object.class, List.of("getPolygonMode", "polygonMode"), List.of("polygonMode"));
    }

    static boolean writeDepth(RenderPipeline pipeline)
    {
        Boolean value = getValue(pipeline, Boolean.class, List.of("isWriteDepth", "writeDepth"), List.of("writeDepth"));
        // A missing value is treated as enabled.
        return value == null || value.booleanValue();
    }

    static boolean writeColor(RenderPipeline pipeline)
    {
        Boolean value = getValue(pipeline, Boolean.class, List.of("isWriteColor", "writeColor"), List.of("writeColor"));
        return value == null || value.booleanValue();
    }

    static boolean writeAlpha(RenderPipeline pipeline)
    {
        Boolean value = getValue(pipeline, Boolean.class, List.of("isWriteAlpha", "writeAlpha"), List.of("writeAlpha"));
        return value == null || value.booleanValue();
    }

    static float depthBiasScaleFactor(RenderPipeline pipeline)
    {
        Number value = getValue(pipeline, Number.class, List.of("getDepthBiasScaleFactor", "depthBiasScaleFactor"), List.of("depthBiasScaleFactor"));
        // Number accepts Float, Double or any other boxed numeric type. For example, a Double 0.5
        // becomes 0.5F, and a missing value becomes 0.
        return value == null ? 0.0F : value.floatValue();
    }

    static float depthBiasConstant(RenderPipeline pipeline)
    {
        Number value = getValue(pipeline, Number.class, List.of("getDepthBiasConstant", "depthBiasConstant"), List.of("depthBiasConstant"));
        return value == null ? 0.0F : value.floatValue();
    }

    static String colorLogic(RenderPipeline pipeline)
    {
        Object value = getValue(pipeline, Object.class, List.of("getColorLogic", "colorLogic"), List.of("colorLogic"));
        // Whatever type the value has, its toString is returned.
        return value == null ? "NONE" : value.toString();
    }

    // Tries the accessor methods first, then the fields (walking up the class hierarchy).
    private static <T> T getValue(Object instance, Class<T> type, List<String> methodNames, List<String> fieldNames)
    {
        for(String methodName : methodNames)
        {
            Object value = invoke(instance, methodName);
            // A null result or a result of the wrong type does not stop the search; the next name
            // is tried, so earlier names take priority.
            if(value != null && type.isInstance(value))
                return type.cast(value);
        }

        for(String fieldName : fieldNames)
        {
            Object value = readField(instance, fieldName);
            if(value != null && type.isInstance(value))
                return type.cast(value);
        }

        return null;
    }

    private static Object invoke(Object instance, String methodName)
    {
        try
        {
            // getMethod finds only public no-argument methods, including inherited ones.
            // NoSuchMethodException, IllegalAccessException and InvocationTargetException are all
            // folded into null.
            Method method = instance.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(instance);
        }
        catch(ReflectiveOperationException ignored)
        {
            return null;
        }
    }

    private static Object readField(Object instance, String fieldName)
    {
        Class<?> type = instance.getClass();
        while(type != null)
        {
            try
            {
                // getDeclaredField sees every field of one class but none of its superclasses,
                // hence the loop. A missing field or a failed read moves the search to the
                // superclass, and the loop ends with null once the chain runs past Object.
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(instance);
            }
            catch(ReflectiveOperationException ignored)
            {
                type = type.getSuperclass();
            }
        }
        return null;
    }
}
