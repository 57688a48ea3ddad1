// Android build steps for Maven (gmavenplus, generate-sources). Maven can't walk the androidx graph
// (POMs name AAR-only modules without <type>aar</type> and clash on exact version ranges), so this
// script resolves the roots below the way Gradle does (highest version wins, [v] is v, Gradle
// constraints and <dependencyManagement> pin), unpacks AARs onto the class paths, runs Debian's aapt
// (R.java + resource APK), adds stubs/ as source roots and writes Robolectric's test_config.properties.
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.VersionRangeRequest
import javax.xml.parsers.DocumentBuilderFactory
import java.util.zip.ZipFile

// group:artifact:version[:aar][:scope]; versions in dependencyManagement (compose-bom) win
def ROOTS = '''
org.jetbrains.kotlin:kotlin-stdlib:2.1.20
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.9.0
androidx.compose.runtime:runtime-android:1.7.6:aar
androidx.compose.ui:ui-android:1.7.6:aar
androidx.compose.foundation:foundation-android:1.7.6:aar
androidx.compose.material3:material3-android:1.3.1:aar
androidx.compose.material:material-icons-core-android:1.7.6:aar
androidx.activity:activity-compose:1.9.3:aar
androidx.lifecycle:lifecycle-viewmodel-compose-android:2.8.7:aar
com.journeyapps:zxing-android-embedded:4.3.0:aar
org.robolectric:android-all:15-robolectric-14663667-2:jar:provided
junit:junit:4.13.2:jar:test
org.robolectric:robolectric:4.18.1:jar:test
androidx.compose.ui:ui-test-junit4-android:1.7.6:aar:test
androidx.test:core:1.7.0:aar:test
androidx.test.espresso:espresso-core:3.7.0:aar:test
androidx.test.ext:junit:1.3.0:aar:test
'''

RepositorySystem repoSystem = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def basedir = project.basedir
def target = new File(project.build.directory)
def work = new File(target, 'android')
def xml = { File f -> DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f) }

Map<String, String> managed = [:]
project.dependencyManagement?.dependencies?.each { managed["${it.groupId}:${it.artifactId}".toString()] = it.version }
def cmp = { String x, String y -> new ComparableVersion(x) <=> new ComparableVersion(y) }
def pickVersion = { String ga, String spec ->
    if (managed[ga]) return managed[ga]
    if (!spec) throw new IllegalStateException("no version for $ga")
    if (!(spec.startsWith('[') || spec.startsWith('('))) return spec
    def m = spec =~ /^\[\s*([^,\]\s]+)\s*(?:,\s*\1\s*)?\]$/
    if (m.matches()) return m.group(1)
    def r = repoSystem.resolveVersionRange(repoSession, new VersionRangeRequest(new DefaultArtifact("$ga:pom:$spec"), repos, null))
    if (r.highestVersion == null) throw new IllegalStateException("no version of $ga in $spec")
    r.highestVersion.toString()
}

Map<String, Map> descriptors = [:]
def descriptor = { String ga, String v ->
    descriptors.computeIfAbsent("$ga:$v".toString()) {
        def res = repoSystem.readArtifactDescriptor(repoSession, new ArtifactDescriptorRequest(new DefaultArtifact("$ga:pom:$v"), repos, null))
        def pom = repoSystem.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact("$ga:pom:$v"), repos, null)).artifact.file
        def doc = xml(pom)
        def child = { org.w3c.dom.Node parent, String name ->
            def kids = parent.childNodes
            (0..<kids.length).collect { kids.item(it) }.findAll { it.nodeName == name }
        }
        def text = { org.w3c.dom.Node parent, String name -> child(parent, name).find()?.textContent?.trim() }
        // Gradle-published POMs carry Gradle's constraints as <dependencyManagement>: they raise versions
        def constraints = [:]
        if (pom.text.contains('published-with-gradle-metadata')) {
            child(doc.documentElement, 'dependencyManagement').each { dm -> child(dm, 'dependencies').each { ds -> child(ds, 'dependency').each { d ->
                def cv = text(d, 'version')
                def cga = "${text(d, 'groupId')}:${text(d, 'artifactId')}".toString()
                if (cv && !cv.contains('$') && text(d, 'scope') != 'import' && (constraints[cga] == null || cmp(cv, constraints[cga]) > 0))
                    constraints[cga] = cv
            } } }
        }
        // a Kotlin-multiplatform root module stands for its -android/-jvm module; its own file is not used
        def (g0, a0) = ga.split(':')
        def kmpRoot = res.dependencies.any { it.artifact.groupId == g0 && it.artifact.artifactId in ["$a0-android".toString(), "$a0-jvm".toString()] }
        [packaging: kmpRoot ? 'pom' : (text(doc.documentElement, 'packaging') ?: 'jar'), constraints: constraints,
         deps: res.dependencies.collect { d ->
             [ga: "${d.artifact.groupId}:${d.artifact.artifactId}".toString(), spec: d.artifact.version, scope: d.scope ?: 'compile',
              optional: d.optional, excl: d.exclusions.collect { "${it.groupId}:${it.artifactId}".toString() }]
         }]
    }
}

