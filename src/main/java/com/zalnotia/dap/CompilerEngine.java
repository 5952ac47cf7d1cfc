/*
 * Turns one Java source string into in-memory bytecode. compileSource writes the source into a
 * fresh temp directory and prefers ECJ when a jar can be found; ECJ is loaded through its own
 * URLClassLoader and its batch compiler is called reflectively. If ECJ is absent or throws, the
 * JDK system compiler is called reflectively through javax.tools instead. Both routes write
 * classes into an "out" folder and report into one shared diagnostics writer. On success,
 * collectClassFiles turns every .class file into a name-to-bytes map, and the temp tree is deleted
 * on every path. The ECJ probe result and its class loader are static state shared by all callers
 * and created at most once.
 */
package com.zalnotia.dap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared compilation engine that provides ECJ availability and source compilation.
 *
 * Uses ECJ (Eclipse JDT) as the primary compiler, falling back to system javac
 * when ECJ is not available or fails.
 */
public final class CompilerEngine {

    /**
     * Only static methods are offered; the private constructor prevents instances.
     */
    private CompilerEngine() {}

    // ---------------------------------------------------------------------------
    // ECJ discovery and classloader
    // ---------------------------------------------------------------------------

    private static volatile URLClassLoader ecjClassLoader = null;
    /**
     * Tri-state: null means not yet probed. After the first isEcjAvailable call it holds that
     * outcome for the life of the process, so a jar added later is not noticed.
     */
    private static volatile Boolean ecjAvailable = null;

    /**
     * Returns true if the ECJ compiler JAR is available in this deployment.
     * The result is cached after the first lookup to avoid repeated disk probes.
     */
    public static boolean isEcjAvailable() {
        // Double-checked locking: the volatile field lets the unlocked read see a fully published
        // value, and the second check inside the lock stops two threads from both probing the
        // disk.
        if (ecjAvailable == null) {
            synchronized (CompilerEngine.class) {
                if (ecjAvailable == null) {
                    File ecj = findEcjJar();
                    ecjAvailable = (ecj != null && ecj.isFile());
                }
            }
        }
        // The field is non-null once the block above has run; comparing against TRUE avoids
        // unboxing it.
        return Boolean.TRUE.equals(ecjAvailable);
    }

