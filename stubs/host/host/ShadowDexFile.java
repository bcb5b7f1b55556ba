package host;

import dalvik.system.DexFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the class list of dalvik.system.DexFile (a Robolectric shadow): there is no APK
 * here, so new DexFile(sourceDir).entries() lists the build's classes in target/classes.
 */
@Implements(DexFile.class)
public class ShadowDexFile {
    @Implementation
    protected static String[] getClassNameList(Object cookie) throws IOException {
        Path root = Paths.get("target/classes");
        try (Stream<Path> s = Files.walk(root)) {
            return s.map(p -> root.relativize(p).toString())
                    .filter(n -> n.endsWith(".class") && !n.contains("$"))
                    .map(n -> n.substring(0, n.length() - 6).replace('/', '.'))
                    .sorted().toArray(String[]::new);
        }
    }
}
