// Resolves the androidx closure of build/deps.txt (Maven cannot follow Gradle metadata), puts each
// AAR's classes.jar on the class path, runs aapt for the app's and every library's R and the
// resource apk, and writes Robolectric's test_config.properties.
import java.util.zip.ZipFile
import org.apache.maven.RepositoryUtils
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.artifact.DefaultArtifactType
import org.eclipse.aether.resolution.ArtifactRequest

def base = project.basedir
def target = new File(project.build.directory)
def types = session.repositorySession.artifactTypeRegistry
def requests = [], scopes = []
def scope = 'compile'
new File(base, 'build/deps.txt').eachLine { line ->
    line = line.trim()
    if (!line) return
    if (line == '[test]') { scope = 'test'; return }
    def (spec, ext) = line.contains('@') ? line.split('@') : [line, 'jar']
    def (g, names, v) = spec.split(':')
    names.split(',').each { a ->
        def type = types.get(ext) ?: new DefaultArtifactType(ext)
        requests << new ArtifactRequest(new DefaultArtifact(g, a, '', ext, v, type), project.remoteProjectRepositories, null)
        scopes << scope
    }
}
def results = session.container.lookup(RepositorySystem).resolveArtifacts(session.repositorySession, requests)

def aarHandler = new DefaultArtifactHandler('aar')
aarHandler.extension = 'aar'
aarHandler.addedToClasspath = true
aarHandler.language = 'java'
def aarRoot = new File(target, 'aar')
def resDirs = [], packages = [] as LinkedHashSet
def listed = []
results.eachWithIndex { r, i ->
    def art = RepositoryUtils.toArtifact(r.artifact)
    art.scope = scopes[i]
    if (art.type == 'aar') {
        def dir = new File(aarRoot, "${art.groupId}_${art.artifactId}")
        if (!dir.exists()) {
            def zip = new ZipFile(art.file)
            zip.entries().findAll { !it.directory }.each { e ->
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(e).bytes
            }
            zip.close()
            def jar = new File(dir, 'classes.jar')
            if (!jar.exists()) new java.util.zip.ZipOutputStream(new FileOutputStream(jar)).close()
            // aapt v1 refuses the short id form and an API 31 attribute in the unpacked copies.
            def res = new File(dir, 'res')
            if (res.directory) res.eachFileRecurse { f ->
                if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                    f.text = f.text.replaceAll(/<id name=/, '<item type="id" name=')
                            .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                }
            }
        }
        art.file = new File(dir, 'classes.jar')
        art.artifactHandler = aarHandler
        def res = new File(dir, 'res')
        if (res.directory && res.list().length > 0) resDirs << res
        def manifest = new File(dir, 'AndroidManifest.xml')
        def m = manifest.exists() ? (manifest.text =~ /package="([^"]+)"/) : null
        if (m) packages << m[0][1]
    }
    listed << art
}
def key = { "${it.groupId}:${it.artifactId}" }
def listedKeys = listed.collect(key) as Set
def own = project.artifacts.findAll { !listedKeys.contains(key(it)) }
project.resolvedArtifacts = (own.findAll { it.scope == 'compile' } + listed + own.findAll { it.scope != 'compile' }) as LinkedHashSet

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', rDir.path, '-F', apk.path, '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
packages.remove('com.business.goter')
cmd += ['--extra-packages', packages.join(':')]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed: " + err)
project.addCompileSourceRoot(rDir.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.absolutePath}\n" +
        "android_resource_apk=${apk.absolutePath}\n" +
        "android_custom_package=com.business.goter\n"
