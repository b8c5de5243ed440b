/*
 * Rewrites a Forge early-display jar so that chosen methods of two classes do nothing. The patcher
 * copies every entry into a new jar, and only the entries for EarlyFramebuffer and DisplayWindow
 * are changed. For those two, ASM parses the class, replaces each targeted method body with a
 * single RETURN and writes the class again with recomputed frames. main either writes a separate
 * output jar or patches in place. In-place patching keeps a .bak copy, writes to a .tmp sibling
 * and then moves it over the original. Patching fails if either class, or any of its listed
 * methods, is missing.
 */
package net.calnotix.dev;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class FmlearlydisplayPatcher {
    /**
     * Jar entry paths are matched exactly against JarEntry.getName(), so they use slashes and keep
     * the .class suffix.
     */
    private static final String EARLY_FRAMEBUFFER_CLASS =
            "net/minecraftforge/fml/earlydisplay/EarlyFramebuffer.class";
    private static final String DISPLAY_WINDOW_CLASS =
            "net/minecraftforge/fml/earlydisplay/DisplayWindow.class";

    private FmlearlydisplayPatcher() {
    }

    public static void main(String[] args) throws Exception {
        // Accepts from one to three arguments, and usage errors exit with status 2.
        if (args.length < 1 || args.length > 3) {
            System.err.println("Usage: FmlearlydisplayPatcher <input-jar> [output-jar] [--in-place]");
            System.exit(2);
        }

        Path input = Path.of(args[0]).toAbsolutePath().normalize();
        boolean inPlace = false;
        Path output = null;
        // The flag may appear in either later position; the first other argument becomes the
        // output path and a second one is rejected. For example "a.jar --in-place" patches a.jar
        // itself. When --in-place is given, any output path that was also parsed is not used.
        for (int i = 1; i < args.length; i++) {
            if ("--in-place".equals(args[i])) {
                inPlace = true;
            } else if (output == null) {
                output = Path.of(args[i]).toAbsolutePath().normalize();
            } else {
                System.err.println("Unexpected argument: " + args[i]);
                System.exit(2);
            }
        }

        if (inPlace) {
            patchJarInPlace(input);
            System.out.println("Patched jar in place at " + input);
        } else {
            if (output == null) {
                // Without an explicit output, "/x/a.jar" is written to "/x/a.jar.patched" beside
                // the input.
                output = input.resolveSibling(input.getFileName() + ".patched");
            }
            patchJar(input, output);
            System.out.println("Patched jar written to " + output);
        }
    }

    public static void patchJar(Path input, Path output) throws IOException {
        // Creates any missing directories for the output. Its parent is taken from an absolute,
        // normalized path.
        Files.createDirectories(output.getParent());
        boolean patchedEarlyFramebuffer = false;
        boolean patchedDisplayWindow = false;

        try (JarFile jarIn = new JarFile(input.toFile());
             OutputStream fileOut = Files.newOutputStream(output);
             JarOutputStream jarOut = new JarOutputStream(fileOut)) {
            Enumeration<JarEntry> entries = jarIn.entries();
            while (entries.hasMoreElements()) {
                JarEntry sourceEntry = entries.nextElement();
                // A new entry carries only the name and time. Reusing the source entry would also
                // carry its recorded sizes and CRC, which a rewritten class no longer matches.
                JarEntry targetEntry = new JarEntry(sourceEntry.getName());
                targetEntry.setTime(sourceEntry.getTime());
                jarOut.putNextEntry(targetEntry);

                try (InputStream in = jarIn.getInputStream(sourceEntry)) {
                    // Each entry is read fully into memory, because the class patchers need the
                    // complete bytes.
                    byte[] data = in.readAllBytes();
                    if (EARLY_FRAMEBUFFER_CLASS.equals(sourceEntry.getName())) {
                        data = patchEarlyFramebuffer(data);
                        patchedEarlyFramebuffer = true;
                    } else if (DISPLAY_WINDOW_CLASS.equals(sourceEntry.getName())) {
                        data = patchDisplayWindow(data);
                        patchedDisplayWindow = true;
                    }
                    // Every entry that is not one of the two target classes is written with its
                    // original bytes.
                    jarOut.write(data);
                }

                jarOut.closeEntry();
            }
        }

        // The check runs after the try block has closed both jars, so the partly useful output
        // file can be deleted.
        if (!patchedEarlyFramebuffer || !patchedDisplayWindow) {
            Files.deleteIfExists(output);
            throw new IOException("Expected fmlearlydisplay classes were not found in " + input);
        }
    }

    public static void patchJarInPlace(Path target) throws IOException {
        Path normalized = target.toAbsolutePath().normalize();
        // The backup and temporary files sit in the same directory as the target, so the final
        // move stays on one file system.
        Path backup = normalized.resolveSibling(normalized.getFileName() + ".bak");
        Path temporary = normalized.resolveSibling(normalized.getFileName() + ".tmp");

        // The original is copied to .bak before anything else, replacing any earlier backup. If
        // patching then throws, the original jar has not been touched.
        Files.copy(normalized, backup, StandardCopyOption.REPLACE_EXISTING);
        patchJar(normalized, temporary);
        // The patched jar replaces the original in one atomic rename, so readers never see a
        // half-written jar.
        Files.move(temporary, normalized, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static byte[] patchEarlyFramebuffer(byte[] classBytes) {
        ClassNode classNode = readClass(classBytes);
        List<String> targetMethods = List.of(
                methodKey("activate", "()V"),
                methodKey("deactivate", "()V"),
                methodKey("draw", "(II)V"),
                methodKey("close", "()V"));
        // Keys combine name and descriptor, so only these exact signatures match. A class cannot
        // hold two methods with the same key, so the count equals the number of distinct methods
        // found.
        int patched = replaceWithVoidReturn(classNode, targetMethods);
        if (patched != targetMethods.size()) {
            throw new IllegalStateException("Expected to patch " + targetMethods.size()
                    + " EarlyFramebuffer methods, patched " + patched);
        }
        return writeClass(classNode);
    }

    private static byte[] patchDisplayWindow(byte[] classBytes) {
        ClassNode classNode = readClass(classBytes);
        List<String> targetMethods = List.of(
                methodKey("renderThreadFunc", "()V"),
                methodKey("periodicTick", "()V"));
        int patched = replaceWithVoidReturn(classNode, targetMethods);
        if (patched != targetMethods.size()) {
            throw new IllegalStateException("Expected to patch " + targetMethods.size()
                    + " DisplayWindow methods, patched " + patched);
        }
        return writeClass(classNode);
    }

    /**
     * Walks every method in the class and counts matches, rewriting each matched method in place
     * on the shared ClassNode.
     */
    private static int replaceWithVoidReturn(ClassNode classNode, List<String> targetMethods) {
        int patched = 0;
        for (MethodNode method : classNode.methods) {
            if (targetMethods.contains(methodKey(method.name, method.desc))) {
                System.out.println("Patching " + classNode.name + "." + method.name + method.desc);
                method.instructions.clear();
                // Handlers and the local variable table refer to labels in the cleared instruction
                // list, so they are dropped along with it.
                method.tryCatchBlocks.clear();
                method.localVariables = null;
                method.instructions.add(new InsnNode(Opcodes.RETURN));
                method.maxStack = 0;
                // Keeps at least one local slot, enough for the receiver of an instance method.
                // The writer flags recompute the max values anyway.
                method.maxLocals = Math.max(method.maxLocals, 1);
                patched++;
            }
        }
        return patched;
    }

    /**
     * For example, ("draw", "(II)V") gives "draw(II)V", which is the same form built from each
     * MethodNode.
     */
    private static String methodKey(String name, String descriptor) {
        return name + descriptor;
    }

    private static ClassNode readClass(byte[] classBytes) {
        ClassReader reader = new ClassReader(classBytes);
        ClassNode node = new ClassNode();
        // Flags 0 keep debug information and frames for the methods that stay unchanged.
        reader.accept(node, 0);
        return node;
    }

    private static byte[] writeClass(ClassNode classNode) {
        // COMPUTE_FRAMES implies computed max values as well. The stubbed methods therefore get
        // valid stack map frames and stack sizes without manual bookkeeping.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        classNode.accept(writer);
        return writer.toByteArray();
    }
}
