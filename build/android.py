#!/usr/bin/env python3
"""The Android part of the Maven build, run in generate-sources.

1. Puts the classes of every AAR (classes.jar and libs/*.jar) into target/classes (test AARs into
   target/test-classes), appending META-INF/services files instead of overwriting them.
2. Copies src/main/java, less the hand-held R classes, into target/src-main, which both compilers read.
3. Compiles src/main/res with the libraries' res/ through Debian's aapt (v1) into the resource
   table Robolectric loads (target/resources.ap_) and the R classes, compiled into target/classes.
   aapt v1 can't read some of what modern AARs hold, so it reads prepared copies (see README).

Usage: android.py PROJECT_DIR
"""
import os, re, shutil, subprocess, sys, zipfile

root = sys.argv[1]
target = os.path.join(root, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# R classes src/main/java holds by hand: they replace the generated ones, and public.xml gives
# their names the same ids.
HAND_HELD_R = ["androidx/fragment/R$id.java", "com/bumptech/glide/R$string.java"]
APP_PACKAGES = ["com.evsaro.virtualcard"]


def extract_classes(aar_dir, out):
    os.makedirs(out, exist_ok=True)
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            jars = [n for n in aar.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
            for j in jars:
                import io
                with zipfile.ZipFile(io.BytesIO(aar.read(j))) as jar:
                    for entry in jar.infolist():
                        if entry.is_dir():
                            continue
                        dest = os.path.join(out, entry.filename)
                        os.makedirs(os.path.dirname(dest), exist_ok=True)
                        data = jar.read(entry)
                        if entry.filename.startswith("META-INF/services/") and os.path.exists(dest):
                            with open(dest, "ab") as f:
                                f.write(b"\n" + data)
                        else:
                            with open(dest, "wb") as f:
                                f.write(data)


def copy_sources():
    src = os.path.join(root, "src/main/java")
    out = os.path.join(target, "src-main")
    shutil.rmtree(out, ignore_errors=True)
    for d, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), src)
            if rel in HAND_HELD_R:
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(os.path.join(d, f), dest)


def api_level(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def prepare_res(aar_path, out):
    """Copies an AAR's res/ into out in the form aapt v1 reads; returns its package or None."""
    with zipfile.ZipFile(aar_path) as aar:
        manifest = aar.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        names = [n for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not names:
            return None
        macros = {}
        files = {}
        for n in names:
            folder = n.split("/")[1]
            if api_level(folder) > 29:
                continue
            files[n] = aar.read(n)
    for n, data in files.items():
        if n.endswith(".xml"):
            for m in re.finditer(rb'<macro name="([^"]+)">([^<]*)</macro>', data):
                macros[m.group(1)] = m.group(2)
    for n, data in files.items():
        folder = n.split("/")[1]
        if n.endswith(".xml"):
            data = re.sub(rb'\s*<macro name="[^"]+">[^<]*</macro>', b"", data)
            data = re.sub(rb"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], data)
            if folder.startswith("values"):
                data = re.sub(rb"<id name=\"([^\"]+)\"\s*/>", rb'<item type="id" name="\1"/>', data)
                data = re.sub(rb"<id name=\"([^\"]+)\"\s*>\s*</id>", rb'<item type="id" name="\1"/>', data)
                data = re.sub(rb'<dimen name="([^"]+)">([^<]*%)</dimen>', rb'<item type="dimen" name="\1">\2</item>', data)
                data = re.sub(rb"<declare-styleable.*?</declare-styleable>",
                              lambda m: re.sub(rb'<attr (?=[^>]*name="android:)([^>]*?)\s*format="[^"]*"', rb"<attr \1", m.group(0)),
                              data, flags=re.S)
            else:
                data = data.replace(b'"@id/', b'"@+id/')
        dest = os.path.join(out, n)
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        with open(dest, "wb") as f:
            f.write(data)
    return package


def lstar_package():
    """androidx.core reads android:lStar, which Debian's framework (API 29) lacks: a tiny extra
    framework package gives it its id in android-all's android.R$attr."""
    d = os.path.join(target, "lstar")
    os.makedirs(os.path.join(d, "res/values"), exist_ok=True)
    with open(os.path.join(d, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(d, "res/values/values.xml"), "w") as f:
        f.write('<resources>\n  <attr name="lStar" format="float"/>\n'
                '  <public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n')
    apk = os.path.join(target, "lstar.apk")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(d, "AndroidManifest.xml"),
                    "-S", os.path.join(d, "res"), "-I", FRAMEWORK, "-F", apk], check=True)
    return apk


def compile_r(gen, classes):
    """Compiles the R classes into target/classes apart from the app's sources (javac, and kapt's
    javac, can't take a hand-held R$id.java beside a generated R.java), the hand-held ones last so
    that they replace the generated ones."""
    sources = [os.path.join(d, f) for d, _, files in os.walk(gen) for f in files]
    subprocess.run(["javac", "--release", "17", "-nowarn", "-d", classes] + sources, check=True)
    hand_held = [os.path.join(root, "src/main/java", f) for f in HAND_HELD_R]
    subprocess.run(["javac", "--release", "17", "-nowarn", "-d", classes] + hand_held, check=True)


def reads_own_r(classes, packages):
    """The packages whose library bytecode reads their own R: only those get R classes."""
    paths = sorted((p.replace(".", "/").encode() for p in packages), key=len, reverse=True)
    pattern = re.compile(rb"(?<![A-Za-z0-9_/])(" + b"|".join(map(re.escape, paths)) + rb")/R\$")
    found = set()
    for d, _, files in os.walk(classes):
        for f in files:
            if f.endswith(".class") and not re.match(r"R(\$\w+)?\.class$", f):
                with open(os.path.join(d, f), "rb") as fh:
                    data = fh.read()
                if b"/R$" in data:
                    found.update(m.decode().replace("/", ".") for m in pattern.findall(data))
    return found


def build_resources(aar_dir):
    res_root = os.path.join(target, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    packages, res_dirs = [], []
    for name in sorted(os.listdir(aar_dir)):
        if name.endswith(".aar"):
            out = os.path.join(res_root, name[:-4])
            package = prepare_res(os.path.join(aar_dir, name), out)
            if package:
                packages.append(package)
                res_dirs.append(os.path.join(out, "res"))
    reading = reads_own_r(os.path.join(target, "classes"), packages)
    packages = [p for p in packages if p in reading]
    gen = os.path.join(target, "generated-sources/r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(root, "src/main/AndroidManifest.xml"),
           "-I", FRAMEWORK, "-I", lstar_package(),
           "-F", os.path.join(target, "resources.ap_"), "-J", gen,
           "--extra-packages", ":".join(sorted(set(packages + APP_PACKAGES)))]
    cmd += ["-S", os.path.join(root, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(root, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)
    compile_r(gen, os.path.join(target, "classes"))


classes = os.path.join(target, "classes")
shutil.rmtree(classes, ignore_errors=True)
# The compiler plugin's record of what it wrote: it would delete the R classes compiled here.
shutil.rmtree(os.path.join(target, "maven-status"), ignore_errors=True)
extract_classes(os.path.join(target, "aars/main"), classes)
if os.path.isdir(os.path.join(target, "aars/test")):
    extract_classes(os.path.join(target, "aars/test"), os.path.join(target, "test-classes"))
copy_sources()
build_resources(os.path.join(target, "aars/main"))
