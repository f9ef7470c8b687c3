/*
 * Integration tests launch a real gradle process on a fresh copy of the example app for each test,
 * then check the console output, the shared version-code properties file and the app manifest.
 * Class setup records the two fixed files, builds a signing keystore with keytool and writes key
 * properties that point at it. Class teardown restores or deletes those files. Tests that depend
 * on version codes write CODES first.
 */
package dk.ixsatec.gradle

import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertTrue

/**
 * Runs the plugin in its host: Debian's gradle with the Android Gradle plugin, on a copy of the
 * example app. The plugin reads fixed files under /srv/jenkins, which are put back afterwards.
 */
class DeployPluginTest {
    static final File CODES = new File('/srv/jenkins/project_version_codes/versionCodes.properties')
    static final File KEYS = new File('/srv/jenkins/google_play_keys/keystore.properties')
    /**
     * Holds each fixed file's earlier text, or null when it did not exist so that teardown deletes
     * it instead of writing it back.
     */
    static Map<File, String> saved = [:]
    static File keystore = File.createTempFile('release', '.jks')
    File app

    @BeforeClass
    static void saveJenkinsFiles() {
        [CODES, KEYS].each { saved[it] = it.exists() ? it.text : null; it.parentFile.mkdirs() }
        // createTempFile leaves an empty file, so it is removed and keytool then creates a new
        // keystore at that path rather than opening an empty one.
        keystore.delete()
        // A nonzero keytool exit fails class setup before any test runs.
        assertEquals(0, ['keytool', '-genkeypair', '-keystore', keystore.path, '-storepass', 'secret1', '-keypass', 'secret1',
                         '-alias', 'demo', '-dname', 'CN=demo', '-keyalg', 'RSA'].execute().waitFor())
        KEYS.text = "storeFile=${keystore.path}\nstorePassword=secret1\nkeyAlias=demo\nkeyPassword=secret1\n"
    }

    @AfterClass
    static void restoreJenkinsFiles() {
        saved.each { file, text -> text == null ? file.delete() : file.write(text) }
        keystore.delete()
    }

    @Before
    void copyExample() {
        app = File.createTempDir()
        ['cp', '-r', 'example/build.gradle', 'example/gradle.properties', 'example/src', app.path].execute().waitFor()
        // Points the Android plugin at the stub SDK in the working directory.
        new File(app, 'local.properties').text = "sdk.dir=${new File('stubs/android-sdk').absolutePath}"
        def buildFile = new File(app, 'build.gradle')
        // Loads the plugin from compiled classes and appends showNames, which prints each output's
        // aligned name (or '-' without zipAlign) and then its unaligned name.
        buildFile.text = buildFile.text.replace('${rootDir}/../target/deploy-plugin-1.0.jar', new File('target/classes').absolutePath) +
                'task showNames { doLast { android.applicationVariants.all { v -> v.outputs.each { o -> ' +
                'println "NAME ${o.zipAlign ? o.outputFile.name : \'-\'} ${o.packageApplication.outputFile.name}" } } } }\n'
    }

    String gradle(String... tasks) {
        // Without a daemon, each call starts a fresh JVM in the app copy, so it loads the current
        // plugin classes.
        def process = (['gradle', '--offline', '--no-daemon'] + tasks.toList()).execute(null, app)
        def output = new StringBuilder()
        // Both streams go to one buffer, so searches also see error messages.
        process.waitForProcessOutput(output, output)
        output.toString()
    }

    String manifestCode() { (new File(app, 'src/main/AndroidManifest.xml').text =~ /versionCode="(\d+)"/)[0][1] }

    @Test
    void appliesAfterAndroidAndAddsTasks() {
        def output = gradle('tasks', '--all')
        // The leading newline matches task names that begin a listing line.
        assertTrue(output.contains('\nrenameApk') && output.contains('\nincreaseVersionCode'))
    }

    @Test
    void renameApkNamesOutputsFromVersionCodeFile() {
        CODES.text = 'com.example.demo=41\n'
        assertTrue(gradle('renameApk', 'showNames').contains(
                'NAME com.example.demo_v1.2b41_release_aligned.apk com.example.demo_v1.2b41_release_unaligned.apk'))

        // With no entry for com.example.demo, the entry starts at 1, so names use b1 and the
        // manifest gets code 1.
        CODES.text = 'com.other.app=5'
        assertTrue(gradle('renameApk', 'showNames').contains('com.example.demo_v1.2b1_release_aligned.apk'))
        assertEquals('com.other.app=5\ncom.example.demo=1', CODES.text)
        assertEquals('1', manifestCode())
    }

    @Test
    void increaseVersionCodeBumpsOrStartsEntries() {
        // 41 becomes 42, and the other entry and the trailing newline are kept.
        CODES.text = 'com.other.app=5\ncom.example.demo=41\n'
        gradle('increaseVersionCode')
        assertEquals('com.other.app=5\ncom.example.demo=42\n', CODES.text)
        assertEquals('42', manifestCode())

        CODES.text = 'com.other.app=5'
        gradle('increaseVersionCode')
        assertEquals('com.other.app=5\ncom.example.demo=1', CODES.text)
        assertEquals('1', manifestCode())

        CODES.delete()
        assertTrue(gradle('increaseVersionCode').contains('No version code file found'))
    }

    @Test
    void releaseBuildConfigWaitsForRenameAndIsSigned() {
        def output = gradle('generateReleaseBuildConfig', 'validateSigningRelease')
        assertTrue(output.contains('BUILD SUCCESSFUL'))
        def rename = output.indexOf(':renameApk')
        // indexOf returns -1 when the task is absent, so this checks that renameApk ran and that
        // it ran before generateReleaseBuildConfig.
        assertTrue(rename > 0 && rename < output.indexOf(':generateReleaseBuildConfig'))
        assertTrue(output.contains(':validateSigningRelease'))
    }
}
