// Android build steps for Maven (gmavenplus, generate-sources): resolves the dependency graph the
// way Gradle does (Maven can't: androidx POMs name AARs without <type>aar</type> and clash on exact
// ranges, so every declared dependency excludes *:*), unpacks AARs onto the class paths, runs aapt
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

def t0 = System.currentTimeMillis()
RepositorySystem repoSystem = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def basedir = project.basedir
def target = new File(project.build.directory)
def work = new File(target, 'android')
def prop = { String k, String d -> project.properties.getProperty(k, d) }

Map<String, String> managed = [:]
project.dependencyManagement?.dependencies?.each { managed["${it.groupId}:${it.artifactId}".toString()] = it.version }

def cmp = { String x, String y -> new ComparableVersion(x) <=> new ComparableVersion(y) }
def exclMatch = { String ex, String ga ->
    def (eg, ea) = ex.split(':'); def (g, a) = ga.split(':')
    (eg == '*' || eg == g) && (ea == '*' || ea == a)
}
def pickVersion = { String ga, String spec ->
    if (managed[ga]) return managed[ga]
    if (spec == null || spec.isEmpty()) throw new IllegalStateException("no version for $ga")
    if (spec.startsWith('[') || spec.startsWith('(')) {
        def m = spec =~ /^\[\s*([^,\]\s]+)\s*(?:,\s*\1\s*)?\]$/
        if (m.matches()) return m.group(1)
        def r = repoSystem.resolveVersionRange(repoSession,
                new VersionRangeRequest(new DefaultArtifact("$ga:pom:$spec"), repos, null))
        if (r.highestVersion == null) throw new IllegalStateException("no version of $ga in $spec")
        return r.highestVersion.toString()
    }
    spec
}

Map<String, Map> descriptors = [:]
def descriptor = { String ga, String v ->
    descriptors.computeIfAbsent("$ga:$v".toString()) {
        def res = repoSystem.readArtifactDescriptor(repoSession,
                new ArtifactDescriptorRequest(new DefaultArtifact("$ga:pom:$v"), repos, null))
        def pom = repoSystem.resolveArtifact(repoSession,
                new ArtifactRequest(new DefaultArtifact("$ga:pom:$v"), repos, null)).artifact.file
        def doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom)
        def child = { org.w3c.dom.Node parent, String name ->
            def kids = parent.childNodes
            (0..<kids.length).collect { kids.item(it) }.findAll { it.nodeName == name }
        }
        def text = { org.w3c.dom.Node parent, String name -> child(parent, name).find()?.textContent?.trim() }
        def packaging = text(doc.documentElement, 'packaging') ?: 'jar'
        def constraints = [:]
        if (pom.text.contains('published-with-gradle-metadata')) {
            child(doc.documentElement, 'dependencyManagement').each { dm ->
                child(dm, 'dependencies').each { ds ->
                    child(ds, 'dependency').each { d ->
                        def cv = text(d, 'version')
                        def cga = "${text(d, 'groupId')}:${text(d, 'artifactId')}".toString()
                        if (cv && !cv.contains('$') && text(d, 'scope') != 'import' &&
                                (constraints[cga] == null || cmp(cv, constraints[cga]) > 0))
                            constraints[cga] = cv
                    }
                }
            }
        }
        def (g0, a0) = ga.split(':')
        def kmpRoot = res.dependencies.any { it.artifact.groupId == g0 &&
                it.artifact.artifactId in ["$a0-android".toString(), "$a0-jvm".toString()] }
        [packaging: kmpRoot ? 'pom' : packaging, constraints: constraints,
         deps: res.dependencies.collect { d ->
             [ga: "${d.artifact.groupId}:${d.artifact.artifactId}".toString(),
              spec: d.artifact.version, scope: d.scope ?: 'compile', optional: d.optional,
              classifier: d.artifact.classifier,
              excl: d.exclusions.collect { "${it.groupId}:${it.artifactId}".toString() }]
         }]
    }
}

def RANKS = [compile: 0, provided: 1, runtime: 2, test: 3]
def SCOPES = ['compile', 'provided', 'runtime', 'test']
def roots = project.dependencies.collect { d ->
    def ga = "${d.groupId}:${d.artifactId}".toString()
    [ga: ga, v: pickVersion(ga, d.version), rank: RANKS[d.scope ?: 'compile'], type: d.type ?: 'jar',
     classifier: d.classifier,
     excl: d.exclusions.findAll { !(it.groupId == '*' && it.artifactId == '*') }
                       .collect { "${it.groupId}:${it.artifactId}".toString() }]
}