    /**
     * Locate the ECJ compiler JAR by probing candidate paths in priority order:
     * <ol>
     *   <li>SCRY_ECJ_JAR environment variable</li>
     *   <li>adapters/scry-java-dap/lib/ecj-3.38.0.jar</li>
     *   <li>lib/ecj-3.38.0.jar</li>
     *   <li>ecj-3.38.0.jar in CWD</li>
     *   <li>Any ecj*.jar in adapters/scry-java-dap/lib/ or lib/ directories</li>
     *   <li>ECJ jars relative to the location this class was loaded from</li>
     * </ol>
     */
    public static File findEcjJar() {
        // 1. Check explicit environment-variable override
        String override = System.getenv("SCRY_ECJ_JAR");
        // A blank value is ignored. A path naming a missing file or a directory also falls through
        // to the other candidates instead of failing.
        if (override != null && !override.trim().isEmpty()) {
            File f = new File(override.trim());
            if (f.isFile()) {
                return f;
            }
        }

        // 2-4. Check well-known file names in relative paths
        File[] candidates = new File[]{
            new File("adapters/scry-java-dap/lib/ecj-3.38.0.jar"),
            new File("lib/ecj-3.38.0.jar"),
            new File("ecj-3.38.0.jar")
        };
        // These paths resolve against the JVM's working directory, so the result depends on where
        // the process was launched.
        for( File candidate : candidates ) {
            if( candidate.isFile() ) return candidate;
        }

        // 5. Scan for any ecj*.jar variant in search paths if exact match fails
        File[] scanDirs = new File[]{
            new File("adapters/scry-java-dap/lib"),
            new File("lib")
        };
        for( File scanDir : scanDirs ) {
            if( scanDir.isDirectory() ) {
                // listFiles gives no guaranteed order, so when several ecj*.jar files exist, which
                // one wins is not fixed.
                File[] entries = scanDir.listFiles((dir, name) -> name.startsWith("ecj") && name.endsWith(".jar"));
                // A null result from listFiles, such as after an I/O error, is treated as no
                // match.
                if( entries != null && entries.length > 0 ) return entries[ 0 ];
            }
        }

        // 6. Probe relative to CodeSource location
        try {
            // For a class loaded from a jar, the location is the jar file, so its parent directory
            // is used; for a classes directory, the directory itself is used. A missing code
            // source or a non-file URL throws, and the catch below absorbs it.
            File codeSource = new File(CompilerEngine.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File parentDir = codeSource.isDirectory() ? codeSource : codeSource.getParentFile();
            if( parentDir != null ) {
                // Check common paths relative to code base
                File f = new File(parentDir, "lib/ecj-3.38.0.jar");
                if( f.isFile() ) return f;

                f = new File(parentDir, "ecj-3.38.0.jar");
                if( f.isFile() ) return f;

                // Scan for any ecj*.jar artifact inside the relative lib folder
                File libDir = new File(parentDir, "lib");
                if( libDir.isDirectory() ) {
                    File[] entries = libDir.listFiles((dir, name) -> name.startsWith("ecj") && name.endsWith(".jar"));
                    if( entries != null && entries.length > 0 ) return entries[ 0 ];
                }
            }
        } catch( Exception e ) {
            // fall-through
        }

        // Null means no jar was found. isEcjAvailable turns this into false and getEcjClassLoader
        // into an IllegalStateException.
        return null;
    }

    /**
     * Get (or lazily create) the ECJ URLClassLoader. Thread-safe via synchronized method.
     * The ClassLoader is parented to the system ClassLoader's parent to avoid pulling
     * in the scry-java-dap classes, keeping ECJ isolated.
     */
    private static synchronized ClassLoader getEcjClassLoader() throws Exception {
        // findEcjJar is probed again here rather than reusing the isEcjAvailable result, so the
        // jar chosen is whatever the probe finds at this first load.
        if( ecjClassLoader == null ) {
            File ecjJar = findEcjJar();
            if( ecjJar == null || !ecjJar.isFile() ) {
                throw new IllegalStateException("ECJ jar not found");
            }
            // The parent is the system loader's parent, so ECJ classes resolve against the JDK and
            // the jar only, never the application classpath. The loader is kept for the rest of
            // the process and is not closed.
            ecjClassLoader = new URLClassLoader(
                new URL[] { ecjJar.toURI().toURL() },
                ClassLoader.getSystemClassLoader().getParent()
            );
        }
        return ecjClassLoader;
    }

    // ---------------------------------------------------------------------------
    // Compilation
    // ---------------------------------------------------------------------------

    /**
     * Compile a single source file using ECJ (with system javac fallback).
     *
     * <p>Source is written to a unique temp directory, compiled, and the
     * resulting .class files are read into a byte-array map keyed by fully-qualified
     * class name. All temp files are cleaned up on return.</p>
     *
     * @param fileName file name relative to the temp directory (e.g. "Evaluator.java"); null or empty = "Evaluator.java"
     * @param source   Java source code to compile
     * @param classpathOrNull  classpath entries (each element is a separate path/JAR)
     * @return compiled class name -> bytecode mappings (may be empty but never null on success)
     * @throws Exception on compilation failure (diagnostics included in RuntimeException message)
     */
    public static Map<String, byte[]> compileSource(
        final String       fileName,
        final String       source,
        final List<String> classpathOrNull
    ) throws Exception {
        // A null release means neither compiler receives any version flag.
        return compileSource(fileName, source, classpathOrNull, null);
    }

    /**
     * Compile a single source file using ECJ (with system javac fallback)
     * at the specified source/target level.
     *
     * @param fileName         file name relative to the temp directory; null or empty = "Evaluator.java"
     * @param source           Java source code to compile
     * @param classpathOrNull  classpath entries (may be null)
     * @param releaseVersionOrNull  Java version (e.g., "21", "17"); null = compiler default
     * @return compiled class name -> bytecode mappings (may be empty)
     * @throws Exception on compilation failure
     */
    public static Map<String, byte[]> compileSource(
        final String       fileName,
        final String       source,
        final List<String> classpathOrNull,
        final String       releaseVersionOrNull
    ) throws Exception {
        // A new, uniquely named directory per call keeps concurrent compilations from colliding on
        // source or class files.
        File tempRoot = Files.createTempDirectory("scry_compile_").toFile();
        try {
            // fileName may contain subdirectories such as "pkg/Foo.java", which the next line
            // creates. javac requires a public top-level class to match the file name.
            File sourceFile = new File(tempRoot, fileName != null && !fileName.isEmpty() ? fileName : "Evaluator.java");
            File parentDir  = sourceFile.getParentFile();
            if( parentDir != null && !parentDir.exists() ) parentDir.mkdirs();

            try( FileOutputStream fos = new FileOutputStream(sourceFile);
                 OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8) ) {
                writer.write(source);
                writer.flush();
            }

            // Prepare output directory for bytecode (.class files)
            File outDir = new File(tempRoot, "out");
            outDir.mkdirs();

            // Capture compilation diagnostics (errors/warnings) in a byte stream for later delivery
            ByteArrayOutputStream diag = new ByteArrayOutputStream();
            // Both compilers report into this one buffer, so if ECJ writes some diagnostics and
            // then throws, the javac output is appended after them.
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(diag, StandardCharsets.UTF_8));
            boolean compilationPassed;

            // Prefer ECJ when available; fall back to system javac if it throws
            if( isEcjAvailable() ) {
                try {
                    compilationPassed = compileWithEcj(sourceFile, outDir, classpathOrNull, releaseVersionOrNull, pw);
                } catch( Throwable ecjError ) {
                    compilationPassed = compileWithSystemJavac(sourceFile, outDir, classpathOrNull, releaseVersionOrNull, pw);
                }
            } else {
                // Fallback to standard system javac compiler
                compilationPassed = compileWithSystemJavac(sourceFile, outDir, classpathOrNull, releaseVersionOrNull, pw);
            }

            // The PrintWriter sits on a buffering OutputStreamWriter; without this flush the last
            // diagnostics could be missing from diagStr.
            pw.flush();
            String diagStr = diag.toString(StandardCharsets.UTF_8.name());

            if( !compilationPassed ) {
                // The message carries everything either compiler wrote into the diagnostics
                // buffer.
                throw new RuntimeException("Compilation failed:\n" + diagStr);
            }

            // Collect compiled .class files into memory-loadable byte array map
            Map<String, byte[]> classFiles = new LinkedHashMap<>();
            // Passing outDir as both root and starting directory makes the paths below it become
            // package-qualified names. Nested and anonymous classes come back as separate entries,
            // such as "pkg.Outer$Inner".
            collectClassFiles(outDir, outDir, classFiles);
            return classFiles;
        } finally {
            // Always clean up temp files, recursive delete source and output
            deleteRecursively(tempRoot);
        }
    }

    /**
     * Compile using ECJ via reflection on the isolated ECJ ClassLoader.
     * Builds the ECJ argument list dynamically based on source level and classpath.
     */
    private static boolean compileWithEcj(
        final File sourceFile,
        final File outDir,
        final List<String> classpath,
        final String releaseVersion,
        final PrintWriter diagnostics
    ) throws Exception {
        // If the jar cannot be found, this throws IllegalStateException, and the caller's catch
        // then falls back to javac.
        ClassLoader ecjLoader = getEcjClassLoader();
        Class<?> batchCompilerCls = ecjLoader.loadClass("org.eclipse.jdt.core.compiler.batch.BatchCompiler");
        Class<?> progressCls = ecjLoader.loadClass("org.eclipse.jdt.core.compiler.CompilationProgress");

        java.util.List<String> args = new java.util.ArrayList<>();
        // -nowarn keeps the diagnostics to errors, so the failure message is not flooded with
        // warnings.
        args.add("-nowarn");
        args.add("-proc:none"); // Disable annotation processing discovery
        args.add("-d");
        args.add(outDir.getAbsolutePath());

        // If a release/source version is provided, add it to the compiler arguments
        if( releaseVersion != null && !releaseVersion.trim().isEmpty() ) {
            String version = releaseVersion.trim();
            // A legacy "1.8" becomes "8", while "17" stays "17"; ECJ then gets "-source 8 -target
            // 8".
            if( version.startsWith("1.") ) version = version.substring(2);
            args.add("-source");
            args.add(version);
            args.add("-target");
            args.add(version);
        }

        // Append classpath entries joined by the platform path separator
        if( classpath != null && !classpath.isEmpty() ) {
            // For example, ["a.jar", "b/classes"] becomes "a.jar:b/classes" on Unix and uses ";"
            // on Windows. Entries are joined as given, with no quoting or existence check.
            StringBuilder cpBuilder = new StringBuilder();
            for( String cp : classpath ) {
                if( cpBuilder.length() > 0 ) cpBuilder.append(File.pathSeparator);
                cpBuilder.append(cp);
            }
            args.add("-classpath");
            args.add(cpBuilder.toString());
        }
        // The source path goes last, after all the options.
        args.add(sourceFile.getAbsolutePath());

        String[] argArray = args.toArray(new String[0]);

        // Invoke ECJ in-process via reflection
        Method compileMethod = batchCompilerCls.getMethod(
            "compile", String[].class, PrintWriter.class, PrintWriter.class, progressCls
        );

        // ECJ's normal output goes to this separate buffer; only its error writer, the shared
        // diagnostics, reaches the caller.
        ByteArrayOutputStream ecjOutput = new ByteArrayOutputStream();
        PrintWriter ecjPw = new PrintWriter(new OutputStreamWriter(ecjOutput, StandardCharsets.UTF_8));

        // Compile method returns Boolean: true on success
        Object passEcj = compileMethod.invoke(null, argArray, ecjPw, diagnostics, null);
        // Flushed so that any output ECJ buffered in this writer is written out before returning.
        ecjPw.flush();
        // A null or non-Boolean result counts as failure.
        return Boolean.TRUE.equals(passEcj);
    }

    /**
     * Fallback to the system javac compiler.
     * Uses reflection on {@code javax.tools.ToolProvider.getSystemJavaCompiler()}.
     */
    private static boolean compileWithSystemJavac(
        final File sourceFile,
        final File outDir,
        final List<String> classpath,
        final String releaseVersion,
        final PrintWriter diagnostics
    ) {
        try {
            // If javax.tools cannot be loaded, the resulting exception is caught at the bottom and
            // reported as an invocation error instead of propagating.
            Class<?> toolProviderCls = Class.forName( "javax.tools.ToolProvider" );
            Method getCompilerMethod = toolProviderCls.getMethod( "getSystemJavaCompiler" );
            Object javaCompiler = getCompilerMethod.invoke( null );

            // getSystemJavaCompiler returns null when the runtime has no bundled compiler.
            if( javaCompiler == null ) {
                diagnostics.println( "No system Java compiler available (running in bare JRE without ECJ)" );
                return false;
            }

            java.util.List<String> args = new java.util.ArrayList<>();
            args.add( "-nowarn" );
            args.add( "-proc:none" ); // Disable annotation processing discovery
            args.add( "-d" );
            args.add( outDir.getAbsolutePath() );

            if( releaseVersion != null && !releaseVersion.trim().isEmpty() ) {
                String version = releaseVersion.trim();
                if( version.startsWith( "1." ) ) version = version.substring( 2 );
                // For javac, use --release for numeric versions 7 and above, otherwise -source and -target
                try {
                    // For example, "1.8" becomes 8 and gives "--release 8"; "6" gives "-source 6
                    // -target 6"; a non-numeric value fails parsing and is passed through as
                    // -source/-target.
                    int releaseNum = Integer.parseInt( version );
                    // Unlike -source/-target, --release also limits the visible platform API to
                    // that version.
                    if( releaseNum >= 7 ) {
                        args.add( "--release" );
                        args.add( String.valueOf( releaseNum ) );
                    } else {
                        args.add( "-source" );
                        args.add( version );
                        args.add( "-target" );
                        args.add( version );
                    }
                } catch( Exception e ) {
                    args.add( "-source" );
                    args.add( version );
                    args.add( "-target" );
                    args.add( version );
                }
            }

            if( classpath != null && !classpath.isEmpty() ) {
                StringBuilder cpBuilder = new StringBuilder();
                for( String cp : classpath ) {
                    if( cpBuilder.length() > 0 ) cpBuilder.append( File.pathSeparator );
                    cpBuilder.append( cp );
                }
                // "-cp" is javac's short form of the classpath option, given the same joined
                // string as the ECJ path uses.
                args.add( "-cp" );
                args.add( cpBuilder.toString() );
            }
            args.add( sourceFile.getAbsolutePath() );

            // run( InputStream in, OutputStream out, OutputStream err, String... arguments )
            Class<?> toolCls = Class.forName( "javax.tools.Tool" );
            Method runMethod = toolCls.getMethod(
                "run", InputStream.class, OutputStream.class, OutputStream.class, String[].class
            );

            // Empty input means the compiler can never block waiting on stdin.
            ByteArrayInputStream emptyIn = new ByteArrayInputStream( new byte[ 0 ] );
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            ByteArrayOutputStream errStream = new ByteArrayOutputStream();

            // Tool.run returns 0 on success, and any other code counts as failure. Its output goes
            // to these buffers rather than the console.
            int exitCode = (Integer)runMethod.invoke( javaCompiler, emptyIn, outStream, errStream, args.toArray( new String[0] ) );
            if( exitCode == 0 ) {
                return true;
            }
            // Log compiler text errors back to PrintWriter
            String errorText = errStream.toString( StandardCharsets.UTF_8.name() );
            String outText = outStream.toString( StandardCharsets.UTF_8.name() );
            // Error text is reported before standard output, each only if non-empty.
            if( !errorText.isEmpty() ) diagnostics.println( errorText );
            if( !outText.isEmpty() ) diagnostics.println( outText );
            return false;
        } catch( Exception e ) {
            // Any reflection or invocation failure becomes a false result with a one-line message,
            // so this method never throws to compileSource.
            diagnostics.println( "System javac invocation error: " + e.getMessage() );
            return false;
        }
    }

    /**
     * Recursively collect all compiled .class files under {@code dir} (relative to {@code root}).
     * Reads each class file into a byte[] and stores keyed by dot-separated fully-qualified name.
     */
    private static void collectClassFiles( final File root, final File dir, final Map<String, byte[]> classFiles ) throws IOException {
        // listFiles returns null for a non-directory or on an I/O error; that is treated as
        // nothing to collect.
        File[] files = dir.listFiles();
        if( files == null ) return;

        for( File f : files ) {
            if( f.isDirectory() ) {
                collectClassFiles( root, f, classFiles );
            } else if( f.getName().endsWith(".class") ) {
                // Convert file path relative to root into class name
                String rootPath     = root.getAbsolutePath();
                String filePath     = f.getAbsolutePath();
                // For example, root /tmp/x/out and file /tmp/x/out/pkg/Foo$1.class give
                // "/pkg/Foo$1.class", then "pkg/Foo$1.class", and finally "pkg.Foo$1".
                String relPath      = filePath.substring(rootPath.length());
                // Remove leading separators
                if( relPath.startsWith(File.separator) || relPath.startsWith("/") || relPath.startsWith("\\") ) {
                    // Only one leading separator is removed, which is enough because the root path
                    // never ends with a separator.
                    relPath = relPath.substring(1);
                }
                // Cross-platform separator handling for class name
                String className = relPath.replace('\\', '.').replace('/', '.');
                // Drop .class extension to present fully qualified class name
                if( className.endsWith(".class") ) {
                    // 6 is the length of ".class".
                    className = className.substring(0, className.length() - 6);
                }
                // Load bytecode into in-memory map
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try( FileInputStream fis = new FileInputStream(f) ) {
                    byte[] buf = new byte[ 4096 ];
                    int read;
                    while( (read = fis.read(buf)) != -1 ) {
                        bos.write(buf, 0, read);
                    }
                }
                // Each file path is distinct, so no key is ever overwritten within one
                // compilation.
                classFiles.put(className, bos.toByteArray());
            }
        }
    }

    /**
     * Recursively delete a file or directory tree. Ignores null and missing files.
     */
    private static void deleteRecursively( final File f ) {
        // Failures to delete are ignored, so leftover temp files never turn a successful compile
        // into an error.
        if( f == null || !f.exists() ) return;
        if( f.isDirectory() ) {
            File[] children = f.listFiles();
            if( children != null ) {
                for( File child : children ) {
                    deleteRecursively( child );
                }
            }
        }
        // Children are removed first because a directory can only be deleted once it is empty.
        f.delete();
    }
}
