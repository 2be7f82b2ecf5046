/*
 * Builds versions/newVersion from versions/oldVersion entirely in memory: the old json with its
 * first id rewritten, and a jar assembled in an ordered map from the old jar minus META-INF, with
 * each additional mod laid over it. Every .class then goes through the ASM redirect, after which
 * the mod's own classes are added from the installer's resources; the json is written before the
 * jar. Started with execute(); get() reports any failure as the cause of an ExecutionException.
 */
package mc.ambientocclusion.xrayinstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingWorker;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Makes a new version from an old one: its json with the new id, and its jar without the
 * signature, with the additional mods, the overlay call redirected to XRay and the mod's classes.
 */
public class MCPatcher extends SwingWorker<Void, Void>
{
    /**
     * Loaded from the installer's own class path with a leading slash, and put in after the
     * redirect, replacing any entry of the same name.
     */
    private static final String[] MOD_CLASSES = { "unnamed/XRay.class", "unnamed/UpdateChecker.class" };

    private final String oldVersion;
    private final String newVersion;
    private final List<?> additionalMods;

    public MCPatcher(String oldVersion, String newVersion, List<?> additionalMods)
    {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        this.additionalMods = additionalMods;
    }

    @Override
    protected Void doInBackground() throws Exception
    {
        File versions = new File(XRayInstaller.mcDirectory, "versions");
        File oldDir = new File(versions, oldVersion);
        File newDir = new File(versions, newVersion);
        // A later put of an existing name replaces the bytes but keeps the first position, so the
        // jar follows the game jar's order.
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

        String json = new String(read(new FileInputStream(new File(oldDir, oldVersion + ".json"))), "UTF-8");
        // Only the first "id" key changes, whatever the spacing around its colon: {"id":"1.7.2"}
        // becomes {"id": "1.7.2-XRay"}; quoteReplacement keeps any $ or backslash in the name
        // literal.
        json = json.replaceFirst("\"id\"\\s*:\\s*\"[^\"]*\"", Matcher.quoteReplacement("\"id\": \"" + newVersion + "\""));

        // True only for the game jar, whose signature files would no longer match once its classes
        // change; mod jars keep their META-INF.
        readZip(new File(oldDir, oldVersion + ".jar"), entries, true);

        // Mods apply in list order, so the last mod holding a name wins over earlier mods and over
        // the game.
        for (Object mod : additionalMods)
            readZip((File) mod, entries, false);

        for (Map.Entry<String, byte[]> entry : entries.entrySet())
        {
            if (entry.getKey().endsWith(".class"))
                entry.setValue(redirectOverlay(entry.getValue()));
        }

        // Added after the redirect, so XRay's own call still reaches the game's overlay.
        for (String name : MOD_CLASSES)
            entries.put(name, read(MCPatcher.class.getResourceAsStream("/" + name)));

        newDir.mkdirs();
        FileOutputStream jsonOut = new FileOutputStream(new File(newDir, newVersion + ".json"));

        try
        {
            jsonOut.write(json.getBytes("UTF-8"));
        }
        finally
        {
            jsonOut.close();
        }

        // Each entry is written under a new ZipEntry, so only names and bytes carry over, not the
        // source entries' times.
        ZipOutputStream jarOut = new ZipOutputStream(new FileOutputStream(new File(newDir, newVersion + ".jar")));

        try
        {
            for (Map.Entry<String, byte[]> entry : entries.entrySet())
            {
                jarOut.putNextEntry(new ZipEntry(entry.getKey()));
                jarOut.write(entry.getValue());
                jarOut.closeEntry();
            }
        }
        finally
        {
            jarOut.close();
        }

        return null;
    }

    /**
     * Puts the zip's entries into the map, replacing those of the same name.
     */
    private static void readZip(File file, Map<String, byte[]> entries, boolean skipSignature) throws IOException
    {
        ZipFile zip;

        try
        {
            zip = new ZipFile(file);
        }
        catch (IOException e)
        {
            // Rewrapped so the message names the jar or mod that failed to open, keeping the first
            // error as cause.
            throw new IOException("Could not read " + file + ": " + e.getMessage(), e);
        }

        try
        {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
            {
                ZipEntry entry = e.nextElement();

                if (!(skipSignature && entry.getName().startsWith("META-INF/")))
                    entries.put(entry.getName(), read(zip.getInputStream(entry)));
            }
        }
        finally
        {
            zip.close();
        }
    }

    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];

        try
        {
            for (int n; (n = in.read(buffer)) != -1;)
                out.write(buffer, 0, n);
        }
        finally
        {
            in.close();
        }

        return out.toByteArray();
    }

    /**
     * Turns each call of the game's overlay, bbu.a(FZII)V, into a call of XRay's proxy, which
     * takes the same values from the stack.
     */
    private static byte[] redirectOverlay(byte[] classFile)
    {
        ClassReader reader = new ClassReader(classFile);
        // Flags 0 recompute neither frames nor max stack, which the swap allows: invokevirtual
        // pops the bbu receiver then float, boolean, int, int, and the static proxy takes exactly
        // those as parameters, so the stack is the same before and after.
        ClassWriter writer = new ClassWriter(reader, 0);

        reader.accept(new ClassVisitor(Opcodes.ASM9, writer)
        {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
            {
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions))
                {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface)
                    {
                        // Only this exact opcode, owner, name and descriptor match; any other
                        // call, including other overloads of a, is copied unchanged.
                        if (opcode == Opcodes.INVOKEVIRTUAL && owner.equals("unnamed/bbu") && name.equals("a") && descriptor.equals("(FZII)V"))
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "unnamed/XRay", "renderGameOverlayProxy", "(Lunnamed/bbu;FZII)V", false);
                        else
                            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                    }
                };
            }
        }, 0);

        return writer.toByteArray();
    }
}
