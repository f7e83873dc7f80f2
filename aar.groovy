// Android build step for Maven, run by gmavenplus:execute in the 'initialize' phase.
// gmavenplus:execute needs test-scope dependency resolution, and Maven resolves a project's
// dependencies once per build, so the Artifact objects changed here are the very ones that kapt,
// kotlin compile/test-compile, javac and surefire use afterwards.
//  1. Each AAR (direct or transitive) is unzipped to target/aar/<g>-<a>-<v>/, and its Maven artifact
//     is re-pointed at the AAR's classes.jar (merged with libs/*.jar if any) with a handler that
//     puts it on the class paths.
//  2. aapt (v1) links src/main/res with every AAR's res into target/resources.ap_, writing R.java
//     for the app package and for each library package that has resources (--extra-packages).
//  3. A naive merged manifest, and com/android/tools/test_config.properties for Robolectric.
import groovy.xml.XmlParser
import groovy.xml.XmlUtil
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def build = new File(project.build.directory)
def base = project.basedir
project.addCompileSourceRoot(new File(base, 'stubs').path)   // stand-ins for services not served here (README)
def aapt = project.properties['aapt'] ?: 'aapt'
def frameworkRes = project.properties['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'

// ---- 1. AAR classes onto the class paths -------------------------------------------------------
def onClassPath = new DefaultArtifactHandler('jar')
onClassPath.addedToClasspath = true
onClassPath.extension = 'jar'
onClassPath.language = 'java'
def unzip = { File zip, File dest ->
    def zf = new ZipFile(zip)
    zf.entries().findAll { !it.directory }.each { e ->
        def out = new File(dest, e.name)
        out.parentFile.mkdirs()
        out.withOutputStream { it << zf.getInputStream(e) }
    }
    zf.close()
}
def mergeJars = { List<File> jars, File out ->
    if (out.exists()) return out
    def seen = [] as Set
    out.withOutputStream { fos ->
        def zos = new ZipOutputStream(fos)
        jars.each { j ->
            def zf = new ZipFile(j)
            zf.entries().findAll { !it.directory && seen.add(it.name) }.each { e ->
                zos.putNextEntry(new ZipEntry(e.name)); zos << zf.getInputStream(e); zos.closeEntry()
            }
            zf.close()
        }
        zos.close()
    }
    out
}
def libs = []
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    def dir = new File(build, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) unzip(a.file, dir)
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) new JarOutputStream(new FileOutputStream(classes)).close()
    def jars = [classes] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    a.file = jars.size() == 1 ? classes : mergeJars(jars, new File(dir, 'classes-and-libs.jar'))  // e.g. emoji2
    a.artifactHandler = onClassPath
    libs << dir
}
log.info("AARs put on the class path: ${libs.size()}")

// ---- 2. resources: aapt v1 ---------------------------------------------------------------------
def pkgOf = { File m -> (m.text =~ /package\s*=\s*"([^"]+)"/)[0][1] }
def appManifest = new File(base, 'src/main/AndroidManifest.xml')
def appPkg = pkgOf(appManifest)
// Each AAR's res is copied to target/aar-res/<aar>/ and rewritten where aapt v1 would refuse it.
def resDirs = libs.findAll { new File(it, 'res').isDirectory() }.collect { dir ->
    def src = new File(dir, 'res'), dest = new File(build, "aar-res/${dir.name}")
    if (!dest.exists()) src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def out = new File(dest, f.path.substring(src.path.length() + 1))
        out.parentFile.mkdirs()
        if (f.name.endsWith('.xml')) {
            out.text = f.text
                .replaceAll(/<id\s+name=/, '<item type="id" name=')                // aapt2-only shorthand
                .replaceAll(/<attr name="android:lStar"\s*\/>/, '')                // API 31 attribute, unknown
                .replaceAll(/\s+android:lStar="[^"]*"/, '')                        //   to the API 29 framework-res
        } else {
            out.bytes = f.bytes
        }
    }
    dest
}
// Naive manifest merge: the app manifest plus the libraries' components and permissions.
def parser = { new XmlParser(false, false) }
def merged = parser().parse(appManifest)
def app = merged.application[0]
libs.each { dir ->
    def lib = parser().parse(new File(dir, 'AndroidManifest.xml'))
    (lib.'uses-permission' + lib.permission).each { p ->
        if (!merged[p.name()].any { it.'@android:name' == p.'@android:name' }) merged.children().add(0, p)
    }
    lib.application.each { la ->
        la.children().findAll { it.name() in ['activity', 'activity-alias', 'service', 'receiver', 'provider'] }.each { c ->
            def same = app.children().find { it.name() == c.name() && it.'@android:name' == c.'@android:name' }
            if (same) same.children().addAll(c.children().findAll { it.name() == 'meta-data' })
            else app.append(c)
        }
    }
}
def stripTools
stripTools = { Node n ->
    n.attributes().keySet().findAll { it.toString().startsWith('tools:') }.each { n.attributes().remove(it) }
    n.children().findAll { it instanceof Node }.each { stripTools(it) }
}
stripTools(merged)
def mergedDir = new File(build, 'merged'); mergedDir.mkdirs()
def mergedManifest = new File(mergedDir, 'AndroidManifest.xml')
mergedManifest.text = XmlUtil.serialize(merged).replace('${applicationId}', appPkg)
def assets = new File(base, 'src/main/assets')
if (!assets.exists()) { assets = new File(mergedDir, 'assets'); assets.mkdirs() }

def gen = new File(build, 'generated-sources/r'); gen.deleteDir(); gen.mkdirs()
def apk = new File(build, 'resources.ap_')
def extra = libs.findAll { new File(it, 'R.txt').size() > 0 }.collect { pkgOf(new File(it, 'AndroidManifest.xml')) }.unique() - appPkg
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', mergedManifest.path, '-I', frameworkRes, '-A', assets.path,
           '-S', new File(base, 'src/main/res').path] + resDirs.collectMany { ['-S', it.path] } +
          ['-J', gen.path, '--extra-packages', extra.join(':'), '-F', apk.path]
def proc = cmd.execute()
def err = new StringBuffer(); proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n${err}\ncommand: ${cmd.join(' ')}")
project.addCompileSourceRoot(gen.path)
log.info("aapt: ${apk.name}, R.java for ${appPkg} and ${extra.size()} library packages")

// ---- 3. Robolectric ----------------------------------------------------------------------------
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${mergedManifest.path}
android_resource_apk=${apk.path}
android_merged_assets=${assets.path}
android_custom_package=${appPkg}
"""
