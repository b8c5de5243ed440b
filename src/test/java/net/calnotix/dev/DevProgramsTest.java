/*
 * Runs the development programs through their main methods on inputs built in a temp dir and
 * checks what they print to standard output. The patcher tests use ASM to build tiny jars whose
 * methods all throw. A patched method that returns normally therefore shows its body was replaced.
 * The analyzer tests write a display image and a metadata image before running. The capture
 * handoff is also checked directly for the calls it must refuse.
 */
package net.calnotix.dev;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** The four development programs, each run through its main on input made here. */
class DevProgramsTest {
    @TempDir
    Path dir;

    /**
     * Swaps System.out for a UTF-8 stream during the call and restores it in finally, even when
     * main throws. The captured text is returned only when main returns normally.
     */
    private static String runMain(ThrowingMain main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * A main body that may throw checked exceptions, which Runnable cannot.
     */
    private interface ThrowingMain {
        void run() throws Exception;
    }

    @Test
    void captureHandoffContractPasses() throws Exception {
        assertTrue(runMain(() -> DevCameraCaptureHandoffContractTest.main(new String[0]))
                .contains("DEV_CAMERA_CAPTURE_HANDOFF_PASS"));
    }

    @Test
    void captureHandoffRefusesCompletionWithoutImageOrForAnotherId() {
        // A request can be completed only with an image and only under its own id, and the refused
        // calls leave it PENDING. After completion, id 0 reports UNKNOWN and failing the completed
        // id is refused.
        DevCameraCaptureHandoff handoff = new DevCameraCaptureHandoff();
        long id = handoff.request();
        assertThrows(IllegalStateException.class, () -> handoff.completeAtSafeFrame(id, false));
        assertThrows(IllegalArgumentException.class, () -> handoff.completeAtSafeFrame(id + 1, true));
        assertEquals(DevCameraCaptureHandoff.Status.PENDING, handoff.status(id));
        handoff.completeAtSafeFrame(id, true);
        assertEquals(DevCameraCaptureHandoff.Status.UNKNOWN, handoff.status(0));
        assertThrows(IllegalArgumentException.class, () -> handoff.fail(id));
    }

    @Test
    void shadercCompilesLargeSources() throws Exception {
        String out = runMain(() -> ShadercLargeSourceSmokeTest.main(new String[0]));
        // 1024 << 10 is 1,048,576, the target size the smoke test must print.
        assertTrue(out.contains("compiled large shader source: target=" + (1024 << 10)), out);
    }

    // ---- FmlearlydisplayPatcher

    private static byte[] throwingClass(String name, String... methods) {
        // COMPUTE_MAXS and COMPUTE_FRAMES let ASM work out stack sizes and stack-map frames, which
        // is why visitMaxs gets zeros.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        // A public no-arg constructor that calls Object's, so the class can be instantiated by
        // reflection.
        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        // Each entry is a name followed by its descriptor, split at the first parenthesis:
        // draw(II)V gives draw and (II)V. Every body just throws a new IllegalStateException.
        for (String m : methods) {
            int paren = m.indexOf('(');
            MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, m.substring(0, paren), m.substring(paren), null, null);
            mv.visitCode();
            mv.visitTypeInsn(Opcodes.NEW, "java/lang/IllegalStateException");
            mv.visitInsn(Opcodes.DUP);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/IllegalStateException", "<init>", "()V", false);
            mv.visitInsn(Opcodes.ATHROW);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        cw.visitEnd();
        return cw.toByteArray();
    }

    /**
     * Writes one non-class entry, then one class for each name and method-list pair, all under the
     * earlydisplay package. Methods in a list are separated by single spaces.
     */
    private static void jar(Path path, String... namesAndClasses) throws IOException {
        try (OutputStream file = Files.newOutputStream(path); JarOutputStream jar = new JarOutputStream(file)) {
            // The tests read this entry back from the patched jar to check that it was carried
            // over.
            jar.putNextEntry(new JarEntry("META-INF/notes.txt"));
            jar.write("kept".getBytes(StandardCharsets.UTF_8));
            jar.closeEntry();
            for (int i = 0; i < namesAndClasses.length; i += 2) {
                jar.putNextEntry(new JarEntry("net/minecraftforge/fml/earlydisplay/" + namesAndClasses[i] + ".class"));
                String[] methods = namesAndClasses[i + 1].split(" ");
                jar.write(throwingClass("net/minecraftforge/fml/earlydisplay/" + namesAndClasses[i], methods));
                jar.closeEntry();
            }
        }
    }

    @Test
    void patcherMakesEarlyDisplayMethodsReturn() throws Exception {
        Path in = dir.resolve("fmlearlydisplay.jar");
        // other()V is not among the patched methods, so it must keep its throwing body.
        jar(in, "EarlyFramebuffer", "activate()V deactivate()V draw(II)V close()V other()V",
                "DisplayWindow", "renderThreadFunc()V periodicTick()V");
        String out = runMain(() -> FmlearlydisplayPatcher.main(new String[]{in.toString()}));
        // The patched jar is written beside the input with a .patched suffix.
        Path patched = dir.resolve("fmlearlydisplay.jar.patched");
        assertTrue(out.contains("Patched jar written to " + patched), out);

        // With a null parent, the loader does not delegate to the test classpath, so the classes
        // come only from the patched jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{patched.toUri().toURL()}, null);
             JarFile jar = new JarFile(patched.toFile())) {
            assertEquals("kept", new String(jar.getInputStream(jar.getEntry("META-INF/notes.txt")).readAllBytes(), StandardCharsets.UTF_8));
            Class<?> fb = loader.loadClass("net.minecraftforge.fml.earlydisplay.EarlyFramebuffer");
            Object o = fb.getConstructor().newInstance();
            fb.getMethod("activate").invoke(o);
            fb.getMethod("deactivate").invoke(o);
            fb.getMethod("draw", int.class, int.class).invoke(o, 1, 2);
            fb.getMethod("close").invoke(o);
            // Methods outside the list keep their bodies.
            Throwable t = assertThrows(Exception.class, () -> fb.getMethod("other").invoke(o)).getCause();
            assertInstanceOf(IllegalStateException.class, t);
            Class<?> dw = loader.loadClass("net.minecraftforge.fml.earlydisplay.DisplayWindow");
            Object w = dw.getConstructor().newInstance();
            dw.getMethod("renderThreadFunc").invoke(w);
            dw.getMethod("periodicTick").invoke(w);
        }
    }

