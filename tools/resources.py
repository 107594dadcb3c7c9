#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): unpacks the AARs, links the app's and the
libraries' resources with Debian's aapt 1 and writes R for the app and every library package.

usage: resources.py <target dir> <android-all jar>
"""
import os, re, subprocess, sys, zipfile

target, android_all = sys.argv[1], sys.argv[2]
base = os.path.dirname(target)
framework = "/usr/share/android-framework-res/framework-res.apk"
aars, work, gen = f"{target}/aars", f"{target}/aar", f"{target}/generated-sources/r"
classes, test_classes = f"{target}/classes", f"{target}/test-aar-classes"


def unpack(aar, jars_to):
    """Unzips an AAR into work/<name> and its class jars into jars_to."""
    out = f"{work}/{os.path.basename(aar)[:-4]}"
    if not os.path.isdir(out):
        zipfile.ZipFile(aar).extractall(out)
        for root, _, files in os.walk(out):
            for f in files:
                if f.endswith(".jar"):
                    with zipfile.ZipFile(os.path.join(root, f)) as z:
                        z.extractall(jars_to, [n for n in z.namelist() if not n.startswith("META-INF")])
    return out


libs = [unpack(f"{aars}/main/{a}", classes) for a in sorted(os.listdir(f"{aars}/main"))]
if os.path.isdir(f"{aars}/test"):
    for a in os.listdir(f"{aars}/test"):
        unpack(f"{aars}/test/{a}", test_classes)

# Library resources rewritten into what aapt 1 reads.
macros = {}
for lib in libs:
    for root, _, files in os.walk(f"{lib}/res/values"):
        for f in files:
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(root, f), encoding="utf-8").read()):
                macros[m.group(1)] = m.group(2).strip()
res_dirs = []
for lib in libs:
    if not os.path.isdir(f"{lib}/res"):
        continue
    fixed = f"{lib}/res-fixed"
    res_dirs.append(fixed)
    if os.path.isdir(fixed):
        continue
    for root, _, files in os.walk(f"{lib}/res"):
        folder = os.path.relpath(root, f"{lib}/res")
        os.makedirs(os.path.join(fixed, folder), exist_ok=True)
        for f in files:
            data = open(os.path.join(root, f), "rb").read()
            if f.endswith(".xml"):
                s = data.decode("utf-8")
                s = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", s)
                s = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], s)
                if folder.startswith("values"):
                    s = re.sub(r'<id name=', '<item type="id" name=', s)
                    s = re.sub(r'<attr format="[^"]*" (name="android:)', r'<attr \1', s)
                    s = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', s)
                    s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', s)
                else:
                    s = s.replace('="@id/', '="@+id/')
                data = s.encode("utf-8")
            open(os.path.join(fixed, folder, f), "wb").write(data)

# A tiny "android" package with the attrs and colours of android-all (API 35) that
# framework-res (API 29) lacks, each at its real id.
stub = f"{work}/android-stub"
if not os.path.exists(f"{stub}.apk"):
    have = set(re.findall(r"spec resource 0x[0-9a-f]+ android:(\w+/\w+):",
                          subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout))
    types = {"attr": 0x01, "color": 0x06}
    lines = []
    for kind in types:
        dump = subprocess.run(["javap", "-constants", "-cp", android_all, f"android.R${kind}"],
                              capture_output=True, text=True, check=True).stdout
        for name, value in re.findall(r"int (\w+) = (-?\d+);", dump):
            rid = int(value) & 0xFFFFFFFF
            if f"{kind}/{name}" in have or (rid >> 16) & 0xFF != types[kind]:
                continue
            lines.append(f'<attr name="{name}" format="reference|string|color|dimension|boolean|integer|float|fraction|enum|flags"/>'
                         if kind == "attr" else f'<color name="{name}">#ff000000</color>')
            lines.append(f'<public type="{kind}" name="{name}" id="0x{rid:08x}"/>')
    os.makedirs(f"{stub}/res/values", exist_ok=True)
    open(f"{stub}/res/values/values.xml", "w").write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")
    open(f"{stub}/AndroidManifest.xml", "w").write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    subprocess.run(["aapt", "package", "-f", "-x", "-M", f"{stub}/AndroidManifest.xml", "-S", f"{stub}/res",
                    "-F", f"{stub}.apk"], check=True, stderr=subprocess.DEVNULL)

# The app's resources over the libraries'.
os.makedirs(gen, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", f"{base}/src/main/AndroidManifest.xml",
       "-I", framework, "-I", f"{stub}.apk", "-S", f"{base}/src/main/res"]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-J", gen, "-F", f"{target}/resources.ap_", "--output-text-symbols", target]
r = subprocess.run(cmd, capture_output=True, text=True)
sys.stderr.write("\n".join(l for l in r.stderr.splitlines() if not re.search("larger than entry count|Package not found for resource|^ResourceType W", l) and l.strip()) + "\n")
if r.returncode:
    sys.exit(r.returncode)

# Each library's R: only the symbols of its own R.txt, at the app's final ids.
final = {}
for line in open(f"{target}/R.txt"):
    jtype, rtype, name, value = line.rstrip("\n").split(" ", 3)
    final[(rtype, name)] = (jtype, value)
packages = {}
for lib in libs:
    manifest = f"{lib}/AndroidManifest.xml"
    if not os.path.exists(f"{lib}/R.txt") or not os.path.exists(manifest):
        continue
    pkg = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
    symbols = packages.setdefault(pkg, {})
    for line in open(f"{lib}/R.txt"):
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in final:
            symbols.setdefault(parts[1], set()).add(parts[2])
for pkg, symbols in packages.items():
    if pkg == "com.zalroren.partner":
        continue
    out = [f"package {pkg};\n\npublic final class R {{"]
    for rtype in sorted(symbols):
        out.append(f"  public static final class {rtype} {{")
        for name in sorted(symbols[rtype]):
            jtype, value = final[(rtype, name)]
            out.append(f"    public static final {jtype} {name} = {value};")
        out.append("  }")
    out.append("}\n")
    path = f"{gen}/{pkg.replace('.', '/')}"
    os.makedirs(path, exist_ok=True)
    open(f"{path}/R.java", "w").write("\n".join(out))

# Robolectric's binary resource mode reads this from the test class path.
props = f"{target}/test-classes/com/android/tools"
os.makedirs(props, exist_ok=True)
open(f"{props}/test_config.properties", "w").write(
    f"android_merged_manifest={base}/src/main/AndroidManifest.xml\n"
    f"android_resource_apk={target}/resources.ap_\nandroid_custom_package=com.zalroren.partner\n")
