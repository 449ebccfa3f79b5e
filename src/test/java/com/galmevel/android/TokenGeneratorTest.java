/*
 * Checks TokenGenerator's three outputs against the signed APK at target/game.apk and the unpacked
 * game folder, and against small jars built on the fly whose manifests hold chosen digest entries.
 * installJar points the activity's sourceDir at such a jar, which shows the tokens are read from
 * the manifest of the APK at that path. md5 is tested on its own, so the other tests can use it to
 * build their expected values.
 */
package com.galmevel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class TokenGeneratorTest {
    /**
     * The managed assembly's path inside the APK, used both as a manifest entry name and as a file
     * under GAME.
     */
    private static final String ASSEMBLY = "assets/bin/Data/Managed/Assembly-CSharp.dll";
    /**
     * The unpacked game, whose lib folder and assembly must match the APK the activity runs from.
     */
    private static final Path GAME = Paths.get(System.getProperty("game.dir", "src/example/game"));

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so the sourceDir that installJar sets never
     * carries into another test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Points the app at a jar that holds the given manifest, or none. */
    private void installJar(Manifest manifest) throws Exception {
        File jar = folder.newFile();
        // The block is empty on purpose: opening and closing the stream writes a jar holding only
        // the manifest, or no manifest at all when it is null.
        try (FileOutputStream out = new FileOutputStream(jar);
             JarOutputStream unused = manifest == null ? new JarOutputStream(out) : new JarOutputStream(out, manifest)) {
        }
        activity.getApplicationInfo().sourceDir = jar.getPath();
    }

    private static Manifest manifest(String digest, String... entries) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (String entry : entries) {
            Attributes attributes = new Attributes();
            // Each entry gets one attribute named after the digest algorithm; its value, "digest
            // of" plus the entry, is what the expected token takes md5 of.
            attributes.putValue(digest, "digest of " + entry);
            manifest.getEntries().put(entry, attributes);
        }
        return manifest;
    }

    @Test
    public void getTokenIsMd5OfTheAssemblyDigestInTheSignedApk() throws Exception {
        try (JarFile apk = new JarFile("target/game.apk")) {
            String digest = apk.getManifest().getAttributes(ASSEMBLY).getValue("SHA-256-Digest");
            // The token is the md5 of the assembly's SHA-256 digest as the signed APK's manifest
            // records it.
            assertEquals(TokenGenerator.md5(digest), TokenGenerator.getToken(activity));
        }
    }

    @Test
    public void getToken2EncodesTheLibrariesOffTheList() throws Exception {
        Set<String> expected;
        try (Stream<Path> files = Files.walk(GAME.resolve("lib"))) {
            // Expected: each file under lib whose name is not in sValidLibs, as a path relative to
            // the game folder with forward slashes, such as lib/<abi>/<name>.
            expected = files.filter(Files::isRegularFile)
                    .filter(f -> !TokenGenerator.sValidLibs.contains(f.getFileName().toString()))
                    .map(f -> GAME.relativize(f).toString().replace(File.separatorChar, '/'))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
        String decoded = new String(Base64.getDecoder().decode(TokenGenerator.getToken2(activity)),
                StandardCharsets.UTF_8);
        // Comparing sets ignores order; split drops the empty piece after the last ';', so
        // endsWith checks that every path, the last one included, is ended by ';'.
        assertEquals(expected, new TreeSet<>(Set.of(decoded.split(";"))));
        assertTrue(decoded.endsWith(";"));
    }

    @Test
    public void getTokenPayloadIsTheAssemblyAsset() throws Exception {
        assertArrayEquals(Files.readAllBytes(GAME.resolve(ASSEMBLY)), TokenGenerator.getTokenPayload(activity));
    }

    @Test
    public void unsignedApkGivesEmptyTokens() throws Exception {
        // A jar with no manifest at all stands for an unsigned APK: both manifest-based tokens
        // become empty strings.
        installJar(null);
        assertEquals("", TokenGenerator.getToken(activity));
        assertEquals("", TokenGenerator.getToken2(activity));
    }

    @Test
    public void getTokenFallsBackToSha1AndToIl2cpp() throws Exception {
        // With no SHA-256 digest the SHA1 one is used; with no managed assembly, as in IL2CPP
        // builds, the digest of libil2cpp.so is used.
        installJar(manifest("SHA1-Digest", ASSEMBLY));
        assertEquals(TokenGenerator.md5("digest of " + ASSEMBLY), TokenGenerator.getToken(activity));
        installJar(manifest("SHA-256-Digest", "lib/arm64-v8a/libil2cpp.so"));
        assertEquals(TokenGenerator.md5("digest of lib/arm64-v8a/libil2cpp.so"), TokenGenerator.getToken(activity));
    }

    @Test
    public void getToken2IsEmptyWhenEveryLibraryIsListed() throws Exception {
        // libunity.so and libil2cpp.so are listed names and assets/other.so lies outside lib, so
        // nothing is reported.
        installJar(manifest("SHA-256-Digest", "lib/x86/libunity.so", "lib/arm64-v8a/libil2cpp.so", "assets/other.so"));
        assertEquals("", TokenGenerator.getToken2(activity));
    }

    @Test
    public void md5PadsEachByteToTwoDigits() {
        // The expected digest holds bytes below 0x10, such as 00 and 04, which would lose their
        // leading zero without padding and leave fewer than 32 characters.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", TokenGenerator.md5(""));
    }
}