Map<String, String> selected = [:]
Map<String, Integer> rankOf = [:]
Map<String, String> classifierOf = [:]
List<String> order = []
for (int round = 0; ; round++) {
    if (round > 25) throw new IllegalStateException('dependency versions do not converge')
    Map<String, String> wanted = [:]
    Map<String, String> constrained = [:]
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
        if (n.classifier && !classifierOf[ga]) classifierOf[ga] = n.classifier
        String v = managed[ga] ?: selected[ga] ?: n.v     // expand the version chosen so far
        if (!seen.add("$ga:$v:${n.rank}:${n.excl.sort().join(',')}".toString())) continue
        descriptor(ga, v).constraints.each { String cga, String cv ->
            [cga, cga + '-android', cga + '-jvm'].each { k ->
                if (constrained[k] == null || cmp(cv, constrained[k]) > 0) constrained[k] = cv
            }
        }
        descriptor(ga, v).deps.each { d ->
            if (d.optional || d.scope in ['test', 'provided', 'system', 'import']) return
            if (n.excl.any { exclMatch(it, d.ga) }) return
            queue << [ga: d.ga, v: pickVersion(d.ga, d.spec), rank: n.rank, classifier: d.classifier,
                      excl: (n.excl + d.excl).unique()]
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
def aarDir = new File(work, 'aars')
def libraries = []      // unpacked AARs, in dependency order
def artifacts = new LinkedHashSet()
def rootTypes = roots.collectEntries { [(it.ga): it.type] }
def requests = []
order.each { ga ->
    def v = selected[ga]
    def packaging = descriptor(ga, v).packaging
    def ext = rootTypes[ga] == 'aar' || packaging == 'aar' ? 'aar' : (packaging == 'pom' ? null : 'jar')
    if (ext == null) return
    def c = classifierOf[ga]
    requests << [ga: ga, v: v, ext: ext, req: new ArtifactRequest(
            new DefaultArtifact(ga.split(':')[0], ga.split(':')[1], c ?: '', ext, v), repos, null)]
}
def results = repoSystem.resolveArtifacts(repoSession, requests*.req)
requests.eachWithIndex { r, i ->
    def (g, a) = r.ga.split(':')
    def scope = SCOPES[rankOf[r.ga]]
    def file = results[i].artifact.file
    def jars = [file]
    if (r.ext == 'aar') {
        def dir = new File(aarDir, "$g-$a-${r.v}")
        if (!new File(dir, '.unpacked').exists()) {
            dir.deleteDir(); dir.mkdirs()
            new ZipFile(file).withCloseable { z ->
                z.entries().each { e ->
                    def out = new File(dir, e.name)
                    if (!out.canonicalPath.startsWith(dir.canonicalPath)) throw new IllegalStateException(e.name)
                    if (e.directory) { out.mkdirs(); return }
                    out.parentFile.mkdirs()
                    out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
                }
            }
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
        jars = []
        if (new File(dir, 'classes.jar').exists()) jars << new File(dir, 'classes.jar')
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { jars << it }
        def manifest = new File(dir, 'AndroidManifest.xml')
        def pkg = manifest.exists() ? DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(manifest).documentElement.getAttribute('package') : ''
        def rtxt = new File(dir, 'R.txt')
        libraries << [ga: r.ga, dir: dir, pkg: pkg, scope: scope,
                      res: new File(dir, 'res').isDirectory() ? new File(dir, 'res') : null,
                      hasR: rtxt.exists() && rtxt.length() > 0]
    }
    jars.eachWithIndex { jar, j ->
        def ma = new MavenArtifact(g, j == 0 ? a : "$a-lib-${jar.name - '.jar'}", r.v, scope, 'jar',
                j == 0 ? classifierOf[r.ga] : null, handler)
        ma.file = jar
        ma.resolved = true
        artifacts << ma
    }
}
project.setResolvedArtifacts(artifacts)
def listing = new File(work, 'dependencies.txt')
listing.parentFile.mkdirs()
listing.text = artifacts.collect { "${it.groupId}:${it.artifactId}:${it.version}:${it.scope}" +
        (it.file.name == 'classes.jar' ? ' (aar)' : '') }.join('\n') + '\n'
log.info("android-deps: ${artifacts.size()} class path entries (${libraries.size()} AARs), see $listing")

def aapt = prop('android.aapt', 'aapt')
def frameworkRes = prop('android.framework.res', '/usr/share/android-framework-res/framework-res.apk')
def manifestFile = new File(basedir, prop('android.manifest', 'src/main/AndroidManifest.xml'))
def resDir = new File(basedir, prop('android.res', 'src/main/res'))
def assetsDir = new File(basedir, prop('android.assets', 'src/main/assets'))
def rDir = new File(target, 'generated-sources/r')
def apk = new File(work, 'resources.ap_')
def appPkg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifestFile)
        .documentElement.getAttribute('package')
def libsWithRes = libraries.findAll { it.res != null }
def extraPackages = libraries.findAll { it.hasR && it.pkg && it.pkg != appPkg }*.pkg.unique()
rDir.deleteDir(); rDir.mkdirs()
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifestFile.path, '-I', frameworkRes, '-J', rDir.path, '-F', apk.path]
if (resDir.isDirectory()) cmd += ['-S', resDir.path]
libsWithRes.each { cmd += ['-S', it.res.path] }
if (assetsDir.isDirectory()) cmd += ['-A', assetsDir.path]
if (extraPackages) cmd += ['--extra-packages', extraPackages.join(':')]
new File(work, 'aapt-command.txt').text = cmd.join(' ') + '\n'
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def out = proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$out\ncommand: ${cmd.join(' ')}")
if (out.trim()) log.info("aapt: " + out.trim())
project.addCompileSourceRoot(rDir.path)
project.addCompileSourceRoot(new File(basedir, 'stubs/app').path)
project.addTestCompileSourceRoot(new File(basedir, 'stubs/test').path)

def mergedAssets = assetsDir.isDirectory() ? assetsDir : new File(work, 'assets')
mergedAssets.mkdirs()
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def p = new Properties()
p.android_merged_manifest = manifestFile.path
p.android_merged_resources = resDir.path
p.android_merged_assets = mergedAssets.path
p.android_resource_apk = apk.path
p.android_custom_package = appPkg
cfg.withWriter { p.store(it, 'written by build/android-deps.groovy') }
log.info("android-deps: aapt -> $apk (${extraPackages.size()} extra R packages), $cfg, " +
        "${System.currentTimeMillis() - t0} ms")
