/*
 * Runs at Maven's initialize phase (gmavenplus). Maven alone can't use AndroidX: many POMs name
 * AAR-only libraries as jars and pin siblings to exact versions. So the libraries in
 * android-deps.lock are fetched here one by one, each AAR is unpacked and its jars are handed to
 * the project as resolved artifacts. Then Debian's aapt compiles src/main/res together with the
 * libraries' resources into target/resources.ap_, an R class is written for every library package
 * with aapt's ids, and Robolectric is told where the manifest and resources are.
 */
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest

def base = project.basedir
def target = new File(project.build.directory)
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'
def repo = session.container.lookup(RepositorySystem)
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true

project.addCompileSourceRoot(new File(base, 'stubs/newpipe').path)

File fetch(repo, String g, String a, String v, String ext) {
    def request = new ArtifactRequest(new DefaultArtifact(g, a, '', ext, v), project.remoteProjectRepositories, null)
    repo.resolveArtifact(session.repositorySession, request).artifact.file
}

added = []

void addJar(handler, String g, String a, String v, String scope, File jar) {
    def artifact = new MavenArtifact(g, a, v, scope, 'jar', null, handler)
    artifact.file = jar
    artifact.resolved = true
    added << artifact
}

// ---- Libraries ---------------------------------------------------------------------------
def libraries = []   // unpacked AAR folders, in lock order
new File(base, 'android-deps.lock').readLines().findAll { it && !it.startsWith('#') }.each { line ->
    def (g, a, v, type, scope) = line.split(':')
    if (type != 'aar') {
        addJar(handler, g, a, v, scope, fetch(repo, g, a, v, 'jar'))
        return
    }
    def aar = fetch(repo, g, a, v, 'aar')
    def dir = new File(target, "aar/$g-$a-$v")
    if (!dir.exists()) {
        new ZipFile(aar).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { entry ->
                def out = new File(dir, entry.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(entry).bytes
            }
        }
    }
    def classes = new File(dir, 'classes.jar')
    if (classes.exists()) addJar(handler, g, a, v, scope, classes)
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each {
        addJar(handler, g, "$a-${it.name - '.jar'}", v, scope, it)
    }
    libraries << dir
}
// A library that Maven resolved too (through Robolectric) is kept once, at the higher version and
// the wider scope.
def merged = project.artifacts.collectEntries { [it.groupId + ":" + it.artifactId, it] }
added.each { artifact ->
    def key = artifact.groupId + ":" + artifact.artifactId
    def other = merged[key]
    if (other != null && other.type != 'aar' && new ComparableVersion(other.version) > new ComparableVersion(artifact.version)) {
        if (artifact.scope == 'compile') other.scope = 'compile'
    } else {
        if (other?.scope == 'compile') artifact.scope = 'compile'
        merged[key] = artifact
    }
}
project.resolvedArtifacts = new LinkedHashSet(merged.values())

// ---- Resources ---------------------------------------------------------------------------
// aapt 10 rejects short <id name="x"/> tags and the API 31 attribute android:lStar: both are
// fixed in copies of the libraries' res folders.
def resDirs = [new File(base, 'src/main/res')]
libraries.each { dir ->
    def res = new File(dir, 'res')
    if (!res.directory) return
    def copy = new File(target, "aar-res/${dir.name}")
    if (!copy.exists()) {
        res.eachFileRecurse { file ->
            if (file.directory) return
            def out = new File(copy, file.path.substring(res.path.length()))
            out.parentFile.mkdirs()
            if (file.name.endsWith('.xml')) {
                out.text = file.text
                    .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                    .replaceAll(/\s+android:lStar="[^"]*"/, '')
            } else {
                out.bytes = file.bytes
            }
        }
    }
    resDirs << copy
}
def symbolsDir = new File(target, 'aapt')
symbolsDir.mkdirs()
def assets = new File(target, 'assets')
assets.mkdirs()
def apk = new File(target, 'resources.ap_')
def command = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
               '-M', new File(base, 'src/main/AndroidManifest.xml').path, '-I', frameworkRes,
               '-F', apk.path, '-A', assets.path, '-J', symbolsDir.path, '--output-text-symbols', symbolsDir.path]
resDirs.each { command += ['-S', it.path] }
def aapt = command.execute()
def aaptOutput = new StringBuffer()
aapt.consumeProcessOutput(aaptOutput, aaptOutput)
if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$aaptOutput")

// ---- R classes of the libraries (the app keeps its own R.java, so aapt's is not compiled) ------------------------------------------------------------
def ids = [:]   // "type name" -> id, as aapt assigned them
new File(symbolsDir, 'R.txt').eachLine { line ->
    def parts = line.split(' ', 4)
    if (parts[0] == 'int') ids["${parts[1]} ${parts[2]}"] = parts[3]
}
def rSources = new File(target, 'generated-sources/r')
libraries.each { dir ->
    def symbols = new File(dir, 'R.txt')
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (!symbols.exists() || symbols.length() == 0 || !manifest.exists()) return
    def pkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
    def types = new TreeMap<String, List<String>>()
    def styleable = null   // name and ids of the array the following index lines belong to
    def children = []
    def flush = {
        if (styleable == null) return
        // Framework attributes keep the ids the library recorded; its own take aapt's. The array
        // is sorted by id as aapt sorts it, and the indexes follow.
        def entries = children.collect { name, index ->
            def id = name.startsWith('android_') ? styleable.ids[index as int] : (ids["attr ${name}"] ?: '0')
            [name, id]
        }.sort { Long.decode(it[1]) }
        def fields = types.computeIfAbsent('styleable') { [] }
        fields << "public static final int[] ${styleable.name} = { ${entries*.get(1).join(', ')} };"
        entries.eachWithIndex { entry, i -> fields << "public static final int ${styleable.name}_${entry[0]} = $i;" }
        styleable = null
        children = []
    }
    symbols.eachLine { line ->
        def parts = line.split(' ', 4)
        if (parts[0] == 'int[]') {
            flush()
            def values = parts[3].replaceAll(/[{}\s]/, '')
            styleable = [name: parts[2], ids: values ? values.split(',') as List : []]
        } else if (parts[1] == 'styleable') {
            children << [parts[2].substring(styleable.name.length() + 1), parts[3]]
        } else {
            flush()
            types.computeIfAbsent(parts[1]) { [] } << "public static final int ${parts[2]} = ${ids["${parts[1]} ${parts[2]}"] ?: '0'};"
        }
    }
    flush()
    def out = new File(rSources, "${pkg.replace('.', '/')}/R.java")
    out.parentFile.mkdirs()
    out.text = "package $pkg;\n\npublic final class R {\n" + types.collect { type, fields ->
        "    public static final class $type {\n" + fields.collect { "        $it\n" }.join() + "    }\n"
    }.join() + "}\n"
}
project.addCompileSourceRoot(rSources.path)

// ---- Robolectric ---------------------------------------------------------------------------
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_merged_resources=${new File(base, 'src/main/res').path}
android_merged_assets=${assets.path}
android_resource_apk=${apk.path}
android_custom_package=com.braledor
"""
log.info("Android build: ${project.artifacts.size()} artifacts, ${libraries.size()} AARs, ${resDirs.size()} res folders")