// a module gets the best scope of the roots that reach it
def SCOPES = ['compile', 'provided', 'runtime', 'test']
def roots = ROOTS.trim().readLines().collect { line ->
    def (g, a, v, type, scope) = (line.trim().split(':') as List) + [null, null]
    [ga: "$g:$a".toString(), v: pickVersion("$g:$a".toString(), v), rank: SCOPES.indexOf(scope ?: 'compile'), type: type ?: 'jar', excl: []]
}
Map<String, String> selected = [:]
Map<String, Integer> rankOf = [:]
List<String> order = []
for (int round = 0; ; round++) {
    if (round > 25) throw new IllegalStateException('dependency versions do not converge')
    Map<String, String> wanted = [:], constrained = [:]
    Map<String, Integer> rank = [:]
    List<String> seenOrder = []
    Set<String> seen = new HashSet<>()
    def queue = new ArrayDeque(roots)
    while (!queue.isEmpty()) {
        def n = queue.poll()
        String ga = n.ga
        if (!wanted.containsKey(ga)) seenOrder << ga
        if (wanted[ga] == null || cmp(n.v, wanted[ga]) > 0) wanted[ga] = n.v
        if (rank[ga] == null || n.rank < rank[ga]) rank[ga] = n.rank
        String v = managed[ga] ?: selected[ga] ?: n.v
        if (!seen.add("$ga:$v:${n.rank}:${n.excl.sort().join(',')}".toString())) continue
        descriptor(ga, v).constraints.each { String cga, String cv ->
            [cga, cga + '-android', cga + '-jvm'].each { k -> if (constrained[k] == null || cmp(cv, constrained[k]) > 0) constrained[k] = cv }
        }
        descriptor(ga, v).deps.each { d ->
            if (d.optional || d.scope in ['test', 'provided', 'system', 'import']) return
            if (n.excl.any { ex -> def (eg, ea) = ex.split(':'); def (g, a) = d.ga.split(':'); (eg == '*' || eg == g) && (ea == '*' || ea == a) }) return
            queue << [ga: d.ga, v: pickVersion(d.ga, d.spec), rank: n.rank, excl: (n.excl + d.excl).unique()]
        }
    }
    wanted.keySet().each { ga ->
        if (constrained[ga] && cmp(constrained[ga], wanted[ga]) > 0) wanted[ga] = constrained[ga]
        if (managed[ga]) wanted[ga] = managed[ga]
    }
    if (wanted == selected) { rankOf = rank; order = seenOrder; break }
    selected = wanted
}

