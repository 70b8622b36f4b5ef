#!/usr/bin/env python3
"""Android steps of the Maven build (generate-sources), run from the project root.

Unpacks the AARs that maven-dependency-plugin listed (classes into target/classes, test-only ones into
target/test-classes), links src/main/res with the AARs' resources through Debian's aapt against
framework-res.apk, and writes org.s401.szmj.R plus one small R class per library package.
It also lays target/main-sources, the source tree kotlinc and javac compile: links to every file of
src/main/java and stubs/java (the stand-ins for libraries not served here).
Usage: android.py <framework-res.apk> <targetSdk>
"""
import os, re, shutil, subprocess, sys, zipfile

framework, target_sdk = sys.argv[1], sys.argv[2]
sources = "target/main-sources"
shutil.rmtree(sources, ignore_errors=True)
for top in ("src/main/java", "stubs/java"):
    for root, _, files in os.walk(top):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), top)
            os.makedirs(os.path.join(sources, os.path.dirname(rel)), exist_ok=True)
            os.symlink(os.path.abspath(os.path.join(root, f)), os.path.join(sources, rel))
out = "target/android"
aar_dir = os.path.join(out, "aars")
gen = "target/generated-sources/r"


def read_list(name):
    path = os.path.join(out, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p]


runtime = read_list("aars-runtime.txt")
test_only = [a for a in read_list("aars-test.txt") if a not in runtime]
stamp = os.path.join(out, "aars.stamp")
listing = "\n".join(runtime + ["--test--"] + test_only)
fresh = not os.path.exists(stamp) or open(stamp).read() != listing
if fresh:
    for d in (aar_dir, "target/classes", "target/test-classes"):
        shutil.rmtree(d, ignore_errors=True)


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(aar_dir, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    libs_dir = os.path.join(dest, "libs")
    jars = ["classes.jar"] + ([os.path.join("libs", j) for j in sorted(os.listdir(libs_dir))] if os.path.isdir(libs_dir) else [])
    for jar in jars:
        path = os.path.join(dest, jar)
        if os.path.exists(path):
            subprocess.run(["unzip", "-q", "-n", path, "-d", classes_dir], check=True)
    return dest


ID_DECL = re.compile(r'@\+id/([A-Za-z0-9_.]+)')


def fix_values(res):
    """aapt v1 reads older syntax than the aapt2 that wrote some AARs' values files."""
    macros = {}
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(root, f), encoding="utf-8").read()):
                    macros[m.group(1)] = m.group(2)
    ids = set()
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(root, f)
            text = open(path, encoding="utf-8").read()
            new = text
            ids.update(ID_DECL.findall(text))
            if os.path.basename(root).startswith("values"):
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<id name="([^"]+)"></id>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<attr ((?:format="[^"]*"\s+)?)name="(android:[^"]+)"\s*(?:format="[^"]*")?',
                             r'<attr name="\2"', new)
                new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                             r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
                new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', new)
            new = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)
    if ids:
        os.makedirs(os.path.join(res, "values"), exist_ok=True)
        with open(os.path.join(res, "values", "zz_declared_ids.xml"), "w", encoding="utf-8") as f:
            f.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + "</resources>\n")


libs = []  # (package, R.txt, res dir)
for aar, classes in [(a, "target/classes") for a in runtime] + [(a, "target/test-classes") for a in test_only]:
    dest = os.path.join(aar_dir, os.path.basename(aar)[:-4])
    if fresh:
        unpack(aar, classes)
        if os.path.isdir(os.path.join(dest, "res")):
            fix_values(os.path.join(dest, "res"))
    manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    libs.append((package, os.path.join(dest, "R.txt"), os.path.join(dest, "res")))
open(stamp, "w").write(listing)

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
for _, _, res in libs:
    if os.path.isdir(res):
        cmd += ["-S", res]
if os.path.isdir("src/main/assets"):
    cmd += ["-A", "src/main/assets"]
cmd += ["-I", framework, "--min-sdk-version", "21", "--target-sdk-version", target_sdk,
        "-J", gen, "--output-text-symbols", out, "-F", os.path.join(out, "resources.ap_")]
subprocess.run(cmd, check=True)

# One R per library package, holding the names of its R.txt with the ids the app's table gave them.
app_ids = {}
for line in open(os.path.join(out, "R.txt"), encoding="utf-8"):
    kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
    app_ids[(rtype, name)] = (kind, value)
app_package = re.search(r'package="([^"]+)"', open("src/main/AndroidManifest.xml", encoding="utf-8").read()).group(1)
done = {app_package}
for package, rtxt, _ in libs:
    if package in done or not os.path.exists(rtxt):
        continue
    done.add(package)
    types = {}
    for line in open(rtxt, encoding="utf-8"):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in app_ids:
            types.setdefault(parts[1], []).append(parts[2])
    d = os.path.join(gen, *package.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for rtype, names in sorted(types.items()):
            f.write("  public static final class %s {\n" % rtype)
            for name in names:
                kind, value = app_ids[(rtype, name)]
                if kind == "int[]":
                    f.write("    public static final int[] %s = %s;\n" % (name, value))
                else:
                    f.write("    public static final int %s = %s;\n" % (name, value))
            f.write("  }\n")
        f.write("}\n")