    @Test
    void patcherRefusesJarsWithoutTheExpectedClassesOrMethods() throws Exception {
        Path missing = dir.resolve("missing.jar");
        // This jar lacks DisplayWindow, so patchJar throws IOException and leaves nothing under
        // the output name.
        jar(missing, "EarlyFramebuffer", "activate()V deactivate()V draw(II)V close()V");
        assertThrows(IOException.class, () -> FmlearlydisplayPatcher.patchJar(missing, dir.resolve("a.jar")));
        assertFalse(Files.exists(dir.resolve("a.jar")), "no unpatched copy is left under the output name");

        Path changed = dir.resolve("changed.jar");
        // Here draw takes floats instead of ints, so the expected draw(II)V is absent. The
        // in-place patch must throw and leave the jar byte-equal to its .bak copy.
        jar(changed, "EarlyFramebuffer", "activate()V deactivate()V draw(FF)V close()V",
                "DisplayWindow", "renderThreadFunc()V periodicTick()V");
        assertThrows(IllegalStateException.class, () -> FmlearlydisplayPatcher.patchJarInPlace(changed));
        assertArrayEquals(Files.readAllBytes(changed.resolveSibling("changed.jar.bak")), Files.readAllBytes(changed));
    }

    // ---- DisplayOutlierAnalyzer

    @Test
    void analyzerFindsTheBrightPatchAndAGreyControl() throws Exception {
        // A 200x200 grey image with a brighter 9x9 patch covering x 60 to 68 and y 50 to 58.
        BufferedImage display = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                boolean patch = x >= 60 && x < 69 && y >= 50 && y < 59;
                display.setRGB(x, y, patch ? 0xAAAAAA : 0x505050);
            }
        }
        ImageIO.write(display, "png", dir.resolve("before_hud_display.png").toFile());
        // The metadata image's green channel holds the material mask byte.
        BufferedImage mask = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // 240 << 8 puts 240 in the green channel of every pixel, which the analyzer must
                // report as materialMask=240.
                mask.setRGB(x, y, 240 << 8);
            }
        }
        ImageIO.write(mask, "png", dir.resolve("before_hud_colortex6.png").toFile());

        String out = runMain(() -> DisplayOutlierAnalyzer.main(new String[]{dir.toString()}));
        // Parses the coordinates of the first reported broken pixel from the output.
        Matcher broken = Pattern.compile("BROKEN_PIXEL: \\((\\d+),(\\d+)\\)").matcher(out);
        assertTrue(broken.find(), out);
        int x = Integer.parseInt(broken.group(1)), y = Integer.parseInt(broken.group(2));
        // Only the patch's inner 5x5 has a stable neighbourhood.
        assertTrue(x >= 62 && x <= 66 && y >= 52 && y <= 56, out);
        assertTrue(out.contains("number of bright candidates: 1"), out);
        assertTrue(out.contains("CONTROL_PIXEL: ("), out);
        assertTrue(out.contains("materialMask=240 branch=water-or-reflective"), out);
    }

    @Test
    void analyzerNeedsTheDisplayImage() {
        // main must throw IOException both when the display image is absent from the folder and
        // when the folder does not exist.
        assertThrows(IOException.class, () -> DisplayOutlierAnalyzer.main(new String[]{dir.toString()}));
        assertThrows(IOException.class, () -> DisplayOutlierAnalyzer.main(new String[]{dir.resolve("none").toString()}));
    }
}
