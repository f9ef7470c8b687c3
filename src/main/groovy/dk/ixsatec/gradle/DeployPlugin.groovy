/*
 * Adds Android release tooling to a Gradle project: one task renames each variant's APK outputs
 * from the manifest version name, a build number and the build type, and another bumps a
 * per-application version code. Both tasks share one properties file that maps application ids to
 * version codes, and the version-code task writes the new value back into that file and into the
 * manifest's versionCode attribute. Applications with no entry yet go through makeNewApp, which
 * starts them at 1. Renaming is hooked to run before release BuildConfig generation, and release
 * builds get signing values from a keystore properties file when one exists.
 */
package dk.ixsatec.gradle

import com.android.builder.core.DefaultManifestParser
import java.util.regex.Pattern
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project

class DeployPlugin implements Plugin<Project>  {
    @Override
    void apply(final Project project) {
        // Version-code file keyed by application id; renameApk only reads it, while
        // increaseVersionCode reads and rewrites it.
        def versionCodesFilePath = "/srv/jenkins/project_version_codes/versionCodes.properties"

        project.ext {
            "/var/lib/jenkins/google_play_keys/google_play_api_key.p12"
        }

        // The << operator adds the closure as a doLast action, so the body runs when the task
        // executes, not while the build is configured.
        project.task('renameApk') << {
            println "Log: Rename"
            // all also covers variants added later, so every variant's outputs are renamed.
            project.android.applicationVariants.all { variant ->
                def versionCode = 0
                //If a version code file is present, read it, if a version code for this app is present, read that
                //from the file, otherwise make a new entry for this app in the version codes file.
                if(project.rootProject.file(versionCodesFilePath).exists()) {
                    Properties versionsProp = new Properties()
                    project.rootProject.file(versionCodesFilePath).withInputStream { versionsProp.load(it) }

                    if(versionsProp[applicationId] == null) {
                        def versionCodesFile = project.file(versionCodesFilePath)

                        def manifestFilePath = "src/main/AndroidManifest.xml"
                        def manifestFile = project.file(manifestFilePath)
                        // Captures the digits of a versionCode="..." attribute; makeNewApp's
                        // replaceAll rewrites every such match in the manifest text.
                        def pattern = Pattern.compile("versionCode=\"(\\d+)\"")
                        def manifestText = manifestFile.getText()
                        def matcher = pattern.matcher(manifestText)

                        makeNewApp(manifestFile, versionCodesFile, matcher, applicationId)
                    }

                    versionCode = Integer.parseInt(versionsProp[applicationId] ?: "1")
                }

                def name = null
                variant.outputs.each { output ->

                    def apkDirectory = output.outputFile.parentFile
                    def manifestParser = new DefaultManifestParser(project.android.sourceSets.main.manifest.srcFile)

                    // Zip-aligned outputs get the final _aligned name, and the packaged
                    // intermediate always gets _unaligned. For example, version name 1.2, code 7
                    // and build type Release give "<id>_v1.2b7_release_aligned.apk".
                    if (output.zipAlign) {
                        name = applicationId + "_v" + manifestParser.getVersionName() + 'b' + versionCode + "_" + variant.buildType.name.toLowerCase() + '_aligned.apk'
                        output.outputFile = new File(apkDirectory, name)
                    }
                    name = applicationId + "_v" + manifestParser.getVersionName() + 'b' + versionCode + "_" + variant.buildType.name.toLowerCase() + '_unaligned.apk'
                    output.packageApplication.outputFile = new File(apkDirectory, name)
                }
            }
        }

        project.task('increaseVersionCode') << {
            println "Log: VersionCode"

            def manifestFilePath = "src/main/AndroidManifest.xml"
            // Only the first variant's application id is used as the key.
            def applicationId = project.android.applicationVariants.applicationId[0]
            // Stops the build when the shared version-code file is missing, because there is no
            // counter to increment.
            if ( project.file(versionCodesFilePath).exists() != true ) { throw new GradleException("No version code file found. Only jenkins should run this task") }
            def versionCodesFile = project.file(versionCodesFilePath)
            Properties versionsProp = new Properties()
            versionCodesFile.withInputStream { versionsProp.load(it) }

            def manifestFile = project.file(manifestFilePath)
            def pattern = Pattern.compile("versionCode=\"(\\d+)\"")
            def manifestText = manifestFile.getText()
            def matcher = pattern.matcher(manifestText)
            matcher.find()

            // An existing entry of 41 becomes 42, and 42 is written to both the manifest and the
            // version-code file.
            if(versionsProp[applicationId] != null) {
                def versionCode = Integer.parseInt(versionsProp[applicationId])
                versionCode++
                def manifestContent = matcher.replaceAll("versionCode=\"" + versionCode + "\"")
                manifestFile.write(manifestContent)

                // Edits the raw file text rather than storing the Properties object, so other
                // entries and their layout stay as they are.
                def versionPattern = Pattern.compile("(?m)^" + Pattern.quote(applicationId) + "=(\\d+)")
                def versionCodesText = versionCodesFile.getText()
                def versionMatcher = versionPattern.matcher(versionCodesText)
                versionMatcher.find()
                def newVersionCodesText = versionMatcher.replaceAll(applicationId + "=" + versionCode)
                versionCodesFile.write(newVersionCodesText)
            } else {
                makeNewApp(manifestFile, versionCodesFile, matcher, applicationId)
            }
        }
        // whenTaskAdded also catches tasks the Android plugin creates later, so renameApk runs
        // before the release BuildConfig is generated.
        project.tasks.whenTaskAdded { task ->
            if (task.name == "generateReleaseBuildConfig") {
                task.dependsOn 'renameApk'
            }
        }

        def keyStorePath = "/srv/jenkins/google_play_keys/keystore.properties"

        // Signing values are set only when the keystore properties file exists; otherwise the
        // release signing config stays empty.
        project.android {
            signingConfigs {
                release {
                    Properties props = new Properties()
                    if(project.rootProject.file(keyStorePath).exists() ) {
                        project.rootProject.file(keyStorePath).withInputStream { props.load(it) }
                        storeFile project.rootProject.file(props["storeFile"])
                        storePassword props["storePassword"]
                        keyAlias props["keyAlias"]
                        keyPassword props["keyPassword"]
                    }
                }

            }
        }

        // Release builds use that signing config and zip alignment, which produces the aligned
        // outputs that renameApk names.
        project.android {
            buildTypes {
                release {
                    signingConfig signingConfigs.release
                    zipAlignEnabled = true
                }
            }
        }
    }

    /**
     * Starts a new application at version code 1: writes it into every versionCode attribute the
     * matcher finds and appends "id=1" on a new line of the version-code file.
     */
    void makeNewApp(manifestFile, versionCodesFile, manifestMatcher, applicationId) {
        def versionCode = 1
        def manifestContent = manifestMatcher.replaceAll("versionCode=\"" + versionCode + "\"")
        manifestFile.write(manifestContent)

        def versionCodesText = versionCodesFile.getText()
        def newVersionCodesText = versionCodesText + "\n" + applicationId + "=" + versionCode
        versionCodesFile.write(newVersionCodesText)
    }
}