def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
handler.extension = 'jar'
handler.language = 'java'
def libraries = []
def artifacts = new LinkedHashSet()
def rootTypes = roots.collectEntries { [(it.ga): it.type] }
def requests = []
order.each { ga ->
    def packaging = descriptor(ga, selected[ga]).packaging
    def ext = rootTypes[ga] == 'aar' || packaging == 'aar' ? 'aar' : (packaging == 'pom' ? null : 'jar')
    def (g, a) = ga.split(':')
    if (ext) requests << [ga: ga, v: selected[ga], ext: ext, req: new ArtifactRequest(new DefaultArtifact(g, a, '', ext, selected[ga]), repos, null)]
}
def results = repoSystem.resolveArtifacts(repoSession, requests*.req)
requests.eachWithIndex { r, i ->
    def (g, a) = r.ga.split(':')
    def scope = SCOPES[rankOf[r.ga]]
    def jars = [results[i].artifact.file]
    if (r.ext == 'aar') {
        def dir = new File(work, "aars/$g-$a-${r.v}")
        if (!new File(dir, '.unpacked').exists()) {
            dir.deleteDir(); dir.mkdirs()
            new ZipFile(jars[0]).withCloseable { z -> z.entries().each { e ->
                def out = new File(dir, e.name)
                if (e.directory) { out.mkdirs(); return }
                out.parentFile.mkdirs()
                out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
            } }
            // Debian's aapt 1 rejects aapt2's <id name=".."/> and android:lStar (API 31): rewrite both
            if (new File(dir, 'res').isDirectory()) new File(dir, 'res').eachFileRecurse { f ->
                if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                    def s = f.getText('UTF-8')
                    def s2 = s.replaceAll(/<id(\s+name="[^"]*")\s*\/>/, '<item type="id"$1/>')
                              .replaceAll(/<id(\s+name="[^"]*")\s*>\s*<\/id>/, '<item type="id"$1/>')
                              .replaceAll(/<attr\s+name="android:lStar"\s*\/>/, '<attr name="android_lStar" format="float"/>')
                    if (s2 != s) f.setText(s2, 'UTF-8')
                }
            }
            new File(dir, '.unpacked').text = ''
        }
        jars = [new File(dir, 'classes.jar')].findAll { it.exists() }
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { jars << it }
        def manifest = new File(dir, 'AndroidManifest.xml')
        def rtxt = new File(dir, 'R.txt')
        libraries << [pkg: manifest.exists() ? xml(manifest).documentElement.getAttribute('package') : '',
                      res: new File(dir, 'res').isDirectory() ? new File(dir, 'res') : null, hasR: rtxt.length() > 0]
    }
    jars.eachWithIndex { jar, j ->
        def ma = new MavenArtifact(g, j == 0 ? a : "$a-lib-${jar.name - '.jar'}", r.v, scope, 'jar', null, handler)
        ma.file = jar
        ma.resolved = true
        artifacts << ma
    }
}
project.setResolvedArtifacts(artifacts)
new File(work, 'dependencies.txt').text = artifacts.collect { "${it.groupId}:${it.artifactId}:${it.version}:${it.scope}" }.join('\n') + '\n'

def manifestFile = new File(basedir, 'src/main/AndroidManifest.xml')
def resDir = new File(basedir, 'src/main/res')
def rDir = new File(target, 'generated-sources/r')
def apk = new File(work, 'resources.ap_')
def appPkg = xml(manifestFile).documentElement.getAttribute('package')
def extraPackages = libraries.findAll { it.hasR && it.pkg && it.pkg != appPkg }*.pkg.unique()
rDir.deleteDir(); rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifestFile.path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', rDir.path, '-F', apk.path, '-S', resDir.path]
libraries.findAll { it.res != null }.each { cmd += ['-S', it.res.path] }
if (extraPackages) cmd += ['--extra-packages', extraPackages.join(':')]
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def out = proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$out\ncommand: ${cmd.join(' ')}")
project.addCompileSourceRoot(rDir.path)
project.addCompileSourceRoot(new File(basedir, 'stubs/app').path)
project.addTestCompileSourceRoot(new File(basedir, 'stubs/test').path)

def assets = new File(work, 'assets')
assets.mkdirs()
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def p = new Properties()
p.android_merged_manifest = manifestFile.path
p.android_merged_resources = resDir.path
p.android_merged_assets = assets.path
p.android_resource_apk = apk.path
p.android_custom_package = appPkg
cfg.withWriter { p.store(it, 'written by build/android-deps.groovy') }
